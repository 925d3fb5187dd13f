/*
 * Checks the settings screen under Robolectric by tapping rows of the fragment's preference
 * ListView, the way a user would. Each test loads the application's user data and builds
 * SettingsActivity before any tap. The intent a tap starts is then read back, or the toast and
 * stored preference it leaves. The fingerprint tests push the checkbox through a permission
 * denial, a missing sensor and a sensor with no enrolled prints. Each of these cases must end with
 * the box unchecked both on screen and in the default shared preferences.
 */
package com.video.locker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    SettingsActivity settings;

    @Before
    public void setUp() {
        ((MyApplication) RuntimeEnvironment.getApplication()).loadUserData();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps a row of the list, as a user does: 0 PIN, 1 email, 2 fingerprint, 3 rate, 4 feedback. */
    Intent tap(int row) {
        ListView list = settings.mSettingsFragment.getView().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(row);
        // getNextStartedActivity removes the intent it returns, so each call sees only what
        // started after the previous one.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void versionAndEachRowsIntent() {
        assertEquals("1.0 - 1", settings.mSettingsFragment
                .findPreference(SettingsFragment.PREFERENCES_VERSION).getSummary().toString());
        assertEquals(PinSetupActivity.class.getName(), tap(0).getComponent().getClassName());
        assertEquals(EmailSetUpActivity.class.getName(), tap(1).getComponent().getClassName());

        Intent rate = tap(3);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.video.locker"), rate.getData());

        Intent feedback = tap(4);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals(Uri.parse("mailto:support@app.example"), feedback.getData());
        // Only the start of the subject is checked, including its two spaces before the version;
        // anything after it may vary.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Video Locker v:  1.0"));
    }

    @Test
    public void fingerprintBoxAsksPermissionAndADenialUnchecksIt() {
        tap(2);
        assertArrayEquals(new String[]{Manifest.permission.USE_FINGERPRINT},
                shadowOf(settings).getLastRequestedPermission().requestedPermissions);

        // The denial goes to the activity with the fragment's request code, as the system would
        // deliver it after the permission dialog.
        settings.onRequestPermissionsResult(SettingsFragment.PERMISSION_FINGER_PRINT,
                new String[]{Manifest.permission.USE_FINGERPRINT}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFingerprintOff();
        assertEquals(settings.getString(R.string.feature_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fingerprintBoxTellsOfAMissingSensorOrMissingPrints() {
        // Granting the permission up front means the tap skips the request and goes straight to
        // the sensor checks, where the shadow fingerprint manager reports no hardware.
        shadowOf(settings.getApplication()).grantPermissions(SettingsFragment.PERMISSION_FP_NAME);
        tap(2);
        assertEquals(settings.getString(R.string.no_fp_hardware), ShadowToast.getTextOfLatestToast());
        assertFingerprintOff();

        ShadowFingerprintManager sensor = Shadow.extract(settings.getSystemService(Context.FINGERPRINT_SERVICE));
        // Once hardware is reported but no fingerprints are enrolled, the same tap fails on the
        // next check and shows a different message.
        sensor.setIsHardwareDetected(true);
        tap(2);
        assertEquals(settings.getString(R.string.no_fingerprints), ShadowToast.getTextOfLatestToast());
        assertFingerprintOff();
    }

    void assertFingerprintOff() {
        assertFalse(((CheckBoxPreference) settings.mSettingsFragment
                .findPreference(SettingsFragment.PREFERENCES_FINGER_PRINT)).isChecked());
        // The default given here is true, so this passes only when false was actually stored under
        // the key, not when the key is missing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean(SettingsFragment.PREFERENCES_FINGER_PRINT, true));
    }
}
