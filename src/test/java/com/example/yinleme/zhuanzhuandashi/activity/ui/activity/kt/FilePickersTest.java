/*
 * Tests the two file pickers, FileListActivity and AllFileActivity, on a mounted fake external
 * storage root. Each test writes PDFs (through the lowagie PDF classes), text files or images into
 * that root and opens a picker with type and title extras. Some pickers are opened through the
 * intent a home-list entry starts. The test then clicks or ticks rows found by file name and
 * checks the intent the picker starts: the target class, the password, type and title extras, and
 * the JSON in "data" or "path". setUp resets the static App membership fields before every test.
 * The helpers chain together: fromHome yields the start intent, fileList builds the picker and
 * waits for its rows, row finds a row, and tickAndSend ticks rows and presses the confirm button.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.example.yinleme.qntpys.R;
import com.blankj.utilcode.util.SPUtils;
import com.example.yinleme.server.ReplacementServer;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.MainActivity;
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean;
import com.google.gson.Gson;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/** The two pickers: FileListActivity (FileListAdapter) and AllFileActivity route picked files to their tool. */
@RunWith(RobolectricTestRunner.class)
public class FilePickersTest {
    /**
     * The shared external storage directory; each test writes its own files into it.
     */
    private File root;

    @Before
    public void setUp() {
        // Marks the storage as mounted so the external storage directory can be used and the
        // pickers have something to list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // These App fields are static and outlive a single test, so every test starts as a
        // non-member with no batch rights and a zero file limit.
        App.isVip = "0";
        App.batchProcess = 0;
        App.fileLimitNum = 0;
    }

