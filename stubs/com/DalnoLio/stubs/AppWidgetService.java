package com.DalnoLio.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.android.internal.appwidget.IAppWidgetService;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the home screen's widget service (IAppWidgetService), which Robolectric's
 * AppWidgetManager lacks, so that updateAppWidget(ComponentName, RemoteViews) is not dropped: the
 * update goes to each widget of that provider that the application's AppWidgetManager holds, as
 * the home screen applies it. The app makes no other call of this service.
 */
public final class AppWidgetService
{
    public static void install(Context context)
    {
        AppWidgetManager home = AppWidgetManager.getInstance(context.getApplicationContext());
        Object service = Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
                new Class<?>[] { IAppWidgetService.class },
                (proxy, method, args) ->
                {
                    if (method.getName().equals("updateAppWidgetProvider"))
                    {
                        home.updateAppWidget(home.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
                    }
                    // Every other call does nothing here and returns null, whereas the system's
                    // widget service carries out each call and answers it.
                    return null;
                });
        ReflectionHelpers.setField(AppWidgetManager.getInstance(context), "mService", service);
    }
}
