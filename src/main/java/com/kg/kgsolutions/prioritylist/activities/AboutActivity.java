/*
 * Builds the about screen: the stored preferences are applied before the layout is inflated, the
 * toolbar becomes the action bar with an up arrow that acts as Back, the installed version name is
 * filled in, and tapping the open source row shows the licences dialog.
 */
package com.kg.kgsolutions.prioritylist.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.fragments.DialogOpenSourceFragment;
import com.kg.kgsolutions.prioritylist.themes.ActivityPrefHandler;

/**
 * Shows the app version and opens the open source licences dialog.
 */
public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so whatever it applies to this activity
        // is in place before any view of the layout is made.
        ActivityPrefHandler.applyPrefs(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The up arrow goes through onBackPressed, so it returns to whichever screen opened this
        // one and not to a fixed parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The version name is read from the installed package's info; flags 0 asks for no extra
        // fields.
        try {
            ((TextView) findViewById(R.id.about_version)).setText(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed, so this is not reached.
        }

        findViewById(R.id.about_open_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogOpenSourceFragment.showDialog(getSupportFragmentManager());
            }
        });
    }
}
