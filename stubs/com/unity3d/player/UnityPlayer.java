// Stand-in for Unity's player (the engine is not rebuilt): a plain view for MainActivity to show.
// UnitySendMessage delivers to no script; it logs gameObject, method and message under the tag
// "Unity", which is where tests and tries read the answers.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
