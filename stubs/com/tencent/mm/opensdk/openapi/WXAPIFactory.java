// Stand-in for WeChat's API factory (billing is not rebuilt): WeChat counts as installed when the
// package com.tencent.mm is, its supported API is that package's versionCode, and sendReq hands a
// request on to nobody: it logs it under the tag "WXAPI" and no payment result ever comes back.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {

    private static final String WX_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private PackageInfo wechat() {
                try {
                    return context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }

            @Override
            public boolean isWXAppInstalled() {
                return wechat() != null;
            }

            @Override
            public int getWXAppSupportAPI() {
                PackageInfo info = wechat();
                return info == null ? 0 : info.versionCode;
            }

            @Override
            public boolean sendReq(PayReq req) {
                Log.i("WXAPI", String.format("app %s: appId=%s partnerId=%s prepayId=%s nonceStr=%s timeStamp=%s package=%s sign=%s extData=%s",
                        appId, req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign, req.extData));
                return true;
            }
        };
    }
}
