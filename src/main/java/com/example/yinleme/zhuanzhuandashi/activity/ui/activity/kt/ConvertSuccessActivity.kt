/*
 * Shows the result screen after a file conversion. It reads the output path, title, download link,
 * file key and type from the launching Intent, counts the conversion in preferences, and fills in
 * the file's name, size and either a preview or a type icon. The title and file type decide what
 * the main button does: preview, unzip into a folder and list it, or copy the file into the
 * gallery folder. The share button either sends the file through the system chooser or opens a
 * dialog offering WeChat, QQ, link copy or file share. Renaming asks the server first, then
 * renames the local file and updates filePath, fileName and downUrl, which the later click
 * handlers read. Event and read-status calls run on the io scheduler, deliver on the main thread
 * and ignore their results.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.MainActivity
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.bean.BannerBean
import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean
import com.example.yinleme.zhuanzhuandashi.bean.DownFileInForBean
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.umeng.analytics.MobclickAgent

import java.io.File

import org.greenrobot.eventbus.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import unnamed.ApiClient
import unnamed.FileSizeUtil
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.FindVideoPresenter
import unnamed.ImageLoader
import unnamed.PermissionChecker
import unnamed.AppIcons
import unnamed.NotificationHelper
import unnamed.PptUnlockEvent
import unnamed.ReadStatusEvent
import unnamed.ShareListener
import unnamed.TaskExecutor
import unnamed.TencentHelper
import unnamed.ToastUtil
import unnamed.FileCleanupTask
import unnamed.FeatureConfig
import unnamed.ConvertTracker

/**
 * The presenter type is only what createPresenter hands to BaseActivity; nothing in this class
 * calls it.
 */
class ConvertSuccessActivity : BaseActivity<FindVideoPresenter>() {

    /**
     * The three dialogs are built on first use and kept, so every later show call reuses the same
     * dialog and sets its window content again.
     */
    private var shareDialog: AlertDialog? = null
    private var renameDialog: AlertDialog? = null
    private var loginDialog: AlertDialog? = null
    /**
     * Holds the "path" extra at first; after a successful rename it becomes App.APP_DOWN_PATH plus
     * the new name. Preview, save, unzip and share read it when clicked, so they follow a rename.
     */
    var filePath:String=""
    /**
     * The link sent by WeChat, QQ and copy-link shares. It starts as the "down" extra and is
     * replaced by the rename response's fileurl, or by its downloadurl when fileurl is empty.
     */
    var downUrl: String = ""
    private var title: String = ""
    var fileName: String = ""
    /**
     * Server key of the converted file, sent with the file event, mark-read and rename calls.
     */
    private var fileKey: String = ""
    /**
     * The "type" extra. The value "filepack" sends the share button straight to the system share
     * sheet, and ConvertTracker also receives it.
     */
    private var type: String = ""

