/*
 * Seeds the billing helper's shared static inventory with a purchase before the main screen
 * starts, then checks that no ad view is shown and the pro icon is visible. It opens settings
 * through drawer item 4, taps settings row 2 and expects the ad-free toast. The static is cleared
 * after each test.
 */
package com.kg.kgsolutions.prioritylist.util;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.AppTest;
import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.activities.MainActivity;
import com.kg.kgsolutions.prioritylist.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The billing stand-in set to paid from here (its hook is package-private) shows the premium branch. */
public class PaidUserTest extends AppTest {

    @After
    public void unpaid() {
        // Without this reset the paid inventory would carry over into later tests, since the query
        // falls back to an empty inventory only when this is null.
        IabHelper.sInventory = null;
    }

    @Test
    public void paidUserHasNoAdsTheProIconAndGoProSaysAdFree() {
        IabHelper.sInventory = new Inventory();
        // Set before startMain, because the posted inventory answer reads the static when it runs.
        IabHelper.sInventory.addPurchase(new Purchase("priority_list_pro"));
        MainActivity main = startMain();
        assertNull(shown(main.getWindow().getDecorView(), R.id.adView));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pro_icon).getVisibility());

        ListView drawer = (ListView) main.findViewById(R.id.nav_drawer_main_list);
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        // Robolectric only records the started intent, so the settings activity is built from it
        // here.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs pending main-looper work, such as a posted inventory answer, before the row is
        // tapped.
        idle();
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals(settings.getString(R.string.purchase_user_is_ad_free), ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.toast_message)).getText().toString());
    }
}
