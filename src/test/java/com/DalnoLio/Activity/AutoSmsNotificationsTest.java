/*
 * Drives the sent-replies screen against the real store. Rows are written through BRProvider both
 * before and while the screen is open. The test then checks row order and contents, single
 * deletes, the confirm dialog of clear all, and the banner shown for an empty list.
 */
package com.DalnoLio.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.DalnoLio.R;
import com.DalnoLio.provider.BRProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The list of sent replies.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSmsNotificationsTest
{
    private Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        // sProvider is static, so without this call the next test would reuse the helper built on
        // this test's application.
        BRProvider.releaseProvider();
    }

    private void record(int type, String name, String number) throws Exception
    {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("name", name);
        values.put("number", number);
        values.put("date_time", 1700000000000L);
        BRProvider.getProvider(app).insert(BRProvider.NotificationColumns.CONTENT_URI, values);
        // insert notifies CONTENT_URI. Running the main looper delivers that notice to an open
        // screen, and the count check after the third record relies on this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int stored() throws Exception
    {
        return BRProvider.getProvider(app).query(BRProvider.NotificationColumns.CONTENT_URI, null, null, null).getCount();
    }

    @Test
    public void listShowsRepliesNewestFirstAndDeletes() throws Exception
    {
        // Type 2 is written last, so it must be the first child, drawn with
        // missed_sms_notification.
        record(1, "Ann", "5551111");
        record(2, "???", "5552222");
        AutoSmsNotifications screen = Robolectric.setupActivity(AutoSmsNotifications.class);
        ListView list = screen.getListView();
        View banner = screen.findViewById(R.id.banner);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(2, list.getChildCount());
        View newest = list.getChildAt(0);
        assertEquals("5552222", ((TextView) newest.findViewById(R.id.number)).getText().toString());
        assertEquals("???", ((TextView) newest.findViewById(R.id.name)).getText().toString());
        assertFalse(((TextView) newest.findViewById(R.id.date_time)).getText().toString().isEmpty());
        ImageView type = newest.findViewById(R.id.notification_type);
        assertEquals(R.drawable.missed_sms_notification, shadowOf(type.getDrawable()).getCreatedFromResId());

        // A row's delete button removes that row from both the adapter and the store, leaving only
        // the older record.
        newest.findViewById(R.id.delete_notification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, stored());

        record(3, "Bob", "5553333");
        assertEquals(2, list.getAdapter().getCount());

        screen.findViewById(R.id.clear_all).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Opening the dialog alone deletes nothing. Only its positive button empties the store and
        // the list, and then the banner shows again.
        assertEquals(2, stored());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored());
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void clearAllOnEmptyListAsksNothing()
    {
        AutoSmsNotifications screen = Robolectric.setupActivity(AutoSmsNotifications.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.banner).getVisibility());
        screen.findViewById(R.id.clear_all).performClick();
        // With no rows, clear all opens no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
