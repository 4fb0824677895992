/*
 * Static accessors Unity can call for app information: the distribution channel and an auth SDK
 * string, both read from manifest meta-data through KctApplication.application and cached in
 * static fields, a fixed build mode, and launching another installed app by package name.
 * KctApplication.application must be set before the first lookup.
 */
package com.valbelia.utils;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

/**
 * 系统信息桥接
 */
public class SystemInfoBridge implements IBridge {

    /**
     * Cache for getChannel; null or empty means it has not been loaded yet.
     */
    private static String CHANNEL;

    /**
     * 获取渠道
     */
    public static String getChannel() {
        if (!TextUtils.isEmpty(CHANNEL)) {
            return CHANNEL;
        } else {
            try {
                // Falls back to "kct" when the key is absent, and also when the package lookup
                // fails.
                CHANNEL = KctApplication.application.getPackageManager().getApplicationInfo(KctApplication.application.getPackageName(),
                        PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL", "kct");

                return CHANNEL;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                CHANNEL = "kct";
                return "kct";
            }
        }
    }

    /**
     * Cache for getAuthSdkInfo, filled lazily the same way as CHANNEL.
     */
    private static String AUTH_SDK_INFO;

    public static String getAuthSdkInfo() {
        if (!TextUtils.isEmpty(AUTH_SDK_INFO)) {
            return AUTH_SDK_INFO;
        } else {
            try {
                // The built-in default string is used when the meta-data key is absent; the
                // failure branch below caches the same string.
                String str = KctApplication.application.getPackageManager().getApplicationInfo(KctApplication.application.getPackageName(),
                        PackageManager.GET_META_DATA).metaData.getString("AUTH_SDK_INFO",
                        "UErM+8sZpW/pimJ6z6uNmzBPYVlcPVqKAROHFmr9maYqRdIGAYRsUNx0SHrLPw+V1n1r0m1FhxODgPc9ihap49s/SwF9JJJB2APQg9LSzo1uAZTOvh1yVzpWUKBID2vxCXsi4dX+N315YnXqlvvR8OBCKvJD5MiCybH/CW2l7OojM+eSyW9jkf3vaOyRlg7C4KJHX0Hzn7tOtjyu5rsssY39fzrmI29UGxV4uIDsIJAHp+hGuTh2PE4EEZsczduEk5G2DuTzfECKOUpW+NZ4UQ==");
                AUTH_SDK_INFO = str;
                return str;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

                AUTH_SDK_INFO = "UErM" +
                        "+8sZpW/pimJ6z6uNmzBPYVlcPVqKAROHFmr9maYqRdIGAYRsUNx0SHrLPw+V1n1r0m1FhxODgPc9ihap49s/SwF9JJJB2APQg9LSzo1uAZTOvh1yVzpWUKBID2vxCXsi4dX+N315YnXqlvvR8OBCKvJD5MiCybH/CW2l7OojM+eSyW9jkf3vaOyRlg7C4KJHX0Hzn7tOtjyu5rsssY39fzrmI29UGxV4uIDsIJAHp+hGuTh2PE4EEZsczduEk5G2DuTzfECKOUpW+NZ4UQ==";
                return AUTH_SDK_INFO;
            }
        }
    }

    /**
     * Fixed value returned to Unity regardless of how the app was built.
     */
    public static String nativeMode() {
        return "Release";
    }

    /**
     * 启动其他 App
     */
    public static String launchOtherApp(String packageName) {
        // Returns "1" after a launch and "0" when no activity is current or any exception is
        // raised while launching.
        try {
            if (UnityPlayer.currentActivity != null) {
                UnityPlayer.currentActivity.startActivity(UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(packageName));
                return "1";
            } else {
                return "0";
            }
        } catch (Exception e) {
            return "0";
        }
    }
}
