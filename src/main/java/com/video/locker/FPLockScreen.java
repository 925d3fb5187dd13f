/*
 * Guards the way into the vault. The PIN to match arrives in the launching intent's "pwd" extra.
 * Either typing it or, where allowed, a recognised fingerprint starts MainActivity and closes this
 * screen. Listening for a finger starts in every onResume and is cancelled in onPause, so the
 * sensor is held only while the screen is in front, with a fresh CancellationSignal each time.
 */
package com.video.locker;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class FPLockScreen extends AppCompatActivity {
    String mPin;
    EditText mPinField;
    CancellationSignal mCancellationSignal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        // TextUtils.equals accepts null, so a missing extra leaves mPin null and no typed entry
        // matches it.
        mPin = getIntent().getStringExtra("pwd");
        ((TextView) findViewById(R.id.prompt)).setText(R.string.enter_pin);
        mPinField = findViewById(R.id.input);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.equals(mPin, mPinField.getText().toString()))
                    openVault();
                else {
                    // A wrong entry clears the field, so the next try starts empty.
                    mPinField.setText("");
                    Toast.makeText(FPLockScreen.this, getString(R.string.wrong_pin), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        listenForFinger();
    }

    @Override
    protected void onPause() {
        // Cancelling ends the pending authentication, so the sensor is not held while paused; the
        // null marks that nothing is listening.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
        super.onPause();
    }

    private void openVault() {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes the lock screen off the back stack, so Back from the vault does not land
        // here again.
        finish();
    }

    /**
     * With Settings' fingerprint box on, the permission held and a sensor with enrolled prints, a
     * recognised finger opens the vault as the PIN does.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void listenForFinger() {
        // FingerprintManager exists from API 23 on; if any of these conditions is unmet, the
        // method returns and the PIN is the only way in.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SettingsFragment.PREFERENCES_FINGER_PRINT, false)
                || ContextCompat.checkSelfPermission(this, SettingsFragment.PERMISSION_FP_NAME) != PackageManager.PERMISSION_GRANTED)
            return;

        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        if (!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints())
            return;

        // Kept in a field so onPause can cancel this listen.
        mCancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(null, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                openVault();
            }
        }, null);
    }
}
