/*
 * Keeps one table of reply records in an SQLite file through a single shared SQLiteOpenHelper.
 * getProvider builds the instance on first use and opens the database straight away, and
 * releaseProvider closes it. query, insert and delete each ask the helper for a database on every
 * call, so they work again after a close. Inserts and deletes notify observers of CONTENT_URI.
 */
package com.DalnoLio.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The store of the auto replies sent, in an SQLite database of the app's. One instance is shared;
 * releasing it closes the database and drops that instance, and a holder that kept it opens the
 * database again on its next call.
 */
public class BRProvider
{
	private static final String DATABASE_NAME = "auto_sms.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "notifications";
	private static BRProvider sProvider = null;

	public static final class NotificationColumns implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse("content://com.DalnoLio.provider/notifications");
	}

	private Context mContext;
	private SQLiteOpenHelper mHelper;

	private BRProvider(Context context)
	{
		mContext = context;
		mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// The callers read rows by index: id, type, name, number, date_time.
				db.execSQL("CREATE TABLE " + TABLE + " (" + BaseColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "type INTEGER, name TEXT, number TEXT, date_time INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}

	/**
	 * Throws when the database can't be opened.
	 */
	public static synchronized BRProvider getProvider(Context context) throws Exception
	{
		if (sProvider == null)
		{
			// Keeping the application context means the shared instance never holds on to the
			// activity or service that first asked for it.
			sProvider = new BRProvider(context.getApplicationContext());
		}
		// Opening the database here makes one that can't be opened fail in this call, not in a
		// later query.
		sProvider.mHelper.getWritableDatabase();
		return sProvider;
	}

	public static synchronized void releaseProvider()
	{
		if (sProvider != null)
		{
			sProvider.mHelper.close();
			sProvider = null;
		}
	}

	public Cursor query(Uri uri, String selection, String[] selectionArgs, String sortOrder)
	{
		return mHelper.getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, sortOrder);
	}

	public Uri insert(Uri uri, ContentValues values)
	{
		// insert gives -1 when the row can't be written, and the returned uri then ends in -1.
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		mContext.getContentResolver().notifyChange(NotificationColumns.CONTENT_URI, null);
		return ContentUris.withAppendedId(NotificationColumns.CONTENT_URI, id);
	}

	public int delete(Uri uri, String where)
	{
		// A null where removes every row and the count says how many. No arguments are bound, so
		// where is used as written.
		int count = mHelper.getWritableDatabase().delete(TABLE, where, null);
		mContext.getContentResolver().notifyChange(NotificationColumns.CONTENT_URI, null);
		return count;
	}
}
