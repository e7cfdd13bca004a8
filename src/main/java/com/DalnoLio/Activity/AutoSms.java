/*
 * Settings screen for automatic SMS replies. It loads an AutoSmsSettings object into checkboxes
 * and a message field, mirrors each checkbox click back into that same object, and writes it out
 * only when the save button runs commit_settings. Before the layout is shown, checkForOwnNumber
 * may open AutoSmsConfigureUserNumber on top so the user's own number is recorded first. A probe
 * of the sent-SMS provider decides whether the save-in-sent option can be used at all.
 */
package com.DalnoLio.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.DalnoLio.AutoSmsReplyService;
import com.DalnoLio.AutoSmsSettings;
import com.DalnoLio.AutoSmsWidget;
import com.DalnoLio.Log;
import com.DalnoLio.R;

public class AutoSms extends Activity
{
	public static final String TAG = "AutoReply";
	
	//by default, it's set for eight hours
	public static final long ALL_DAY_MILLIS = 8*60*60*1000;
	public static final long ONE_DAY_MILLIS = 24*60*60*1000;
	
	// UI Components
	private CheckBox mCBSettings = null;
	private TextView mSettingsStatus = null;
	
	private EditText mReplyMessage = null;

	private CheckBox mCBReplySms = null;
	private TextView mReplySmsStatus = null;

	private CheckBox mCBSaveNotifications = null;
	private TextView mSaveNotificationsStatus = null;

	private CheckBox mCBSaveInSent = null;
	private TextView mSaveInSentStatus = null;

	private CheckBox mCBReplyIncomingCalls = null;
	private TextView mReplyIncomingStatus = null;

	private CheckBox mCBReplyMissedCalls = null;
	private TextView mReplyMissedStatus = null;

	private Button mSaveButton = null;
	private Button mNotificationButton = null;
	
	/**
	 * Single settings object shared by loadUIFromSettings, the click listener and commit_settings.
	 * Checkbox clicks change it in memory only, and only commit_settings passes it to
	 * saveSettings.
	 */
	private AutoSmsSettings mSettings = null;
	/**
	 * Cleared when the sent-folder probe in onCreate throws. After that, the master switch keeps
	 * the save-in-sent box disabled even when auto-reply is turned on.
	 */
	private boolean mHasSentFolder = true;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Runs before the layout is set and may start the own-number screen for a result, which
		// then appears over this one.
		checkForOwnNumber();

		setContentView(R.layout.auto_sms_settings);

		mCBSettings = (CheckBox)findViewById(R.id.cb_settings_onoff);
		mCBSettings.setOnClickListener(mListener);
		mSettingsStatus = (TextView)findViewById(R.id.settings_present_status);

		mReplyMessage = (EditText)findViewById(R.id.auto_reply_message);

		mCBReplySms = (CheckBox)findViewById(R.id.cb_reply_sms);
		mCBReplySms.setOnClickListener(mListener);
		mReplySmsStatus = (TextView)findViewById(R.id.reply_sms_status);

		mCBSaveInSent = (CheckBox)findViewById(R.id.cb_save_sent);
		mCBSaveInSent.setOnClickListener(mListener);
		mSaveInSentStatus = (TextView)findViewById(R.id.save_sent_status);

		mCBReplyMissedCalls = (CheckBox)findViewById(R.id.cb_missed);
		mCBReplyMissedCalls.setOnClickListener(mListener);
		mReplyMissedStatus = (TextView)findViewById(R.id.missed_status);

		mCBReplyIncomingCalls = (CheckBox)findViewById(R.id.cb_incoming);
		mCBReplyIncomingCalls.setOnClickListener(mListener);
		mReplyIncomingStatus = (TextView)findViewById(R.id.incoming_status);
		
