/*
 * Robolectric tests of MainActivity covering four areas: copying bundled assets into the external
 * files directory under a version stamp, keeping the window awake and immersive across
 * pause/resume and focus changes, the blocking file picker, and the all-files-access request. The
 * picker and permission calls are static MainActivity methods that block, so the helpers run them
 * on a worker thread. Meanwhile the test thread idles the main looper and answers the started
 * activity through the shadow. The nested Documents provider shares one static flag with the
 * picker test, which records whether any file open ran on the main thread.
 */
package com.velrolio.thousandarms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected contents of .assets_version after extraction. The relaunch test overwrites it with
     * an older value to force a new copy.
     */
    private static final String STAMP = "1.1.0-android-4";
    /**
     * Assertions mask the decor visibility with these three flags, so any other bits the view
     * carries do not affect the comparison.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Each call builds a new activity over the same external files directory, so within one test a
     * relaunch sees the files earlier launches left.
     */
    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void launchExtractsAssetsAndKeepsWindowFullscreen() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        File base = activity.getExternalFilesDir(null);
        // Each bundled asset must match its extracted copy byte for byte.
        for (String name : new String[] {"disc_set.json", "settings.toml"}) {
            try (InputStream bundled = activity.getAssets().open(name)) {
                assertArrayEquals(name, bundled.readAllBytes(), Files.readAllBytes(new File(base, name).toPath()));
            }
        }
        assertTrue(new File(base, "disc").isDirectory());
        assertTrue(new File(base, "saves").isDirectory());
        assertEquals(STAMP, read(new File(base, ".assets_version")));

        assertTrue((activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        // Clearing the flags before pause/resume shows that resuming, not just the first launch,
        // reapplies immersive mode.
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        decor.setSystemUiVisibility(0);
        // Losing focus must leave the cleared visibility untouched, at 0. Only the later focus
        // gain applies the flags again.
        controller.windowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        controller.windowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }

    @Test
    public void relaunchExtractsAgainOnlyForAStaleStampAndKeepsEditedConfigs() throws Exception {
        File base = launch().get().getExternalFilesDir(null);
        File discSet = new File(base, "disc_set.json");
        File settings = new File(base, "settings.toml");
        File stamp = new File(base, ".assets_version");

        // The stamp still matches, so this relaunch must skip extraction and the deleted file must
        // stay missing.
        assertTrue(discSet.delete());
        launch();
        assertFalse("an equal stamp copies nothing", discSet.exists());

        // An older stamp triggers extraction again. disc_set.json comes back and the stamp is
        // rewritten, but the existing settings.toml keeps the edited contents.
        Files.write(stamp.toPath(), "1.0.0\n".getBytes(StandardCharsets.UTF_8));
        Files.write(settings.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
        launch();
        assertTrue("a stale stamp copies again", discSet.exists());
        assertEquals("edited", read(settings));
        assertEquals(STAMP, read(stamp));
    }

    /** Serves document 1 as "sub/Disc 1.chd" and any other document with no display name. */
    public static class Documents extends ContentProvider {
        /**
         * Volatile because the provider may run on the worker thread while the test thread reads
         * it. The |= keeps it true once any open has happened on the main thread.
         */
        static volatile boolean openedOnUiThread;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row has a single column, so the display-name value lands in it. Document 1
            // yields "sub/Disc 1.chd", and the test expects "Disc 1.chd" in the disc folder, so
            // only the last segment of the name is used.
            cursor.addRow(new Object[] {"1".equals(uri.getLastPathSegment()) ? "sub/Disc 1.chd" : null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            openedOnUiThread |= Looper.getMainLooper().isCurrentThread();
            try {
                // Each open writes a fresh temp file holding "disc " plus the document id. For
                // example, document/2 reads "disc 2", which lets the test check the copied
                // contents.
                File file = File.createTempFile("document", ".chd");
                Files.write(file.toPath(), ("disc " + uri.getLastPathSegment()).getBytes(StandardCharsets.UTF_8));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // IOException is wider than what openFile declares, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Plays the game calling the picker from its own thread, and the picker answering it. */
    private static String pick(MainActivity activity, Uri picked) throws Exception {
        // openFilePickerSync blocks until the picker result arrives, so it runs on its own thread
        // while this thread stands in for the UI.
        FutureTask<String> game = new FutureTask<>(MainActivity::openFilePickerSync);
        new Thread(game).start();
        ShadowActivity shadow = shadowOf(activity);
        // Polls up to 1000 times with 5 ms sleeps (about 5 s), idling the main looper so that the
        // posted activity start can run. The loop stops as soon as a start is queued.
        for (int i = 0; i < 1000 && shadow.peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(4001, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", started.intent.getType());
        // A null pick is delivered as a cancel with no data; otherwise the URI is returned as the
        // result data with RESULT_OK.
        shadow.receiveResult(started.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            picked == null ? null : new Intent().setData(picked));
        // Waits up to 10 s for the path the worker thread returns. A timeout throws and fails the
        // test.
        return game.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void pickerCopiesDocumentsIntoDiscFolderAndReturnsPrimaryFilesInPlace() throws Exception {
        MainActivity activity = launch().get();
        File disc = new File(activity.getExternalFilesDir(null), "disc");
        // Registers Documents under the authority the picked URIs use, so the activity's content
        // queries and opens reach it.
        Robolectric.setupContentProvider(Documents.class, "test.documents");

        String copied = pick(activity, Uri.parse("content://test.documents/document/1"));
        assertEquals(new File(disc, "Disc 1.chd").getAbsolutePath(), copied);
        assertEquals("disc 1", read(new File(copied)));
        String unnamed = pick(activity, Uri.parse("content://test.documents/document/2"));
        // Document 2 has a null display name, so the copy falls back to disc_image.chd.
        assertEquals(new File(disc, "disc_image.chd").getAbsolutePath(), unnamed);
        assertEquals("disc 2", read(new File(unnamed)));
        assertFalse("a large copy would freeze the UI thread", Documents.openedOnUiThread);

        String authority = "com.android.externalstorage.documents";
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = authority;
        // Makes the DocumentsProvider interface resolve to the external-storage authority. With
        // that, a "primary:Games/a.chd" document is expected as the same path under the external
        // storage directory, returned without a copy.
        shadowOf(activity.getPackageManager())
            .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        File primary = new File(Environment.getExternalStorageDirectory(), "Games/a.chd");
        primary.getParentFile().mkdirs();
        Files.write(primary.toPath(), new byte[] {1});
        assertEquals(primary.getAbsolutePath(),
            pick(activity, DocumentsContract.buildDocumentUri(authority, "primary:Games/a.chd")));
        // Still only the two copies from the content provider, so the primary-storage file was not
        // copied.
        assertEquals(2, disc.list().length);

        // A cancelled pick yields an empty string.
        assertEquals("", pick(activity, null));
    }

    /** Plays the game asking for all-files access from its own thread; returns what it started. */
    private static Intent askForAllFiles(MainActivity activity) throws Exception {
        // The task completes only after requestAllFilesPermission returns. The looper is idled
        // afterwards so that any start it posted runs before the check; getNextStartedActivity
        // returns null if nothing started.
        FutureTask<Void> game = new FutureTask<>(MainActivity::requestAllFilesPermission, null);
        new Thread(game).start();
        game.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void allFilesAccessOpensSettingsOnlyUntilGranted() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        MainActivity activity = launch().get();
        ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
        int uid = activity.getApplicationInfo().uid;
        String op = AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE;

        // MODE_DEFAULT counts as not granted. The activity must open the per-app all-files
        // settings screen with a package: URI naming this app.
        appOps.setMode(op, uid, activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        Intent started = askForAllFiles(activity);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.getAction());
        assertEquals("package:com.velrolio.thousandarms", started.getDataString());

        appOps.setMode(op, uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is MODE_ALLOWED, the same call must start no activity.
        assertNull("granted opens nothing", askForAllFiles(activity));
    }
}
