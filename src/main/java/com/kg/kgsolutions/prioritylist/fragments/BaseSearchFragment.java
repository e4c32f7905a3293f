package com.kg.kgsolutions.prioritylist.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.kg.kgsolutions.prioritylist.R;

/**
 * Base for the list screens that can be searched. It listens to the host activity's search view
 * and hands each query to onSearchCommenced.
 */
public abstract class BaseSearchFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu, which is where the search view is reached.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The activity has already inflated the search menu and set its expand listener; only
        // the text listener is added here.
        final MenuItem searchItem = menu.findItem(R.id.action_search_notes);
        if (searchItem != null && MenuItemCompat.getActionView(searchItem) instanceof SearchView) {
            ((SearchView) MenuItemCompat.getActionView(searchItem)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (isAdded()) {
                        onSearchCommenced(query);
                    }
                    // Handled here, so no ACTION_SEARCH intent is sent to the activity.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Clearing or collapsing the search view sets its text to "". A collapse can
                    // also come after this fragment was replaced, when the old menu is cleared.
                    if (isAdded()) {
                        onSearchCommenced(newText);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Called with the search text; "" means the search was cleared. Never null.
     */
    public abstract void onSearchCommenced(String query);
}
