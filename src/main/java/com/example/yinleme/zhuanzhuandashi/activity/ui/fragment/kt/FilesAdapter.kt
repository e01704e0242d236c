/*
 * Binds file records into swipeable list rows and handles each row's open, share, rename and
 * delete actions. convert first resolves each record to a local file name, then fills in the row's
 * name, time, size, unread marker, share button and thumbnail. It also sets click listeners that
 * pass the resolved name and the holder's layout position to the companion functions. Those
 * functions hand every file-system check and list change back to the owning FilesFragment. Opening
 * a row unzips an archive, launches a viewer activity, previews an image, starts an external video
 * player or shows a toast, chosen by file extension and handle_type.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.ImageYuLanActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.TbsWebviewActivity
import com.example.yinleme.zhuanzhuandashi.bean.FilesListBean
import com.example.yinleme.zhuanzhuandashi.bean.FilesListBean.Data.FileRecord
import com.mcxtzhang.swipemenulib.SwipeMenuLayout
import java.io.File
import java.text.SimpleDateFormat
import unnamed.FileSizeUtil
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.ImageLoader
import com.blankj.utilcode.util.TimeUtils
import unnamed.ToastUtil

/**
 * Each adapter is tied to one FilesFragment, which answers whether a file exists locally and
 * performs every delete, rename, read-mark and preview.
 */
class FilesAdapter(val fragment: FilesFragment, data: List<FilesListBean.Data.FileRecord>?) : BaseQuickAdapter<FileRecord, BaseViewHolder>(R.layout.item_files_list1, data) {
    override fun convert(helper: BaseViewHolder?, data: FileRecord?) {
        var cehuaView: SwipeMenuLayout? = helper?.getView(R.id.item_files_list1_swipemenu)
        var deleteButton: Button? = helper?.getView(R.id.item_files_list1_delete)
        var renameButton: Button? = helper?.getView(R.id.item_files_list1_gaiming)
        var nameText: TextView? = helper?.getView(R.id.item_files_list1_name)
        var mImageView: ImageView? = helper?.getView(R.id.item_files_list1_image)
        nameText?.isSelected = true
        // The record and its new_file_name must be non-null, or !! throws here; the name must also
        // contain a dot for the substring below.
        var filename = data?.new_file_name!!
        // local copies are stored as name_id_createtime.ext; fall back to the plain name if none exists
        filename = filename.substring(0, filename.lastIndexOf(".")) + "_" + data?.id + "_" + data?.createtime.toString() + "." + FileUtils.getFileType(filename)
        // Example: "report.pdf" with id 12 and createtime 1700000000 becomes
        // "report_12_1700000000.pdf", which is kept only if that file exists in App.APP_DOWN_PATH.
        if (!File(App.APP_DOWN_PATH + filename).exists()) {
            filename = data?.new_file_name!!
        }
        nameText?.text = filename
        @SuppressLint("SimpleDateFormat") val dateformat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // createtime is in seconds, so it is multiplied by 1000 for millis2String; for example,
        // 1700000000 becomes 1700000000000 ms.
        var time: String = TimeUtils.millis2String(data?.createtime!! * 1000, dateformat)
        helper?.setText(R.id.item_files_list1_time, time)
        // For these four handle types the size comes from the file on disk: the image-sign
        // directory for imagesign and the download directory for the rest. It is blank when the
        // file is not local. Every other type shows the server's new_file_size.
        if (data?.handle_type == "pdf2zip" || data?.handle_type == "imagecompress" || data?.handle_type == "videocompress" || data?.handle_type == "imagesign") {
            if (fragment.isLocalFileExists(filename)) {
                if (data?.handle_type == "imagesign") {
                    helper?.setText(R.id.item_files_list1_size, FileUtils.formatFileSize(FileSizeUtil.getFileSize(FileUtils.getImageSignDir() + filename)))
                } else {
                    helper?.setText(R.id.item_files_list1_size, FileUtils.formatFileSize(FileSizeUtil.getFileSize(App.APP_DOWN_PATH + filename)))
                }
            } else {
                helper?.setText(R.id.item_files_list1_size, "");
            }

        } else {
            helper?.setText(R.id.item_files_list1_size, FileUtils.formatFileSize(data?.new_file_size!!))
        }
        var mReadView: View? = helper?.getView(R.id.item_files_list1_read_view)
        // Only isread == 0 shows the unread marker; a null record or any other value hides it.
        if (data != null && data.isread == 0) {
            mReadView?.visibility = View.VISIBLE
        } else {
            mReadView?.visibility = View.GONE
        }
        // Listeners are set again on every bind because holders are recycled, so each lambda
        // captures this bind's record, resolved filename and holder.
        deleteButton?.setOnClickListener {
            onDeleteClick(cehuaView, fragment, data, helper, filename, it)
        }
        renameButton?.setOnClickListener {
            onRenameClick(cehuaView, fragment, data, helper, it)
        }
        var shareView: ImageView? = helper?.getView(R.id.item_files_list1_fenxiang)
        // The share button shows whenever the file is local. When it is not, it shows only if
        // status is not "5" and the handle type is not one of the four disk-sized types. Example:
        // no local file, status "3", handle_type "pdf2word" shows it; no local file with
        // "imagecompress" hides it.
        if (fragment.isLocalFileExists(filename) || (!fragment.isLocalFileExists(filename) && data?.status != "5"))
            if (!fragment.isLocalFileExists(filename) && (data?.handle_type == "pdf2zip" || data?.handle_type == "imagecompress" || data?.handle_type == "videocompress" || data?.handle_type == "imagesign"))
                shareView?.visibility = View.GONE
            else
                shareView?.visibility = View.VISIBLE
        else
            shareView?.visibility = View.GONE
        shareView?.setOnClickListener { onShareClick(fragment, filename, data, it) }
        var mItemLayout: LinearLayout? = helper?.getView(R.id.item_files_list1_layout)
        mItemLayout?.setOnClickListener { onItemClick(data, fragment, helper, filename, it) }
        // The extension check is a case-insensitive substring test against FileTypeManager.image.
        // Images load from new_file_name, not the resolved filename, with the jpg drawable as
        // placeholder; other types get the fragment's icon style.
        if (FileTypeManager.image.uppercase().contains(FileUtils.getFileType(data?.new_file_name).uppercase())) {
            ImageLoader.load(App.APP_DOWN_PATH + data?.new_file_name, mImageView, R.drawable.jpg)
        } else {
            mImageView?.setImageDrawable(FileTypeManager.getInstance().getFileIcon(fragment.activity, FileUtils.getFileType(data?.new_file_name), fragment.getIconStyle()))
        }
    }

