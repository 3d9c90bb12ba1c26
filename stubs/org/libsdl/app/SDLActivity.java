/*
 * Stand-in for SDL3's Java glue, which no package registry serves. It keeps only what
 * MainActivity calls or overrides: onCreate loads the native libraries that getLibraries()
 * lists, in order, and logs a library that fails to load.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {

    private static final String TAG = "SDL";

    /** The native libraries to load, in order; the game's activity lists its own. */
    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Failed to load library " + library, e);
            }
        }
    }
}
