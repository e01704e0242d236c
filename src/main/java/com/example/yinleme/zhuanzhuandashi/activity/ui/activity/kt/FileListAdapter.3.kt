package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean
import com.google.gson.Gson
import java.util.Locale
import unnamed.FileSizeUtil
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.ImageLoader
import unnamed.LogUtil
import unnamed.MemberUtil
import unnamed.TaskExecutor
import unnamed.ToastUtil

class FileListAdapter(list: List<FileInForBean?>?, private val activity: FileListActivity) : BaseQuickAdapter<FileInForBean?, BaseViewHolder>(R.layout.item_files_list4, list) {
    override fun convert(holder: BaseViewHolder?, bean: FileInForBean?) {
        val vIcon = holder?.getView<ImageView>(R.id.item_files_list4_image)
        val vType = holder?.getView<TextView>(R.id.item_files_list4_video_list_type)
        val vBottomLayout = holder?.getView<LinearLayout>(R.id.item_files_list4_bottom_layout)
        val checkBox: CheckBox? = holder?.getView<CheckBox>(R.id.item_files_list4_check)

        if (activity.isSelectMode || activity.isMultiSelect()) {
            checkBox!!.visibility = View.VISIBLE
            // Rows are bound with a non-null isCheck whenever the checkbox is shown. A null value
            // throws here.
            checkBox.isChecked = bean?.isCheck!!
        }
        // In folder mode only the icon is shown. The type and size rows are hidden.
        if (activity.listMode == FileTypeManager.FOLDER_MODE) {
            vType!!.visibility = View.GONE
            vBottomLayout!!.visibility = View.GONE
            ImageLoader.load(bean?.path ?: null, vIcon, R.drawable.weizhi)
        } else {
            vBottomLayout!!.visibility = View.VISIBLE
            vType!!.visibility = View.VISIBLE
            vType.text = FileUtils.getFileType(bean?.path).lowercase(Locale.getDefault())
            holder?.setText(R.id.item_files_list4_video_list_size, FileUtils.formatFileSize(FileSizeUtil.getFileSize(bean?.path ?: null)))
            // A new thumbnail task is queued on TaskExecutor every time the row is bound.
            val thumbnailTask = ThumbnailLoadTask(bean, vIcon, activity)
            TaskExecutor.getInstance().execute(thumbnailTask)
        }
        checkBox?.setOnCheckedChangeListener { button, b ->
            onCheckChanged(bean, activity, checkBox, button, b)
        }
        holder?.itemView?.setOnClickListener { v -> openFile(bean, activity, checkBox, v) }
    }

