/*
 * Checks the home-screen widget through the shadowed AppWidgetManager. Creating a widget draws it
 * from the saved settings, and an update broadcast for its id redraws it after they change. Its
 * button opens AutoSms, and the disabled broadcast clears the WIDGET_EXIST flag.
 */
package com.DalnoLio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.DalnoLio.Activity.AutoSms;
import com.DalnoLio.stubs.AppWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSmsWidgetTest
{
    private Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetShowsStateOpensSettingsAndForgetsItselfWhenRemoved()
    {
        AutoSmsSettings settings = new AutoSmsSettings();
        settings.mOn = true;
        AutoSmsSettings.saveSettings(app, settings);
        AppWidgetService.install(app);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget runs the provider's update for the new id, so the image already reflects
        // mOn set to true.
        int id = widgets.createWidget(AutoSmsWidget.class, R.layout.auto_sms_widget_layout);
        View widget = widgets.getViewFor(id);
        ImageView image = widget.findViewById(R.id.widget);
        assertEquals(R.drawable.toggle_on, shadowOf(image.getDrawable()).getCreatedFromResId());
        settings.mOn = false;
        AutoSmsSettings.saveSettings(app, settings);
        // The broadcast names the widget's id, and the same ImageView is then expected to show
        // toggle_off.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, AutoSmsWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.toggle_off, shadowOf(image.getDrawable()).getCreatedFromResId());
        SharedPreferences prefs = app.getSharedPreferences(AutoSmsSettings.AUTO_SMS_SETTINGS, 0);
        // Drawing a widget must have stored WIDGET_EXIST as true.
        assertTrue(prefs.getBoolean(AutoSmsWidget.WIDGET_EXIST, false));

        widget.findViewById(R.id.toggle_widget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AutoSms.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, AutoSmsWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Because the default here is true, this passes only if the key is stored as false rather
        // than removed.
        assertFalse(prefs.getBoolean(AutoSmsWidget.WIDGET_EXIST, true));
    }
}
