/*
 * Runs the app's launcher screen without a device, from a plain main method. main hands the nested
 * Start class to JUnit, and the Robolectric runner then builds the Application and supplies the
 * Android classes. Start finds the launch intent through the package manager and drives that
 * activity through its setup lifecycle. It then drains the main looper, walks the decor view to
 * print every visible non-empty text, and renders the view into a PNG. The exit code reports
 * whether that single run threw.
 */
package com.solronix.business;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this machine (not a test, it checks nothing): Robolectric, the app's host
 * here, creates the Application from the manifest and starts the launcher activity once one is
 * declared, then prints the texts on the screen and saves a picture of it to target/screen.png.
 */
public class AppLauncher {

    public static void main(String[] args) {
        // JUnitCore runs Start under its RobolectricTestRunner, which is what makes the Android
        // classes usable from a plain main; a failure shows only through the traces printed below.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 1 if start threw for any reason, for example when FileOutputStream
        // cannot create target/screen.png because the target directory is missing.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application started: " + app.getClass().getName());
            // This is null when no activity is declared for launching. The method then returns
            // normally, so main still exits with 0.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) {
                System.out.println("No launcher activity declared.");
                return;
            }
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // the decor view is attached and laid out before its size is read.
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            // Runs the work the activity posted during startup, so texts set that way are in place
            // before printing.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + type.getSimpleName());
            printTexts(root);
            // The size is the laid-out size of the decor view. A width or height of zero makes
            // createBitmap throw, which fails the run.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        }

        private static void printTexts(View view) {
            // A view that is not VISIBLE cuts off its whole subtree, so texts inside a hidden
            // container are never printed.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Buttons and EditTexts subclass TextView, so their labels and contents print as well.
            // The output follows depth-first child order.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
