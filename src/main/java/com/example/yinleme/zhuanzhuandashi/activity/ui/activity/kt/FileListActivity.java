/*
 * Scans shared storage on a worker thread for files whose names end in the tool's extensions,
 * sorts them newest first and hands them to FileListAdapter through a list the activity owns. The
 * adapter receives this activity and uses its public methods and getters for the modes, tick
 * count, usage count and password prompts. For a PDF, prepareFile must succeed before startDecode
 * or openWithPassword run, because it records the opened path and password they use. convertFiles
 * and openWithPassword either return a result to the caller or start the next screen, and then
 * always finish this one. The usage count is fetched only for a signed-in user.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SDCardUtils;
import com.example.yinleme.qntpys.R;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity;
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean;
import com.google.gson.Gson;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import unnamed.ApiClient;
import unnamed.FilePresenter;
import unnamed.FileTypeManager;
import unnamed.TaskExecutor;
import unnamed.ToastUtil;

/**
 * The per-tool local file picker: lists this phone's files of the tool's "type" (FileTypeManager's name endings),
 * pictures in a grid and other files in rows; FileListAdapter routes a tapped file by type. Modes the callers pass:
 * "isMerge" (the pick goes back to the caller, or with "isFrish" on to the merge screen), "isSelect" /
 * "isMultiSelect" (tick files, at most "maxCount"; "确定" sends them on).
 */
public final class FileListActivity extends BaseActivity<FilePresenter> {
    /**
     * Passed to the adapter by reference and filled once, on the UI thread, after the scan. A
     * bean's isCheck flag marks it as ticked.
     */
    private final List<FileInForBean> list = new ArrayList<>();
    private String title = "";
    private String type = "";
    private boolean pickMode;
    /**
     * Read from the "isFrish" extra. With pickMode it sends the pick on to a merge screen instead
     * of returning it to the caller.
     */
    private boolean mergeMode;
    private boolean selectMode;
    private boolean multiSelect;
    /**
     * Defaults to 9 when the caller passes no "maxCount".
     */
    private int maxSelectCount;
    /**
     * IMAGE_TYPE for the picture grid, 0 for every other list.
     */
    private int fileCategory;
    /** Uses left (App.fileLimitNum less the server's count, as FindVideoActivity); -1 until fetchUsageCount succeeds. */
    private int remainingCount = -1;
    /** The PDF that prepareFile last opened, and its password, for startDecode. */
    private String openedPath;
    private String openedPassword;
    private AlertDialog pwdDialog;
    private AlertDialog noPwdDialog;