    companion object {
        @JvmStatic
        fun onItemClick(data: FileRecord?, fragment: FilesFragment, helper: BaseViewHolder?, filename: String?, it: View) {
            if (null != data && data.isread == 0) {
                // Marking read needs a non-null holder, because layoutPosition is read with !!.
                fragment.markFileRead(data.file_key, helper?.layoutPosition!!)
            }
            // An archive is handled this way only when both its extension and its handle_type
            // qualify; other zips fall through to the preview branches below.
            if (FileTypeManager.yasuo.uppercase().contains(FileUtils.getFileType(data?.new_file_name).uppercase()) && FileTypeManager.getInstance().isArchiveHandleType(data?.handle_type)) {//解压类型
                // The target folder is the file name without its extension, so "out_12_170.zip"
                // extracts to App.APP_DOWN_PATH + "out_12_170".
                val unzipDirectoryStr = App.APP_DOWN_PATH + filename!!.substring(0, filename.lastIndexOf("."))
                val unzipDirectory = File(unzipDirectoryStr)
                val zipFile = File(App.APP_DOWN_PATH + filename)
                if (fragment.isLocalFileExists(filename)) {
                    // Extraction runs only when the target is missing or is a plain file, which is
                    // deleted first so a directory of that name can be created. An existing
                    // directory opens without extracting again.
                    if (!unzipDirectory.exists() || !unzipDirectory.isDirectory) {
                        if (unzipDirectory.exists()) unzipDirectory.delete()
                        // On API N and above any exception becomes a failure toast. The legacy
                        // call has no catch, so its success toast and folder open follow only if
                        // it returns.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                FileUtils.unzipFile(zipFile, unzipDirectoryStr)
                                ToastUtil.show("解压成功!")
                                fragment.openUnzipFolder(unzipDirectoryStr)
                            } catch (e: Exception) {
                                ToastUtil.show("解压失败!")
                            }
                        } else {
                            FileUtils.unzipFileLegacy(File(App.APP_DOWN_PATH + filename), unzipDirectoryStr)
                            ToastUtil.show("解压成功!")
                            fragment.openUnzipFolder(unzipDirectoryStr)
                        }
                    } else {
                        fragment.openUnzipFolder(unzipDirectoryStr)
                    }
                } else { // 仅本地已下载的文件夹允许打开
                    // A folder extracted earlier can still be opened after the archive itself is
                    // gone.
                    if (unzipDirectory.exists()) {
                        fragment.openUnzipFolder(unzipDirectoryStr)
                    } else {
                        ToastUtil.show("本地文件不存在!")
                    }
                }
            } else if (fragment.isLocalFileExists(filename)) {
                if (FileTypeManager.getInstance().isDocumentType(FileUtils.getFileType(data?.new_file_name))) {//腾讯tbs预览支持的文件类型
                    // The document viewer receives the local path, an empty password and a fixed
                    // title.
                    var intent = Intent(fragment.activity, TbsWebviewActivity::class.java)
                    intent.putExtra("path", App.APP_DOWN_PATH + filename)
                    intent.putExtra("password", "")
                    intent.putExtra("title", "文件库")
                    fragment.startActivity(intent)
                } else if (FileUtils.getFileType(data?.new_file_name).uppercase().contains("zip".uppercase()) && (data?.handle_type == "pdf2jpg" || data?.handle_type == "pdf2img" || data?.handle_type == "pdfextractimage" || data?.handle_type == "extractimage" || data?.handle_type == "word2img" || data?.handle_type == "ppt2img" || data?.handle_type == "excel2img")) { // zip压缩包预览
                    val intent = Intent(fragment.activity, ImageYuLanActivity::class.java)
                    intent.putExtra("path", App.APP_DOWN_PATH + filename)
                    intent.putExtra("title", "预览图片")
                    intent.putExtra("password", "")
                    fragment.startActivity(intent)
                } else if (FileTypeManager.image.uppercase().contains(FileUtils.getFileType(data?.new_file_name).uppercase())) {
                    // imagecompress and imagesign images preview from their local copy, with
                    // imagesign using the image-sign directory. Other images preview from the
                    // server fileurl even when a local copy exists.
                    if (data?.handle_type == "imagecompress") {
                        fragment.previewImage(App.APP_DOWN_PATH + filename)
                    } else if (data?.handle_type == "imagesign") {
                        fragment.previewImage(FileUtils.getImageSignDir() + filename)
                    } else {
                        fragment.previewImage(data?.fileurl)
                    }
                } else if (FileTypeManager.video.uppercase().contains(FileUtils.getFileType(data?.new_file_name).uppercase())) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Looking up package info for the activity's own package name returns that
                    // same name. It builds the FileProvider authority, which must match the
                    // provider declared in the manifest.
                    val packageName = fragment.activity!!.packageManager.getPackageInfo(fragment.activity!!.packageName, 0).packageName
                    val uri: Uri
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(fragment.activity!!, "${packageName}.fileprovider", File(App.APP_DOWN_PATH + filename))
                    } else {
                        uri = Uri.fromFile(File(App.APP_DOWN_PATH + filename))
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // The read grant lets the external player open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(uri, "video/*")
                    fragment.startActivity(intent)
                } else {
                    ToastUtil.show("该文件不支持预览!")
                }
            } else {
                if (FileTypeManager.image.uppercase().contains(FileUtils.getFileType(data?.new_file_name).uppercase())) {
                    // With no local file, an image can still preview from fileurl unless status is
                    // "5" or server is "local".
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

        private fun onDeleteClick(cehuaView: SwipeMenuLayout?, fragment: FilesFragment, data: FileRecord?, helper: BaseViewHolder?, filename: String?, it: View) {
            // Closing the swipe menu first keeps the row from staying open after the list changes;
            // deletion gets the id, position and resolved filename.
            cehuaView?.quickClose()
            fragment.deleteFile(data?.id, helper?.layoutPosition!!, filename)
        }

        private fun onRenameClick(cehuaView: SwipeMenuLayout?, fragment: FilesFragment, data: FileRecord?, helper: BaseViewHolder?, it: View) {
            cehuaView?.quickClose()
            // Rename requires a non-null file_key and holder; either being null throws.
            fragment.renameFile(data?.file_key!!, helper?.layoutPosition!!)
        }

        @JvmStatic
        fun onShareClick(
            fragment: FilesFragment,
            filename: String?,
            data: FileRecord?,
            it: View
        ) {
            // A local file is shared as a stream, and any other file as its download URL in plain
            // text.
            if (fragment.isLocalFileExists(filename)) {
                var fenxiangpath = App.APP_DOWN_PATH
                if (FileTypeManager.image.uppercase().contains(FileUtils.getFileType(data?.new_file_name).uppercase())) {
                    fenxiangpath += filename
                    // An image not found in the download directory is assumed to be in the
                    // image-sign directory.
                    if (!File(fenxiangpath).exists()) {
                       fenxiangpath = FileUtils.getImageSignDir() + filename
                    }
                } else {
                    fenxiangpath += filename
                }
                var shareIntent = Intent(Intent.ACTION_SEND);
                val packageName =
                    fragment.activity!!.packageManager.getPackageInfo(
                        fragment.activity!!.packageName, 0
                    ).packageName
                var uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(
                        fragment.activity!!,
                        packageName + ".fileprovider",
                        File(fenxiangpath)
                    )
                } else {
                    Uri.fromFile(File(fenxiangpath))
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The MIME type is derived from new_file_name, not from the resolved filename.
                shareIntent.setType(FileTypeManager.getInstance().getMimeType(data?.new_file_name));
                fragment.startActivity(Intent.createChooser(shareIntent, "分享" + filename + "到"));
                // onFileShared runs right after the chooser opens, whether or not the user
                // completes the share.
                fragment.onFileShared(data?.new_file_name!!)
            } else {
                // A null downloadurl is put in EXTRA_TEXT unchanged, but new_file_name must still
                // be non-null for the callback below.
                var downloadUrl = data?.downloadurl
                var intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_TEXT, downloadUrl)
                intent.type = "text/plain"
                fragment.startActivity(Intent.createChooser(intent, "分享到"))
                fragment.onFileShared(data?.new_file_name!!)
            }
        }
    }
}
