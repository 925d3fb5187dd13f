/*
 * Builds the settings screen from an XML preference resource and wires each entry to an action:
 * opening the PIN or email setup screens, sending the user to the store page, composing a feedback
 * email, and turning on fingerprint unlock. The version entry's summary shows versionName and
 * versionCode. The email entry's summary is refreshed from the application's user data on every
 * resume, so a change made in EmailSetUpActivity shows when the user returns. Turning fingerprint
 * on runs three checks in order (runtime permission, sensor present, prints enrolled) and unchecks
 * the box when a check fails. onPermissionChange is public and not an override, so the hosting
 * activity must forward the fingerprint permission result to it.
 */
package com.video.locker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Keys looked up with findPreference, so they must match the keys in the settings XML;
     * onPermissionChange also writes PREFERENCES_FINGER_PRINT into the default SharedPreferences.
     */
    public static final String PREFERENCES_PIN_CHANGE = "prefs_pin_change";
    public static final String PREFERENCES_EMAIL_CHANGE = "prefs_email_change";
    public static final String PREFERENCES_RATE_US = "prefs_rate_us";
    public static final String PREFERENCES_FEEDBACK = "prefs_feedback";
    public static final String PREFERENCES_VERSION = "prefs_version";
    public static final String PREFERENCES_FINGER_PRINT = "prefs_finger_print";
    /**
     * The self-permission checks use this string, while the request itself passes the matching
     * Manifest constant.
     */
    public static final String PERMISSION_FP_NAME = "android.permission.USE_FINGERPRINT";
    /**
     * Request code sent with the fingerprint permission request and matched in onPermissionChange.
     */
    public static final int PERMISSION_FINGER_PRINT = 1;

    /**
     * Set in init(); used as the Context for toasts and SharedPreferences, and its mUserData
     * supplies the email summary.
     */
    MyApplication mApplication;
    /**
     * Kept as a field so onPermissionChange can uncheck the box when the permission is denied.
     */
    CheckBoxPreference fp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before init() looks them up by key, or findPreference
        // returns null.
        addPreferencesFromResource(R.xml.setttings);

        init();
    }

    private void init() {
        //version
        Preference vp = findPreference(PREFERENCES_VERSION);


        // The summary reads as "versionName - versionCode", for example "1.2 - 12"; if the lookup
        // fails, the summary keeps its XML value.
        try {
            Activity activity = getActivity();
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            vp.setSummary(pInfo.versionName + " - "+pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Change pwd
        mApplication = (MyApplication) getActivity().getApplication();
        // Returning false reports the click as unhandled, so the preference's default click
        // handling still runs after the activity starts.
        findPreference(PREFERENCES_PIN_CHANGE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), PinSetupActivity.class);
                startActivity(intent);
                return false;
            }
        });


        //email
        mEmail = findPreference(PREFERENCES_EMAIL_CHANGE);
        mEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), EmailSetUpActivity.class);
                startActivity(intent);
                return false;
            }
        });

        findPreference(PREFERENCES_RATE_US).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The analytics event is logged before the store is opened, so it is counted even
                // when no store app can handle the link.
                FlurryAgent.logEvent("RATE_SETTINGS");
                launchStore();
                return false;
            }
        });

        findPreference(PREFERENCES_FEEDBACK).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendEmail();
                return false;
            }
        });

        fp = (CheckBoxPreference) findPreference(PREFERENCES_FINGER_PRINT);
        // The checkbox has already toggled when this listener runs, so isChecked() gives the new
        // state; unchecking needs no checks.
        fp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference check = (CheckBoxPreference) preference;
                if(check.isChecked()) {
                    // Permission is checked first because the two later checks return false
                    // without it; after a request the box stays checked until onPermissionChange
                    // unchecks it on denial.
                    if(!hasFPPermission()) {
                        requestPermission();
                    } else if(!isFingerServicesAvailable()) {
                        check.setChecked(false);
                        Toast.makeText(mApplication, getString(R.string.no_fp_hardware), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    else if(!isFingerPrintSet()) {
                        check.setChecked(false);
                        Toast.makeText(mApplication, getString(R.string.no_fingerprints), Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning true marks the click as handled; the checked state set above, or reset
                // to false, is what remains.
                return true;
            }
        });
    }

    /**
     * Assigned in init(); onResume looks the preference up again rather than using this field.
     */
    Preference mEmail;

    @Override
    public void onResume() {
        super.onResume();
        // Loads user data if it is not loaded yet, so the summary shows the stored email; a fresh
        // UserData gives an empty summary.
        if (findPreference(PREFERENCES_EMAIL_CHANGE) != null) {
            if (mApplication.mUserData == null)
                mApplication.loadUserData();
            findPreference(PREFERENCES_EMAIL_CHANGE).setSummary(mApplication.mUserData.email);
        }
    }

    /**
     * The URI is the store_link string resource with the package name appended; if no app handles
     * ACTION_VIEW, a toast is shown instead of a crash.
     */
    private void launchStore() {
        Uri uri = Uri.parse(getString(R.string.store_link) + getActivity().getPackageName());
        Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToPlayStore);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the chooser to email apps.
     */
    private void sendEmail() {
        Uri uri = Uri.parse("mailto:support@app.example");

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);

        String version = "";
        Activity activity = getActivity();
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // With versionName 1.2 the subject becomes "<app name> v:  1.2 : gp"; if the lookup
            // fails, version stays empty and the subject is "<app name> : gp".
            version = " v:  " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + version + " : " + Utils.STORE_CODE);
        // The body is prefilled with device model, brand, release and SDK level, so feedback
        // arrives with device details.
        intent.putExtra(Intent.EXTRA_TEXT, "Model: " + Build.MODEL + "/" + Build.BRAND + " \nAndroid Version: " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\n\n");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Could not launch email composer", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean hasFPPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), PERMISSION_FP_NAME)
                != PackageManager.PERMISSION_GRANTED) {
            return false;

        }
        return true;
    }

    /**
     * Returns whether a request was actually sent; the result arrives asynchronously at the
     * activity's onRequestPermissionsResult, not at this fragment.
     */
    private boolean requestPermission() {
        boolean hasRequested = false;
        if (ContextCompat.checkSelfPermission(getActivity(), PERMISSION_FP_NAME)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.USE_FINGERPRINT},
                    PERMISSION_FINGER_PRINT);
            hasRequested = true;
        }

        return hasRequested;
    }

    /**
     * An empty grantResults (a cancelled request) takes the denial branch; commit() writes the
     * flag synchronously before the toast.
     */
    public void onPermissionChange(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_FINGER_PRINT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApplication);
                    preferences.edit().putBoolean(PREFERENCES_FINGER_PRINT, true).commit();

                    Toast.makeText(getActivity(), "granted", Toast.LENGTH_SHORT).show();
                } else {
                    // Unchecking the box and storing false keep the checkbox and the saved flag in
                    // step on denial.
                    fp.setChecked(false);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApplication);
                    preferences.edit().putBoolean(PREFERENCES_FINGER_PRINT, false).commit();
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    Toast.makeText(getActivity(), getString(R.string.feature_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * True only on API 23 and later, with the permission granted and a sensor detected; enrolment
     * is judged separately by isFingerPrintSet.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isFingerServicesAvailable() {
        boolean ret = false;
        // The SDK_INT guard keeps FingerprintManager from being touched on older releases;
        // @TargetApi only quiets the lint warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), PERMISSION_FP_NAME) == PackageManager.PERMISSION_GRANTED) {
                FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);

                //Check whether the device has a Fingerprint sensor//
                ret = fingerprintManager.isHardwareDetected();
                if (ret) {
                    fingerprintManager.hasEnrolledFingerprints();
                }
            }
        }
        return ret;
    }

    /**
     * True only on API 23 and later, with the permission granted and at least one fingerprint
     * enrolled; otherwise false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isFingerPrintSet() {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), PERMISSION_FP_NAME) == PackageManager.PERMISSION_GRANTED) {
                FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
                ret = fingerprintManager.hasEnrolledFingerprints();
            }
        }
        return ret;
    }
}
