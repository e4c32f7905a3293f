package com.kg.kgsolutions.prioritylist.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.themes.ActivityPrefHandler;
import com.kg.kgsolutions.prioritylist.util.IabHelper;
import com.kg.kgsolutions.prioritylist.util.IabResult;
import com.kg.kgsolutions.prioritylist.util.Inventory;
import com.kg.kgsolutions.prioritylist.util.Purchase;
import com.kg.kgsolutions.prioritylist.utils.AppUtils;
import com.kg.kgsolutions.prioritylist.utils.CustomToast;
import com.kg.kgsolutions.prioritylist.utils.Loggy;

public class SettingsActivity extends ActionBarActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static Activity ActivityInstance = null;
    private boolean update = false;
    private ListView listView;

    // In-app fields
    private String mSessionKey = AppUtils.getSessionKey();
    // The helper object
    IabHelper mHelper;
    // SKUs for our products: donate and premium upgrade (non-consumable)
    static final String SKU_DONATE = "priority_list_donate";
    static final String SKU_PREMIUM = "priority_list_pro";
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    // Does the user have premium upgrade ?
    boolean mIsPremium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityPrefHandler.applyPrefs(this);
        // Always do super setup
        super.onCreate(savedInstanceState);
        // Set the contentView
        setContentView(R.layout.activity_settings);
        ActivityInstance = this;

        setupInApp();

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enable the Up button
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Setup back up icon to finish() activity
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Do the rest
        listView = (ListView) findViewById(R.id.settings_list);
        String[] array = getResources().getStringArray(R.array.settings_array);
        listView.setAdapter(new SettingsArrayAdapter(this, R.layout.settings_list_item, array));
        listView.setOnItemClickListener(onItemClickListener);
    }

    // Setup for In-App Billing
    private void setupInApp() {
        String publicKey = "";
        String temp = AppUtils.getSessionPublicFirstKey();
        publicKey += temp;
        temp = AppUtils.getSessionPublicSecondKey();
        publicKey += temp;
        temp = AppUtils.getSessionPublicThirdKey();
        publicKey += temp;
        final String base64EncodedPublicKey = AppUtils.xorEncrypt(publicKey, mSessionKey);

        mHelper = new IabHelper(this, base64EncodedPublicKey, mSessionKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh no, there was a problem.
                    Loggy.IABLog("Problem setting up in-app billing: " + result);
                    String errorMessage = String.format(getResources().getString(R.string.purchase_error), String.valueOf(PROBLEM_SETTING_INAPP));
                    CustomToast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    public static final int PROBLEM_SETTING_INAPP = 102;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        String payload = "";

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent pref_intent = null;
            Intent in = null;
            String appPackageName = getPackageName();
            switch (position) {
                case 0:
                    pref_intent = new Intent(getApplicationContext(), PreferencesActivity.class);
                    startActivity(pref_intent);
                    break;
                case 1:
                    in = new Intent(getApplicationContext(), BackupActivity.class);
                    startActivity(in);
                    break;
                case 2:
                    if (mIsPremium) {
                        CustomToast.makeText(getApplicationContext(), R.string.purchase_user_is_ad_free, Toast.LENGTH_LONG).show();
                    } else if (null != ActivityInstance) {
                        mHelper.launchPurchaseFlow(ActivityInstance, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
                    }
                    break;
                case 3:
                    if (null != ActivityInstance) {
                        mHelper.launchPurchaseFlow(ActivityInstance, SKU_DONATE, RC_REQUEST, mPurchaseFinishedListener, payload);
                    }
                    break;
                case 4:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    break;
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                String errorMessage = String.format(getResources().getString(R.string.purchase_error), String.valueOf(FAILURE_QUERY_INVENTORY));
                CustomToast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            mIsPremium = null != premiumPurchase && verifyDeveloperPayload(premiumPurchase);
            updateUi();
        }
    };

    public static final int FAILURE_QUERY_INVENTORY = 103;
    public static final int ERROR_IN_PURCHASING = 104;
    public static final int ERROR_IN_PURCHASING_AUTHENTICITY_FAILED = 105;
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // If we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                String errorMessage = String.format(getResources().getString(R.string.purchase_error), String.valueOf(ERROR_IN_PURCHASING));
                CustomToast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                String errorMessage = String.format(getResources().getString(R.string.purchase_error), String.valueOf(ERROR_IN_PURCHASING_AUTHENTICITY_FAILED));
                CustomToast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            Loggy.IABLog("Purchase successful.");

            if (purchase.getSku().equals(SKU_PREMIUM)) {
                // Bought the premium upgrade!
                mIsPremium = true;
                updateUi();
                CustomToast.makeText(getApplicationContext(), R.string.purchase_successful, Toast.LENGTH_LONG).show();
                CustomToast.makeText(getApplicationContext(), R.string.purchase_successful_gratitude, Toast.LENGTH_LONG).show();
                // Ask the main fragment to restart
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor sp_editor = sp.edit();
                sp_editor.putBoolean("restart_main_frag", true);
                sp_editor.commit();
            } else if (purchase.getSku().equals(SKU_DONATE)) {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // If we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // Only the donation is consumed
            if (purchase.getSku().equals(SKU_DONATE)) {
                if (result.isSuccess()) {
                    CustomToast.makeText(getApplicationContext(), R.string.donation_success, Toast.LENGTH_LONG).show();
                    CustomToast.makeText(getApplicationContext(), R.string.purchase_successful_gratitude, Toast.LENGTH_LONG).show();
                } else {
                    String errorMessage = String.format(getResources().getString(R.string.purchase_error), String.valueOf(ERROR_IN_CONSUMPTION));
                    CustomToast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    public static final int ERROR_IN_CONSUMPTION = 106;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) {
            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityInstance = null;

        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    @Override
    protected void onResume() {
        // Check if update is needed
        if (update)
            refresh();
        // Do other work
        super.onResume();
    }

    /**
     * Is notified of all changes made to the default shared prefs
     *
     * @param sharedPreferences the sharedPreference this change was made to
     * @param key               the key to the changed preference
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if (key.equals("key_theme")) {
            // Update theme <=> Restart
            update = true;
        }
    }

    /**
     * Kills this instance, reuses its intent
     * and starts a new activity based on said intent
     */
    private void refresh() {
        update = false;
        // Stop instance
        finish();
        // Grab intent from current instance
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(getApplicationContext(), SettingsActivity.class);
        startActivity(intent);
    }

    /** Reads the developer payload of a purchase; every purchase is accepted. */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    private static class ViewHolder {
        TextView textView; // text view
    }

    private class SettingsArrayAdapter extends ArrayAdapter<String> {
        private String[] mObjects;
        private LayoutInflater mInflater;

        public SettingsArrayAdapter(Context context, int resource,
                                    String[] objects) {
            super(context, resource, objects);
            mObjects = objects;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mObjects.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.settings_list_item, parent, false);
                holder.textView = (TextView) convertView.findViewById(R.id.text1);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the
                // TextView.
                holder = (ViewHolder) convertView.getTag();
            }

            String temp = mObjects[position];
            if (temp != null)
                holder.textView.setText(temp);
            return convertView;
        }

        /**
         * @see android.widget.ListAdapter#hasStableIds()
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * @see android.widget.ListAdapter#areAllItemsEnabled()
         */
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
    }

    private void updateUi() {
        String[] array = getResources().getStringArray(R.array.settings_array);
        listView.setAdapter(new SettingsArrayAdapter(this, R.layout.settings_list_item, array));
    }
}