    /**
     * Returning the position gives every row its own view type, so a holder is only ever rebound
     * to the same row. The cost is that no views are shared between rows.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    companion object {

        /**
         * Checks a user's check or uncheck against size, membership and count limits. A refused
         * selection sets the checkbox back to unchecked and returns before the bean changes.
         */
        fun onCheckChanged(bean: FileInForBean?, activity: FileListActivity, checkBox: CheckBox?, button: CompoundButton, b: Boolean) {
            LogUtil.log("进来了2")
            // Programmatic changes to isChecked (in convert, in the reject paths and in openFile)
            // also fire this listener. Only a real touch passes this check, so the bean is never
            // toggled twice.
            if (button.isPressed) {
                if (b) {
                    // Files over 100 MB are only allowed for reading and compression tools
                    val fileSize = FileSizeUtil.getFileSize(bean?.path)
                    // 100 * 1024 * 1024 is 104,857,600 bytes.
                    if (fileSize > 100 * 1024 * 1024) {
                        // The same set of exempt page titles is repeated in both size checks here
                        // and in openFile. A new exempt page has to be added to all four.
                        if (activity.pageTitle != "文档阅读" && activity.pageTitle != "ZIP压缩" && activity.pageTitle != "解压文件" && activity.pageTitle != "图片压缩" && activity.pageTitle != "视频压缩") {
                            checkBox!!.isChecked = false
                            activity.showTip("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                            return
                        }
                    }
                    // The second limit is App.K megabytes and applies only while App.x is "1". The
                    // same exempt pages skip it.
                    if (App.x == "1") {
                        if (fileSize > App.K * 1024 * 1024) {
                            if (activity.pageTitle != "文档阅读" && activity.pageTitle != "ZIP压缩" && activity.pageTitle != "解压文件" && activity.pageTitle != "图片压缩" && activity.pageTitle != "视频压缩") {
                                checkBox!!.isChecked = false
                                activity.showSizeLimitDialog(FileSizeUtil.getFileSize(bean?.path))
                                return
                            }
                        }
                    }
                    // The count does not include this bean yet, because setCheck runs only after
                    // the checks. With maxSelectCount 9 and 9 selected, the tenth file is refused.
                    val now: Int = activity.getSelectedCount()
                    if (activity.isMultiSelect()) {
                        // On this branch, when App.x is "1", only the first file can be selected.
                        // Any later one is refused before the count limit is checked.
                        if (App.T == 0 && activity.pageTitle != "ZIP压缩") {
                            if (now > 0 && App.x == "1") {
                                checkBox!!.isChecked = false
                                ToastUtil.showMessage("您好，您开通的会员暂不支持批量转换功能。")
                                return
                            }
                            if (now >= activity.maxSelectCount) {
                                checkBox!!.isChecked = false
                                ToastUtil.showToast("最多可以选择" + activity.maxSelectCount + "份文件!")
                                return
                            }
                        } else if (activity.isMultiSelect()) {
                            if (App.M != 0) {
                                // A remainingCount of -1 ends this tap with a retry toast. It is
                                // reset to 0, so the next tap goes through the quota checks below
                                // instead.
                                if (activity.remainingCount == -1) {
                                    checkBox!!.isChecked = false
                                    activity.remainingCount = 0
                                    ToastUtil.showToast("获取会员信息失败,请重试!")
                                    return
                                }
                                // A file is accepted while the count before adding does not exceed
                                // remainingCount. With remainingCount 3, the check passes while 3
                                // or fewer are already selected.
                                if (now > activity.remainingCount) {
                                    checkBox!!.isChecked = false
                                    activity.showQuotaExceeded(activity.remainingCount)
                                    return
                                }
                            }
                            if (MemberUtil.isNormalMember() && activity.pageTitle == "PPT压缩") {
                                checkBox!!.isChecked = false
                                ToastUtil.showToast("普通会员不支持批量转换")
                                return
                            }
                            // Files with the same name are refused only on the ZIP page. getName
                            // must not be null.
                            if (activity.hasSameNameFile(bean?.getName()!!) && activity.pageTitle == "ZIP压缩") {
                                checkBox!!.isChecked = false
                                ToastUtil.showToast("你好，暂不支持同名文件多选~")
                                return
                            }
                            if (now >= activity.maxSelectCount) {
                                checkBox!!.isChecked = false
                                ToastUtil.showToast("最多可以选择" + activity.maxSelectCount + "份文件!")
                                return
                            }
                        }
                    }
                    // This flag is set only when a file is selected. Nothing here clears it on
                    // deselect.
                    bean?.setIsgundong(true)
                }
                // This is also reached when unchecking. Deselecting is never limited, provided the
                // change came from a touch.
                bean?.setCheck(b)
                // The count is taken after setCheck, so it includes the change just made.
                activity.updateSelectionUi(activity.getSelectedCount())
            }
        }

        /**
         * A row tap. In select mode it toggles selection with the same limits as the checkbox.
         * Otherwise it opens the screen for operationType.
         */
        fun openFile(bean: FileInForBean?, activity: FileListActivity, checkBox: CheckBox?, v: View?) {
            val fileSize = FileSizeUtil.getFileSize(bean?.path)
            // These size limits run before the select-mode branch. An oversized file on a
            // non-exempt page therefore cannot be toggled by tapping the row either.
            if (fileSize > 100 * 1024 * 1024) {
                if (activity.pageTitle != "文档阅读" && activity.pageTitle != "ZIP压缩" && activity.pageTitle != "解压文件" && activity.pageTitle != "图片压缩" && activity.pageTitle != "视频压缩") {
                    activity.dismissLoading()
                    activity.showTip("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                    return
                }
            }
            if (App.x == "1") {
                if (fileSize > App.K * 1024 * 1024) {
                    if (activity.pageTitle != "文档阅读" && activity.pageTitle != "ZIP压缩" && activity.pageTitle != "解压文件" && activity.pageTitle != "图片压缩" && activity.pageTitle != "视频压缩") {
                        activity.dismissLoading()
                        activity.showSizeLimitDialog(FileSizeUtil.getFileSize(bean?.path ?: null))
                        return
                    }
                }
            }
            if (activity.isSelectMode || activity.isMultiSelect()) {
                // Only adding a file is validated. Removing one goes straight to the toggle below.
                if (!bean?.isCheck!!) {
                    // The bean is still unchecked here, so the count excludes it. A limit of 9
                    // refuses the tap once 9 are already selected.
                    val now: Int = activity.getSelectedCount()
                    if (activity.isMultiSelect()) {
                        if (App.T == 0 && activity.pageTitle != "ZIP压缩") {
                            if (now > 0 && App.x == "1") {
                                ToastUtil.showMessage("您好，您开通的会员暂不支持批量转换功能。")
                                return
                            }
                            if (now >= activity.maxSelectCount) {
                                ToastUtil.showToast("最多可以选择" + activity.maxSelectCount + "份文件!")
                                return
                            }
                        } else if (activity.isMultiSelect()) {
                            if (App.M != 0) {
                                if (activity.remainingCount == -1) {
                                    activity.remainingCount = 0
                                    ToastUtil.showToast("获取会员信息失败,请重试!")
                                    return
                                }
                                // Refuses once the count before adding reaches remainingCount.
                                // With remainingCount 3, the fourth tap is refused.
                                if (now >= activity.remainingCount) {
                                    activity.showQuotaExceeded(activity.remainingCount)
                                    return
                                }
                            }
                            if (activity.hasSameNameFile(bean?.getName()!!) && activity.pageTitle == "ZIP压缩") {
                                ToastUtil.showToast("你好，暂不支持同名文件多选~")
                                return
                            }
                            if (now >= activity.maxSelectCount) {
                                ToastUtil.showToast("最多可以选择" + activity.maxSelectCount + "份文件!")
                                return
                            }
                        }
                    }
                    bean?.setIsgundong(true)
                }
                // The bean is toggled first and the checkbox then mirrors it. The listener this
                // fires is ignored because the button is not pressed.
                bean?.setCheck(!bean.isCheck!!)
                checkBox!!.isChecked = bean?.isCheck!!
                activity.updateSelectionUi(activity.getSelectedCount())
                // In select mode a tap only toggles selection and never opens another screen.
                return
            }

            // In pick mode the path goes back to the caller through setResult, or to the merge
            // screen in merge mode. The list closes either way.
            if (activity.isPickMode) {
                try {
                    // recordOpenedFile runs inside the try, so a failure from it stops the screen
                    // from opening.
                    activity.recordOpenedFile(bean?.path, "", bean!!)
                    if (activity.isMergeMode) {
                        val intent = Intent(activity, PdfMergeActivity::class.java)
                        intent.putExtra("type", activity.operationType)
                        intent.putExtra("title", activity.pageTitle)
                        intent.putExtra("path", bean?.path)
                        intent.putExtra("pwd", "")
                        activity.startActivity(intent)
                    } else {
                        val intent = Intent()
                        intent?.putExtra("path", bean?.path)
                        intent?.putExtra("pwd", "")
                        activity.setResult(Activity.RESULT_OK, intent)
                    }
                    activity.dismissLoading()
                    activity.finish()
                } catch (wp: Exception) {
                    activity.dismissLoading()
                    // A null message becomes "null" through toString, so it is treated as a
                    // non-password failure. Any failure without "password" in its message is
                    // dropped once loading is dismissed.
                    if (wp.message.toString().contains("password")) {
                        activity.handlePasswordError(bean!!)
                    }
                }
            }else if (activity.operationType == "fileread") {
                val fileType = FileUtils.getFileType(bean?.path)
                if (fileType.uppercase().contains("PDF")) {
                    try {
                        activity.recordOpenedFile(bean?.path, "", bean!!)
                        val intent = Intent(activity, TbsWebviewActivity::class.java)
                        intent?.putExtra("path", bean?.path)
                        intent?.putExtra("password", "")
                        intent?.putExtra("title", activity.pageTitle)
                        activity.startActivity(intent)
                        activity.dismissLoading()
                        activity.finish()
                    } catch (wp: Exception) {
                        activity.dismissLoading()
                        if (wp.message.toString().contains("password")) {
                            activity.handlePasswordError(bean!!)
                        }
                    }
                } else {
                    val intent = Intent(activity, TbsWebviewActivity::class.java)
                    intent?.putExtra("path", bean?.path ?: null)
                    intent?.putExtra("password", "")
                    intent?.putExtra("title", activity.pageTitle)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                }
            } else if (activity.operationType == "pdftoimage" || activity.operationType == "pdfgetimage" || activity.operationType == "pdfrotate") {
                try {
                    activity.recordOpenedFile(bean?.path, "", bean!!)
                    val intent = Intent(activity, PdfToImageActivity::class.java)
                    // The whole bean is passed as Gson JSON under "data", so the receiving screen
                    // must parse it back as FileInForBean.
                    intent.putExtra("data", Gson().toJson(bean))
                    intent?.putExtra("password", "")
                    intent?.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                } catch (wp: Exception) {
                    activity.dismissLoading()
                    if (wp.message.toString().contains("password")) {
                        activity.handlePasswordError(bean!!)
                    }
                }
            } else if (activity.operationType == "wordtoimage" || activity.operationType == "ppttoimage" || activity.operationType == "exceltoimage") {
                val intent = Intent(activity, PdfToImageActivity::class.java)
                intent.putExtra("data", Gson().toJson(bean))
                intent?.putExtra("password", "")
                intent.putExtra("type", activity.operationType)
                intent?.putExtra("title", activity.pageTitle)
                activity.startActivity(intent)
                activity.dismissLoading()
                activity.finish()
            } else if (activity.operationType == "pdfsign") {
                try {
                    activity.recordOpenedFile(bean?.path, "", bean!!)
                    val intent = Intent(activity, PdfSignActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent?.putExtra("password", "")
                    intent?.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                } catch (wp: Exception) {
                    activity.dismissLoading()
                    if (wp.message.toString().contains("password")) {
                        activity.handlePasswordError(bean!!)
                    }
                }
            } else if (activity.operationType == "pdfcompress") {
                try {
                    activity.recordOpenedFile(bean?.path, "", bean!!)
                    val intent = Intent(activity, PdfCompressActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent?.putExtra("password", "")
                    intent?.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                } catch (wp: Exception) {
                    activity.dismissLoading()
                    if (wp.message.toString().contains("password")) {
                        activity.handlePasswordError(bean!!)
                    }
                }
            } else if (activity.operationType == "videocompress" || activity.operationType == "wordcompress" || activity.operationType == "pptcompress") {
                val intent = Intent(activity, PdfCompressActivity::class.java)
                intent.putExtra("data", Gson().toJson(bean))
                intent?.putExtra("password", "")
                intent.putExtra("type", activity.operationType)
                intent?.putExtra("title", activity.pageTitle)
                activity.startActivity(intent)
                activity.dismissLoading()
                activity.finish()
            } else if (activity.operationType == "pdfsplit") {
                try {
                    // Page counts of 0 and 1 block splitting. Negative counts pass both checks.
                    if (bean?.number!! < 2 && bean?.number!! > -1) {
                        ToastUtil.showToast("文档页数少于2页,不能进行拆分！")
                        return
                    }
                    activity.recordOpenedFile(bean?.path, "", bean!!)
                    if (bean.number < 2 && bean.number > -1) {
                        ToastUtil.showToast("文档页数少于2页,不能进行拆分！")
                        return
                    }
                    val intent = Intent(activity, PdfSplitActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent?.putExtra("password", "")
                    intent?.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                } catch (wp: Exception) {
                    activity.dismissLoading()
                    if (wp.message.toString().contains("password")) {
                        activity.handlePasswordError(bean!!)
                    }
                }
            } else if (activity.operationType == "pdfdecode") {
                try {
                    activity.recordOpenedFile(bean?.path, "", bean!!)
                    // Decoding starts in this screen, which stays open.
                    activity.dismissLoading()
                    activity.startDecode()
                } catch (wp: Exception) {
                    activity.dismissLoading()
                    if (wp.message.toString().contains("password")) {
                        activity.handlePasswordError(bean!!)
                    }
                }
            } else if (activity.operationType == "cadtoimage" || activity.operationType == "cadversion") {
                val intent = Intent(activity, CadToImageActivity::class.java)
                intent.putExtra("data", Gson().toJson(bean))
                intent?.putExtra("password", "")
                intent?.putExtra("title", activity.pageTitle)
                intent.putExtra("type", activity.operationType)
                activity.startActivity(intent)
                activity.dismissLoading()
                activity.finish()
            } else if (activity.operationType == "filepack") {
                val intent = Intent(activity, ZipFileActivity::class.java)
                intent.putExtra("data", Gson().toJson(bean))
                intent?.putExtra("title", activity.pageTitle)
                intent.putExtra("type", activity.operationType)
                activity.startActivity(intent)
                activity.dismissLoading()
                activity.finish()
            }else{
                val fileType = FileUtils.getFileType(bean?.path)
                if (fileType.uppercase().contains("PDF")) {
                    try {
                        activity.recordOpenedFile(bean?.path, "", bean!!)
                        val intent = Intent(activity, PdfToWordActivity::class.java)
                        intent.putExtra("data", Gson().toJson(bean))
                        intent?.putExtra("password", "")
                        intent?.putExtra("title", activity.pageTitle)
                        intent.putExtra("type", activity.operationType)
                        activity.startActivity(intent)
                        activity.dismissLoading()
                        activity.finish()
                    } catch (wp: Exception) {
                        activity.dismissLoading()
                        if (wp.message.toString().contains("password")) {
                            activity.handlePasswordError(bean!!)
                        }
                    }
                } else {
                    if (activity.pageTitle == "解压文件") {
                        // Archive support is checked only on the extract page.
                        if (FileTypeManager.getInstance().isUnsupportedArchive(FileUtils.getFileType(bean?.path ?: null))) {
                            ToastUtil.showToast("该文件不支持解压!")
                            return
                        }
                    }
                    val intent = Intent(activity, PdfToWordActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent?.putExtra("password", "")
                    intent?.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    // The extract page keeps the list open after launching. Every other page
                    // closes it.
                    if (activity.pageTitle != "解压文件") {
                        activity.finish()
                    }
                }
            }
        }
    }

}
