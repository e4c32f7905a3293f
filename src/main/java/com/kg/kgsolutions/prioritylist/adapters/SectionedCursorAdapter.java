package com.kg.kgsolutions.prioritylist.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shows a cursor's rows with a header row before each run of rows in the same section. List
 * positions count the headers, so position 0 is always a header when the cursor has rows.
 */
public abstract class SectionedCursorAdapter extends BaseAdapter {

    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ITEM = 1;

    private Context mContext;
    private LayoutInflater mInflater;
    private Cursor mCursor;
    /**
     * One entry per list position: the section object for a header, or the cursor row (an
     * Integer) for an item. mIsSection tells the two apart.
     */
    private ArrayList<Object> mRows = new ArrayList<Object>();
    private ArrayList<Boolean> mIsSection = new ArrayList<Boolean>();

    /**
     * flags is accepted like CursorAdapter's; no content observer is registered, the loader
     * delivers new cursors through swapCursor.
     */
    public SectionedCursorAdapter(Context context, Cursor c, int flags) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        swapCursor(c);
    }

    protected abstract Object getSectionFromCursor(Cursor cursor);

    protected abstract View newSectionView(Context context, Object item, ViewGroup parent);

    protected abstract void bindSectionView(View convertView, Context context, int position, Object item);

    protected abstract View newItemView(Context context, Cursor cursor, ViewGroup parent);

    protected abstract void bindItemView(View convertView, Context context, int position, Cursor cursor);

    protected LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    /**
     * The cursor is not closed here; it belongs to the loader.
     */
    public void swapCursor(Cursor c) {
        mCursor = c;
        mRows.clear();
        mIsSection.clear();

        if (mCursor != null && mCursor.moveToFirst()) {
            Object section = null;
            do {
                Object rowSection = getSectionFromCursor(mCursor);
                if (mRows.isEmpty() || !rowSection.equals(section)) {
                    section = rowSection;
                    mRows.add(section);
                    mIsSection.add(true);
                }
                mRows.add(mCursor.getPosition());
                mIsSection.add(false);
            } while (mCursor.moveToNext());
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    /**
     * For an item, the cursor moved to its row; for a header, its section object.
     */
    @Override
    public Object getItem(int position) {
        if (mIsSection.get(position)) {
            return mRows.get(position);
        }
        mCursor.moveToPosition((Integer) mRows.get(position));
        return mCursor;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mIsSection.get(position) ? TYPE_SECTION : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !mIsSection.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mIsSection.get(position)) {
            Object section = mRows.get(position);
            if (convertView == null) {
                convertView = newSectionView(mContext, section, parent);
            }
            bindSectionView(convertView, mContext, position, section);
        } else {
            Cursor c = (Cursor) getItem(position);
            if (convertView == null) {
                convertView = newItemView(mContext, c, parent);
            }
            bindItemView(convertView, mContext, position, c);
        }
        return convertView;
    }
}
