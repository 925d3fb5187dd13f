/*
 * Tests the launch screen. launch grants storage, builds SplashScreen and polls the main looper
 * until the splash starts its next screen. That next screen depends on whether a PIN has been
 * saved. deny answers the permission request with two denials and checks the quit dialog. The
 * dialog is checked again after the activity is recreated while the dialog is still showing.
 */
package com.video.locker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /** Starts the splash with storage granted and waits out its timer for the next screen. */
    static Intent launch() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Polls up to 50 times with a 100 ms sleep each, about five seconds in all, and idles the
        // main looper so posted work runs between checks.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                // Moving on without finishing the splash fails the test.
                assertTrue(splash.isFinishing());
                return next;
            }
        }
        throw new AssertionError("the splash did not move on");
    }

    @Test
    public void newInstallGoesToPinSetupAndSavedPinToLockScreen() throws Exception {
        assertEquals(PinSetupActivity.class.getName(), launch().getComponent().getClassName());

        // Saving a PIN before the second launch switches it to the lock screen, which must receive
        // that PIN as the "pwd" extra.
        UserData data = new UserData();
        data.pin = "2468";
        Utils.saveData(data);
        Intent next = launch();
        assertEquals(FPLockScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("2468", next.getStringExtra("pwd"));
    }

    static AlertDialog deny(SplashScreen splash) {
        String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Request code 1 and the two results must match what the splash asked for, one denial per
        // requested permission.
        splash.onRequestPermissionsResult(1, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.app_quit_msg), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void deniedStorageShowsQuitMessageAndOkCloses() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        deny(controller.get());

        // Turned while the message shows: the new screen asks again and shows its own message.
        controller.recreate();
        // Idling lets the recreated splash finish its startup, including its new permission
        // request, before deny reads the last request.
        shadowOf(Looper.getMainLooper()).idle();
        SplashScreen splash = controller.get();
        // OK on the recreated screen's dialog must finish that new activity, not the one destroyed
        // by recreate.
        deny(splash).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
