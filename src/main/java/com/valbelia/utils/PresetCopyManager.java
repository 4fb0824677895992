/*
 * Copies every file in the "lessons" asset folder into the app's external "lessons" directory on a
 * background pool thread, then tells Unity the copy has finished. copy writes each file and then a
 * sibling ".mark" file, so later runs skip files that completed and overwrite any that were cut
 * off before their mark was written. The notification is sent from a finally block, so Unity hears
 * it even when listing or copying failed.
 */
package com.valbelia.utils;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PresetCopyManager {

    public static void CopyPresetFile(final Application application) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File dir = application.getExternalFilesDir("lessons");

                // Directories are created only when getExternalFilesDir returned one that does not
                // exist yet.
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }

                try {
                    try {
                        String[] fileNames = application.getAssets().list("lessons");

                        if (fileNames != null) {
                            // One try wraps the whole loop, so an IOException from opening one
                            // asset stops all remaining files from being copied.
                            try {
                                for (String fileName : fileNames) {
                                    copy(application.getAssets().open("lessons" + File.separator + fileName), new File(dir, fileName));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } finally {
                    // Both receivers are tried separately so a failure sending to one does not
                    // stop the other; no message is sent when no activity is current.
                    if (UnityPlayer.currentActivity != null) {
                        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UnityPlayer.UnitySendMessage("SplashVp", "OnAndroidPresetCopyFinish", "");
                                } catch (Exception e) {
                                }

                                try {
                                    UnityPlayer.UnitySendMessage("Public", "OnAndroidPresetCopyFinish", "");
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Takes ownership of the input stream and closes it in every case, including the early return
     * when the mark exists.
     */
    static void copy(InputStream in, File file) {
        File markFile = null;
        FileOutputStream out = null;

        try {
            // The mark sits beside the target, e.g. intro.mp4 gets intro.mp4.mark.
            markFile = new File(file.getParent(), file.getName() + ".mark");

            // a mark file means this asset was already copied completely
            if (markFile.exists()) {
                return;
            }

            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            out = new FileOutputStream(file);
            byte buffer[] = new byte[2048];
            int len = -1;

            while (-1 != (len = in.read(buffer))) {
                out.write(buffer, 0, len);
            }

            out.flush();
            // The mark is created only after the full write and flush, so an exception earlier
            // leaves no mark and the file is copied again next time.
            markFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
