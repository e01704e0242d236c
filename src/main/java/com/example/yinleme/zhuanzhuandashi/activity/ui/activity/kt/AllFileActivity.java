/*
 * A file picker screen that lists the folders under the SDCardUtils external storage path,
 * together with the files whose names match the end names FileTypeManager gives for the intent's
 * type, and hands a chosen file to a follow-up screen or back to the caller. onCreate reads the
 * type, title and merge flags from the intent, lists the starting folder and builds an adapter
 * whose row clicks either open a folder or check size caps and route the file by type. Folder
 * clicks, the back arrow and the back key all refresh the same shared state: currentPath,
 * rootFile, allFiles and the filtered, pinyin-sorted files list given to the adapter. PDFs are
 * probed through openPdf with an empty password, and an exception mentioning a password opens a
 * dialog whose OK button repeats the probe with the typed text before routing. Going back from the
 * starting folder closes the screen.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.yinleme.qntpys.R;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity;
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean;
import com.example.yinleme.zhuanzhuandashi.widget.MyRecyclerViewDivider;
import com.blankj.utilcode.util.SDCardUtils;
import com.google.gson.Gson;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import unnamed.DensityUtils;
import unnamed.FilePresenter;
import unnamed.FileSizeUtil;
import unnamed.FileTypeManager;
import unnamed.FileUtils;
import unnamed.ImageLoader;
import unnamed.ToastUtil;

/**
 * Its state sits in public mutable fields that the static helpers and the anonymous adapter read
 * and write, either directly or through the getters and setters at the end, so each entry point
 * works on the same folder, list and dialog objects.
 */
public final class AllFileActivity extends BaseActivity<FilePresenter> {
    /**
     * Drawable wrapping eyeBitmap. applyPasswordVisibility rebuilds it on each eye tap, the eye
     * icon then shows it, and its callback is cleared when the password dialog is dismissed.
     */
    public BitmapDrawable eyeDrawable;
    /**
     * Hint dialog for showNoPwdDialog. It is created on first use and reused after that, so its
     * window content is set again on every show.
     */
    public AlertDialog noPwdDialog;
    /**
     * Password dialog. showPwdDialog builds it once and reuses it for later files, and both
     * submitPassword and the cancel button dismiss it.
     */
    public AlertDialog pwdDialog;
    /**
     * Bitmap decoded by the latest applyPasswordVisibility call. releasePwdEyeBitmap recycles it
     * and sets this field back to null when the password dialog closes.
     */
    public Bitmap eyeBitmap;
    /**
     * Folder whose listing is shown. Its absolute path is compared with the SD card path to decide
     * whether back closes the screen, and its parent is where a back step goes.
     */
    public File rootFile;
    /**
     * Set from the isMerge extra. When true, a chosen PDF is probed and then either sent to
     * PdfMergeActivity or returned as a result, before any type-based routing is tried.
     */
    public boolean merge;
    /**
     * Set from the isFileMerge extra. The click handler checks it before merge, so with both flags
     * set the file takes the MergeFileActivity route as a JSON list holding one path.
     */
    public boolean fileMerge;
    /**
     * Starts false and is flipped after each eye tap. While false, the next tap shows the password
     * as plain text with the open eye; while true, it masks the text again. It is not reset
     * between dialogs, so a reused dialog continues where the last one stopped.
     */
    public boolean passwordHidden;
    /**
     * Set from the isFrish extra. True starts the merge screen for this pick; false returns the
     * pick to the calling activity with RESULT_OK.
     */
    public boolean firstPick;
    /**
     * Cache for findCachedViewById, keyed by view id. Entries stay for the life of the activity.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    /**
     * Raw, unfiltered listing of rootFile, replaced on every folder change.
     */
    public List<File> allFiles = new ArrayList<>();
    /**
     * Filtered, sorted entries shown by the adapter. onCreate hands this same list object to the
     * adapter; later folder changes replace the field and pass the new list through setNewData.
     */
    public List<File> files = new ArrayList<>();
    /**
     * Absolute path of the listed folder, mirrored in the path TextView.
     */
    public String currentPath = "";
    /**
     * Title extra. It is forwarded to the next screen and matched against five titles that lift
     * the size caps. A missing extra becomes the text "null" through String.valueOf.
     */
    public String title = "";
    /**
     * Type extra. It selects the end names used by filterFiles and the screen a chosen file goes
     * to. As with title, a missing extra is stored as "null".
     */
    public String type = "";
    /**
     * Built in onCreate and null before that, which is why the back handlers check it before
     * calling setNewData.
     */
    public BaseQuickAdapter<File, BaseViewHolder> adapter;
    /**
     * A MessageHandler, which ignores every message; onDestroy clears its queue.
     */
    public final Handler handler = new MessageHandler();

    /**
     * Cancel button action of the hint dialog. It does nothing if the dialog was never created.
     */
    public static final void dismissNoPwdDialog(AllFileActivity activity, View view) {
        Dialog dialog = activity.noPwdDialog;
        if (dialog != null) {
            dialog.dismiss();
        }

    }

    /**
     * Eye button action in the password dialog. The flag's value before the change picks the mode:
     * false gives plain text with the open eye, true gives masked text with the closed eye. The
     * flag is flipped only after both the icon and the transformation are applied.
     */
    public static final void togglePasswordVisibility(AllFileActivity activity, EditText text, ImageView eyeView, View clickView) {
        if (!activity.passwordHidden) {
            TransformationMethod method =
                    HideReturnsTransformationMethod.getInstance();
            activity.applyPasswordVisibility(R.drawable.open_eye, method, text);
        } else {
            TransformationMethod method =
                    PasswordTransformationMethod.getInstance();
            activity.applyPasswordVisibility(R.drawable.close_eye, method, text);
        }

        // Puts the cursor back at the end of the typed text after the transformation switch.
        text.setSelection(text.getText().length());
        // Uses the drawable that applyPasswordVisibility has just built, so it must come after
        // that call.
        eyeView.setImageDrawable(activity.eyeDrawable);
        // Flipped last, so the branch above was chosen from the old value.
        activity.passwordHidden = !activity.passwordHidden;

    }

