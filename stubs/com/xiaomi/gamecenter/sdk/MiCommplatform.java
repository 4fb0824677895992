// Stand-in for Xiaomi's game center SDK (sign-in and billing are not rebuilt). Init answers -2001
// when the app id and key are both non-empty; miLogin answers -3007 with an account once Init
// succeeded, else -102; miUniPay answers unpaid: -18004 with a JSON text naming the order's
// cpOrderId, never -4006. Login and payment answer later on the main thread, through the listener
// field that the call set, unless the caller has cleared it by then.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {

    private static final MiCommplatform instance = new MiCommplatform();
    private static MiAppInfo appInfo;

    public OnLoginProcessListener mOnLoginProcessListener;
    public OnPayProcessListener mOnPayProcessListener;
    private boolean toastDisplay = true;
    private final String uid = UUID.randomUUID().toString();

    public static void Init(Context context, MiAppInfo info, OnInitProcessListener listener) {
        if (!TextUtils.isEmpty(info.getAppId()) && !TextUtils.isEmpty(info.getAppKey())) {
            appInfo = info;
            listener.finishInitProcess(-2001, "init ok");
        } else {
            appInfo = null;
            listener.finishInitProcess(-2003, "app id or app key is empty");
        }
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void setToastDisplay(boolean display) {
        toastDisplay = display;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener, int loginType, String accountType, String extra) {
        mOnLoginProcessListener = listener;
        final boolean initOk = appInfo != null;
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mOnLoginProcessListener != null) {
                    mOnLoginProcessListener.finishLoginProcess(initOk ? -3007 : -102, initOk ? new MiAccountInfo(uid) : null);
                }
            }
        });
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        mOnPayProcessListener = listener;
        final JSONObject info = new JSONObject();
        info.put("cpOrderId", buyInfo.getCpOrderId());
        info.put("message", "not paid: this build has no Xiaomi payment");
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mOnPayProcessListener != null) {
                    mOnPayProcessListener.finishPayProcess(-18004, info.toJSONString());
                }
            }
        });
    }
}
