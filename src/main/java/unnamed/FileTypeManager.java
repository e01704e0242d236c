package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.example.yinleme.qntpys.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's table of file types: which files each tool accepts, type icons, MIME types and archive rules.
 * The extension lists are '/'-joined and are tested with a case-insensitive contains.
 */
public class FileTypeManager {
    public static final String image = "jpg/jpeg/png/bmp/gif/webp";
    public static final String video = "mp4/3gp/avi/mov/mkv/flv/wmv/m4v/webm/ts";
    public static final String yasuo = "zip/rar/7z/tar/gz";
    public static final String pdf = "pdf";
    public static final String word = "doc/docx";
    public static final String excel = "xls/xlsx";
    public static final String ppt = "ppt/pptx";
    public static final String cad = "dwg/dxf";
    public static final String txt = "txt";
    /** The FileListActivity list mode that shows only the pictures in a grid. */
    public static final int IMAGE_TYPE = 1;

    /** Server handle types whose result is a zip of pictures, opened in the picture preview, not extracted. */
    private static final List<String> IMAGE_ZIP_HANDLES = Arrays.asList(
            "pdf2jpg", "pdf2img", "pdfextractimage", "extractimage", "word2img", "ppt2img", "excel2img");
    private static final Map<String, String> MIME = new HashMap<>();

    static {
        String[] pairs = {"pdf", "application/pdf", "doc", "application/msword",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "ppt", "application/vnd.ms-powerpoint", "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "txt", "text/plain", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp", "mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska",
                "avi", "video/x-msvideo", "mov", "video/quicktime", "zip", "application/zip", "rar", "application/x-rar-compressed",
                "7z", "application/x-7z-compressed", "dwg", "image/vnd.dwg", "dxf", "image/vnd.dxf"};
        for (int i = 0; i < pairs.length; i += 2) MIME.put(pairs[i], pairs[i + 1]);
    }

    private static final FileTypeManager INSTANCE = new FileTypeManager();

    public static FileTypeManager getInstance() { return INSTANCE; }

    /**
     * The upper-case, '/'-joined name endings a tool's picker shows, by the tool type (its source format is the
     * type's prefix: pdftoimage, wordcompress, imagecompress, cadversion, ...). "filepack" packs any file ("": every
     * name matches); "fileread" takes every document; an unknown type takes PDF.
     */
    public String getEndName(String type) {
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        String list;
        if (t.equals("filepack")) list = "";
        else if (t.equals("fileread")) list = pdf + "/" + word + "/" + excel + "/" + ppt + "/" + txt;
        else if (t.equals("unzip")) list = yasuo;
        else if (t.startsWith("word")) list = word;
        else if (t.startsWith("excel")) list = excel;
        else if (t.startsWith("ppt")) list = ppt;
        else if (t.startsWith("image") || t.startsWith("img")) list = image;
        else if (t.startsWith("video")) list = video;
        else if (t.startsWith("cad")) list = cad;
        else if (t.startsWith("txt")) list = txt;
        else list = pdf;
        return list.toUpperCase(Locale.ROOT);
    }

    /** The icon of a file type (style 1 = list row, 2 = large); an unknown type gets the "unknown" icon. */
    public Drawable getFileIcon(Context context, String ext, int style) {
        return ContextCompat.getDrawable(context, iconOf(ext));
    }

    private static int iconOf(String ext) {
        if (isIn(pdf, ext)) return R.drawable.type_pdf;
        if (isIn(word, ext)) return R.drawable.type_word;
        if (isIn(excel, ext)) return R.drawable.type_excel;
        if (isIn(ppt, ext)) return R.drawable.type_ppt;
        if (isIn(image, ext)) return R.drawable.type_image;
        if (isIn(video, ext)) return R.drawable.type_video;
        if (isIn(yasuo, ext)) return R.drawable.type_zip;
        if (isIn(cad, ext)) return R.drawable.type_cad;
        if (isIn(txt, ext)) return R.drawable.type_txt;
        return R.drawable.weizhi;
    }

    /** Whether ext is one whole entry of the '/'-joined list (case-insensitive). */
    private static boolean isIn(String list, String ext) {
        return ext != null && ("/" + list + "/").contains("/" + ext.toLowerCase(Locale.ROOT) + "/");
    }

    /** Only zip archives can be extracted (FileUtils.unzipFile). */
    public boolean isUnzipUnsupported(String ext) { return !"zip".equalsIgnoreCase(ext); }

    /** Whether the document viewer (TbsWebviewActivity) opens this extension. */
    public boolean isDocumentType(String ext) {
        return isIn(pdf + "/" + word + "/" + excel + "/" + ppt + "/" + txt, ext);
    }

    /** Whether a converted zip of this server handle type is extracted and browsed (not a zip of pictures). */
    public boolean isArchiveHandleType(String handleType) {
        return handleType != null && !IMAGE_ZIP_HANDLES.contains(handleType);
    }

    /** Whether a tool title is one whose result is pictures (e.g. "PDF转图片", "PDF提取图片"). */
    public boolean isImageTitle(String title) {
        return title != null && (title.contains("转图片") || title.contains("提取图片"));
    }

    /** Whether a tool title is the extraction tool ("解压文件"). */
    public boolean isUnzipTitle(String title) { return title != null && title.contains("解压"); }

    public String getMimeType(String fileName) {
        String type = MIME.get(FileUtils.getFileType(fileName).toLowerCase(Locale.ROOT));
        return type != null ? type : "*/*";
    }
}
