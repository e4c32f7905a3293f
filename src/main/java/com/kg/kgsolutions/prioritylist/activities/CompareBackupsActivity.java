/*
 * Inflates its layout on creation and, if a support action bar exists, sets that bar's subtitle
 * from a string resource.
 */
package com.kg.kgsolutions.prioritylist.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.kg.kgsolutions.prioritylist.R;

public class CompareBackupsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare_backups);
        ActionBar actionBar = getSupportActionBar();
        // The support action bar is null when the theme supplies none, so the subtitle is then
        // skipped.
        if (actionBar != null) {
            actionBar.setSubtitle(R.string.backup_actionbar_subtitle);
        }
    }
}
