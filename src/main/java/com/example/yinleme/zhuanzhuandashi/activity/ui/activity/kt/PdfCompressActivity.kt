/*
 * Lets the user compress one chosen file (PDF, Word, PPT, image or video, chosen by the "title"
 * extra), shows its current and estimated size, and runs the compression. The OK button first
 * passes the job through a chain of network checks: the server conversion count, the user profile
 * with its VIP limits, and the remaining file quota. Each chain ends in a limit dialog or in a
 * call to convertFile or startCompress. Document types go to a remote server through
 * ConvertManager with a multipart body from buildRequestBody. Images and videos are compressed
 * here on a background thread, which posts message 1 to the handler so the main thread either
 * opens the success screen or reports failure.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean
import com.example.yinleme.zhuanzhuandashi.bean.FileCountBean
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean
import com.example.yinleme.zhuanzhuandashi.bean.MyBean
import com.example.yinleme.zhuanzhuandashi.bean.ServiceAddressBean
import com.example.yinleme.zhuanzhuandashi.bean.TitleSelectBean
import com.example.yinleme.zhuanzhuandashi.widget.RecycleGridDivider
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONArray
import unnamed.ApiClient
import unnamed.CommonPresenter
import unnamed.ConvertManager
import unnamed.DensityUtils
import unnamed.FeatureConfig
import unnamed.FileSizeUtil
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.ImageLoader
import unnamed.MediaCommand
import unnamed.MediaProbe
import unnamed.TempFileUtil
import unnamed.ToastUtil
import unnamed.UsageTracker

class PdfCompressActivity : BaseActivity<CommonPresenter>() {
    private var previewBitmap: Bitmap? = null
    private var hintDialog: AlertDialog? = null
    /**
     * Set to true only by the worker threads, after the output file is written or the media
     * command returns 0. The handler reads it on message 1 to choose between the success screen
     * and the failure toast.
     */
    var converted = false
    private var videoWidth = 0
    /**
     * Height in pixels read from the video stream; it stays 0 until startProbeVideo succeeds.
     */
    var videoHeight = 0
    /**
     * Height passed to the video scale filter. It starts as the probed height and is replaced when
     * a chip is clicked, e.g. "480P" gives 480.
     */
    var targetHeight = 0
    var fileInfo: FileInForBean? = null
    /**
     * Title from the intent. Every branch in this class compares against these exact strings, so
     * an unlisted title falls into the else arms: an empty API path and no quality form field.
     */
    var compressType: String = ""
    private var password: String = ""
    /**
     * Percentage kept as text between "5" and "100" by the seek bar listener. It is used as an int
     * for size estimates and, scaled by 0.01, as the image compression factor.
     */
    var quality: String = "70"
    var sourceType: String = ""
    /**
     * Name of the result file under App.APP_DOWN_PATH; onCreate sets it only for the image and
     * video types.
     */
    private var outputName: String = ""
    var outputPath: String = ""
    /**
     * Lowercase MD5 key that ties the record made by uploadFile to reportStatus. Only
     * startCompress and the PNG dialog set it, so it stays empty on the document path.
     */
    var fileKey: String = ""
    /**
     * Seven heights; the five-column grid below lays them out in two rows.
     */
    private val resolutionOptions = listOf("240P", "320P", "360P", "480P", "640P", "720P", "960P")
    val resolutionItems = mutableListOf<TitleSelectBean>()
    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it runs
     * on the main thread's looper. Worker threads post here because views and startActivity must
     * be used on the main thread. Message 1 ends a compression, 2 only hides the loading view, and
     * 3 ends the video probe.
     */
    private val handler =
        object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    1 -> {
                        if (converted) {
                            val intent = Intent(this@PdfCompressActivity, ConvertSuccessActivity::class.java)
                            intent.putExtra("path", outputPath)
                            intent.putExtra("title", compressType)
                            intent.putExtra("down", "")
                            intent.putExtra("filekey", fileKey)
                            intent.putExtra("type", sourceType)
                            startActivity(intent)
                            finish()
                        } else {
                            // Sends status "2" for this run's fileKey when local compression
                            // produced no result.
                            reportStatus("2")
                            ToastUtil.show("压缩失败!")
                        }
                        dismissLoading()
                    }
                    2 -> dismissLoading()
                    3 -> {
                        // Shows the probed height, or "0P" when probing failed and videoHeight
                        // kept its start value.
                        findViewById<TextView>(R.id.activity_pdf_compress_video_size).text = "${videoHeight}P"
                        dismissLoading()
                    }
                }
            }
        }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(com.example.yinleme.qntpys.R.layout.activity_pdf_compress)
        findViewById<View>(R.id.layout_status_height).layoutParams.height = FileUtils.getStatusBarHeight(this)
        // The "data" extra must hold JSON for a FileInForBean; the size reads below use !!, so a
        // missing file info fails here at start.
        fileInfo = Gson().fromJson(intent.getStringExtra("data"), FileInForBean::class.java)
        compressType = intent.getStringExtra("title").toString()
        password = intent.getStringExtra("password").toString()
        sourceType = intent.getStringExtra("type").toString()

        findViewById<TextView>(R.id.activity_pdf_compress_name).text = fileInfo?.name
        findViewById<TextView>(R.id.activity_pdf_compress_size).text = FileUtils.formatFileSize(fileInfo?.size!!)
        // The estimate is size × quality%, e.g. a 2,000,000-byte file at the default 70 shows
        // about 1,400,000 bytes.
        findViewById<TextView>(R.id.activity_pdf_compress_size2).text = FileUtils.formatFileSize((fileInfo?.size!! * quality.toInt() * 0.01f).toLong())
        findViewById<TextView>(R.id.activity_pdf_compress_size).isSelected = true
        findViewById<TextView>(R.id.activity_pdf_compress_title).text = compressType

        if (compressType == "图片压缩") {
            // The name must contain a dot; otherwise lastIndexOf returns -1 and substring throws.
            val fileNameWithoutExt = fileInfo?.name!!.substring(0, fileInfo?.name!!.lastIndexOf("."))
            findViewById<ImageView>(R.id.activity_pdf_compress_image).visibility = View.GONE
            findViewById<ImageView>(R.id.activity_pdf_compress_image2).visibility = View.VISIBLE
            ImageLoader.load(fileInfo?.path, findViewById<ImageView>(R.id.activity_pdf_compress_image2), com.example.yinleme.qntpys.R.drawable.image_default)
            // Decoded once here and reused by startCompress and the PNG dialog for the actual
            // compression.
            previewBitmap = FileUtils.getBitmap(fileInfo?.path!!, true)
            // Names ending in .jpeg keep .jpeg and every other image gets .jpg;
            // compressBitmapToFile writes JPEG bytes in both cases.
            outputName = when {
                fileInfo?.name!!.lowercase().endsWith(".png") -> FileUtils.checkName("$fileNameWithoutExt.jpg", App.APP_DOWN_PATH)
                fileInfo?.name!!.lowercase().endsWith(".PNG") -> FileUtils.checkName("$fileNameWithoutExt.jpg", App.APP_DOWN_PATH)
                fileInfo?.name!!.lowercase().endsWith(".jpeg") -> FileUtils.checkName("$fileNameWithoutExt.jpeg", App.APP_DOWN_PATH)
                fileInfo?.name!!.lowercase().endsWith(".jpg") -> FileUtils.checkName("$fileNameWithoutExt.jpg", App.APP_DOWN_PATH)
                else -> FileUtils.checkName("$fileNameWithoutExt.jpg", App.APP_DOWN_PATH)
            }
        } else {
            ImageLoader.load(FileTypeManager.getInstance().getFileIcon(this, FileUtils.getFileType(fileInfo?.path), 2), findViewById(R.id.activity_pdf_compress_image), com.example.yinleme.qntpys.R.drawable.image_default)
        }

        findViewById<ImageView>(R.id.activity_pdf_compress_back).setOnClickListener { finish() }

        if (compressType == "视频压缩") {
            findViewById<LinearLayout>(R.id.activity_pdf_compress_pdfselect).visibility = View.GONE
            findViewById<LinearLayout>(R.id.activity_pdf_compress_video_hint1).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.activity_pdf_compress_video_size_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.activity_pdf_compress_video_rv).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.activity_pdf_compress_video_hint2).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.activity_pdf_compress_video_hint3).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.activity_pdf_compress_video_hint4).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.activity_pdf_compress_video_hint5).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.activity_pdf_compress_video_hint6).visibility = View.VISIBLE
            findViewById<TextView>(R.id.activity_pdf_compress_video_hint_image).visibility = View.VISIBLE
            findViewById<TextView>(R.id.activity_pdf_compress_video_rv_title).visibility = View.VISIBLE

            val fileNameWithoutExt = fileInfo?.name!!.substring(0, fileInfo?.name!!.lastIndexOf("."))
            // The video output keeps the source file's extension.
            outputName = FileUtils.checkName("$fileNameWithoutExt.${FileUtils.getFileType(fileInfo?.name!!)}", App.APP_DOWN_PATH)
            // The loading view stays up until the probe thread sends message 3.
            showLoading()
            startProbeVideo()
            // Items start unchecked, so targetHeight keeps the probed height until the user picks
            // one.
            resolutionOptions.forEachIndexed { index, item ->
                resolutionItems.add(TitleSelectBean().apply {
                    title = item
                })
            }

            // The grid does not scroll vertically and holds five chips per row.
            val layoutManager = object : GridLayoutManager(this, 5) {
                override fun canScrollVertically() = false
            }
            findViewById<RecyclerView>(R.id.activity_pdf_compress_video_rv).apply {
                this.layoutManager = layoutManager
                addItemDecoration(RecycleGridDivider(DensityUtils.dp2px(10f)))
                adapter = object : BaseQuickAdapter<TitleSelectBean, BaseViewHolder>(com.example.yinleme.qntpys.R.layout.item_video_type_list, resolutionItems) {
                    override fun convert(holder: BaseViewHolder?, item: TitleSelectBean?) {
                        val textView = holder?.getView<TextView>(com.example.yinleme.qntpys.R.id.item_video_type_list_text)!!
                        textView.text = item?.title
                        if (item?.isCheck!!) {
                            textView.background = ContextCompat.getDrawable(this@PdfCompressActivity, com.example.yinleme.qntpys.R.drawable.btn_ddd_yellow_bk_5)
                        } else {
                            textView.background = ContextCompat.getDrawable(this@PdfCompressActivity, com.example.yinleme.qntpys.R.drawable.btn_ddd_bk_5)
                        }

                        holder?.itemView?.setOnClickListener {
                            // Clicking the chip that is already checked does nothing.
                            if (item?.isCheck!!) return@setOnClickListener
                            // Exactly one item ends up checked: the one at the clicked position.
                            resolutionItems.forEachIndexed { index, bean -> bean.isCheck = index == holder?.layoutPosition }
                            // The title loses its "P" and is parsed, e.g. "720P" becomes "720" and
                            // then 720.
                            targetHeight = item?.title!!.replace("P", "").toInt()
                            findViewById<RecyclerView>(R.id.activity_pdf_compress_video_rv)?.apply {
                                // RecyclerView rejects change notifications while it is computing
                                // a layout, so the refresh is deferred with post during a layout
                                // pass.
                                if (isComputingLayout) post { notifyDataSetChanged() } else notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }

        findViewById<TextView>(R.id.activity_pdf_compress_video_size).setOnClickListener { }

        findViewById<SeekBar>(R.id.activity_pdf_compress_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress below 5 is pushed back to 5; dragging to 3 sets both the bar and
                // quality to 5. Setting progress calls this listener again with 5, which then
                // takes the else arm.
                if (progress < 5) {
                    quality = "5"
                    findViewById<SeekBar>(R.id.activity_pdf_compress_seekbar).progress = 5
                } else {
                    quality = progress.toString()
                }
                findViewById<TextView>(R.id.activity_pdf_compress_number).text = "$quality%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            // The size estimate updates only when the drag ends, not on every step.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                findViewById<TextView>(R.id.activity_pdf_compress_size2).text = FileUtils.formatFileSize((fileInfo?.size!! * quality.toInt() * 0.01f).toLong())
            }
        })

        UsageTracker.getInstance().onPageShow(this, sourceType)

        findViewById<TextView>(R.id.activity_pdf_compress_ok).setOnClickListener {
            // PPT with this feature flag on skips every count, login and size check.
            if (FeatureConfig.isPptCompressEnabled() && "PPT压缩" == compressType) {
                showLoading()
                convertFile()
            } else if (App.convertCount != 0 || !FeatureConfig.isFileCountCheckEnabled()) {
                if (mApp.token.isNotEmpty()) {
                    showLoading()
                    fetchUserInfo()
                } else if (prefs.getInt("youkecishu", 0) >= App.guestFreeTimes || App.convertCount > App.guestFreeTimes - 1) {
                    UsageTracker.getInstance().onFreeTimesUsedUp(this@PdfCompressActivity, sourceType)
                    // 104857600 bytes is 100 × 1024 × 1024. The image and video types are exempt
                    // from this limit.
                    if (compressType != "视频压缩" && compressType != "图片压缩" && FileSizeUtil.getFileSize(fileInfo?.path) > 104857600) {
                        showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                    } else {
                        showFreeTimesUsedDialog(sourceType)
                    }
                } else if (compressType != "视频压缩" && compressType != "图片压缩" && FileSizeUtil.getFileSize(fileInfo?.path) > 104857600) {
                    showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                } else {
                    // Images and videos are compressed on the device; the other types are sent to
                    // the server.
                    if (compressType == "视频压缩" || compressType == "图片压缩") {
                        showLoading()
                        startCompress()
                    } else {
                        showLoading()
                        convertFile()
                    }
                }
            } else {
                showLoading()
                fetchFileCount("2")
            }
        }

        // Prefetches the count in silent mode "1" so it is usually known by the time OK is
        // pressed.
        if (App.convertCount == 0 && FeatureConfig.isFileCountCheckEnabled()) {
            fetchFileCount("1")
        }

        // Makes sure the output directory exists before any compression writes into it.
        FileUtils.createDir(App.APP_DOWN_PATH)
    }

    /**
     * Stores the server's count in App.convertCount. Mode "1" stops there. Mode "2" then repeats
     * the OK-button gate with the fresh count, adds the free-page-limit dialog, and calls
     * fetchUserInfo, startCompress or convertFile.
     */
    fun fetchFileCount(mType: String) {
        val observable = ApiClient.get().getFileCount(mApp.deviceId, "0", "1", "", "0").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        // A failed request becomes an empty bean, which the code check below treats as a failure.
        // Because of this, the doOnError further down only sees exceptions thrown inside doOnNext.
        observable.onErrorReturn {
            FileCountBean()
        }.doOnNext { bean: FileCountBean? ->
            if (bean != null && bean.code == 1) {
                App.convertCount = bean.data
                if (mType == "2") {
                    if (mApp.token.isNotEmpty()) {
                        fetchUserInfo()
                    } else if (prefs.getInt("youkecishu", 0) >= App.guestFreeTimes || App.convertCount > App.guestFreeTimes - 1) {
                        dismissLoading()
                        UsageTracker.getInstance().onFreeTimesUsedUp(this@PdfCompressActivity, sourceType)
                        if (compressType != "视频压缩" && compressType != "图片压缩" && FileSizeUtil.getFileSize(fileInfo?.path) > 104857600) {
                            showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                        } else {
                            showFreeTimesUsedDialog(sourceType)
                        }
                    } else if (compressType != "视频压缩" && compressType != "图片压缩" && FileSizeUtil.getFileSize(fileInfo?.path) > 104857600) {
                        dismissLoading()
                        showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                    } else if (FeatureConfig.isPageLimitEnabled(this)) {
                        dismissLoading()
                        showHintDialog("非会员用户仅支持转换文档前${App.freePageCount}页,<br />如需转换全部内容请开通会员。", View.OnClickListener {
                            startActivity(Intent(this@PdfCompressActivity, OpenVipActivity::class.java))
                        }, View.OnClickListener {
                            if (compressType == "视频压缩" || compressType == "图片压缩") {
                                startCompress()
                            } else {
                                // Shows loading again, because it was dismissed before the dialog
                                // opened.
                                showLoading()
                                convertFile()
                            }
                        })
                    } else if (compressType == "视频压缩" || compressType == "图片压缩") {
                        startCompress()
                    } else {
                        convertFile()
                    }
                }
            } else if (mType == "2") {
                dismissLoading()
                ToastUtil.show("服务异常!")
            }
        }.doOnError {
            dismissLoading()
            if (mType == "2") {
                ToastUtil.show("服务异常!")
            }
        }.subscribe()
    }

    /**
     * Used only for VIP users with a nonzero App.fileLimitNum. The job continues while the
     * server's count is below the limit, e.g. 9 with a limit of 10 passes, while 10 shows the
     * limit dialog.
     */
    fun checkRemainingFiles() {
        val observable = ApiClient.get().getFileCount(mApp.deviceId, "0", "0", "1", "1").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        observable.onErrorReturn {
            FileCountBean()
        }.doOnNext {
            if (it != null) {
                if (it.code == 1) {
                    if (it.data < App.fileLimitNum) {
                        if (compressType == "视频压缩" || compressType == "图片压缩") {
                            startCompress()
                        } else {
                            convertFile()
                        }
                    } else {
                        dismissLoading()
                        showFileLimitDialog()
                    }
                } else {
                    dismissLoading()
                    ToastUtil.show(it.msg)
                }
            } else {
                dismissLoading()
                ToastUtil.show("服务异常!")
            }
        }.doOnError {
            dismissLoading()
            ToastUtil.show("服务异常!")
        }.subscribe()
    }

    /**
     * Loads the profile for the current token into App's static fields, then picks the next step.
     * VIP users are checked against their package size limit and file quota, other users against
     * "usercishu" and App.userFreeTimes, and a 401 response falls back to the guest rules.
     */
    fun fetchUserInfo() {
        val observable = ApiClient.get().getMyInfo(mApp.token).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        // An error whose text contains "401" becomes code 401, so the guest rules below apply; any
        // other error gives an empty bean and the failure toast.
        observable.onErrorReturn { throwable ->
            MyBean().apply {
                if (throwable.toString().contains("401")) {
                    code = 401
                }
            }
        }.doOnNext {
            if (it != null) {
                if (it.code == 1) {
                    if (it.data != null) {
                        App.isVip = it.data.isvip
                        App.vipType = it.data.vip_type
                        App.getInstance().userId = it.data.user_id
                        App.vipTimes = it.data.vip_times
                        App.freeTimes = it.data.free_times
                        App.nickname = it.data.nickname
                        App.avatar = it.data.avatar
                        App.mobile = it.data.mobile
                        App.haveSingledayPackage = it.data.have_singleday_package
                        prefs.put("isVip", App.isVip)
                        if (it.data.isvip == "1") {
                            if (it.data.vip != null)
                                App.vipName = it.data.vip.name
                            if (it.data.vip != null && it.data.vip.package_auth != null) {
                                App.fileMaxSize = it.data.vip.package_auth.file_maxsize.toInt()
                                App.fileLimitNum = it.data.vip.package_auth.file_limit_num.toInt()
                                App.haveWatermark = it.data.vip.package_auth.have_watermark.toInt()
                                App.tableMerge = it.data.vip.package_auth.table_merge.toInt()
                                App.batchProcess = it.data.vip.package_auth.batch_process.toInt()
                            }
                            if (it.data.vip != null && App.vipType == "1") {
                                // exptime is in seconds, so it is multiplied by 1000 into
                                // milliseconds and formatted as a date.
                                val s = TimeUtils.millis2String(it.data.vip.exptime.toLong() * 1000, SimpleDateFormat("yyyy-MM-dd"))
                                App.vipExpTime = it.data.vip.exptime
                                App.vipInfo = "${s}到期"
                            } else {
                                // VIP users whose vip_type is not "1" see their remaining count
                                // instead, as HTML with a colored span.
                                App.vipInfo = "会员：<font color=\"#FB4F4B\">剩余${App.vipTimes}次</font>"
                            }
                            // App.fileMaxSize is in megabytes here, e.g. 200 becomes 209,715,200
                            // bytes.
                            if (compressType != "视频压缩" && compressType != "图片压缩" && FileSizeUtil.getFileSize(fileInfo?.path) > App.fileMaxSize * 1024 * 1024) {
                                dismissLoading()
                                showFileSizeDialog(FileSizeUtil.getFileSize(fileInfo?.path))
                            } else if (App.fileLimitNum == 0) {
                                if (compressType == "视频压缩" || compressType == "图片压缩") {
                                    startCompress()
                                } else {
                                    convertFile()
                                }
                            } else {
                                checkRemainingFiles()
                            }
                        } else if (prefs.getInt("usercishu", 0) < App.userFreeTimes && App.convertCount <= App.userFreeTimes - 1) {
                            if (compressType != "视频压缩" && compressType != "图片压缩" && FileSizeUtil.getFileSize(fileInfo?.path) > 104857600) {
                                dismissLoading()
                                showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                            } else if (compressType == "视频压缩" || compressType == "图片压缩") {
                                startCompress()
                            } else {
                                convertFile()
                            }
                        } else {
                            dismissLoading()
                            if (compressType != "视频压缩" && compressType != "图片压缩" && FileSizeUtil.getFileSize(fileInfo?.path) > 104857600) {
                                showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                            } else {
                                showFreeTimesUsedDialog(sourceType)
                            }
                        }
                    } else {
                        dismissLoading()
                        ToastUtil.show("获取我的信息失败!")
                    }
                } else if (it.code == 401) {
                    if (prefs.getInt("youkecishu", 0) < App.guestFreeTimes && App.convertCount <= App.guestFreeTimes - 1) {
                        if (compressType != "视频压缩" && compressType != "图片压缩" && FileSizeUtil.getFileSize(fileInfo?.path) > 104857600) {
                            dismissLoading()
                            showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                        } else if (compressType == "视频压缩" || compressType == "图片压缩") {
                            startCompress()
                        } else {
                            convertFile()
                        }
                    } else {
                        dismissLoading()
                        UsageTracker.getInstance().onFreeTimesUsedUp(this@PdfCompressActivity, sourceType)
                        if (compressType != "视频压缩" && compressType != "图片压缩" && FileSizeUtil.getFileSize(fileInfo?.path) > 104857600) {
                            showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                        } else {
                            showFreeTimesUsedDialog(sourceType)
                        }
                    }
                } else {
                    dismissLoading()
                    ToastUtil.show(it.msg)
                }
            } else {
                dismissLoading()
                ToastUtil.show("获取我的信息失败!")
            }
        }.doOnError {
            dismissLoading()
            ToastUtil.show("获取我的信息失败!")
        }.subscribe()
    }

    /**
     * Asks the server for a conversion address and hides the loading view. It then hands
     * ConvertManager the file, the address bean, the multipart body, the API path, and this
     * screen's hint and re-download views.
     */
    fun convertFile() {
        val observable = ApiClient.get().getServiceAddress().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        observable.onErrorReturn {
            ServiceAddressBean()
        }.doOnNext {
            dismissLoading()
            if (it != null) {
                if (it.code == 1) {
                    if (it.data != null) {
                        // buildRequestBody reads it.data, which was checked just above.
                        ConvertManager.getInstance().startConvert(this@PdfCompressActivity, fileInfo, it, findViewById(R.id.activity_pdf_compress_hint), compressType, buildRequestBody(it), getApiPath(), sourceType, findViewById(R.id.activity_pdf_compress_redown))
                    } else {
                        ToastUtil.show("获取转换地址失败!")
                    }
                } else {
                    ToastUtil.show(it.msg)
                }
            } else {
                ToastUtil.show("服务异常!")
            }
        }.doOnError {
            dismissLoading()
            ToastUtil.show("服务异常!")
        }.subscribe()
    }

    /**
     * Maps compressType to its server endpoint; an unlisted type gives "".
     */
    fun getApiPath(): String = when (compressType) {
        "PDF压缩" -> "/pdf/compress"
        "Word压缩" -> "/doc/wordcompress"
        "PPT压缩" -> "/doc/pptcompress"
        "图片压缩" -> "/img/compress"
        "视频压缩" -> "/doc/videocompress"
        else -> ""
    }

    /**
     * Records the job on the server under fileKey and outputName with the given handler type. The
     * reply is ignored, and the call must come after fileKey is set, as it does in startCompress
     * and the PNG dialog.
     */
    fun uploadFile(handlerType: String) {
        val appPackageName = AppUtils.getAppPackageName()
        val observable = ApiClient.get().addFileRecord(fileKey, outputName, "local", handlerType, FileSizeUtil.getFileSize(fileInfo?.path!!).toString(), mApp.appChannel, mApp.deviceId, FileUtils.getDeviceInfo(), appPackageName).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        observable.onErrorReturn {
            BaseSocketBean()
        }.doOnNext { }.doOnError { }.subscribe()
    }

    /**
     * Sends a status for the current fileKey; the reply is ignored and errors become an empty
     * bean.
     */
    fun reportStatus(status: String) {
        val observable = ApiClient.get().updateFileStatus(fileKey, status).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        observable.onErrorReturn {
            BaseSocketBean()
        }.doOnNext { }.doOnError { }.subscribe()
    }

    /**
     * Builds the upload form from the address bean's credentials, a file_key made from random
     * digits, an optional page limit, the type-specific quality field, and the file itself sent as
     * octet-stream.
     */
    fun buildRequestBody(bean: ServiceAddressBean): MultipartBody {
        // 20 random digits, hashed into the file key
        var randomDigits = ""
        for (i in 0 until 20) {
            randomDigits += (Math.random() * 10).toInt()
        }
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        builder.addFormDataPart("userid", mApp.userId)
        builder.addFormDataPart("AppSecret", bean.data.appSecret)
        builder.addFormDataPart("serverid", bean.data.serverid)
        // This key is separate from the fileKey field, which this method leaves unchanged.
        builder.addFormDataPart("file_key", EncryptUtils.encryptMD5ToString(randomDigits))
        if (FeatureConfig.isPageLimitEnabled(this) && App.isVip == "0") {
            builder.addFormDataPart("page_value", App.freePageCount.toString())
        }
        // Only PDF sends the password, and images use the field name "data_quality". Unlisted
        // types send no quality at all.
        when (compressType) {
            "PDF压缩" -> {
                builder.addFormDataPart("quality", quality)
                builder.addFormDataPart("password", password)
            }
            "Word压缩", "PPT压缩" -> builder.addFormDataPart("quality", quality)
            "图片压缩" -> builder.addFormDataPart("data_quality", quality)
        }
        val file = File(fileInfo?.path)
        builder.addFormDataPart("file", file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file))
        return builder.build()
    }

    /**
     * Reads the stream list on a new thread and stores width and height. It always sends message
     * 3, so the loading view closes even when probing throws.
     */
    fun startProbeVideo() {
        Thread(Runnable {
            try {
                val streams: JSONArray = MediaProbe.probe(fileInfo?.path!!).getInformation().getProperties().optJSONArray("streams")
                // The first stream may be the audio track; the video stream follows it then
                val videoStream = if (streams.getJSONObject(0).optString("codec_name") == "aac" || streams.getJSONObject(0).optString("codec_name") == "mp3") {
                    streams.getJSONObject(1)
                } else {
                    streams.getJSONObject(0)
                }
                videoWidth = Integer.parseInt(videoStream.optString("width"))
                videoHeight = Integer.parseInt(videoStream.optString("height"))
                targetHeight = videoHeight
            } catch (unused: Exception) {
            }
            val message = Message()
            message.what = 3
            handler.sendMessage(message)
        }).start()
    }

    /**
     * Writes the bitmap as JPEG to outputPath, lowering quality until the bytes fit within file
     * size × f. For a 1,000,000-byte file with f 0.7 the target is 700,000 bytes. It tries quality
     * 100, then 90, 85 and so on down to 0, keeping the first that fits; if none fits, the
     * quality-0 bytes are written.
     */
    fun compressBitmapToFile(image: Bitmap, f: Float) {
        var bitmap = image
        val byteArrayOutputStream = ByteArrayOutputStream()
        val compressFormat = Bitmap.CompressFormat.JPEG
        if (fileInfo?.name!!.lowercase().endsWith(".png")) {
            // JPEG stores no alpha channel, so PNG sources pass through replaceBitmapColor before
            // encoding.
            bitmap = FileUtils.replaceBitmapColor(bitmap, 0, -1)
        }
        bitmap.compress(compressFormat, 100, byteArrayOutputStream)
        val targetSize = (FileSizeUtil.getFileSize(fileInfo?.path!!) * f).toLong()
        var jpegQuality = 90
        while (byteArrayOutputStream.toByteArray().size > targetSize) {
            byteArrayOutputStream.reset()
            bitmap.compress(compressFormat, jpegQuality, byteArrayOutputStream)
            if (jpegQuality < 5) break
            jpegQuality -= 5
        }
        outputPath = "${App.APP_DOWN_PATH}$outputName"
        val file = File(outputPath)
        try {
            FileOutputStream(file).use { fileOutputStream ->
                fileOutputStream.write(byteArrayOutputStream.toByteArray())
                fileOutputStream.flush()
            }
            // Set only after the write succeeds; a write error leaves it false, so message 1
            // reports failure.
            converted = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts local compression for the image and video types; any other type does nothing here.
     */
    fun startCompress() {
        if (compressType == "视频压缩") {
            // The key hashes the device id, output name, current time and 10 random characters, so
            // each run gets a different key.
            fileKey = EncryptUtils.encryptMD5ToString("${mApp.deviceId}$outputName${System.currentTimeMillis()}${FileUtils.getRandomCode(10)}").lowercase()
            uploadFile("videocompress")
            outputPath = "${App.APP_DOWN_PATH}$outputName"
            showProgress("正在压缩...")
            startVideoCompressThread()
        } else if (compressType == "图片压缩") {
            if (fileInfo?.name!!.lowercase().endsWith(".png")) {
                dismissLoading()
                // A PNG first asks for confirmation because the output becomes JPEG; on confirm,
                // the dialog repeats the key, record and thread steps of the else arm.
                showCompressHintDialog(previewBitmap!!, quality.toInt() * 0.01f)
            } else {
                fileKey = EncryptUtils.encryptMD5ToString("${mApp.deviceId}$outputName${System.currentTimeMillis()}${FileUtils.getRandomCode(10)}").lowercase()
                uploadFile("imagecompress")
                showProgress("正在压缩...")
                startImageCompressThread(previewBitmap!!, quality.toInt() * 0.01f)
            }
        }
    }

    /**
     * Runs MediaCommand on a new thread and always sends message 1; converted becomes true only
     * when the return code is 0.
     */
    fun startVideoCompressThread() {
        Thread(Runnable {
            val path = fileInfo?.path!!
            // Limit the output to the chosen size and scale to the chosen height
            // The paths go as whole arguments, so a quote in a file name cannot split them.
            val args = arrayOf("-i", path, "-fs", "${findViewById<TextView>(R.id.activity_pdf_compress_size2).text}", "-vf", "scale=-2:$targetHeight", "-y", outputPath)
            LogUtils.d("comm==" + args.joinToString(" "))
            if (MediaCommand.executeWithArguments(args).getReturnCode().getValue() == 0) converted = true
            val message = Message()
            message.what = 1
            handler.sendMessage(message)
        }).start()
    }

    /**
     * Compresses on a new thread and swallows any exception; message 1 is always sent, and
     * converted decides the outcome.
     */
    fun startImageCompressThread(image: Bitmap, f: Float) {
        Thread(Runnable {
            try {
                compressBitmapToFile(image, f)
            } catch (unused: Exception) {
            }
            val message = Message()
            message.what = 1
            handler.sendMessage(message)
        }).start()
    }

    /**
     * Releases the converter and deletes the file at the temp path built from "".
     */
    override fun onDestroy() {
        super.onDestroy()
        ConvertManager.getInstance().release()
        File(TempFileUtil.getTempFilePath("")).delete()
    }

    /**
     * Reuses a single AlertDialog and sets its content on the window after show. Confirm makes a
     * fresh fileKey, records the job, shows loading and progress, starts the image thread, and
     * closes the dialog; cancel only closes it.
     */
    fun showCompressHintDialog(image: Bitmap, f: Float) {
        if (hintDialog == null) hintDialog = AlertDialog.Builder(this).create()
        hintDialog?.show()
        hintDialog?.setCanceledOnTouchOutside(true)
        hintDialog?.setCancelable(true)
        hintDialog?.window?.apply {
            setContentView(com.example.yinleme.qntpys.R.layout.dialog_caozuo_hint)
            setBackgroundDrawableResource(com.example.yinleme.qntpys.R.color.transparency)
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            findViewById<TextView>(com.example.yinleme.qntpys.R.id.dialog_caozuo_hint_text)?.text = "png压缩后将会变成jpg格式，是否需要压缩？"
            findViewById<TextView>(com.example.yinleme.qntpys.R.id.dialog_caozuo_hint_ok)?.setOnClickListener {
                fileKey = EncryptUtils.encryptMD5ToString("${mApp.deviceId}$outputName${System.currentTimeMillis()}${FileUtils.getRandomCode(10)}").lowercase()
                uploadFile("imagecompress")
                showLoading()
                showProgress("正在压缩...")
                startImageCompressThread(image, f)
                hintDialog?.dismiss()
            }
            findViewById<TextView>(com.example.yinleme.qntpys.R.id.dialog_caozuo_hint_cancel)?.setOnClickListener { hintDialog?.dismiss() }
        }
    }

    /**
     * Supplies the presenter the base activity is typed on.
     */
    override fun createPresenter(): CommonPresenter = CommonPresenter()

}
