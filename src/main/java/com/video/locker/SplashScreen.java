/*
 * Shows the splash title, makes sure storage permissions are granted, loads the stored user data
 * and, after a one-second delay, routes to the lock screen when a PIN exists or to PIN setup
 * otherwise. When both permissions are already held, loading runs on a background thread, which
 * then schedules the timer. Otherwise the permission callback does the same on the main thread, or
 * on denial shows an error whose OK button closes the activity. onDestroy cancels the shared Timer
 * and sets it to null, which turns later startTimer calls into no-ops.
 */
package com.video.locker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends AppCompatActivity {
    MyApplication myApplication;
    /**
     * Created in init() before any path can call startTimer; cancelled and cleared in onDestroy.
     */
    Timer mTimer;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_WRITE_STORAGE= 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void init() {
        final Typeface boldFont = Typeface.createFromAsset(getResources().getAssets(), "HelveticaNeueLTStd-MdCn.otf");
        ((TextView)findViewById(R.id.title_text)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.slogan)).setTypeface(boldFont);

        mTimer = new Timer();

        myApplication = (MyApplication) getApplication();

        // A true result means a request went out and the flow continues in
        // onRequestPermissionsResult; loading here would run before the grant.
        if(!requestPermission()) {
            // loadUserData reads from external storage, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    myApplication.loadUserData();
                    startTimer();
                }
            }).start();
        }
    }

    /**
     * Called from a background thread or the main thread; the TimerTask runs on the Timer's own
     * thread, so moveAhead is posted to the UI thread because it starts activities.
     */
    private void startTimer() {
        if (mTimer != null) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moveAhead();
                        }
                    });
                }
            }, 1000);
        }
    }

    private void moveAhead() {
        // A null user data or an empty PIN sends the user to PIN setup; otherwise the PIN goes to
        // FPLockScreen as the "pwd" extra.
        if (myApplication.mUserData != null && !TextUtils.isEmpty(myApplication.mUserData.pin)) {
            Intent i = new Intent(SplashScreen.this, FPLockScreen.class);
            i.putExtra("pwd", myApplication.mUserData.pin);
            startActivity(i);
        } else
            startActivity(new Intent(SplashScreen.this, PinSetupActivity.class));
        // finish() removes the splash from the back stack, so Back does not return to it.
        finish();
    }


    private boolean requestPermission() {
        boolean hasRequested = false;
        // Both permissions are requested together when either one is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_WRITE_STORAGE);
            hasRequested = true;
        }

        return hasRequested;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_STORAGE: {
                // Only the first result, for WRITE_EXTERNAL_STORAGE, is checked; an empty array
                // counts as denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    myApplication.loadUserData();
                    startTimer();
                } else {
                    // Storage access is required; quit once the error is dismissed.
                    showError(getString(R.string.app_quit_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * The dialog's fields are set directly instead of through arguments; the WeakReference keeps
     * the dialog from holding the activity alive.
     */
    public void showError(String message, DialogInterface.OnClickListener listener) {
        ErrorDialog dlg = new ErrorDialog();
        dlg.mMessage = message;
        dlg.mActivity = new WeakReference<>(this);
        dlg.mClickListener = listener;
        dlg.show(getFragmentManager(), "");
    }


    /**
     * The positive label falls back to the system OK text, and a negative button appears only when
     * mNegText is set.
     */
    public static class ErrorDialog extends DialogFragment {
        String mMessage;
        WeakReference<SplashScreen> mActivity;
        String mPosText;
        DialogInterface.OnClickListener mClickListener = null;
        DialogInterface.OnClickListener mNegClickListener = null;
        String mNegText;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilt after the device turns, it has lost its fields; the new screen asks again
            // and shows its own message, so this one goes.
            SplashScreen activity = mActivity == null ? null : mActivity.get();
            if (activity == null) {
                dismissAllowingStateLoss();
                // onCreateDialog must still return a Dialog, so the base DialogFragment one is
                // returned after the dismiss request.
                return super.onCreateDialog(savedInstanceState);
            } else {
                if (TextUtils.isEmpty(mPosText))
                    mPosText = getString(android.R.string.ok);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(mMessage).setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(mPosText, mClickListener);
                if (!TextUtils.isEmpty(mNegText)) {
                    builder.setNegativeButton(mNegText, mNegClickListener);

                }

                return builder.create();
            }
        }
    }


}
