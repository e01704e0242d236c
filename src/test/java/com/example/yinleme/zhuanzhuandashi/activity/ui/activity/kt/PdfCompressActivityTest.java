/*
 * Runs the compression screen for a photo, a video and a PDF, then its guard paths. Every test
 * starts from a reset server, cleared shared preferences, a convertCount of zero and an empty
 * token, so each one begins as a guest with no used conversions. open() builds the launch intent
 * from a file through data(). compress() presses start, goes past the notice dialog with its
 * cancel button, and returns the ConvertSuccessActivity intent. The video test runs an ffmpeg
 * executable found on the PATH. The last two tests cover the size cap, a used free count and a
 * server that cannot be reached.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.example.yinleme.server.ReplacementServer;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.R;
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean;
import com.google.gson.Gson;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import unnamed.MediaProbe;

/** PdfCompressActivity: image and video compressed on the phone, PDF on the server, and its gates. */
@RunWith(RobolectricTestRunner.class)
public class PdfCompressActivityTest {

    /**
     * SPUtils is cleared because guestOverTheFreeUsesOrTheSizeCapIsStopped stores "youkecishu"
     * there, and that value would otherwise block compression in the tests that follow.
     */
    @Before
    public void setUp() {
        ReplacementServer.reset();
        SPUtils.getInstance().clear();
        App.convertCount = 0;
        App.getInstance().setToken("");
    }

    /**
     * Uses a 20000 ms limit; ZipFileActivityTest imports this helper statically, so changing the
     * limit changes it there too.
     */
    static void waitFor(BooleanSupplier done) {
        FindVideoActivityTest.waitFor(done, 20000);
    }

    /**
     * Serialises the file's absolute path, name and byte length as FileInForBean JSON, the form
     * both this test and ZipFileActivityTest pass in the "data" extra; a fresh empty temp file
     * gives a size of 0.
     */
    static String data(File f) {
        FileInForBean b = new FileInForBean();
        b.setPath(f.getAbsolutePath());
        b.setName(f.getName());
        b.setSize(f.length());
        return new Gson().toJson(b);
    }

    /**
     * The password extra is always an empty string here, and the type extra picks the image, video
     * or PDF path.
     */
    private static PdfCompressActivity open(File f, String title, String type) {
        Intent i = new Intent(App.getInstance(), PdfCompressActivity.class)
                .putExtra("data", data(f)).putExtra("password", "").putExtra("title", title).putExtra("type", type);
        return Robolectric.buildActivity(PdfCompressActivity.class, i).setup().get();
    }

