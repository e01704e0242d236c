package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.RadioButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.AppUtils;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.bean.PathBean;
import com.example.yinleme.zhuanzhuandashi.bean.VideoFileBean;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The app's file helpers (names, sizes, folders, opening, unzipping) and a few device checks. */
public class FileUtils {
    private static final HanyuPinyinOutputFormat PINYIN = new HanyuPinyinOutputFormat();

    static {
        PINYIN.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        PINYIN.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /** Each Chinese character becomes its (first) pinyin; other characters stay as they are. Never null. */
    public static String getPinyin(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            String[] py = null;
            try {
                if (Character.toString(c).matches("[\\u4E00-\\u9FA5]")) py = PinyinHelper.toHanyuPinyinStringArray(c, PINYIN);
            } catch (Exception ignored) {
            }
            if (py != null && py.length > 0) sb.append(py[0]); else sb.append(c);
        }
        return sb.toString();
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The extension of a name or path without the dot, case kept ("a/b.Pdf" -> "Pdf"). A name without a dot
     * gives the name itself (never "", which every type list would contain); null gives "".
     */
    public static String getFileType(String nameOrPath) {
        if (nameOrPath == null) return "";
        String name = nameOrPath.substring(nameOrPath.lastIndexOf('/') + 1);
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** Size text such as "512B", "3.4K", "12.3M", "1.1G" (also passed to ffmpeg's -fs, so no "B" after K/M/G). */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
        if (size < 1024) return size + "B";
        if (size < 1024L * 1024) return df.format(size / 1024.0) + "K";
        if (size < 1024L * 1024 * 1024) return df.format(size / 1048576.0) + "M";
        return df.format(size / 1073741824.0) + "G";
    }

    /**
     * The breadcrumb of a folder: one segment per folder from the extraction root (App.APP_UNZIP_PATH) down to
     * the folder itself, which is the last segment. A folder outside the root gets segments from "/".
     * Trailing '/' or not, the result is the same.
     */
    public static List<PathBean> getPathList(String folderPath) {
        List<PathBean> list = new ArrayList<>();
        if (folderPath == null) return list;
        String path = new File(folderPath).getAbsolutePath();
        String root = App.APP_UNZIP_PATH == null ? "" : App.APP_UNZIP_PATH.replaceAll("/+$", "");
        String start;
        if (!root.isEmpty() && (path.equals(root) || path.startsWith(root + "/"))) {
            start = root;
            list.add(new PathBean(new File(root).getName(), root));
        } else {
            start = "";
        }
        String rest = path.substring(start.length());
        StringBuilder cur = new StringBuilder(start);
        for (String part : rest.split("/")) {
            if (part.isEmpty()) continue;
            cur.append('/').append(part);
            list.add(new PathBean(part, cur.toString()));
        }
        return list;
    }

    /** Opens a file in another app (ACTION_VIEW through the app's FileProvider, typed by its extension). */
    public static void openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
        intent.setDataAndType(uri, FileTypeManager.getInstance().getMimeType(file.getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show("没有可以打开该文件的应用!");
        }
    }

    public static void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        ToastUtil.show("复制成功!");
    }

    /** A name like fileName that no file in dir has yet: "a.pdf", else "a(1).pdf", "a(2).pdf", ... */
    public static String checkName(String fileName, String dir) {
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName, ext = dot > 0 ? fileName.substring(dot) : "";
        String name = fileName;
        for (int i = 1; new File(dir, name).exists(); i++) name = base + "(" + i + ")" + ext;
        return name;
    }

    /** The full path of a free name under dir (see checkName). */
    public static String getNewPath(String dir, String name) {
        return (dir.endsWith("/") ? dir : dir + "/") + checkName(name, dir);
    }

    public static void createDir(String path) { new File(path).mkdirs(); }

    public static String getDeviceInfo() {
        return Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /** len random digits. */
    public static String getRandomCode(int len) {
        Random r = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(r.nextInt(10));
        return sb.toString();
    }

    public static String getTimeString() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
    }

    public static String getVersionName() { return AppUtils.getAppVersionName(); }

    /** Decodes an image file: full size, or (fullSize false) scaled down to at most 1080 px a side. */
    public static Bitmap getBitmap(String path, boolean fullSize) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        if (!fullSize) {
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            o.inSampleSize = 1;
            while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 1080) o.inSampleSize *= 2;
            o.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(path, o);
    }

    /** A copy of the bitmap with every pixel of colour from turned into colour to. */
    public static Bitmap replaceBitmapColor(Bitmap bitmap, int from, int to) {
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth(), h = out.getHeight();
        int[] px = new int[w * h];
        out.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) if (px[i] == from) px[i] = to;
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /** Shows the brand icon on the left of a pay-method radio and its selection mark on the right. */
    public static void applyRadioIcon(RadioButton button, Drawable left, Drawable right) {
        for (Drawable d : new Drawable[]{left, right}) {
            if (d != null) d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        }
        button.setCompoundDrawables(left, null, right, null);
    }

    public static boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isWechatInstalled() { return App.getInstance().getWxApi().isWXAppInstalled(); }

    public static boolean isWechatPaySupported() {
        return App.getInstance().getWxApi().getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;
    }

    /** Asks for permissions with App.permissionRequestCode, showing why while the system prompt is up. */
    public static void requestPermissions(Activity activity, String[] permissions) {
        requestPermissions(activity, permissions, App.permissionRequestCode);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        PermissionManager.getInstance().show(activity, "为了读取和保存您的文件，请允许访问存储和图片。");
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** The videos the media store knows of (blocking; run it off the main thread). */
    public static List<VideoFileBean> getVideoFile() {
        List<VideoFileBean> list = new ArrayList<>();
        String[] cols = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE};
        try (Cursor c = App.getInstance().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                cols, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC")) {
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                if (path == null || !new File(path).exists()) continue;
                VideoFileBean bean = new VideoFileBean();
                bean.setPath(path);
                bean.setFileName(c.getString(1) != null ? c.getString(1) : new File(path).getName());
                bean.setModifiedTime(c.getLong(2) * 1000);
                bean.setSize(c.getLong(3));
                list.add(bean);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /** Extracts a zip into destDir (names in UTF-8, or GBK when the zip does not flag UTF-8). Throws on failure. */
    public static void unzipFile(File zip, String destDir) throws IOException {
        unzip(zip, destDir, Charset.forName("GBK"));
    }

    /** The same for API < 24, where names are read as UTF-8 only. */
    public static void unzipFileLegacy(File zip, String destDir) throws IOException {
        unzip(zip, destDir, Charset.forName("UTF-8"));
    }

    private static void unzip(File zip, String destDir, Charset charset) throws IOException {
        File dest = new File(destDir);
        dest.mkdirs();
        String destPath = dest.getCanonicalPath() + File.separator;
        try (InputStream in = new FileInputStream(zip); ZipInputStream zin = new ZipInputStream(in, charset)) {
            byte[] buf = new byte[8192];
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                File out = new File(dest, e.getName());
                if (!out.getCanonicalPath().startsWith(destPath)) throw new IOException("Bad zip entry: " + e.getName());
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    for (int n; (n = zin.read(buf)) > 0; ) os.write(buf, 0, n);
                }
            }
        }
    }

    /** The folder of signed-image results ("imagesign"), ending in '/'. */
    public static String getImageSignDir() {
        File dir = new File(App.rootPath, "sign");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** The public picture folder results are saved to, ending in '/'. */
    public static String getSaveImagePath() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "zhuanzhuandashi");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
