/*
 * Adapts a list owned by the caller to a ListView. getView inflates the mViewId layout only when
 * no recycled view is offered, and stores the holder from createHolder as that view's tag. On
 * every call it then points the holder's data at the row's object and lets bindHolder fill the
 * widgets.
 */
package com.DalnoLio.Activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list of objects: each row view is inflated once from viewid and keeps the
 * holder createHolder made for it, which is then bound to whatever object the row shows.
 */
public abstract class ClickableListAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;
    /**
     * The list is held by reference, not copied, so changes the owner makes show up once the
     * adapter is told the data changed.
     */
    private List mObjects;
    private int mViewId;
    
    public ClickableListAdapter(Context context, int viewid, List objects)
    {
        mInflater = LayoutInflater.from(context);
        mViewId = viewid;
        mObjects = objects;
    }
    
    @Override
    public int getCount()
    {
        return mObjects.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return mObjects.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so ids are not stable: after a row is removed, every
        // later row's id drops by one.
        return position;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewDataBinder holder;
        if (view == null)
        {
            view = mInflater.inflate(mViewId, parent, false);
            holder = createHolder(view);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewDataBinder) view.getTag();
        }
        // Reassigned on every call because a recycled view's holder still points at the object of
        // the row it showed before.
        holder.data = getItem(position);
        bindHolder(holder);
        return view;
    }
    
    protected abstract ViewDataBinder createHolder(View v);
    
    protected abstract void bindHolder(ViewDataBinder vdb);
    
    /**
     * A click listener that hands on the holder it was built with.
     */
    public static abstract class OnClickListener implements View.OnClickListener
    {
        private ViewDataBinder mHolder;
        
        public OnClickListener(ViewDataBinder holder)
        {
            mHolder = holder;
        }
        
        @Override
        public void onClick(View v)
        {
            // mHolder belongs to a view that gets recycled, so at click time its data is whatever
            // object that view shows now.
            onClick(v, mHolder);
        }
        
        public abstract void onClick(View v, ViewDataBinder viewHolder);
    }
}
