package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt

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
import com.mcxtzhang.swipemenulib.SwipeMenuLayout

import java.io.File
import java.text.SimpleDateFormat

import unnamed.FileHelper
import unnamed.FileSizeHelper
import unnamed.FileTypeHelper
import unnamed.ImageLoadHelper
import unnamed.TimeFormatter
import unnamed.ToastHelper

/**
 * Binds one server file record per swipeable row and hands delete, rename, share, read-marking and
 * opening to the fragment.
 */
internal class FilesListAdapter(
        private val fragmnet: FilesFragment,
        dataList: List<FilesListBean.Data.mData>
) : BaseQuickAdapter<FilesListBean.Data.mData, BaseViewHolder>(R.layout.item_files_list1, dataList) {
    /**
     * The name built here (suffx) is the key for every local-file check in the row and in its
     * click handlers.
     */
    public override fun convert(holder: BaseViewHolder?, mData: FilesListBean.Data.mData?) {
        val cehuaView = holder?.getView<SwipeMenuLayout>(R.id.item_files_list1_swipemenu)
        val deleteBtn = holder?.getView<Button>(R.id.item_files_list1_delete)
        val gaimingBtn = holder?.getView<Button>(R.id.item_files_list1_gaiming)
        val fileNameTv = holder?.getView<TextView>(R.id.item_files_list1_name)
        val imageIv = holder?.getView<ImageView>(R.id.item_files_list1_image)
        fileNameTv?.isSelected = true
        var filename = mData?.new_file_name
        // Cuts at the first dot, so "a.b.pdf" keeps only "a" as the base.
        filename = if (filename!!.contains(".")) filename.substring(0, filename.indexOf(".")) else filename
        // For "a.pdf" with id 7 and createtime 100, and getFileType giving pdf, this is
        // "a_7_100.pdf".
        var suffx = filename + "_" + mData?.id.toString() + "_" + mData?.createtime + "." + FileHelper.getFileType(mData?.new_file_name)
        // If no downloaded copy has the composed name, the row falls back to the server's file
        // name.
        if (!File(App.APP_DOWN_PATH + suffx).exists()) {
            suffx = mData?.new_file_name!!
        }
        fileNameTv?.text = suffx
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // createtime is in seconds, so it is scaled to milliseconds: 100 becomes 100000.
        val time = TimeFormatter.format(mData?.createtime!! * 1000, format)
        holder?.setText(R.id.item_files_list1_time, time)
        // For these types the size comes from the local file, and imagesign files are read from
        // the image save directory. Without a local copy the size is left blank instead of using
        // new_file_size.
        if (mData?.handle_type == "pdf2zip" || mData?.handle_type == "imagecompress" || mData?.handle_type == "videocompress" || mData?.handle_type == "imagesign") {
            if (fragmnet.isLocalFileExists(suffx)) {
                if (mData?.handle_type == "imagesign") {
                    holder?.setText(R.id.item_files_list1_size, FileHelper.formatFileSize(FileSizeHelper.getFileLength(FileHelper.getImageSaveDir() + mData?.new_file_name!!)))
                } else {
                    holder?.setText(R.id.item_files_list1_size, FileHelper.formatFileSize(FileSizeHelper.getFileLength(App.APP_DOWN_PATH + mData?.new_file_name!!)))
                }
            } else {
                holder?.setText(R.id.item_files_list1_size, "")
            }
        } else {
            holder?.setText(R.id.item_files_list1_size, FileHelper.formatFileSize(mData?.new_file_size!!))
        }
        val readView = holder?.getView<View>(R.id.item_files_list1_read_view)
        // An isread of 0 shows the unread marker, and any other value hides it.
        if (mData?.isread == 0) {
            readView?.visibility = View.VISIBLE
        } else {
            readView?.visibility = View.GONE
        }
        deleteBtn?.setOnClickListener(View.OnClickListener {
            cehuaView?.f()
            // layoutPosition is read at click time, so the position stays current after rows above
            // are removed.
            fragmnet.deleteFile(mData?.id, holder?.layoutPosition!!, suffx)
        })
        gaimingBtn?.setOnClickListener { v ->
            cehuaView?.f()
            fragmnet.renameFile(mData?.file_key!!, holder?.layoutPosition!!)
        }
        val fenxiangIv = holder?.getView<ImageView>(R.id.item_files_list1_fenxiang)
        // The share icon is hidden when there is no local copy and the record has status "5" or is
        // one of the locally sized types. Otherwise a missing copy is shared as a link.
        if (!fragmnet.isLocalFileExists(suffx) && mData?.status == "5") {
            fenxiangIv?.visibility = View.GONE
        } else if (!fragmnet.isLocalFileExists(suffx) && (mData?.handle_type == "pdf2zip" || mData?.handle_type == "imagecompress" || mData?.handle_type == "videocompress" || mData?.handle_type == "imagesign")) {
            fenxiangIv?.visibility = View.GONE
        } else {
            fenxiangIv?.visibility = View.VISIBLE
        }
        fenxiangIv?.setOnClickListener { v ->
            var fenxiangpath: String
            val isexit = fragmnet.isLocalFileExists(suffx)
            if (isexit) {

                val imageSuffix = FileTypeHelper.image.toUpperCase()
                val fileSuffix = FileHelper.getFileType(mData?.new_file_name).toUpperCase()
                // A shareable image may be in the download directory or the image save directory.
                // The download directory is tried first.
                if (imageSuffix.contains(fileSuffix)) {
                    fenxiangpath = App.APP_DOWN_PATH + suffx
                    val file = File(fenxiangpath)
                    if (!file.exists()) {
                        fenxiangpath = FileHelper.getImageSaveDir() + suffx
                    }
                } else {
                    fenxiangpath = App.APP_DOWN_PATH + suffx
                }

                val shareIntent = Intent(Intent.ACTION_SEND)
                val packageManager = fragmnet.activity!!.packageManager
                val packageInfo = packageManager.getPackageInfo(fragmnet.activity!!.packageName, 0)
                val packagename = packageInfo.packageName
                var path: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path = FileProvider.getUriForFile(fragmnet.activity!!, "$packagename.fileprovider", File(fenxiangpath))
                } else {
                    path = Uri.fromFile(File(fenxiangpath))
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, path)
                shareIntent.type = FileTypeHelper.getInstance().getMimeType(mData?.new_file_name)
                fragmnet.startActivity(Intent.createChooser(shareIntent, "分享" + suffx + "到"))
                fragmnet.onFileShared(mData?.new_file_name!!)
            } else {
                // With no local copy, the download URL is shared as plain text.
                val fileurl = mData?.downloadurl
                val shareText = Intent(Intent.ACTION_SEND)
                shareText.putExtra(Intent.EXTRA_TEXT, fileurl)
                shareText.type = "text/plain"
                fragmnet.startActivity(Intent.createChooser(shareText, "分享到"))
                fragmnet.onFileShared(mData?.new_file_name!!)
            }
        }

        val layout = holder?.getView<LinearLayout>(R.id.item_files_list1_layout)
        layout?.setOnClickListener(View.OnClickListener {
            // An unread row is marked read before it is opened.
            if (mData?.isread == 0) {
                fragmnet.markFileRead(mData?.file_key, holder?.layoutPosition!!)
            }
            var uri: Uri
            val imageSuffix = FileTypeHelper.yasuo.toUpperCase()
            val fileSuffix = FileHelper.getFileType(mData?.new_file_name).toUpperCase()
            // For compressed results, an existing extracted folder is opened. Otherwise the
            // archive is extracted first. The folder is the composed name cut at its first dot.
            if (imageSuffix.contains(fileSuffix) && FileTypeHelper.getInstance().isCompressHandleType(mData?.handle_type)) {
                //zip文件，判断成功则是打开，否则是解压。
                var zippath = App.APP_DOWN_PATH + suffx.substring(0, suffx.indexOf("."))
                var unzipfile = File(zippath)
                var ziplibpath = App.APP_DOWN_PATH + suffx
                var zipfile = File(ziplibpath)
                if (fragmnet.isLocalFileExists(suffx)) {
                    if (unzipfile.exists() && unzipfile.isDirectory) {
                        fragmnet.openUnzipDir(zippath)
                    } else {
                        // A plain file with the folder's name is deleted so extraction can create
                        // the directory.
                        if (unzipfile.exists()) {
                            unzipfile.delete()
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                FileHelper.unzip(zipfile, zippath)
                                ToastHelper.show("解压成功!")
                                fragmnet.openUnzipDir(zippath)
                            } catch (e: Exception) {
                                ToastHelper.show("解压失败!")
                            }
                        } else {
                            FileHelper.unzipLegacy(File(ziplibpath), zippath)
                            ToastHelper.show("解压成功!")
                            fragmnet.openUnzipDir(zippath)
                        }
                    }
                } else {
                    // Even without the archive, a folder extracted earlier can still be opened.
                    if (unzipfile.exists()) {
                        fragmnet.openUnzipDir(zippath)
                    } else {
                        ToastHelper.show("本地文件不存在!")
                    }
                }
            } else if (fragmnet.isLocalFileExists(suffx)) {
                if (FileTypeHelper.getInstance().isDocumentType(FileHelper.getFileType(mData?.new_file_name))) {
                    val intent = Intent(fragmnet.getActivity(), TbsWebviewActivity::class.java)
                    intent.putExtra("path", App.APP_DOWN_PATH + suffx)
                    intent.putExtra("password", "")
                    intent.putExtra("title", "文件库")
                    fragmnet.startActivity(intent)
                } else if (FileHelper.getFileType(mData?.new_file_name).toUpperCase().contains("zip".toUpperCase()) && (mData?.handle_type == "pdf2jpg" || mData?.handle_type == "pdf2img" || (mData?.handle_type == "pdfextractimage" || mData?.handle_type == "extractimage") || mData?.handle_type == "word2img" || (mData?.handle_type == "ppt2img" || mData?.handle_type == "excel2img"))) {
                    val intent = Intent(fragmnet.getActivity(), ImageYuLanActivity::class.java)
                    intent.putExtra("path", App.APP_DOWN_PATH + suffx)
                    intent.putExtra("title", "预览图片")
                    intent.putExtra("password", "")
                    fragmnet.startActivity(intent)
                } else if (FileTypeHelper.image.toUpperCase().contains(FileHelper.getFileType(mData?.new_file_name).toUpperCase())) {
                    // The preview source depends on the handle type: the download directory, the
                    // image save directory, or the remote fileurl.
                    if (mData?.handle_type == "imagecompress") {
                        fragmnet.previewImage(App.APP_DOWN_PATH + suffx)
                    } else if (mData?.handle_type == "imagesign") {
                        fragmnet.previewImage(FileHelper.getImageSaveDir() + suffx)
                    } else {
                        fragmnet.previewImage(mData?.fileurl)
                    }
                } else if (FileTypeHelper.video.toUpperCase().contains(FileHelper.getFileType(mData?.new_file_name).toUpperCase())) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val packageManager = fragmnet.activity!!.packageManager
                    val packageiinfo = packageManager.getPackageInfo(fragmnet.activity!!.packageName, 0)
                    val packagename = packageiinfo.packageName
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(fragmnet.activity!!, "$packagename.fileprovider", File(App.APP_DOWN_PATH + suffx))
                    } else {
                        uri = Uri.fromFile(File(App.APP_DOWN_PATH + suffx))
                    }
                    // Read permission is granted so the external player can open the content URI.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(uri, "video/*")
                    fragmnet.startActivity(intent)
                } else {
                    ToastHelper.show("该文件不支持预览!")
                }
            } else if (FileTypeHelper.image.toUpperCase().contains(FileHelper.getFileType(mData?.new_file_name).toUpperCase())) {
                // Status "5" or a "local" server means there is no remote copy to preview.
                if (mData?.status == "5" || mData?.server == "local") {
                    ToastHelper.show("本地文件不存在!")
                } else {
                    fragmnet.previewImage(mData?.fileurl)
                }
            } else {
                ToastHelper.show("本地文件不存在!")
            }
        })
        // Images get a loaded thumbnail, and other types get an icon in the fragment's icon style.
        val imageexit = FileTypeHelper.image.toUpperCase().contains(FileHelper.getFileType(mData?.new_file_name).toUpperCase())
        if (imageexit) {
            ImageLoadHelper.load(App.APP_DOWN_PATH + mData?.new_file_name, imageIv, R.drawable.jpg)
        } else {
            imageIv?.setImageDrawable(FileTypeHelper.getInstance().getFileIcon(fragmnet.activity, FileHelper.getFileType(mData?.new_file_name), fragmnet.getIconStyle()))
        }
    }
}
