/*
 * Opens the AutoSms settings screen when the widget's click broadcast arrives.
 */
package com.DalnoLio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.DalnoLio.Activity.AutoSms;

public class WidgetClickAction extends BroadcastReceiver
{
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("com.BeetelRockSms.widget_click_action"))
		{
			Intent uiIntent = new Intent(context, AutoSms.class);
			// A receiver's context is not an Activity, so NEW_TASK is needed to start one. The
			// screen is also kept out of the recent-apps list.
			uiIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK 
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(uiIntent);
		}
	}
}