    /**
     * Only request code 10103 is forwarded to TencentHelper, with a fresh ShareListener for the
     * outcome; every other result goes to super alone.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // QQ 分享结果回调
        if (requestCode == 10103) {
            TencentHelper.handleActivityResult(
                requestCode, resultCode, data, ShareListener())
        }

    }


    /**
     * Order matters only at the start: the counters and read flags are written before the extras
     * are read. The click listeners set up afterwards read the fields when clicked, not when
     * attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.example.yinleme.qntpys.R.layout.activity_convert_success)

        findViewById<View>(R.id.layout_status_height).getLayoutParams().height =
            FileUtils.getStatusBarHeight(this)

        // Both counters default to 0, so the first conversion stores 1. Logged-in users bump
        // "usercishu" and get an unread marker (event plus isShowRead true). Guests bump
        // "youkecishu" and set "isconvertsuccess".
        if (mApp.token.isNotEmpty()) {
            val userCount = prefs.getInt("usercishu", 0) + 1
            prefs.put("usercishu", userCount)
            EventBus.getDefault().post(ReadStatusEvent("read", "", "", "", "", 0))
            prefs.put("isShowRead", true)
        } else {
            val touristCount = prefs.getInt("youkecishu", 0) + 1
            prefs.put("youkecishu", touristCount)
            prefs.put("isconvertsuccess", true)
        }

        // toString on a missing extra gives the text "null", not a null reference. For example, no
        // "down" extra makes downUrl equal to "null".
        filePath = intent.getStringExtra("path").toString()
         title = intent.getStringExtra("title").toString()
        downUrl = intent.getStringExtra("down").toString()
        fileKey = intent.getStringExtra("filekey").toString()
        type = intent.getStringExtra("type").toString()
        // File.name keeps only the last segment, e.g. "/a/b/report.pdf" gives "report.pdf".
        fileName = File(filePath).name
        // Records action "3" for this file key; the reply is ignored.
        reportFileEvent("3", fileKey)

        ConvertTracker.getInstance().report(this, type)
        LogUtils.d("title:" + title + "---" + prefs.getInt("isShiYong", 0))

        // Only when the PPT compression feature flag is on and the title is "PPT压缩" does this set
        // "isShiYong" to 1 and post PptUnlockEvent.
        if (FeatureConfig.isPptCompressEnabled() && title == "PPT压缩") {
            LogUtils.d("进来了")
            prefs.put("isShiYong", 1)

            EventBus.getDefault().post(PptUnlockEvent())
        }

        findViewById<ImageView>(R.id.activity_convert_success_back).setOnClickListener {
                finish() }



        // Names longer than 16 characters show their first 16 plus "...". A 20-character name
        // therefore shows 19 characters. renameTo uses the same rule.
        findViewById<TextView>(R.id.activity_convert_success_name)
            .setText(if (fileName.length > 16) fileName.substring(0, 16) + "..." else fileName)
        findViewById<TextView>(R.id.activity_convert_success_size)
            .setText(FileUtils.formatFileSize( FileSizeUtil.getFileSize(filePath)))
        findViewById<TextView>(R.id.activity_convert_success_title).setText(title)

        // The two image titles, and any file whose uppercased type appears inside the uppercased
        // FileTypeManager.image text, show the picture itself in layout2 and hide layout1. Every
        // other file keeps layout1 with an icon from getFileIcon.
        if (title == "图片格式转换" || title == "图片压缩") {
            findViewById<RelativeLayout>(R.id.activity_convert_success_image_layout2).setVisibility(View.VISIBLE)
            findViewById<RelativeLayout>(R.id.activity_convert_success_image_layout1).setVisibility(View.GONE)
            ImageLoader.load(
                filePath,
                findViewById<ImageView>(R.id.activity_convert_success_image2),
                com.example.yinleme.qntpys.R.drawable.image_default
            )
        } else {
            if (FileTypeManager.image.uppercase()
                    .contains(FileUtils.getFileType(filePath).uppercase())
            ) {
                findViewById<RelativeLayout>(R.id.activity_convert_success_image_layout2).setVisibility(View.VISIBLE)
                findViewById<RelativeLayout>(R.id.activity_convert_success_image_layout1).setVisibility(View.GONE)
                ImageLoader.load(
                    filePath,
                    findViewById<ImageView>(R.id.activity_convert_success_image2),
                    com.example.yinleme.qntpys.R.drawable.image_default
                )
            } else {
                ImageLoader.load(
                    FileTypeManager.getInstance().getFileIcon(this,FileUtils.getFileType(filePath),2),
                    findViewById<ImageView>(R.id.activity_convert_success_image),
                    com.example.yinleme.qntpys.R.drawable.image_default
                )
            }
        }

        // The media-scan broadcast is sent only when the lowercased image type text does not
        // contain the type returned for fileName.
        if (!FileTypeManager.image.lowercase()
                .contains(FileUtils.getFileType(fileName))
        ) {
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                data = Uri.fromFile(File(filePath))
            }
            sendBroadcast(intent)
        }

        // The branch is picked from the button's current label, not from title. The label is set
        // further down, but it is read only at click time. "预览文件" previews, "解压文件" unzips, and any
        // other label, such as "保存至相册", goes to the last branch.
        findViewById<LinearLayout>(R.id.activity_convert_success_yulan).setOnClickListener {
            if (findViewById<TextView>(R.id.activity_convert_success_yulan_text)
                    .getText().toString() ==
                "预览文件"
            ) {
                // Video results open in an external player. The file is looked up at
                // App.APP_DOWN_PATH plus fileName, not at filePath.
                if (title == "视频压缩") {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val packageName = packageManager.getPackageInfo(packageName, 0).packageName
                    // From API 24 the file is shared as a content URI from the
                    // "<package>.fileprovider" authority, with FLAG_GRANT_READ_URI_PERMISSION.
                    // Older versions pass a plain file URI.
                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(
                            this,
                            "$packageName.fileprovider",
                            File(App.APP_DOWN_PATH + fileName)
                        )
                    } else {
                        Uri.fromFile(File(App.APP_DOWN_PATH + fileName))
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(uri, "video/*")
                    startActivity(intent)
                } else {
                    val intent = Intent(this, TbsWebviewActivity::class.java)
                    intent.putExtra("path", filePath)
                    intent.putExtra("title", title)
                    intent.putExtra("password", "")
                    startActivity(intent)
                }

                // Opening a preview clears the logged-in user's unread marker locally and tells
                // the server through markRead.
                if (mApp.token.isNotEmpty()) {
                    EventBus.getDefault().post(ReadStatusEvent("unread", "", "", "", "", 0))
                    prefs.put("isShowRead", false)
                    markRead(fileKey)
                }
            } else if (findViewById<TextView>(R.id.activity_convert_success_yulan_text)
                    .getText().toString() ==
                "解压文件"
            ) {
                val zipFilePath = File(filePath)
                // The folder is the file name up to its first ".", as the file library names it.
                val address = App.APP_UNZIP_PATH + zipFilePath.name.substring(
                    0,
                    zipFilePath.name.indexOf(".")
                )
                val name = filePath.substring(
                    filePath.indexOf("/"),
                    filePath.indexOf(".")
                )
                // An existing folder counts as a finished unzip. Nothing is extracted again, and
                // CadListActivity opens on the folder as it stands.
                val unzipped = File(address).exists()
                if (!unzipped) {
                    // On API 24 and up, an exception during unzip shows the failure toast and no
                    // list is opened.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            FileUtils.unzipFile(zipFilePath, address)
                            ToastUtil.show("解压成功!")
                            openCadList(address)
                        } catch (e: Exception) {
                            ToastUtil.show("解压失败!")
                        }
                    } else {
                        FileUtils.unzipFileLegacy(File(filePath), address)
                        ToastUtil.show("解压成功!")
                        openCadList(address)
                    }
                } else {
                    ToastUtil.show("已解压完成！")
                    openCadList(address)
                }
            } else {
                // Image-type titles whose output is a zip open in ImageYuLanActivity. Everything
                // else in this branch is copied to the gallery folder.
                if (FileTypeManager.getInstance().isImageTitle(title) &&
                    FileUtils.getFileType(filePath).uppercase().contains("zip".uppercase())
                ) {
                    val intent = Intent(this, ImageYuLanActivity::class.java)
                    intent.putExtra("path", filePath)
                    intent.putExtra("title", title)
                    intent.putExtra("password", "")
                    startActivity(intent)

                    if (mApp.token.isNotEmpty()) {
                        EventBus.getDefault().post(ReadStatusEvent("unread", "", "", "", "", 0))
                        prefs.put("isShowRead", false)
                        markRead(fileKey)
                    }
                } else {
                    val file = File(filePath)
                    var savePath = FileUtils.getSaveImagePath() + file.name
                    var saveFile = File(savePath)
                    // If a file of the same name is already in the save folder, getNewPath
                    // supplies another path, so the existing file is not overwritten.
                    if (saveFile.exists()) {
                        savePath = FileUtils.getNewPath(FileUtils.getSaveImagePath(), file.name)
                        saveFile = File(savePath)
                    }
                    FileSizeUtil.copyFile(filePath, savePath)

                    // The scan is for the copy, not the original, so it shows up in the gallery;
                    // the screen then closes.
                    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                        data = Uri.fromFile(File(saveFile.path))
                    }
                    sendBroadcast(intent)

                    ToastUtil.show("保存成功!")
                    finish()
                }
            }
        }

        // Sets the main button's label. Unzip titles with a zip get "解压文件", and unzip titles
        // without one hide the button. Image titles get "保存至相册" with a download icon. Video
        // compression forces the button visible. All other titles keep the label from the layout.
        if (FileTypeManager.getInstance().isUnzipTitle(title)) {
            if (FileUtils.getFileType(filePath).uppercase().contains("zip".uppercase())) {
                findViewById<TextView>(R.id.activity_convert_success_yulan_text).setText("解压文件")
            } else {
                findViewById<LinearLayout>(R.id.activity_convert_success_yulan).setVisibility(View.GONE)
            }

            findViewById<TextView>(R.id.activity_convert_success_hint)
                .setText(getString(com.example.yinleme.qntpys.R.string.convertsuccessHint))
        } else if (FileTypeManager.getInstance().isImageTitle(title) || title == "图片格式转换" ||
            title == "图片压缩" || title == "CAD转图片"
        ) {
            findViewById<TextView>(R.id.activity_convert_success_yulan_text).setText("保存至相册")
            val xiazai =
                ContextCompat.getDrawable(this, com.example.yinleme.qntpys.R.drawable.xiazai_icon)
            if (xiazai != null) {
                // setCompoundDrawables draws nothing unless the drawable has bounds, so they are
                // set to its minimum size first.
                xiazai.setBounds(0, 0, xiazai.minimumWidth, xiazai.minimumHeight)
            }

            findViewById<TextView>(R.id.activity_convert_success_yulan_text).setCompoundDrawables(
                xiazai,
                null,
                null,
                null
            )
        } else if (title == "视频压缩") {
            findViewById<LinearLayout>(R.id.activity_convert_success_yulan).setVisibility(View.VISIBLE)
        }

        findViewById<LinearLayout>(R.id.activity_convert_success_fenxiang).setOnClickListener {
            // These three cases share the file directly, whatever the login or permission state.
            if (type == "filepack" || title == "图片压缩" || title == "视频压缩") {
                shareFile()
            } else {
                if (mApp.token.isNotEmpty()) {
                    MobclickAgent.onEvent(this, "success_click_share")

                    // Because && binds tighter than ||, this reads as (storage and network and
                    // camera) or (storage and location and camera). If neither holds, the share
                    // dialog opens.
                    if (PermissionChecker.hasStorage() && PermissionChecker.hasNetwork() &&
                        PermissionChecker.hasCamera() || PermissionChecker.hasStorage() &&
                        PermissionChecker.hasLocation() && PermissionChecker.hasCamera()
                    ) {
                        shareFile()
                    } else {
                        showShareDialog()
                    }
                } else {
                    // Guests with storage and network share directly; otherwise startLogin is
                    // called.
                    if (PermissionChecker.hasStorage() && PermissionChecker.hasNetwork()) {
                        shareFile()
                    } else {
                        startLogin()
                    }
                }
            }
        }

        // Opens MainActivity with "isFlies" set to true, then closes this screen.
        findViewById<TextView>(R.id.activity_convert_success_files).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("isFlies", true)
            startActivity(intent)
            finish()
        }

        // Only logged-in users may rename; guests get the login prompt dialog.
        findViewById<TextView>(R.id.activity_convert_success_name).setOnClickListener {
            if (mApp.token.isNotEmpty()) {
                showRenameDialog()
            } else {
                showLoginPromptDialog()
            }
        }

        // From API 31 a PendingIntent must declare whether it is mutable, so FLAG_IMMUTABLE is
        // used there. Older versions use FLAG_UPDATE_CURRENT. Both use request code 0 and open
        // MainActivity on the files view.
        if (mApp.token.length > 0) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("isFlies", true)
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            NotificationHelper.getInstance().showNotification(
                "文件转换成功",
                "点击可至文件库查看",
                pendingIntent
            )
        }

        if (mApp.token.isNotEmpty()) {
            // reportEvent returns without sending unless isVip is "1".
            reportEvent("6")
        }
    }


    /**
     * Hands a FileCleanupTask for App.APP_DOWN_PATH, with "app" and the current App.appSession
     * text, to TaskExecutor. The task therefore runs apart from the activity being destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        TaskExecutor.getInstance().execute(
            FileCleanupTask(
                App.APP_DOWN_PATH,
                "app", App.appSession.toString()
            )
        )
    }

    /**
     * Returns a new FindVideoPresenter each time it is called.
     */
    override fun createPresenter(): FindVideoPresenter? {

        return  FindVideoPresenter();
    }