    /**
     * Writes the given number of pages, each holding one paragraph. With a password, that one
     * string serves as both the user and the owner password, under 128-bit encryption, so opening
     * the file needs it. A null password leaves the file unencrypted.
     */
    static File pdf(File file, int pages, String password) throws Exception {
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(file));
        if (password != null) {
            writer.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
        }
        doc.open();
        for (int i = 0; i < pages; i++) {
            // The first newPage on a still-empty document adds no blank page, so two passes give
            // exactly two pages.
            doc.newPage();
            doc.add(new Paragraph("page " + i));
        }
        // Closing the document finishes the PDF and closes the output stream the writer was given.
        doc.close();
        return file;
    }

    /**
     * Shorthand for the shared looper-idling wait with a 10-second bound.
     */
    static void waitFor(BooleanSupplier done) {
        FindVideoActivityTest.waitFor(done, 10000);
    }

    /**
     * Each flag becomes a boolean extra set to true, e.g. "isMultiSelect".
     */
    private FileListActivity fileList(String type, String title, String... flags) {
        Intent intent = new Intent().putExtra("type", type).putExtra("title", title);
        for (String flag : flags) {
            intent.putExtra(flag, true);
        }
        return fileList(intent);
    }

    private FileListActivity fileList(Intent intent) {
        FileListActivity a = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        RecyclerView rv = a.findViewById(R.id.activity_file_list_rv);
        // The picker loads its rows asynchronously; this waits until the adapter holds at least
        // one item.
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        return a;
    }

    /**
     * Lays the list out at 320x2000 so its rows are attached as children. Only attached children
     * are searched, so a row below that height is not found. Items may be File or FileInForBean,
     * depending on the adapter, and both are matched by name. An AssertionError is thrown when no
     * row matches.
     */
    private static View row(Activity a, int rvId, String name) {
        RecyclerView rv = a.findViewById(rvId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 2000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            Object item = ((BaseQuickAdapter<?, ?>) rv.getAdapter()).getItem(rv.getChildAdapterPosition(child));
            if (name.equals(item instanceof File ? ((File) item).getName() : ((FileInForBean) item).getName())) {
                return child;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** A guest with no conversion used yet, against a fresh replacement server. */
    private static void signedOutGuest() {
        // Clears the server's state, the shared preferences, the conversion count and the token,
        // so the picker sees a guest who has used no conversions yet.
        ReplacementServer.reset();
        SPUtils.getInstance().clear();
        App.convertCount = 0;
        App.getInstance().setToken("");
    }

    /** What the home list's entry starts. */
    private static Intent fromHome(String label) {
        // Clicks every row whose label equals the text. The first intent started is returned, or
        // null when no row matched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.activity_main_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, 0);
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** Ticks the files' boxes as a finger does, then presses 确定; returns what the picker started. */
    private static Intent tickAndSend(FileListActivity a, int boxId, String... names) {
        for (String name : names) {
            CheckBox box = row(a, R.id.activity_file_list_rv, name).findViewById(boxId);
            // The pressed state is set before the tick so the change reads like a touch rather
            // than a plain programmatic set.
            box.setPressed(true);
            box.setChecked(true);
        }
        a.findViewById(R.id.activity_file_list_ok).performClick();
        // Returns null when the confirm button started nothing; the guest batch check relies on
        // this.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * For a single file, the "data" extra holds one FileInForBean as JSON.
     */
    private static FileInForBean data(Intent started) {
        return new Gson().fromJson(started.getStringExtra("data"), FileInForBean.class);
    }

    @Test
    public void fileListSendsAPdfToSplitWithItsPageCount() throws Exception {
        pdf(new File(root, "two.pdf"), 2, null);
        FileListActivity a = fileList("pdfsplit", "PDF拆分");
        row(a, R.id.activity_file_list_rv, "two.pdf").performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfSplitActivity.class.getName(), started.getComponent().getClassName());
        // The page count carried in the bean must match the two pages written.
        assertEquals(2, data(started).getNumber());
        // An unencrypted PDF is passed on with an empty password, not a missing one.
        assertEquals("", started.getStringExtra("password"));
        assertEquals("pdfsplit", started.getStringExtra("type"));
        assertEquals("PDF拆分", started.getStringExtra("title"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void fileListAsksAnEncryptedPdfsPasswordAndRefusesAWrongOne() throws Exception {
        pdf(new File(root, "locked.pdf"), 1, "1234");
        FileListActivity a = fileList("pdftoword", "PDF转Word");
        row(a, R.id.activity_file_list_rv, "locked.pdf").performClick();
        // An encrypted file opens the password dialog instead of starting the tool.
        assertNull(shadowOf(a).getNextStartedActivity());
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        EditText edit = dialog.findViewById(R.id.dialog_pwd_edit_edit);
        edit.setText("9999");
        dialog.findViewById(R.id.dialog_pwd_edit_ok).performClick();
        // A wrong password shows the hint and starts nothing; the same dialog stays open for the
        // next try.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_pwd_edit_hint).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());

        edit.setText("1234");
        dialog.findViewById(R.id.dialog_pwd_edit_ok).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfToWordActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1234", started.getStringExtra("password"));
        assertEquals(1, data(started).getNumber());
    }

    @Test
    public void fileListDecodesAPdfInPlace() throws Exception {
        pdf(new File(root, "plain.pdf"), 1, null);
        pdf(new File(root, "coded.pdf"), 1, "pw");
        FileListActivity a = fileList("pdfdecode", "PDF解密");
        row(a, R.id.activity_file_list_rv, "plain.pdf").performClick();
        // A file with no password only shows a hint dialog; nothing is decoded.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_no_pwd_hint_cancel).isShown());

        row(a, R.id.activity_file_list_rv, "coded.pdf").performClick();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_pwd_edit_edit)).setText("pw");
        dialog.findViewById(R.id.dialog_pwd_edit_ok).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ConvertSuccessActivity.class.getName(), started.getComponent().getClassName());
        // The decrypted copy must open without a password, and the success screen shows its name
        // with the prefix added.
        assertFalse(new PdfReader(started.getStringExtra("path")).isEncrypted());
        ConvertSuccessActivity done = Robolectric.buildActivity(ConvertSuccessActivity.class, started).setup().get();
        assertEquals("解密_coded.pdf", ((TextView) done.findViewById(R.id.activity_convert_success_name)).getText().toString());
    }

    @Test
    public void fileMergeFromTheListSendsTheTickedFilesToTheMergeScreen() throws Exception {
        pdf(new File(root, "one.pdf"), 1, null);
        pdf(new File(root, "two.pdf"), 1, null);
        App.batchProcess = 1;   // a second ticked row is a batch: members whose package has batch_process only
        Intent started = tickAndSend(fileList(fromHome("文件合并 · 文件列表")), R.id.item_files_list3_check, "one.pdf", "two.pdf");
        assertEquals(MergeFileActivity.class.getName(), started.getComponent().getClassName());
        // The "path" extra holds a JSON array of file paths, one for each ticked row.
        assertEquals(2, new Gson().fromJson(started.getStringExtra("path"), String[].class).length);
    }

    @Test
    public void zipEntryPacksSeveralTickedFilesIntoOneZip() throws Exception {
        signedOutGuest();
        for (String name : new String[]{"x.txt", "y.txt"}) {
            java.nio.file.Files.write(new File(root, name).toPath(), name.getBytes());
        }
        Intent started = tickAndSend(fileList(fromHome("ZIP压缩 · 多选文件")), R.id.item_files_list3_check, "x.txt", "y.txt");
        ZipFileActivity zip = Robolectric.buildActivity(ZipFileActivity.class, started).setup().get();
        zip.findViewById(R.id.activity_zip_file_start_zhuanhuan).performClick();
        // Packing runs off the main thread; this waits until the success screen has been started.
        waitFor(() -> shadowOf(zip).peekNextStartedActivity() != null);
        try (ZipFile z = new ZipFile(shadowOf(zip).getNextStartedActivity().getStringExtra("path"))) {
            // Exactly two entries, named by the bare file names with no folder prefix.
            assertEquals(2, z.size());
            assertNotNull(z.getEntry("x.txt"));
            assertNotNull(z.getEntry("y.txt"));
        }
    }

    @Test
    public void imageCompressEntrySendsOnePictureToCompressAndAMembersSeveralToTheBatch() throws Exception {
        signedOutGuest();
        File p1 = new File(root, "p1.jpg");
        ImageIO.write(PdfCompressActivityTest.photo(400, 300), "jpg", p1);
        ImageIO.write(PdfCompressActivityTest.photo(300, 200), "jpg", new File(root, "p2.jpg"));
        Intent home = fromHome("图片压缩 · 文件列表");

        Intent one = tickAndSend(fileList(home), R.id.item_files_list4_check, "p1.jpg");
        assertEquals("图片压缩", one.getStringExtra("title"));
        // The compress helper drives the compression screen and returns the intent for the result
        // screen.
        Intent done = PdfCompressActivityTest.compress(Robolectric.buildActivity(PdfCompressActivity.class, one).setup().get());
        File out = new File(done.getStringExtra("path"));
        // The output must be non-empty and smaller than the 400x300 source.
        assertTrue(out.length() > 0 && out.length() < p1.length());

        // A batch is for members: the guest's two pictures end in the VIP dialog, a member's reach the batch screen.
        assertNull(tickAndSend(fileList(home), R.id.item_files_list4_check, "p1.jpg", "p2.jpg"));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(com.example.yinleme.zhuanzhuandashi.R.id.dialog_hint_text))
                .getText().toString().startsWith("批量转换为会员功能"));
        App.isVip = "1";
        App.batchProcess = 1;
        // The picker is rebuilt after the membership change, so it starts with the member's
        // settings.
        Intent several = tickAndSend(fileList(home), R.id.item_files_list4_check, "p1.jpg", "p2.jpg");
        assertEquals(PiLiangActivity.class.getName(), several.getComponent().getClassName());
        // A batch passes all ticked files as a JSON array of beans in "data".
        assertEquals(2, new Gson().fromJson(several.getStringExtra("data"), FileInForBean[].class).length);
    }

    @Test
    public void fileListPacksAListForZipFileActivity() throws Exception {
        new FileOutputStream(new File(root, "notes.txt")).close();
        FileListActivity a = fileList("filepack", "ZIP压缩");
        row(a, R.id.activity_file_list_rv, "notes.txt").performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ZipFileActivity.class.getName(), started.getComponent().getClassName());
        FileInForBean[] beans = new Gson().fromJson(started.getStringExtra("data"), FileInForBean[].class);
        assertEquals("notes.txt", beans[0].getName());
    }

    @Test
    public void fileListRefusesTooBigFilesAndTicksNoMoreThanTheUsesLeft() throws Exception {
        // setLength makes a 101 MiB file without writing its content, just past the 100M limit the
        // dialog names.
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "big.pdf"), "rw")) {
            big.setLength(101L * 1024 * 1024);
        }
        FileListActivity a = fileList("pdftoword", "PDF转Word");
        row(a, R.id.activity_file_list_rv, "big.pdf").performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(com.example.yinleme.zhuanzhuandashi.R.id.dialog_hint_text))
                .getText().toString().contains("100M"));

        // A member with 1 use left may tick one picture, not two.
        new FileOutputStream(new File(root, "a.jpg")).close();
        new FileOutputStream(new File(root, "b.jpg")).close();
        App.isVip = "1";
        App.batchProcess = 1;
        App.fileLimitNum = 5;
        FileListActivity grid = fileList("imagetopdf", "图片转PDF", "isMultiSelect");
        // With one use left, the second tick must be refused, so the selected count stays at 1.
        grid.setRemainingCount(1);
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            CheckBox box = row(grid, R.id.activity_file_list_rv, name).findViewById(R.id.item_files_list4_check);
            box.setPressed(true);
            box.setChecked(true);
        }
        assertEquals(1, grid.getSelectedCount());
    }

    @Test
    public void allFileSendsTheTypedPasswordToPdfToImage() throws Exception {
        pdf(new File(root, "secret.pdf"), 1, "abc");
        Intent intent = new Intent().putExtra("type", "pdftoimage").putExtra("title", "PDF转图片");
        AllFileActivity a = Robolectric.buildActivity(AllFileActivity.class, intent).setup().get();
        row(a, R.id.activity_all_file_rv, "secret.pdf").performClick();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_pwd_edit_edit)).setText("abc");
        dialog.findViewById(R.id.dialog_pwd_edit_ok).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfToImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("abc", started.getStringExtra("password"));
        assertEquals("secret.pdf", data(started).getName());
    }

    @Test
    public void allFileLetsTheZipPageTakeBigFiles() throws Exception {
        // The same 101 MiB size as in the refused case, but the ZIP type on this picker lets it
        // through.
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "big.bin"), "rw")) {
            big.setLength(101L * 1024 * 1024);
        }
        Intent intent = new Intent().putExtra("type", "filepack").putExtra("title", "ZIP压缩");
        AllFileActivity a = Robolectric.buildActivity(AllFileActivity.class, intent).setup().get();
        row(a, R.id.activity_all_file_rv, "big.bin").performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // If the picker refused the file, started is null and the failure reads "refused".
        assertNotNull("refused", started);
        assertEquals(ZipFileActivity.class.getName(), started.getComponent().getClassName());
        FileInForBean[] beans = new Gson().fromJson(started.getStringExtra("data"), FileInForBean[].class);
        // The size carried in the bean must be the exact byte count: 101*1024*1024 = 105906176.
        assertEquals(101L * 1024 * 1024, beans[0].getSize());
    }
}
