/*
 * Shows a SettingsFragment, tagged "settings", in the fragment_content container and closes itself
 * on resume whenever AccountStore.sEnabled is set, as MainActivity does.
 */
package com.cyvilia.baikexing;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.cyvilia.baikexing.account.AccountStore;
import com.cyvilia.baikexing.fragment.SettingsFragment;

public class SettingsActivity extends FragmentActivity {

    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);

        settingsFragment = new SettingsFragment();
        this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, settingsFragment, "settings").commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so returning to this screen after the flag was set elsewhere
        // also closes it.
        if (AccountStore.sEnabled) {
            this.finish();
        }
    }
}
