/*
 * Home-screen toggle that shows whether auto-reply is on and sends taps to WidgetClickAction as a
 * broadcast. buildAndPushUpdate reads the saved settings to pick the toggle image, pushes the
 * views to every instance of this provider and records WIDGET_EXIST as true. onDisabled sets that
 * flag back to false when the last widget goes away, and BootReceiver checks it before refreshing
 * the widget.
 */
package com.DalnoLio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.widget.RemoteViews;

public class AutoSmsWidget extends AppWidgetProvider {
	public static final String CLICK_ACTION = "com.BeetelRockSms.widget_click_action";
	public static final String WIDGET_EXIST = "BRAS_widget_exist";
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Called once the last instance is removed, so the flag only turns false when no widget
	 * remains.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// set the widget preference to false
		Editor wprefs = context.getSharedPreferences(AutoSmsSettings.AUTO_SMS_SETTINGS, Context.MODE_PRIVATE).edit();
		if(wprefs != null) {
			wprefs.putBoolean(WIDGET_EXIST, false);
			wprefs.commit();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        buildAndPushUpdate(context);
	}
	
	/**
	 * Static so that code outside the widget's own callbacks, such as BootReceiver, can refresh
	 * the image.
	 */
	public static void buildAndPushUpdate(Context context) {
        // Get the layout for the App Widget
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.auto_sms_widget_layout);
        AutoSmsSettings settings = AutoSmsSettings.loadSettings(context);
        if(settings.mOn) {
        	updateViews.setImageViewResource(R.id.widget, R.drawable.toggle_on);
        } else {
        	updateViews.setImageViewResource(R.id.widget, R.drawable.toggle_off);
        }
        
        Intent action = new Intent(context, WidgetClickAction.class);
        action.setAction(CLICK_ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent that each refresh
        // reuses.
        PendingIntent actionIntent = PendingIntent.getBroadcast(context, 0, action, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.toggle_widget, actionIntent);
        
        // Push update for this widget to the home screen
        ComponentName thisWidget = new ComponentName(context, AutoSmsWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Updating by ComponentName covers every placed instance, so onUpdate has no need for the
        // ids it receives.
        manager.updateAppWidget(thisWidget, updateViews);
        Editor wprefs = context.getSharedPreferences(AutoSmsSettings.AUTO_SMS_SETTINGS, Context.MODE_PRIVATE).edit();
		if(wprefs != null) {
			wprefs.putBoolean(WIDGET_EXIST, true);
			wprefs.commit();
		}
    }
}
