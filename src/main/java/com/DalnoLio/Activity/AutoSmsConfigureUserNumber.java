/*
 * Screen where the user enters their own phone number and stores it through
 * AutoSmsSettings.setOwnNumber. The field is pre-filled with the phone's reported line number when
 * one is available.
 */
package com.DalnoLio.Activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.DalnoLio.AutoSmsSettings;
import com.DalnoLio.R;

public class AutoSmsConfigureUserNumber extends Activity 
{
	TextView mWelcomeMessage = null;
	EditText mOwnNumber = null;
	Button mSaveButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.own_number_configure);
		
		mOwnNumber = (EditText)findViewById(R.id.user_number);
		mWelcomeMessage = (TextView)findViewById(R.id.welcome_message);
		
		// Without a TelephonyManager, the field stays empty and the welcome text is not changed.
		TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr != null)
		{
			String number = tMgr.getLine1Number();
			if (number != null && number.length() > 0)
			{
				mOwnNumber.setText(number);
				mWelcomeMessage.setText(R.string.configure_message);
			}
			else
			{
				mWelcomeMessage.setText(R.string.configure_message_null);
			}
		}
		
		mSaveButton = (Button)findViewById(R.id.save_number);
		mSaveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				saveNumber(true);
			}
		});
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves whenever the screen leaves the foreground, so a number typed before pressing back
		// is still kept. Passing false avoids calling finish from inside onPause.
		saveNumber(false);
	}
	
	/**
	 * An empty field is never stored; in that case the save button does nothing and the screen
	 * stays open.
	 */
	private void saveNumber(boolean exit)
	{
		String number = mOwnNumber.getText().toString();
		if (number != null && number.length() > 0)
		{
			AutoSmsSettings.setOwnNumber(this, number);
			if (exit == true)
			{
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
