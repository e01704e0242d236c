/*
 * Tests the feedback form. open starts the replacement server, installs its token and builds the
 * screen; submit fills the problem and contact fields and presses the send button. The first test
 * walks the checks in order, one toast for each bad input, across the phone, email and QQ contact
 * types. The second test adds two screenshots through the picker callback and submits. It then
 * finds the stored entry on the server and checks the contact type and that each uploaded image
 * matches its source byte for byte.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import static com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.OpenVipActivityTest.toast;
import static com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.OpenVipActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.example.yinleme.server.ReplacementServer;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.R;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    /**
     * Each test calls this first, so the server runs and App holds its token before the screen
     * exists.
     */
    private FeedBackActivity open() {
        ReplacementServer.start();
        App.getInstance().setToken(ReplacementServer.token());
        return Robolectric.buildActivity(FeedBackActivity.class).setup().get();
    }

    private static void submit(FeedBackActivity a, String problem, String contact) {
        ((EditText) a.findViewById(R.id.activity_feed_back_wenti)).setText(problem);
        ((EditText) a.findViewById(R.id.factivity_feed_back_phone)).setText(contact);
        a.findViewById(R.id.factivity_feed_back_ok).performClick();
    }

    @Test
    public void textAndContactAreChecked() {
        FeedBackActivity a = open();
        submit(a, "", "13800138000");
        assertTrue(toast("请输入要反馈的问题!"));
        submit(a, "打不开", "");
        assertTrue(toast("请输入您的联系方式!"));
        submit(a, "打不开", "1380013800");
        assertTrue(toast("请输入正确的手机号!"));
        a.setContactType("email");
        submit(a, "打不开", "a@b");
        assertTrue(toast("请输入正确的邮箱!"));
        a.setContactType("QQ");
        submit(a, "打不开", "12345");
        waitFor(a::isFinishing);
    }

    @Test
    public void feedbackWithTwoScreenshotsIsKeptByTheServer() throws Exception {
        FeedBackActivity a = open();
        ArrayList<LocalMedia> picked = new ArrayList<>();
        List<byte[]> shots = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File f = File.createTempFile("shot" + i, ".png");
            // nanoTime makes each file's bytes unique, so the server's copy can only match this
            // run's source.
            byte[] bytes = ("screenshot " + i + " " + System.nanoTime()).getBytes();
            Files.write(f.toPath(), bytes);
            shots.add(bytes);
            LocalMedia m = new LocalMedia();
            m.setRealPath(f.getAbsolutePath());
            picked.add(m);
        }
        // The grid's add cell opens PictureSelector (past its 600 ms double-tap guard).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((RecyclerView) a.findViewById(R.id.factivity_feed_back_rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(PictureSelectorSupporterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // What the picker hands to the screen's result callback.
        a.handlePickResult(199, picked);
        // Two pictures plus the add cell make three entries.
        assertEquals(3, a.getImageBeans().size());

        // A unique problem text, so that only this submission matches among everything the server
        // has stored.
        String problem = "转换失败 " + System.nanoTime();
        submit(a, problem, "13800138000");
        waitFor(a::isFinishing);
        assertTrue(toast("提交成功!"));
        Map<String, Object> kept = null;
        // The last matching entry wins; if none matches, kept stays null and the next line throws.
        for (Map<String, Object> f : ReplacementServer.feedback()) if (problem.equals(f.get("content"))) kept = f;
        assertEquals("phone", kept.get("contact_type"));
        List<?> images = (List<?>) kept.get("images");
        assertEquals(2, images.size());
        for (int i = 0; i < 2; i++) {
            // The images list holds names the server maps to files through fileOf; each file must
            // equal its source, in the same order.
            assertArrayEquals(shots.get(i), Files.readAllBytes(ReplacementServer.fileOf((String) images.get(i)).toPath()));
        }
    }
}
