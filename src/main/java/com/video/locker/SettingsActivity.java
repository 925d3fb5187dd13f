/*
 * Keeps a reference to the fragment it shows in the whole content area, so that permission results
 * can be passed straight to it.
 */
package com.video.locker;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts SettingsFragment. The fragment asks for the fingerprint permission on this activity, so
 * the result arrives here and is handed on to it.
 */
public class SettingsActivity extends AppCompatActivity {
    SettingsFragment mSettingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsFragment = new SettingsFragment();
        // replace swaps out any fragment already in the content view, so the field names the
        // fragment that is shown.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mSettingsFragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mSettingsFragment.onPermissionChange(requestCode, permissions, grantResults);
    }
}