    @Override
    public FilePresenter createPresenter() {
        return new FilePresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        type = String.valueOf(getIntent().getStringExtra("type"));
        title = String.valueOf(getIntent().getStringExtra("title"));
        // File merge ("isFileMerge") ticks several files and sends their paths on, as a pick.
        boolean fileMerge = getIntent().getBooleanExtra("isFileMerge", false);
        // MainActivity's "文件合并" row sets isFileMerge and isFrish, so pickMode, mergeMode and
        // multiSelect are all true, and convertFiles sends the ticked paths to MergeFileActivity.
        pickMode = getIntent().getBooleanExtra("isMerge", false) || fileMerge;
        mergeMode = getIntent().getBooleanExtra("isFrish", false);
        selectMode = getIntent().getBooleanExtra("isSelect", false);
        multiSelect = getIntent().getBooleanExtra("isMultiSelect", false) || fileMerge;
        maxSelectCount = getIntent().getIntExtra("maxCount", 9);
        ((TextView) findViewById(R.id.activity_file_list_title)).setText(title);
        findViewById(R.id.activity_file_list_back).setOnClickListener(v -> finish());
        String endNames = FileTypeManager.getInstance().getEndName(type);
        // The grid is used only when the tool's endings equal the uppercased image set exactly.
        boolean grid = endNames.equals(FileTypeManager.image.toUpperCase(Locale.ROOT));
        fileCategory = grid ? FileTypeManager.IMAGE_TYPE : 0;
        RecyclerView rv = findViewById(R.id.activity_file_list_rv);
        rv.setLayoutManager(grid ? new GridLayoutManager(this, 3) : new LinearLayoutManager(this));
        FileListAdapter adapter = new FileListAdapter(grid ? R.layout.item_files_list4 : R.layout.item_files_list3, list, this);
        rv.setAdapter(adapter);
        // The tick bar appears in either select mode; in every other mode a tap routes a single
        // file.
        findViewById(R.id.activity_file_list_select_layout).setVisibility(selectMode || multiSelect ? View.VISIBLE : View.GONE);
        findViewById(R.id.activity_file_list_ok).setOnClickListener(v -> convertFiles(checkedFiles()));
        // Starts the counter at "已选择0个文件" before any file is ticked.
        updateSelectionUi(0);
        showLoading();
        // Endings are separated by '/', so "PDF" gives ["PDF"]. An empty string gives no endings,
        // which matches every file (see matches).
        String[] ends = endNames.isEmpty() ? new String[0] : endNames.split("/");
        String root = SDCardUtils.getSDCardPathByEnvironment();
        // The scan runs off the main thread; results are added to list only on the UI thread,
        // where the adapter reads it.
        TaskExecutor.getInstance().execute(() -> {
            List<FileInForBean> found = new ArrayList<>();
            scan(new File(root), ends, found);
            // Compares b before a on lastModified, so the newest file comes first.
            Collections.sort(found, (a, b) -> Long.compare(b.getTime(), a.getTime()));
            runOnUiThread(() -> {
                dismissLoading();
                list.addAll(found);
                adapter.notifyDataSetChanged();
                findViewById(R.id.activity_file_list_nofile).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
        // Skipped when there is no token; remainingCount then stays -1.
        if (!App.getInstance().getToken().isEmpty()) {
            fetchUsageCount();
        }
    }

    /**
     * Visits every subfolder depth-first and skips any file or folder whose name starts with '.'.
     * A folder that listFiles cannot read returns null and is skipped. origin records the parent
     * folder's name.
     */
    private static void scan(File dir, String[] ends, List<FileInForBean> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file, ends, found);
            } else if (matches(name.toUpperCase(Locale.ROOT), ends)) {
                FileInForBean bean = new FileInForBean();
                bean.setPath(file.getAbsolutePath());
                bean.setName(name);
                bean.setTime(file.lastModified());
                bean.setSize(file.length());
                bean.setOrigin(dir.getName());
                found.add(bean);
            }
        }
    }

    /**
     * A dot is required before the ending, so "A.PDF" matches "PDF" and "APDF" does not. An empty
     * endings array matches every name.
     */
    private static boolean matches(String upperName, String[] ends) {
        for (String end : ends) {
            if (upperName.endsWith("." + end)) {
                return true;
            }
        }
        return ends.length == 0;
    }

    /** As FindVideoActivity: the uses left are the member's file limit less the count the server reports. */
    public void fetchUsageCount() {
        // For example, fileLimitNum 10 with the server reporting 3 gives 7. When the code is not
        // 1, the server's message is shown and remainingCount keeps its value.
        ApiClient.get().getFileCount(App.getInstance().userId, "0", "0", "1", "1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bean -> {
                    if (bean.getCode() == 1) {
                        remainingCount = App.fileLimitNum - bean.getData();
                    } else {
                        ToastUtil.show(bean.getMsg());
                    }
                }, e -> ToastUtil.show("状态异常"));
    }

    /**
     * Opens the PDF with the password; an encrypted one that the password does not open throws (its message says
     * "password"). Fills the bean's page count and remembers the file for startDecode.
     */
    public static void prepareFile(FileListActivity activity, String path, String password, FileInForBean bean) throws IOException {
        // A null password opens the file with no password bytes. A failed open throws before any
        // field is set, so openedPath still names the previously opened file.
        PdfReader reader = new PdfReader(path, password == null ? null : password.getBytes(StandardCharsets.UTF_8));
        if (bean != null) {
            // bean may be null when the caller only needs the password check.
            bean.setNumber(reader.getNumberOfPages());
        }
        reader.close();
        // Set only after the reader opened and closed without error; startDecode relies on these
        // two fields.
        activity.openedPath = path;
        activity.openedPassword = password;
    }

