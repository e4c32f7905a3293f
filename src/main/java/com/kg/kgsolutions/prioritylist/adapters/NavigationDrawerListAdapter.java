package com.kg.kgsolutions.prioritylist.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.drawer.DrawerItem;
import com.kg.kgsolutions.prioritylist.themes.ActivityPrefHandler;

import java.util.ArrayList;

/**
 * Backs one of two drawer lists: main with four items or footer with three. Titles and icons come
 * from resource arrays chosen by list type and theme.
 */
public class NavigationDrawerListAdapter extends BaseAdapter {

	// Global array to populate Navigation Drawer.
	private String[] mListTitles;

	// Icons for the navigation drawer.
	private TypedArray mDrawerIcons;
	
	// Context used to inflate views.
	private Context mContext;
	
	private LayoutInflater mInflater;
	
	// List of icons and their resource values
	private ArrayList<DrawerItem> mDrawerItems;

	// Types of navigation drawer lists.
	public static final int LIST_TYPE_MAIN = 1;
	/**
	 * These are the only two list types the constructor handles.
	 */
	public static final int LIST_TYPE_FOOTER = 2;
	
	// Type of list being used.
	private int mListType;

	// Initial number of item view types
	private static final int TYPE_COUNT = 1;

	static class ViewHolder {
		
		TextView itemText;
		ImageView icon;
		
	}

	public NavigationDrawerListAdapter(Context context, String[] listTitles, int listType) {

		// Set the list type.
		mListType = listType;
		
		// Set the correct string array depending on the navigation drawer list
		// type.
		if (mListType == LIST_TYPE_MAIN) {
			mListTitles = context.getResources().getStringArray(R.array.drawer_list_array_items_main);
		} else if (mListType == LIST_TYPE_FOOTER) {
			mListTitles = context.getResources().getStringArray(R.array.drawer_list_array_items_footer);
		}

		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		String theme = ActivityPrefHandler.getTheme(mContext);

		// Set icons depending on what list is being used and what colour
		// theme is being used.
		if (theme.equals("Material") || (theme.equals("Light"))) {
			if (mListType == LIST_TYPE_MAIN) {
				mDrawerIcons = mContext.getResources().obtainTypedArray(R.array.drawer_list_main_array_icons_dark);
			} else if (mListType == LIST_TYPE_FOOTER) {
				mDrawerIcons = mContext.getResources()
						.obtainTypedArray(R.array.drawer_list_footer_array_icons_dark);
			}
		} else if (theme.equals("Dark")) {
			if (mListType == LIST_TYPE_MAIN) {
				mDrawerIcons = mContext.getResources().obtainTypedArray(R.array.drawer_list_main_array_icons_light);
			} else if (mListType == LIST_TYPE_FOOTER) {
				mDrawerIcons = mContext.getResources()
						.obtainTypedArray(R.array.drawer_list_footer_array_icons_light);
			}
		}

		// Load the array list with view items.
		mDrawerItems = new ArrayList<DrawerItem>();

		// The item counts are fixed. The title and icon arrays must hold at least four entries for
		// the main list and three for the footer, or indexing throws.
		if (mListType == LIST_TYPE_MAIN) {
			
			// -1 is returned when the icon entry is not a resource reference.
			mDrawerItems.add(new DrawerItem(mListTitles[0], mDrawerIcons.getResourceId(0, -1)));
			mDrawerItems.add(new DrawerItem(mListTitles[1], mDrawerIcons.getResourceId(1, -1)));
			mDrawerItems.add(new DrawerItem(mListTitles[2], mDrawerIcons.getResourceId(2, -1)));
			mDrawerItems.add(new DrawerItem(mListTitles[3], mDrawerIcons.getResourceId(3, -1)));
			
		} else if (mListType == LIST_TYPE_FOOTER) {
			
			mDrawerItems.add(new DrawerItem(mListTitles[0], mDrawerIcons.getResourceId(0, -1)));
			mDrawerItems.add(new DrawerItem(mListTitles[1], mDrawerIcons.getResourceId(1, -1)));
			mDrawerItems.add(new DrawerItem(mListTitles[2], mDrawerIcons.getResourceId(2, -1)));
			
		}

		// Every icon id has already been copied into a DrawerItem, so the TypedArray can be
		// released here. It must not be read after this.
		mDrawerIcons.recycle();

	}

	@Override
	public int getCount() {
		
		return mDrawerItems.size();
		
	}

	@Override
	public Object getItem(int position) {
		
		return mDrawerItems.get(position);
		
	}

	@Override
	public long getItemId(int position) {
		
		// The items are a fixed list, so the position doubles as a stable id.
		return position;
		
	}

	@Override
	public int getViewTypeCount() {

		return TYPE_COUNT;
		
	}

	@Override
	public boolean isEnabled(int position) {
		
		return true;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Placeholder view to support view re-use.
		View view = convertView;
		
		// View holder used to get a reference to views in the layout.
		ViewHolder holder;
		
		// Reuse the existing view where possible.
		if (view == null) {
			
			// If convert view is empty, inflate the custom view layout to fill
			// it.
			holder = new ViewHolder();
			// Inflating against the parent picks up its layout params, and passing false leaves
			// attaching to the ListView.
			view = mInflater.inflate(R.layout.drawer_item, parent, false);
			
			// Get the child views and hold them in the holder object.
			holder.itemText = (TextView) view.findViewById(R.id.drawer_list_item_text);
			holder.icon = (ImageView) view.findViewById(R.id.drawer_list_item_icon);
			
			view.setTag(holder);
			
		} else {
			
			holder = (ViewHolder) view.getTag();
			
		}

		holder.icon.setImageResource(mDrawerItems.get(position).getIcon());
		holder.itemText.setText(mDrawerItems.get(position).getTitle());

		// The theme is read on every bind, so a theme change shows up the next time rows are
		// drawn.
		String theme = ActivityPrefHandler.getTheme(mContext);

		// Set the font colour depending on what theme is used.
		if (theme.equals("Material")) {
			holder.itemText.setTextColor(mContext.getResources().getColor(R.color.font_light));
		} else if (theme.equals("Dark")) {
			holder.itemText.setTextColor(mContext.getResources().getColor(R.color.font));
		} else if (theme.equals("Light")) {
			holder.itemText.setTextColor(mContext.getResources().getColor(R.color.font_light));
		}

		if (mListType == LIST_TYPE_FOOTER) {

			// Sets the background colour depending on what theme is used.
			if (theme.equals("Material")) {
				
				// Only footer rows get a theme background; main rows keep the one from the layout.
				view.setBackgroundResource(R.color.main_nav_footer_background);
				
			} else if (theme.equals("Dark")) {
				
				view.setBackgroundResource(R.color.dark_nav_footer_background);
				
			} else if (theme.equals("Light")) {
				
				view.setBackgroundResource(R.color.light_nav_footer_background);
				
			}
		}
		
		return view;

	}

}
