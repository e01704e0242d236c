/*
 * Lets the user review a list of files passed in as JSON, name a ZIP archive, and pack those files
 * into it under App.APP_DOWN_PATH. The start button validates the name, then runs a quota chain:
 * checkUserQuota refreshes App.convertCount, fetchUserInfo copies account and VIP state into App,
 * and checkFileLimit compares a server count with App.fileLimitNum, leading to zipFiles, a login
 * screen or a limit dialog. zipFiles sets fileKey, registers the task through submitZipTask and
 * zips on a worker thread, whose message makes the handler open ConvertSuccessActivity or report
 * status "2". zipFileName, fileKey and fileType are shared state that the handler reads after the
 * worker finishes.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ZipUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean
import com.example.yinleme.zhuanzhuandashi.bean.FileCountBean
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean
import com.example.yinleme.zhuanzhuandashi.bean.MyBean
import com.example.yinleme.zhuanzhuandashi.widget.RecycleGridDivider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import unnamed.ApiClient
import unnamed.DensityUtils
import unnamed.FileSizeUtil
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.ToastUtil
import unnamed.ZipFilePresenter
import java.io.File
import java.text.SimpleDateFormat
import kotlin.collections.ArrayList
import kotlin.concurrent.thread

class ZipFileActivity : BaseActivity<ZipFilePresenter>() {
    /**
     * The grid adapter is given this same list, so deletions made in the grid change both the
     * empty check on start and the paths that zipFiles packs.
     */
    private var fileList: MutableList<FileInForBean>  = mutableListOf<FileInForBean>()
    /**
     * Written by the worker thread in zipFiles and read on the main thread only after the handler
     * receives message 1.
     */
    private var zipSucceeded: Boolean = false  // 是否打包成功
    /**
     * Set from the name field on each start press, so it always contains ".zip"; it is both the
     * archive name under App.APP_DOWN_PATH and the name sent to addFileRecord.
     */
    private var zipFileName: String = ""                      // 输出文件名
    /**
     * Holds the size of the first listed file only, as returned by FileSizeUtil; submitZipTask
     * sends it as a string.
     */
    private var firstFileSize: Long = 0
    private var dataJson: String = ""
    private var fileType: String = ""
    /**
     * Regenerated on every zipFiles call; submitZipTask, reportStatus and the success screen all
     * read it, so it must be set before any of them runs.
     */
    private var fileKey: String = ""  // 本次任务唯一键
    fun getFileList() = fileList

    /**
     * Receives what == 1 from the zipping thread, so dismissing the loader and starting the next
     * screen happen on the main thread instead of the worker. On success it hands the output path,
     * title, key and type to ConvertSuccessActivity and closes this screen; on failure it reports
     * status "2" and stays.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                dismissLoading()
                if (isZipSucceeded()) {
                    val intent = Intent(this@ZipFileActivity, ConvertSuccessActivity::class.java)
                    // 这里是要成功界面所需要的参数
                    intent.putExtra("path", App.APP_DOWN_PATH + getZipFileName())
                    // getTitle() returns the activity title that onCreate set from the "title"
                    // extra.
                    intent.putExtra("title", getTitle())
                    intent.putExtra("down", "")
                    intent.putExtra("filekey", getFileKey())
                    intent.putExtra("type", getFileType())
                    startActivity(intent)
                    finish()
                } else {
                    reportStatus("2")
                    ToastUtil.show("保存失败!")
                }
            }
        }
    }

    fun getHandler() = handler

    override fun createPresenter(): ZipFilePresenter {
        return ZipFilePresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.example.yinleme.qntpys.R.layout.activity_zip_file)
        BarUtils.transparentStatusBar(this)
        // 调整状态栏高度
        val params = findViewById<View>(R.id.layout_status_height).layoutParams
        // The status bar is made transparent just above, so this spacer's height keeps the content
        // from sliding under it.
        params.height = FileUtils.getStatusBarHeight(this)
        // toString() turns a missing extra into a string, so these fields are non-null even
        // without the extra.
        dataJson = intent.getStringExtra("data").toString()
        fileType = intent.getStringExtra("type").toString()
        title = intent.getStringExtra("title").toString()
        findViewById<TextView>(R.id.activity_zip_file_title).setText(title)
        // The TypeToken keeps the generic element type, so Gson builds FileInForBean objects
        // rather than plain maps.
        val listType = object : TypeToken<MutableList<FileInForBean>>(){}.type
        val fileList = Gson().fromJson<Any>(dataJson, listType)
        // Must be assigned before the adapter below is created, because the adapter is handed this
        // exact list.
        this.fileList=
            fileList as MutableList<FileInForBean>
        findViewById<ImageView>(R.id.activity_zip_file_back).setOnClickListener { finish() }
        // Three columns with 10dp gaps drawn by RecycleGridDivider.
        val gridLayoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.activity_zip_file_rv).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.activity_zip_file_rv).addItemDecoration(
            RecycleGridDivider(
                DensityUtils.dp2px(10f)
            )
        )
        findViewById<RecyclerView>(R.id.activity_zip_file_rv).adapter = object : BaseQuickAdapter<FileInForBean, BaseViewHolder>(com.example.yinleme.qntpys.R.layout.item_pdf_merge, this.fileList) {
            override fun convert(holder: BaseViewHolder?, item: FileInForBean?) {
                val image = holder?.getView<ImageView>(com.example.yinleme.qntpys.R.id.item_pdf_merge_image)
                val del = holder?.getView<ImageView>(com.example.yinleme.qntpys.R.id.item_pdf_merge_del)
                holder?.setText(com.example.yinleme.qntpys.R.id.item_pdf_merge_name, item?.name)
                holder?.setText(com.example.yinleme.qntpys.R.id.item_pdf_merge_size, FileUtils.formatFileSize(item?.size!!))
                if (holder != null) {
                    // Numbering is 1-based and padded to two digits: layoutPosition 0 shows "01",
                    // 8 shows "09", 9 shows "10".
                    val pos = holder.layoutPosition + 1
                    holder.setText(com.example.yinleme.qntpys.R.id.item_pdf_merge_pos, if (pos > 9) "$pos" else "0$pos")
                }
                // 删除当前条目并刷新列表
                del?.setOnClickListener {
                    // Removes from the activity's list, which is the adapter's list too, then
                    // redraws every row so the numbers are derived again from the new positions.
                    getFileList().removeAt(holder?.layoutPosition!!)
                    notifyDataSetChanged()
                }
                // The icon comes from the type that FileUtils derives from the file name.
                image?.setImageDrawable(
                    FileTypeManager.getInstance().getFileIcon(
                        this@ZipFileActivity,
                        FileUtils.getFileType(item?.name),
                        2
                    )
                )
            }

        }

        // Offers a default, timestamped name that already ends in ".zip", so pressing start
        // without editing passes the name checks.
        findViewById<EditText>(R.id.activity_zip_file_name).setText("ZIP压缩_" + FileUtils.getTimeString() + ".zip")
        findViewById<View>(R.id.activity_zip_file_start_zhuanhuan).setOnClickListener {
            // Deleting every row in the grid leaves the list empty and stops here.
            if (this.fileList.size == 0) {
                ToastUtil.show("没有可打包的文件!")
                return@setOnClickListener
            }
            // An empty name falls through to the prompt at the end. A name containing ".zip"
            // anywhere is kept as typed, otherwise ".zip" is appended, e.g. "report" becomes
            // "report.zip".
            if (findViewById<EditText>(R.id.activity_zip_file_name).text.toString().length > 0) {
                if (findViewById<EditText>(R.id.activity_zip_file_name).text.toString().contains(".zip")) {
                    zipFileName = findViewById<EditText>(R.id.activity_zip_file_name).text.toString()
                } else {
                    zipFileName = findViewById<EditText>(R.id.activity_zip_file_name).text.toString() + ".zip"
                }
                // 文件名重复 - 本地检查
                if (File(App.APP_DOWN_PATH + zipFileName).exists()) {
                    ToastUtil.show("存在重名文件请修改文件名!")
                    return@setOnClickListener
                }
                // When convertCount is 0, the server count is fetched first. With type "2",
                // checkUserQuota then runs the same login and guest checks.
                if (App.convertCount == 0) {
                    showLoading()
                    checkUserQuota("2")
                } else {
                    // Logged-in users go through the account check; guests may zip only while both
                    // the "youkecishu" preference and convertCount are below App.guestFreeTimes,
                    // otherwise login starts with fileType.
                    if (mApp.token.isNotEmpty()) {
                        showLoading()
                        fetchUserInfo()
                    } else if (prefs.getInt("youkecishu", 0) < App.guestFreeTimes && App.convertCount <= App.guestFreeTimes - 1) {
                        showLoading()
                        zipFiles()
                    } else {
                        startLogin(fileType)
                    }
                }
                return@setOnClickListener
            }
            ToastUtil.show("请输入文件名!")
        }
    }

    /**
     * Fetches a count with fixed arguments and, when code is 1, stores its data in
     * App.convertCount. onErrorReturn swaps any failure for a default FileCountBean, so doOnError
     * is not reached and a failed call only dismisses the loader unless that bean's code is 1.
     * Only mType "2" goes on to the login and guest decision; other values just refresh the count.
     */
    fun checkUserQuota(mType: String) {
        ApiClient.get().getFileCount(mApp.userId,"0","1","","0")
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { FileCountBean() }
            .doOnNext {
                dismissLoading()
                if (it != null && it.code == 1){
                    App.convertCount = it.data
                    if (mType == "2"){
                        if (mApp.token.isNotEmpty()) {
                            showLoading()
                            fetchUserInfo()
                        } else {
                            // Example: if guestFreeTimes is 3, a convertCount of 0 to 2 is allowed to
                            // zip.
                            if (prefs.getInt("youkecishu", 0) < App.guestFreeTimes && App.convertCount <= App.guestFreeTimes - 1) {
                                showLoading()
                                zipFiles()
                            } else {
                                startLogin(getFileType())
                            }
                        }
                    }
                }
            }
            .doOnError { dismissLoading() }
            .subscribe()
    }

    /**
     * Loads the logged-in user's profile into App's static fields and the "isVip" preference, then
     * picks the next step. A failure whose text contains "401" becomes a bean with code 401 and is
     * judged by the guest rules; other failures become a default MyBean.
     */
    fun fetchUserInfo() {
        ApiClient.get().getMyInfo(mApp.token)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { throwable ->
                val bean = MyBean()
                if (throwable.toString().contains("401")) {
                    bean.setCode(401)
                }
                bean
            }
            .doOnNext {
                dismissLoading()
                if (it != null){
                    val data = it.data
                    if (it.code == 1){
                        if (data != null){
                            App.isVip = data.isvip
                            App.vipType = data.vip_type
                            App.vipTimes = data.vip_times
                            App.freeTimes = data.free_times
                            App.getInstance().setUserId(data.user_id)
                            App.nickname = data.nickname
                            App.avatar = data.avatar
                            App.haveSingledayPackage = data.have_singleday_package
                            App.mobile = data.mobile
                            prefs.put("isVip", App.isVip)
                            // Only isvip "1" counts as VIP; any other value takes the non-VIP
                            // branch.
                            if (data.isvip == "1"){
                                if (data.vip != null)
                                    App.vipName = data.vip.name
                                if (data.vip != null && data.vip.package_auth != null){
                                    // package_auth values are parsed with toInt(), so they must
                                    // hold plain integer text.
                                    App.fileMaxSize = data.vip.package_auth.file_maxsize.toInt()
                                    App.fileLimitNum = data.vip.package_auth.file_limit_num.toInt()
                                    App.haveWatermark = data.vip.package_auth.have_watermark.toInt()
                                    App.tableMerge = data.vip.package_auth.table_merge.toInt()
                                    App.batchProcess = data.vip.package_auth.batch_process.toInt()
                                }
                                if (data.vip != null && App.vipType == "1"){
                                    // exptime is in seconds and is multiplied by 1000 to get
                                    // milliseconds, e.g. 86400 becomes 86400000, then formatted as
                                    // a yyyy-MM-dd day followed by 到期.
                                    val s = TimeUtils.millis2String(
                                        (data.vip.exptime.toLong() * 1000),
                                        SimpleDateFormat("yyyy-MM-dd")
                                    )
                                    App.vipExpTime = data.vip.exptime
                                    App.vipInfo = "$s" + "到期"
                                } else {
                                    // VIP types other than "1" show the remaining count from
                                    // App.vipTimes as HTML-coloured text.
                                    App.vipInfo =
                                        "会员：<font color=\"#FB4F4B\">剩余" + App.vipTimes + "次</font>"
                                }
                                // A fileLimitNum of 0 skips the server count check and zips at
                                // once; any other value goes through checkFileLimit.
                                if (App.fileLimitNum == 0) {
                                    showLoading()
                                    zipFiles()
                                } else {
                                    showLoading()
                                    checkFileLimit()
                                }
                            }else{
                                // A logged-in non-VIP user is limited by the "usercishu" counter
                                // and by convertCount.
                                if (prefs.getInt("usercishu", 0) < App.userFreeTimes && App.convertCount <= App.userFreeTimes - 1) {
                                    showLoading()
                                    zipFiles()
                                } else {
                                    startLogin(getFileType())
                                }
                            }
                        }else{
                            ToastUtil.show("获取我的信息失败!")
                        }
                    } else if (it.code == 401) {
                        if (prefs.getInt("youkecishu", 0) < App.guestFreeTimes && App.convertCount <= App.guestFreeTimes - 1){
                            showLoading()
                            zipFiles()
                        } else {
                            startLogin(getFileType())
                        }
                    } else {
                        ToastUtil.show(it.msg)
                    }
                }else{
                    ToastUtil.show("获取我的信息失败!")
                }
            }
            .doOnError {
                dismissLoading()
                ToastUtil.show("获取我的信息失败!")
            }
            .subscribe()
    }

    /**
     * Asks for a count with different fixed arguments and zips only while it is below
     * App.fileLimitNum, e.g. a limit of 5 lets counts 0 to 4 proceed and 5 opens
     * showFileLimitDialog. Errors become a default FileCountBean, handled like any non-1 code by
     * showing its msg.
     */
    fun checkFileLimit() {
        ApiClient.get().getFileCount(mApp.userId,"0","0","1","1")
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { FileCountBean() }
            .doOnNext {
                dismissLoading()
                if (it != null){
                    if (it.code == 1){
                        if (it.data < App.fileLimitNum) {
                            showLoading()
                            zipFiles()
                        } else {
                            showFileLimitDialog()
                        }
                    }else{
                        ToastUtil.show(it.msg)
                    }
                }else{
                    ToastUtil.show("服务异常!")
                }
            }
            .doOnError {
                dismissLoading()
                ToastUtil.show("服务异常!")
            }
            .subscribe()
    }

    fun getFileKey() = fileKey

    fun getZipFileName() = zipFileName

    fun getFileType() = fileType

    fun isZipSucceeded() = zipSucceeded

    fun setZipSucceeded(x: Boolean) {
        zipSucceeded = x
    }

    /**
     * Collects every path in list order, records the first file's size, builds fileKey, registers
     * the task, then zips on a new thread. The key is the lowercase MD5 hex of userId,
     * zipFileName, the current millis and FileUtils.getRandomCode(10), so reusing a name still
     * yields a new key.
     */
    fun zipFiles() {
        val paths = ArrayList<String>()
        var index = 0
        for (info in fileList){
            if (index == 0){
                firstFileSize = FileSizeUtil.getFileSize(info.path)
            }
            paths.add(info.path)
            index ++
        }
        fileKey = EncryptUtils.encryptMD5ToString(mApp.userId + zipFileName + System.currentTimeMillis() +
                FileUtils.getRandomCode(10)).lowercase()
        // Reads fileKey and firstFileSize, so it must come after both are set; it runs on its own
        // schedule without waiting for the archive.
        submitZipTask()
        // 异步打包
        thread {
            try {
                setZipSucceeded(ZipUtils.zipFiles(paths, App.APP_DOWN_PATH + zipFileName))
            } catch (e: Exception) {
                val f = File(App.APP_DOWN_PATH + zipFileName)
                if (f.exists()) {
                    f.delete()
                }
                setZipSucceeded(false)
            }
            // Sent in both outcomes so the loader shown before zipFiles is dismissed and the
            // handler can act on zipSucceeded.
            val message = Message()
            message.what = 1
            handler.sendMessage(message)
        }
    }

    /**
     * Registers the task with the server as a "local", "pdf2zip" record carrying fileKey, the
     * name, the first file's size, device, user, version name and package name. Errors become a
     * default BaseSocketBean, and the response is ignored.
     */
    fun submitZipTask() {
        val appPackageName = AppUtils.getAppPackageName()
        ApiClient.get().addFileRecord(fileKey,
            zipFileName,
            "local",
            "pdf2zip",
            firstFileSize.toString(),
            mApp.deviceId,
            mApp.userId,
            FileUtils.getVersionName(),
            appPackageName
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { BaseSocketBean() }
            .doOnNext { }
            .doOnError { }
            .subscribe()
    }

    /**
     * Sends a status string for the current fileKey; the handler calls it with "2" when zipping
     * fails. The response and errors are discarded the same way as in submitZipTask.
     */
    fun reportStatus(status: String) {
        ApiClient.get().updateFileStatus(fileKey, status)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { BaseSocketBean() }
            .doOnNext { }
            .doOnError { }
            .subscribe()
    }
}
