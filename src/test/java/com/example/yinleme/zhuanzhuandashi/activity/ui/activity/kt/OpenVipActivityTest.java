/*
 * Drives the membership purchase screen under Robolectric against ReplacementServer and checks
 * what reaches that server. The @Before hook starts the server, installs its token and resets the
 * single-day flag before any screen opens. Each test then calls open(), which waits until the
 * package list has bound its first card. The tests act through clicks and radio buttons, then read
 * back the shown total, the latest toast, the last recorded order from lastOrder(), and the
 * intents the screen started.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.yinleme.qntpys.R;
import com.example.yinleme.server.ReplacementServer;
import com.example.yinleme.zhuanzhuandashi.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OpenVipActivityTest {

    /**
     * Delegates to FindVideoActivityTest.waitFor with a 15000 ms limit, so a condition that never
     * comes true fails the test instead of hanging it.
     */
    static void waitFor(BooleanSupplier done) {
        FindVideoActivityTest.waitFor(done, 15000);
    }

    /**
     * Casts the found view to TextView, so an id that names another kind of view throws
     * ClassCastException rather than returning text.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The expected text sits on the left of equals, so when no toast has been shown yet the null
     * latest text simply yields false.
     */
    static boolean toast(String s) {
        return s.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns null when the server recorded no orders; callers dereference the result at once, so
     * a missing order ends the test with a NullPointerException.
     */
    static Map<String, Object> lastOrder() {
        List<Map<String, Object>> orders = ReplacementServer.orders();
        return orders.isEmpty() ? null : orders.get(orders.size() - 1);
    }

    /**
     * setup() runs the activity through create, start and resume, but the package cards bind
     * later, so the wait for view holder 0 is needed before any test can click the first card.
     */
    private OpenVipActivity open() {
        OpenVipActivity a = Robolectric.buildActivity(OpenVipActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.activity_open_vip_rv);
        waitFor(() -> rv.getAdapter() != null && rv.findViewHolderForAdapterPosition(0) != null);
        return a;
    }

    /**
     * The token must be set before open(), so the screen starts signed in; haveSingledayPackage is
     * reset to "0" because dayPackagesAreNotOfferedAgainOnceBought sets it to "1".
     */
    @Before
    public void signIn() {
        ReplacementServer.start();
        App.getInstance().setToken(ReplacementServer.token());
        App.haveSingledayPackage = "0";
    }

    @Test
    public void buyingAPackageLeavesItUnpaid() {
        OpenVipActivity a = open();
        // The recommended package (the year one) is chosen at first; tapping the first card chooses it instead.
        assertEquals("98.00", text(a, R.id.activity_open_vip_buy_allmoney));
        ((RecyclerView) a.findViewById(R.id.activity_open_vip_rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the first card moves the total from 98.00 to 198.00 and stores that card's name
        // in App.goodsName.
        assertEquals("198.00", text(a, R.id.activity_open_vip_buy_allmoney));
        assertEquals("超级会员", App.goodsName);

        // WeChat: the order is made, but no WeChat app is installed here.
        a.findViewById(R.id.activity_open_vip_ok).performClick();
        waitFor(() -> toast("该设备没有安装微信!"));

        // Alipay: the billing stand-in answers unpaid; its memo is shown and the screen stays.
        ((RadioButton) a.findViewById(R.id.activity_open_vip_alipay)).setChecked(true);
        a.findViewById(R.id.activity_open_vip_ok).performClick();
        waitFor(() -> toast("用户取消"));
        // This is the Alipay order; the first card is package "13", while the recommended default
        // is "12" (see the sign-in test).
        Map<String, Object> order = lastOrder();
        assertEquals("13", order.get("package_id"));
        assertEquals("alipay", order.get("pay_type"));
        // Every recorded order, the earlier WeChat one included, still has paid == false.
        for (Map<String, Object> o : ReplacementServer.orders()) assertEquals(false, o.get("paid"));
        assertFalse(a.isFinishing());
        assertEquals("0", App.isVip);

        // The terms link opens LookTextActivity, and its title extra carries the agreement
        // heading.
        a.findViewById(R.id.activity_open_vip_tiaokuan).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LookTextActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("用户协议", next.getStringExtra("title"));
    }

    @Test
    public void buyingByCountPaysPricePerUse() {
        OpenVipActivity a = open();
        ((RadioButton) a.findViewById(R.id.activity_open_vip_radiocishu)).setChecked(true);
        // The total is polled rather than asserted at once because switching to pay-per-use
        // updates it only after the per-use price of 1.90 has arrived.
        waitFor(() -> "1.90".equals(text(a, R.id.activity_open_vip_buy_allmoney)));
        EditText count = a.findViewById(R.id.activity_open_vip_cishu_number);
        count.setText("3");
        // Typing 3 recomputes the total as 3 × 1.90 = 5.7, shown without a trailing zero, while
        // the order below stores "5.70".
        assertEquals("5.7", text(a, R.id.activity_open_vip_buy_allmoney));
        a.findViewById(R.id.activity_open_vip_cishu_minus).performClick();
        a.findViewById(R.id.activity_open_vip_cishu_minus).performClick();
        a.findViewById(R.id.activity_open_vip_cishu_minus).performClick();
        // Starting from 3, the minus button is pressed three times: it gives 2, then 1, and the
        // third press leaves 1 and shows the minimum toast.
        assertEquals("1", count.getText().toString());
        assertTrue(toast("最少购买一次!"));
        // The count is set back to 3, so the order below is checked against 3 × 1.90.
        count.setText("3");

        ((RadioButton) a.findViewById(R.id.activity_open_vip_alipay)).setChecked(true);
        a.findViewById(R.id.activity_open_vip_ok).performClick();
        waitFor(() -> toast("用户取消"));
        Map<String, Object> order = lastOrder();
        // The order keeps num as the string "3" and amount formatted with two decimals as "5.70".
        assertEquals("3", order.get("num"));
        assertEquals("5.70", order.get("amount"));
        assertEquals(false, order.get("paid"));
    }

    @Test
    public void signingInFromTheScreenGoesOnWithThePurchase() {
        App.getInstance().setToken("");
        OpenVipActivity a = open();
        int before = ReplacementServer.orders().size();
        a.findViewById(R.id.activity_open_vip_ok).performClick();
        // The sign-in stand-in posts MainEvent("login"); the screen then buys the chosen package.
        waitFor(() -> toast("该设备没有安装微信!"));
        // After the sign-in, exactly one new order is made, for the default recommended package
        // "12".
        assertEquals(before + 1, ReplacementServer.orders().size());
        assertEquals("12", lastOrder().get("package_id"));
    }

    @Test
    public void dayPackagesAreNotOfferedAgainOnceBought() {
        // With "1", the test expects exactly three package cards.
        App.haveSingledayPackage = "1";
        OpenVipActivity a = open();
        RecyclerView rv = a.findViewById(R.id.activity_open_vip_rv);
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void theFirstOpeningShowsTheCardSizesWithoutTouchingTheMembersCap() {
        // fileMaxSize 50, maxFileSize 0 and weekMaxSize null are set before opening, so the test
        // can see which of them the card binding fills in and which it leaves alone.
        App.fileMaxSize = 50;
        App.maxFileSize = 0;
        App.weekMaxSize = null;
        OpenVipActivity a = open();
        // Once the cards are bound, the comparison table shows their sizes.
        waitFor(() -> "≤200M".equals(text(a, R.id.activity_open_vip_year_size)));
        assertEquals("≤200M", text(a, R.id.activity_open_vip_sup_size));
        // App.weekMaxSize is read after open(), so the expected text follows whatever value the
        // screen stored; the next line rules out that value still being null.
        assertEquals("≤" + App.weekMaxSize + "M", text(a, R.id.activity_open_vip_week_size));
        assertFalse(text(a, R.id.activity_open_vip_week_size).contains("null"));
        // fileMaxSize keeps its preset 50, so binding the cards did not overwrite it.
        assertEquals(50, App.fileMaxSize);
    }
}