    /**
     * Cancel button action of the password dialog. Dismissing also fires the dismiss listener that
     * releases the eye bitmap.
     */
    public static final void dismissPwdDialog(AllFileActivity activity, View view) {
        Dialog dialog = activity.pwdDialog;
        if (dialog != null) {
            dialog.dismiss();
        }

    }

    /**
     * Dismiss listener of the password dialog. It acts only when an eye bitmap exists and has not
     * been recycled: it detaches the drawable's callback, recycles the bitmap, clears the field
     * and removes the image from the eye view.
     */
    public static final void releasePwdEyeBitmap(AllFileActivity activity, ImageView eyeView, DialogInterface dialog) {
        Boolean isRecycled = null;
        if (activity.eyeBitmap != null) {
            Bitmap eyeBitmap = activity.eyeBitmap;
            if (eyeBitmap != null) {
                isRecycled = eyeBitmap.isRecycled();
            }
            if (!isRecycled) {
                Drawable eyeDrawable = activity.eyeDrawable;
                if (eyeDrawable != null) {
                    eyeDrawable.setCallback(null);
                }

                Bitmap bitmap = activity.eyeBitmap;
                if (bitmap != null) {
                    bitmap.recycle();
                }

                // Clearing the field makes a later dismiss skip this block.
                activity.eyeBitmap = null;
                // Removed so that the ImageView no longer draws a recycled bitmap.
                eyeView.setImageDrawable(null);
            }
        }

    }

