/*
 * Starts the reply service when the phone state changes, only if it isn't running and call replies
 * are enabled.
 */
package com.DalnoLio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhoneStateChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent data) {
		if(data.getAction().equals(AutoSmsReplyService.PHONE_STATE_ACTION)) {
			// load the settings to decide whether the service should be started
			AutoSmsSettings settings = AutoSmsSettings.loadSettings(context);
			// INSTANCE is set in the service's onCreate and cleared in onDestroy; SMS-only
			// settings never start it here.
			if(AutoSmsReplyService.INSTANCE == null && settings.mOn && (settings.mReplyIncomingCalls || settings.mReplyMissedCalls)) {
				Intent intent = new Intent(AutoSmsReplyService.ACTION_NO_ACTION).setPackage(context.getPackageName());
				context.startService(intent);
			}
		}
	}

}
