package com.kg.kgsolutions.prioritylist.adapters;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.ViewGroup;

import com.kg.kgsolutions.prioritylist.fragments.ViewPagerListFragment;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
	private final CursorAdapter mIdAndTitleAdapter;
	private DataSetObserver mDataSetObserver;
	
	/**
	 * Maps list id to its live page fragment, since a page keeps its fragment when the lists are
	 * reordered. It only holds pages between instantiateItem and destroyItem.
	 */
	SparseArrayCompat<Fragment>mFrags = new SparseArrayCompat<Fragment>();
	
	public ViewPagerAdapter(FragmentManager fm, CursorAdapter titleIdAdapter ) {
		super(fm);
		
		//The adapter passed to the pager view to populate the data columns.
		mIdAndTitleAdapter = titleIdAdapter;
		
		//The DataSetObserver to listen to the data changes of the DB.
		mDataSetObserver = new DataSetObserver() {
			@SuppressWarnings("deprecation")
			@Override
			public void onChanged() {
				// Any change in the cursor adapter refreshes the pager, which then calls
				// getItemPosition for each existing fragment.
				ViewPagerAdapter.this.notifyDataSetChanged();
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onInvalidated() {
				//Do nothing here
			}
		};
		
		//Register the DataSetObserver with the adapter
		if (titleIdAdapter != null) {
			titleIdAdapter.registerDataSetObserver(mDataSetObserver);
		}
	}
	
	/**Unregisters the adapter from the DataSetObserver if the adapter is
	 * not set to null.
	 */
	public void destroy(){
		// Call this when the pager is finished with. Otherwise the cursor adapter keeps notifying
		// this adapter.
		if (mIdAndTitleAdapter != null){
			mIdAndTitleAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
	}

	//As we have a Fragment specific FragmentStatePagerAdapter we have to set the fragment here
	@Override
	public Fragment getItem(int pos) {
		long id = getItemId(pos);
		return ViewPagerListFragment.newInstance(id);
	}

	/**Returns the ID of this item at the given 'pos', by obtaining the
	 * first column of the cursor. If the cursor is null, the id is 
	 * set to 0.
	 * 
	 */
	public long getItemId(int position) {
		long id = 0;

		//If there is actually data in the mIdAndTitleAdapter get
		//the correct id for each ViewPager page.
		if (mIdAndTitleAdapter != null) {
			//Get the cursor of the Adapter
			Cursor c = (Cursor) mIdAndTitleAdapter.getItem(position);

			// Column 0 of the cursor must hold the list id and column 1 its name. A page with no
			// row gets id 0.
			if (c != null && !c.isAfterLast() && !c.isBeforeFirst()) {
				//If the cursor is not null and the current position is not
				//before the first or last entry of the cursor then get the id.
				id = c.getLong(0);
			}
		}
		return id;
	}

	/**Gets the count of the number of items that the mIdAndTitleAdapter has.
	 * @return The number of items in the mIdAndTitleAdapter.
	 */
	@Override
	public int getCount() {
		int retVal = 0;
		//If there is actually data in the mIdAndTitleAdapter return
		//the current cursors count.
		if (mIdAndTitleAdapter != null) {
			retVal = mIdAndTitleAdapter.getCount();
		}
		return retVal;
	}

	/**Returns the page title, or null if the position is out of range.
	 * @param position the position in the pager we need the title for.
	 * @return The created title of the page.
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence s = null;

		// Only the upper bound is checked, so a negative position still goes to the cursor
		// adapter.
		if (position < getCount()) {
			s = "";
			//If there is actually data in the mIdAndTitleAdapter return
			//the correct cursor to display the correct page title.
			if (mIdAndTitleAdapter != null) {
				Cursor c = (Cursor) mIdAndTitleAdapter.getItem(position);

				if (c != null && !c.isAfterLast() && !c.isBeforeFirst()) {
					//If the cursor is not null and the current position is not
					//before the first or last entry of the cursor then get the name.
					s = c.getString(1);
				}
			}
		}

		return s;
	}

	/**Returns the position at which the given object 'object' shows
	 * up in the mIdAndTitleAdapter, this will be where the corresponding fragment item
	 * shows up.
	 */
	@Override
	public int getItemPosition(Object object) {

		Fragment f = (Fragment) object;

		// Each page fragment must carry "list_id" in its arguments.
		long listId = f.getArguments().getLong("list_id");
		return getItemPosition(listId);
	}

	/**Searches the pages for the position of the given list ID.
	 * @param listId The list ID that we are currently searching for.
	 * @return The found position of this list ID. If the list ID is not found,
	 * POSITION_NONE is returned.
	 */
	public int getItemPosition(long listId) {
		// This is a linear scan where the first match wins. Returning POSITION_NONE makes the
		// pager drop a page whose list is gone, and a new index moves a reordered page.
		int i = 0;
		int result = POSITION_NONE;
		int length = getCount();

		while (i < length) {
			if (listId == getItemId(i)) {
				result = i;
				break;
			}
			i++;
		}
		return result;
	}
	
	public Fragment getSpecificFrag (int index) {
		// The index is 1-based, so getSpecificFrag(1) returns the fragment at position 0. It gives
		// null when that page is not currently instantiated.
		return mFrags.get((int) getItemId(index - 1));
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment f = (Fragment) super.instantiateItem(container, position);
		mFrags.put((int) f.getArguments().getLong("list_id"), f);
		return f;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mFrags.remove((int) ((Fragment) object).getArguments().getLong("list_id"));
		super.destroyItem(container, position, object);
	}
}
