/*
 * Runs the first launch as a program. main runs this class through JUnitCore, prints each failure
 * trace and exits with 0 on success or 1 otherwise. The single test opens the launcher activity
 * named by the package manager. From then on, each screen is built from the intent the previous
 * screen started, and its class name is printed.
 */
package com.video.locker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: Robolectric creates MyApplication and the launcher activity from
 * the manifest, the user grants storage, sets a PIN and starts the app again; each screen reached
 * is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static Activity show(Intent intent) throws ClassNotFoundException {
        // Class.forName throws if the component names no class, and asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Screen: " + screen.getSimpleName());
        // The intent is passed to the builder so the new screen can read its extras.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lets the splash's timer run out and shows the screen it opens. */
    static Activity next(Activity activity) throws Exception {
        // Up to 100 rounds of 50 ms, about five seconds; each round idles the main looper before
        // checking for a started screen.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null)
                return show(intent);
            Thread.sleep(50);
        }
        throw new IllegalStateException(activity.getClass().getSimpleName() + " opened no screen");
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        Activity splash = show(launcher);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        System.out.println("Asked for: " + String.join(", ", asked) + "; the user allows");
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen
        // The grant goes into the shadow application before the result is delivered, so later
        // permission checks by the app also pass, including on the second launch, which grants
        // nothing.
        shadowOf(app).grantPermissions(asked);
        splash.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Activity pinSetup = next(splash);
        // The PIN is typed and confirmed with OK twice; next then throws unless the setup screen
        // has started another screen by the time it gives up.
        for (int i = 0; i < 2; i++) {
            System.out.println("The user types the PIN 1234 and taps OK");
            ((EditText) pinSetup.findViewById(R.id.input)).setText("1234");
            pinSetup.findViewById(R.id.ok).performClick();
        }
        next(pinSetup);

        System.out.println("The app is started again");
        // The same launcher intent is reused, so this run shows which screen follows once a PIN is
        // saved.
        next(show(launcher));
    }
}
