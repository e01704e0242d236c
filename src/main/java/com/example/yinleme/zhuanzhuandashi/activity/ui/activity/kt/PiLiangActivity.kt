/*
 * Runs a queue of files strictly one at a time. processNextFile takes the first item with status 0
 * and hands it to compressLocal or convertOnServer. Those end in finishFile, which stores the
 * outcome and calls processNextFile again. The converting flag keeps a second file from starting
 * while one runs. runId tags each run, so callbacks arriving after cancelConvert or onDestroy
 * change nothing. Outputs are kept per row bean in results, and preview and share use the output
 * path, falling back to the source path.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.LogUtils
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean
import com.example.yinleme.zhuanzhuandashi.bean.ServiceAddressBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import unnamed.ApiClient
import unnamed.CommonPresenter
import unnamed.ConvertManager
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.MediaCommand
import unnamed.ToastUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.IdentityHashMap

/**
 * The batch screen: the files (extra "data", a JSON list) run one after another, image and video
 * compression on the phone as PdfCompressActivity does, the other tools through ConvertManager's steps.
 * Each row shows its status and progress (PiLiangAdapter) and can be cancelled, retried, deleted,
 * previewed and shared.
 */
class PiLiangActivity : BaseActivity<CommonPresenter>() {
    /**
     * Taken from the "title" extra, it also picks the tool: "图片压缩" and "视频压缩" run on the phone,
     * and apiPath maps the others to service paths.
     */
    private var convertType = ""
    private var type = ""
    private val fileList: MutableList<FileInForBean> = ArrayList()
    private var fileAdapter: PiLiangAdapter? = null
    /**
     * Set by processNextFile and cleared only by finishFile of the current run or by
     * setConverting. While it is true, processNextFile does nothing.
     */
    private var converting = false
    /** Bumped when a run starts or is cancelled: a run whose number is stale has its result ignored. */
    private var runId = 0
    /**
     * Overwritten for each file, by compressLocal or by requestBody, so it only names the most
     * recent file's record.
     */
    private var recordId = ""
    /**
     * Keyed by instance identity, not equals, so two rows with equal fields still keep separate
     * outputs.
     */
    private val results = IdentityHashMap<FileInForBean, String>()

