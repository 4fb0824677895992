/*
 * Singleton bridge that lets Unity start Alipay and WeChat payments and open a web page, reporting
 * outcomes back to the Unity object "Public" through UnitySendMessage. Every entry point reads
 * UnityPlayer.currentActivity and does nothing when it is null, then posts its work to the UI
 * thread. Alipay builds its payment task into the shared runnable field, asks requestPermission
 * whether it may run now, and otherwise leaves it for onRequestPermissionsResult to start once
 * every permission is granted. WeChat checks that the app is installed and recent enough, then
 * turns the JSON argument into a PayReq and sends it. Messages to Unity are delivered only while a
 * player is registered through setUnityPlayer.
 */
package com.valbelia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

/**
 * 支付管理
 */

public class PayManager implements IBridge {

    /**
     * Request code that onRequestPermissionsResult must see before it starts the stored Alipay
     * task.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1002;

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static PayManager instance = new PayManager();
    /**
     * Acts only as a gate: UnitySendMessage sends nothing while this is null, although the send
     * itself is a static call.
     */
    private UnityPlayer unityPlayer;
    /**
     * Pending Alipay task, written on the UI thread in alipay and cleared as soon as it is handed
     * to the thread pool, so it runs at most once.
     */
    private Runnable runnable;

    private PayManager() {

    }

    public static PayManager getInstance() {
        return instance;
    }

    public void setUnityPlayer(UnityPlayer player) {
        this.unityPlayer = player;
    }

    /**
     * Clears the field only when the same player is passed, so removing an old player after a
     * newer one was set leaves the newer one registered.
     */
    public void removeUnityPlayer(UnityPlayer player) {
        if (null != unityPlayer && unityPlayer == player) {
            unityPlayer = null;
        }
    }

    /**
     * Any exception from the send is swallowed, so a missing receiver never breaks the payment
     * flow.
     */
    public void UnitySendMessage(String gameObject, String functionName, String message) {
        try {
            if (null != unityPlayer)
                UnityPlayer.UnitySendMessage(gameObject, functionName, message);
        } catch (Exception e) {
        }
    }

    /**
     * The lock only covers posting to the UI thread; the payment itself runs later on a pool
     * thread.
     */
    public synchronized void alipay(String orderInfo) {
        Activity activity = UnityPlayer.currentActivity;
        if (null == activity)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PayTask alipay = new PayTask(activity);
                            String info = orderInfo;
                            // Strips one leading and one trailing double quote, e.g. "\"a=1&b=2\""
                            // becomes a=1&b=2 before it reaches the SDK.
                            if (info.startsWith("\"")) {
                                info = info.replaceFirst("\"", "");
                            }

                            if (info.endsWith("\"")) {
                                info = info.substring(0, info.length() - 1);
                            }

                            // payV2 blocks until the payment finishes, which is why this runs on
                            // the thread pool; the result map is sent to Unity as a JSON string.
                            Map<String, String> alipayResult = alipay.payV2(info, true);
                            PayManager.this.UnitySendMessage("Public", "OnAndroidAlipayCallback", JSONObject.toJSONString(alipayResult));
                        } catch (Exception e) {
                            // Failures are reported as "exception#" plus the message, and the
                            // toast is posted back to the UI thread because this runs on a pool
                            // thread.
                            PayManager.this.UnitySendMessage("Public", "OnAndroidAlipayCallback", "exception#" + e.getMessage());
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // requestPermission returns 0 here, so the task always runs at once; any other
                // result would leave it in runnable for onRequestPermissionsResult.
                int requestResult = requestPermission(activity);
                if (requestResult == 0) {
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
                    runnable = null;
                }
            }
        });
    }

    /**
     * Runs the stored task only if every result is granted; an empty grantResults array passes as
     * all granted. On a denial the task stays stored until the next alipay call replaces it.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            if (runnable != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
                runnable = null;
            }
        }
    }

    public synchronized void wxpay(String msg) {
        final Activity activity = UnityPlayer.currentActivity;
        if (null == activity)
            return;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The app ID comes from manifest meta-data via getWXAppID, which yields an empty
                // string when the package lookup fails.
                IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), getWXAppID(activity.getApplicationContext()));

                if (!api.isWXAppInstalled()) {
                    Toast.makeText(activity.getApplicationContext(), "未安装微信！", Toast.LENGTH_LONG).show();
                    PayManager.this.UnitySendMessage("Public", "OnAndroidWXPayCallback", "exception#WX_NOT_INSTALL");
                } else if (api.getWXAppSupportAPI() < 570425345) {
                    Toast.makeText(activity.getApplicationContext(), "当前微信不支持支付功能！", Toast.LENGTH_LONG).show();
                    PayManager.this.UnitySendMessage("Public", "OnAndroidWXPayCallback", "exception#WX_NOT_SUPPORT_PAYMENT");
                } else {
                    try {
                        // URL-decodes, strips one surrounding quote pair, then removes every
                        // backslash, so an escaped argument like "{\"appid\":\"x\"}" ends up as
                        // {"appid":"x"} and parses.
                        String quoteStr = Uri.decode(msg);
                        if (quoteStr.startsWith("\"")) {
                            quoteStr = quoteStr.replaceFirst("\"", "");
                        }

                        if (quoteStr.endsWith("\"")) {
                            quoteStr = quoteStr.substring(0, quoteStr.length() - 1);
                        }

                        quoteStr = quoteStr.replaceAll("\\\\", "");
                        JSONObject json = JSONObject.parseObject(quoteStr);
                        PayReq req = new PayReq();
                        // Keys are lowercase except extData; a missing key leaves its field null
                        // rather than failing the parse.
                        req.appId = json.getString("appid");
                        req.partnerId = json.getString("partnerid");
                        req.prepayId = json.getString("prepayid");
                        req.nonceStr = json.getString("noncestr");
                        req.timeStamp = json.getString("timestamp");
                        req.packageValue = json.getString("package");
                        req.sign = json.getString("sign");
                        req.extData = json.getString("extData");
                        api.sendReq(req);
                    } catch (Exception e) {
                        PayManager.this.UnitySendMessage("Public", "OnAndroidWXPayCallback", "exception#" + e.getMessage());
                        Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Launches H5WebActivity on the UI thread; nothing happens when no activity is current.
     */
    public void showH5Web(final String uri) {
        final Activity activity = UnityPlayer.currentActivity;
        if (null == activity)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                H5WebActivity.launcher(activity, uri);
            }
        });
    }

    /**
     * Reads the WX_APP_ID meta-data entry; if the package cannot be found it logs and returns an
     * empty string.
     */
    public static String getWXAppID(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("WX_APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Always returns 0, which alipay treats as permission to run the payment immediately.
     */
    public static int requestPermission(Activity activity) {
        return 0;
    }
}
