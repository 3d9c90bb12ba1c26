/*
 * Hosts the SDL-based game and prepares its files before native code runs. On creation it copies
 * the assets listed in asset_manifest.txt into an app-specific base directory, unless the version
 * stamp there already matches ASSETS_VERSION. It then passes that directory to native code and
 * keeps the window fullscreen and awake. The static methods act on the live instance held in
 * sInstance. openFilePickerSync blocks its calling thread on a latch until a thread started by
 * onActivityResult resolves the picked document to a readable path or copies it into the disc folder.
 */
package com.velrolio.thousandarms;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity {

    private static final String TAG = "ThousandArms";
    /** Stored in .assets_version; bundled assets are extracted again whenever it differs. */
    private static final String ASSETS_VERSION = "1.1.0-android-4";
    /**
     * Distinguishes the picker result from other results in onActivityResult.
     */
    private static final int REQ_PICK_FILE = 4001;

    /**
     * Set in onCreate; the static entry points do nothing, or return "", while it is still null.
     */
    private static volatile MainActivity sInstance;
    /**
     * A new latch is created for each picker call and released either by the thread that
     * onActivityResult starts or by a failed launch.
     */
    private static volatile CountDownLatch sPickerLatch;
    /**
     * The empty string means no file was chosen.
     */
    private static final AtomicReference<String> sPickerResult = new AtomicReference<>("");

    private static native void nativeSetBaseDir(String dir);

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these native libraries in the order listed.
        return new String[] {
            "SDL3",
            "main"
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sInstance = this;
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead.
        File baseDir = getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = getFilesDir();
        }
        // Runs before super.onCreate, so the assets are on disk before the SDL base class
        // initializes.
        extractBundledAssetsIfNeeded(baseDir);
        super.onCreate(savedInstanceState);
        // The native method exists only once super.onCreate has loaded the libraries; a missing
        // symbol is logged instead of crashing the activity.
        try {
            nativeSetBaseDir(baseDir.getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "nativeSetBaseDir failed", e);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyImmersiveMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Showing the system bars or pausing can clear the immersive flags, so they are applied
        // again on resume and when focus returns.
        applyImmersiveMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    private void applyImmersiveMode() {
        View decor = getWindow().getDecorView();
        // With IMMERSIVE_STICKY, bars revealed by a swipe hide themselves again.
        decor.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    private void extractBundledAssetsIfNeeded(File baseDir) {
        try {
            // The disc and saves folders are created on every launch, even when extraction is
            // skipped.
            File discDir = new File(baseDir, "disc");
            if (!discDir.exists()) {
                discDir.mkdirs();
            }
            File savesDir = new File(baseDir, "saves");
            if (!savesDir.exists()) {
                savesDir.mkdirs();
            }
            File versionStamp = new File(baseDir, ".assets_version");
            if (versionStamp.exists()) {
                // The stamp is trimmed before comparison, so "1.1.0-android-4\n" still matches and
                // skips extraction.
                byte[] buf = new byte[(int) versionStamp.length()];
                try (InputStream vin = new FileInputStream(versionStamp)) {
                    int n = vin.read(buf);
                    if (n > 0
                        && ASSETS_VERSION.equals(
                            new String(buf, 0, n, StandardCharsets.UTF_8).trim()
                        )) {
                        return;
                    }
                }
            }

            Log.i(TAG, "Extracting Thousand Arms runtime assets to " + baseDir.getAbsolutePath());
            // Each manifest line is an asset path that is used both as the source in the APK and
            // as the target relative to baseDir.
            try (InputStream manifestIn = getAssets().open("asset_manifest.txt");
                 BufferedReader manifest =
                     new BufferedReader(new InputStreamReader(manifestIn, StandardCharsets.UTF_8))) {
                String line;
                byte[] buffer = new byte[65536];
                while ((line = manifest.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }
                    // Normalizes separators, so "data\\x.bin" becomes "data/x.bin" and creates a
                    // data subfolder.
                    line = line.replace('\\', '/');
                    File target = new File(baseDir, line);
                    // Existing user-editable configs are never overwritten
                    if (target.exists()) {
                        // Only entries exactly equal to these top-level names are kept; every
                        // other existing file is overwritten.
                        if ("disc_set.json".equals(line) || "settings.toml".equals(line)) {
                            continue;
                        }
                    }
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (InputStream in = getAssets().open(line);
                         OutputStream out = new FileOutputStream(target)) {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            }

            // The stamp is written only after every entry has copied, so any exception leaves it
            // stale and the next launch extracts again.
            try (OutputStream vout = new FileOutputStream(versionStamp)) {
                vout.write(ASSETS_VERSION.getBytes(StandardCharsets.UTF_8));
            }
            Log.i(TAG, "Assets extracted successfully.");
        } catch (Exception e) {
            // Extraction errors are logged rather than rethrown, so the activity still starts.
            Log.e(TAG, "Failed to extract bundled assets", e);
        }
    }

    /**
     * Launches the document picker and blocks until a result arrives.
     * Must not be called from the UI thread.
     */
    public static String openFilePickerSync() {
        MainActivity self = sInstance;
        if (self == null) {
            return "";
        }
        // Clearing the result before creating the latch prevents a previous pick from being
        // returned.
        sPickerResult.set("");
        sPickerLatch = new CountDownLatch(1);
        // The picker must be started from the UI thread, while the caller waits below.
        self.runOnUiThread(
            () -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    self.startActivityForResult(intent, REQ_PICK_FILE);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to launch file picker", e);
                    // Releases the waiting caller, which then receives "".
                    if (sPickerLatch != null) {
                        sPickerLatch.countDown();
                    }
                }
            }
        );
        try {
            // Blocks until onActivityResult runs; if interrupted, the method returns the current
            // result, normally "".
            sPickerLatch.await();
        } catch (InterruptedException ignored) {
        }
        return sPickerResult.get();
    }

    /**
     * Opens system settings for all-files access on Android 11+ when it is not yet granted.
     */
    public static void requestAllFilesPermission() {
        MainActivity self = sInstance;
        if (self == null) {
            return;
        }
        // isExternalStorageManager exists only from API 30, so on older versions nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            self.runOnUiThread(
                () -> {
                    try {
                        // The package: URI opens this app's own entry on the all-files-access
                        // settings screen.
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + self.getPackageName())
                        );
                        self.startActivity(intent);
                    } catch (Exception e) {
                        Log.w(TAG, "All-files permission intent unavailable", e);
                    }
                }
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_PICK_FILE) {
            // Copying a large disc image takes long, so a new thread does it off the UI thread and
            // then releases the waiting caller.
            new Thread(() -> {
                String path = "";
                // A cancelled pick leaves path as "".
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    path = resolveOrCopyUriToDiscDir(data.getData());
                }
                sPickerResult.set(path != null ? path : "");
                if (sPickerLatch != null) {
                    sPickerLatch.countDown();
                }
            }).start();
            return;
        }
        // Any other request code is handled by SDLActivity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String resolveOrCopyUriToDiscDir(Uri uri) {
        try {
            try {
                if (DocumentsContract.isDocumentUri(this, uri)) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    // A "primary:" document ID maps to a path under primary external storage;
                    // "primary:Games/a.chd" becomes <external storage>/Games/a.chd. That path is
                    // returned without copying only if it is readable.
                    if (docId != null && docId.startsWith("primary:")) {
                        String rel = docId.substring("primary:".length());
                        File direct = new File(Environment.getExternalStorageDirectory(), rel);
                        if (direct.exists() && direct.canRead()) {
                            return direct.getAbsolutePath();
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            String displayName = queryDisplayName(uri);
            if (displayName != null) {
                // Keep only the last path segment so the copy stays inside the disc directory
                displayName = new File(displayName).getName();
            }
            if (displayName == null || displayName.isEmpty()) {
                // Without a display name every copy lands on the same file, replacing the earlier
                // one.
                displayName = "disc_image.chd";
            }
            File baseDir = getExternalFilesDir(null);
            if (baseDir == null) {
                baseDir = getFilesDir();
            }
            File discDir = new File(baseDir, "disc");
            if (!discDir.exists()) {
                discDir.mkdirs();
            }
            File outFile = new File(discDir, displayName);
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = in == null ? null : new FileOutputStream(outFile)) {
                if (in == null) {
                    return "";
                }
                // Copies the stream in 128 KiB chunks into disc/<name>, replacing any file with
                // that name.
                byte[] buffer = new byte[131072];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Failed to copy picked URI", e);
            // A failed copy returns "", the same value as a cancelled pick.
            return "";
        }
    }

    private String queryDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(
            uri,
            new String[] {OpenableColumns.DISPLAY_NAME},
            null,
            null,
            null
        )) {
            // Column 0 is DISPLAY_NAME because it is the only projected column; the method returns
            // null when there is no row or the query throws.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