    /**
     * pdfdecode on this screen: a PDF that opened without a password has none to remove; otherwise a copy without the
     * password goes to the download folder and on to the result screen.
     */
    public void startDecode() {
        // An empty or null password means the PDF opened without one, so there is nothing to
        // remove.
        if (openedPassword == null || openedPassword.isEmpty()) {
            showNoPwdDialog();
            return;
        }
        // The output goes to the download folder as "解密_" plus the original name; FileOutputStream
        // overwrites an existing file of that name.
        File out = new File(App.APP_DOWN_PATH, "解密_" + new File(openedPath).getName());
        try {
            PdfReader reader = new PdfReader(openedPath, openedPassword.getBytes(StandardCharsets.UTF_8));
            // Any failure while opening or writing shows "解密失败!" and keeps this screen open.
            new PdfStamper(reader, new FileOutputStream(out)).close();
        } catch (Exception e) {
            ToastUtil.show("解密失败!");
            return;
        }
        Intent intent = new Intent(this, ConvertSuccessActivity.class);
        intent.putExtra("path", out.getAbsolutePath());
        intent.putExtra("title", title);
        // The result screen gets empty down and filekey extras, and the local output path.
        intent.putExtra("down", "");
        intent.putExtra("filekey", "");
        intent.putExtra("type", type);
        startActivity(intent);
        // Closing the picker means Back from the result screen does not return here.
        finish();
    }

    /** Asks for an encrypted PDF's password; a wrong one shows the hint, the right one sends the file on with it. */
    public void showPasswordDialog(FileInForBean bean) {
        // The dialog is created once and reused. Its content is set again on each show, so the
        // listeners below capture this call's bean.
        if (pwdDialog == null) {
            pwdDialog = new AlertDialog.Builder(this).create();
        }
        pwdDialog.show();
        Window window = pwdDialog.getWindow();
        window.setContentView(R.layout.dialog_pwd_edit);
        window.setBackgroundDrawableResource(R.color.transparency);
        // Clearing these flags lets the dialog's EditText take focus and bring up the soft
        // keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        EditText edit = window.findViewById(R.id.dialog_pwd_edit_edit);
        ImageView eye = window.findViewById(R.id.dialog_pwd_edit_image);
        TextView hint = window.findViewById(R.id.dialog_pwd_edit_hint);
        eye.setOnClickListener(v -> {
            // Toggles visibility: masked text becomes plain with the open-eye icon, and the
            // reverse. The cursor is moved to the end because changing the transformation moves
            // it.
            boolean hidden = edit.getTransformationMethod() instanceof PasswordTransformationMethod;
            edit.setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            eye.setImageResource(hidden ? R.drawable.open_eye : R.drawable.close_eye);
            edit.setSelection(edit.length());
        });
        window.findViewById(R.id.dialog_pwd_edit_cancel).setOnClickListener(v -> pwdDialog.dismiss());
        window.findViewById(R.id.dialog_pwd_edit_ok).setOnClickListener(v -> {
            String pwd = edit.getText().toString();
            if (pwd.isEmpty()) {
                ToastUtil.show("请输入密码!");
                return;
            }
            try {
                prepareFile(this, bean.getPath(), pwd, bean);
            } catch (Exception e) {
                // Only an error whose message contains "password" shows the hint. Any other
                // failure keeps the dialog open without a message.
                if (String.valueOf(e.getMessage()).contains("password")) {
                    hint.setVisibility(View.VISIBLE);
                }
                return;
            }
            pwdDialog.dismiss();
            // prepareFile has just recorded this file and password, which startDecode needs on the
            // pdfdecode route.
            openWithPassword(bean, pwd);
        });
    }

    /** The routes of FileListAdapter for a PDF, with the typed password (merge screens read it as "pwd"). */
    private void openWithPassword(FileInForBean bean, String pwd) {
        Intent intent;
        // In a pick, mergeMode starts PdfMergeActivity; otherwise the path and password go back to
        // the caller as the result.
        if (pickMode) {
            intent = mergeMode ? new Intent(this, PdfMergeActivity.class) : new Intent();
            intent.putExtra("type", type);
            intent.putExtra("title", title);
            intent.putExtra("path", bean.getPath());
            intent.putExtra("pwd", pwd);
            if (mergeMode) {
                startActivity(intent);
            } else {
                setResult(RESULT_OK, intent);
            }
            finish();
            return;
        }
        if ("pdfdecode".equals(type)) {
            startDecode();
            return;
        }
        // Splitting needs at least two pages. A one-page file is refused; -1, meaning the page
        // count is unknown, is let through.
        if ("pdfsplit".equals(type) && bean.getNumber() < 2 && bean.getNumber() > -1) {
            ToastUtil.show("文档页数少于2页,不能进行拆分！");
            return;
        }
        if ("fileread".equals(type)) {
            intent = new Intent(this, TbsWebviewActivity.class);
            intent.putExtra("path", bean.getPath());
        } else {
            // Any PDF type not listed below, such as "pdftoword", opens PdfToWordActivity.
            Class<?> target = PdfToWordActivity.class;
            if (type.equals("pdftoimage") || type.equals("pdfgetimage") || type.equals("pdfrotate")) {
                target = PdfToImageActivity.class;
            } else if (type.equals("pdfcompress")) {
                target = PdfCompressActivity.class;
            } else if (type.equals("pdfsplit")) {
                target = PdfSplitActivity.class;
            } else if (type.equals("pdfsign")) {
                target = PdfSignActivity.class;
            }
            intent = new Intent(this, target);
            intent.putExtra("data", new Gson().toJson(bean));
            intent.putExtra("type", type);
        }
        // Target screens read the password as "password"; the pick route above uses "pwd" instead.
        intent.putExtra("password", pwd);
        intent.putExtra("title", title);
        startActivity(intent);
        finish();
    }

