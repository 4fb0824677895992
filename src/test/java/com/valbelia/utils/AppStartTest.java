/*
 * Checks the app's start path under Robolectric, reading what reaches Unity from the "Unity" log
 * through sent and await. The launcher brings up MainActivity with a UnityPlayer and the agreement
 * dialog. PayManager and XiaomiTTManager reach Unity through that player until the activity is
 * destroyed. The agreement's two links open H5WebActivity, and its OK and Cancel buttons either
 * continue the start or finish the activity.
 */
package com.valbelia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bullteen.en.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTest {

    @Test
    public void startShowsUnityAndTheAgreementAndHandsThePlayerOn() throws Exception {
        start();
        // Robolectric creates the application before the activity, so KctApplication.onCreate has
        // already stored itself.
        assertSame(RuntimeEnvironment.getApplication(), KctApplication.application);
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(agreement().isShowing());

        // Each message is logged as "gameObject.method message", so sent("Public.Ping") strips the
        // target and yields just "pay".
        PayManager.getInstance().UnitySendMessage("Public", "Ping", "pay");
        XiaomiTTManager.UnitySendMessage("XiaomiTTGO", "Ping", "mi");
        assertEquals("[pay]", sent("Public.Ping").toString());
        assertEquals("[mi]", sent("XiaomiTTGO.Ping").toString());

        // Destroy makes MainActivity take the player back from PayManager, so "gone" is not logged
        // and the list stays at one entry.
        controller.destroy();
        PayManager.getInstance().UnitySendMessage("Public", "Ping", "gone");
        assertEquals("[pay]", sent("Public.Ping").toString());
    }

    @Test
    public void eachLinkOpensItsPageInTheWebView() throws Exception {
        start();
        Spanned text = (Spanned) ((TextView) agreement().findViewById(R.id.DialogTextBottom)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The bottom text holds two clickable spans, the user agreement first and the privacy
        // policy second, matching the order of pages and titles.
        assertEquals(2, links.length);
        String[] pages = {"https://www.kidsapp.example/ua-sz.html", "https://www.kidsapp.example/privacy.html"};
        String[] titles = {"《星星用户协议》", "《星星隐私政策》"};
        for (int i = 0; i < 2; i++) {
            int from = text.getSpanStart(links[i]);
            assertEquals(titles[i], text.subSequence(from, text.getSpanEnd(links[i])).toString());
            // The first character of each link also carries one colour span, so the links are
            // coloured as well as clickable.
            assertEquals(1, text.getSpans(from, from + 1, ForegroundColorSpan.class).length);
            // A null view is passed, so the click handler must not depend on it; the started
            // intent is then built into a real activity to read the URL its WebView loaded.
            links[i].onClick(null);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(H5WebActivity.class.getName(), page.getComponent().getClassName());
            H5WebActivity web = Robolectric.buildActivity(H5WebActivity.class, page).setup().get();
            WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(pages[i], shadowOf(view).getLastLoadedUrl());
        }

        // showH5Web goes through the same launcher, so the address arrives under the "uri" extra.
        PayManager.getInstance().showH5Web("https://www.kidsapp.example/help.html");
        assertEquals("https://www.kidsapp.example/help.html", shadowOf(activity).getNextStartedActivity().getStringExtra("uri"));
    }

    @Test
    public void okGoesOnWithTheStart() throws Exception {
        // Resets the static flag so that a true value later can only come from the OK button's
        // init.
        XiaomiTTManager.isInitOk.set(false);
        start();
        UserAgreementDialog dialog = agreement();
        // Back does not dismiss the agreement.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // A second agreement shown while the first is up does not become the latest dialog, so the
        // first stays the one on screen.
        new UserAgreementDialog(activity, null).show();
        assertSame(dialog, agreement());

        dialog.findViewById(R.id.OkButton).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(XiaomiTTManager.isInitOk.get());
        // The finish message arrives with an empty text once the background copy ends.
        assertEquals("", await("Public.OnAndroidPresetCopyFinish"));
    }

    @Test
    public void cancelFinishesTheActivity() throws Exception {
        start();
        UserAgreementDialog dialog = agreement();
        dialog.findViewById(R.id.CancelButton).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        // After cancel, the first dialog is gone, so a new one does show, unlike the case in
        // okGoesOnWithTheStart.
        new UserAgreementDialog(activity, null).show();
        assertNotSame(dialog, agreement());
        assertTrue(agreement().isShowing());
    }
}
