package com.valbelia.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.bullteen.en.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its launcher does, and reads what reaches Unity (the stand-in's "Unity" log).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Launches the manifest's launcher activity; the user agreement then shows. */
    protected MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return activity = controller.get();
    }

    /** Launches the app and agrees, which goes on with the start. */
    protected MainActivity startAgreed() throws Exception {
        start();
        agreement().findViewById(R.id.OkButton).performClick();
        await("Public.OnAndroidPresetCopyFinish");
        return activity;
    }

    protected static UserAgreementDialog agreement() {
        return (UserAgreementDialog) ShadowDialog.getLatestDialog();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages that reached Unity's gameObject.method, in order. */
    protected static List<String> sent(String target) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(target + " ")) {
                messages.add(item.msg.substring(target.length() + 1));
            }
        }
        return messages;
    }

    /** Waits for background work to post a message to Unity's gameObject.method, and returns the last. */
    protected static String await(String target) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            List<String> messages = sent(target);
            if (!messages.isEmpty()) {
                return messages.get(messages.size() - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing reached " + target);
    }

    @After
    public void closeDialogs() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
