package com.DalnoLio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

/**
 * Runs when the restart alarm from scheduleAlarm fires, and starts the reply service again if the
 * saved settings are on.
 */
public class AlarmReceiver extends BroadcastReceiver {
	public static final int ONE_DAY_MILLIS = 24*60*60*1000 ;
	public static final int ALARM_THRESHOLD = (1*60*1000);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// check if the settings say service is enabled
		AutoSmsSettings settings = AutoSmsSettings.loadSettings(context);
		if(settings != null) {
			if (settings.mOn) {
				// don't check isRunning and then start service
				// it is upto the service. If it is anyway running
				// this call will have no effect
				ComponentName service  = context.startService(new Intent(context, AutoSmsReplyService.class));
				// startService returns null when the service could not be started. In that case
				// another alarm is set, so the retry repeats every minute until the service
				// starts.
				if(service == null) {
					// we didn't start the service, so set the alarm
					scheduleAlarm(context);
				}
			} else {
				Log.i("AutoReply", "settings are off, hence not restarting");
			}
		}
	}
	
	public static void scheduleAlarm(Context context) {

		// get a Time object with current time
		AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent alarm = new Intent(context, AlarmReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, alarm, 0);
		Time time = new Time();
		time.setToNow();
		// The alarm fires ALARM_THRESHOLD (60,000 ms, one minute) from now and wakes the device if
		// needed. The intent and request code 0 are the same on every call, so a new call replaces
		// the pending alarm instead of adding another.
		am.set(AlarmManager.RTC_WAKEUP, time.toMillis(false) + ALARM_THRESHOLD, pIntent);
		
		// The time is moved forward only to log when the alarm will fire.
		time.set(time.toMillis(false) + ALARM_THRESHOLD);
		Log.i("AutoReply", "setting restart alarm for service@"+time.format2445());
	}
}
