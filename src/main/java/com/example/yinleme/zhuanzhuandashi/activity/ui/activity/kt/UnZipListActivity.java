/*
 * Lets the user browse a folder tree that starts at the folder given in the intent's "path" extra.
 * It shows the folder's entries in a vertical list, with a horizontal breadcrumb row above them.
 * The system back key, the back arrow, a breadcrumb tap and a folder tap all update the same
 * shared state (currentFile, currentPath, fileItems and pathItems) in the same order: refill
 * fileItems in place from listFiles with unchecked beans, rebuild pathItems with
 * FileUtils.getPathList, push both lists to their adapters with setNewData, then call
 * updateEmptyState. A header button switches edit mode, which shows checkboxes and a delete bar
 * that removes the checked entries from disk. Tapping a file opens it according to its type, and a
 * share button sends it with ACTION_SEND.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.yinleme.qntpys.R;
import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity;
import com.example.yinleme.zhuanzhuandashi.bean.FileSelectBean;
import com.example.yinleme.zhuanzhuandashi.bean.PathBean;
import com.example.yinleme.zhuanzhuandashi.widget.MyRecyclerViewDivider;
import com.blankj.utilcode.util.TimeUtils;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import unnamed.BasePresenter;
import unnamed.DensityUtils;
import unnamed.FileTypeManager;
import unnamed.FileUtils;
import unnamed.ImageLoader;
import unnamed.ToastUtil;

/**
 * Uses the plain BasePresenter from createPresenter, so all listing, navigation and deletion logic
 * lives in this activity and its anonymous listeners.
 */
public final class UnZipListActivity extends BaseActivity<BasePresenter> {

    /**
     * Bound to fileItems. It is assigned late in onCreate, so code that may run before that point
     * checks it for null.
     */
    public BaseQuickAdapter fileAdapter;
    /**
     * The folder whose entries are listed. Back navigation compares its absolute path plus "/"
     * against App.APP_UNZIP_PATH to decide whether to close the screen instead of going up.
     */
    public File currentFile;
    /**
     * While true, taps on rows and breadcrumbs are ignored, row checkboxes are shown and share
     * buttons are hidden. Only the edit button's click handler changes it.
     */
    public boolean editMode;
    /**
     * Created on the first showImageDialog call and reused for every later image.
     */
    public AlertDialog imageDialog;
    public BaseQuickAdapter pathAdapter;
    /**
     * Maps view ids, boxed as Integer keys, to views already found by findCachedView.
     */
    public Map viewCache = new LinkedHashMap();
    /**
     * Read from the intent twice in onCreate. String.valueOf turns a missing extra into the text
     * "null" rather than a null reference.
     */
    public String startPath = "";
    public List pathList = new ArrayList();
    /**
     * This list is never replaced, only cleared and refilled, so the list the file adapter
     * captured at construction stays the one being changed.
     */
    public List fileItems = new ArrayList();
    /**
     * Unlike fileItems, this field is replaced with a new list on every navigation, which is why
     * each new list is handed to pathAdapter through setNewData.
     */
    public List pathItems = new ArrayList();
    /**
     * The form depends on how it was set: back navigation adds a trailing "/", a folder tap stores
     * the bare absolute path, and a breadcrumb tap stores the segment's path unchanged.
     */
    public String currentPath = "";

    /**
     * Checks the cache first and falls back to findViewById. Only non-null results are stored, so
     * an id absent from the layout is looked up again on every call. For example, the first call
     * for the list's id searches the view tree, and later calls return the cached view.
     */
    public View findCachedView(int viewId) {
        Map cache = this.viewCache;
        View view = (View) cache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            if (view == null) {
                return null;
            }

            cache.put(viewId, view);
        }

