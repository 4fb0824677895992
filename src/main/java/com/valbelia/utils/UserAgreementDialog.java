/*
 * Modal dialog showing the user agreement text, where each 《...》 title becomes a colored,
 * clickable span that opens the matching page in H5WebActivity. OK dismisses and runs the supplied
 * callback; Cancel dismisses and finishes the hosting Activity, and the back key is ignored so one
 * of the two must be chosen. A static counter tracks dialogs attached to a window, and show does
 * nothing while any instance is attached, so two dialogs never stack.
 */
package com.valbelia.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.bullteen.en.R;

import java.util.concurrent.atomic.AtomicInteger;

public class UserAgreementDialog extends Dialog implements View.OnClickListener {

    /**
     * Shared across all instances: incremented on attach, decremented on detach.
     */
    private static AtomicInteger attachedCount = new AtomicInteger();
    private static int linkColor = Color.parseColor("#38BFB1");
    /**
     * Must be an Activity for link clicks to work (it is cast) and for Cancel to finish it.
     */
    private Context context;
    private Runnable okRunnable;
    /**
     * Index of the last unmatched 《, or -1 when there is none; reset after each 》.
     */
    private int beginIndex = -1;

    public UserAgreementDialog(@NonNull Context context, Runnable okRunnable) {
        super(context, R.style.UserAgreementDialogStyle);
        this.context = context;
        this.okRunnable = okRunnable;
        setContentView(R.layout.dialog_agreement);
        AppCompatTextView messageView = findViewById(R.id.DialogTextBottom);
        messageView.setText("    在使用之前，请您务必审慎阅读《星星用户协议》及《星星隐私政策》。为了更好的服务于您和您的孩子，我们会依法收集您的设备信息、学习日志等个人信息。您可在星星儿童软件系列产品的设置中再次回看用户协议及隐私政策。您亦可在“设置”中查看、变更、删除个人信息并管理您的权限。");
        // The spannable is built from the view's own text so span indices match the characters
        // shown.
        SpannableString spannableString = new SpannableString(messageView.getText());
        handleText(spannableString);
        messageView.setText(spannableString);
        // LinkMovementMethod is needed for ClickableSpan to receive taps; the transparent
        // highlight hides the tap background.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setHighlightColor(Color.TRANSPARENT);
        findViewById(R.id.OkButton).setOnClickListener(this);
        findViewById(R.id.CancelButton).setOnClickListener(this);
    }

    // turns every 《...》 section into a clickable, colored link
    private void handleText(SpannableString spannableString) {
        for (int i = 0; i < spannableString.length(); ++i) {
            char c = spannableString.charAt(i);

            // For "《A》" starting at 0, beginIndex becomes 0 and at i=2 the span covers [0,3),
            // brackets included; a 》 with no open 《 only resets, and a second 《 restarts at the
            // later position.
            if (c == '《') {
                beginIndex = i;
            } else if (c == '》') {
                if (-1 != beginIndex && beginIndex < i) {
                    int index = i + 1;
                    String subSequence = spannableString.subSequence(beginIndex, index).toString();
                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Uri uri = Uri.parse("https://www.kidsapp.example/ua-sz.html");
                            // Opens the privacy page only when the title has 隐私政策 and lacks 用户协议;
                            // every other title opens the agreement page.
                            if (!subSequence.contains("用户协议") && subSequence.contains("隐私政策")) {
                                uri = Uri.parse("https://www.kidsapp.example/privacy.html");
                            }
                            H5WebActivity.launcher((Activity) context, uri.toString());
                        }
                    }, beginIndex, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(linkColor), beginIndex, index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                beginIndex = -1;
            }
        }
    }

    @Override
    public void show() {
        // With a 1080 px wide screen the dialog width becomes (int)(1080 × 0.60) = 648 px.
        if (attachedCount.get() <= 0) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            DisplayMetrics display = getContext().getResources().getDisplayMetrics();
            params.width = (int) (display.widthPixels * 0.60F);
            getWindow().setAttributes(params);
            super.show();
        }
    }

    /**
     * Empty on purpose: without calling super the back key never dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedCount.incrementAndGet();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedCount.decrementAndGet();
    }

    @Override
    public void onClick(View view) {
        // Dismisses first, so the OK callback or the finish call runs after the dialog is gone.
        dismiss();
        switch (view.getId()) {
            case R.id.OkButton:
                if (null != okRunnable) {
                    okRunnable.run();
                }
                break;
            case R.id.CancelButton:
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
                break;
            default:
                break;
        }
    }
}