    /**
     * Sends the file itself with ACTION_SEND through a chooser titled with the file name. Event
     * "7" is reported once the chooser starts, whether or not a target is picked.
     */
    fun shareFile() {
        val packageName = packageManager.getPackageInfo(packageName, 0).packageName
        val intent = Intent(Intent.ACTION_SEND).apply {
            // Same URI rule as the video preview: a FileProvider content URI from API 24, a plain
            // file URI below it.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(this@ConvertSuccessActivity, "$packageName.fileprovider", File(filePath))
            } else {
                Uri.fromFile(File(filePath))
            }
            putExtra(Intent.EXTRA_STREAM, uri)
            // Inside apply, type resolves to the Intent's MIME type, not the activity's type
            // field. Its value comes from getMimeType(fileName).
            type = FileTypeManager.getInstance().getMimeType(fileName)
        }
        startActivity(Intent.createChooser(intent, "分享$fileName"+"到"))
        reportEvent("7")
    }

    /**
     * Opens CadListActivity on the given folder path.
     */
    fun openCadList(path: String) {
        val intent = Intent(this, CadListActivity::class.java).apply {
            putExtra("path", path)
        }
        startActivity(intent)
    }

    /**
     * Shares the download link rather than the file. The Tencent instance is created on the App
     * only when it is missing and then kept there. Event "7" is reported once shareToQQ is called,
     * not when QQ confirms.
     */
    fun shareToQq() {
        if (FileUtils.isQQInstalled(this)) {
            val packageName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName
            if (this.mApp.getTencent() == null) {
                this.mApp.setTencent(TencentHelper.createTencent(App.QQ_APP_ID, this.getApplicationContext(), "$packageName.fileprovider"))
            }
            val params = Bundle()
            params.putInt("req_type", 1)
            params.putString("title", this.fileName)
            params.putString("summary", "你的好友分享了一个文件，快来看看吧！")
            params.putString("targetUrl", this.downUrl)
            params.putString("imageUrl", "")
            params.putString("appName", "示例应用")
            this.mApp.getTencent().shareToQQ(this, params, ShareListener())
            this.reportEvent("7")
        } else {
            ToastUtil.show("未安装QQ")
        }
    }

    /**
     * The server renames first; on code 1 the reply supplies the name, which may differ from what
     * was typed. Any other code shows the server's message. Errors become an empty
     * DownFileInForBean, so the loading indicator shown by showRenameDialog is dismissed here as
     * well.
     */
    fun renameTo(newName: String) {
        val call = ApiClient.get().renameFile(fileKey, newName)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { DownFileInForBean() }
            .doOnNext { response: DownFileInForBean? ->
                dismissLoading()
                if (response != null) {
                    if (response.getCode() == 1) {
                        fileName = response.getData().getNew_file_name()
                        // FileSizeUtil.rename still receives the old filePath; filePath is moved
                        // to App.APP_DOWN_PATH plus the new name only on the next line.
                        FileSizeUtil.rename(filePath, fileName)
                        filePath = App.APP_DOWN_PATH + fileName
                        if (response.getData().getFileurl().length > 0) {
                            downUrl = response.getData().getFileurl()
                        } else {
                            downUrl = response.getData().getDownloadurl()
                        }
                        findViewById<TextView>(R.id.activity_convert_success_name)
                            .setText(if (fileName.length > 16) fileName.substring(0, 16) + "..." else fileName)
                    } else {
                        ToastUtil.show(response.getMsg())
                    }
                } else {
                    ToastUtil.show("服务异常!")
                }
            }
            .doOnError {
                dismissLoading()
                ToastUtil.show("服务异常!")
            }
            .subscribe()
    }

    /** 忽略失败 */
    private fun markRead(fileKey: String?) {
        // Tells the server this file has been viewed. Errors become an empty BaseSocketBean and
        // nothing is done with the reply.
        val call = ApiClient.get().markFileRead(fileKey)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { BaseSocketBean() }
            .doOnNext { }
            .doOnError { }
            .subscribe()
    }

    /**
     * Reuses the shared hint layout: it hides the plain button row and the checkbox and shows the
     * login row. Both text buttons just dismiss; the login row starts login, then dismisses.
     */
    fun showLoginPromptDialog() {
        if (this.loginDialog == null) {
            this.loginDialog = AlertDialog.Builder(this).create()
        }
        // show() comes before setContentView because an AlertDialog builds its own content when
        // first shown, which would replace anything set earlier.
        this.loginDialog?.show()
        this.loginDialog?.setCanceledOnTouchOutside(true)
        this.loginDialog?.setCancelable(true)

        val window = loginDialog?.window!!
        window.setContentView(com.example.yinleme.qntpys.R.layout.dialog_caozuo2_hint)
        window.setBackgroundDrawableResource(com.example.yinleme.qntpys.R.color.transparency)
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

        val contentView = window.findViewById<TextView>(com.example.yinleme.qntpys.R.id.dialog_caozuo2_hint_content)
        val okButton = window.findViewById<TextView>(com.example.yinleme.qntpys.R.id.dialog_caozuo2_hint_ok)
        val cancelButton = window.findViewById<TextView>(com.example.yinleme.qntpys.R.id.dialog_caozuo2_hint_cancel)
        val btnLayout = window.findViewById<LinearLayout>(com.example.yinleme.qntpys.R.id.dialog_caozuo2_hint_btn_layout1)
        val loginButton = window.findViewById<LinearLayout>(com.example.yinleme.qntpys.R.id.dialog_caozuo2_hint_login)
        val checkBox = window.findViewById<CheckBox>(com.example.yinleme.qntpys.R.id.dialog_caozuo2_hint_check)

        btnLayout.visibility = View.GONE
        loginButton.visibility = View.VISIBLE
        checkBox.visibility = View.GONE

        contentView.text = Html.fromHtml("请先登录后才可修改文件名")

        cancelButton.setOnClickListener { loginDialog?.dismiss() }
        okButton.setOnClickListener { loginDialog?.dismiss() }
        loginButton.setOnClickListener {
            startLogin()
            loginDialog?.dismiss()
        }
    }

    fun showRenameDialog() {
        if (this.renameDialog == null) {
            this.renameDialog = AlertDialog.Builder(this).create()
        }
        this.renameDialog?.show()
        this.renameDialog?.setCanceledOnTouchOutside(true)
        this.renameDialog?.setCancelable(true)

        val window = renameDialog?.window!!
        window.setContentView(com.example.yinleme.qntpys.R.layout.dialog_rename)
        window.setBackgroundDrawableResource(com.example.yinleme.qntpys.R.color.transparency)
        // Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for
        // the EditText inside the dialog.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

        val editText = window.findViewById<EditText>(com.example.yinleme.qntpys.R.id.dialog_rename_edit)
        val cancelButton = window.findViewById<TextView>(com.example.yinleme.qntpys.R.id.dialog_rename_cancel)
        val okButton = window.findViewById<TextView>(com.example.yinleme.qntpys.R.id.dialog_rename_ok)

        // The field starts with the text before the first ".", with the cursor at the end, e.g.
        // "report.v2.pdf" shows "report".
        val name = fileName.substring(0, fileName.indexOf("."))
        editText.setText(name)
        editText.setSelection(editText.text.toString().length)

        // An empty field is refused. Otherwise the trimmed text plus the current extension is
        // checked under App.APP_DOWN_PATH, e.g. "final" with "report.pdf" checks "final.pdf". An
        // existing name is refused; otherwise loading shows and renameTo runs.
        okButton.setOnClickListener {
            if (editText.text.toString().length > 0) {
                val extension = "." + FileUtils.getFileType(fileName)
                if (File(App.APP_DOWN_PATH + editText.text.toString().trim() + extension).exists()) {
                    ToastUtil.show("该文件名已存在!")
                } else {
                    showLoading()
                    renameTo(editText.text.toString().trim())
                    renameDialog?.dismiss()
                }
            } else {
                ToastUtil.show("请输入新文件名")
            }
        }

        cancelButton.setOnClickListener { renameDialog?.dismiss() }
    }


    /**
     * Shown as a full-width sheet at the bottom: BOTTOM gravity, zero decor padding, MATCH_PARENT
     * width and no horizontal margin. Unlike the other dialogs, setCancelable is not called here.
     */
    fun showShareDialog() {
        if (this.shareDialog == null) {
            this.shareDialog = AlertDialog.Builder(this).create()
        }
        this.shareDialog?.show()
        this.shareDialog?.setCanceledOnTouchOutside(true)

        val window = shareDialog?.window!!
        window.setContentView(com.example.yinleme.qntpys.R.layout.dialog_share)
        window.setGravity(Gravity.BOTTOM)
        window.decorView.setPadding(0, 0, 0, 0)

        val lp = window.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.horizontalMargin = 0F
        window.attributes = lp

        window.setBackgroundDrawableResource(com.example.yinleme.qntpys.R.color.transparency)
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

        val weixinIcon = window.findViewById<TextView>(com.example.yinleme.qntpys.R.id.dialog_share_weixin)
        val qqIcon = window.findViewById<TextView>(com.example.yinleme.qntpys.R.id.dialog_share_qq)
        val urlCopy = window.findViewById<TextView>(com.example.yinleme.qntpys.R.id.dialog_share_copy)
        val fileShare = window.findViewById<LinearLayout>(com.example.yinleme.qntpys.R.id.dialog_share_file)
        val cancelButton = window.findViewById<TextView>(com.example.yinleme.qntpys.R.id.dialog_share_cancel)

        weixinIcon.setOnClickListener {
            // Link shares (WeChat, QQ, copy link) require isVip "1". Sharing the file itself has
            // no such check.
            if (App.isVip != "1") {
                ToastUtil.show("升级VIP即可享链接分享!")
            } else {
                val icon = AppIcons.APP_LOGO
                // The app logo becomes the bitmap thumbnail of the WeChat message.
                val img = ImageUtils.drawable2Bitmap(ContextCompat.getDrawable(this, icon))
                val api = mApp.getWxApi()
                if (api.isWXAppInstalled()) {
                    val webpage = WXWebpageObject().apply {
                        webpageUrl = downUrl
                    }
                    // Inside apply, title sets the message title, not the activity's title field.
                    val msg = WXMediaMessage(webpage).apply {
                        title = fileName
                        description = "你的好友分享了一个文件，快来看看吧！"
                        setThumbImage(img)
                    }
                    // The current time in milliseconds is the request's transaction id, and
                    // WXSceneSession sends it to a chat. Event "7" is reported once the request is
                    // sent, not when WeChat confirms it.
                    val req = SendMessageToWX.Req().apply {
                        transaction = System.currentTimeMillis().toString()
                        message = msg
                        scene = SendMessageToWX.Req.WXSceneSession
                    }
                    api.sendReq(req)
                    reportEvent("7")
                    shareDialog?.dismiss()
                } else {
                    ToastUtil.show("您还没有安装微信!")
                }
            }
        }

        // QQ link sharing has the same isVip check; the dialog closes after shareToQq returns,
        // even when QQ is not installed.
        qqIcon.setOnClickListener {
            if (App.isVip != "1") {
                ToastUtil.show("升级VIP即可享链接分享!")
            } else {
                shareToQq()
                shareDialog?.dismiss()
            }
        }

        // File sharing runs shareFile and closes the dialog, whatever the isVip value.
        fileShare.setOnClickListener {
            shareFile()
            shareDialog?.dismiss()
        }

        // Puts downUrl on the clipboard through FileUtils and closes the dialog.
        urlCopy.setOnClickListener {
            if (App.isVip != "1") {
                ToastUtil.show("升级VIP即可享链接分享!")
            } else {
                FileUtils.copyToClipboard(downUrl)
                shareDialog?.dismiss()
            }
        }

        cancelButton.setOnClickListener { shareDialog?.dismiss() }
    }

    /**
     * Records a file action such as "3" against the file key; errors become an empty
     * BaseSocketBean and are ignored.
     */
    private fun reportFileEvent(action: String?, fileKey: String?) {
        val call = ApiClient.get().recordFileEvent(fileKey, action)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { BaseSocketBean() }
            .doOnNext { }
            .doOnError { }
            .subscribe()
    }

    /** 忽略失败 */
    fun reportEvent(type: String) {
        // This file sends type "6" when the screen opens and "7" after a share starts. The reply
        // is read as a BannerBean, and errors are replaced by an empty one.
        if (App.isVip !="1") {
            return;
        }
        val call = ApiClient.get().recordEvent(type, "app")
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { BannerBean() }
            .doOnNext { }
            .doOnError { }
            .subscribe()
    }
}
