/*
 * Checks that preset copying puts each asset under lessons into the app's external lessons folder
 * beside a ".mark" file, and that it reports to Unity when it ends. Whether a file is copied
 * depends on its mark, not on its content. copyAgain clears the log first, so await waits for the
 * new run's message rather than an old one.
 */
package com.valbelia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class PresetCopyManagerTest extends AppTest {

    private static void copyAgain(Application app) throws Exception {
        ShadowLog.clear();
        PresetCopyManager.CopyPresetFile(app);
        await("Public.OnAndroidPresetCopyFinish");
    }

    @Test
    public void copiesEachLessonOnceAndMarksIt() throws Exception {
        Application app = startAgreed().getApplication();
        // The finish also goes to SplashVp once, with an empty text.
        assertEquals(Arrays.asList(""), sent("SplashVp.OnAndroidPresetCopyFinish"));
        File lesson = new File(app.getExternalFilesDir("lessons"), "placeholder.txt");
        File mark = new File(lesson.getParent(), "placeholder.txt.mark");
        byte[] shipped = new byte[4096];
        try (InputStream in = app.getAssets().open("lessons/placeholder.txt")) {
            // Reads the shipped asset in one read of at most 4096 bytes and trims the buffer to
            // the bytes read.
            shipped = Arrays.copyOf(shipped, in.read(shipped));
        }
        assertArrayEquals(shipped, Files.readAllBytes(lesson.toPath()));
        assertTrue(mark.exists());

        // With the mark present, a changed copy is left alone on the next run.
        Files.write(lesson.toPath(), "changed".getBytes());
        copyAgain(app);
        assertEquals("changed", new String(Files.readAllBytes(lesson.toPath())));

        // Deleting the mark makes the next run copy the asset again and remake the mark.
        assertTrue(mark.delete());
        copyAgain(app);
        assertArrayEquals(shipped, Files.readAllBytes(lesson.toPath()));
        assertTrue(mark.exists());
    }
}
