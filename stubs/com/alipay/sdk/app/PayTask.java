// Stand-in for Alipay's com.alipay.sdk.app.PayTask (alipaysdk, not served; billing is not rebuilt).
// It always answers unpaid (user cancelled); only a test may set another answer through setAnswerForTest.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> testAnswer;

    public PayTask(Activity activity) {}

    /** For tests only: the answer the next payV2 calls give (null = unpaid again). */
    public static void setAnswerForTest(Map<String, String> answer) { testAnswer = answer; }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        if (testAnswer != null) return new HashMap<>(testAnswer);
        Map<String, String> unpaid = new HashMap<>();
        unpaid.put("resultStatus", "6001");
        unpaid.put("result", "");
        unpaid.put("memo", "用户取消");
        return unpaid;
    }
}
