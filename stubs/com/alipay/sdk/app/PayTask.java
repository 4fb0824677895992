// Stand-in for Alipay's PayTask (billing is not rebuilt): every payment answers unpaid, as
// cancelled by the user.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "cancelled: this build has no Alipay, nothing was paid");
        result.put("result", "");
        return result;
    }
}
