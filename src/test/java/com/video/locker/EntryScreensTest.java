/*
 * Tests the PIN setup, lock and email screens under Robolectric. Each test fills the shared input
 * field and clicks OK, then checks the saved config, the latest toast, the next started activity
 * and whether the screen is finishing. loadUserData runs before each test so the app holds a
 * freshly loaded config; the PIN tests rely on it starting with no PIN. The fingerprint test sets
 * the preference, the permission and the shadow sensor before making the lock screen, because the
 * screen checks them when it resumes.
 */
package com.video.locker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    MyApplication app;

    @Before
    public void loadConfig() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.loadUserData();
    }

    /**
     * All three screens use the same entry layout, so these ids reach each one's field and button.
     */
    static void enter(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.input)).setText(text);
        activity.findViewById(R.id.ok).performClick();
    }

    static String startedClass(Activity activity) {
        // Each call takes the next started intent off the shadow's queue, so null means nothing
        // was started since the last check.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstPinIsSavedAndOpensVaultAChangeReturns() {
        // setup() takes the activity through create, start and resume.
        PinSetupActivity setup = Robolectric.buildActivity(PinSetupActivity.class).setup().get();
        enter(setup, "1234");
        enter(setup, "1234");
        assertEquals("1234", Utils.loadData().pin);
        // No PIN was stored before this save, so it counts as the first and goes on to the vault.
        assertEquals(MainActivity.class.getName(), startedClass(setup));
        assertTrue(setup.isFinishing());

        // A PIN is now stored, so this setup is a change: it saves and closes without starting
        // anything.
        PinSetupActivity change = Robolectric.buildActivity(PinSetupActivity.class).setup().get();
        enter(change, "5678");
        enter(change, "5678");
        assertEquals("5678", Utils.loadData().pin);
        assertNull(startedClass(change));
        assertTrue(change.isFinishing());
    }

    @Test
    public void emptyOrMismatchedPinIsRefused() {
        PinSetupActivity setup = Robolectric.buildActivity(PinSetupActivity.class).setup().get();
        // The empty entry is refused before anything is held, so 1234 becomes the first pass and
        // 4321 the mismatching second.
        enter(setup, "");
        assertEquals(setup.getString(R.string.pin_empty), ShadowToast.getTextOfLatestToast());
        enter(setup, "1234");
        enter(setup, "4321");
        assertEquals(setup.getString(R.string.pin_mismatch), ShadowToast.getTextOfLatestToast());
        // No save happened, so the stored PIN is unchanged and the screen stays open.
        assertEquals("", Utils.loadData().pin);
        assertFalse(setup.isFinishing());
    }

    static FPLockScreen lockScreen() {
        // The PIN to match goes in the "pwd" extra, where FPLockScreen reads it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FPLockScreen.class).putExtra("pwd", "1234");
        return Robolectric.buildActivity(FPLockScreen.class, intent).setup().get();
    }

    @Test
    public void lockScreenOpensOnTheRightPinOnly() {
        FPLockScreen lock = lockScreen();
        enter(lock, "9999");
        assertEquals(lock.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        // The wrong entry cleared the field.
        assertEquals("", ((EditText) lock.findViewById(R.id.input)).getText().toString());
        assertNull(startedClass(lock));

        enter(lock, "1234");
        assertEquals(MainActivity.class.getName(), startedClass(lock));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void recognisedFingerOpensVaultWhenTheBoxIsOn() {
        // commit writes synchronously, so the setting is in place before the lock screen resumes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(SettingsFragment.PREFERENCES_FINGER_PRINT, true).commit();
        shadowOf(app).grantPermissions(SettingsFragment.PERMISSION_FP_NAME);
        FingerprintManager fingerprints = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        sensor.setIsHardwareDetected(true);
        // One enrolled print makes hasEnrolledFingerprints true, so listenForFinger passes every
        // check and calls authenticate.
        sensor.setDefaultFingerprints(1);

        FPLockScreen lock = lockScreen();
        // Fires the success callback that was passed to authenticate during onResume.
        sensor.authenticationSucceeds();
        assertEquals(MainActivity.class.getName(), startedClass(lock));
    }

    @Test
    public void validEmailIsSavedAndShownInSettingsInvalidIsRefused() {
        EmailSetUpActivity email = Robolectric.buildActivity(EmailSetUpActivity.class).setup().get();
        enter(email, "not an email");
        assertEquals(email.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertFalse(email.isFinishing());

        enter(email, "me@mail.example");
        assertTrue(email.isFinishing());
        assertEquals("me@mail.example", Utils.loadData().email);

        // The settings screen is made after the save, so its email summary shows the new address.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("me@mail.example", settings.mSettingsFragment
                .findPreference(SettingsFragment.PREFERENCES_EMAIL_CHANGE).getSummary().toString());
    }
}
