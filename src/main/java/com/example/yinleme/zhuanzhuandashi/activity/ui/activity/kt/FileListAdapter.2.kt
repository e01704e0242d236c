package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.app.Activity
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

import java.text.SimpleDateFormat

import kotlin.jvm.internal.Ref

import unnamed.TimeFormatUtil
import unnamed.FileUtils
import unnamed.ImageLoader
import unnamed.FileTypeManager
import unnamed.FileSizeUtil
import unnamed.ToastUtil
import unnamed.LogUtil
import unnamed.ThreadPool
import unnamed.MemberUtil

/**
 * The list is taken from fileData.element once, at construction. Assigning a new list to the Ref
 * later does not reach this adapter.
 */
class FileListAdapter(
    fileData: Ref.ObjectRef<MutableList<FileInForBean>>,
    private val activity: FileListActivity
) : BaseQuickAdapter<FileInForBean?, BaseViewHolder?>(
    R.layout.item_files_list3, fileData.element
) {
    /**
     * Binds one row. bean and its check state, time, size and password flag must be non-null,
     * because each is forced with !! and a null throws here.
     */
    override fun convert(helper: BaseViewHolder?, bean: FileInForBean?) {
        val tvName = helper?.getView<TextView?>(R.id.item_files_list3_name)
        tvName!!.text = bean?.name
        helper?.setText(R.id.item_files_list3_laizi, "来自：" + bean?.getOrigin())
        val cbSelect = helper?.getView<CheckBox?>(R.id.item_files_list3_check)
        // In either selection mode the box is shown and mirrors the bean's stored state.
        if (activity.isSelectMode() || activity.isMultiSelect()) {
            cbSelect!!.visibility = View.VISIBLE
            cbSelect.isChecked = bean?.isCheck()!!
        }
        // The name is unselected while selecting. Checking an item sets it selected again.
        if (activity.isSelectMode() || activity.isMultiSelect()) {
            tvName.isSelected = false
        } else {
            tvName.isSelected = true
        }

        // A 24-hour year/month/day hours:minutes pattern using the default locale and time zone. A
        // new formatter is built on every bind.
        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
        helper?.setText(
            R.id.item_files_list3_time,
            TimeFormatUtil.format(bean?.getTime()!!, simpleDateFormat)
        )
        val size = bean?.getSize()!!
        val stringSize = FileUtils.formatSize(size)
        helper?.setText(R.id.item_files_list3_size, stringSize)

        val imgType = helper?.getView<ImageView?>(R.id.item_files_list3_image)
        //加载封面图片
        if (bean?.isIspwd()!!) {
            ImageLoader.load(
                R.drawable.pwdpdf,
                imgType,
                R.drawable.weizhi
            )
        } else {
            // A case-insensitive substring match of the file type against the IMAGE type string.
            if (FileTypeManager.IMAGE.uppercase()
                    .contains(FileUtils.getFileType(bean?.path).uppercase())
            ) {
                ImageLoader.load(
                    bean?.path,
                    imgType,
                    R.drawable.weizhi
                )
            } else if (FileTypeManager.VIDEO.uppercase()
                    .contains(FileUtils.getFileType(bean?.path).uppercase())
            ) {
                // Video thumbnails are built on the thread pool, off the binding thread.
                val task = ThumbnailTask(bean, imgType, activity)
                ThreadPool.get().execute(task)
            } else {
                ImageLoader.load(
                    FileTypeManager.getInstance().getIcon(
                        activity,
                        FileUtils.getFileType(bean?.path),
                        1
                    ),
                    imgType,
                    R.drawable.weizhi
                )
            }
        }

        // Attached after isChecked was set above, so this bind's own assignment goes to the
        // previous listener. That listener ignores it because the box is not pressed.
        if (cbSelect != null) {
            cbSelect.setOnCheckedChangeListener { button: CompoundButton, z: Boolean ->
                onCheckChanged(
                    activity = activity,
                    cb = button,
                    isChecked = z,
                    bean = bean,
                    tvName = tvName,
                    cbSelect = cbSelect
                )
            }
        }
        helper?.itemView?.setOnClickListener(View.OnClickListener { view: View? ->
            onItemClick(
                activity = activity,
                bean = bean,
                cbSelect = cbSelect,
                tvName = tvName
            )
        })
    }

    companion object {
        /**
         * Validates a user-made check. A rejected check is unticked on the box and returns before
         * the bean changes. Unchecking skips all checks and stores false.
         */
        fun onCheckChanged(
            activity: FileListActivity,
            cb: CompoundButton,
            isChecked: Boolean,
            bean: FileInForBean?,
            cbSelect: CheckBox?,
            tvName: TextView?
        ) {
            LogUtil.d("进来了1")
            // Only touch-driven changes pass this check. The programmatic isChecked = false calls
            // in the rejections below, and the sync in onItemClick, change the box without
            // re-entering this logic.
            if (cb.isPressed) {
                if (isChecked) {

                    //超过100M且不属于以下功能时不可选
                    if (FileSizeUtil.getFileSize(bean?.path) > 100 * 1024 * 1024) {
                        if (activity.getFileTitle() != "文档阅读" &&
                            activity.getFileTitle() != "ZIP压缩" && activity.getFileTitle() != "解压文件" &&
                            activity.getFileTitle() != "图片压缩" && activity.getFileTitle() != "视频压缩"
                        ) {
                            cbSelect?.isChecked = false
                            activity.showTipDialog(
                                "您的文件大小已超过100M,<br />请选择其他文件。",
                                null, null
                            )
                            return
                        }
                    }
                    // The tighter cap for member type "1" is in megabytes. For example,
                    // maxFileSizeMb = 20 gives 20,971,520 bytes. The same five titles are exempt.
                    if (App.memberType == "1" && FileSizeUtil.getFileSize(bean?.path) > App.maxFileSizeMb * 1024 * 1024) {
                        if (activity.getFileTitle() != "文档阅读" &&
                            activity.getFileTitle() != "ZIP压缩" && activity.getFileTitle() != "解压文件" &&
                            activity.getFileTitle() != "图片压缩" && activity.getFileTitle() != "视频压缩"
                        ) {
                            cbSelect?.isChecked = false
                            activity.showSizeLimitDialog(
                                FileSizeUtil.getFileSize(bean?.path)
                            )
                            return
                        }
                    }
                    // Read before this bean is marked, so the count excludes the item being
                    // checked.
                    val count: Int = activity.getSelectedCount()
                    if (activity.isMultiSelect()) {
                        // Batch type 0 (not ZIP compression) lets member type "1" pick only one
                        // file, and caps everyone at getMaxSelectCount.
                        if (App.batchType == 0 && activity.getFileTitle() != "ZIP压缩") {
                            if (count > 0 && App.memberType == "1") {
                                cbSelect?.isChecked = false
                                ToastUtil.showLong("您好，您开通的会员暂不支持批量转换功能。")
                                return
                            }
                            if (MemberUtil.isNormalMember() && activity.getFileTitle() == "PPT压缩" && count > 0) {
                                cbSelect?.isChecked = false
                                ToastUtil.show("普通会员不支持批量转换")
                                return
                            }
                            if (count >= activity.getMaxSelectCount()) {
                                cbSelect?.isChecked = false
                                ToastUtil.show("最多可以选择" + activity.getMaxSelectCount() + "份文件!")
                                return
                            }
                        } else if (activity.isMultiSelect()) {
                            if (App.vipCountLimitFlag != 0) {
                                // -1 marks a failed limit lookup. It is reset to 0 so the next
                                // attempt does not hit this branch again.
                                if (activity.getVipLimit() == -1) {
                                    cbSelect?.isChecked = false
                                    activity.updateVipLimit(0)
                                    ToastUtil.show("获取会员信息失败,请重试!")
                                    return
                                }
                                // Rejects only once the count already exceeds the limit. The
                                // row-click path in onItemClick rejects as soon as the count
                                // reaches it.
                                if (count > activity.getVipLimit()) {
                                    cbSelect?.isChecked = false
                                    activity.showVipLimitDialog(activity.getVipLimit())
                                    return
                                }
                            }
                            if (MemberUtil.isNormalMember() && activity.getFileTitle() == "PPT压缩" && count > 0) {
                                cbSelect?.isChecked = false
                                ToastUtil.show("普通会员不支持批量转换")
                                return
                            }
                            // bean.name is forced non-null before the title test runs, so every
                            // batch selection in this branch needs a name, not just ZIP
                            // selections.
                            if (activity.hasSameNameFile(bean?.name!!) && activity.getFileTitle() == "ZIP压缩") {
                                cbSelect?.isChecked = false
                                ToastUtil.show("你好，暂不支持同名文件多选~")
                                return
                            }
                            if (count >= activity.getMaxSelectCount()) {
                                cbSelect?.isChecked = false
                                ToastUtil.show("最多可以选择" + activity.getMaxSelectCount() + "份文件!")
                                return
                            }
                        }
                    }
                    // Accepted items get a selected name and the gundong flag. Unchecking leaves
                    // both as they are.
                    tvName?.isSelected = true
                    bean?.setIsgundong(true)
                }
                // Reached for an accepted check and for every uncheck.
                bean?.setCheck(isChecked)
                // The count is recomputed after the bean is updated, so it includes this change.
                activity.updateSelectCount(activity.getSelectedCount())
            }
        }

        /**
         * Handles a row click. Outside selection modes it opens the file for the current
         * operation. Inside them it toggles selection with the same checks as the checkbox.
         */
        fun onItemClick(
            activity: FileListActivity, bean: FileInForBean?,
            cbSelect: CheckBox?, tvName: TextView?
        ) {
            // The same size gates as the checkbox path. The loader is hidden first so the dialog
            // is not covered.
            if (FileSizeUtil.getFileSize(bean?.path) > 100 * 1024 * 1024) {
                if (activity.getFileTitle() != "文档阅读" &&
                    activity.getFileTitle() != "ZIP压缩" && activity.getFileTitle() != "解压文件" &&
                    activity.getFileTitle() != "图片压缩" && activity.getFileTitle() != "视频压缩"
                ) {
                    activity.hideLoading()
                    activity.showTipDialog(
                        "您的文件大小已超过100M,<br />请选择其他文件。",
                        null, null
                    )
                    return
                }
            }
            if (App.memberType == "1" && FileSizeUtil.getFileSize(bean?.path) > App.maxFileSizeMb * 1024 * 1024) {
                if (activity.getFileTitle() != "文档阅读" &&
                    activity.getFileTitle() != "ZIP压缩" && activity.getFileTitle() != "解压文件" &&
                    activity.getFileTitle() != "图片压缩" && activity.getFileTitle() != "视频压缩"
                ) {
                    activity.hideLoading()
                    activity.showSizeLimitDialog(
                        FileSizeUtil.getFileSize(bean?.path)
                    )
                    return
                }
            }
            if (!activity.isSelectMode() && !activity.isMultiSelect()) {
                // 非多选模式，直接打开文件
                if (activity.isSingleFile()) {
                    try {
                        FileListActivity.prepareFile(activity, bean?.path, "", bean)
                        // Merge mode opens the merge screen; otherwise the path is returned to the
                        // caller. Both branches then finish this screen.
                        if (activity.isMergeMode()) {
                            // 合并模式，跳转到合并页面
                            val mergeIntent = Intent(activity, PdfMergeActivity::class.java)
                            mergeIntent.putExtra("type", activity.getOperationType())
                            mergeIntent.putExtra("title", activity.getFileTitle())
                            mergeIntent.putExtra("path", bean?.path)
                            mergeIntent.putExtra("pwd", "")
                            activity.startActivity(mergeIntent)
                        } else {
                            // 单文件选择模式，返回结果
                            val resultIntent = Intent()
                            resultIntent.putExtra("path", bean?.path)
                            resultIntent.putExtra("pwd", "")
                            activity.setResult(Activity.RESULT_OK, resultIntent)
                        }

                        activity.hideLoading()
                        activity.finish()
                    } catch (e: Exception) {
                        activity.hideLoading()
                        // A null message becomes the string "null", so this test never throws.
                        // Failures without "password" in the message only hide the loader and show
                        // nothing.
                        if (e.message.toString().contains("password")) {
                            activity.showPasswordDialog(bean)
                        }
                    }
                    return
                }

                // 根据操作类型处理文件打开
                when {

                    activity.getOperationType() == "fileread" -> {
                        // Only PDFs are parsed before viewing. Other types open in the web viewer
                        // without a password check.
                        if (FileUtils.getFileType(bean?.path).uppercase().contains("PDF")) {
                            try {
                                FileListActivity.prepareFile(activity, bean?.path, "", bean)
                                val browserIntent = Intent(activity, TbsWebviewActivity::class.java)
                                browserIntent.putExtra("path", bean?.path)
                                browserIntent.putExtra("password", "")
                                browserIntent.putExtra("title", activity.getFileTitle())
                                activity.startActivity(browserIntent)
                                activity.hideLoading()
                                activity.finish()
                            } catch (e: Exception) {
                                activity.hideLoading()
                                if (e.message.toString().contains("password")) {
                                    activity.showPasswordDialog(bean)
                                }
                            }
                        } else {
                            val browserIntent = Intent(activity, TbsWebviewActivity::class.java)
                            browserIntent.putExtra("path", bean?.path)
                            browserIntent.putExtra("password", "")
                            browserIntent.putExtra("title", activity.getFileTitle())
                            activity.startActivity(browserIntent)
                            activity.hideLoading()
                            activity.finish()
                        }
                    }

                    activity.getOperationType() == "pdftoimage" ||
                            activity.getOperationType() == "pdfgetimage" ||
                            activity.getOperationType() == "pdfrotate" -> {
                        try {
                            FileListActivity.prepareFile(activity, bean?.path, "", bean)
                            val imageIntent = Intent(activity, PdfToImageActivity::class.java)
                            // Serialized after prepareFile, so the JSON carries whatever
                            // prepareFile set on the bean.
                            imageIntent.putExtra("data", Gson().toJson(bean))
                            imageIntent.putExtra("password", "")
                            imageIntent.putExtra("title", activity.getFileTitle())
                            imageIntent.putExtra("type", activity.getOperationType())
                            activity.startActivity(imageIntent)
                            activity.hideLoading()
                            activity.finish()
                        } catch (e: Exception) {
                            activity.hideLoading()
                            if (e.message.toString().contains("password")) {
                                activity.showPasswordDialog(bean)
                            }
                        }
                    }

                    // Office files go straight to conversion without parsing, so no password
                    // prompt appears here.
                    activity.getOperationType() == "wordtoimage" ||
                            activity.getOperationType() == "ppttoimage" ||
                            activity.getOperationType() == "exceltoimage" -> {
                        val imageIntent = Intent(activity, PdfToImageActivity::class.java)
                        imageIntent.putExtra("data", Gson().toJson(bean))
                        imageIntent.putExtra("password", "")
                        imageIntent.putExtra("type", activity.getOperationType())
                        imageIntent.putExtra("title", activity.getFileTitle())
                        activity.startActivity(imageIntent)
                        activity.hideLoading()
                        activity.finish()
                    }

                    activity.getOperationType() == "pdfsign" -> {
                        try {
                            FileListActivity.prepareFile(activity, bean?.path, "", bean)
                            // 签署文件
                            val signIntent = Intent(activity, PdfSignActivity::class.java)
                            signIntent.putExtra("data", Gson().toJson(bean))
                            signIntent.putExtra("password", "")
                            signIntent.putExtra("title", activity.getFileTitle())
                            signIntent.putExtra("type", activity.getOperationType())
                            activity.startActivity(signIntent)
                            activity.hideLoading()
                            activity.finish()
                        } catch (e: Exception) {
                            activity.hideLoading()
                            if (e.message.toString().contains("password")) {
                                activity.showPasswordDialog(bean)
                            }
                        }
                    }

                    activity.getOperationType() == "pdfcompress" -> {
                        try {
                            FileListActivity.prepareFile(activity, bean?.path, "", bean)
                            // 压缩文件
                            val compressIntent = Intent(activity, PdfCompressActivity::class.java)
                            compressIntent.putExtra("data", Gson().toJson(bean))
                            compressIntent.putExtra("password", "")
                            compressIntent.putExtra("title", activity.getFileTitle())
                            compressIntent.putExtra("type", activity.getOperationType())
                            activity.startActivity(compressIntent)
                            activity.hideLoading()
                            activity.finish()
                        } catch (e: Exception) {
                            activity.hideLoading()
                            if (e.message.toString().contains("password")) {
                                activity.showPasswordDialog(bean)
                            } else {
                                // Only this branch reports non-password parse failures to the
                                // user.
                                ToastUtil.show("解析pdf文件失败!")
                            }
                        }
                    }

                    activity.getOperationType() == "videocompress" ||
                            activity.getOperationType() == "wordcompress" ||
                            activity.getOperationType() == "pptcompress" -> {
                        // 压缩文件
                        val compressIntent = Intent(activity, PdfCompressActivity::class.java)
                        compressIntent.putExtra("data", Gson().toJson(bean))
                        compressIntent.putExtra("password", "")
                        compressIntent.putExtra("type", activity.getOperationType())
                        compressIntent.putExtra("title", activity.getFileTitle())
                        activity.startActivity(compressIntent)
                        activity.hideLoading()
                        activity.finish()
                    }

                    activity.getOperationType() == "pdfsplit" -> {
                        try {
                            // Only a page count of 0 or 1 blocks splitting. A value of -1 or lower
                            // passes both this check and the one after prepareFile.
                            if (bean?.number!! < 2 && bean?.number!! > -1) {
                                ToastUtil.show("文档页数少于2页,不能进行拆分！")
                                return
                            }
                            FileListActivity.prepareFile(activity, bean?.path, "", bean)
                            // 解析后页数可能更新，再次检查
                            if (bean?.number!! < 2 && bean?.number!! > -1) {
                                ToastUtil.show("文档页数少于2页,不能进行拆分！")
                                return
                            }
                            // 拆分文件
                            val splitIntent = Intent(activity, PdfSplitActivity::class.java)
                            splitIntent.putExtra("data", Gson().toJson(bean))
                            splitIntent.putExtra("password", "")
                            splitIntent.putExtra("title", activity.getFileTitle())
                            splitIntent.putExtra("type", activity.getOperationType())
                            activity.startActivity(splitIntent)
                            activity.hideLoading()
                            activity.finish()
                        } catch (e: Exception) {
                            activity.hideLoading()
                            if (e.message.toString().contains("password")) {
                                activity.showPasswordDialog(bean)
                            }
                        }
                    }

                    // Decoding stays on this screen: it starts in place and the activity is not
                    // finished.
                    activity.getOperationType() == "pdfdecode" -> {
                        try {
                            FileListActivity.prepareFile(activity, bean?.path, "", bean)
                            activity.hideLoading()
                            activity.startDecode()
                        } catch (e: Exception) {
                            activity.hideLoading()
                            if (e.message.toString().contains("password")) {
                                activity.showPasswordDialog(bean)
                            }
                        }
                    }

                    activity.getOperationType() == "cadtoimage" ||
                            activity.getOperationType() == "cadversion" -> {
                        val cadIntent = Intent(activity, CadToImageActivity::class.java)
                        cadIntent.putExtra("data", Gson().toJson(bean))
                        cadIntent.putExtra("password", "")
                        cadIntent.putExtra("title", activity.getFileTitle())
                        cadIntent.putExtra("type", activity.getOperationType())
                        activity.startActivity(cadIntent)
                        activity.hideLoading()
                        activity.finish()
                    }

                    activity.getOperationType() == "filepack" -> {
                        // No password extra is sent for packing.
                        val packIntent = Intent(activity, ZipFileActivity::class.java)
                        packIntent.putExtra("data", Gson().toJson(bean))
                        packIntent.putExtra("title", activity.getFileTitle())
                        packIntent.putExtra("type", activity.getOperationType())
                        activity.startActivity(packIntent)
                        activity.hideLoading()
                        activity.finish()
                    }

                    else -> {
                        if (FileUtils.getFileType(bean?.path).uppercase().contains("PDF")) {
                            try {
                                FileListActivity.prepareFile(activity, bean?.path, "", bean)
                                val wordIntent = Intent(activity, PdfToWordActivity::class.java)
                                wordIntent.putExtra("data", Gson().toJson(bean))
                                wordIntent.putExtra("password", "")
                                wordIntent.putExtra("title", activity.getFileTitle())
                                wordIntent.putExtra("type", activity.getOperationType())
                                activity.startActivity(wordIntent)
                                activity.hideLoading()
                                activity.finish()
                            } catch (e: Exception) {
                                activity.hideLoading()
                                if (e.message.toString().contains("password")) {
                                    activity.showPasswordDialog(bean)
                                }
                            }
                        } else {
                            // For unzipping, types that FileTypeManager reports as unsupported are
                            // refused before any screen opens.
                            if (activity.getFileTitle() == "解压文件" &&
                                FileTypeManager.getInstance().isUnsupported(
                                    FileUtils.getFileType(bean?.path)
                                )
                            ) {
                                ToastUtil.show("该文件不支持解压!")
                                return
                            }
                            val wordIntent = Intent(activity, PdfToWordActivity::class.java)
                            wordIntent.putExtra("data", Gson().toJson(bean))
                            wordIntent.putExtra("password", "")
                            wordIntent.putExtra("title", activity.getFileTitle())
                            wordIntent.putExtra("type", activity.getOperationType())
                            activity.startActivity(wordIntent)
                            activity.hideLoading()
                            // The unzip flow keeps this list open under the new screen.
                            if (activity.getFileTitle() != "解压文件") {
                                activity.finish()
                            }
                        }
                    }
                }
            } else {
                // 多选模式，切换选中状态
                if (!bean?.isCheck()!!) {
                    // Read before the toggle, so the count excludes the clicked item.
                    val count: Int = activity.getSelectedCount()
                    if (activity.isMultiSelect()) {
                        if (App.batchType == 0 && activity.getFileTitle() != "ZIP压缩") {
                            if (count > 0 && App.memberType == "1") {
                                ToastUtil.showLong("您好，您开通的会员暂不支持批量转换功能。")
                                return
                            }
                            if (MemberUtil.isNormalMember() && activity.getFileTitle() == "PPT压缩" && count > 0) {
                                ToastUtil.show("普通会员不支持批量转换")
                                return
                            }
                            if (count >= activity.getMaxSelectCount()) {
                                ToastUtil.show("最多可以选择" + activity.getMaxSelectCount() + "份文件!")
                                return
                            }
                        } else if (activity.isMultiSelect()) {
                            if (App.vipCountLimitFlag != 0) {
                                if (activity.getVipLimit() == -1) {
                                    activity.updateVipLimit(0)
                                    ToastUtil.show("获取会员信息失败,请重试!")
                                    return
                                }
                                // Rejects as soon as the count reaches the limit. For example,
                                // with a limit of 3 and 3 files already selected, a fourth is
                                // refused.
                                if (count >= activity.getVipLimit()) {
                                    activity.showVipLimitDialog(activity.getVipLimit())
                                    return
                                }
                            }
                            if (MemberUtil.isNormalMember() && activity.getFileTitle() == "PPT压缩" && count > 0) {
                                ToastUtil.show("普通会员不支持批量转换")
                                return
                            }
                            if (activity.hasSameNameFile(bean?.name!!) && activity.getFileTitle() == "ZIP压缩") {
                                ToastUtil.show("你好，暂不支持同名文件多选~")
                                return
                            }
                            if (count >= activity.getMaxSelectCount()) {
                                ToastUtil.show("最多可以选择" + activity.getMaxSelectCount() + "份文件!")
                                return
                            }
                        }
                    }
                    tvName?.isSelected = true
                    bean?.setIsgundong(true)
                }
                // Toggles the stored state first, then mirrors it on the box below.
                if (bean != null) {
                    bean.setCheck(!bean.isCheck()!!)
                }
                // The row was clicked, not the box, so the box is not pressed. onCheckChanged
                // therefore ignores this change, and the bean toggle above is the only state
                // update.
                cbSelect!!.isChecked = bean?.isCheck()!!
                activity.updateSelectCount(activity.getSelectedCount())
            }
        }
    }
}
