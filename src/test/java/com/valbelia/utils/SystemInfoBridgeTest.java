/*
 * Checks SystemInfoBridge's answers for Unity: the channel, auth SDK info and native mode come
 * from the app's settings. launchOtherApp starts another app's launcher activity when the package
 * has one and answers "1" or "0" as text.
 */
package com.valbelia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;

public class SystemInfoBridgeTest extends AppTest {

    @Test
    public void answersTheManifestsSettingsOrTheDefaults() throws Exception {
        start();
        assertEquals("xiaomi", SystemInfoBridge.getChannel());
        String auth = SystemInfoBridge.getAuthSdkInfo();
        // The auth value is long, so only its start and end are compared.
        assertTrue(auth.startsWith("UErM+8sZpW/pimJ6z6uNmzBPYVlc") && auth.endsWith("fECKOUpW+NZ4UQ=="));
        assertEquals("Release", SystemInfoBridge.nativeMode());
    }

    @Test
    public void launchesAnInstalledAppOnly() throws Exception {
        start();
        ComponentName other = new ComponentName("com.example.reader", "com.example.reader.Main");
        // Registers an activity with a MAIN/LAUNCHER filter under com.example.reader so the
        // package manager can give a launch intent for it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, launcher);

        assertEquals("1", SystemInfoBridge.launchOtherApp("com.example.reader"));
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());

        // A package with no launcher activity answers "0" and starts nothing.
        assertEquals("0", SystemInfoBridge.launchOtherApp("com.example.missing"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