		mSaveButton = (Button)findViewById(R.id.save_settings);
		mSaveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				commit_settings();
			}
		});
		
		mNotificationButton = (Button)findViewById(R.id.notifications_view);
		mNotificationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(getApplicationContext(), AutoSmsNotifications.class);
				startActivity(intent);
			}
		});

		// Must run before the sent-folder probe: it enables the save-in-sent box from mOn alone,
		// so calling it later would undo the probe's disabling.
		loadUIFromSettings();
		try
		{
			// The query only checks that the sent-SMS provider can be reached, and the cursor is
			// closed unread. Any exception is taken to mean there is no sent folder.
			Uri SMS_SENT = Uri.parse("content://sms/sent");
			Cursor sent = getContentResolver().query(SMS_SENT, null, null, null, null);
			if (sent != null)
			{
				sent.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "No Sent folders on this phone");
			mHasSentFolder = false;
			mCBSaveInSent.setEnabled(false);
			mSaveInSentStatus.setText(R.string.no_sent_folder);
		}
	}

	private void loadUIFromSettings()
	{
		mSettings = AutoSmsSettings.loadSettings(this);
		// Every option control follows the master switch: when auto-reply is off, they are greyed
		// out but still show their stored values.
		boolean enableControls = mSettings.mOn;
		
		mCBSettings.setChecked(mSettings.mOn);
		
		mCBReplyIncomingCalls.setEnabled(enableControls);
		mCBReplyIncomingCalls.setChecked(mSettings.mReplyIncomingCalls);
		mCBReplyMissedCalls.setEnabled(enableControls);
		mCBReplyMissedCalls.setChecked(mSettings.mReplyMissedCalls);
		mCBSaveInSent.setEnabled(enableControls);
		mCBSaveInSent.setChecked(mSettings.mSaveInSentItems);
		mCBReplySms.setEnabled(enableControls);
		mCBReplySms.setChecked(mSettings.mReplyIncomingSms);
		
		mReplyMessage.setEnabled(enableControls);
		mReplyMessage.setSelected(enableControls);
		mReplyMessage.setFocusable(enableControls);
		mReplyMessage.setFocusableInTouchMode(enableControls);
		
		// A null or empty stored message leaves the field's current text in place instead of
		// blanking it.
		if (mSettings.mMessage != null && mSettings.mMessage.length() != 0)
		{
			mReplyMessage.setText(mSettings.mMessage);
		}

		toggleSetting(R.id.cb_settings_onoff, mSettingsStatus, mSettings.mOn);
		toggleSetting(R.id.cb_reply_sms, mReplySmsStatus, mSettings.mReplyIncomingSms);
		toggleSetting(R.id.cb_save_sent, mSaveInSentStatus, mSettings.mSaveInSentItems);
		toggleSetting(R.id.cb_missed, mReplyMissedStatus, mSettings.mReplyMissedCalls);
		toggleSetting(R.id.cb_incoming, mReplyIncomingStatus, mSettings.mReplyIncomingCalls);
	}

	/**
	 * Sets the status label for the given checkbox id, with an on string and an off string for
	 * each of the five ids. Any other id leaves the label unchanged. For example, cb_missed with
	 * on set to true shows missed_call_on.
	 */
	private void toggleSetting(int id, TextView status, boolean on)
	{
		switch(id)
		{
			case R.id.cb_settings_onoff:
			{
				if (on)
				{
					status.setText(R.string.present_status_on);
				}
				else
				{
					status.setText(R.string.present_status_off);
				}
			}
			break;

			case R.id.cb_reply_sms:
			{
				if (on)
				{
					status.setText(R.string.reply_sms_on);
				}
				else
				{
					status.setText(R.string.reply_sms_off);
				}
			}
			break;

			case R.id.cb_save_sent:
			{
				if (on)
				{
					status.setText(R.string.save_sent_on);
				}
				else
				{
					status.setText(R.string.save_sent_off);
				}
			}
			break;

			case R.id.cb_missed:
			{
				if (on)
				{
					status.setText(R.string.missed_call_on);
				}
				else
				{
					status.setText(R.string.missed_call_off);
				}
			}
			break;

			case R.id.cb_incoming:
			{
				if (on)
				{
					status.setText(R.string.incoming_call_on);
				}
				else
				{
					status.setText(R.string.incoming_call_off);
				}
			}
			break;
			
			default:
				break;
		}
	}

	/**
	 * The field initializer runs at construction, so the listener already exists when onCreate
	 * attaches it. Each case copies the clicked box's new state into mSettings and refreshes that
	 * box's label.
	 */
	private View.OnClickListener mListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.cb_settings_onoff:
				{
					if (mCBSettings.isChecked())
					{
						mSettings.mOn = true;
					}
					else
					{
						mSettings.mOn = false;
					}

					mCBReplyIncomingCalls.setEnabled(mSettings.mOn);
					mCBReplyMissedCalls.setEnabled(mSettings.mOn);
					// Save-in-sent also needs a sent folder, so it stays disabled where the probe
					// failed.
					mCBSaveInSent.setEnabled(mSettings.mOn && mHasSentFolder);
					mCBReplySms.setEnabled(mSettings.mOn);

					mReplyMessage.setEnabled(mSettings.mOn);
					mReplyMessage.setSelected(mSettings.mOn);
					mReplyMessage.setFocusable(mSettings.mOn);
					mReplyMessage.setFocusableInTouchMode(mSettings.mOn);
					toggleSetting(R.id.cb_settings_onoff, mSettingsStatus, mSettings.mOn);
				}
				break;

				case R.id.cb_reply_sms:
				{
					if (mCBReplySms.isChecked() == true)
					{
						mSettings.mReplyIncomingSms = true;
					}
					else
					{
						mSettings.mReplyIncomingSms = false;
					}
					toggleSetting(R.id.cb_reply_sms, mReplySmsStatus, mSettings.mReplyIncomingSms);
				}
				break;

				case R.id.cb_save_sent:
				{
					if (mCBSaveInSent.isChecked() == true)
					{
						mSettings.mSaveInSentItems = true;
					}
					else
					{
						mSettings.mSaveInSentItems = false;
					}
					toggleSetting(R.id.cb_save_sent, mSaveInSentStatus, mSettings.mSaveInSentItems);
				}
				break;

				case R.id.cb_missed:
				{
					// Missed-call and incoming-call replies are exclusive, so checking one
					// unchecks the other. setChecked does not fire this click listener, so the
					// other setting and its label are updated here by hand. Unchecking a box
					// leaves the other box alone.
					if (mCBReplyMissedCalls.isChecked() == true)
					{
						mSettings.mReplyMissedCalls = true;
						mCBReplyIncomingCalls.setChecked(false);
						mSettings.mReplyIncomingCalls = false;
						toggleSetting(R.id.cb_incoming, mReplyIncomingStatus, mSettings.mReplyIncomingCalls);
					}
					else
					{
						mSettings.mReplyMissedCalls = false;
					}
					toggleSetting(R.id.cb_missed, mReplyMissedStatus, mSettings.mReplyMissedCalls);
				}
				break;

				case R.id.cb_incoming:
				{
					if (mCBReplyIncomingCalls.isChecked() == true)
					{
						mSettings.mReplyIncomingCalls = true;
						mCBReplyMissedCalls.setChecked(false);
						mSettings.mReplyMissedCalls = false;
						toggleSetting(R.id.cb_missed, mReplyMissedStatus, mSettings.mReplyMissedCalls);
					}
					else
					{
						mSettings.mReplyIncomingCalls = false;
					}
					toggleSetting(R.id.cb_incoming, mReplyIncomingStatus, mSettings.mReplyIncomingCalls);
				}
				break;
			}
		}
	};

	/**
	 * Validates and saves mSettings, then closes the screen with RESULT_OK. An empty message is
	 * rejected only while auto-reply is on. With auto-reply off, the previously stored message is
	 * kept and saving continues.
	 */
	private void commit_settings()
	{
		String replyMessage = mReplyMessage.getText().toString();
		if ((replyMessage == null)||(replyMessage.length()<=0))
		{
			if (mSettings.mOn)
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setMessage(getResources().getString(R.string.null_text));
				alertBuilder.setTitle(getResources().getString(R.string.error));
				alertBuilder.setIcon(R.drawable.error);
				alertBuilder.setPositiveButton(R.string.ok, null);
				alertBuilder.setCancelable(true);
				alertBuilder.show();
				// Returns without saving or finishing, so the user can type a message and press
				// save again.
				return;
			}
		}
		else
		{
			mSettings.mMessage = replyMessage;
		}
		// With no call or SMS reply type selected, auto-reply is switched off before saving;
		// save-in-sent alone does not keep it on. For example, on with only save-in-sent checked
		// is saved as off.
		if ((mSettings.mReplyIncomingCalls == false)
				&&(mSettings.mReplyMissedCalls == false)
				&&(mSettings.mReplyIncomingSms == false))
		{
			mSettings.mOn = false;
		}
		AutoSmsSettings.saveSettings(this, mSettings);
		// The widget-exists flag is read from the same preferences file the settings use, and the
		// widget is redrawn only when that flag is true.
		SharedPreferences preferences = this.getSharedPreferences(AutoSmsSettings.AUTO_SMS_SETTINGS, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if ((preferences.getBoolean(AutoSmsWidget.WIDGET_EXIST, false)) == true)
			{
				AutoSmsWidget.buildAndPushUpdate(this);
			}
		}
		if (mSettings.mOn == false)
		{
			Intent replySenderIntent = new Intent(this, AutoSmsReplyService.class);
			stopService(replySenderIntent);
		}
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Opens AutoSmsConfigureUserNumber when no number is stored, or when the phone reports a
	 * non-empty line number that does not match the stored one. A stored number is accepted as is
	 * when no line number can be read.
	 */
	private void checkForOwnNumber()
	{
		String storedNumber = AutoSmsSettings.getOwnNumber(this);
		TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		String currentNumber = null;
		if (tMgr != null)
		{
			currentNumber = tMgr.getLine1Number();
			if ((storedNumber == null)||(storedNumber.length()<=0))
			{
				//Do Nothing
			}
			else
			{
				if ((currentNumber != null)&&(currentNumber.length()>0))
				{
					// Compares caller-ID min-match forms, so the check looks only at the numbers'
					// trailing digits and ignores differences in leading prefixes.
					if (PhoneNumberUtils.toCallerIDMinMatch(storedNumber).
							contains(PhoneNumberUtils.toCallerIDMinMatch(currentNumber)))
					{
						currentNumber = null;
					}
				}
				else
				{
					currentNumber = null;
				}
			}
		}
		// Non-null here means either that nothing was stored yet, or that a readable line number
		// differs from the stored one.
		if (currentNumber != null)
		{
			Intent intent = new Intent(this, AutoSmsConfigureUserNumber.class);
			startActivityForResult(intent, 0);
		}
		else
		{
			if ((storedNumber == null)||(storedNumber.length()<=0))
			{
				Intent intent = new Intent(this, AutoSmsConfigureUserNumber.class);
				startActivityForResult(intent, 0);
			}
		}
	}
}
