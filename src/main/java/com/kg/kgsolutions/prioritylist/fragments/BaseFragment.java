/*
 * Makes each fragment register itself with its host activity as the selected fragment, so the
 * activity can pass back presses to onBackPressed. The host must implement OnBackPressedHandler:
 * onAttach casts it, onStart registers the fragment and onDetach drops the reference. Helpers also
 * set the activity's intent and title.
 */
package com.kg.kgsolutions.prioritylist.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;

/**
 * Base class fragment that registers itself with the hosting activity's
 * back-press handler.
 */
public abstract class BaseFragment extends Fragment {

    protected OnBackPressedHandler onBackPressedListener;
    /**
     * Override in the fragment that should respond to the back press.
     *
     * @return true if the back press was handled
     */
    public abstract boolean onBackPressed();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that doesn't implement the handler fails at attach time with a message naming the
        // activity.
        try {
            onBackPressedListener = (OnBackPressedHandler) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + OnBackPressedHandler.class.getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the fragment started most recently becomes the selected one.
        onBackPressedListener.setSelectedFragment(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onBackPressedListener = null;
    }

    public interface OnBackPressedHandler {
        BaseFragment getSelectedFragment();

        void setSelectedFragment(BaseFragment fragment);
    }

    public void setIntent(Activity activity, String action) {
        // Only a MainActivity host gets the new intent; any other activity is left unchanged.
        if (activity instanceof MainActivity) {
            activity.setIntent(new Intent().setAction(action));
        }
    }

    public void setAcionbarTitleBasedOnCurrent(MainActivity activity, String fragmentID) {
        String[] drawerListArray = getResources().getStringArray(R.array.drawer_list_array_items);
        // Both of these ids show the first drawer entry; an id not listed leaves the title as it
        // is.
        if (fragmentID.equals("viewpagerdetailfragment")) {
            activity.setTitle(drawerListArray[0]);
        } else if (fragmentID.equals("managelistfragment")) {
            activity.setTitle(drawerListArray[0]);
        } else if (fragmentID.equals("manageeditlistfragment")) {
            activity.setTitle(getResources().getString(R.string.main_menu_manage_list));
        }
    }
}
