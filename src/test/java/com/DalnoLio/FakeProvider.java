/*
 * Serves a chosen authority inside a test. register has Robolectric create and attach the provider
 * for that authority, then hands it the cursor that its queries return.
 */
package com.DalnoLio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * A provider for an authority the host lacks (the contacts, the SMS sent box): its queries answer
 * the rows it is given, or fail when it has none.
 */
public class FakeProvider extends ContentProvider
{
    private Cursor mRows;

    public static void register(String authority, Cursor rows)
    {
        // Setting mRows on the instance Robolectric returns is what later queries to that
        // authority see.
        Robolectric.setupContentProvider(FakeProvider.class, authority).mRows = rows;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        if (mRows == null)
        {
            throw new UnsupportedOperationException("no such folder: " + uri);
        }
        // The same cursor is returned for every query, whatever the uri, projection or selection.
        // A second query therefore gets it wherever the first left its position.
        return mRows;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Writes are accepted and dropped: insert gives null, delete and update give 0.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
