/*
 * Shows the backup settings screen: the stored preferences are applied before inflation, the
 * toolbar becomes the action bar with an up arrow that behaves like Back, and BackupPrefsFragment
 * is added to its container only on a first start.
 */
package com.kg.kgsolutions.prioritylist.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.kg.kgsolutions.prioritylist.R;
import com.kg.kgsolutions.prioritylist.fragments.BackupPrefsFragment;
import com.kg.kgsolutions.prioritylist.themes.ActivityPrefHandler;

/**
 * Hosts BackupPrefsFragment, which starts its action mode through this activity.
 */
public class BackupActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityPrefHandler.applyPrefs(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Navigation clicks call onBackPressed, so the up arrow and the Back key leave the screen
        // the same way.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After a restart the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // Adding it on a restart as well would put a second copy on top of the restored one.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.backup_container, new BackupPrefsFragment())
                    .commit();
        }
    }
}
