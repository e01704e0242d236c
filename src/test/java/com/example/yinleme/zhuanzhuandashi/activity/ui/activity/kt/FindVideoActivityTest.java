/*
 * Tests the video finder and the batch screen it hands work to. The static waitFor here is the
 * shared bounded wait that other test classes call. video builds real clips with ffmpeg and sets
 * their dates, and boxes lays the finder out and collects every video checkbox. The tests cover
 * scanning and grouping by day, the selection limit and the batch gate, and a real batch
 * compression. They also cover the return from the all-files access settings page, reading user
 * info whose plan object is null from a local HTTP server, and rebinding a batch row to a new
 * status. tearDown resets the static membership fields the tests change.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.yinleme.qntpys.R;
import com.example.yinleme.zhuanzhuandashi.App;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The video finder (FindVideoActivity and its deep scan) hands two videos to the batch screen (PiLiangActivity). */
@RunWith(RobolectricTestRunner.class)
public class FindVideoActivityTest {
    /** Idles the main looper until done; bounded by real 20 ms sleeps, since Robolectric fakes the clock. */
    static void waitFor(BooleanSupplier done, long millis) {
        // Each round idles the main looper and sleeps 20 ms of real time, which lets background
        // threads post their results. The assertion fails once i reaches millis/20, so 20000 ms
        // allows 1000 rounds. The failure message carries the latest toast.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out; last toast " + ShadowToast.getTextOfLatestToast(), i < millis / 20);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A three-second test-pattern mp4 made by ffmpeg at a high quality (so that compressing shrinks it), dated [time]. */
    private static File video(File dir, String name, long time) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        // Builds a 320x240, 25 fps test pattern for 3 s at crf 5. -nostdin and -y keep ffmpeg from
        // waiting for input or asking before it overwrites. Its output is thrown away, and the
        // test needs ffmpeg at /usr/bin/ffmpeg.
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-t", "3", "-pix_fmt", "yuv420p", "-crf", "5", f.getPath()).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        // Any non-zero exit code from ffmpeg fails the test here.
        assertEquals(0, p.waitFor());
        // The modification time decides which day group the clip falls into.
        assertTrue(f.setLastModified(time));
        return f;
    }

