/*
 * Drives PayManager's Alipay and WeChat payment paths and its permission gate, reading answers
 * from the Unity log. Alipay's result map comes back as JSON on Public.OnAndroidAlipayCallback,
 * and failures come back as "exception#" plus a message that is also toasted. A WeChat order is
 * checked against an installed WeChat able to pay before PayWeChat's request is logged under
 * "WXAPI". A pay step waiting on permissions runs only after a full grant for request code 1002.
 */
package com.valbelia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

public class PayManagerTest extends AppTest {

    /**
     * A WeChat order with the fields PayManager reads: appid, partnerid, prepayid, noncestr,
     * timestamp, package, sign and extData.
     */
    private static final String ORDER = "{\"appid\":\"wxa\",\"partnerid\":\"p1\",\"prepayid\":\"pp2\",\"noncestr\":\"n3\","
            + "\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s4\",\"extData\":\"e5\"}";

    /**
     * Installs com.tencent.mm with the given versionCode, which WXAPIFactory reports both as
     * installed and as the supported API level.
     */
    private void installWeChat(int versionCode) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    @Test
    public void alipaySendsTheResultOrTheException() throws Exception {
        start();
        // The order arrives quoted, as Unity sends it; payV2 answers resultStatus 6001 and
        // PayManager forwards the map as JSON.
        PayManager.getInstance().alipay("\"app_id=2021&biz_content=x\"");
        JSONObject result = JSONObject.parseObject(await("Public.OnAndroidAlipayCallback"));
        assertEquals("6001", result.getString("resultStatus"));

        ShadowLog.clear();
        // A null order makes alipay fail; the toast may show later than the callback, so the loop
        // polls up to 100 times at 10 ms before comparing.
        PayManager.getInstance().alipay(null);
        String failure = await("Public.OnAndroidAlipayCallback");
        assertTrue(failure.startsWith("exception#"));
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(failure.substring("exception#".length()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wxpayNeedsWeChatThatCanPay() throws Exception {
        start();
        PayManager.getInstance().wxpay(ORDER);
        // With no com.tencent.mm package the answer is the WX_NOT_INSTALL exception, with a toast.
        assertEquals("exception#WX_NOT_INSTALL", await("Public.OnAndroidWXPayCallback"));
        assertEquals("未安装微信！", ShadowToast.getTextOfLatestToast());

        // This versionCode is installed but rejected for payment, while 570425345 in the next test
        // passes, so the cut lies between the two.
        installWeChat(570425344);
        PayManager.getInstance().wxpay(ORDER);
        assertEquals("exception#WX_NOT_SUPPORT_PAYMENT", await("Public.OnAndroidWXPayCallback"));
    }

    @Test
    public void wxpaySendsTheUnwrappedOrderWithTheAppId() throws Exception {
        start();
        installWeChat(570425345);
        // Wraps ORDER as Unity sends it: inner quotes escaped, the whole text quoted, then
        // URI-encoded; PayManager must undo all three for the fields to appear in the log, after
        // the app's own WeChat id.
        PayManager.getInstance().wxpay(Uri.encode("\"" + ORDER.replace("\"", "\\\"") + "\""));
        assertEquals("app wx0000000000000000: appId=wxa partnerId=p1 prepayId=pp2 nonceStr=n3 timeStamp=1700000000"
                + " package=Sign=WXPay sign=s4 extData=e5", ShadowLog.getLogsForTag("WXAPI").get(0).msg);
        // sendReq only logs, so no payment answer comes back and nothing reaches the callback.
        assertTrue(sent("Public.OnAndroidWXPayCallback").isEmpty());

        // Truncated JSON fails to parse and comes back as an exception.
        PayManager.getInstance().wxpay("{appid:");
        assertTrue(await("Public.OnAndroidWXPayCallback").startsWith("exception#"));
    }

    @Test
    public void aWaitingPayStepRunsOnceAllPermissionsAreGranted() throws Exception {
        start();
        AtomicInteger runs = new AtomicInteger();
        // The waiting step is written into PayManager's private runnable field by reflection, so
        // only permission handling decides whether it runs.
        Field waiting = PayManager.class.getDeclaredField("runnable");
        waiting.setAccessible(true);
        waiting.set(PayManager.getInstance(), (Runnable) runs::incrementAndGet);
        String[] permissions = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};

        // Neither a partial grant on 1002 nor a full grant on 1001 runs it; the sleep gives a
        // background run time to show up.
        activity.onRequestPermissionsResult(1002, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1001, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Thread.sleep(200);
        assertEquals(0, runs.get());

        // Two full grants on 1002 run the step once, not once per grant; the last sleep leaves
        // room for a late second run to be counted.
        activity.onRequestPermissionsResult(1002, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1002, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        for (int i = 0; i < 100 && runs.get() == 0; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        assertEquals(1, runs.get());
    }
}