    fun getConvertType() = convertType
    fun getFileList() = fileList
    fun getFileAdapter() = fileAdapter
    fun setConverting(value: Boolean) { converting = value }
    fun getRecordId() = recordId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_piliang)
        findViewById<View>(R.id.layout_status_height).layoutParams.height = FileUtils.getStatusBarHeight(this)
        convertType = intent.getStringExtra("title").toString()
        type = intent.getStringExtra("type").toString()
        findViewById<TextView>(R.id.activity_piliang_title).text = convertType
        findViewById<ImageView>(R.id.activity_piliang_back).setOnClickListener { finish() }
        // Each item's status drives the queue: 0 waits, 2 is done, -1 failed, and ConvertManager's
        // step constants mark a file in progress.
        fileList.addAll(Gson().fromJson<List<FileInForBean>>(intent.getStringExtra("data"),
            object : TypeToken<List<FileInForBean>>() {}.type))
        fileAdapter = PiLiangAdapter(this, fileList)
        findViewById<RecyclerView>(R.id.activity_piliang_rv).apply {
            layoutManager = LinearLayoutManager(this@PiLiangActivity)
            adapter = fileAdapter
        }
        updateListState()
        processNextFile()
    }

    fun updateListState() {
        findViewById<TextView>(R.id.activity_piliang_number).text =
            "共" + fileList.size + "个文件，已完成" + fileList.count { it.status == 2 } + "个"
        findViewById<View>(R.id.activity_piliang_no_file).visibility = if (fileList.isEmpty()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.activity_piliang_rv).visibility = if (fileList.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Starts the first waiting file unless one is running. */
    fun processNextFile() {
        if (converting || isFinishing) return
        // With nothing waiting, the counter is refreshed and the queue stops with converting still
        // false.
        val item = fileList.firstOrNull { it.status == 0 } ?: return updateListState()
        converting = true
        // The run number is captured here, and every callback below compares it with runId.
        val run = ++runId
        item.progress = 0
        if (convertType == "图片压缩" || convertType == "视频压缩") compressLocal(item, run) else convertOnServer(item, run)
    }

    /** Stops the running file: its result, when it comes, is dropped. */
    fun cancelConvert() {
        // Cancelling leaves converting true, so no next file starts until setConverting(false) is
        // called.
        runId++
        ConvertManager.getInstance().cancel()
    }

    fun updateRecord(status: String, id: String) {
        LogUtils.dTag("upRecord", "status=$status id=$id")
        // Fire-and-forget: both the result and any error are ignored.
        ApiClient.get().updateFileStatus(id, status).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {})
    }

    private fun show(item: FileInForBean, status: Int, progress: Int) {
        item.status = status
        item.progress = progress
        // Every progress step redraws the whole list.
        fileAdapter?.notifyDataSetChanged()
    }

    /** Marks the file done (its result at [out]) or failed, then goes on with the next one. */
    private fun finishFile(item: FileInForBean, run: Int, out: String?) {
        // A stale run returns before anything changes, including converting.
        if (run != runId) return
        // A missing or zero-length output counts as failure.
        if (out != null && File(out).length() > 0) {
            results[item] = out
            item.newSize = File(out).length()
            show(item, 2, 100)
        } else {
            show(item, -1, 0)
        }
        // The flag is cleared before processNextFile, otherwise its guard would stop the queue.
        converting = false
        updateListState()
        processNextFile()
    }

    /** The image (JPEG at about 70% of the size) or video (ffmpeg, output cut at 70% of the size) on the phone. */
    private fun compressLocal(item: FileInForBean, run: Int) {
        val video = convertType == "视频压缩"
        val name = item.name!!
        // Images always become JPEG, so "a.png" is requested as "a.jpg"; videos keep their name.
        // FileUtils.checkName gets the wanted name and the download folder, and its result is the
        // name used.
        val outName = FileUtils.checkName(if (video) name else name.substringBeforeLast(".") + ".jpg", App.APP_DOWN_PATH)
        val out = App.APP_DOWN_PATH + outName
        // The lowercase MD5 of device id, output name, current millis and a 10-character random
        // code.
        recordId = EncryptUtils.encryptMD5ToString(mApp.deviceId + outName + System.currentTimeMillis() + FileUtils.getRandomCode(10)).lowercase()
        ApiClient.get().addFileRecord(recordId, outName, "local", if (video) "videocompress" else "imagecompress",
            item.size.toString(), mApp.appChannel, mApp.deviceId, FileUtils.getDeviceInfo(), AppUtils.getAppPackageName())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({}, {})
        // Local work gives no progress, so the row sits at a fixed 50 until finishFile.
        show(item, ConvertManager.CONVERTING, 50)
        Thread {
            val ok = try {
                // For a 10,000,000-byte source, -fs gets 7000000. -y overwrites an existing
                // output, and only return code 0 counts as success.
                if (video) MediaCommand.executeWithArguments(arrayOf("-i", item.path, "-fs", (item.size * 0.7f).toLong().toString(), "-y", out)).returnCode.value == 0
                else compressImage(item, out)
            } catch (e: Exception) {
                false
            }
            // Back on the main thread. The record is marked "2" only for a failure of a run that
            // is still current.
            runOnUiThread {
                if (!ok && run == runId) updateRecord("2", recordId)
                finishFile(item, run, if (ok) out else null)
            }
        }.start()
    }

    /** As PdfCompressActivity.compressBitmapToFile: JPEG from quality 90 down until it fits 70% of the size. */
    private fun compressImage(item: FileInForBean, out: String): Boolean {
        var image = FileUtils.getBitmap(item.path!!, true) ?: return false
        // JPEG has no alpha, so transparent pixels are turned white before encoding.
        if (item.name!!.lowercase().endsWith(".png")) image = FileUtils.replaceBitmapColor(image, Color.TRANSPARENT, Color.WHITE)
        val bytes = ByteArrayOutputStream()
        var quality = 90
        // The quality steps 90, 85, … down to 5 until the size fits. For a 1,000,000-byte source
        // the target is 700,000 bytes. If even quality 5 is too big, that last attempt is still
        // written and true is returned.
        do {
            bytes.reset()
            image.compress(Bitmap.CompressFormat.JPEG, quality, bytes)
            quality -= 5
        } while (bytes.size() > item.size * 0.7f && quality >= 5)
        File(out).writeBytes(bytes.toByteArray())
        return true
    }

    /** PDF, Word and PPT compression on the conversion service, as PdfCompressActivity.convertFile does. */
    private fun convertOnServer(item: FileInForBean, run: Int) {
        // The row shows the upload step at 0 until ConvertManager reports steps.
        show(item, ConvertManager.UPLOADING, 0)
        ApiClient.get().getServiceAddress().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ bean ->
            if (bean.code != 1 || bean.data == null) {
                ToastUtil.show(bean.msg ?: "获取转换地址失败!")
                // This path relies on finishFile's own run check to drop stale runs.
                finishFile(item, run, null)
            } else if (run == runId) {
                ConvertManager.getInstance().convert(bean, requestBody(bean, item), apiPath(), object : ConvertManager.Listener {
                    // ConvertManager's step numbers go straight into status, so the queue sees the
                    // file as busy (not 0) until it ends.
                    override fun onStep(step: Int, progress: Int) = show(item, step, progress)
                    override fun onDone(path: String, downUrl: String, fileKey: String) = finishFile(item, run, path)
                    override fun onFail(fileKey: String, msg: String) = finishFile(item, run, null)
                })
            }
        }, { finishFile(item, run, null) })
    }

    /**
     * Any other title gives an empty path.
     */
    private fun apiPath() = when (convertType) {
        "PDF压缩" -> "/pdf/compress"
        "Word压缩" -> "/doc/wordcompress"
        "PPT压缩" -> "/doc/pptcompress"
        else -> ""
    }

    /** The form of PdfCompressActivity.buildRequestBody at its default quality 70; its file key is the record id. */
    private fun requestBody(bean: ServiceAddressBean, item: FileInForBean): MultipartBody {
        // This id is also sent as file_key. Unlike the local one, it is not lowercased and has no
        // device id.
        recordId = EncryptUtils.encryptMD5ToString(System.currentTimeMillis().toString() + FileUtils.getRandomCode(20))
        val file = File(item.path!!)
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("userid", mApp.userId)
            .addFormDataPart("AppSecret", bean.data.appSecret).addFormDataPart("serverid", bean.data.serverid)
            .addFormDataPart("file_key", recordId).addFormDataPart("quality", "70")
        // Only PDF jobs send a password field, and it is empty.
        if (convertType == "PDF压缩") builder.addFormDataPart("password", "")
        return builder.addFormDataPart("file", file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file)).build()
    }

    /**
     * The authority must match the provider declared as "$packageName.fileprovider", or
     * getUriForFile throws.
     */
    private fun resultUri(item: FileInForBean): Uri =
        FileProvider.getUriForFile(this, "$packageName.fileprovider", File(results[item] ?: item.path!!))

    /** Opens a result: a video in the phone's player, anything else in the app's viewer. */
    fun previewFile(item: FileInForBean) {
        // Only video results go to an outside player. Without one, a toast is shown instead of a
        // crash.
        if (convertType == "视频压缩") {
            try {
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(resultUri(item), "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (e: ActivityNotFoundException) {
                ToastUtil.show("没有可以播放视频的应用!")
            }
        } else {
            // Other results open in TbsWebviewActivity with the output path, or the source path
            // when there is no result.
            startActivity(Intent(this, TbsWebviewActivity::class.java).putExtra("path", results[item] ?: item.path)
                .putExtra("title", convertType).putExtra("password", ""))
        }
    }

    fun shareCompressedFile(item: FileInForBean) = shareFile(item)

    fun shareFile(item: FileInForBean) {
        // The MIME type comes from the file name, so a ".jpg" result is shared as an image.
        val file = File(results[item] ?: item.path!!)
        val intent = Intent(Intent.ACTION_SEND).setType(FileTypeManager.getInstance().getMimeType(file.name))
            .putExtra(Intent.EXTRA_STREAM, resultUri(item)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "分享" + file.name + "到"))
    }

    override fun onDestroy() {
        // Bumping runId here makes any later result from the worker thread or ConvertManager a
        // stale run.
        cancelConvert()
        super.onDestroy()
    }

    override fun createPresenter() = CommonPresenter()
}
