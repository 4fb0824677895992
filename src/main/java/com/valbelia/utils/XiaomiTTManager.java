/*
 * Bridges a Unity game to the Xiaomi game SDK, reporting every result back to the Unity object
 * "XiaomiTTGO" through UnitySendMessage. init reads the app id and key from manifest metadata and
 * starts the SDK, and it may run a silent login if an earlier login saved the
 * "XIAOMI_LOGIN_STATUS" flag in the package-named shared preferences. Login starts an interactive
 * login, sets isLoginOk and saves that flag. Payment parses an encoded JSON order into a MiBuyInfo
 * and launches the SDK payment, first going through the private Login overload when isLoginOk is
 * false. UnitySendMessage drops every message until setUnityPlayer has registered a player that is
 * still reachable.
 */
package com.valbelia.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds only static state and methods, so all callers share one login flag and one player
 * reference.
 */
public class XiaomiTTManager {
    /**
     * isInitOk holds the last init's result. isLoginOk is only ever set, never cleared, so it stays
     * true once any login succeeds.
     */
    public static AtomicBoolean isInitOk = new AtomicBoolean(false);
    public static AtomicBoolean isLoginOk = new AtomicBoolean(false);
    /**
     * Only checked for reachability: the send itself goes through the static
     * UnityPlayer.UnitySendMessage, so the referenced player just gates whether messages go out.
     */
    private static WeakReference<UnityPlayer> unityPlayerWeakReference;

    /**
     * A null player is ignored, so any earlier reference stays in place.
     */
    public static void setUnityPlayer(UnityPlayer player) {
        if (player != null) {
            unityPlayerWeakReference = new WeakReference<UnityPlayer>(player);
        }
    }