    /**
     * OK button action of the password dialog. An empty field only shows a toast. Otherwise the
     * typed password is tested with openPdf. A failure whose message mentions a password reveals
     * hintView and leaves the dialog up; any other failure is ignored. On success the file is
     * routed in this order: merge, then fileread, then the three image types, then compress, split
     * and sign. Every type not listed, pdfdecode among them, goes to PdfToWordActivity.
     */
    public static final void submitPassword(EditText text, AllFileActivity activity, FileInForBean bean, TextView hintView, View clickView) {
        // Length zero is the only input rejected here; a password made of spaces is tried.
        boolean empty = text.getText().toString().length() == 0;
        if (empty) {
            // Only a toast is shown; the dialog stays open for another try.
            ToastUtil.show("请输入密码!");
        } else {
            try {
                // Throws before any routing when the password is wrong, so no screen starts and
                // the activity stays.
                activity.openPdf(bean.getPath(), text.getText().toString());
                // Merge takes priority over type. Here the password travels under the key pwd,
                // while the other screens receive it under password.
                if (activity.merge) {
                    if (activity.firstPick) {
                        Intent intent = new Intent(activity, PdfMergeActivity.class);
                        intent.putExtra("type", activity.type);
                        intent.putExtra("title", activity.title);
                        intent.putExtra("path", bean.getPath());
                        intent.putExtra("pwd", text.getText().toString());
                        activity.startActivity(intent);
                    } else {
                        // Result for the activity that started this picker; the finish call below
                        // delivers it.
                        Intent intent = new Intent();
                        intent.putExtra("path", bean.getPath());
                        intent.putExtra("pwd", text.getText().toString());
                        activity.setResult(RESULT_OK, intent);
                    }
                } else if (Objects.equals(activity.type, "fileread")) {
                    Intent intent = new Intent(activity, TbsWebviewActivity.class);
                    intent.putExtra("path", bean.getPath());
                    intent.putExtra("password", text.getText().toString());
                    intent.putExtra("title", activity.title);
                    activity.startActivity(intent);
                } else if (!Objects.equals(activity.type, "pdftoimage") && !Objects.equals(activity.type, "pdfgetimage") && !Objects.equals(activity.type, "pdfrotate")) {
                    if (Objects.equals(activity.type, "pdfcompress")) {
                        Intent intent = new Intent(activity, PdfCompressActivity.class);
                        // The chosen file goes to the target screen as Gson JSON of the
                        // FileInForBean under the key data, alongside the password.
                        intent.putExtra("data", (new Gson()).toJson(bean));
                        intent.putExtra("password", text.getText().toString());
                        intent.putExtra("type", activity.type);
                        intent.putExtra("title", activity.title);
                        activity.startActivity(intent);
                    } else if (Objects.equals(activity.type, "pdfsplit")) {
                        Intent intent = new Intent(activity, PdfSplitActivity.class);
                        intent.putExtra("data", (new Gson()).toJson(bean));
                        intent.putExtra("password", text.getText().toString());
                        intent.putExtra("type", activity.type);
                        intent.putExtra("title", activity.title);
                        activity.startActivity(intent);
                    } else if (Objects.equals(activity.type, "pdfsign")) {
                        Intent intent = new Intent(activity, PdfSignActivity.class);
                        intent.putExtra("data", (new Gson()).toJson(bean));
                        intent.putExtra("password", text.getText().toString());
                        intent.putExtra("title", activity.title);
                        intent.putExtra("type", activity.type);
                        activity.startActivity(intent);
                    } else {
                        // Default target for every type not matched above.
                        Intent intent = new Intent(activity, PdfToWordActivity.class);
                        intent.putExtra("data", (new Gson()).toJson(bean));
                        intent.putExtra("password", text.getText().toString());
                        intent.putExtra("type", activity.type);
                        intent.putExtra("title", activity.title);
                        activity.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(activity, PdfToImageActivity.class);
                    intent.putExtra("data", (new Gson()).toJson(bean));
                    intent.putExtra("type", activity.type);
                    intent.putExtra("password", text.getText().toString());
                    intent.putExtra("title", activity.title);
                    activity.startActivity(intent);
                }

                // finish runs before the dialog is dismissed. Dismissing still fires the listener
                // that recycles the eye bitmap.
                activity.finish();
                Dialog dialog = activity.pwdDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                // Matching is on message text only, so an exception without "password" in its
                // message leaves no visible sign. String.valueOf turns a null message into "null",
                // so contains never receives null.
                if (String.valueOf(e.getMessage()).contains("password")) {
                    // The hint stays visible for later attempts in this showing, because nothing
                    // here hides it again.
                    hintView.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Keeps every folder, and each file whose upper-cased name contains one of the "/"-separated
     * end names for the current type. For example, with end names PDF/DOC the file report.pdf
     * becomes REPORT.PDF, contains PDF and is kept, while notes.txt matches neither and is
     * dropped. The test is contains, not endsWith, so PDF_LIST.TXT also passes. Input order is
     * preserved, and an empty list gives an empty result.
     */
    public final List<File> filterFiles(List<File> list) {
        List<File> result = new ArrayList<>();
        Iterator iterator = list.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            Object item = iterator.next();
            int nextIndex = index + 1;
            // Guards the counter against int overflow; the counter is not used for anything else.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            File file = (File) item;
            if (!file.isDirectory()) {
                // End names are compared against an upper-cased file name, so only upper-case end
                // names can match.
                String endNames = FileTypeManager.getInstance().getEndName(this.type);
                Iterator endNameIterator = StringsKt.split(endNames, new String[]{"/"}, false, 0).iterator();
                int endNameIndex = 0;
                while (endNameIterator.hasNext()) {
                    Object endNameItem = endNameIterator.next();
                    int nextEndNameIndex = endNameIndex + 1;
                    if (endNameIndex < 0) {
                        CollectionsKt.throwIndexOverflow();
                    }
                    String endName = (String) endNameItem;
                    String name = file.getName();
                    String upperName = name.toUpperCase();
                    if (upperName.contains(endName)) {
                        result.add(file);
                        // Stops at the first match, so a file is added at most once even when
                        // several end names fit.
                        break;
                    }
                    endNameIndex = nextEndNameIndex;
                }
            } else {
                // Folders are never filtered out, so the user can always navigate into them.
                result.add(file);
            }
            index = nextIndex;
        }
        return result;
    }

    /**
     * Static entry point the click handler uses to probe a PDF. Any exception passes straight to
     * the caller's catch block.
     */
    public static final void tryOpenPdf(AllFileActivity activity, String path, String password) throws IOException {
        activity.openPdf(path, password);
    }

    // Opening the reader fails when the PDF needs a password.
    public final void openPdf(String path, String password) throws IOException {
        // A null password becomes a null byte array for PdfReader. The handlers pass an empty
        // string instead, which gives an empty array.
        byte[] bytes;
        if (password != null) {
            bytes = password.getBytes(StandardCharsets.UTF_8);
        } else {
            bytes = null;
        }
        // The reader is built only for the exception it may throw and is then discarded. Returning
        // normally means the file opened with this password.
        new PdfReader(path, bytes);
    }

    /**
     * Descending comparator: the same key as compareByPinyinAsc with the operands swapped.
     */
    public static final int compareByPinyinDesc(File file1, File file2) {
        String name2 = file2.getName();
        String first2 = name2.substring(0, 1);
        String pinyin2 = FileUtils.getPinyin(first2);
        String name1 = file1.getName();
        String first1 = name1.substring(0, 1);
        String pinyin1 = FileUtils.getPinyin(first1);
        return pinyin2.compareTo(pinyin1);
    }

    /**
     * Ascending order by the FileUtils.getPinyin result for the first character of each name,
     * compared with String.compareTo. Only that first character counts, so a.pdf and a2.doc tie
     * however the rest of the names differ.
     */
    public static final int compareByPinyinAsc(File file1, File file2) {
        String name1 = file1.getName();
        String first1 = name1.substring(0, 1);
        String pinyin1 = FileUtils.getPinyin(first1);
        String name2 = file2.getName();
        String first2 = name2.substring(0, 1);
        String pinyin2 = FileUtils.getPinyin(first2);
        return pinyin1.compareTo(pinyin2);
    }

    /**
     * Back arrow action, doing the same steps as onBackPressed. At the SD card path the screen
     * closes; anywhere else it moves to the parent of rootFile, then lists, filters and sorts that
     * folder and hands the result to the adapter.
     */
    public static final void onBackViewClick(AllFileActivity activity, View view) {
        File root = activity.rootFile;
        String parentPath = null;
        // Objects.equals handles a null rootFile, which never equals the SD path and so falls
        // through to the parent step.
        if (Objects.equals(root != null ? root.getAbsolutePath() : null, SDCardUtils.getSDCardPathByEnvironment())) {
            activity.finish();
        } else {
            File currentRoot = activity.rootFile;
            if (currentRoot != null) {
                File parentFile = currentRoot.getParentFile();
                if (parentFile != null) {
                    parentPath = parentFile.getAbsolutePath();
                }
            }
            // Throws a NullPointerException when rootFile or its parent is null, for example at
            // the file system root.
            Intrinsics.checkNotNull(parentPath);
            // currentPath is updated before the path TextView and the new File read it.
            activity.currentPath = parentPath;
            ((TextView) activity.findCachedViewById(com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_path)).setText(activity.currentPath);
            File file = new File(activity.currentPath);
            activity.rootFile = file;
            File[] listed = file.listFiles();
            // listFiles() returns null for a directory that cannot be read, which fails this
            // toList call.
            activity.allFiles = ArraysKt.toList(listed);
            // Sorting follows App.sortMode as it stands at this refresh.
            activity.files = activity.sortFiles(activity.filterFiles(activity.allFiles), App.sortMode);
            // Only the non-empty case switches the list back on. An empty parent leaves the list
            // and the empty-state view as they were.
            if (activity.files.size() > 0) {
                ((RecyclerView) activity.findCachedViewById(com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_rv)).setVisibility(View.VISIBLE);
                ((LinearLayout) activity.findCachedViewById(com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_text)).setVisibility(View.GONE);
            }

            BaseQuickAdapter<File, BaseViewHolder> fileAdapter = activity.adapter;
            if (fileAdapter != null) {
                // Without this call the adapter keeps showing the previous folder.
                fileAdapter.setNewData(activity.files);
            }

        }
    }

    /**
     * Shows the password dialog for bean. The AlertDialog is created once and reused. Each call
     * shows it and then replaces its window content with dialog_pwd_edit, so the input views and
     * all listeners are new on every call. OK goes to submitPassword, the eye to
     * togglePasswordVisibility, cancel to dismissPwdDialog, and dismissal to releasePwdEyeBitmap.
     */
    public final void showPwdDialog(FileInForBean bean) {
        // A null bean throws before anything is shown.
        Intrinsics.checkNotNullParameter(bean, "bean");
        if (this.pwdDialog == null) {
            this.pwdDialog = (new AlertDialog.Builder(this)).create();
        }

        Dialog dialog = this.pwdDialog;
        if (dialog != null) {
            // show comes before setContentView, because AlertDialog installs its own layout when
            // it is first shown, and that would replace content set earlier.
            dialog.show();
        }

        dialog = this.pwdDialog;
        if (dialog != null) {
            // Tapping outside or pressing back cancels the dialog, which also dismisses it and
            // runs the dismiss listener.
            dialog.setCanceledOnTouchOutside(true);
        }

        dialog = this.pwdDialog;
        if (dialog != null) {
            dialog.setCancelable(true);
        }

        dialog = this.pwdDialog;
        Window window = dialog != null ? dialog.getWindow() : null;
        window.setContentView(R.layout.dialog_pwd_edit);
        window.setBackgroundDrawableResource(R.color.transparency);
        // Clearing these two flags lets the EditText take focus and bring up the soft keyboard,
        // which the AlertDialog window otherwise keeps from it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Looked up in the layout just set, so these references belong to this showing only.
        EditText text = window.findViewById(R.id.dialog_pwd_edit_edit);
        ImageView eyeView = window.findViewById(R.id.dialog_pwd_edit_image);
        TextView okView = window.findViewById(R.id.dialog_pwd_edit_ok);
        TextView hintView = window.findViewById(R.id.dialog_pwd_edit_hint);
        TextView cancelView = window.findViewById(R.id.dialog_pwd_edit_cancel);
        eyeView.setOnClickListener((v) -> {
            togglePasswordVisibility(this, text, eyeView, v);
        });
        cancelView.setOnClickListener((v) -> {
            dismissPwdDialog(this, v);
        });
        // Replaced on each call, so dismissal clears the eyeView of the latest showing.
        Dialog dismissDialog = this.pwdDialog;
        if (dismissDialog != null) {
            dismissDialog.setOnDismissListener((d) -> {
                releasePwdEyeBitmap(this, eyeView, d);
            });
        }

        // The lambda captures bean, so OK always tests the file this dialog was opened for.
        okView.setOnClickListener((v) -> {
            submitPassword(text, this, bean, hintView, v);
        });
    }

    /**
     * Hint shown when a pdfdecode pick opens with an empty password. It uses the same create-once,
     * show-then-set-content order as showPwdDialog and has only a cancel button; the picker stays
     * open behind it.
     */
    public final void showNoPwdDialog() {
        if (this.noPwdDialog == null) {
            this.noPwdDialog = (new AlertDialog.Builder(this)).create();
        }

        Dialog dialog = this.noPwdDialog;
        if (dialog != null) {
            dialog.show();
        }

        dialog = this.noPwdDialog;
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
        }

        dialog = this.noPwdDialog;
        if (dialog != null) {
            dialog.setCancelable(true);
        }

        dialog = this.noPwdDialog;
        Window window = dialog != null ? dialog.getWindow() : null;
        // Set after show for the same reason as in showPwdDialog.
        window.setContentView(R.layout.dialog_no_pwd_hint);
        window.setBackgroundDrawableResource(R.color.transparency);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView cancelView = window.findViewById(R.id.dialog_no_pwd_hint_cancel);
        cancelView.setOnClickListener((v) -> {
            dismissNoPwdDialog(this, v);
        });
    }

    /**
     * Decodes resId into a new bitmap, wraps it in eyeDrawable and applies the transformation to
     * the EditText. The caller shows eyeDrawable next, so both fields must be filled before that.
     */
    public final void applyPasswordVisibility(int resId, TransformationMethod transformationMethod, EditText editText) {
        // A fresh bitmap is decoded on every tap and replaces the previous reference.
        this.eyeBitmap = BitmapFactory.decodeResource(this.getResources(), resId);
        this.eyeDrawable = new BitmapDrawable(this.getResources(), this.eyeBitmap);
        editText.setTransformationMethod(transformationMethod);
    }

    /**
     * Sorts oldList in place and returns the same object, which is why onCreate can ignore the
     * result. App.sortModeDesc selects the descending comparator, and any other sortType sorts
     * ascending.
     */
    public final List<File> sortFiles(List<File> oldList, int sortType) {
        if (sortType == App.sortModeDesc) {
            CollectionsKt.sortWith(oldList, (file, file1) -> compareByPinyinDesc(file, file1));
        } else {
            CollectionsKt.sortWith(oldList, (file, file1) -> compareByPinyinAsc(file, file1));
        }
        return oldList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, so nothing queued on this
        // handler runs after destruction.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // System back, with the same steps as the back arrow, so a change to one belongs in the
        // other too. It finishes only at the SD card path and otherwise steps up one folder
        // instead of leaving.
        File root = this.rootFile;
        String parentPath = null;
        if (Objects.equals(root != null ? root.getAbsolutePath() : null, SDCardUtils.getSDCardPathByEnvironment())) {
            this.finish();
        } else {
            File currentRoot = this.rootFile;
            if (currentRoot != null) {
                File parentFile = currentRoot.getParentFile();
                if (parentFile != null) {
                    parentPath = parentFile.getAbsolutePath();
                }
            }
            // Throws when there is no parent to step to.
            Intrinsics.checkNotNull(parentPath);
            this.currentPath = parentPath;
            ((TextView) this.findCachedViewById(com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_path)).setText(this.currentPath);
            File file = new File(this.currentPath);
            this.rootFile = file;
            File[] listed = file.listFiles();
            this.allFiles = ArraysKt.toList(listed);
            // Filters before sorting, the same order as every other refresh.
            this.files = this.sortFiles(this.filterFiles(this.allFiles), App.sortMode);
            if (this.files.size() > 0) {
                ((RecyclerView) this.findCachedViewById(com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_rv)).setVisibility(View.VISIBLE);
                ((LinearLayout) this.findCachedViewById(com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_text)).setVisibility(View.GONE);
            }

            BaseQuickAdapter<File, BaseViewHolder> fileAdapter = this.adapter;
            if (fileAdapter != null) {
                fileAdapter.setNewData(this.files);
            }
        }
    }

    // Looks a view up once and keeps it by id.
    public View findCachedViewById(int id) {
        // A miss is not cached, so an id missing from the layout is looked up again on every call
        // and returns null each time.
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            if (view != null) {
                cache.put(id, view);
            } else {
                view = null;
            }
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the layout, reads the intent extras, configures the list, lists the starting folder
        // and builds the adapter. The extras are read before filterFiles, which depends on type.
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_all_file);
        // Gives the status spacer the status bar height, so the content starts below the bar.
        this.findCachedViewById(com.example.yinleme.zhuanzhuandashi.R.id.layout_status_height).getLayoutParams().height = FileUtils.getStatusBarHeight(this);
        // getStringExtra returns null for a missing key, and String.valueOf turns that into
        // "null".
        this.type = String.valueOf(this.getIntent().getStringExtra("type"));
        this.title = String.valueOf(this.getIntent().getStringExtra("title"));
        // Missing boolean extras default to false: no merge, not a first pick and no file merge.
        this.merge = this.getIntent().getBooleanExtra("isMerge", false);
        this.firstPick = this.getIntent().getBooleanExtra("isFrish", false);
        this.fileMerge = this.getIntent().getBooleanExtra("isFileMerge", false);
        int pathViewId = com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_path;
        ((TextView) this.findCachedViewById(pathViewId)).setSelected(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        int listViewId = com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_rv;
        ((RecyclerView) this.findCachedViewById(listViewId)).setLayoutManager(layoutManager);
        RecyclerView listView = (RecyclerView) this.findCachedViewById(listViewId);
        // One dp converted to pixels for the divider thickness.
        int dividerHeight = DensityUtils.dp2px(1.0F);
        int dividerColor = ContextCompat.getColor(this, R.color.theme_bg);
        listView.addItemDecoration(new MyRecyclerViewDivider(this, 0, dividerHeight, dividerColor));
        ((ImageView) this.findCachedViewById(com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_back)).setOnClickListener((v) -> {
            onBackViewClick(this, v);
        });
        String sdCardPath = SDCardUtils.getSDCardPathByEnvironment();
        // Throws if SDCardUtils returns null, before any listing starts.
        Intrinsics.checkNotNullExpressionValue(sdCardPath, "getSDCardPathByEnvironment()");
        this.currentPath = sdCardPath;
        ((TextView) this.findCachedViewById(pathViewId)).setText(this.currentPath);
        File file = new File(this.currentPath);
        this.rootFile = file;
        File[] listed = file.listFiles();
        this.allFiles = ArraysKt.toList(listed);
        // Filtered but not yet sorted; the sort follows the visibility check.
        this.files = this.filterFiles(this.allFiles);
        // Only the non-empty case is handled here. With no entries, the layout's initial
        // visibility stays.
        if (this.files.size() > 0) {
            ((RecyclerView) this.findCachedViewById(listViewId)).setVisibility(View.VISIBLE);
            ((LinearLayout) this.findCachedViewById(com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_text)).setVisibility(View.GONE);
        }

        // Sorts this.files in place. The return value is that same list, so it is not stored.
        this.sortFiles(this.files, App.sortMode);
        // The adapter receives this.files directly, so it shows the list sorted just above.
        this.adapter = new BaseQuickAdapter<File, BaseViewHolder>(R.layout.item_all_files_list, this.files) {
            @Override
            public void convert(BaseViewHolder helper, File item) {
                // Binds one row: name, icon and click listener. A folder gets the folder drawable;
                // a file gets the icon FileTypeManager gives for its type text, with weizhi as
                // ImageLoader's fallback image.
                if (helper != null) {
                    // The row shows the bare file name, not the full path.
                    helper.setText(R.id.item_all_files_list_name, item != null ? item.getName() : null);
                }

                ImageView imageView = helper != null ? helper.getView(R.id.item_all_files_list_image) : null;
                Boolean isDirectory = item != null ? item.isDirectory() : null;
                Drawable icon;
                if (isDirectory) {
                    icon = ContextCompat.getDrawable(AllFileActivity.this, R.drawable.wenjianjia);
                } else {
                    icon = FileTypeManager.getInstance().getFileIcon(AllFileActivity.this, FileUtils.getFileType(item != null ? item.getName() : null), 1);
                }

                ImageLoader.load(icon, imageView, R.drawable.weizhi);
                if (helper != null) {
                    View itemView = helper.itemView;
                    if (itemView != null) {
                        // A new listener is attached on every bind, so a recycled row always acts
                        // on the item it currently shows.
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Boolean isDir = item != null ? item.isDirectory() : null;
                                // Folders open in place. Files are checked against the size caps
                                // and then routed by the flags and the type.
                                if (isDir) {
                                    String path = item != null ? item.getAbsolutePath() : null;
                                    // currentPath and rootFile are set first, because the path
                                    // text and the listing below read them.
                                    AllFileActivity.this.setCurrentPath(path);
                                    AllFileActivity.this.setRootFile(item);
                                    ((TextView) AllFileActivity.this.findCachedViewById(com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_path)).setText(AllFileActivity.this.getCurrentPath());
                                    File root = AllFileActivity.this.getRootFile();
                                    File[] children = root.listFiles();
                                    AllFileActivity.this.setAllFiles(ArraysKt.toList(children));
                                    // Filter then sort, as in the back handlers.
                                    AllFileActivity.this.setFiles(AllFileActivity.this.sortFiles(AllFileActivity.this.filterFiles(AllFileActivity.this.getAllFiles()), App.sortMode));
                                    // Unlike the back paths, this branch also handles an empty
                                    // folder by hiding the list and showing the empty text. The
                                    // non-empty branch does not change visibility.
                                    if (AllFileActivity.this.getFiles().size() > 0) {
                                        BaseQuickAdapter<File, BaseViewHolder> fileAdapter = AllFileActivity.this.getAdapter();
                                        if (fileAdapter != null) {
                                            fileAdapter.setNewData(AllFileActivity.this.getFiles());
                                        }
                                    } else {
                                        ((RecyclerView) AllFileActivity.this.findCachedViewById(com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_rv)).setVisibility(View.GONE);
                                        ((LinearLayout) AllFileActivity.this.findCachedViewById(com.example.yinleme.zhuanzhuandashi.R.id.activity_all_file_text)).setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // Describes the chosen file for the next screen: path, name,
                                    // modification time, size and an empty origin.
                                    FileInForBean bean = new FileInForBean();
                                    bean.setPath(item != null ? item.getAbsolutePath() : null);
                                    bean.setName(item != null ? item.getName() : null);
                                    Long lastModified;
                                    if (item != null) {
                                        // Milliseconds since the epoch from File.lastModified, or
                                        // zero if the time is unknown.
                                        lastModified = item.lastModified();
                                    } else {
                                        lastModified = null;
                                    }

                                    bean.setTime(lastModified);
                                    // Size as FileSizeUtil reports it. The checks below read it
                                    // again for the same path.
                                    bean.setSize(FileSizeUtil.getFileSize(item.getAbsolutePath()));
                                    bean.setOrigin("");
                                    // Any file above 100 * 1024 * 1024 = 104,857,600 is refused
                                    // here, whatever the VIP status, unless the title is in this
                                    // exemption list. So for titles outside this list, the VIP
                                    // limit further down can only lower the cap, never raise it.
                                    if (FileSizeUtil.getFileSize(bean.getPath()) > 100 * 1024 * 1024
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "文档阅读")
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "解压文件")
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "ZIP压缩")
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "图片压缩")
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "视频压缩")) {
                                        AllFileActivity.this.showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null);
                                        return;
                                    }
                                    // The same titles are exempt as above, so for a non-member this
                                    // repeats that check.
                                    if (!Intrinsics.areEqual(App.isVip, "1")
                                            && FileSizeUtil.getFileSize(bean.getPath()) > 100 * 1024 * 1024
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "文档阅读")
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "解压文件")
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "ZIP压缩")
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "图片压缩")
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "视频压缩")) {
                                        AllFileActivity.this.showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null);
                                        return;
                                    }
                                    // For VIP status "1" the limit is App.fileMaxSize mebibytes,
                                    // e.g. 200 gives 200 * 1024 * 1024 = 209,715,200. The dialog
                                    // is given the actual size rather than a fixed message.
                                    if (Intrinsics.areEqual(App.isVip, "1")
                                            && FileSizeUtil.getFileSize(bean.getPath())
                                            > App.fileMaxSize * 1024 * 1024
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "文档阅读")
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "解压文件")
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "ZIP压缩")
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "图片压缩")
                                            && !Intrinsics.areEqual(AllFileActivity.this.getFileTitle(), "视频压缩")) {
                                        AllFileActivity.this.showFileSizeDialog(FileSizeUtil.getFileSize(bean.getPath()));
                                        return;
                                    }
                                    // File merge is checked first and skips the PDF probe. The
                                    // single path is sent as a JSON array with an empty pwd.
                                    if (AllFileActivity.this.isFileMerge()) {
                                        List<String> paths = new ArrayList<>();
                                        paths.add(item.getAbsolutePath());
                                        // Gson writes the list as a JSON array holding one string.
                                        String json = (new Gson()).toJson(paths);
                                        if (AllFileActivity.this.isFirstPick()) {
                                            Intent intent = new Intent(AllFileActivity.this, MergeFileActivity.class);
                                            intent.putExtra("type", AllFileActivity.this.getType());
                                            intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                            intent.putExtra("path", json);
                                            intent.putExtra("pwd", "");
                                            AllFileActivity.this.startActivity(intent);
                                        } else {
                                            Intent intent = new Intent();
                                            intent.putExtra("path", json);
                                            intent.putExtra("pwd", "");
                                            AllFileActivity.this.setResult(RESULT_OK, intent);
                                        }

                                        // Runs in both branches: after starting the merge screen,
                                        // or to deliver the result set just above.
                                        AllFileActivity.this.finish();
                                        return;
                                    }
                                    // The file is probed with an empty password first. On success
                                    // it either starts the merge screen (firstPick) or is returned to
                                    // the caller as an OK result. A password failure opens the
                                    // password dialog. Any other failure does nothing and the
                                    // picker stays open.
                                    if (AllFileActivity.this.isMerge()) {
                                        try {
                                            AllFileActivity.tryOpenPdf(AllFileActivity.this, bean.getPath(), "");
                                            if (AllFileActivity.this.isFirstPick()) {
                                                Intent intent = new Intent(AllFileActivity.this, PdfMergeActivity.class);
                                                intent.putExtra("type", AllFileActivity.this.getType());
                                                intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                                intent.putExtra("path", bean.getPath());
                                                intent.putExtra("pwd", "");
                                                AllFileActivity.this.startActivity(intent);
                                            } else {
                                                Intent intent = new Intent();
                                                intent.putExtra("path", bean.getPath());
                                                intent.putExtra("pwd", "");
                                                AllFileActivity.this.setResult(RESULT_OK, intent);
                                            }

                                            AllFileActivity.this.finish();
                                        } catch (Exception e) {
                                            if (String.valueOf(e.getMessage()).contains("password")) {
                                                AllFileActivity.this.showPwdDialog(bean);
                                            }
                                        }
                                        return;
                                    }
                                    // Reading: a PDF is probed first so that a locked one asks for
                                    // a password, and any other file opens at once.
                                    if (Objects.equals(AllFileActivity.this.getType(), "fileread")) {
                                        String fileType = FileUtils.getFileType(bean.getPath());
                                        String upperType = fileType.toUpperCase();
                                        // Matches on the upper-cased type text, so pdf and PDF
                                        // both count.
                                        if (upperType.contains("PDF")) {
                                            try {
                                                AllFileActivity.tryOpenPdf(AllFileActivity.this, bean.getPath(), "");
                                                Intent intent = new Intent(AllFileActivity.this, TbsWebviewActivity.class);
                                                intent.putExtra("path", bean.getPath());
                                                intent.putExtra("password", "");
                                                intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                                AllFileActivity.this.startActivity(intent);
                                                AllFileActivity.this.finish();
                                            } catch (Exception e) {
                                                if (String.valueOf(e.getMessage()).contains("password")) {
                                                    AllFileActivity.this.showPwdDialog(bean);
                                                }
                                            }
                                        } else {
                                            Intent intent = new Intent(AllFileActivity.this, TbsWebviewActivity.class);
                                            intent.putExtra("path", bean.getPath());
                                            intent.putExtra("password", "");
                                            intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                            AllFileActivity.this.startActivity(intent);
                                            // A non-PDF document opens directly, with no password
                                            // tried.
                                            AllFileActivity.this.finish();
                                        }
                                    } else if (!Objects.equals(AllFileActivity.this.getType(), "pdftoimage")
                                            && !Objects.equals(AllFileActivity.this.getType(), "pdfgetimage")
                                            && !Objects.equals(AllFileActivity.this.getType(), "pdfrotate")) {
                                        // wordtoimage, ppttoimage and exceltoimage go to
                                        // PdfToImageActivity without the PDF probe, in the else
                                        // branch further down.
                                        if (!Objects.equals(AllFileActivity.this.getType(), "wordtoimage")
                                                && !Objects.equals(AllFileActivity.this.getType(), "ppttoimage")
                                                && !Objects.equals(AllFileActivity.this.getType(), "exceltoimage")) {
                                            // pdfcompress probes the PDF. videocompress,
                                            // wordcompress and pptcompress reach the same screen
                                            // unprobed in the else branch further down.
                                            if (Objects.equals(AllFileActivity.this.getType(), "pdfcompress")) {
                                                try {
                                                    // item.getPath() here and bean.getPath() elsewhere
                                                    // name the same file, because item came from listing
                                                    // a folder built from an absolute path.
                                                    AllFileActivity.tryOpenPdf(AllFileActivity.this, item.getPath(), "");
                                                    Intent intent = new Intent(AllFileActivity.this, PdfCompressActivity.class);
                                                    intent.putExtra("data", (new Gson()).toJson(bean));
                                                    intent.putExtra("password", "");
                                                    intent.putExtra("type", AllFileActivity.this.getType());
                                                    intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                                    AllFileActivity.this.startActivity(intent);
                                                    AllFileActivity.this.finish();
                                                } catch (Exception e) {
                                                    if (String.valueOf(e.getMessage()).contains("password")) {
                                                        AllFileActivity.this.showPwdDialog(bean);
                                                    }
                                                }
                                            } else if (!Objects.equals(AllFileActivity.this.getType(), "videocompress") && !Objects.equals(AllFileActivity.this.getType(), "wordcompress") && !Objects.equals(AllFileActivity.this.getType(), "pptcompress")) {
                                                if (Objects.equals(AllFileActivity.this.getType(), "pdfsplit")) {
                                                    try {
                                                        AllFileActivity.tryOpenPdf(AllFileActivity.this, item.getPath(), "");
                                                        Intent intent = new Intent(AllFileActivity.this, PdfSplitActivity.class);
                                                        intent.putExtra("data", (new Gson()).toJson(bean));
                                                        intent.putExtra("password", "");
                                                        intent.putExtra("type", AllFileActivity.this.getType());
                                                        intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                                        AllFileActivity.this.startActivity(intent);
                                                        AllFileActivity.this.finish();
                                                    } catch (Exception e) {
                                                        if (String.valueOf(e.getMessage()).contains("password")) {
                                                            AllFileActivity.this.showPwdDialog(bean);
                                                        }
                                                    }
                                                } else if (Objects.equals(AllFileActivity.this.getType(), "pdfsign")) {
                                                    // pdfsign also calls dismissLoading on both
                                                    // outcomes, before finishing or before showing the
                                                    // password dialog.
                                                    try {
                                                        AllFileActivity.tryOpenPdf(AllFileActivity.this, item.getPath(), "");
                                                        Intent intent = new Intent(AllFileActivity.this, PdfSignActivity.class);
                                                        intent.putExtra("data", (new Gson()).toJson(bean));
                                                        intent.putExtra("password", "");
                                                        intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                                        intent.putExtra("type", AllFileActivity.this.getType());
                                                        AllFileActivity.this.startActivity(intent);
                                                        AllFileActivity.this.dismissLoading();
                                                        AllFileActivity.this.finish();
                                                    } catch (Exception e) {
                                                        AllFileActivity.this.dismissLoading();
                                                        if (String.valueOf(e.getMessage()).contains("password")) {
                                                            AllFileActivity.this.showPwdDialog(bean);
                                                        }
                                                    }
                                                } else if (Objects.equals(AllFileActivity.this.getType(), "pdfdecode")) {
                                                    // pdfdecode on a PDF that opens without a password
                                                    // shows the no-password hint and does not finish.
                                                    // Only a locked file leads to the password dialog.
                                                    try {
                                                        AllFileActivity.tryOpenPdf(AllFileActivity.this, item.getPath(), "");
                                                        AllFileActivity.this.showNoPwdDialog();
                                                    } catch (Exception e) {
                                                        if (String.valueOf(e.getMessage()).contains("password")) {
                                                            AllFileActivity.this.showPwdDialog(bean);
                                                        }
                                                    }
                                                } else if (!Objects.equals(AllFileActivity.this.getType(), "cadtoimage") && !Objects.equals(AllFileActivity.this.getType(), "cadversion")) {
                                                    // filepack wraps the one bean in a list before
                                                    // serialising it, so ZipFileActivity receives a JSON
                                                    // array.
                                                    if (Objects.equals(AllFileActivity.this.getType(), "filepack")) {
                                                        List<FileInForBean> beans = new ArrayList<>();
                                                        beans.add(bean);
                                                        Intent intent = new Intent(AllFileActivity.this, ZipFileActivity.class);
                                                        intent.putExtra("data", (new Gson()).toJson(beans));
                                                        intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                                        intent.putExtra("type", AllFileActivity.this.getType());
                                                        AllFileActivity.this.startActivity(intent);
                                                        AllFileActivity.this.finish();
                                                    } else {
                                                        String fileType = FileUtils.getFileType(item.getPath());
                                                        String upperType = fileType.toUpperCase();
                                                        // Remaining types: a PDF is probed, and any other
                                                        // file goes straight to PdfToWordActivity.
                                                        if (upperType.contains("PDF")) {
                                                            try {
                                                                AllFileActivity.tryOpenPdf(AllFileActivity.this, bean.getPath(), "");
                                                                Intent intent = new Intent(AllFileActivity.this, PdfToWordActivity.class);
                                                                intent.putExtra("data", (new Gson()).toJson(bean));
                                                                intent.putExtra("password", "");
                                                                intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                                                intent.putExtra("type", AllFileActivity.this.getType());
                                                                AllFileActivity.this.startActivity(intent);
                                                                AllFileActivity.this.finish();
                                                            } catch (Exception e) {
                                                                if (String.valueOf(e.getMessage()).contains("password")) {
                                                                    AllFileActivity.this.showPwdDialog(bean);
                                                                }
                                                            }
                                                        } else {
                                                            // Under the unzip title, a type that FileTypeManager
                                                            // marks as unsupported stops here with a toast, and
                                                            // the picker stays open.
                                                            if (Objects.equals(AllFileActivity.this.getFileTitle(), "解压文件") && FileTypeManager.getInstance().isUnzipUnsupported(FileUtils.getFileType(bean.getPath()))) {
                                                                ToastUtil.show("该文件不支持解压!");
                                                                return;
                                                            }
                                                            Intent intent = new Intent(AllFileActivity.this, PdfToWordActivity.class);
                                                            intent.putExtra("data", (new Gson()).toJson(bean));
                                                            intent.putExtra("password", "");
                                                            intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                                            intent.putExtra("type", AllFileActivity.this.getType());
                                                            AllFileActivity.this.startActivity(intent);
                                                            AllFileActivity.this.finish();
                                                        }
                                                    }
                                                } else {
                                                    // cadtoimage and cadversion go to CadToImageActivity
                                                    // without a probe.
                                                    Intent intent = new Intent(AllFileActivity.this, CadToImageActivity.class);
                                                    intent.putExtra("data", (new Gson()).toJson(bean));
                                                    intent.putExtra("password", "");
                                                    intent.putExtra("type", AllFileActivity.this.getType());
                                                    intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                                    AllFileActivity.this.startActivity(intent);
                                                    AllFileActivity.this.finish();
                                                }
                                            } else {
                                                Intent intent = new Intent(AllFileActivity.this, PdfCompressActivity.class);
                                                intent.putExtra("data", (new Gson()).toJson(bean));
                                                intent.putExtra("password", "");
                                                intent.putExtra("type", AllFileActivity.this.getType());
                                                intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                                AllFileActivity.this.startActivity(intent);
                                                AllFileActivity.this.finish();
                                            }
                                        } else {
                                            Intent intent = new Intent(AllFileActivity.this, PdfToImageActivity.class);
                                            intent.putExtra("data", (new Gson()).toJson(bean));
                                            intent.putExtra("password", "");
                                            intent.putExtra("type", AllFileActivity.this.getType());
                                            intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                            AllFileActivity.this.startActivity(intent);
                                            AllFileActivity.this.finish();
                                        }
                                    } else {
                                        try {
                                            // pdftoimage, pdfgetimage and pdfrotate: the PDF is
                                            // probed and then PdfToImageActivity starts.
                                            AllFileActivity.tryOpenPdf(AllFileActivity.this, item.getPath(), "");
                                            Intent intent = new Intent(AllFileActivity.this, PdfToImageActivity.class);
                                            intent.putExtra("data", (new Gson()).toJson(bean));
                                            intent.putExtra("password", "");
                                            intent.putExtra("title", AllFileActivity.this.getFileTitle());
                                            intent.putExtra("type", AllFileActivity.this.getType());
                                            AllFileActivity.this.startActivity(intent);
                                            AllFileActivity.this.finish();
                                        } catch (Exception e) {
                                            if (String.valueOf(e.getMessage()).contains("password")) {
                                                AllFileActivity.this.showPwdDialog(bean);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

            }
        };
        ((RecyclerView) this.findCachedViewById(listViewId)).setAdapter(this.adapter);
    }

    @Override
    public FilePresenter createPresenter() {
        // Returns a new FilePresenter for BaseActivity.
        return new FilePresenter();
    }

    public final List<File> getAllFiles() {
        return this.allFiles;
    }

    public final void setAllFiles(List<File> allFiles) {
        // Passing null throws here instead of storing it; setFiles and setCurrentPath behave the
        // same way.
        Intrinsics.checkNotNullParameter(allFiles, "<set-?>");
        this.allFiles = allFiles;
    }

    public final List<File> getFiles() {
        return this.files;
    }

    public final void setFiles(List<File> files) {
        Intrinsics.checkNotNullParameter(files, "<set-?>");
        this.files = files;
    }

    public final BaseQuickAdapter<File, BaseViewHolder> getAdapter() {
        return this.adapter;
    }

    public final File getRootFile() {
        return this.rootFile;
    }

    public final void setRootFile(File rootFile) {
        // Unlike the other setters, this one accepts null, and a null rootFile makes the next back
        // step throw at its parent check.
        this.rootFile = rootFile;
    }

    public final String getCurrentPath() {
        return this.currentPath;
    }

    public final void setCurrentPath(String currentPath) {
        Intrinsics.checkNotNullParameter(currentPath, "<set-?>");
        this.currentPath = currentPath;
    }

    public final String getFileTitle() {
        // Returns title. The click handler uses it for the size exemptions and forwards it as the
        // title extra.
        return this.title;
    }

    public final String getType() {
        return this.type;
    }

    public final boolean isFileMerge() {
        return this.fileMerge;
    }

    public final boolean isFirstPick() {
        return this.firstPick;
    }

    public final boolean isMerge() {
        return this.merge;
    }
}
