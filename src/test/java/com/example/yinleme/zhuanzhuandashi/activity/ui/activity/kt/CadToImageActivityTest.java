/*
 * Writes a small .dwg file into the cache and starts CadToImageActivity with the file described as
 * a JSON FileInForBean. The first load runs with app.server pointed at port 1 on the loopback
 * address, so the options fail to load and the error view appears. After the property is cleared,
 * the reload button must fetch the two format choices. The test picks the second choice and
 * converts, then checks that ConvertSuccessActivity receives the title and a path to plan.png.
 * That file's first four bytes must be the PNG signature, and the CAD screen must be finishing.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import static com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.FindVideoActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.yinleme.qntpys.R;
import com.example.yinleme.server.ReplacementServer;
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** CAD to image through the replacement server's stand-in; the options load again after a failed load. */
@RunWith(RobolectricTestRunner.class)
public class CadToImageActivityTest {
    @Test
    public void convertsCadDrawingToPngAfterReload() throws Exception {
        ReplacementServer.start();
        File dwg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.dwg");
        // Only the bytes on disk matter here; the bean built below carries this file's path, name
        // and length.
        Files.write(dwg.toPath(), "AC1032 drawing".getBytes());
        FileInForBean bean = new FileInForBean();
        bean.setPath(dwg.getPath());
        bean.setName(dwg.getName());
        bean.setSize(dwg.length());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CadToImageActivity.class).putExtra("data", new Gson().toJson(bean))
                .putExtra("password", "").putExtra("title", "CAD转图片").putExtra("type", "cadtoimage");

        // The activity reads its server address from this system property, so the first load goes
        // to a port where it fails.
        System.setProperty("app.server", "http://127.0.0.1:1/");
        CadToImageActivity cad;
        // The finally block clears the property even when the wait times out, so no later test is
        // sent to port 1.
        try {
            cad = Robolectric.buildActivity(CadToImageActivity.class, start).setup().get();
            View error = cad.findViewById(R.id.activity_cadtoimage_error);
            waitFor(() -> error.getVisibility() == View.VISIBLE, 10000);
        } finally {
            System.clearProperty("app.server");
        }
        cad.findViewById(R.id.activity_cadtoimage_reload).performClick();
        RecyclerView formats = cad.findViewById(R.id.activity_cadtoimage_geshi_rv);
        // Reload runs against the normal server; this allows up to 10 s for exactly two format
        // options to arrive.
        waitFor(() -> formats.getAdapter().getItemCount() == 2, 10000);

        // A RecyclerView attaches no row views until it is measured and laid out. A 320x400 box
        // gives room for both rows, so getChildAt(1) exists.
        formats.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        formats.layout(0, 0, 320, 400);
        formats.getChildAt(1).performClick(); // PNG
        cad.findViewById(R.id.activity_cadtoimage_ok).performClick();
        // Conversion runs off the main thread; peek leaves the intent in place for
        // getNextStartedActivity to take.
        waitFor(() -> shadowOf(cad).peekNextStartedActivity() != null, 20000);
        Intent done = shadowOf(cad).getNextStartedActivity();
        assertEquals(ConvertSuccessActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("CAD转图片", done.getStringExtra("title"));
        File png = new File(done.getStringExtra("path"));
        // The output keeps the base name and swaps the extension: plan.dwg becomes plan.png.
        assertEquals("plan.png", png.getName());
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(head));
        }
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
        assertTrue(cad.isFinishing());
    }
}
