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

import unnamed.FileSizeUtil
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.ImageLoader
import unnamed.TimeFormatUtil
import unnamed.ToastUtil

/**
 * Binds one file-history row. What a click does depends on handle_type, the file extension and
 * whether the local copy exists.
 */
class FilesListAdapter(private val fragment: FilesFragment, list: List<FilesListBean.Data.mData>) :
    BaseQuickAdapter<FilesListBean.Data.mData, BaseViewHolder>(R.layout.item_files_list2, list) {

    override fun convert(helper: BaseViewHolder?, data: FilesListBean.Data.mData?) {
        val item_files_list_name = helper?.getView<TextView>(R.id.item_files_list2_name)
        val item_files_list_image = helper?.getView<ImageView>(R.id.item_files_list2_image)

        // Selecting the TextView lets a marquee-ellipsized name scroll.
        item_files_list_name?.isSelected = true

        // Local copies are stored as name_id_createtime.ext; fall back to the plain name if that file is missing
        var filename = data?.new_file_name!!.substring(0, data.new_file_name!!.indexOf("."))
        // The base is cut at the first dot. For example, "report.pdf" with id 12 and createtime
        // 1700000000 becomes "report_12_1700000000.pdf", and "a.b.pdf" keeps only "a" as its base.
        filename = filename + "_" + data.id + "_" + data.createtime.toString() + "." + FileUtils.getFileType(data.new_file_name!!)
        if (!File(App.APP_DOWN_PATH + filename).exists()) {
            filename = data.new_file_name!!
        }

        item_files_list_name?.text = filename

        // createtime is in seconds, so it is multiplied by 1000: 1700000000 becomes 1700000000000
        // ms.
        helper?.setText(
            R.id.item_files_list2_time, TimeFormatUtil.millisToString(
                data?.createtime!!.toLong() * 1000,
                SimpleDateFormat("yyyy-MM-dd HH:mm")
            )
        )

        // For these types the size is read from the local file and left blank when that file is
        // absent. It is not taken from the record.
        if (data.handle_type == "pdf2zip"
            || data.handle_type == "imagecompress"
            || data.handle_type == "videocompress"
            || data.handle_type == "imagesign"
        ) {
            if (fragment.isLocalFileExists(filename)) {
                // imagesign output is stored under the image-sign directory, not the download
                // directory.
                if (data.handle_type == "imagesign") {
                    helper?.setText(
                        R.id.item_files_list2_size, FileUtils.formatFileSize(
                            FileSizeUtil.getFileLength(
                                FileUtils.getImageSignPath() + data.new_file_name!!
                            )
                        )
                    )
                } else {
                    helper?.setText(
                        R.id.item_files_list2_size,
                        FileUtils.formatFileSize(FileSizeUtil.getFileLength(App.APP_DOWN_PATH + data.new_file_name!!))
                    )
                }
            } else {
                helper?.setText(R.id.item_files_list2_size, "")

            }
        } else {
            // Other types show new_file_size from the record whether or not a local copy exists.
            helper?.setText(R.id.item_files_list2_size, FileUtils.formatFileSize(data.new_file_size!!))

        }

        // The extension test is a case-insensitive substring check against the type list string.
        // Images get a thumbnail from the download directory; other types get an icon in the
        // fragment's icon style.
        if (FileTypeManager.image.toUpperCase().contains(
                FileUtils.getFileType(data.new_file_name).toUpperCase())
        ) {
            ImageLoader.load(App.APP_DOWN_PATH + data.new_file_name, item_files_list_image, R.drawable.jpg)
        } else {
            item_files_list_image?.setImageDrawable(
                FileTypeManager.getInstance().getFileIcon(
                    fragment.activity, FileUtils.getFileType(data.new_file_name), fragment.getIconStyle()
                )
            )
        }

        val item_files_list_read_view = helper?.getView<View>(R.id.item_files_list2_read_view)
        // isread == 0 means unread, and the dot stays visible until markAsRead updates the record.
        if (data != null && data.isread == 0) {
            item_files_list_read_view?.visibility = View.VISIBLE
        } else {
            item_files_list_read_view?.visibility = View.GONE
        }

        helper?.itemView?.setOnClickListener { v ->
            if (data != null && data.isread == 0) {
                // The row is marked read before it is opened, and its adapter position is passed
                // so the fragment can update that row.
                fragment.markAsRead(data.file_key, helper?.layoutPosition!!)
            }

            // The archive branch needs both an archive extension and an archive handle_type. Zips
            // from the image-conversion types fall through to the preview branch below.
            if (FileTypeManager.yasuo
                    .toUpperCase().contains(
                        FileUtils.getFileType(data.new_file_name).toUpperCase()
                    ) && FileTypeManager.getInstance().isArchiveHandleType(data.handle_type)
            ) {
                // The extract folder is the resolved name up to its first dot, e.g.
                // "out_12_1700000000.zip" gives "out_12_1700000000".
                val unzipDirectoryStr = App.APP_DOWN_PATH + filename.substring(0, filename.indexOf("."))
                val unzipDirectory = File(unzipDirectoryStr)

                val zipFileSrc = App.APP_DOWN_PATH + filename
                val zipFile = File(zipFileSrc)

                if (fragment.isLocalFileExists(filename)) {
                    // An existing extract folder is reused without extracting again.
                    if (unzipDirectory.exists()) {
                        fragment.openUnzipFolder(unzipDirectoryStr)
                    } else {
                        // From API 24 unzipFile is used and a failure shows a toast. Older
                        // versions call unzipFileLegacy directly.
                        if (Build.VERSION.SDK_INT >= 24) {
                            try {
                                FileUtils.unzipFile(zipFile, unzipDirectoryStr)
                                ToastUtil.show("解压成功!")
                                fragment.openUnzipFolder(unzipDirectoryStr)
                            } catch (e: Exception) {
                                ToastUtil.show("解压失败!")
                            }
                        } else {
                            FileUtils.unzipFileLegacy(File(zipFileSrc), unzipDirectoryStr)
                            ToastUtil.show("解压成功!")
                            fragment.openUnzipFolder(unzipDirectoryStr)
                        }
                    }
                } else {
                    // A folder extracted earlier can still be opened after the archive itself is
                    // gone.
                    if (unzipDirectory.exists()) {
                        fragment.openUnzipFolder(unzipDirectoryStr)
                    } else {
                        ToastUtil.show("本地文件不存在!")
                    }
                }
            } else {
                if (fragment.isLocalFileExists(filename)) {
                    if (FileTypeManager.getInstance().isDocumentType(
                            FileUtils.getFileType(data.new_file_name)
                        )
                    ) {
                        // Documents open in TbsWebviewActivity with an empty password.
                        val mIntent = Intent(fragment.activity, TbsWebviewActivity::class.java)
                        mIntent.putExtra("path", App.APP_DOWN_PATH + filename)
                        mIntent.putExtra("password", "")
                        mIntent.putExtra("title", "文件库")
                        fragment.startActivity(mIntent)
                    } else if ("zip".toUpperCase().contains(FileUtils.getFileType(data.new_file_name).toUpperCase()) && (data.handle_type == "pdf2jpg"
                                || data.handle_type == "pdf2img"
                                || data.handle_type == "pdfextractimage"
                                || data.handle_type == "extractimage"
                                || data.handle_type == "word2img"
                                || data.handle_type == "ppt2img"
                                || data.handle_type == "excel2img")
                    ) {
                        val mIntent = Intent(fragment.activity, ImageYuLanActivity::class.java)
                        mIntent.putExtra("path", App.APP_DOWN_PATH + filename)
                        mIntent.putExtra("title", "预览图片")
                        mIntent.putExtra("password", "")
                        fragment.startActivity(mIntent)
                    } else {
                        if (FileTypeManager.image.toUpperCase().contains(
                                FileUtils.getFileType(data.new_file_name).toUpperCase())
                        ) {
                            // Compressed and signed images preview from their local folders. Other
                            // images use fileurl.
                            if (data.handle_type == "imagecompress") {
                                fragment.previewImage(App.APP_DOWN_PATH + filename)
                            } else if (data.handle_type == "imagesign") {
                                fragment.previewImage(FileUtils.getImageSignPath() + filename)
                            } else {
                                fragment.previewImage(data.fileurl)
                            }
                        } else if (FileTypeManager.video.toUpperCase().contains(
                                FileUtils.getFileType(data.new_file_name).toUpperCase())
                        ) {
                            val intent1 = Intent(Intent.ACTION_VIEW)
                            // This resolves to the app's own package name and must match the
                            // FileProvider authority "<package>.fileprovider".
                            val authority =
                                fragment.activity!!.packageManager.getPackageInfo(fragment.activity!!.packageName, 0).packageName
                            val uri: Uri
                            if (Build.VERSION.SDK_INT >= 24) {

                                uri = FileProvider.getUriForFile(
                                    fragment.activity!!, "$authority.fileprovider", File(App.APP_DOWN_PATH + filename)
                                )
                            } else {
                                uri = Uri.fromFile(File(App.APP_DOWN_PATH + filename))
                            }
                            // The player starts in a fresh task.
                            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent1.setDataAndType(uri, "video/*")
                            fragment.startActivity(intent1)
                        } else {
                            ToastUtil.show("该文件不支持预览!")
                        }
                    }
                } else {
                    if (FileTypeManager.image.toUpperCase().contains(
                            FileUtils.getFileType(data.new_file_name).toUpperCase())
                    ) {
                        // With no local copy, images still preview from fileurl unless status is
                        // "5" or server is "local"; those cases only show the toast.
                        if (data.status == "5" || data.server == "local") {
                            ToastUtil.show("本地文件不存在!")
                        } else {
                            fragment.previewImage(data.fileurl)
                        }
                    } else {
                        ToastUtil.show("本地文件不存在!")
                    }
                }
            }
        }
    }


}
