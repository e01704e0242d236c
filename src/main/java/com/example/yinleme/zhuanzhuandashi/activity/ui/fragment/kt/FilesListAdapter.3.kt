package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.ImageYuLanActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.TbsWebviewActivity
import com.example.yinleme.zhuanzhuandashi.bean.FilesListBean

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.jvm.internal.Ref

import unnamed.FileSizeUtil
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.ImageLoader
import unnamed.TimeFormatUtil
import unnamed.ToastUtil

class FilesListAdapter(
    private val fragment: FilesFragment,
    mList: List<FilesListBean.Data.mData>,
) : BaseQuickAdapter<FilesListBean.Data.mData, BaseViewHolder>(R.layout.item_files_list2,
    mList) {
    override fun convert(holder: BaseViewHolder?, data: FilesListBean.Data.mData?) {
        val tv_name = holder?.getView<TextView>(R.id.item_files_list2_name)
        val image = holder?.getView<ImageView>(R.id.item_files_list2_image)
        tv_name?.isSelected = true
        // Prefer the local copy saved as base_id_createtime.ext, e.g. "report.pdf" with id 7 and
        // createtime 123 becomes "report_7_123.pdf". If no such file is in APP_DOWN_PATH, fall
        // back to new_file_name.
        val filename = Ref.ObjectRef<String>().apply {
            this.element = data?.new_file_name!!
            // The base name stops at the first dot, so "a.b.pdf" gives "a". The name must contain
            // a dot, because substring(0, -1) throws.
            val fileName = this.element!!.substring(0, this.element!!.indexOf("."))
            val fileHouZui = FileUtils.getFileType(this.element)
            this.element = "${fileName}_${data?.id}_${data?.createtime}.$fileHouZui"
            if (!File(App.APP_DOWN_PATH + this.element).exists()) {
                this.element = data?.new_file_name!!
            }
        }
        tv_name?.text = filename.element
        val mSimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // createtime is multiplied by 1000 before formatting, e.g. 123 becomes 123000.
        val toDate = TimeFormatUtil.formatTime(data?.createtime!!.times(1000), mSimpleDateFormat)
        holder?.setText(R.id.item_files_list2_time, toDate)
        // These handle types show the size of the file on disk, or a blank when no local copy
        // exists. All other types show the size the server reported.
        if (data?.handle_type == "pdf2zip" || data?.handle_type == "imagecompress" || data?.handle_type == "videocompress" || data?.handle_type == "imagesign") {
            // Existence is checked with the display name, but the size is read from the
            // new_file_name path.
            if (fragment.isLocalFileExists(filename.element!!)) {
                if (data?.handle_type == "imagesign") {
                    holder?.setText(R.id.item_files_list2_size,
                        FileUtils.formatFileSize(FileSizeUtil.getFileSize(FileUtils.getImageSignDir() + data?.new_file_name!!)))
                } else {
                    holder?.setText(R.id.item_files_list2_size,
                        FileUtils.formatFileSize(FileSizeUtil.getFileSize(App.APP_DOWN_PATH + data?.new_file_name!!)))
                }
            } else {
                holder?.setText(R.id.item_files_list2_size, "")
            }
        } else {
            holder?.setText(R.id.item_files_list2_size, FileUtils.formatFileSize(data?.new_file_size!!))
        }
        // This is a case-insensitive substring match of the extension against the image extension
        // list.
        if (FileTypeManager.image.uppercase(Locale.getDefault()).contains(FileUtils.getFileType(data?.new_file_name).uppercase(Locale.getDefault()))) {
            ImageLoader.loadImage(App.APP_DOWN_PATH + "${data?.new_file_name}", image, R.drawable.jpg)
        } else {
            image?.setImageDrawable(FileTypeManager.getInstance().getFileIcon(fragment.activity,
                FileUtils.getFileType(data?.new_file_name), fragment.fileIconStyle()))
        }
        val readView = holder?.getView<View>(R.id.item_files_list2_read_view)
        // The unread marker is shown only when isread is exactly 0.
        if (data?.isread == 0) {
            readView?.visibility = View.VISIBLE
        } else {
            readView?.visibility = View.GONE
        }
        holder?.itemView?.setOnClickListener {
            openFile(data, fragment, holder, filename, it)
        }
    }

    companion object {
        private fun openFile(
            data: FilesListBean.Data.mData?,
            fragment: FilesFragment,
            holder: BaseViewHolder?,
            filename: Ref.ObjectRef<String>,
            it: View,
        ) {
            if (data?.isread == 0) {
                // The item is marked read before it opens, using its layout position at click
                // time.
                fragment.markRead(data?.file_key, holder?.layoutPosition!!)
            }
            // This branch needs both an archive extension and a zip handle type. Other archives
            // fall through to the generic preview path.
            if (FileTypeManager.yasuo.uppercase(Locale.getDefault())
                    .contains(FileUtils.getFileType(data?.new_file_name).uppercase(Locale.getDefault())) && FileTypeManager.getInstance()
                    .isZipHandleType(data?.handle_type)
            ) {
                //Zip预览部分
                //zip文件预览，解压目录路径 或 选择预览压缩包文件夹内文件
                //预览解压zip文件夹内文件
                val mZipFilePathType = App.APP_DOWN_PATH + filename.element!!.substring(0,
                    filename.element!!.indexOf("."))
                val mWrjFilePath = File(mZipFilePathType)
                val mZipFilePath = App.APP_DOWN_PATH + filename.element
                val mZipFilePathFile = File(mZipFilePath)
                if (fragment.isLocalFileExists(filename.element!!)) {
                    if (mWrjFilePath.exists()) {
                        fragment.openZipFolder(mZipFilePathType)
                    } else {
                        //开始解压
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // On API 24+, a failed extraction shows a toast instead of opening the
                            // folder.
                            try {
                                FileUtils.unzipFile(mZipFilePathFile!!,
                                    mZipFilePathType)
                                ToastUtil.show("解压成功!")
                                fragment.openZipFolder(mZipFilePathType)
                            } catch (e: Exception) {
                                ToastUtil.show("解压失败!")
                            }
                        } else {
                            //解压
                            FileUtils.unzipFileLegacy(File(mZipFilePath),
                                mZipFilePathType)
                            ToastUtil.show("解压成功!")
                            fragment.openZipFolder(mZipFilePathType)
                        }
                    }
                } else {
                    // If the archive is gone but its extracted folder remains, the folder still
                    // opens.
                    if (mWrjFilePath.exists()) {
                        fragment.openZipFolder(mZipFilePathType)
                    } else {
                        ToastUtil.show("本地文件不存在!")
                    }
                }
            } else {
                if (fragment.isLocalFileExists(filename.element!!)) {
                    // Document types open in the web viewer with an empty password.
                    if (FileTypeManager.getInstance().isDocumentType(FileUtils.getFileType(data?.new_file_name))) {
                        val intent = Intent(fragment.activity, TbsWebviewActivity::class.java)
                        intent.putExtra("path", App.APP_DOWN_PATH + filename.element)
                        intent.putExtra("password", "")
                        intent.putExtra("title", "文件库")
                        fragment.startActivity(intent)
                    } else {
                        // A zip produced by an image conversion opens as an image gallery, not as
                        // a folder.
                        if (FileUtils.getFileType(data?.new_file_name).uppercase(Locale.getDefault())
                                .contains("zip".uppercase(Locale.getDefault())) && (data?.handle_type == "pdf2jpg" || data?.handle_type == "pdf2img" || data?.handle_type == "pdfextractimage" || data?.handle_type == "extractimage" || data?.handle_type == "word2img" || data?.handle_type == "ppt2img" || data?.handle_type == "excel2img")
                        ) {
                            val intent = Intent(fragment.activity, ImageYuLanActivity::class.java)
                            intent.putExtra("path", App.APP_DOWN_PATH + filename.element)
                            intent.putExtra("title", "预览图片")
                            intent.putExtra("password", "")
                            fragment.startActivity(intent)
                        } else {
                            if (FileTypeManager.image.uppercase(Locale.getDefault())
                                    .contains(FileUtils.getFileType(data?.new_file_name).uppercase(Locale.getDefault()))
                            ) {
                                // Compressed and signed images preview from local paths. Other
                                // images preview from the remote fileurl even when a local copy
                                // exists.
                                if (data?.handle_type == "imagecompress") {
                                    fragment.previewImage(App.APP_DOWN_PATH + filename.element)
                                } else if (data?.handle_type == "imagesign") {
                                    fragment.previewImage(FileUtils.getImageSignDir() + filename.element)
                                } else {
                                    fragment.previewImage(data?.fileurl)
                                }
                            } else if (FileTypeManager.video.uppercase(Locale.getDefault())
                                    .contains(FileUtils.getFileType(data?.new_file_name).uppercase(Locale.getDefault()))
                            ) {
                                //视频预览
                                val mViewIntent = Intent(Intent.ACTION_VIEW)
                                // This resolves to the app's own package name. The authority must
                                // match the FileProvider declared in the manifest.
                                val packageName = fragment.activity!!.packageManager.getPackageInfo(
                                    fragment.activity!!.packageName, 0
                                ).packageName
                                val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    FileProvider.getUriForFile(fragment.activity!!,
                                        "$packageName.fileprovider",
                                        File(App.APP_DOWN_PATH + filename.element))
                                } else {
                                    Uri.fromFile(File(App.APP_DOWN_PATH + filename.element))
                                }
                                mViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // Without this grant, the receiving player cannot read the content
                                // URI.
                                mViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                mViewIntent.setDataAndType(fileUri, "video/*")
                                fragment.startActivity(mViewIntent)
                            } else {
                                ToastUtil.show("该文件不支持预览!")
                            }
                        }
                    }
                } else {
                    if (FileTypeManager.image.uppercase(Locale.getDefault())
                            .contains(FileUtils.getFileType(data?.new_file_name).uppercase(Locale.getDefault()))
                    ) {
                        // Items with status "5" or server "local" have no remote copy to fall back
                        // to.
                        if (data?.status == "5" || data?.server == "local") {
                            ToastUtil.show("本地文件不存在!")
                        } else {
                            fragment.previewImage(data?.fileurl)
                        }
                    } else {
                        ToastUtil.show("本地文件不存在!")
                    }
                }
            }

        }

    }
}
