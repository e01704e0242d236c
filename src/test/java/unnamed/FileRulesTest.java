package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.bean.PathBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The file rules the pickers, the extracted-folder browser and the compress/unzip jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    @Test
    public void pickerEndNamesFollowTheToolType() {
        FileTypeManager m = FileTypeManager.getInstance();
        assertEquals("PDF", m.getEndName("pdftoimage"));
        assertEquals("DOC/DOCX", m.getEndName("wordcompress"));
        assertEquals("DWG/DXF", m.getEndName("cadversion"));
        assertTrue(m.getEndName("videocompress").contains("MP4"));
        assertEquals("", m.getEndName("filepack")); // packs any file
        assertEquals("PDF", m.getEndName("null"));  // a missing type extra
    }

    @Test
    public void fileTypeOfANameWithoutDotIsNotEmpty() {
        assertEquals("Gz", FileUtils.getFileType("/a.b/c.tar.Gz"));
        assertEquals("README", FileUtils.getFileType("/a.b/README")); // "" would be in every type list
    }

    @Test
    public void breadcrumbRunsFromTheExtractionRootToTheFolder() {
        String root = App.APP_UNZIP_PATH;
        new File(root + "a/b").mkdirs();
        for (String path : new String[]{root + "a/b", root + "a/b/"}) {
            List<PathBean> list = FileUtils.getPathList(path);
            assertEquals(3, list.size());
            assertEquals("a", list.get(1).getTitle());
            assertEquals(root + "a/b", list.get(2).getPaht());
            assertEquals(root, list.get(0).getPaht() + "/"); // UnZipListActivity closes here
        }
    }

    @Test
    public void sizeTextIsReadableByFfmpegFs() {
        assertEquals("12.3M", FileUtils.formatFileSize(12_900_000L));
        assertEquals("2K", FileUtils.formatFileSize(2048));
    }

    @Test
    public void unzipReadsChineseNamesOfWindowsZips() throws Exception {
        File zip = new File(App.APP_DOWN_PATH, "gbk.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("GBK"))) {
            out.putNextEntry(new ZipEntry("文件夹/说明.txt"));
            out.write("hi".getBytes());
        }
        FileUtils.unzipFile(zip, App.APP_DOWN_PATH + "gbk");
        assertEquals(2, new File(App.APP_DOWN_PATH + "gbk/文件夹/说明.txt").length());
    }
}
