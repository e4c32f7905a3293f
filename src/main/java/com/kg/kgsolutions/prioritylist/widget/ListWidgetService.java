package com.kg.kgsolutions.prioritylist.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.database.DatabaseHelper;
import com.kg.kgsolutions.prioritylist.database.NoteContentProvider;
import com.kg.kgsolutions.prioritylist.themes.ActivityPrefHandler;

/**
 * Supplies the rows of a widget's note list: the notes of the list chosen for that widget.
 */
public class ListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListRemoteViewsFactory(getApplicationContext(), intent);
    }

    private static class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        private Context mContext;
        private int mAppWidgetId;
        private Cursor mCursor;

        private ListRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate() {}

        /**
         * Also called after notifyAppWidgetViewDataChanged, so the list and theme are read again.
         */
        @Override
        public void onDataSetChanged() {
            if (mCursor != null) {
                mCursor.close();
            }
            long listId = new WidgetPreferences(mContext, mAppWidgetId).getLong("priority_widget_list_id", -1);
            // Same rows and order as a list page, without the priority separator rows (subrank 0).
            mCursor = mContext.getContentResolver().query(NoteContentProvider.CONTENT_URI_NOTE,
                    DatabaseHelper.allNoteColumns,
                    "noteInList = ? AND noteSubrank != ?",
                    new String[]{String.valueOf(listId), "0"},
                    null);
        }

        @Override
        public void onDestroy() {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        @Override
        public int getCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            mCursor.moveToPosition(position);

            String theme = new WidgetPreferences(mContext, mAppWidgetId).getString("priority_widget_theme",
                    ActivityPrefHandler.getTheme(mContext));
            RemoteViews row = new RemoteViews(mContext.getPackageName(), android.R.layout.simple_list_item_1);
            row.setTextViewText(android.R.id.text1, mCursor.getString(mCursor.getColumnIndex("noteName")));
            // Same text colours as the widget title in BaseWidgetProvider.buildRemoteViews.
            row.setTextColor(android.R.id.text1, mContext.getResources().getColor(
                    theme.equals("Light") ? R.color.font_light : R.color.font));

            // The row template carries no action, so this one reaches BaseWidgetProvider.onReceive.
            // The keyguard template keeps its EDIT_TASK action and reads the note's ids as the editor does.
            Intent fillInIntent = new Intent().setAction(BaseWidgetProvider.ACTION_CLICK)
                    .putExtra(BaseWidgetProvider.EXTRA_NOTE_ID, mCursor.getLong(mCursor.getColumnIndex("_id")))
                    .putExtra("_id", mCursor.getLong(mCursor.getColumnIndex("_id")))
                    .putExtra(BaseWidgetProvider.EXTRA_LIST_ID, mCursor.getLong(mCursor.getColumnIndex("noteInList")));
            row.setOnClickFillInIntent(android.R.id.text1, fillInIntent);

            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            mCursor.moveToPosition(position);
            return mCursor.getLong(mCursor.getColumnIndex("_id"));
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
