package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.yinleme.qntpys.R;
import com.example.yinleme.server.ReplacementServer;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean;
import com.google.gson.Gson;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import unnamed.ApiClient;

/** PDF compression: the screen sends the file to the conversion service and shows the smaller result. */
@RunWith(RobolectricTestRunner.class)
public class PdfCompressConvertTest {
    /** A one-page PDF holding a losslessly stored photo-like image. */
    private static File bigPdf() throws Exception {
        BufferedImage img = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(1);
        for (int y = 0; y < 500; y++) for (int x = 0; x < 500; x++) img.setRGB(x, y, (x / 2 << 16) | (y / 2 << 8) | r.nextInt(40));
        File f = new File(App.rootPath, "报告.pdf");
        try (PDDocument d = new PDDocument()) {
            PDPage page = new PDPage();
            d.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
                cs.drawImage(LosslessFactory.createFromImage(d, img), 50, 150, 500, 500);
            }
            d.save(f);
        }
        return f;
    }

    @Test
    public void compressedPdfIsDownloadedAndShownOnTheSuccessScreen() throws Exception {
        ReplacementServer.reset();
        App.getInstance().setToken(ReplacementServer.token());
        File in = bigPdf();
        FileInForBean bean = new FileInForBean();
        bean.setPath(in.getPath());
        bean.setName(in.getName());
        bean.setSize(in.length());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PdfCompressActivity.class)
                .putExtra("data", new Gson().toJson(bean)).putExtra("title", "PDF压缩")
                .putExtra("type", "pdfcompress").putExtra("password", "");
        PdfCompressActivity screen = Robolectric.buildActivity(PdfCompressActivity.class, start).setup().get();
        screen.findViewById(R.id.activity_pdf_compress_ok).performClick();

        Intent next = null;
        for (int i = 0; next == null && i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertEquals(ConvertSuccessActivity.class.getName(), next.getComponent().getClassName());
        File out = new File(next.getStringExtra("path"));
        assertEquals(App.APP_DOWN_PATH + "报告.pdf", out.getPath());
        assertTrue(out.length() > 0 && out.length() < in.length() / 4);
        try (PDDocument d = PDDocument.load(out)) {
            assertEquals(1, d.getNumberOfPages());
        }
        assertEquals("1", ApiClient.get().getFilesList("", "1", "10", "", "", "pdfcompress", -1).blockingFirst()
                .getData().getData().get(0).getStatus()); // recorded as delivered
        assertTrue(next.getStringExtra("down").startsWith(ReplacementServer.BASE));
        assertEquals("pdfcompress", next.getStringExtra("type"));
    }
}
