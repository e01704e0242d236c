/*
 * Tests the file library tab of MainActivity, opened with isFlies set to true, against
 * ReplacementServer with a signed-in token. Records are seeded without the UI. convert() posts a
 * file to one of the server's conversion endpoints and waits for the result's download URL.
 * packZip() writes a zip into the download folder and registers it as a "local" record.
 * openLibrary() must run before item(), row() or sortBy(), because it fills the main and rv fields
 * they read. The tests then sort, rename, open, share and delete rows, cover the signed-out view
 * and picture previews, and check the archive folder screen.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.example.yinleme.qntpys.R;
import com.example.yinleme.server.ReplacementServer;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.MainActivity;
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.TbsWebviewActivity;
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.UnZipListActivity;
import com.example.yinleme.zhuanzhuandashi.bean.FilesListBean;
import com.example.yinleme.zhuanzhuandashi.bean.ServiceAddressBean;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import unnamed.ApiClient;
import unnamed.FileUtils;

/** The file library tab (MainActivity with isFlies=true) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FilesFragmentTest {
    /**
     * Both fields are assigned by openLibrary() and read by the row and sort helpers.
     */
    private MainActivity main;
    private RecyclerView rv;

    @Before
    public void setUp() {
        ReplacementServer.reset();
        App.getInstance().setToken(ReplacementServer.token());
    }

    /**
     * This class's own waiter, with a 20-second limit; when time runs out it fails with "timed
     * out".
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the main looper by 20 ms of virtual time, then sleeps 20 ms of
            // real time so that background network threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));   // also runs the layout frames
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** A.pdf compressed by the server's conversion service: a result the library downloads. */
    private static void convertPdf() throws Exception {
        // Makes a blank one-page PDF in memory and sends it as "a.pdf" to the compress endpoint.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage());
            d.save(pdf);
        }
        convert("/pdf/compress", "a.pdf", pdf.toByteArray());
    }

    private static void convert(String api, String name, byte[] data) throws Exception {
        // blockingFirst makes the call synchronous; the returned data supplies the secret, server
        // id and base address used in the form below.
        ServiceAddressBean.Data s = ApiClient.get().getServiceAddress().blockingFirst().getData();
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("AppSecret", s.getAppSecret()).addFormDataPart("serverid", s.getServerid())
                .addFormDataPart("file_key", name + "key")
                .addFormDataPart("file", name, RequestBody.create(MediaType.get("application/octet-stream"), data)).build();
        // The response is closed unread; completion is judged by polling the library until the
        // first record gets a non-empty download URL, which relies on the newest record coming
        // first.
        ApiClient.http().newCall(new Request.Builder().url(s.getAddress() + api).post(body).build()).execute().close();
        waitFor(() -> !records().get(0).getDownloadurl().isEmpty());
    }

    /** A local pack (as ZipFileActivity makes it): the zip in the download folder and a "local" record. */
    private static void packZip() throws Exception {
        // The name mirrors what ZipFileActivity produces; the zip holds one entry, inner.txt,
        // containing "packed".
        File zip = new File(App.APP_DOWN_PATH + "ZIP压缩_b.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("inner.txt"));
            z.write("packed".getBytes());
        }
        // Registers the zip under key "zipkey" with origin "local" and its byte length as a
        // string, so the library lists it without any download.
        ApiClient.get().addFileRecord("zipkey", zip.getName(), "local", "pdf2zip", String.valueOf(zip.length()), "", "", "", "").blockingFirst();
    }

    private static List<FilesListBean.Data.FileRecord> records() {
        // Fetches page "1" with up to "20" records and the remaining filters left empty or -1.
        return ApiClient.get().getFilesList("", "1", "20", "", "", "", -1).blockingFirst().getData().getData();
    }

    private FilesListBean.Data.FileRecord item(int position) {
        // Reads the adapter's own data rather than the views, so it works for rows not yet laid
        // out.
        return (FilesListBean.Data.FileRecord) ((BaseQuickAdapter<?, ?>) rv.getAdapter()).getItem(position);
    }

    private View row(int position, int id) {
        // RecyclerView binds rows lazily, so this waits until the row at that position has a view
        // holder.
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private void openLibrary() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(App.getInstance(), MainActivity.class).putExtra("isFlies", true)).setup().get();
        rv = main.findViewById(R.id.fragment_files_rv);
    }

    /** Taps a row of the sort popup and waits for the list to come back in the new order. */
    private void sortBy(int option, String first) {
        main.findViewById(R.id.fragment_files_paixu).performClick();
        // The fragment is found by its container id so its sort popup can be reached; the options
        // live in that popup's content view, not in the activity.
        FilesFragment fragment = (FilesFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_main_files);
        RecyclerView options = fragment.getPaixuPop().getContentView().findViewById(R.id.view_paixu_rv);
        waitFor(() -> options.findViewHolderForAdapterPosition(option) != null);
        options.findViewHolderForAdapterPosition(option).itemView.performClick();
        // The wait requires exactly two records, so sortBy fits only the test that seeds two.
        waitFor(() -> rv.getAdapter().getItemCount() == 2 && first.equals(item(0).getNew_file_name()));
    }

    @Test
    public void libraryListsSortsRenamesAndOpensAnArchive() throws Exception {
        convertPdf();
        packZip();
        openLibrary();
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        sortBy(2, "a.pdf");            // by name, descending
        // In ascending order "ZIP压缩_b.zip" comes first, since uppercase 'Z' (0x5A) precedes
        // lowercase 'a' (0x61).
        sortBy(2, "ZIP压缩_b.zip");     // the same option again: ascending
        FilesListBean.Data.FileRecord pdf = item(1);
        // The local copy is named with the record's stem, then "_id_createtime", then the
        // extension; for id 5 and time 123, "a.pdf" is stored as a_5_123.pdf.
        String stem = "_" + pdf.getId() + "_" + pdf.getCreatetime() + ".pdf";
        waitFor(() -> new File(App.APP_DOWN_PATH + "a" + stem).exists());   // downloaded under the name rows look for

        row(1, R.id.item_files_list1_gaiming).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.dialog_rename_edit)).setText("renamed");
        dialog.findViewById(R.id.dialog_rename_ok).performClick();
        // Renaming updates both the record name ("renamed.pdf") and the local file, which keeps
        // the same "_id_createtime" suffix.
        waitFor(() -> "renamed.pdf".equals(item(1).getNew_file_name()) && new File(App.APP_DOWN_PATH + "renamed" + stem).exists());
        waitFor(() -> ("renamed" + stem).equals(((TextView) row(1, R.id.item_files_list1_name)).getText().toString()));
        assertTrue(records().stream().anyMatch(r -> "renamed.pdf".equals(r.getNew_file_name())));
        row(1, R.id.item_files_list1_layout).performClick();
        // Tapping the PDF row opens TbsWebviewActivity on the local renamed copy.
        Intent doc = shadowOf(main).getNextStartedActivity();
        assertEquals(TbsWebviewActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals(App.APP_DOWN_PATH + "renamed" + stem, doc.getStringExtra("path"));

        row(0, R.id.item_files_list1_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UnZipListActivity.class.getName(), next.getComponent().getClassName());
        // The zip row opens UnZipListActivity on the download path without ".zip", and inner.txt
        // has been extracted there.
        assertEquals(App.APP_DOWN_PATH + "ZIP压缩_b", next.getStringExtra("path"));
        assertTrue(new File(next.getStringExtra("path"), "inner.txt").isFile());
    }

    @Test
    public void aRowIsSharedThenDeletedWithItsLocalCopy() throws Exception {
        packZip();
        openLibrary();
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        row(0, R.id.item_files_list1_fenxiang).performClick();
        // The started intent is a wrapper whose EXTRA_INTENT holds the ACTION_SEND intent typed
        // application/zip.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        row(0, R.id.item_files_list1_delete).performClick();
        // Confirming the delete removes the server record and the local zip, and the empty view
        // becomes visible.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hint_ok).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 0);
        assertTrue(records().isEmpty());
        assertFalse(new File(App.APP_DOWN_PATH + "ZIP压缩_b.zip").exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_files_empty).getVisibility());
    }

    /** Without a sign-in the server answers the list with HTTP 401, which FilesListErrorMapper turns into code 401. */
    @Test
    public void signedOutLibraryAsksToSignInThenListsTheFiles() throws Exception {
        // The record is created while still signed in; the token is then cleared, so the library
        // first shows its sign-in prompt in the empty view.
        packZip();
        App.getInstance().setToken("");
        openLibrary();
        TextView empty = main.findViewById(R.id.fragment_files_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("登录后可查看文件库", empty.getText().toString());
        // Tapping the empty view signs in; the list then shows the one record and the empty view
        // is GONE.
        empty.performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 1 && empty.getVisibility() == View.GONE);
    }

    /** A CAD转图片 result: its row previews the picture from the server's URL. */
    @Test
    public void aServerPictureIsPreviewedAtItsOwnSize() throws Exception {
        // Posts "drawing" bytes as plan.dwg to the /cad/toimage endpoint; its result is downloaded
        // as plan_id_createtime.png.
        convert("/cad/toimage", "plan.dwg", "drawing".getBytes());
        openLibrary();
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        FilesListBean.Data.FileRecord png = item(0);
        waitFor(() -> new File(App.APP_DOWN_PATH + "plan_" + png.getId() + "_" + png.getCreatetime() + ".png").exists());
        row(0, R.id.item_files_list1_layout).performClick();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The preview dialog's content has an ImageView as its first child; the loaded bitmap is
        // expected to be 800×600, the picture's own size.
        ImageView image = (ImageView) content.getChildAt(0);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 800);
        assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }

    /** A pack kept only under the row's own local name (name_id_time.zip) shows that copy's size. */
    @Test
    public void aResultKeptUnderItsLocalNameShowsThatCopysSize() throws Exception {
        packZip();
        FilesListBean.Data.FileRecord r = records().get(0);
        // The plain zip is moved to the row's own local name "ZIP压缩_b_id_createtime.zip", so only
        // that copy exists.
        File local = new File(App.APP_DOWN_PATH + "ZIP压缩_b_" + r.getId() + "_" + r.getCreatetime() + ".zip");
        assertTrue(new File(App.APP_DOWN_PATH + "ZIP压缩_b.zip").renameTo(local));
        openLibrary();
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(local.getName(), ((TextView) row(0, R.id.item_files_list1_name)).getText().toString());
        // The row shows that local name and the size formatted by FileUtils.formatFileSize from
        // the local file's length.
        assertEquals(FileUtils.formatFileSize(local.length()), ((TextView) row(0, R.id.item_files_list1_size)).getText().toString());
    }

    /** The archive folder screen deletes a ticked folder with all it holds; back from a folder that is gone closes it. */
    @Test
    public void archiveFolderDeletesATickedFolderWholeAndBackFromAMissingOneCloses() throws Exception {
        // Builds pack/sub/inner.txt under App.APP_UNZIP_PATH, so the one list entry is a non-empty
        // folder.
        File dir = new File(App.APP_UNZIP_PATH + "pack"), sub = new File(dir, "sub");
        sub.mkdirs();
        Files.write(new File(sub, "inner.txt").toPath(), "x".getBytes());
        UnZipListActivity screen = Robolectric.buildActivity(UnZipListActivity.class,
                new Intent(App.getInstance(), UnZipListActivity.class).putExtra("path", dir.getPath())).setup().get();
        RecyclerView list = screen.findViewById(R.id.activity_un_zip_list_rv);
        screen.findViewById(R.id.activity_un_zip_list_edit).performClick();
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        CheckBox box = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_files_list1_check);
        // The box is marked pressed before the click, as a real tap would leave it, and only then
        // ticked.
        box.setPressed(true);
        box.performClick();
        screen.findViewById(R.id.activity_un_zip_list_delete).performClick();
        // Deleting the ticked folder removes it together with its contents, and the screen's item
        // list becomes empty.
        assertFalse(sub.exists());
        assertEquals(0, screen.getFileItems().size());

        UnZipListActivity missing = Robolectric.buildActivity(UnZipListActivity.class,
                new Intent(App.getInstance(), UnZipListActivity.class).putExtra("path", new File(dir, "gone/deeper").getPath())).setup().get();
        missing.onBackPressed();
        assertTrue(missing.isFinishing());
    }
}