    /** A smooth picture with grain, as a camera makes. */
    static BufferedImage photo(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The fixed seed 1 makes the grain, and so the source file sizes, the same on every run.
        Random r = new Random(1);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // The value v is 100 + [-60, 60] + [-40, 40] + [0, 15], so it lies between 0 and 215;
            // at (0, 0) it is 100 + 0 + 40 = 140 plus grain.
            int v = (int) (100 + 60 * Math.sin(x / 20.0) + 40 * Math.cos(y / 15.0)) + r.nextInt(16);
            // v is packed as red, 255 − v as green and v / 2 as blue; v stays at most 215, so
            // every channel stays within 0 to 255.
            img.setRGB(x, y, v << 16 | (255 - v) << 8 | (v / 2));
        }
        return img;
    }

    /** The text of the latest shown hint dialog (H1's dialog_hint), or null. */
    static String hint() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Yields null when no dialog exists, when the latest one is hidden, or when it has no
        // dialog_hint_text view.
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_hint_text);
        return t == null ? null : t.getText().toString();
    }

    /** Presses start, goes on past the non-member page notice, and returns the success screen's intent. */
    static Intent compress(PdfCompressActivity a) {
        a.findViewById(R.id.activity_pdf_compress_ok).performClick();
        waitFor(() -> hint() != null);
        // Pressing cancel on the notice continues the job; the test then waits for the next
        // started activity, which the screen launches when compression ends.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hint_cancel).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ConvertSuccessActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        return next;
    }

    @Test
    public void imageIsCompressedOnThePhone() throws Exception {
        File src = File.createTempFile("photo", ".jpg");
        ImageIO.write(photo(400, 300), "jpg", src);
        Intent next = compress(open(src, "图片压缩", "imagecompress"));
        File out = new File(next.getStringExtra("path"));
        // getParent() has no trailing slash, so "/" is appended before comparing with
        // App.APP_DOWN_PATH.
        assertEquals(App.APP_DOWN_PATH, out.getParent() + "/");
        assertTrue(out.length() > 0 && out.length() < src.length());
        assertFalse(next.getStringExtra("filekey").isEmpty());
    }

    @Test
    public void videoIsCompressedThroughFfmpeg() throws Exception {
        // The temp name gets ".mp4" appended so that ffmpeg picks the container from the
        // extension.
        File src = new File(File.createTempFile("clip", "").getPath() + ".mp4");
        // ffmpeg's lavfi testsrc writes one second of 640×480 video at 10 frames per second and no
        // audio, so stream 0 of the output is the video; -y overwrites the file.
        Process p = new ProcessBuilder("ffmpeg", "-v", "quiet", "-f", "lavfi", "-i", "testsrc=size=640x480:rate=10",
                "-t", "1", "-y", src.getPath()).start();
        assertEquals(0, p.waitFor());
        PdfCompressActivity a = open(src, "视频压缩", "videocompress");
        TextView probed = a.findViewById(R.id.activity_pdf_compress_video_size);
        // The screen's own probe reports the 480-pixel source height as the label polled here.
        waitFor(() -> "480P".equals(probed.getText().toString()));
        RecyclerView chips = a.findViewById(R.id.activity_pdf_compress_video_rv);
        waitFor(() -> chips.findViewHolderForAdapterPosition(0) != null);
        chips.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The first resolution chip sets the target height to 240, and the output stream is later
        // checked for that height.
        assertEquals(240, a.getTargetHeight());
        File out = new File(compress(a).getStringExtra("path"));
        assertTrue(out.length() > 0 && out.length() < src.length());
        JSONObject video = MediaProbe.probe(out.getPath()).getInformation().getProperties().getJSONArray("streams").getJSONObject(0);
        assertEquals(240, video.getInt("height"));
    }

    @Test
    public void pdfIsCompressedOnTheServer() throws Exception {
        File src = File.createTempFile("report", ".pdf");
        // Builds a one-page PDF holding the 500×500 photo drawn at 400×400 with lossless encoding,
        // which gives the server a large source to shrink.
        try (PDDocument doc = new PDDocument()) {
            BufferedImage img = photo(500, 500);
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(LosslessFactory.createFromImage(doc, img), 50, 200, 400, 400);
            }
            doc.save(src);
        }
        Intent next = compress(open(src, "PDF压缩", "pdfcompress"));
        // The success screen is started from the returned intent, and the output path is read from
        // its getFilePath() rather than from the intent's path extra.
        ConvertSuccessActivity s = Robolectric.buildActivity(ConvertSuccessActivity.class, next).setup().get();
        File out = new File(s.getFilePath());
        assertTrue(out.getName().endsWith(".pdf"));
        assertTrue(out.length() > 0 && out.length() < src.length());
        // The size label must match unnamed.FileUtils.formatFileSize for the output length.
        assertEquals(unnamed.FileUtils.formatFileSize(out.length()),
                ((TextView) s.findViewById(R.id.activity_convert_success_size)).getText().toString());
    }

    @Test
    public void guestOverTheFreeUsesOrTheSizeCapIsStopped() throws Exception {
        File big = File.createTempFile("big", ".pdf");
        // 104857601 is 100 × 1024 × 1024 + 1, one byte over 100 MiB; setLength sizes the file
        // without writing its content.
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) { r.setLength(104857601L); }
        open(big, "PDF压缩", "pdfcompress").findViewById(R.id.activity_pdf_compress_ok).performClick();
        waitFor(() -> hint() != null);
        assertEquals("您的文件大小已超过100M,\n请选择其他文件。", hint());

        // Storing 1 under "youkecishu" marks the guest's free use as spent, so a small file is
        // refused too and no screen is started.
        SPUtils.getInstance().put("youkecishu", 1);
        File small = File.createTempFile("small", ".pdf");
        PdfCompressActivity a = open(small, "PDF压缩", "pdfcompress");
        a.findViewById(R.id.activity_pdf_compress_ok).performClick();
        waitFor(() -> hint() != null && hint().startsWith("您的免费使用次数已用完"));
        assertNull(shadowOf(a).peekNextStartedActivity());
        // The big file is deleted only when every earlier assertion has passed.
        big.delete();
    }

    @Test
    public void failedCountRequestClosesTheLoadingDialog() throws Exception {
        // Points "app.server" at port 9 on the loopback address so the count request fails; the
        // finally block clears the property so later tests reach the usual server.
        System.setProperty("app.server", "http://127.0.0.1:9/");
        try {
            PdfCompressActivity a = open(File.createTempFile("doc", ".pdf"), "PDF压缩", "pdfcompress");
            a.findViewById(R.id.activity_pdf_compress_ok).performClick();
            waitFor(() -> "服务异常!".equals(ShadowToast.getTextOfLatestToast()));
            // Besides the error toast, the loading dialog must no longer be showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.clearProperty("app.server");
        }
    }
}
