/*
 * Tests packing two small text files into a zip and what the success screen then does with that
 * zip. setUp resets the server, preferences, conversion count and token, and writes two temp files
 * with known contents. open() passes them as a FileInForBean list with type "filepack" and presses
 * start at once, and zipTwoFiles() waits for the ConvertSuccessActivity intent. The rename test
 * installs the server token only after packing and before opening the success screen, so the
 * rename request is signed in.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import static com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.PdfCompressActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.example.yinleme.server.ReplacementServer;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.R;
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** ZipFileActivity packs files; ConvertSuccessActivity renames (through the server) and unzips a result. */
@RunWith(RobolectricTestRunner.class)
public class ZipFileActivityTest {
    /**
     * JUnit builds a new instance for each test method, so this list holds just the two files made
     * by that test's setUp.
     */
    private final List<File> files = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ReplacementServer.reset();
        SPUtils.getInstance().clear();
        App.convertCount = 0;
        App.getInstance().setToken("");
        // Creates "a_file….txt" and "b_file….txt" holding "content of a" and "content of b"; their
        // names later look up the zip entries.
        for (String n : new String[]{"a", "b"}) {
            File f = File.createTempFile(n + "_file", ".txt");
            Files.write(f.toPath(), ("content of " + n).getBytes());
            files.add(f);
        }
    }

    private ZipFileActivity open(String title) {
        List<FileInForBean> list = new ArrayList<>();
        // Each file goes through PdfCompressActivityTest.data and back through Gson, so path, name
        // and size match what a real pick would carry.
        for (File f : files) list.add(new Gson().fromJson(PdfCompressActivityTest.data(f), FileInForBean.class));
        Intent i = new Intent(App.getInstance(), ZipFileActivity.class)
                .putExtra("data", new Gson().toJson(list)).putExtra("type", "filepack").putExtra("title", title);
        ZipFileActivity a = Robolectric.buildActivity(ZipFileActivity.class, i).setup().get();
        // Start is pressed inside open(), so every caller gets a screen that has already begun
        // packing.
        a.findViewById(R.id.activity_zip_file_start_zhuanhuan).performClick();
        return a;
    }

    private Intent zipTwoFiles(String title) {
        ZipFileActivity a = open(title);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ConvertSuccessActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void twoFilesArePackedIntoTheDownloadFolder() throws Exception {
        Intent next = zipTwoFiles("文件打包");
        File zip = new File(next.getStringExtra("path"));
        // The zip lands in App.APP_DOWN_PATH, which ends in a slash while getParent() does not,
        // hence the appended "/".
        assertEquals(App.APP_DOWN_PATH, zip.getParent() + "/");
        assertEquals("文件打包", next.getStringExtra("title"));
        try (ZipFile z = new ZipFile(zip)) {
            // The zip holds exactly two entries, each named after its source file and holding
            // identical bytes.
            assertEquals(2, z.size());
            for (File f : files) assertArrayEquals(Files.readAllBytes(f.toPath()), z.getInputStream(z.getEntry(f.getName())).readAllBytes());
        }
    }

    @Test
    public void guestWithAUsedFreeConversionMayNotPack() {
        // A guest with one conversion already used; the test waits until the token becomes
        // non-empty, then checks that no screen was started and the packing screen stays open.
        App.convertCount = 1;
        ZipFileActivity a = open("文件打包");
        waitFor(() -> !App.getInstance().getToken().isEmpty());
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void resultIsRenamedOnTheServerThenUnzipped() throws Exception {
        Intent next = zipTwoFiles("解压文件");
        App.getInstance().setToken(ReplacementServer.token());
        ConvertSuccessActivity s = Robolectric.buildActivity(ConvertSuccessActivity.class, next).setup().get();
        s.findViewById(R.id.activity_convert_success_name).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_rename_edit)).setText("renamed");
        d.findViewById(R.id.dialog_rename_ok).performClick();
        // The rename keeps the ".zip" extension: "renamed" becomes renamed.zip in the download
        // folder, and the old path no longer exists.
        File renamed = new File(App.APP_DOWN_PATH + "renamed.zip");
        waitFor(renamed::exists);
        assertFalse(new File(next.getStringExtra("path")).exists());
        assertEquals("renamed.zip", ((TextView) s.findViewById(R.id.activity_convert_success_name)).getText().toString());

        TextView label = s.findViewById(R.id.activity_convert_success_yulan_text);
        assertEquals("解压文件", label.getText().toString());
        // With the "解压文件" title, this button opens CadListActivity on App.APP_UNZIP_PATH plus the
        // name without its extension, where both files have been unpacked byte for byte.
        s.findViewById(R.id.activity_convert_success_yulan).performClick();
        Intent folder = shadowOf(s).getNextStartedActivity();
        assertEquals(CadListActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(App.APP_UNZIP_PATH + "renamed", folder.getStringExtra("path"));
        for (File f : files) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(App.APP_UNZIP_PATH + "renamed", f.getName()).toPath()));
        }
    }
}