        return view;
    }

    public final BaseQuickAdapter getPathAdapter() {
        return this.pathAdapter;
    }

    public final BaseQuickAdapter getFileAdapter() {
        return this.fileAdapter;
    }

    public final List getFileItems() {
        return this.fileItems;
    }

    public final List getPathItems() {
        return this.pathItems;
    }

    public final File getCurrentFile() {
        return this.currentFile;
    }

    public final boolean isEditMode() {
        return this.editMode;
    }

    /**
     * Shows the list when fileItems has at least one entry, and the no-file placeholder otherwise.
     * For example, opening an empty folder leaves size 0, so the RecyclerView is hidden. Each
     * navigation or deletion must call this after fileItems changes.
     */
    public final void updateEmptyState() {
        if (this.fileItems.size() > 0) {
            ((RecyclerView) this.findCachedView(R.id.activity_un_zip_list_rv)).setVisibility(View.VISIBLE);
            ((LinearLayout) this.findCachedView(R.id.activity_un_zip_list_nofile)).setVisibility(View.GONE);
        } else {
            ((RecyclerView) this.findCachedView(R.id.activity_un_zip_list_rv)).setVisibility(View.GONE);
            ((LinearLayout) this.findCachedView(R.id.activity_un_zip_list_nofile)).setVisibility(View.VISIBLE);
        }
    }

    public final void setPathItems(List items) {
        this.pathItems = items;
    }

    public final void setCurrentFile(File file) {
        this.currentFile = file;
    }

    public final void setCurrentPath(String path) {
        this.currentPath = path;
    }

    /**
     * Builds the dialog once, then on each call shows it, makes it cancelable by tapping outside
     * or pressing back, and swaps its window content for the large-image layout.
     */
    public final void showImageDialog(String imagePath) {
        if (this.imageDialog == null) {
            this.imageDialog = new AlertDialog.Builder(this).create();
        }

        AlertDialog dialog = this.imageDialog;
        if (dialog != null) {
            // show() runs before setContentView below because AlertDialog installs its own layout
            // when it is first shown. Setting the custom layout afterwards keeps it from being
            // overwritten.
            dialog.show();
        }

        dialog = this.imageDialog;
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
        }

        dialog = this.imageDialog;
        if (dialog != null) {
            dialog.setCancelable(true);
        }

        dialog = this.imageDialog;
        Window window;
        if (dialog != null) {
            window = dialog.getWindow();
        } else {
            window = null;
        }

        Objects.requireNonNull(window);
        window.setContentView(R.layout.dialog_big_image);
        // A transparent window background means only the loaded image is visible over the dimmed
        // screen.
        window.setBackgroundDrawableResource(R.color.transparency);
        // Clears both focus-related window flags so the dialog window can take focus and input.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ImageView imageView = window.findViewById(R.id.dialog_big_image_image);
        ImageLoader.load(imagePath, imageView, R.drawable.image_default);
        // Tapping the image dismisses the shared dialog through the field, so the same instance
        // can be shown again for the next image.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog shownDialog = UnZipListActivity.this.imageDialog;
                if (shownDialog != null) {
                    shownDialog.dismiss();
                }
            }
        });
    }

    /**
     * Goes up one folder, or closes the screen when the current folder is the extraction root. The
     * check compares the absolute path plus "/" with App.APP_UNZIP_PATH, so that value must end with a
     * single "/". For example, "/sdcard/unzip" becomes "/sdcard/unzip/". A null currentFile gives
     * the string "null/", which never matches.
     */
    @Override
    public void onBackPressed() {
        // The check and the refill steps below also appear in the back arrow's click handler in
        // onCreate, so a change to one must be made in both.
        File file = this.currentFile;
        if (Objects.equals((file != null ? file.getAbsolutePath() : null) + "/", App.APP_UNZIP_PATH)) {
            this.finish();
        } else {
            String parentPath = null;
            if (this.currentFile != null) {
                File parentFile = this.currentFile.getParentFile();
                if (parentFile != null) {
                    parentPath = parentFile.getAbsolutePath();
                }
            }
            // There must be a parent folder. With no currentFile or no parent, requireNonNull
            // would throw here, so the screen closes first, as it does when the parent cannot be listed.
            if (parentPath == null || new File(parentPath).listFiles() == null) {
                this.finish();
                return;
            }
            Objects.requireNonNull(parentPath);
            // File drops a trailing "/" when it reports its absolute path, so currentFile still
            // gives back the form the root check above expects. For example, a parent
            // "/sdcard/unzip/a" becomes currentPath "/sdcard/unzip/a/".
            this.currentPath = parentPath + "/";
            this.currentFile = new File(this.currentPath);
            // Cleared in place, so the adapter's existing reference and the list passed to
            // setNewData are the same object.
            this.fileItems.clear();
            File[] files = this.currentFile.listFiles();
            // Each child starts unchecked, so a selection made in one folder does not carry over
            // into another.
            for (File child : files) {
                FileSelectBean bean = new FileSelectBean();
                bean.setFile(child);
                bean.setIscheck(false);
                this.fileItems.add(bean);
            }

            // The breadcrumbs are rebuilt from the new path rather than trimmed, so the row always
            // matches currentPath.
            this.pathItems = FileUtils.getPathList(this.currentPath);
            if (this.pathAdapter != null) {
                this.pathAdapter.setNewData(this.pathItems);
            }

            if (this.fileAdapter != null) {
                this.fileAdapter.setNewData(this.fileItems);
                // Called only after fileAdapter exists, because updateEmptyState changes the views
                // the adapter fills.
                this.updateEmptyState();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_un_zip_list);
        // Sizes the spacer view to the status bar height, so the header is placed below the system
        // bar.
        this.findCachedView(R.id.layout_status_height).getLayoutParams().height = FileUtils.getStatusBarHeight(this);
        this.startPath = String.valueOf(this.getIntent().getStringExtra("path"));
        ((ImageView) this.findCachedView(R.id.activity_un_zip_list_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = UnZipListActivity.this.currentFile;
                if (Objects.equals((file != null ? file.getAbsolutePath() : null) + "/", App.APP_UNZIP_PATH)) {
                    UnZipListActivity.this.finish();
                } else {
                    String parentPath = null;
                    File current = UnZipListActivity.this.currentFile;
                    if (current != null) {
                        File parentFile = current.getParentFile();
                        if (parentFile != null) {
                            parentPath = parentFile.getAbsolutePath();
                        }
                    }
                    if (parentPath == null || new File(parentPath).listFiles() == null) {
                        UnZipListActivity.this.finish();
                        return;
                    }
                    Objects.requireNonNull(parentPath);
                    UnZipListActivity.this.currentPath = parentPath + "/";
                    UnZipListActivity.this.currentFile = new File(UnZipListActivity.this.currentPath);
                    UnZipListActivity.this.fileItems.clear();
                    File[] files = UnZipListActivity.this.currentFile.listFiles();
                    for (File child : files) {
                        FileSelectBean bean = new FileSelectBean();
                        bean.setFile(child);
                        bean.setIscheck(false);
                        UnZipListActivity.this.fileItems.add(bean);
                    }

                    UnZipListActivity.this.pathItems = FileUtils.getPathList(UnZipListActivity.this.currentPath);
                    if (UnZipListActivity.this.pathAdapter != null) {
                        UnZipListActivity.this.pathAdapter.setNewData(UnZipListActivity.this.pathItems);
                    }

                    if (UnZipListActivity.this.fileAdapter != null) {
                        UnZipListActivity.this.fileAdapter.setNewData(UnZipListActivity.this.fileItems);
                        UnZipListActivity.this.updateEmptyState();
                    }
                }
            }
        });
        // The missing-extra case again yields the text "null", so new File below always receives a
        // non-null string.
        String path = String.valueOf(this.getIntent().getStringExtra("path"));
        this.startPath = path;
        this.currentPath = path;
        // Built before pathAdapter is created, so the breadcrumb row shows the starting path as
        // soon as the adapter is attached.
        this.pathItems = FileUtils.getPathList(path);
        this.currentFile = new File(this.startPath);
        // Entries are listed only for an existing directory. A missing path or a plain file shows
        // the toast and leaves fileItems empty.
        if (this.currentFile.exists()) {
            if (this.currentFile.isDirectory()) {
                File[] files = this.currentFile.listFiles();
                for (File child : files) {
                    FileSelectBean bean = new FileSelectBean();
                    bean.setFile(child);
                    bean.setIscheck(false);
                    this.fileItems.add(bean);
                }

                this.updateEmptyState();
            } else {
                ToastUtil.show("文件不存在!");
            }
        } else {
            ToastUtil.show("文件不存在!");
        }

        // The default LinearLayoutManager is vertical, giving one entry per row.
        LinearLayoutManager fileLayoutManager = new LinearLayoutManager(this);
        // A horizontal layout keeps the breadcrumb segments in a single row.
        LinearLayoutManager pathLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        ((RecyclerView) this.findCachedView(R.id.activity_un_zip_list_path)).setLayoutManager(pathLayoutManager);
        ((RecyclerView) this.findCachedView(R.id.activity_un_zip_list_path)).addItemDecoration(new MyRecyclerViewDivider(this, 1, DensityUtils.dp2px(8.0F), ContextCompat.getColor(this, R.color.white)));
        // The adapter captures the list that pathItems holds right now. setPathItems later swaps
        // the field for a new list, so each new list is passed to pathAdapter explicitly once built.
        this.pathAdapter = new BaseQuickAdapter<PathBean, BaseViewHolder>(R.layout.item_path_list, this.pathItems) {
            @Override
            public void convert(final BaseViewHolder holder, final PathBean bean) {
                ImageView arrowView;
                if (holder != null) {
                    arrowView = holder.getView(R.id.item_path_list_arrows);
                } else {
                    arrowView = null;
                }

                TextView titleView;
                if (holder != null) {
                    titleView = holder.getView(R.id.item_path_list_title);
                } else {
                    titleView = null;
                }

                if (titleView != null) {
                    titleView.setText(bean != null ? bean.getTitle() : null);
                }

                // Compares against the size of pathItems when the row is bound, so a row is drawn
                // correctly only if the adapter received the same list through setNewData.
                boolean isLast = holder != null
                        && holder.getLayoutPosition() == UnZipListActivity.this.getPathItems().size() - 1;

                if (isLast) {
                    if (arrowView != null) {
                        arrowView.setVisibility(View.GONE);
                    }

                    if (titleView != null) {
                        titleView.setTextColor(Color.parseColor("#202020"));
                    }
                } else {
                    if (arrowView != null) {
                        arrowView.setVisibility(View.VISIBLE);
                    }

                    if (titleView != null) {
                        titleView.setTextColor(Color.parseColor("#3D77F8"));
                    }
                }

                if (holder != null) {
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        // The listener is set again on every bind and captures this holder and
                        // bean, so a recycled view always navigates to the segment it currently
                        // shows.
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (UnZipListActivity.this.isEditMode()) {
                                    return;
                                }

                                // The position is checked again at click time instead of reusing
                                // isLast, because the holder may have moved since it was bound.
                                boolean clickedLast = holder != null
                                        && holder.getLayoutPosition() == UnZipListActivity.this.getPathItems().size() - 1;

                                // Clicking the last segment (the current folder) does nothing
                                if (!clickedLast) {
                                    // getPath() must not be null. new File already fails on a null
                                    // path, before the requireNonNull below runs.
                                    UnZipListActivity.this.setCurrentFile(new File(bean != null ? bean.getPath() : null));
                                    String targetPath = bean != null ? bean.getPath() : null;
                                    Objects.requireNonNull(targetPath);
                                    // The segment path is stored as getPathList produced it, so
                                    // whether it ends with "/" depends on that helper.
                                    UnZipListActivity.this.setCurrentPath(targetPath);
                                    UnZipListActivity.this.getFileItems().clear();
                                    File current = UnZipListActivity.this.getCurrentFile();
                                    Objects.requireNonNull(current);
                                    File[] files = current.listFiles();
                                    for (File child : files) {
                                        FileSelectBean childBean = new FileSelectBean();
                                        childBean.setFile(child);
                                        childBean.setIscheck(false);
                                        UnZipListActivity.this.getFileItems().add(childBean);
                                    }

                                    // Rebuilding from the tapped segment's path keeps the
                                    // breadcrumb row in step with the folder now listed.
                                    UnZipListActivity.this.setPathItems(FileUtils.getPathList(bean != null ? bean.getPath() : null));
                                    BaseQuickAdapter pathListAdapter = UnZipListActivity.this.getPathAdapter();
                                    if (pathListAdapter != null) {
                                        pathListAdapter.setNewData(UnZipListActivity.this.getPathItems());
                                    }

                                    BaseQuickAdapter fileListAdapter = UnZipListActivity.this.getFileAdapter();
                                    if (fileListAdapter != null) {
                                        fileListAdapter.setNewData(UnZipListActivity.this.getFileItems());
                                    }

                                    // Runs whether or not the adapters exist, unlike the back
                                    // handlers, because a breadcrumb can only be tapped after both
                                    // adapters were set up.
                                    UnZipListActivity.this.updateEmptyState();
                                }
                            }
                        });
                    }
                }
            }
        };
        ((RecyclerView) this.findCachedView(R.id.activity_un_zip_list_path)).setAdapter(this.pathAdapter);
        ((RecyclerView) this.findCachedView(R.id.activity_un_zip_list_rv)).setLayoutManager(fileLayoutManager);
        ((RecyclerView) this.findCachedView(R.id.activity_un_zip_list_rv)).addItemDecoration(new MyRecyclerViewDivider(this, 0, DensityUtils.dp2px(1.0F), ContextCompat.getColor(this.getApplicationContext(), R.color.theme_bg)));
        this.fileAdapter = new BaseQuickAdapter<FileSelectBean, BaseViewHolder>(R.layout.item_files_list1, this.fileItems) {
            @Override
            public void convert(BaseViewHolder holder, final FileSelectBean bean) {
                if (holder != null) {
                    String name;
                    if (bean != null && bean.getFile() != null) {
                        name = bean.getFile().getName();
                    } else {
                        name = null;
                    }
                    holder.setText(R.id.item_files_list1_name, name);
                }

                // Formats the modified time to the minute with the pattern shown. A new formatter
                // is made on each bind.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Long lastModified;
                if (bean != null && bean.getFile() != null) {
                    lastModified = bean.getFile().lastModified();
                } else {
                    lastModified = null;
                }
                Objects.requireNonNull(lastModified);
                String time = TimeUtils.millis2String(lastModified, format);

                CheckBox checkBox;
                if (holder != null) {
                    checkBox = holder.getView(R.id.item_files_list1_check);
                } else {
                    checkBox = null;
                }

                final ImageView shareView;
                if (holder != null) {
                    shareView = holder.getView(R.id.item_files_list1_fenxiang);
                } else {
                    shareView = null;
                }

                if (holder != null) {
                    holder.setText(R.id.item_files_list1_time, time);
                }

                SwipeMenuLayout swipeMenuLayout;
                if (holder != null) {
                    swipeMenuLayout = holder.getView(R.id.item_files_list1_swipemenu);
                } else {
                    swipeMenuLayout = null;
                }
                Objects.requireNonNull(swipeMenuLayout);
                // Swiping is turned off for every row, so any actions hidden in the swipe menu
                // cannot be reached on this screen.
                swipeMenuLayout.setSwipeEnable(false);

                if (holder != null) {
                    File sizeFile = bean != null ? bean.getFile() : null;
                    Objects.requireNonNull(sizeFile);
                    // The size text comes from File.length() for both files and folders.
                    holder.setText(R.id.item_files_list1_size, FileUtils.formatFileSize(sizeFile.length()));
                }

                TextView numberView;
                if (holder != null) {
                    numberView = holder.getView(R.id.item_files_list1_number);
                } else {
                    numberView = null;
                }

                if (checkBox != null) {
                    Boolean checked;
                    if (bean != null) {
                        checked = bean.isIscheck();
                    } else {
                        checked = null;
                    }

                    Objects.requireNonNull(checked);
                    // The checkbox is set while the listener from an earlier bind may still be
                    // attached. That listener's isPressed check keeps this programmatic change
                    // from writing into the earlier bean.
                    checkBox.setChecked(checked);
                }

                File itemFile = bean != null ? bean.getFile() : null;
                Objects.requireNonNull(itemFile);
                // Folders hide the share button and show an entry count. Files show the share
                // button and hide the count.
                if (itemFile.isDirectory()) {
                    Objects.requireNonNull(shareView);
                    shareView.setVisibility(View.GONE);
                    if (numberView != null) {
                        numberView.setVisibility(View.VISIBLE);
                    }

                    File[] children;
                    if (bean != null && bean.getFile() != null) {
                        children = bean.getFile().listFiles();
                    } else {
                        children = null;
                    }

                    if (numberView != null) {
                        // The count is the number of direct children listFiles returns. For
                        // example, a folder holding three entries shows "3项".
                        numberView.setText(String.valueOf(children != null ? Integer.valueOf(children.length) : null) + "项");
                    }

                    if (holder != null) {
                        ImageView iconView = holder.getView(R.id.item_files_list1_image);
                        if (iconView != null) {
                            iconView.setImageDrawable(ContextCompat.getDrawable(UnZipListActivity.this, R.drawable.wenjianjia));
                        }
                    }
                } else {
                    Objects.requireNonNull(shareView);
                    shareView.setVisibility(View.VISIBLE);
                    if (numberView != null) {
                        numberView.setVisibility(View.GONE);
                    }

                    if (holder != null) {
                        ImageView iconView = holder.getView(R.id.item_files_list1_image);
                        if (iconView != null) {
                            FileTypeManager typeManager = FileTypeManager.getInstance();
                            File iconFile = bean != null ? bean.getFile() : null;
                            Objects.requireNonNull(iconFile);
                            // The icon is chosen from the type that FileUtils.getFileType derives
                            // from the file name.
                            iconView.setImageDrawable(typeManager.getFileIcon(UnZipListActivity.this, FileUtils.getFileType(iconFile.getName()), 1));
                        }
                    }
                }

                // In edit mode the share button is hidden for every row. Outside edit mode only
                // the checkbox is hidden, so the share button keeps the visibility the file or
                // folder branch above gave it.
                if (UnZipListActivity.this.isEditMode()) {
                    if (checkBox != null) {
                        checkBox.setVisibility(View.VISIBLE);
                    }

                    shareView.setVisibility(View.GONE);
                } else if (checkBox != null) {
                    checkBox.setVisibility(View.GONE);
                }

                // Set on every row. On folder rows the button is hidden, so only file rows can
                // trigger it.
                shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String packageName;
                        try {
                            // Looks up this app's own package name to build the FileProvider
                            // authority "<package>.fileprovider". That authority must match the
                            // provider declared in the app manifest.
                            packageName = UnZipListActivity.this.getPackageManager().getPackageInfo(UnZipListActivity.this.getPackageName(), 0).packageName;
                        } catch (PackageManager.NameNotFoundException e) {
                            throw new IllegalStateException(e);
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            File sharedFile = bean != null ? bean.getFile() : null;
                            Objects.requireNonNull(sharedFile);
                            uri = FileProvider.getUriForFile(UnZipListActivity.this, packageName + ".fileprovider", new File(sharedFile.getAbsolutePath()));
                        } else {
                            File sharedFile = bean != null ? bean.getFile() : null;
                            Objects.requireNonNull(sharedFile);
                            uri = Uri.fromFile(new File(sharedFile.getAbsolutePath()));
                        }

                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        FileTypeManager typeManager = FileTypeManager.getInstance();
                        File typedFile = bean != null ? bean.getFile() : null;
                        Objects.requireNonNull(typedFile);
                        // The MIME type comes from the file name, so receiving apps are filtered
                        // by the file's kind.
                        intent.setType(typeManager.getMimeType(typedFile.getName()));
                        File namedFile = bean != null ? bean.getFile() : null;
                        Objects.requireNonNull(namedFile);
                        // The chooser title wraps the file name, so the picker names the file
                        // being shared.
                        UnZipListActivity.this.startActivity(Intent.createChooser(intent, "分享" + namedFile.getName() + "到"));
                    }
                });
                if (checkBox != null) {
                    // Replaced on each bind, so a tap updates the bean currently shown in this
                    // row.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                            // Only user taps change the selection, not rebinding
                            if (button.isPressed() && bean != null) {
                                bean.setIscheck(isChecked);
                            }
                        }
                    });
                }

                if (holder != null) {
                    LinearLayout itemLayout = holder.getView(R.id.item_files_list1_layout);
                    if (itemLayout != null) {
                        itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (UnZipListActivity.this.isEditMode()) {
                                    return;
                                }

                                File clickedFile = bean != null ? bean.getFile() : null;
                                Objects.requireNonNull(clickedFile);
                                if (clickedFile.isDirectory()) {
                                    UnZipListActivity.this.setCurrentFile(bean != null ? bean.getFile() : null);
                                    File dir = bean != null ? bean.getFile() : null;
                                    Objects.requireNonNull(dir);
                                    String absolutePath = dir.getAbsolutePath();
                                    // Stored without a trailing "/", which differs from the back
                                    // handlers. The root check there still works because it reads
                                    // currentFile, not currentPath.
                                    UnZipListActivity.this.setCurrentPath(absolutePath);
                                    UnZipListActivity.this.getFileItems().clear();
                                    File current = UnZipListActivity.this.getCurrentFile();
                                    Objects.requireNonNull(current);
                                    File[] files = current.listFiles();
                                    for (File child : files) {
                                        FileSelectBean childBean = new FileSelectBean();
                                        childBean.setFile(child);
                                        childBean.setIscheck(false);
                                        UnZipListActivity.this.getFileItems().add(childBean);
                                    }

                                    BaseQuickAdapter fileListAdapter = UnZipListActivity.this.getFileAdapter();
                                    if (fileListAdapter != null) {
                                        fileListAdapter.setNewData(UnZipListActivity.this.getFileItems());
                                    }

                                    File pathFile = bean != null ? bean.getFile() : null;
                                    Objects.requireNonNull(pathFile);
                                    // The breadcrumbs are rebuilt from the folder's absolute path,
                                    // so they extend by the folder just entered.
                                    UnZipListActivity.this.setPathItems(FileUtils.getPathList(pathFile.getAbsolutePath()));
                                    BaseQuickAdapter pathListAdapter = UnZipListActivity.this.getPathAdapter();
                                    if (pathListAdapter != null) {
                                        pathListAdapter.setNewData(UnZipListActivity.this.getPathItems());
                                    }

                                    UnZipListActivity.this.updateEmptyState();
                                } else {
                                    // The match is a substring test against the whole type string,
                                    // with both sides in upper case, so case differences between
                                    // the extension and the list are ignored.
                                    String imageTypes = FileTypeManager.image.toUpperCase();
                                    File imageFile = bean != null ? bean.getFile() : null;
                                    Objects.requireNonNull(imageFile);
                                    String imageFileType = FileUtils.getFileType(imageFile.getName()).toUpperCase();
                                    if (imageTypes.contains(imageFileType)) {
                                        File shownFile = bean != null ? bean.getFile() : null;
                                        Objects.requireNonNull(shownFile);
                                        UnZipListActivity.this.showImageDialog(shownFile.getAbsolutePath());
                                    } else {
                                        // Checked only when the image test fails, so a type found
                                        // in both strings opens as an image.
                                        String videoTypes = FileTypeManager.video.toUpperCase();
                                        File videoFile = bean != null ? bean.getFile() : null;
                                        Objects.requireNonNull(videoFile);
                                        String videoFileType = FileUtils.getFileType(videoFile.getName()).toUpperCase();
                                        if (videoTypes.contains(videoFileType)) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            String packageName;
                                            try {
                                                packageName = UnZipListActivity.this.getPackageManager().getPackageInfo(UnZipListActivity.this.getPackageName(), 0).packageName;
                                            } catch (PackageManager.NameNotFoundException e) {
                                                throw new IllegalStateException(e);
                                            }
                                            Uri uri;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                String authority = packageName + ".fileprovider";
                                                File playedFile = bean != null ? bean.getFile() : null;
                                                Objects.requireNonNull(playedFile);
                                                uri = FileProvider.getUriForFile(UnZipListActivity.this, authority, new File(playedFile.getAbsolutePath()));
                                            } else {
                                                File playedFile = bean != null ? bean.getFile() : null;
                                                Objects.requireNonNull(playedFile);
                                                uri = Uri.fromFile(new File(playedFile.getAbsolutePath()));
                                            }

                                            // Starts the player in a new, cleared task. The read
                                            // grant lets the receiving app open the content URI
                                            // built above.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.setDataAndType(uri, "video/*");
                                            UnZipListActivity.this.startActivity(intent);
                                        } else {
                                            File otherFile = bean != null ? bean.getFile() : null;
                                            Objects.requireNonNull(otherFile);
                                            String otherFileType = FileUtils.getFileType(otherFile.getAbsolutePath()).toUpperCase();
                                            // HTML files are not opened here. The toast points the
                                            // user to the long-press, which copies a link instead.
                                            if (otherFileType.contains("html".toUpperCase())) {
                                                ToastUtil.show("请长按复制到浏览器打开!");
                                            } else {
                                                File openedFile = bean != null ? bean.getFile() : null;
                                                Objects.requireNonNull(openedFile);
                                                // All remaining types go to FileUtils.openFile with
                                                // a fresh File built from the absolute path.
                                                FileUtils.openFile(UnZipListActivity.this, new File(openedFile.getAbsolutePath()));
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

                if (holder != null) {
                    LinearLayout itemLayout = holder.getView(R.id.item_files_list1_layout);
                    if (itemLayout != null) {
                        itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                // Returning true below consumes the long press, so the row's click
                                // handler does not also fire after it.
                                File pressedFile = bean != null ? bean.getFile() : null;
                                Objects.requireNonNull(pressedFile);
                                if (!pressedFile.isDirectory()) {
                                    UnZipListActivity.this.isEditMode();
                                }

                                File typedFile = bean != null ? bean.getFile() : null;
                                Objects.requireNonNull(typedFile);
                                String fileType = FileUtils.getFileType(typedFile.getAbsolutePath()).toUpperCase();
                                // HTML files are copied as a file:// link for opening in a browser
                                if (fileType.contains("html".toUpperCase())) {
                                    File copiedFile = bean != null ? bean.getFile() : null;
                                    Objects.requireNonNull(copiedFile);
                                    FileUtils.copyToClipboard("file://" + copiedFile.getAbsolutePath());
                                }

                                return true;
                            }
                        });
                    }
                }
            }
        };
        ((RecyclerView) this.findCachedView(R.id.activity_un_zip_list_rv)).setAdapter(this.fileAdapter);
        ((TextView) this.findCachedView(R.id.activity_un_zip_list_edit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Which way the toggle goes is decided by the button's current label, not by the
                // editMode field. The label and the field are switched together in each branch to
                // keep them in step.
                if (Objects.equals(((TextView) UnZipListActivity.this.findCachedView(R.id.activity_un_zip_list_edit)).getText().toString(), "编辑")) {
                    ((TextView) UnZipListActivity.this.findCachedView(R.id.activity_un_zip_list_edit)).setText("取消");
                    ((LinearLayout) UnZipListActivity.this.findCachedView(R.id.activity_un_zip_list_delete_layout)).setVisibility(View.VISIBLE);
                    UnZipListActivity.this.findCachedView(R.id.activity_un_zip_list_delete_line).setVisibility(View.VISIBLE);
                    UnZipListActivity.this.findCachedView(R.id.activity_un_zip_list_rv_line).setVisibility(View.VISIBLE);
                    // The flag is set before notifyDataSetChanged so that every rebound row sees
                    // edit mode and shows its checkbox.
                    UnZipListActivity.this.editMode = true;
                    RecyclerView.Adapter adapter = UnZipListActivity.this.fileAdapter;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    ((LinearLayout) UnZipListActivity.this.findCachedView(R.id.activity_un_zip_list_delete_layout)).setVisibility(View.GONE);
                    UnZipListActivity.this.findCachedView(R.id.activity_un_zip_list_delete_line).setVisibility(View.GONE);
                    UnZipListActivity.this.findCachedView(R.id.activity_un_zip_list_rv_line).setVisibility(View.GONE);
                    ((TextView) UnZipListActivity.this.findCachedView(R.id.activity_un_zip_list_edit)).setText("编辑");
                    UnZipListActivity.this.editMode = false;
                    // Leaving edit mode unchecks every entry, so the next edit session starts with
                    // nothing selected.
                    List items = UnZipListActivity.this.fileItems;
                    if (items != null && items.size() > 0) {
                        Iterator iterator = UnZipListActivity.this.fileItems.iterator();
                        while (iterator.hasNext()) {
                            ((FileSelectBean) iterator.next()).setIscheck(false);
                        }
                    }

                    RecyclerView.Adapter adapter = UnZipListActivity.this.fileAdapter;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        ((TextView) this.findCachedView(R.id.activity_un_zip_list_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the checked entries in two passes. The first pass only checks whether
                // any entry is checked, so that the toast appears when none is. The second pass
                // deletes each checked entry on disk and removes it from the list.
                List items = UnZipListActivity.this.fileItems;
                if (items != null && items.size() > 0) {
                    boolean anyChecked = false;
                    Iterator iterator = UnZipListActivity.this.fileItems.iterator();
                    while (iterator.hasNext()) {
                        if (((FileSelectBean) iterator.next()).isIscheck()) {
                            anyChecked = true;
                        }
                    }

                    if (anyChecked) {
                        Iterator removeIterator = UnZipListActivity.this.fileItems.iterator();
                        while (removeIterator.hasNext()) {
                            FileSelectBean selectedBean = (FileSelectBean) removeIterator.next();
                            if (selectedBean.isIscheck()) {
                                com.blankj.utilcode.util.FileUtils.delete(selectedBean.getFile());
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException during the loop over fileItems.
                                removeIterator.remove();
                            }
                        }

                        RecyclerView.Adapter adapter = UnZipListActivity.this.fileAdapter;
                        if (adapter != null) {
                            // Rebinds every row after the removals. Edit mode stays on, so the
                            // user can delete more entries without switching it on again.
                            adapter.notifyDataSetChanged();
                        }

                        // A folder emptied by the deletion switches to the no-file placeholder
                        // here.
                        UnZipListActivity.this.updateEmptyState();
                    } else {
                        ToastUtil.show("没有选择文件!");
                    }
                } else {
                    ToastUtil.show("没有选择文件!");
                }
            }
        });
    }

    @Override
    public BasePresenter createPresenter() {
        return new BasePresenter();
    }
}
