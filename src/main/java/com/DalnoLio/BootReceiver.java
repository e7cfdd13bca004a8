package com.DalnoLio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * On broadcast, starts the service if the settings are on, falling back to the one-minute restart
 * alarm. The widget is refreshed only if one was recorded as existing.
 */
public class BootReceiver extends BroadcastReceiver {
	private static final int ONE_DAY_MILLIS = 24*60*60*1000 ;

	@Override
	public void onReceive(Context context, Intent intent) {
		// check if the settings say service is enabled
		AutoSmsSettings settings = AutoSmsSettings.loadSettings(context);
		if (settings != null && settings.mOn) {
			// don't check isRunning and then start service
			// it is upto the service. If it is anyway running
			// this call will have no effect
			ComponentName service  = context.startService(new Intent(AutoSmsReplyService.ACTION_NO_ACTION).setPackage(context.getPackageName()));
			if(service == null) {
				// we didn't start the service, so set the alarm
				AlarmReceiver.scheduleAlarm(context);
			} else {
				// print the log here
				Log.i("AutoReply", "AutoSms service started");
			}
			// check if widget exists and enable that too
			SharedPreferences prefs = context.getSharedPreferences(AutoSmsSettings.AUTO_SMS_SETTINGS, Context.MODE_PRIVATE);
			if(prefs != null && (prefs.getBoolean(AutoSmsWidget.WIDGET_EXIST, false) == true)) {
				// refresh the widget state
				AutoSmsWidget.buildAndPushUpdate(context);
			}
		}
	}
}
