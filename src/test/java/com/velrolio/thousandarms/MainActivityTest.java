package com.velrolio.thousandarms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String STAMP = "1.1.0-android-4";
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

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
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        decor.setSystemUiVisibility(0);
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

        assertTrue(discSet.delete());
        launch();
        assertFalse("an equal stamp copies nothing", discSet.exists());

        Files.write(stamp.toPath(), "1.0.0\n".getBytes(StandardCharsets.UTF_8));
        Files.write(settings.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
        launch();
        assertTrue("a stale stamp copies again", discSet.exists());
        assertEquals("edited", read(settings));
        assertEquals(STAMP, read(stamp));
    }
}
