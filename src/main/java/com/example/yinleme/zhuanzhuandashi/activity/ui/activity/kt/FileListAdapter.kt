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
import unnamed.ThreadUtils
import unnamed.ToastUtil

class FileListAdapter(
    list: MutableList<FileInForBean>,
    private val activity: FileListActivity
) : BaseQuickAdapter<FileInForBean, BaseViewHolder>(R.layout.item_files_list4, list) {

    override fun convert(helper: BaseViewHolder?, bean: FileInForBean?) {
        // 初始化视图
        val textView = helper?.getView<TextView>(R.id.item_files_list4_video_list_type)//文件类型
        val imageView = helper?.getView<ImageView>(R.id.item_files_list4_image)//缩略图
        val layout = helper?.getView<LinearLayout>(R.id.item_files_list4_bottom_layout)//底部灰色布局
        val checkbox = helper?.getView<CheckBox>(R.id.item_files_list4_check)
        if (activity.selectMode || activity.multiSelect) {
            checkbox!!.visibility = View.VISIBLE
            // bean?.isCheck!! throws when bean is null. This path runs only in select or
            // multi-select mode.
            checkbox.isChecked = bean?.isCheck!!
        }
        // The image category shows only the thumbnail. The type label and size bar are hidden and
        // only set visible again in the other branch.
        if (activity.fileCategory == FileTypeManager.IMAGE_TYPE){
            textView!!.visibility = View.GONE // 隐藏文件类型标签
            layout!!.visibility = View.GONE // 隐藏底部灰色条
            ImageLoader.loadImage(bean?.path, imageView, R.drawable.weizhi);
        }else {
            layout!!.visibility = View.VISIBLE // 显示底部信息条
            textView!!.visibility = View.VISIBLE // 显示文件类型标签
            // 设置文件类型
            val extension = FileUtils.getFileType(bean?.path)
            textView.text = extension.lowercase(Locale.getDefault())
            // 设置文件大小
            helper?.setText(R.id.item_files_list4_video_list_size,FileUtils.formatSize(FileSizeUtil.getFileSize(bean?.path)))
            // 在线程池中加载文件缩略图
            val task = FileLoadTask(bean, imageView, activity)
            val pool = ThreadUtils.getInstance()
            pool.execute(task)
        }
        // 设置选择状态
        if (checkbox != null) {
            // The listener is replaced on every bind because rows are recycled. It must capture
            // the bean now bound to this row, not the one the view showed before.
            checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
                // 处理选中状态变化
                handleCheckChanged(bean, activity, checkbox, buttonView, isChecked)
            }
        }
        // 设置点击事件
        helper?.itemView?.setOnClickListener { view ->
            // 处理点击事件
            handleItemClick(bean, activity, checkbox, view)
        }
    }

    /**
     * 处理选中状态变化
     *
     * @param buttonView 复选框视图
     * @param isChecked 是否选中
     */
    private fun handleCheckChanged(
        fileBean: FileInForBean?,
        activity: FileListActivity,
        checkbox: CheckBox?,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        LogUtil.debug("进来了")
        // 如果不是按钮主动触发的操作，则不进行处理
        if (!buttonView.isPressed) {
            return
        }

        if (isChecked) {
            // 检查文件大小是否超过限制
            if (FileSizeUtil.getFileSize(fileBean?.path) > 100*1024*1024
                && activity.pageTitle != "文档阅读"
                && activity.pageTitle != "ZIP压缩"
                && activity.pageTitle != "解压文件"
                && activity.pageTitle != "图片压缩"
                && activity.pageTitle != "视频压缩"
            ) {
                // Each rejection puts the box back to unchecked before returning, so the bean's
                // isCheck stays as it was.
                checkbox!!.isChecked = false
                activity.showMessageDialog(
                    "您的文件大小已超过100M," + "<br />" + "请选择其他文件。",
                    null, null
                )
                return
            }

            // 检查会员的文件大小限制
            if (App.x == "1"
                && FileSizeUtil.getFileSize(fileBean?.path) > App.K * 1024 * 1024
                && activity.pageTitle != "文档阅读"
                && activity.pageTitle != "ZIP压缩"
                && activity.pageTitle != "解压文件"
                && activity.pageTitle != "图片压缩"
                && activity.pageTitle != "视频压缩"
            ) {
                checkbox!!.isChecked = false
                activity.showSizeLimitDialog(FileSizeUtil.getFileSize(fileBean?.path))
                return
            }


            // 获取当前已选择的文件数量
            val selectCount = activity.selectedCount
            // 处理多选模式下的选择限制
            if (activity.multiSelect) {
                // With App.T == 0 on any page other than ZIP压缩, App.x == "1" allows only one
                // selected file, and otherwise maxSelectCount caps the batch. All other cases use
                // the memberLimit, same-name and maxSelectCount checks below.
                if (App.T == 0 && activity.pageTitle != "ZIP压缩") {
                    if (selectCount > 0 && App.x == "1") {
                        checkbox!!.isChecked = false
                        ToastUtil.showLong("您好，您开通的会员暂不支持批量转换功能。")
                        return
                    }
                    else if (selectCount >= activity.maxSelectCount) {
                        checkbox!!.isChecked = false
                        ToastUtil.show("最多可以选择" + activity.maxSelectCount + "份文件!") //根据项目数量限制选择
                        return
                    }
                } else {
                    if (activity.multiSelect) {
                        if (App.M != 0) {
                            if (activity.memberLimit == -1) {
                                checkbox!!.isChecked = false
                                // -1 marks member information that could not be read. It is reset
                                // to 0 so the next tap moves on to the memberLimit comparison
                                // instead of showing this toast again.
                                activity.memberLimit = 0
                                ToastUtil.show("获取会员信息失败,请重试!")
                                return
                            }
                            if (selectCount > activity.memberLimit) {
                                checkbox!!.isChecked = false
                                activity.showLimitExceeded(activity.memberLimit) //根据项目数量限制选择
                                return
                            }
                        }

                        // 检查是否有同名文件
                        if (activity.hasSameNameFile(fileBean?.name!!) && activity.pageTitle == "ZIP压缩") {
                            checkbox!!.isChecked = false
                            ToastUtil.show("你好，暂不支持同名文件多选~")
                            return
                        }
                        if (selectCount >= activity.maxSelectCount) {
                            checkbox!!.isChecked = false
                            ToastUtil.show("最多可以选择" + activity.maxSelectCount + "份文件!") //根据项目数量限制选择
                            return
                        }
                    }
                }
            }

            if (fileBean != null) {
                // isgundong is set only when a file becomes checked. Unchecking leaves it
                // unchanged.
                fileBean.isgundong = true
            }
        }

        // 更新文件选中状态
        if (fileBean != null) {
            // This is reached when a file is checked and passes every limit, and also on any
            // uncheck, which skips all checks.
            fileBean.isCheck = isChecked
        }

        // 更新底部选中数量显示
        activity.updateSelectionUi(activity.selectedCount)
    }

    /**
     * 处理点击事件
     *
     * @param view 点击的视图
     */
    private fun handleItemClick(fileBean: FileInForBean?, activity: FileListActivity, checkbox: CheckBox?, view: View) {
        // 检查文件大小是否超过限制
        if (FileSizeUtil.getFileSize(fileBean?.path) > 100*1024*1024
            && activity.pageTitle != "文档阅读"
            && activity.pageTitle != "ZIP压缩"
            && activity.pageTitle != "解压文件"
            && activity.pageTitle != "图片压缩"
            && activity.pageTitle != "视频压缩"
        ) {
            // The size checks come before the selection branch, so a row tap can't toggle an
            // oversized file. In the other modes such a file never reaches prepareFile or any
            // target screen.
            activity.hideLoading()
            activity.showMessageDialog(
                "您的文件大小已超过100M," + "<br />" + "请选择其他文件。",
                null, null
            )
            return
        }
        if (App.x == "1"
            && FileSizeUtil.getFileSize(fileBean?.path) > App.K * 1024 * 1024
            && activity.pageTitle != "文档阅读"
            && activity.pageTitle != "ZIP压缩"
            && activity.pageTitle != "解压文件"
            && activity.pageTitle != "图片压缩"
            && activity.pageTitle != "视频压缩"
        ) {
            activity.hideLoading()
            activity.showSizeLimitDialog(FileSizeUtil.getFileSize(fileBean?.path))
            return
        }

        // 如果是选择模式或多选模式
        if (activity.selectMode || activity.multiSelect) {
            // 如果是选中状态变为非选中状态，则直接处理
            if (fileBean?.isCheck!!) {
                // 切换选中状态
                if (fileBean != null) {
                    // A row that is already checked is unchecked at once, with no size or count
                    // checks. The checks below apply only when a file is being checked.
                    fileBean.isCheck = !fileBean.isCheck
                }
                // Setting the box here re-enters the listener, but isPressed is false for that
                // call, so the bean and the count are updated only in this method.
                checkbox!!.isChecked = fileBean?.isCheck!!
                // 更新底部选中数量显示
                activity.updateSelectionUi(activity.selectedCount)
                return
            }

            // 获取当前已选择的文件数量
            val selectCount = activity.selectedCount

            // 处理多选模式下的选择限制
            if (activity.multiSelect) {
                if (App.T == 0 && activity.pageTitle != "ZIP压缩") {
                    if (selectCount > 0 && App.x == "1") {
                        ToastUtil.showLong("您好，您开通的会员暂不支持批量转换功能。")
                        return
                    }
                    else if (selectCount >= activity.maxSelectCount) {
                        ToastUtil.show("最多可以选择" + activity.maxSelectCount + "份文件!") //根据项目数量限制选择
                        return
                    }
                } else {
                    if (activity.multiSelect) {
                        if (App.M != 0) {
                            if (activity.memberLimit == -1) {
                                activity.memberLimit = 0
                                ToastUtil.show("获取会员信息失败,请重试!")
                                return
                            }
                            // In handleItemClick the count is read before the bean is toggled, so
                            // selectCount excludes the tapped file.
                            if (selectCount >= activity.memberLimit) {
                                activity.showLimitExceeded(activity.memberLimit) //根据项目数量限制选择
                                return
                            }
                        }

                        // 检查是否有同名文件
                        if (activity.hasSameNameFile(fileBean?.name!!) && activity.pageTitle == "ZIP压缩") {
                            ToastUtil.show("你好，暂不支持同名文件多选~")
                            return
                        }
                        if (selectCount >= activity.maxSelectCount) {
                            ToastUtil.show("最多可以选择" + activity.maxSelectCount + "份文件!") //根据项目数量限制选择
                            return
                        }
                    }
                }
            }

            if (fileBean != null) {
                fileBean.isgundong = true
            }

            // 切换选中状态
            if (fileBean != null) {
                fileBean.isCheck = !fileBean.isCheck
            }
            // The bean is toggled first and the box then mirrors it. The listener this triggers
            // returns early because the row, not the box, was pressed.
            checkbox!!.isChecked = fileBean?.isCheck!!
            // 更新底部选中数量显示
            activity.updateSelectionUi(activity.selectedCount)
            return
        }

        // 如果是结果模式，则直接选择文件并结束Activity
        if (activity.isResultMode) {
            // prepareFile may throw. A message containing "password" is handled as an encrypted
            // PDF and opens the password dialog. Any other exception only hides the loading
            // indicator and leaves the user on this list (the pdfcompress branch also shows a
            // toast).
            try {
                // 准备文件并设置结果返回
                FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                // 根据合并模式决定是否直接返回结果或启动合并页面
                if (activity.isMergeMode) {
                    // 启动PDF合并页面
                    val intent = Intent(activity, PdfMergeActivity::class.java)
                    // In merge mode PdfMergeActivity receives the path and no result is set before
                    // finish, so the caller gets whatever result was set earlier.
                    intent.putExtra("type", activity.type)
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("path",fileBean.path)
                    intent.putExtra("pwd","")
                    activity.startActivity(intent)
                } else {
                    // 直接返回结果
                    val intent = Intent()
                    intent.putExtra("path",fileBean.path)
                    intent.putExtra("pwd","")
                    // The result is set before finish so the caller receives RESULT_OK with the
                    // path and an empty pwd.
                    activity.setResult(Activity.RESULT_OK, intent)
                }
                activity.hideLoading()
                activity.finish()
            } catch (e: Exception) {
                activity.hideLoading()
                // 处理PDF加密情况
                if (e.message.toString().contains("password")) {
                    activity.showPasswordDialog(fileBean!!)
                }
            }
        }else {
            // activity.type selects the target screen. Each branch hides the loading indicator and
            // then finishes this list, except pdfdecode and the 解压文件 page.
            if (activity.type == "fileread") {
                // 处理文档阅读
                val extension = FileUtils.getFileType(fileBean?.path)
                // The extension is upper-cased before contains("PDF"), so "pdf" also matches. Only
                // PDFs go through prepareFile in this branch.
                if (extension.uppercase(Locale.getDefault()).contains("PDF")) {
                    try {
                        // 准备PDF文件并启动阅读页面
                        FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                        val intent = Intent(activity, TbsWebviewActivity::class.java)
                        intent.putExtra("path",fileBean.path)
                        intent.putExtra("password", "")
                        intent.putExtra("title", activity.pageTitle)
                        activity.startActivity(intent)
                        activity.hideLoading()
                        activity.finish()
                    } catch (e: Exception) {
                        activity.hideLoading()
                        // 处理PDF加密情况
                        if (e.message.toString().contains("password")) {
                            activity.showPasswordDialog(fileBean!!)
                        }
                    }
                } else {
                    // 非PDF文件直接启动阅读页面
                    val intent = Intent(activity, TbsWebviewActivity::class.java)
                    intent.putExtra("path",fileBean?.path)
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    activity.startActivity(intent)
                    activity.hideLoading()
                    activity.finish()
                }
            } else if (activity.type == "pdftoimage" || activity.type == "pdfgetimage" || activity.type == "pdfrotate") {
                try {
                    // 准备文件并启动对应功能页面
                    FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                    val intent = Intent(activity, PdfToImageActivity::class.java)
                    // The whole bean is sent as JSON under "data". Fields added to FileInForBean
                    // go along with it.
                    intent.putExtra("data", Gson().toJson(fileBean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.type)
                    activity.startActivity(intent)
                    activity.hideLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.hideLoading()
                    // 处理PDF加密情况
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(fileBean!!)
                    }
                }
            } else if (activity.type == "wordtoimage" || activity.type == "ppttoimage" || activity.type == "exceltoimage") {
                // 启动转图片页面
                val intent = Intent(activity, PdfToImageActivity::class.java)
                intent.putExtra("data", Gson().toJson(fileBean))
                intent.putExtra("password", "")
                intent.putExtra("type", activity.type)
                intent.putExtra("title", activity.pageTitle)
                activity.startActivity(intent)
                activity.hideLoading()
                activity.finish()
            } else if (activity.type == "pdfsign") {
                try {
                    // 准备PDF文件并启动签名页面
                    FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                    val intent = Intent(activity, PdfSignActivity::class.java)
                    intent.putExtra("data", Gson().toJson(fileBean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.type)
                    activity.startActivity(intent)
                    activity.hideLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.hideLoading()
                    // 处理PDF加密情况
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(fileBean!!)
                    }
                }
            } else if (activity.type == "pdfcompress") {
                try {
                    // 准备PDF文件并启动压缩页面
                    FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                    val intent = Intent(activity, PdfCompressActivity::class.java)
                    intent.putExtra("data", Gson().toJson(fileBean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.type)
                    activity.startActivity(intent)
                    activity.hideLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.hideLoading()
                    // 处理PDF加密情况
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(fileBean!!)
                    } else {
                        ToastUtil.show("解析pdf文件失败!")
                    }
                }
            } else if (activity.type == "videocompress" || activity.type == "wordcompress" || activity.type == "pptcompress") {
                // 启动压缩页面
                val intent = Intent(activity, PdfCompressActivity::class.java)
                intent.putExtra("data", Gson().toJson(fileBean))
                intent.putExtra("password", "")
                intent.putExtra("type", activity.type)
                intent.putExtra("title", activity.pageTitle)
                activity.startActivity(intent)
                activity.hideLoading()
                activity.finish()
            } else if (activity.type == "pdfsplit") {
                try {
                    // 检查PDF文件页数是否可拆分
                    if (fileBean?.number!! < 2 && fileBean?.number!! > -1) {
                        ToastUtil.show("文档页数少于2页,不能进行拆分！")
                        return
                    }

                    // 准备PDF文件并启动拆分页面
                    FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                    // The same test runs again after prepareFile, which is handed this bean, so
                    // its number is read again before PdfSplitActivity opens.
                    if (fileBean.number < 2 && fileBean.number > -1) {
                        ToastUtil.show("文档页数少于2页,不能进行拆分！")
                        return
                    }
                    val intent = Intent(activity, PdfSplitActivity::class.java)
                    intent.putExtra("data", Gson().toJson(fileBean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.type)
                    activity.startActivity(intent)
                    activity.hideLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.hideLoading()
                    // 处理PDF加密情况
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(fileBean!!)
                    }
                }
            } else if (activity.type == "pdfdecode") {
                try {
                    // 准备PDF文件并执行解密操作
                    FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                    activity.hideLoading()
                    // decodePdf runs on this screen, so the list stays open and no new activity
                    // starts.
                    activity.decodePdf()
                } catch (e: Exception) {
                    activity.hideLoading()
                    // 处理PDF加密情况
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(fileBean!!)
                    }
                }
            } else if (activity.type == "cadtoimage" || activity.type == "cadversion") {
                // 启动CAD转图像页面
                val intent = Intent(activity, CadToImageActivity::class.java)
                intent.putExtra("data", Gson().toJson(fileBean))
                intent.putExtra("password", "")
                intent.putExtra("title", activity.pageTitle)
                intent.putExtra("type", activity.type)
                activity.startActivity(intent)
                activity.hideLoading()
                activity.finish()
            } else if (activity.type == "filepack") {
                // 启动文件压缩页面
                val intent = Intent(activity, ZipFileActivity::class.java)
                intent.putExtra("data", Gson().toJson(fileBean))
                intent.putExtra("title", activity.pageTitle)
                intent.putExtra("type", activity.type)
                activity.startActivity(intent)
                activity.hideLoading()
                activity.finish()
            } else {
                // 获取文件扩展名
                val extension = FileUtils.getFileType(fileBean?.path)
                if (extension.uppercase(Locale.getDefault()).contains("PDF")) {
                    try {
                        // 准备PDF文件并启动转换页面
                        FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                        val intent = Intent(activity, PdfToWordActivity::class.java)
                        intent.putExtra("data", Gson().toJson(fileBean))
                        intent.putExtra("password", "")
                        intent.putExtra("title", activity.pageTitle)
                        intent.putExtra("type", activity.type)
                        activity.startActivity(intent)
                        activity.hideLoading()
                        activity.finish()
                    } catch (e: Exception) {
                        activity.hideLoading()
                        // 处理PDF加密情况
                        if (e.message.toString().contains("password")) {
                            activity.showPasswordDialog(fileBean!!)
                        }
                    }
                } else {
                    // 检查不支持解压的文件类型
                    if (activity.pageTitle == "解压文件"
                        && FileTypeManager.getInstance().isUnsupported(FileUtils.getFileType(fileBean?.path))
                    ) {
                        // Unsupported types are rejected on the 解压文件 page before PdfToWordActivity
                        // opens.
                        ToastUtil.show("该文件不支持解压!")
                        return
                    }

                    // 非PDF文件直接启动转换页面
                    val intent = Intent(activity, PdfToWordActivity::class.java)
                    intent.putExtra("data", Gson().toJson(fileBean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.type)
                    activity.startActivity(intent)
                    activity.hideLoading()
                    // The 解压文件 page keeps this list open after starting extraction. Every other
                    // page closes it.
                    if (activity.pageTitle != "解压文件") {
                        activity.finish()
                    }
                }
            }
        }
    }
}
