package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean
import com.google.gson.Gson
import unnamed.FileSizeUtil
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.ImageLoader
import unnamed.LogUtil
import unnamed.TimeFormatUtil
import unnamed.ThreadUtil
import unnamed.ToastUtil
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Binds FileInForBean rows for FileListActivity. It reads the activity's mode on every bind, so it
 * needs notifyDataSetChanged after a mode switch.
 */
class FileListAdapter(
    private val list: MutableList<FileInForBean>,
    private val activity: FileListActivity
) : BaseQuickAdapter<FileInForBean, BaseViewHolder>(R.layout.item_files_list3, list) {

    override fun convert(holder: BaseViewHolder, bean: FileInForBean?) {
        val text = holder.getView<TextView>(R.id.item_files_list3_name)
        text.text = bean?.name
        // In select modes the name starts unselected. It becomes selected again when the item is
        // picked in the handlers.
        if (activity.isSelectMode() || activity.isMultiSelect()) {
            text.isSelected = false
        } else {
            text.isSelected = true
        }
        holder.setText(R.id.item_files_list3_laizi, "来自：" + bean?.origin)

        val checkBox = holder.getView<CheckBox>(R.id.item_files_list3_check)
        // Logged on every bind, so it is noisy while scrolling.
        LogUtil.log("进来了1：" + activity.isMultiSelect() + ":" + activity.isSelectMode())
        // The checkbox is made visible only in select modes, and its state is taken from
        // bean.isCheck.
        if (activity.isSelectMode() || activity.isMultiSelect()) {
            LogUtil.log("进来了：" + activity.isMultiSelect() + ":" + activity.isSelectMode())
            checkBox.visibility = View.VISIBLE
            // Throws if bean is null. convert treats a null item as an error here and at the time,
            // size and password reads below.
            checkBox.isChecked = bean?.isCheck!!
        }

        // 时间
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm")
        val timeStr = TimeFormatUtil.formatTime(bean?.time!!, format)
        holder.setText(R.id.item_files_list3_time, timeStr)

        // 大小
        holder.setText(R.id.item_files_list3_size, FileUtils.formatFileSize(bean?.size!!))

        val imageView = holder.getView<ImageView>(R.id.item_files_list3_image)
        if (bean?.isIspwd!!) {
            ImageLoader.load(R.drawable.pwdpdf, imageView, R.drawable.weizhi)
        } else if (FileTypeManager.image.uppercase(Locale.getDefault()).contains(
                FileUtils.getFileType(bean?.path).uppercase(Locale.getDefault())
            )
        ) {
            ImageLoader.load(bean?.path, imageView, R.drawable.weizhi)
        } else if (FileTypeManager.video.uppercase(Locale.getDefault())
                .contains(FileUtils.getFileType(bean?.path).uppercase(Locale.getDefault()))
        ) {
            // Video thumbnails are built on the ThreadUtil pool so binding does not block on
            // decoding.
            ThreadUtil.getInstance().execute(ThumbnailLoadTask(bean, imageView, activity))
        } else {
            ImageLoader.load(
                FileTypeManager.getInstance().getFileIcon(activity, FileUtils.getFileType(bean?.path), 1),
                imageView,
                R.drawable.weizhi
            )
        }

        // The listener is replaced on every bind, so a recycled holder acts on the current bean.
        // The isChecked set above runs before this, while the previous listener is still attached,
        // and the isPressed guard drops that call.
        checkBox?.setOnCheckedChangeListener { button, z ->
            handleCheckChange(bean, activity, checkBox, list, text, button, z)
        }

        holder.itemView.setOnClickListener { view ->
            handleItemClick(bean, activity, list, text, checkBox, view)
        }
    }

    companion object {
        /**
         * Runs the size, batch and count rules when the user ticks a box. It returns early on any
         * refusal.
         */
        fun handleCheckChange(
            bean: FileInForBean?,
            activity: FileListActivity,
            checkBox: CheckBox,
            list: MutableList<FileInForBean>,
            text: TextView,
            button: CompoundButton,
            z: Boolean
        ) {
            LogUtil.log("进来了3")
            // isPressed 判断是否是用户手动触发
            if (button.isPressed) {
                if (z) {
                    if (FileSizeUtil.getFileSize(
                            bean?.path
                        ) > (100 * 1024 * 1024).toLong() && activity.getTitleText() != "文档阅读" && activity.getTitleText() != "ZIP压缩" && activity.getTitleText() != "解压文件" && activity.getTitleText() != "图片压缩" && activity.getTitleText() != "视频压缩"
                    ) {
                        // Puts the box back and returns before bean.isCheck is written. The limit
                        // is 100 * 1024 * 1024 = 104857600 bytes. The listed titles are exempt.
                        checkBox.isChecked = false
                        activity.showDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                        return
                    } else if (App.fileSizeLimitSwitch == "1" && FileSizeUtil.getFileSize(bean?.path) > App.fileSizeLimit.toLong() * 1024 * 1024 && activity.getTitleText() != "文档阅读" && activity.getTitleText() != "ZIP压缩" && activity.getTitleText() != "解压文件" && activity.getTitleText() != "图片压缩" && activity.getTitleText() != "视频压缩"
                    ) {
                        checkBox.isChecked = false
                        activity.showSizeLimit(FileSizeUtil.getFileSize(bean?.path))
                        return
                    } else {
                        val selectedCount = activity.getSelectedCount()
                        if (activity.isMultiSelect()) {
                            // With batchConvertState 0 outside "ZIP压缩", only one file is picked
                            // directly. A second pick opens the batch dialog instead and leaves
                            // this bean unchecked.
                            if (App.batchConvertState == 0 && activity.getTitleText() != "ZIP压缩") {
                                // 多选模式
                                if (selectedCount > 0) {
                                    // Ends up holding the last checked item in list order. If no
                                    // item is checked, it stays a fresh FileInForBean.
                                    var itemInforBean1 = FileInForBean()
                                    for (itemInforBean in list) {
                                        if (itemInforBean.isCheck) {
                                            itemInforBean1 = itemInforBean
                                        }
                                    }
                                    val convertSelectedAction = ConvertSelectedAction(activity, itemInforBean1)
                                    checkBox.isChecked = false
                                    activity.showBatchDialog("批量转换", convertSelectedAction)
                                    return
                                }
                            } else if (activity.isMultiSelect()) {
                                if (App.selectLimitFlag != 0) {
                                    // A max count of -1 is replaced by 0 and this pick is let
                                    // through. Later picks are compared against whatever
                                    // getMaxCount returns.
                                    if (activity.getMaxCount() == -1) {
                                        activity.setMaxCount(0)
                                    } else if (selectedCount >= activity.getMaxCount()) {
                                        checkBox.isChecked = false
                                        activity.showMaxCountTip()
                                        return
                                    }
                                }
                                // Throws if name is null. Same-name files are refused only under
                                // the "ZIP压缩" title.
                                if (activity.hasSameNameFile(bean?.name!!) && activity.getTitleText() == "ZIP压缩") {
                                    checkBox.isChecked = false
                                    ToastUtil.show("你好，暂不支持同名文件多选~")
                                    return
                                } else if (selectedCount >= activity.getMaxSelect()) {
                                    checkBox.isChecked = false
                                    ToastUtil.show("最多可以选择" + activity.getMaxSelect() + "份文件!")
                                    return
                                }
                            }
                        }
                        text.isSelected = true
                        bean?.isgundong = true
                    }
                }
                // Unchecking (z false) skips every limit above and is always applied. Each
                // rejected check returns before this line, so the bean stays unchecked.
                bean?.isCheck = z
                activity.updateSelectCount(activity.getSelectedCount())
            }
        }

        /**
         * The row tap mirrors handleCheckChange in select modes. In the other modes it routes the
         * file to a screen chosen by activity.getType().
         */
        fun handleItemClick(
            bean: FileInForBean?,
            activity: FileListActivity,
            list: MutableList<FileInForBean>,
            text: TextView,
            checkBox: CheckBox,
            view: View
        ) {
            // The same size gates as the checkbox path. hideLoading runs first so a loading view
            // does not stay behind the dialog.
            if (FileSizeUtil.getFileSize(
                    bean?.path
                ) > (100 * 1024 * 1024).toLong() && activity.getTitleText() != "文档阅读" && activity.getTitleText() != "ZIP压缩" && activity.getTitleText() != "解压文件" && activity.getTitleText() != "图片压缩" && activity.getTitleText() != "视频压缩"
            ) {
                activity.hideLoading()
                activity.showDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                return
            }
            if (App.fileSizeLimitSwitch == "1" && FileSizeUtil.getFileSize(bean?.path) > App.fileSizeLimit.toLong() * 1024 * 1024 && activity.getTitleText() != "文档阅读" && activity.getTitleText() != "ZIP压缩" && activity.getTitleText() != "解压文件" && activity.getTitleText() != "图片压缩" && activity.getTitleText() != "视频压缩"
            ) {
                activity.showSizeLimit(FileSizeUtil.getFileSize(bean?.path))
                return
            }
            if (activity.isSelectMode() || activity.isMultiSelect()) {
                // 判断是否是选中状态，切换是否选中状态
                var isCheck = bean?.isCheck!!
                if (!isCheck) {
                    val selectedCount = activity.getSelectedCount()
                    if (activity.isMultiSelect()) {
                        if (App.batchConvertState == 0 && activity.getTitleText() != "ZIP压缩") {
                            // 多选模式
                            if (selectedCount > 0) {
                                var itemInforBean1 = FileInForBean()
                                for (itemInforBean in list) {
                                    if (itemInforBean.isCheck) {
                                        itemInforBean1 = itemInforBean
                                    }
                                }
                                // Unlike the checkbox path, this passes ConvertAllAction. The
                                // checkbox was never changed here, so nothing needs resetting.
                                activity.showBatchDialog("批量转换", ConvertAllAction(activity, itemInforBean1))
                                return
                            }
                        } else if (activity.isMultiSelect()) {
                            if (App.selectLimitFlag != 0) {
                                if (activity.getMaxCount() == -1) {
                                    activity.setMaxCount(0)
                                } else if (selectedCount >= activity.getMaxCount()) {
                                    activity.showMaxCountTip()
                                    return
                                }
                            }
                            if (activity.hasSameNameFile(bean?.name!!) && activity.getTitleText() == "ZIP压缩") {
                                ToastUtil.show("你好，暂不支持同名文件多选~")
                                return
                            } else if (selectedCount >= activity.getMaxSelect()) {
                                ToastUtil.show("最多可以选择" + activity.getMaxSelect() + "份文件!")
                                return
                            }
                        }
                    }
                    text.isSelected = true
                    bean?.isgundong = true
                }
                // 取反
                if (bean != null) {
                    bean.isCheck = !bean.isCheck
                }
                isCheck = bean?.isCheck!!
                // This programmatic change reaches handleCheckChange, but the button is not
                // pressed there, so the toggle above is not applied a second time.
                checkBox.isChecked = isCheck
                activity.updateSelectCount(activity.getSelectedCount())
            } else if (activity.isSingleFileMode()) {
                // An exception whose message contains "password" opens the password dialog for
                // this bean. Any other exception is dropped and the list stays open.
                try {
                    FileListActivity.recordFile(activity, bean?.path, "", bean)
                    if (activity.isMergeMode()) {
                        val intent = Intent(activity, PdfMergeActivity::class.java)
                        intent.putExtra("type", activity.getType())
                        intent.putExtra("title", activity.getTitleText())
                        intent.putExtra("path", bean?.path)
                        intent.putExtra("pwd", "")
                        activity.startActivity(intent)
                    } else {
                        val intentMerge = Intent()
                        intentMerge.putExtra("path", bean?.path)
                        intentMerge.putExtra("pwd", "")
                        // -1 is Activity.RESULT_OK. Both branches finish the list afterwards.
                        activity.setResult(-1, intentMerge)
                    }
                    activity.finish()
                } catch (e: Exception) {
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean)
                    }
                }
            } else if (activity.getType() == "fileread") {
                if (FileUtils.getFileType(bean?.path).uppercase(Locale.getDefault()).contains("PDF")) {
                    try {
                        FileListActivity.recordFile(activity, bean?.path, "", bean)
                        val intent = Intent(activity, TbsWebviewActivity::class.java)
                        intent.putExtra("path", bean?.path)
                        intent.putExtra("password", "")
                        intent.putExtra("title", activity.getTitleText())
                        activity.startActivity(intent)
                        activity.finish()
                    } catch (e: Exception) {
                        if (e.message.toString().contains("password")) {
                            activity.showPasswordDialog(bean)
                        }
                    }
                } else {
                    val intent = Intent(activity, TbsWebviewActivity::class.java)
                    intent.putExtra("path", bean?.path)
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.getTitleText())
                    activity.startActivity(intent)
                    activity.finish()
                }
            } else if (activity.getType() == "pdftoimage" || activity.getType() == "pdfgetimage" || activity.getType() == "pdfrotate") {
                try {
                    FileListActivity.recordFile(activity, bean?.path, "", bean)
                    val intent = Intent(activity, PdfToImageActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("type", activity.getType())
                    intent.putExtra("title", activity.getTitleText())
                    activity.startActivity(intent)
                    activity.finish()
                } catch (e: Exception) {
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean)
                    }
                }
            } else if (activity.getType() == "wordtoimage" || activity.getType() == "ppttoimage" || activity.getType() == "exceltoimage") {
                val intent = Intent(activity, PdfToImageActivity::class.java)
                intent.putExtra("data", Gson().toJson(bean))
                intent.putExtra("password", "")
                intent.putExtra("type", activity.getType())
                intent.putExtra("title", activity.getTitleText())
                activity.startActivity(intent)
                activity.finish()
            } else if (activity.getType() == "pdfcompress") {
                try {
                    FileListActivity.recordFile(activity, bean?.path, "", bean)
                    val intent = Intent(activity, PdfCompressActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("type", activity.getType())
                    intent.putExtra("title", activity.getTitleText())
                    activity.startActivity(intent)
                    activity.finish()
                } catch (e: Exception) {
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean)
                    }
                }
            } else if (activity.getType() == "videocompress" || activity.getType() == "wordcompress" || activity.getType() == "pptcompress") {
                val intent = Intent(activity, PdfCompressActivity::class.java)
                intent.putExtra("data", Gson().toJson(bean))
                intent.putExtra("password", "")
                intent.putExtra("type", activity.getType())
                intent.putExtra("title", activity.getTitleText())
                activity.startActivity(intent)
                activity.finish()
            } else if (activity.getType() == "pdfsign") {
                try {
                    FileListActivity.recordFile(activity, bean?.path, "", bean)
                    val intent = Intent(activity, PdfSignActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("type", activity.getType())
                    intent.putExtra("title", activity.getTitleText())
                    activity.startActivity(intent)
                    // hideLoading is called on both the success and failure paths.
                    activity.hideLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.hideLoading()
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean)
                    }
                }
            } else if (activity.getType() == "pdfsplit") {
                try {
                    // Only page counts of 0 and 1 are refused. A negative number passes. The same
                    // test runs again after recordFile, which is handed bean.
                    if (bean?.number!! < 2 && bean?.number!! > -1) {
                        ToastUtil.show("文档页数少于2页,不能进行拆分！")
                        return
                    }
                    FileListActivity.recordFile(activity, bean?.path, "", bean)
                    if (bean?.number!! < 2 && bean?.number!! > -1) {
                        ToastUtil.show("文档页数少于2页,不能进行拆分！")
                        return
                    }
                    val intent = Intent(activity, PdfSplitActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("type", activity.getType())
                    intent.putExtra("title", activity.getTitleText())
                    activity.startActivity(intent)
                    activity.finish()
                } catch (e: Exception) {
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean)
                    }
                }
            } else if (activity.getType() == "pdfdecode") {
                try {
                    FileListActivity.recordFile(activity, bean?.path, "", bean)
                    activity.openPdfDecode()
                } catch (e: Exception) {
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean)
                    }
                }
            } else {
                // The CAD and "filepack" screens start without finishing, so the list stays on the
                // back stack.
                if (activity.getType() == "cadtoimage" || activity.getType() == "cadversion") {
                    val intent = Intent(activity, CadToImageActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("type", activity.getType())
                    intent.putExtra("title", activity.getTitleText())
                    activity.startActivity(intent)
                } else if (activity.getType() == "filepack") {
                    val intent = Intent(activity, ZipFileActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("title", activity.getTitleText())
                    intent.putExtra("type", activity.getType())
                    activity.startActivity(intent)
                } else {
                    if (FileUtils.getFileType(bean?.path).uppercase(Locale.getDefault()).contains("PDF")) {
                        try {
                            FileListActivity.recordFile(activity, bean?.path, "", bean)
                            val intent = Intent(activity, PdfToWordActivity::class.java)
                            intent.putExtra("data", Gson().toJson(bean))
                            intent.putExtra("password", "")
                            intent.putExtra("type", activity.getType())
                            intent.putExtra("title", activity.getTitleText())
                            activity.startActivity(intent)
                            activity.finish()
                        } catch (e: Exception) {
                            if (e.message.toString().contains("password")) {
                                activity.showPasswordDialog(bean)
                            }
                        }
                    } else {
                        // Under "解压文件", types that isNotExtractable reports are stopped with a
                        // toast and nothing is started.
                        if (activity.getTitleText() == "解压文件" && FileTypeManager.getInstance().isNotExtractable(
                                FileUtils.getFileType(bean?.path)
                            )
                        ) {
                            ToastUtil.show("该文件不支持解压!")
                        } else {
                            val intent = Intent(activity, PdfToWordActivity::class.java)
                            intent.putExtra("data", Gson().toJson(bean))
                            intent.putExtra("type", activity.getType())
                            intent.putExtra("password", "")
                            intent.putExtra("title", activity.getTitleText())
                            activity.startActivity(intent)
                            // For extraction the list stays open so more files can be picked.
                            // Every other title closes it.
                            if (activity.getTitleText() != "解压文件") {
                                activity.finish()
                            }
                        }
                    }
                }
            }
        }
    }
}
