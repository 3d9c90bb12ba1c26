/*
 * Resolves the app's launcher activity from the package manager, starts it under Robolectric with
 * window focus, and prints a report: every file the launch left under the external files
 * directory, whether the window keeps the screen on, and whether the decor view is in sticky
 * immersive mode.
 */
package com.velrolio.thousandarms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start: launches the app as the launcher does and prints what the launch did. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Routes Android log output to standard output, so the app's own log lines appear between
        // the printed report lines.
        ShadowLog.stream = System.out;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the activity class from the launcher intent-filter instead of naming it, so the
        // report follows whichever activity the manifest declares as launcher.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(launcher, 0).activityInfo;
        System.out.println("launching " + info.name);
        // setup() drives the activity through its start-up lifecycle, and the focus gain is
        // delivered as well because the activity applies its immersive flags on focus (see
        // MainActivityTest).
        Activity activity = Robolectric.buildActivity(
            Class.forName(info.name).asSubclass(Activity.class), launcher)
            .setup().windowFocusChanged(true).get();
        print(activity.getExternalFilesDir(null), "");
        int flags = activity.getWindow().getAttributes().flags;
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        System.out.println("keep screen on: " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
        System.out.println("immersive: " + ((ui & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0));
    }

    /**
     * Walks the tree depth-first and prints paths relative to the starting directory, for example
     * "disc/" and then "disc/a.chd 1 bytes". Directories get a trailing slash and are recursed
     * into with the prefix extended; files print their length.
     */
    private static void print(File dir, String prefix) {
        for (File f : dir.listFiles()) {
            System.out.println(prefix + f.getName() + (f.isDirectory() ? "/" : " " + f.length() + " bytes"));
            if (f.isDirectory()) {
                print(f, prefix + f.getName() + "/");
            }
        }
    }
}
