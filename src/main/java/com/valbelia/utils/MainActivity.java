/*
 * Launch screen that shows the Unity player and hands it to PayManager and XiaomiTTManager so
 * their messages reach Unity. It holds back Xiaomi init and preset file copying until the user
 * accepts the agreement dialog. It takes the player back from PayManager on destroy and forwards
 * permission results to PayManager.
 */
package com.valbelia.utils;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

/**
 * 启动页：承载 Unity，并在用户同意协议后继续初始化
 */
public class MainActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        PayManager.getInstance().setUnityPlayer(mUnityPlayer);
        XiaomiTTManager.setUnityPlayer(mUnityPlayer);

        new UserAgreementDialog(this, new Runnable() {
            @Override
            public void run() {
                // Runs only when the user agrees, so no Xiaomi init or file copy happens before
                // consent.
                XiaomiTTManager.init(getApplication());
                PresetCopyManager.CopyPresetFile(getApplication());
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        // Once removed, PayManager's messages no longer reach this player.
        PayManager.getInstance().removeUnityPlayer(mUnityPlayer);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PayManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
