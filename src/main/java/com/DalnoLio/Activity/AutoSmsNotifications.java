/*
 * Shows the stored auto-reply notifications as a list, sorted by id from highest to lowest, and
 * lets the user delete one row or, after a confirm dialog, all of them. buildNotificationList
 * reads every row from the provider into mUsers and formats each timestamp. It then either
 * installs a fresh UserListAdapter or tells the current one that the data changed, and shows the
 * banner only when mUsers is empty. A content observer registered in onCreate rebuilds the list
 * whenever the notification URI reports a change. onDestroy releases the provider, unregisters the
 * observer and clears mProvider, so later work is skipped.
 */
package com.DalnoLio.Activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.DalnoLio.AutoSmsReplyService;
import com.DalnoLio.R;
import com.DalnoLio.provider.BRProvider;
import com.DalnoLio.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class AutoSmsNotifications extends ListActivity
{
    /**
     * Backing list handed to each new adapter and changed by the clear-all handler, single deletes
     * and every rebuild from the cursor.
     */
    private ArrayList<User> mUsers = new ArrayList<User>();
    private UserListAdapter mAdapter = null;
    
    private Button mClearAllButton = null;
    
    /**
     * Empty-state banner, made visible exactly when mUsers is empty after a rebuild or delete.
     */
    private ViewFlipper mBanner = null;
    
    /**
     * Null until onCreate obtains it and again after onDestroy; every database step checks it
     * first.
     */
    private BRProvider mProvider = null;
    
    /**
     * Passes messages on to the default handling and serves only to give the observer a thread.
     * Created with no looper argument, it binds to the thread that constructs the activity, so
     * onChange runs there.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    };
    
    /**
     * Field initializers run in order, so mHandler is already set here; swapping the two
     * declarations would pass a null handler.
     */
    private NotificationContentObserver mObserver = new NotificationContentObserver(mHandler);
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.auto_sms_notification);
        
        try
        {
            mProvider = BRProvider.getProvider(this);
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
        
        mBanner = (ViewFlipper) findViewById(R.id.banner);
        
        mClearAllButton = (Button) findViewById(R.id.clear_all);
        // Clear-all does nothing on an empty list; otherwise it asks for confirmation before
        // deleting.
        mClearAllButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mUsers.size() > 0)
                {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(AutoSmsNotifications.this);
                    
                    dialog.setMessage(getResources().getString(R.string.clear_notification));
                    dialog.setTitle(getResources().getString(R.string.warning));
                    dialog.setNegativeButton(R.string.cancel, null);
                    dialog.setCancelable(true);
                    
                    dialog.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which)
                                {
                                    try
                                    {
                                        if (mProvider != null)
                                        {
                                            // A null selection deletes every notification row.
                                            mProvider.delete(BRProvider.NotificationColumns.CONTENT_URI, null);
                                            
                                            /*
                                             * clear list after database entries are deleted
                                             */
                                            mUsers.clear();
                                            
                                            /*
                                             * call function for updating user list
                                             */
                                            buildNotificationList(false);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    
                    dialog.show();
                }
            }
        });
        
        // The initial fill runs before the observer is registered, so only later changes trigger a
        // rebuild.
        buildNotificationList(false);
        
        // notifyForDescendants is false, so only changes reported on exactly this URI reach the
        // observer.
        getContentResolver()
                .registerContentObserver(BRProvider.NotificationColumns.CONTENT_URI, false, mObserver);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        BRProvider.releaseProvider();
        
        getContentResolver().unregisterContentObserver(mObserver);
        
        // Cleared so that a late observer callback or click finds no provider and skips its query
        // or delete.
        mProvider = null;
    }
    
    /**
     * dataSetChanged false forces a new adapter; true reuses the existing one and only notifies
     * it, creating a new adapter when none exists yet. An empty cursor leaves mUsers and the
     * adapter unchanged, and the banner check at the end runs even if the query throws.
     */
    private void buildNotificationList(boolean dataSetChanged)
    {
        try
        {
            BRProvider provider = mProvider;
            
            if (provider != null)
            {
                // Null projection and selection return all rows; sorting by id descending puts the
                // highest id first.
                Cursor usersCursor = provider.query(BRProvider.NotificationColumns.CONTENT_URI, null, null, BaseColumns.ID + " DESC");
                
                if (usersCursor != null)
                {
                    if (usersCursor.moveToFirst())
                    {
                        // the list is rebuilt from the cursor, so drop the previous entries
                        mUsers.clear();
                        
                        do
                        {
                            User user = new User();
                            
                            // Columns are read by position, so the provider must return them in
                            // the order id, type, name, number, timestamp in milliseconds.
                            user.mId = usersCursor.getInt(0);
                            user.mType = usersCursor.getInt(1);
                            user.mName = usersCursor.getString(2);
                            user.mNumber = usersCursor.getString(3);
                            
                            Time time = new Time();
                            time.set(usersCursor.getLong(4));
                            
                            // Abbreviated date plus time, with 24-hour time added when the device
                            // setting asks for it.
                            int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
                            flags = DateFormat.is24HourFormat(this) ? flags | DateUtils.FORMAT_24HOUR : flags;
                            
                            user.mDateTime = DateUtils.formatDateTime(this, time.toMillis(false), flags);
                            
                            mUsers.add(user);
                        } while (usersCursor.moveToNext());
                        
                        if (dataSetChanged == false || mAdapter == null)
                        {
                            mAdapter = new UserListAdapter(this, R.layout.list_item, mUsers);
                            setListAdapter(mAdapter);
                        }
                        else
                        {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    
                    // Closed whether or not the cursor had rows.
                    usersCursor.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        if (mUsers.size() == 0)
        {
            mBanner.setVisibility(View.VISIBLE);
        }
        else
        {
            mBanner.setVisibility(View.GONE);
        }
    }
    
    /**
     * One notification row; mId is the database id used to delete it, and mType selects the row
     * icon.
     */
    private class User
    {
        public String mName;
        public String mNumber;
        public String mDateTime;
        public int mId;
        public int mType;
    }
    
    /**
     * Caches a row's child views so binding needs no lookups; the inherited data field carries the
     * bound User.
     */
    private class ViewDataHolder extends ViewDataBinder
    {
        public ImageView mType;
        public TextView mName;
        public TextView mNumber;
        public TextView mDateTime;
        public ImageButton mDeleteButton;
        
        public ViewDataHolder(ImageView type, TextView name, TextView number,
                TextView dateTime, ImageButton deleteButton)
        {
            mType = type;
            mName = name;
            mNumber = number;
            mDateTime = dateTime;
            mDeleteButton = deleteButton;
        }
        
    }
    
    /**
     * Supplies createHolder for each new row view and bindHolder to fill it from the User held in
     * the holder's data field.
     */
    private class UserListAdapter extends ClickableListAdapter
    {
        
        public UserListAdapter(Context context, int viewid, List objects)
        {
            super(context, viewid, objects);
        }
        
        @Override
        protected void bindHolder(ViewDataBinder vdb)
        {
            ViewDataHolder vdh = (ViewDataHolder) vdb;
            User data = (User) vdb.data;
            
            // A null data leaves the row's views as they were.
            if (data != null)
            {
                vdh.mName.setText(data.mName);
                vdh.mNumber.setText(data.mNumber);
                vdh.mDateTime.setText(data.mDateTime);
                // The reply type chooses the icon; any other value sets nothing, so a reused row
                // keeps its previous icon.
                switch (data.mType)
                {
                    case AutoSmsReplyService.TYPE_SMS:
                        vdh.mType.setImageResource(R.drawable.auto_sms_notification);
                        break;
                        
                    case AutoSmsReplyService.TYPE_INCOMING_CALL:
                        vdh.mType.setImageResource(R.drawable.incoming_sms_notification);
                        break;
                        
                    case AutoSmsReplyService.TYPE_MISSED_CALL:
                        vdh.mType.setImageResource(R.drawable.missed_sms_notification);
                        break;
                        
                }
                
            }
        }
        
        @Override
        protected ViewDataBinder createHolder(View v)
        {
            ImageView type = (ImageView) v.findViewById(R.id.notification_type);
            TextView name = (TextView) v.findViewById(R.id.name);
            TextView number = (TextView) v.findViewById(R.id.number);
            TextView dateTime = (TextView) v.findViewById(R.id.date_time);
            ImageButton deleteButton = (ImageButton) v.findViewById(R.id.delete_notification);
            ViewDataHolder viewDataHolder = new ViewDataHolder(type, name, number, dateTime, deleteButton);
            // The listener is built around the holder and reads its data at click time, so a
            // reused row deletes the User it currently shows.
            deleteButton.setOnClickListener(new OnClickListener(viewDataHolder)
            {
                @Override
                public void onClick(View v, ViewDataBinder viewHolder)
                {
                    User data = (User) viewHolder.data;
                    onDeleteNotificationClick(data);
                }
            });
            return viewDataHolder;
        }
    }
    
    /**
     * Deletes one row by id, for example mId 7 gives the selection id=7. It then removes the same
     * User from mUsers and refreshes the adapter and banner directly, without a full rebuild.
     */
    void onDeleteNotificationClick(User data)
    {
        try
        {
            BRProvider provider = mProvider;
            
            if (provider != null)
            {
                provider.delete(BRProvider.NotificationColumns.CONTENT_URI, BaseColumns.ID + "=" + data.mId);
                
                // User does not override equals, so this removes the exact object passed in.
                mUsers.remove(data);
                mAdapter.notifyDataSetChanged();
                
                if (mUsers.size() == 0)
                {
                    mBanner.setVisibility(View.VISIBLE);
                }
                else
                {
                    mBanner.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds the list whenever the notification URI reports a change.
     */
    private class NotificationContentObserver extends ContentObserver
    {
        
        public NotificationContentObserver(Handler handler)
        {
            super(handler);
        }
        
        @Override
        public boolean deliverSelfNotifications()
        {
            return true;
        }
        
        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            
            // Passing true keeps the current adapter and only notifies it.
            buildNotificationList(true);
        }
    }
    
}
