/*
 * Checks XiaomiTTManager's init, sign-in and payment. Init reads the app key from the
 * XIAOMI_APP_KEY meta-data. Login answers go to XiaomiTTGO.OnLoginCallback, and a successful login
 * is remembered in the app's shared preferences under XIAOMI_LOGIN_STATUS. Payment signs in first
 * when needed, then pays and answers on XiaomiTTGO.OnPaymentCallback. notSignedIn clears the
 * static init and login flags before each test, since static state outlives a single test.
 */
package com.valbelia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class XiaomiTTManagerTest extends AppTest {

    // as Unity sends an order: quoted, escaped JSON, URI-encoded
    private static final String ORDER = Uri.encode("\"{\\\"amount\\\":100,\\\"feeValue\\\":200,\\\"purchaseName\\\":\\\"Lesson\\\","
            + "\\\"cpOrderId\\\":\\\"id-1\\\",\\\"cpOrderInfo\\\":\\\"info-2\\\",\\\"productCode\\\":\\\"p3\\\",\\\"quantity\\\":1}\"");

    @Before
    public void notSignedIn() {
        XiaomiTTManager.isInitOk.set(false);
        XiaomiTTManager.isLoginOk.set(false);
    }

    /**
     * Changes XIAOMI_APP_KEY in the installed package's meta-data, so the next init reads the new
     * key.
     */
    private static void setAppKey(String key) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("XIAOMI_APP_KEY", key);
    }

    /**
     * Reads the remembered login flag, false when it was never set.
     */
    private static boolean loginRemembered() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("XIAOMI_LOGIN_STATUS", false);
    }

    @Test
    public void initStripsTheLeadingMAndLogsInSilentlyWhenRemembered() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With a login remembered, init signs in silently after agreeing: isLoginOk turns true,
        // yet no login callback reaches Unity.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("XIAOMI_LOGIN_STATUS", true).commit();
        startAgreed();
        assertTrue(XiaomiTTManager.isInitOk.get());
        assertTrue(XiaomiTTManager.isLoginOk.get());
        assertTrue(sent("XiaomiTTGO.OnLoginCallback").isEmpty());

        // Key "M" with its leading M stripped leaves an empty key, and MiCommplatform.Init refuses
        // an empty key, so init fails.
        setAppKey("M");
        XiaomiTTManager.init(activity.getApplication());
        assertFalse(XiaomiTTManager.isInitOk.get());
    }

    @Test
    public void loginAnswersUnityAndIsRemembered() throws Exception {
        startAgreed();
        // "true" means the login started; the answer arrives later, and -3007 with a uid is
        // MiCommplatform's success answer.
        assertEquals("true", XiaomiTTManager.Login());
        JSONObject answer = JSONObject.parseObject(await("XiaomiTTGO.OnLoginCallback"));
        assertEquals(-3007, answer.getIntValue("code"));
        assertFalse(answer.getJSONObject("accountInfo").getString("uid").isEmpty());
        assertTrue(XiaomiTTManager.isLoginOk.get());
        assertTrue(loginRemembered());

        // With no current activity, Login cannot start and answers "false".
        UnityPlayer.currentActivity = null;
        assertEquals("false", XiaomiTTManager.Login());
    }

    @Test
    public void loginFailsWithoutInit() throws Exception {
        // An empty key makes init fail, so miLogin answers -102 and nothing is remembered.
        setAppKey("");
        startAgreed();
        assertFalse(XiaomiTTManager.isInitOk.get());
        XiaomiTTManager.Login();
        assertEquals(-102, JSONObject.parseObject(await("XiaomiTTGO.OnLoginCallback")).getIntValue("code"));
        assertFalse(XiaomiTTManager.isLoginOk.get());
        assertFalse(loginRemembered());

        // Payment answers "true" because it started, but its login step fails, so the payment
        // callback carries -102 and the info "登录失败".
        assertEquals("true", XiaomiTTManager.Payment(ORDER));
        JSONObject answer = JSONObject.parseObject(await("XiaomiTTGO.OnPaymentCallback"));
        assertEquals(-102, answer.getIntValue("code"));
        assertEquals("登录失败", answer.getString("info"));
    }

    @Test
    public void paymentLogsInFirstThenPaysTheUnwrappedOrder() throws Exception {
        startAgreed();
        // Not yet signed in, Payment logs in first (isLoginOk becomes true), then miUniPay answers
        // -18004 with JSON naming the order.
        assertEquals("true", XiaomiTTManager.Payment(ORDER));
        JSONObject answer = JSONObject.parseObject(await("XiaomiTTGO.OnPaymentCallback"));
        assertTrue(XiaomiTTManager.isLoginOk.get());
        assertEquals(-18004, answer.getIntValue("code"));
        assertEquals("info-2", JSONObject.parseObject(answer.getString("info")).getString("cpOrderId"));
        // The second XiaomiPayment line shows which fields reach MiBuyInfo: feeValue 200 rather
        // than amount 100, and cpOrderInfo's "info-2" as CpOrderId.
        assertEquals("miBuyInfo=>CpOrderId = info-2,CpUserInfo=null,FeeValue = 200,ProductCode=p3,PurchaseName=Lesson,Quantity = 1",
                ShadowLog.getLogsForTag("XiaomiPayment").get(1).msg);
    }

    @Test
    public void paidAnswersEmptyAndBadOrdersAnswerMinus200() throws Exception {
        startAgreed();
        // Forced signed-in, so Payment goes straight to miUniPay.
        XiaomiTTManager.isLoginOk.set(true);
        XiaomiTTManager.Payment(ORDER);
        // the game center answers paid, as only a real payment would
        MiCommplatform.getInstance().mOnPayProcessListener.finishPayProcess(-4006, "{}");
        // The paid answer clears the listener, so the posted -18004 answer finds no listener when
        // idle runs it, and Unity gets one empty message.
        idle();
        assertEquals(Arrays.asList(""), sent("XiaomiTTGO.OnPaymentCallback"));
        assertNull(MiCommplatform.getInstance().mOnPayProcessListener);

        ShadowLog.clear();
        // An unparseable order answers "false" at once, with code -200 on the callback.
        assertEquals("false", XiaomiTTManager.Payment("{amount:"));
        assertEquals(-200, JSONObject.parseObject(await("XiaomiTTGO.OnPaymentCallback")).getIntValue("code"));
    }
}
