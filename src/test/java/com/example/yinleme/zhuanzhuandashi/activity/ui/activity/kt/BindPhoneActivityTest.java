/*
 * Drives the bind-phone screen against the replacement server while signed in with the server's
 * token. The test types a phone number, requests a code, and reads back the code the server
 * recorded for that number. It checks that a wrong code gives a toast and leaves the screen open.
 * The right code must finish the screen with RESULT_OK, return the phone in the "phone" extra and
 * set App.mobile. The text, toast and waitFor helpers come from OpenVipActivityTest.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import static com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.OpenVipActivityTest.text;
import static com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.OpenVipActivityTest.toast;
import static com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.OpenVipActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.example.yinleme.server.ReplacementServer;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneActivityTest {

    @Test
    public void bindsWithTheSentCodeOnlyAndReturnsThePhone() {
        ReplacementServer.start();
        // The server's own token is installed on App before the screen is built, so the requests
        // go out with a token the server issued.
        App.getInstance().setToken(ReplacementServer.token());
        String phone = "13800138000";
        BindPhoneActivity a = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.activity_bind_phone_phone)).setText(phone);
        a.findViewById(R.id.activity_bind_phone_getcode).performClick();
        // Read right after the click, before any tick has run, so the button must show the full 60
        // seconds.
        assertEquals("60秒后获取", text(a, R.id.activity_bind_phone_getcode));
        // The code is sent asynchronously; waitFor idles the looper until the server has a code
        // stored for this number.
        waitFor(() -> ReplacementServer.sentCode(phone) != null);
        String code = ReplacementServer.sentCode(phone);

        // The countdown outlives the screen: a new one resumes it.
        BindPhoneActivity again = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        // The pattern accepts 0 to 69 seconds followed by the label, so the fresh screen must show
        // a running countdown rather than its idle text.
        assertTrue(text(again, R.id.activity_bind_phone_getcode).matches("[1-6]?\\d秒后获取"));

        EditText codeBox = a.findViewById(R.id.activity_bind_phone_code);
        // Picks a value that can never equal the sent code: 111111 when the code is 000000,
        // otherwise 000000.
        codeBox.setText(code.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.activity_bind_phone_ok).performClick();
        waitFor(() -> toast("验证码错误"));
        assertFalse(a.isFinishing());

        // The same box on the first screen gets the real code; that screen is still open after the
        // refusal.
        codeBox.setText(code);
        a.findViewById(R.id.activity_bind_phone_ok).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(phone, shadowOf(a).getResultIntent().getStringExtra("phone"));
        assertEquals(phone, App.mobile);
    }
}