    /**
     * Returns as soon as the SDK call is made; the outcome arrives later in finishInitProcess,
     * which sets isInitOk.
     */
    public static void init(@NonNull Application application) {
        MiAppInfo miAppInfo = new MiAppInfo();
        miAppInfo.setAppId(getAppId(application));
        miAppInfo.setAppKey(getAppKey(application));



        MiCommplatform.Init(application, miAppInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(int code, String message) {
                // -2001 is the SDK's init success code
                isInitOk.set(-2001 == code);

                if (isInitOk.get()) {
                    MiCommplatform.getInstance().setToastDisplay(false);
                    // Opens the same preferences file that both Login methods write the flag into,
                    // through KctApplication.application rather than the application passed to
                    // init.
                    SharedPreferences preferences = KctApplication.application.getSharedPreferences(KctApplication.application.getPackageName(), Context.MODE_PRIVATE);
                    // Silently log in again if a previous login was remembered
                    if (TextUtils.equals(SystemInfoBridge.getChannel(),"xiaomi") && UnityPlayer.currentActivity != null && !isLoginOk.get() && preferences.getBoolean("XIAOMI_LOGIN_STATUS", false)
                    ) {
                        // This login passes 1 where the interactive logins pass 0, sends nothing
                        // to Unity and does not write the flag again.
                        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MiCommplatform.getInstance().miLogin(UnityPlayer.currentActivity, new OnLoginProcessListener() {
                                    @Override
                                    public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                                        // -3007 is the SDK's login success code
                                        if (-3007 == code) {
                                            isLoginOk.set(true);
                                        }

                                    }
                                }, 1, "mi_sdk", null);
                            }
                        });
                    }
                }

                // Runs for every result code. For example, code -2001 with message "ok" logs
                // "-2001#ok".
                Log.i("XiaomiTTManager", String.format("%d#%s", code, message));
            }
        });

    }

    /**
     * Returns "" when the XIAOMI_APP_KEY entry is missing or the package can't be found. A single
     * leading "M" is removed, so "M123" becomes "123".
     */
    private static String getAppKey(Context context) {
        String xiaomi_app_key = "";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            xiaomi_app_key = applicationInfo.metaData.getString("XIAOMI_APP_KEY", "");
            if (!TextUtils.isEmpty(xiaomi_app_key) && xiaomi_app_key.startsWith("M")) {
                xiaomi_app_key = xiaomi_app_key.substring(1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return xiaomi_app_key;
    }

    /**
     * Reads XIAOMI_APP_ID with the same empty fallback and single leading "M" removal as
     * getAppKey.
     */
    private static String getAppId(Context context) {
        String xiaomi_app_id = "";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            xiaomi_app_id = applicationInfo.metaData.getString("XIAOMI_APP_ID", "");

            if (!TextUtils.isEmpty(xiaomi_app_id) && xiaomi_app_id.startsWith("M")) {
                xiaomi_app_id = xiaomi_app_id.substring(1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return xiaomi_app_id;
    }

    /**
     * The returned "true" only means the login was scheduled on the UI thread. The real outcome
     * comes later through OnLoginCallback, and "false" means there was no current activity.
     */
    public static String Login() {
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MiCommplatform.getInstance().miLogin(UnityPlayer.currentActivity, new OnLoginProcessListener() {
                        @Override
                        public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                            // Saving the flag here is what allows the next init to run the silent
                            // login. commit writes the flag synchronously.
                            if (-3007 == code) {
                                isLoginOk.set(true);
                                SharedPreferences preferences = KctApplication.application.getSharedPreferences(KctApplication.application.getPackageName(), Context.MODE_PRIVATE);
                                preferences.edit().putBoolean("XIAOMI_LOGIN_STATUS", true).commit();
                            }

                            // Sent for every code, success or not, as JSON such as
                            // {"code":-3007,"accountInfo":{...}} serialized by fastjson.
                            Map<String, Object> params = new HashMap<>();
                            params.put("code", code);
                            params.put("accountInfo", accountInfo);

                            UnitySendMessage("XiaomiTTGO", "OnLoginCallback", JSONObject.toJSONString(params));
                            // Clears the SDK's stored login listener once the result has been
                            // handled.
                            MiCommplatform.getInstance().mOnLoginProcessListener = null;

                        }


                    }, 0, "mi_sdk", null);

                }
            });

            return "true";
        }
        return "false";
    }

    /**
     * Used only by Payment when no login is known. On success it calls Payment again with the same
     * raw string, and isLoginOk is already true by then, so that call goes on to pay.
     */
    private static boolean Login(final String productIdOrCPOrderInfo) {
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MiCommplatform.getInstance().miLogin(UnityPlayer.currentActivity, new OnLoginProcessListener() {
                        @Override
                        public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                            // Here the listener is cleared before the success or failure branch,
                            // so it is already gone when Payment chains on.
                            MiCommplatform.getInstance().mOnLoginProcessListener = null;
                            if (-3007 == code) {
                                isLoginOk.set(true);
                                SharedPreferences preferences = KctApplication.application.getSharedPreferences(KctApplication.application.getPackageName(), Context.MODE_PRIVATE);
                                preferences.edit().putBoolean("XIAOMI_LOGIN_STATUS", true).commit();
                                Payment(productIdOrCPOrderInfo);
                            } else {
                                // A failed login is reported through OnPaymentCallback, not
                                // OnLoginCallback, because the caller asked for a payment.
                                Map<String, Object> params = new HashMap<>();
                                params.put("code", code);
                                params.put("info", "登录失败");
                                UnitySendMessage("XiaomiTTGO", "OnPaymentCallback", JSONObject.toJSONString(params));
                            }
                        }
                    }, 0, "mi_sdk", null);
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Returns "true" or "false" as strings for Unity. Either one means only that a step was
     * scheduled or refused; results always arrive later through OnPaymentCallback.
     */
    public static String Payment(String productIdOrCPOrderInfo) {
        if (UnityPlayer.currentActivity != null) {
            try {
                if (!isLoginOk.get()) {
                    // The payment itself continues inside the login callback, so the value
                    // returned here only says whether the login was scheduled.
                    return Boolean.toString(Login(productIdOrCPOrderInfo));
                }

                // Normalizes the order text before parsing. For example, a decoded
                // "{\"amount\":100}" wrapped in quotes loses one leading quote and one trailing
                // quote, and then every backslash, which leaves {"amount":100}.
                String info = Uri.decode(productIdOrCPOrderInfo);
                if (info.startsWith("\"")) {
                    info = info.replaceFirst("\"", "");
                }

                if (info.endsWith("\"")) {
                    info = info.substring(0, info.length() - 1);
                }

                // The Java literal "\\\\" is the regex \\, which matches one literal backslash.
                // Backslashes inside values are removed as well.
                info = info.replaceAll("\\\\", "");
                Log.i("XiaomiPayment", info);

                JSONObject cpInfo = JSONObject.parseObject(info);

                final MiBuyInfo miBuyInfo = new MiBuyInfo();

                // amount and feeValue both set the fee, and feeValue is applied second, so
                // {"amount":100,"feeValue":600} gives 600.
                if (cpInfo.containsKey("amount")) {
                    miBuyInfo.setFeeValue(cpInfo.getInteger("amount"));
                }

                if (cpInfo.containsKey("feeValue")) {
                    miBuyInfo.setFeeValue(cpInfo.getInteger("feeValue"));
                }

                if (cpInfo.containsKey("purchaseName")) {
                    miBuyInfo.setPurchaseName(cpInfo.getString("purchaseName"));
                }
                if (cpInfo.containsKey("cpOrderId")) {
                    miBuyInfo.setCpOrderId(cpInfo.getString("cpOrderId"));
                }
                // Likewise, cpOrderInfo also sets the order id and overrides cpOrderId when both
                // are present.
                if (cpInfo.containsKey("cpOrderInfo")) {
                    miBuyInfo.setCpOrderId(cpInfo.getString("cpOrderInfo"));
                }
                if (cpInfo.containsKey("productCode")) {
                    miBuyInfo.setProductCode(cpInfo.getString("productCode"));
                }
                if (cpInfo.containsKey("quantity")) {
                    miBuyInfo.setQuantity(cpInfo.getInteger("quantity"));
                }
                if (cpInfo.containsKey("cpUserInfo")) {
                    miBuyInfo.setCpUserInfo(cpInfo.getString("cpUserInfo"));
                }

                Log.i("XiaomiPayment", String.format("miBuyInfo=>CpOrderId = %s,CpUserInfo=%s,FeeValue = %d,ProductCode=%s,PurchaseName=%s,Quantity = %d", miBuyInfo.getCpOrderId(), miBuyInfo.getCpUserInfo(), miBuyInfo.getFeeValue(), miBuyInfo.getProductCode(), miBuyInfo.getPurchaseName(), miBuyInfo.getQuantity()));

                // miBuyInfo is final so the Runnable can capture it. The payment is only scheduled
                // here, and "true" is returned before it finishes.
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MiCommplatform.getInstance().miUniPay(UnityPlayer.currentActivity, miBuyInfo, new OnPayProcessListener() {
                            @Override
                            public void finishPayProcess(int code, String json) {
                                // -4006 reports an empty message, any other code its details
                                if (-4006 == code) {
                                    // Unity gets an empty string for this code, so a handler there
                                    // must accept a non-JSON message.
                                    UnitySendMessage("XiaomiTTGO", "OnPaymentCallback", "");
                                } else {
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("code", code);
                                    params.put("info", json);
                                    UnitySendMessage("XiaomiTTGO", "OnPaymentCallback", JSONObject.toJSONString(params));
                                }

                                // Clears the SDK's stored pay listener after each result.
                                MiCommplatform.getInstance().mOnPayProcessListener = null;

                            }
                        });
                    }
                });

                return "true";
            } catch (Exception e) {
                Map<String, Object> params = new HashMap<>();
                params.put("code", -200);
                params.put("info", e.getMessage());
                UnitySendMessage("XiaomiTTGO", "OnPaymentCallback", JSONObject.toJSONString(params));
                e.printStackTrace();
            }
        }
        return "false";
    }

    /**
     * Exceptions from the send are printed and not rethrown, so callers inside SDK callbacks never
     * see them.
     */
    public static void UnitySendMessage(String game, String method, String value) {
        try {
            if (unityPlayerWeakReference != null && unityPlayerWeakReference.get() != null) {
                UnityPlayer.UnitySendMessage(game, method, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