    /** The video rows on screen, laid out, in list order. */
    private static List<CheckBox> boxes(FindVideoActivity a) {
        RecyclerView rv = a.findViewById(R.id.activity_find_video_rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 2000);
        List<CheckBox> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Each top-level child is one day group holding a nested list, whose children are the
            // video rows. Only rows attached after this layout are collected.
            ViewGroup rows = rv.getChildAt(i).findViewById(R.id.item_find_video_rv);
            for (int j = 0; j < rows.getChildCount(); j++) out.add(rows.getChildAt(j).findViewById(R.id.item_find_video_list_check));
        }
        return out;
    }

    private static String text(FindVideoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        // Static App fields carry over into the next test, so they are set back to a non-member
        // with no batch rights.
        App.isVip = "0";
        App.batchProcess = 0;
    }

    @Test
    public void findsVideosByDayAndBatchCompressesThem() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("emulated"); // Environment.isExternalStorageManager() reads the first one
        Application app = RuntimeEnvironment.getApplication();
        com.example.yinleme.server.ReplacementServer.start();
        App.isVip = "1";
        App.fileLimitNum = 0;
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        long now = System.currentTimeMillis();
        File a = video(dcim, "a.mp4", now);
        // Dated two days before a, so the two clips land in two separate day groups.
        File b = video(dcim, "b.mp4", now - 2 * 86400000L);
        Intent start = new Intent(app, FindVideoActivity.class)
                .putExtra("type", "videocompress").putExtra("title", "视频压缩");
        FindVideoActivity finder = Robolectric.buildActivity(FindVideoActivity.class, start).setup().get();
        // Waits up to 20 s for the scan to report two videos in the album label.
        waitFor(() -> text(finder, R.id.activity_find_video_xiangce).equals("相册(2)"), 20000);
        assertEquals(2, finder.getGroupedList().size());

        // at most maxCount videos can be chosen
        finder.setMaxCount(1);
        // The boxes are collected again after each click, because a click can rebind the rows and
        // replace their views.
        boxes(finder).get(0).performClick();
        boxes(finder).get(1).performClick();
        // With a limit of 1, the second click is refused, so the box stays unticked and the count
        // stays at 1.
        assertFalse(boxes(finder).get(1).isChecked());
        assertEquals("（已选：1份）", text(finder, R.id.activity_find_video_all_number));
        finder.setMaxCount(5);
        boxes(finder).get(1).performClick();
        assertEquals("（已选：2份）", text(finder, R.id.activity_find_video_all_number));

        // a plan without batches clears the choice, and the count with it
        App.batchProcess = 0;
        // With batchProcess at 0, pressing the merge button starts nothing and clears the
        // selection.
        finder.findViewById(R.id.activity_find_video_all_merge).performClick();
        assertNull(shadowOf(finder).getNextStartedActivity());
        assertEquals("（已选：0份）", text(finder, R.id.activity_find_video_all_number));

        App.batchProcess = 1;
        // The selection was cleared, so one click on each box ticks both videos again.
        for (CheckBox box : boxes(finder)) box.performClick();
        finder.findViewById(R.id.activity_find_video_all_merge).performClick();
        Intent batch = shadowOf(finder).getNextStartedActivity();
        assertEquals(PiLiangActivity.class.getName(), batch.getComponent().getClassName());

        PiLiangActivity piLiang = Robolectric.buildActivity(PiLiangActivity.class, batch).setup().get();
        List<FileInForBean> files = piLiang.getFileList();
        // Compressing real video takes real time, hence the 60 s bound; both files must reach
        // status 2.
        waitFor(() -> files.size() == 2 && files.get(0).getStatus() == 2 && files.get(1).getStatus() == 2, 60000);
        for (FileInForBean f : files) {
            assertTrue(f.getNewSize() > 0 && f.getNewSize() < f.getSize());
            // Each output is written to App.APP_DOWN_PATH under the source name, and its length
            // must equal the new size the row reports.
            assertTrue(new File(App.APP_DOWN_PATH, f.getName()).length() == f.getNewSize());
        }
        assertEquals("共2个文件，已完成2个", ((TextView) piLiang.findViewById(R.id.activity_piliang_number)).getText().toString());
    }

    /** Android 11's all-files access page answers RESULT_CANCELED even after a grant: the scan starts; without the grant the screen closes. */
    @Test
    public void comingBackFromTheAccessSettingsScansOnlyOnceAccessIsGranted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("emulated");
        Application app = RuntimeEnvironment.getApplication();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        Files.write(new File(dcim, "c.mp4").toPath(), new byte[16]);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // The app-op name for all-files access, which the check below reads through AppOpsManager.
        String op = "android:manage_external_storage";
        Intent start = new Intent(app, FindVideoActivity.class).putExtra("type", "videocompress").putExtra("title", "视频压缩");
        // Runs twice, first with the grant and then without. Each pass first sets the op to
        // MODE_ERRORED, so the new screen asks for access.
        for (boolean granted : new boolean[]{true, false}) {
            shadowOf(ops).setMode(op, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
            FindVideoActivity finder = Robolectric.buildActivity(FindVideoActivity.class, start).setup().get();
            // Without access at creation, the screen opens the all-files access settings page for
            // a result.
            Intent settings = shadowOf(finder).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
            // The grant is changed while the settings page is open. Both passes then get
            // RESULT_CANCELED, so only the real mode can tell them apart.
            shadowOf(ops).setMode(op, app.getApplicationInfo().uid, app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
            shadowOf(finder).receiveResult(settings, Activity.RESULT_CANCELED, null);
            if (granted) waitFor(() -> text(finder, R.id.activity_find_video_xiangce).equals("相册(1)"), 20000);
            // With the grant, the scan must find the one file and the screen stays open; without
            // it, the screen must be finishing.
            assertEquals(!granted, finder.isFinishing());
        }
    }

    /** A member whose user info comes without its plan object is taken as a member, with no failure shown. */
    @Test
    public void aMemberWithoutAPlanObjectIsReadWithoutAFailure() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] info = ("{\"code\":1,\"msg\":\"\",\"data\":{\"user_id\":\"7\",\"isvip\":\"1\",\"vip_type\":\"0\","
                + "\"vip_times\":\"0\",\"free_times\":\"0\",\"have_singleday_package\":\"0\",\"vip\":null}}").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", x -> {
            // Only paths ending in api/user/info get a 200 with the JSON body. Every other path
            // gets a 404, where -1 means no response body.
            boolean isInfo = x.getRequestURI().getPath().endsWith("api/user/info");
            x.sendResponseHeaders(isInfo ? 200 : 404, isInfo ? info.length : -1);
            if (isInfo) x.getResponseBody().write(info);
            x.close();
        });
        server.start();
        System.setProperty("app.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            ShadowEnvironment.addExternalDir("emulated");
            // Starting as a non-member means the change to "1" can only come from the info this
            // server returns.
            App.isVip = "0";
            App.getInstance().setToken("member");
            Intent start = new Intent(RuntimeEnvironment.getApplication(), FindVideoActivity.class).putExtra("type", "videocompress").putExtra("title", "视频压缩");
            Robolectric.buildActivity(FindVideoActivity.class, start).setup();
            waitFor(() -> "1".equals(App.isVip), 20000);
            assertFalse(ShadowToast.showedToast("获取我的信息失败!"));
        } finally {
            System.clearProperty("app.server");
            App.getInstance().setToken("");
            server.stop(0);
        }
    }

    /** A batch row that showed a done or a failed file, bound again to a running one, shows that file's state only. */
    @Test
    public void aBatchRowBoundAgainShowsOnlyItsNewFilesState() {
        // Starts with one file done (status 2) and one at status -1.
        String data = "[{\"name\":\"a.mp4\",\"size\":100,\"newSize\":50,\"status\":2,\"progress\":100},"
                + "{\"name\":\"b.mp4\",\"size\":100,\"status\":-1}]";
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PiLiangActivity.class)
                .putExtra("title", "视频压缩").putExtra("type", "videocompress").putExtra("data", data);
        PiLiangActivity batch = Robolectric.buildActivity(PiLiangActivity.class, start).setup().get();
        RecyclerView rv = batch.findViewById(R.id.activity_piliang_rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 2000);
        // Row 0 goes from status 2 to 1, and row 1 from -1 to 3. After each rebind the done layout
        // must be hidden, and the operation area, progress bar and divider must be visible.
        for (int position = 0; position < 2; position++) {
            BaseViewHolder row = (BaseViewHolder) rv.findViewHolderForAdapterPosition(position);
            batch.getFileList().get(position).setStatus(position == 0 ? 1 : 3);
            // Binds again into the same holder, so the views still hold whatever the previous
            // status set.
            batch.getFileAdapter().onBindViewHolder(row, position);
            assertEquals(View.GONE, row.getView(R.id.item_piliang_list_ok_layout).getVisibility());
            assertEquals(View.VISIBLE, row.getView(R.id.item_piliang_list_caozuo).getVisibility());
            assertEquals(View.VISIBLE, row.getView(R.id.item_piliang_list_progressbar).getVisibility());
            assertEquals(View.VISIBLE, row.getView(R.id.item_piliang_list_line).getVisibility());
        }
    }
}