    /** The notice for pdfdecode when the PDF has no password to remove. */
    public void showNoPwdDialog() {
        if (noPwdDialog == null) {
            noPwdDialog = new AlertDialog.Builder(this).create();
        }
        noPwdDialog.show();
        Window window = noPwdDialog.getWindow();
        window.setContentView(R.layout.dialog_no_pwd_hint);
        window.setBackgroundDrawableResource(R.color.transparency);
        window.findViewById(R.id.dialog_no_pwd_hint_cancel).setOnClickListener(v -> noPwdDialog.dismiss());
    }

    /**
     * Keeps list order, so the ticked files come newest first.
     */
    private List<FileInForBean> checkedFiles() {
        List<FileInForBean> checked = new ArrayList<>();
        for (FileInForBean bean : list) {
            if (bean.isCheck()) {
                checked.add(bean);
            }
        }
        return checked;
    }

    /**
     * Sends the ticked files on: a pick goes back (or to MergeFileActivity) as a JSON list of paths, "filepack" to
     * ZipFileActivity, one picture of "imagecompress" to PdfCompressActivity, other tools to the batch screen.
     */
    public void convertFiles(List<FileInForBean> chosen) {
        if (chosen.isEmpty()) {
            ToastUtil.show("请选择文件!");
            return;
        }
        Intent intent;
        if (pickMode) {
            // A pick sends only the paths, as a JSON array of strings, with an empty "pwd".
            List<String> paths = new ArrayList<>();
            for (FileInForBean bean : chosen) {
                paths.add(bean.getPath());
            }
            intent = mergeMode ? new Intent(this, MergeFileActivity.class) : new Intent();
            intent.putExtra("path", new Gson().toJson(paths));
            intent.putExtra("pwd", "");
        } else if ("imagecompress".equals(type) && chosen.size() == 1) {
            intent = new Intent(this, PdfCompressActivity.class);
            intent.putExtra("data", new Gson().toJson(chosen.get(0)));
            intent.putExtra("password", "");
        } else if (!"filepack".equals(type) && chosen.size() > 1 && !"1".equals(App.isVip)) {
            showVipDialog(type);
            return;
        } else {
            // "filepack" goes to ZipFileActivity and every other tool to PiLiangActivity, each
            // with the full beans as JSON.
            intent = new Intent(this, "filepack".equals(type) ? ZipFileActivity.class : PiLiangActivity.class);
            intent.putExtra("data", new Gson().toJson(chosen));
        }
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        // Only a pick without a merge screen returns its result to the caller.
        if (pickMode && !mergeMode) {
            setResult(RESULT_OK, intent);
        } else {
            startActivity(intent);
        }
        finish();
    }

    public void updateSelectionUi(int count) {
        ((TextView) findViewById(R.id.activity_file_list_select_count)).setText("已选择" + count + "个文件");
    }

    /**
     * Recounted from list on each call, so the count always matches the current ticks.
     */
    public int getSelectedCount() {
        return checkedFiles().size();
    }

    /**
     * Compares only against ticked files, by exact, case-sensitive name.
     */
    public boolean hasSameNameFile(String name) {
        for (FileInForBean bean : checkedFiles()) {
            if (name.equals(bean.getName())) {
                return true;
            }
        }
        return false;
    }

    public String getPageTitle() {
        return title;
    }

    public String getOperationType() {
        return type;
    }

    public boolean isPickMode() {
        return pickMode;
    }

    public boolean isMergeMode() {
        return mergeMode;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public int getMaxSelectCount() {
        return maxSelectCount;
    }

    public int getFileCategory() {
        return fileCategory;
    }

    /**
     * -1 means the count is not known yet: the user is not signed in, or the fetch failed.
     */
    public int getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(int remainingCount) {
        this.remainingCount = remainingCount;
    }
}
