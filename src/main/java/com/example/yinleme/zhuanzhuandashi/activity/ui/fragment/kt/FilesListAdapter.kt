/*
 * Turns server file records into list rows and sends each row's actions to FilesFragment, which
 * carries out read marking, deleting, renaming, previews and opening of extracted folders. Each
 * bind first works out a local name. This is the record's name with its id and createtime added,
 * used only when that file exists under App.APP_DOWN_PATH, and otherwise the plain server name.
 * That resolved name then decides the size text, share visibility and what a tap opens. A tap
 * marks an unread row read, then tests archive, document, zipped image conversion, image and video
 * in that order, and ends with a toast when nothing matches.
 */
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
import com.blankj.utilcode.util.TimeUtils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.jvm.internal.Ref

import unnamed.FileSizeUtil
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.ImageLoader
import unnamed.ToastUtil

/**
 * Binds one server file record per swipeable row and hands delete, rename, share, read-marking and
 * opening to the fragment.
 * With form 1 (the default) each row is that swipeable item_files_list1. Forms 2 and 3 bind the plain
 * item_files_list2 row (no swipe menu, no share) through convertPlain and convertPlainRow, which behave alike.
 */
internal class FilesListAdapter(
        private val fragment: FilesFragment,
        dataList: List<FilesListBean.Data.FileRecord>,
        private val form: Int = 1
) : BaseQuickAdapter<FilesListBean.Data.FileRecord, BaseViewHolder>(if (form == 1) R.layout.item_files_list1 else R.layout.item_files_list2, dataList) {
    /**
     * Form 2 and form 3 return early into their own binders. Every other form value binds the
     * swipeable row below. A null record throws at the first !! on new_file_name.
     */
    public override fun convert(holder: BaseViewHolder?, mData: FilesListBean.Data.FileRecord?) {
        if (form == 2) return convertPlain(holder, mData)
        if (form == 3) return convertPlainRow(holder, mData)
        val cehuaView = holder?.getView<SwipeMenuLayout>(R.id.item_files_list1_swipemenu)
        val deleteBtn = holder?.getView<Button>(R.id.item_files_list1_delete)
        val gaimingBtn = holder?.getView<Button>(R.id.item_files_list1_gaiming)
        val fileNameTv = holder?.getView<TextView>(R.id.item_files_list1_name)
        val imageIv = holder?.getView<ImageView>(R.id.item_files_list1_image)
        fileNameTv?.isSelected = true
        var filename = mData?.new_file_name
        // Keeps only the text before the first dot, so report.v2.pdf becomes report. A name
        // without any dot is used whole.
        filename = if (filename!!.contains(".")) filename.substring(0, filename.indexOf(".")) else filename
        // For new_file_name report.pdf, id 42 and createtime 1000, the candidate is report_42_1000
        // followed by a dot and whatever FileUtils.getFileType returns for report.pdf.
        var suffx = filename + "_" + mData?.id.toString() + "_" + mData?.createtime + "." + FileUtils.getFileType(mData?.new_file_name)
        // The suffixed name is kept only if that exact file exists in App.APP_DOWN_PATH. Otherwise
        // the row shows the plain server name, and every later lookup, share and open uses it too.
        if (!File(App.APP_DOWN_PATH + suffx).exists()) {
            suffx = mData?.new_file_name!!
        }
        fileNameTv?.text = suffx
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // createtime is treated as seconds. Multiplying by 1000 gives the milliseconds that
        // millis2String expects, so 90 becomes 90000 ms, formatted as yyyy-MM-dd HH:mm in the
        // device's default time zone.
        val time = TimeUtils.millis2String(mData?.createtime!! * 1000, format)
        holder?.setText(R.id.item_files_list1_time, time)
        // For these four handle types the size is measured from the local file and left blank when
        // no local copy exists. Every other type shows the server's new_file_size, which throws if
        // it is null.
        if (mData?.handle_type == "pdf2zip" || mData?.handle_type == "imagecompress" || mData?.handle_type == "videocompress" || mData?.handle_type == "imagesign") {
            if (fragment.isLocalFileExists(suffx)) {
                if (mData?.handle_type == "imagesign") {
                    // imagesign results are measured in FileUtils.getImageSignDir() instead of
                    // App.APP_DOWN_PATH.
                    holder?.setText(R.id.item_files_list1_size, FileUtils.formatFileSize(FileSizeUtil.getFileSize(FileUtils.getImageSignDir() + suffx)))
                } else {
                    holder?.setText(R.id.item_files_list1_size, FileUtils.formatFileSize(FileSizeUtil.getFileSize(App.APP_DOWN_PATH + suffx)))
                }
            } else {
                holder?.setText(R.id.item_files_list1_size, "")
            }
        } else {
            holder?.setText(R.id.item_files_list1_size, FileUtils.formatFileSize(mData?.new_file_size!!))
        }
        val readView = holder?.getView<View>(R.id.item_files_list1_read_view)
        // Only isread 0 shows the unread dot. Any other value hides it.
        if (mData?.isread == 0) {
            readView?.visibility = View.VISIBLE
        } else {
            readView?.visibility = View.GONE
        }
        // Collapses the swipe menu before handing off. It passes the server id, the click-time
        // layoutPosition (which reflects any moves since binding) and the resolved local name.
        deleteBtn?.setOnClickListener(View.OnClickListener {
            cehuaView?.quickClose()
            fragment.deleteFile(mData?.id, holder?.layoutPosition!!, suffx)
        })
        gaimingBtn?.setOnClickListener { v ->
            cehuaView?.quickClose()
            // Rename is keyed by file_key rather than id, and throws if file_key is null.
            fragment.renameFile(mData?.file_key!!, holder?.layoutPosition!!)
        }
        val fenxiangIv = holder?.getView<ImageView>(R.id.item_files_list1_fenxiang)
        // The share icon is hidden when there is no local copy and either status is 5 or the
        // handle type is one of the four whose size only exists locally. In every other case it
        // stays visible, including a missing local copy of an ordinary type, which shares the
        // download link instead.
        if (!fragment.isLocalFileExists(suffx) && mData?.status == "5") {
            fenxiangIv?.visibility = View.GONE
        } else if (!fragment.isLocalFileExists(suffx) && (mData?.handle_type == "pdf2zip" || mData?.handle_type == "imagecompress" || mData?.handle_type == "videocompress" || mData?.handle_type == "imagesign")) {
            fenxiangIv?.visibility = View.GONE
        } else {
            fenxiangIv?.visibility = View.VISIBLE
        }
        // The local-copy check is repeated at tap time, so a file deleted or downloaded after
        // binding changes what gets shared.
        fenxiangIv?.setOnClickListener { v ->
            var fenxiangpath: String
            val localExists = fragment.isLocalFileExists(suffx)
            if (localExists) {

                // Image detection is a substring test of the file's uppercased type against the
                // uppercased FileTypeManager.image string.
                val imageSuffix = FileTypeManager.image.uppercase()
                val fileSuffix = FileUtils.getFileType(mData?.new_file_name).uppercase()
                if (imageSuffix.contains(fileSuffix)) {
                    fenxiangpath = App.APP_DOWN_PATH + suffx
                    val file = File(fenxiangpath)
                    // An image may sit in App.APP_DOWN_PATH or in the image-sign directory. The
                    // download path is tried first, and the image-sign directory is used when
                    // nothing is there.
                    if (!file.exists()) {
                        fenxiangpath = FileUtils.getImageSignDir() + suffx
                    }
                } else {
                    fenxiangpath = App.APP_DOWN_PATH + suffx
                }

                val shareIntent = Intent(Intent.ACTION_SEND)
                // The fragment must still be attached when the icon is tapped, because activity is
                // dereferenced with !!.
                val packageManager = fragment.activity!!.packageManager
                val packageInfo = packageManager.getPackageInfo(fragment.activity!!.packageName, 0)
                val packagename = packageInfo.packageName
                var path: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path = FileProvider.getUriForFile(fragment.activity!!, "$packagename.fileprovider", File(fenxiangpath))
                } else {
                    path = Uri.fromFile(File(fenxiangpath))
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, path)
                // The MIME type is derived from the server file name, not from the local path that
                // was chosen.
                shareIntent.type = FileTypeManager.getInstance().getMimeType(mData?.new_file_name)
                fragment.startActivity(Intent.createChooser(shareIntent, "分享" + suffx + "到"))
                // onFileShared is called right after the chooser starts, in both the file and link
                // branches.
                fragment.onFileShared(mData?.new_file_name!!)
            } else {
                // Without a local copy, the server download URL is shared as plain text instead of
                // the file.
                val downloadUrl = mData?.downloadurl
                val shareText = Intent(Intent.ACTION_SEND)
                shareText.putExtra(Intent.EXTRA_TEXT, downloadUrl)
                shareText.type = "text/plain"
                fragment.startActivity(Intent.createChooser(shareText, "分享到"))
                fragment.onFileShared(mData?.new_file_name!!)
            }
        }

        val layout = holder?.getView<LinearLayout>(R.id.item_files_list1_layout)
        layout?.setOnClickListener(View.OnClickListener {
            // Read marking runs first, with the click-time position, whether or not the open that
            // follows succeeds.
            if (mData?.isread == 0) {
                fragment.markFileRead(mData?.file_key, holder?.layoutPosition!!)
            }
            var uri: Uri
            val archiveSuffix = FileTypeManager.yasuo.uppercase()
            val fileSuffix = FileUtils.getFileType(mData?.new_file_name).uppercase()
            // A file counts as an archive only when its type is in FileTypeManager.yasuo and
            // isArchiveHandleType accepts the handle type. An archive type that fails the second
            // test drops through to the document, image and video checks.
            if (archiveSuffix.contains(fileSuffix) && FileTypeManager.getInstance().isArchiveHandleType(mData?.handle_type)) {
                //zip文件，判断成功则是打开，否则是解压。
                var unzipDirectoryStr = App.APP_DOWN_PATH + suffx.substring(0, suffx.indexOf("."))
                // The extraction folder is the resolved name up to its first dot, inside
                // App.APP_DOWN_PATH, so report_42_1000.zip extracts into report_42_1000.
                var unzipDirectory = File(unzipDirectoryStr)
                var zipFileSrc = App.APP_DOWN_PATH + suffx
                var zipfile = File(zipFileSrc)
                if (fragment.isLocalFileExists(suffx)) {
                    // An existing directory means the archive was already extracted, so it is
                    // opened without unzipping again.
                    if (unzipDirectory.exists() && unzipDirectory.isDirectory) {
                        fragment.openUnzipFolder(unzipDirectoryStr)
                    } else {
                        // A plain file sitting at the folder path is deleted so that extraction
                        // can create the directory there.
                        if (unzipDirectory.exists()) {
                            unzipDirectory.delete()
                        }
                        // Only the API 24+ branch catches extraction errors and shows the failure
                        // toast. The legacy branch shows the success toast once unzipFileLegacy
                        // returns.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                FileUtils.unzipFile(zipfile, unzipDirectoryStr)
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
                    // Even without the archive, a previously extracted folder can still be opened.
                    if (unzipDirectory.exists()) {
                        fragment.openUnzipFolder(unzipDirectoryStr)
                    } else {
                        ToastUtil.show("本地文件不存在!")
                    }
                }
            } else if (fragment.isLocalFileExists(suffx)) {
                // Document types open in TbsWebviewActivity with the local path and an empty
                // password.
                if (FileTypeManager.getInstance().isDocumentType(FileUtils.getFileType(mData?.new_file_name))) {
                    val intent = Intent(fragment.getActivity(), TbsWebviewActivity::class.java)
                    intent.putExtra("path", App.APP_DOWN_PATH + suffx)
                    intent.putExtra("password", "")
                    intent.putExtra("title", "文件库")
                    fragment.startActivity(intent)
                } else if (FileUtils.getFileType(mData?.new_file_name).uppercase().contains("zip".uppercase()) && (mData?.handle_type == "pdf2jpg" || mData?.handle_type == "pdf2img" || (mData?.handle_type == "pdfextractimage" || mData?.handle_type == "extractimage") || mData?.handle_type == "word2img" || (mData?.handle_type == "ppt2img" || mData?.handle_type == "excel2img"))) {
                    val intent = Intent(fragment.getActivity(), ImageYuLanActivity::class.java)
                    intent.putExtra("path", App.APP_DOWN_PATH + suffx)
                    intent.putExtra("title", "预览图片")
                    intent.putExtra("password", "")
                    fragment.startActivity(intent)
                } else if (FileTypeManager.image.uppercase().contains(FileUtils.getFileType(mData?.new_file_name).uppercase())) {
                    // imagecompress and imagesign previews read the local copy from their own
                    // directories. Any other image is previewed from the remote fileurl, even when
                    // a local copy exists.
                    if (mData?.handle_type == "imagecompress") {
                        fragment.previewImage(App.APP_DOWN_PATH + suffx)
                    } else if (mData?.handle_type == "imagesign") {
                        fragment.previewImage(FileUtils.getImageSignDir() + suffx)
                    } else {
                        fragment.previewImage(mData?.fileurl)
                    }
                } else if (FileTypeManager.video.uppercase().contains(FileUtils.getFileType(mData?.new_file_name).uppercase())) {
                    // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
                    // FLAG_ACTIVITY_NEW_TASK. FLAG_GRANT_READ_URI_PERMISSION lets the chosen
                    // player read the content URI.
                    val intent = Intent(Intent.ACTION_VIEW)
                    val packageManager = fragment.activity!!.packageManager
                    val packageInfo = packageManager.getPackageInfo(fragment.activity!!.packageName, 0)
                    val packagename = packageInfo.packageName
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(fragment.activity!!, "$packagename.fileprovider", File(App.APP_DOWN_PATH + suffx))
                    } else {
                        uri = Uri.fromFile(File(App.APP_DOWN_PATH + suffx))
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(uri, "video/*")
                    fragment.startActivity(intent)
                } else {
                    ToastUtil.show("该文件不支持预览!")
                }
            } else if (FileTypeManager.image.uppercase().contains(FileUtils.getFileType(mData?.new_file_name).uppercase())) {
                // With no local copy, only images can still be shown, from fileurl. Status 5 or
                // server local leads to the not-found toast instead.
                if (mData?.status == "5" || mData?.server == "local") {
                    ToastUtil.show("本地文件不存在!")
                } else {
                    fragment.previewImage(mData?.fileurl)
                }
            } else {
                ToastUtil.show("本地文件不存在!")
            }
        })
        // Image thumbnails load from the plain server name in App.APP_DOWN_PATH, not from the
        // resolved name. Other types get an icon from FileTypeManager in the fragment's icon
        // style.
        val isImage = FileTypeManager.image.uppercase().contains(FileUtils.getFileType(mData?.new_file_name).uppercase())
        if (isImage) {
            ImageLoader.load(App.APP_DOWN_PATH + mData?.new_file_name, imageIv, R.drawable.jpg)
        } else {
            imageIv?.setImageDrawable(FileTypeManager.getInstance().getFileIcon(fragment.activity, FileUtils.getFileType(mData?.new_file_name), fragment.getIconStyle()))
        }
    }

    /**
     * Binds a form 2 row much like convert does, but without swipe actions or sharing, and makes
     * the whole item view the tap target.
     */
    private fun convertPlain(helper: BaseViewHolder?, data: FilesListBean.Data.FileRecord?) {
        val item_files_list_name = helper?.getView<TextView>(R.id.item_files_list2_name)
        val item_files_list_image = helper?.getView<ImageView>(R.id.item_files_list2_image)

        item_files_list_name?.isSelected = true

        // Local copies are stored as name_id_createtime.ext; fall back to the plain name if that file is missing
        var filename = data?.new_file_name!!.substring(0, data.new_file_name!!.indexOf("."))
        // For report.pdf with id 42 and createtime 1000, this gives report_42_1000 followed by a
        // dot and FileUtils.getFileType of the name. data is smart-cast to non-null after the !!
        // above.
        filename = filename + "_" + data.id + "_" + data.createtime.toString() + "." + FileUtils.getFileType(data.new_file_name!!)
        if (!File(App.APP_DOWN_PATH + filename).exists()) {
            filename = data.new_file_name!!
        }

        item_files_list_name?.text = filename

        // Seconds are multiplied into milliseconds, just as in convert.
        helper?.setText(
            R.id.item_files_list2_time, TimeUtils.millis2String(
                data?.createtime!! * 1000,
                SimpleDateFormat("yyyy-MM-dd HH:mm")
            )
        )

        // Size rules match convert: these four handle types are measured on disk, and every other
        // type uses new_file_size.
        if (data.handle_type == "pdf2zip"
            || data.handle_type == "imagecompress"
            || data.handle_type == "videocompress"
            || data.handle_type == "imagesign"
        ) {
            if (fragment.isLocalFileExists(filename)) {
                if (data.handle_type == "imagesign") {
                    helper?.setText(
                        R.id.item_files_list2_size, FileUtils.formatFileSize(
                            FileSizeUtil.getFileSize(
                                FileUtils.getImageSignDir() + data.new_file_name!!
                            )
                        )
                    )
                } else {
                    helper?.setText(
                        R.id.item_files_list2_size,
                        FileUtils.formatFileSize(FileSizeUtil.getFileSize(App.APP_DOWN_PATH + data.new_file_name!!))
                    )
                }
            } else {
                helper?.setText(R.id.item_files_list2_size, "")

            }
        } else {
            helper?.setText(R.id.item_files_list2_size, FileUtils.formatFileSize(data.new_file_size!!))

        }

        // Icon choice matches convert: the image path comes from new_file_name, and other types
        // get the FileTypeManager icon.
        if (FileTypeManager.image.uppercase().contains(
                FileUtils.getFileType(data.new_file_name).uppercase())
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
        // isread == 0 means unread, and the dot stays visible until markFileRead updates the record.
        if (data != null && data.isread == 0) {
            item_files_list_read_view?.visibility = View.VISIBLE
        } else {
            item_files_list_read_view?.visibility = View.GONE
        }

        helper?.itemView?.setOnClickListener { v ->
            if (data != null && data.isread == 0) {
                // Marks the row read before opening, using the position at click time.
                fragment.markFileRead(data.file_key, helper?.layoutPosition!!)
            }

            if (FileTypeManager.yasuo
                    .uppercase().contains(
                        FileUtils.getFileType(data.new_file_name).uppercase()
                    ) && FileTypeManager.getInstance().isArchiveHandleType(data.handle_type)
            ) {
                // For report_42_1000.zip, the folder is App.APP_DOWN_PATH plus report_42_1000.
                val unzipDirectoryStr = App.APP_DOWN_PATH + filename.substring(0, filename.indexOf("."))
                val unzipDirectory = File(unzipDirectoryStr)

                val zipFileSrc = App.APP_DOWN_PATH + filename
                val zipFile = File(zipFileSrc)

                if (fragment.isLocalFileExists(filename)) {
                    // Here any existing entry at the folder path counts as already extracted,
                    // whether it is a directory or a file.
                    if (unzipDirectory.exists()) {
                        fragment.openUnzipFolder(unzipDirectoryStr)
                    } else {
                        // Only the API 24+ branch catches extraction failures. The legacy call
                        // reports success once it returns.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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
                // For non-archives, the local copy decides between opening it and the remote image
                // fallback further down.
                if (fragment.isLocalFileExists(filename)) {
                    if (FileTypeManager.getInstance().isDocumentType(
                            FileUtils.getFileType(data.new_file_name)
                        )
                    ) {
                        val mIntent = Intent(fragment.activity, TbsWebviewActivity::class.java)
                        mIntent.putExtra("path", App.APP_DOWN_PATH + filename)
                        mIntent.putExtra("password", "")
                        mIntent.putExtra("title", "文件库")
                        fragment.startActivity(mIntent)
                    } else if (FileUtils.getFileType(data.new_file_name).uppercase().contains("zip".uppercase()) && (data.handle_type == "pdf2jpg"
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
                        if (FileTypeManager.image.uppercase().contains(
                                FileUtils.getFileType(data.new_file_name).uppercase())
                        ) {
                            // Only imagecompress and imagesign previews use a local path. Other
                            // images use fileurl.
                            if (data.handle_type == "imagecompress") {
                                fragment.previewImage(App.APP_DOWN_PATH + filename)
                            } else if (data.handle_type == "imagesign") {
                                fragment.previewImage(FileUtils.getImageSignDir() + filename)
                            } else {
                                fragment.previewImage(data.fileurl)
                            }
                        } else if (FileTypeManager.video.uppercase().contains(
                                FileUtils.getFileType(data.new_file_name).uppercase())
                        ) {
                            val intent1 = Intent(Intent.ACTION_VIEW)
                            // authority holds the package name, and .fileprovider is appended when
                            // the content URI is built. The fragment must still be attached.
                            val authority =
                                fragment.activity!!.packageManager.getPackageInfo(fragment.activity!!.packageName, 0).packageName
                            val uri: Uri
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                uri = FileProvider.getUriForFile(
                                    fragment.activity!!, "$authority.fileprovider", File(App.APP_DOWN_PATH + filename)
                                )
                            } else {
                                uri = Uri.fromFile(File(App.APP_DOWN_PATH + filename))
                            }
                            // NEW_TASK is required for CLEAR_TASK to apply. The read grant lets
                            // the video player open the content URI.
                            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent1.setDataAndType(uri, "video/*")
                            fragment.startActivity(intent1)
                        } else {
                            ToastUtil.show("该文件不支持预览!")
                        }
                    }
                } else {
                    if (FileTypeManager.image.uppercase().contains(
                            FileUtils.getFileType(data.new_file_name).uppercase())
                    ) {
                        // Status 5 or server local shows the not-found toast instead of a remote
                        // preview.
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

    /**
     * Binds a form 3 row. The resolved name is kept in a Ref.ObjectRef so that the click listener
     * can hand that same holder to the companion openFile.
     */
    private fun convertPlainRow(holder: BaseViewHolder?, data: FilesListBean.Data.FileRecord?) {
        val tv_name = holder?.getView<TextView>(R.id.item_files_list2_name)
        val image = holder?.getView<ImageView>(R.id.item_files_list2_image)
        tv_name?.isSelected = true
        // The apply block first sets element to the server name, then replaces it with the
        // suffixed form. It restores the server name when no such file exists in
        // App.APP_DOWN_PATH.
        val filename = Ref.ObjectRef<String>().apply {
            this.element = data?.new_file_name!!
            val fileName = this.element!!.substring(0, this.element!!.indexOf("."))
            val fileHouZui = FileUtils.getFileType(this.element)
            // For report.pdf with id 42 and createtime 1000, this builds report_42_1000 followed
            // by a dot and the FileUtils.getFileType result.
            this.element = "${fileName}_${data?.id}_${data?.createtime}.$fileHouZui"
            if (!File(App.APP_DOWN_PATH + this.element).exists()) {
                this.element = data?.new_file_name!!
            }
        }
        tv_name?.text = filename.element
        val mSimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // times(1000) turns seconds into milliseconds, the same as in the other binders.
        val toDate = TimeUtils.millis2String(data?.createtime!!.times(1000), mSimpleDateFormat)
        holder?.setText(R.id.item_files_list2_time, toDate)
        // Size rules match the other binders: the four local-only handle types are measured on
        // disk, and every other type uses new_file_size.
        if (data?.handle_type == "pdf2zip" || data?.handle_type == "imagecompress" || data?.handle_type == "videocompress" || data?.handle_type == "imagesign") {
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
        // Uppercasing here uses the default locale, while convert and convertPlain use the
        // locale-independent uppercase(). Under a Turkish locale, for example, i becomes İ, so the
        // image match can differ between forms.
        if (FileTypeManager.image.uppercase(Locale.getDefault()).contains(FileUtils.getFileType(data?.new_file_name).uppercase(Locale.getDefault()))) {
            ImageLoader.load(App.APP_DOWN_PATH + "${data?.new_file_name}", image, R.drawable.jpg)
        } else {
            image?.setImageDrawable(FileTypeManager.getInstance().getFileIcon(fragment.activity,
                FileUtils.getFileType(data?.new_file_name), fragment.getIconStyle()))
        }
        val readView = holder?.getView<View>(R.id.item_files_list2_read_view)
        // isread 0 shows the unread dot, and any other value hides it.
        if (data?.isread == 0) {
            readView?.visibility = View.VISIBLE
        } else {
            readView?.visibility = View.GONE
        }
        // Each tap hands this row's record, holder and resolved-name holder to openFile.
        holder?.itemView?.setOnClickListener {
            openFile(data, fragment, holder, filename, it)
        }
    }

    /**
     * openFile sits in the companion, so it has no adapter instance and takes the fragment and
     * holder as arguments.
     */
    companion object {
        private fun openFile(
            data: FilesListBean.Data.FileRecord?,
            fragment: FilesFragment,
            holder: BaseViewHolder?,
            filename: Ref.ObjectRef<String>,
            it: View,
        ) {
            // The unread record is marked read first, with the click-time layoutPosition.
            if (data?.isread == 0) {
                fragment.markFileRead(data?.file_key, holder?.layoutPosition!!)
            }
            // The archive test matches convertPlain: the type must be in FileTypeManager.yasuo and
            // the handle type must pass isArchiveHandleType.
            if (FileTypeManager.yasuo.uppercase(Locale.getDefault())
                    .contains(FileUtils.getFileType(data?.new_file_name).uppercase(Locale.getDefault())) && FileTypeManager.getInstance()
                    .isArchiveHandleType(data?.handle_type)
            ) {
                //Zip预览部分
                //zip文件预览，解压目录路径 或 选择预览压缩包文件夹内文件
                //预览解压zip文件夹内文件
                val unzipDirectoryStr = App.APP_DOWN_PATH + filename.element!!.substring(0,
                    filename.element!!.indexOf("."))
                val unzipDirectory = File(unzipDirectoryStr)
                val zipFileSrc = App.APP_DOWN_PATH + filename.element
                val zipFile = File(zipFileSrc)
                // As in convertPlain, any existing entry at the folder path is opened instead of
                // being extracted again.
                if (fragment.isLocalFileExists(filename.element!!)) {
                    if (unzipDirectory.exists()) {
                        fragment.openUnzipFolder(unzipDirectoryStr)
                    } else {
                        //开始解压
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Extraction errors are caught only on API 24 and above, and reported
                            // with the failure toast.
                            try {
                                FileUtils.unzipFile(zipFile,
                                    unzipDirectoryStr)
                                ToastUtil.show("解压成功!")
                                fragment.openUnzipFolder(unzipDirectoryStr)
                            } catch (e: Exception) {
                                ToastUtil.show("解压失败!")
                            }
                        } else {
                            //解压
                            FileUtils.unzipFileLegacy(File(zipFileSrc),
                                unzipDirectoryStr)
                            ToastUtil.show("解压成功!")
                            fragment.openUnzipFolder(unzipDirectoryStr)
                        }
                    }
                } else {
                    if (unzipDirectory.exists()) {
                        fragment.openUnzipFolder(unzipDirectoryStr)
                    } else {
                        ToastUtil.show("本地文件不存在!")
                    }
                }
            } else {
                // Non-archive local copies are tried as a document, a zipped image conversion, an
                // image and then a video, in that order.
                if (fragment.isLocalFileExists(filename.element!!)) {
                    if (FileTypeManager.getInstance().isDocumentType(FileUtils.getFileType(data?.new_file_name))) {
                        val intent = Intent(fragment.activity, TbsWebviewActivity::class.java)
                        intent.putExtra("path", App.APP_DOWN_PATH + filename.element)
                        intent.putExtra("password", "")
                        intent.putExtra("title", "文件库")
                        fragment.startActivity(intent)
                    } else {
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
                                // imagecompress and imagesign preview the local copy. Other images
                                // preview the remote fileurl.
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
                                // CLEAR_TASK applies only together with NEW_TASK. The read grant
                                // lets the player open the content URI.
                                mViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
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
                        // Without a local copy, images with status 5 or server local show the
                        // not-found toast. Other images preview fileurl.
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
