/*
 * Lists the files of a FileListActivity in a RecyclerView and turns taps on them into either a
 * selection change or a hand-off to a tool screen. Binding fills the name, source, time, size and
 * an icon or picture, and video frames are decoded off the UI thread by ThumbnailLoadTask on
 * TaskExecutor. When a file is being chosen, the handlers first apply size gates. In the select
 * modes they then flip the bean's isCheck under limits read from App and the activity, and call
 * updateSelectionUi. Otherwise they start the screen chosen by operationType, calling
 * FileListActivity.prepareFile first on the PDF routes.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.app.Activity
import android.content.Intent
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale
import unnamed.FileSizeUtil
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.ImageLoader
import unnamed.MemberUtil
import unnamed.TaskExecutor
import unnamed.ToastUtil

/**
 * Binds FileInForBean rows for FileListActivity. It reads the activity's mode on every bind, so it
 * needs notifyDataSetChanged after a mode switch.
 * The host picks the layout: grid tiles (item_files_list4, for pictures) or rows (item_files_list3).
 * Each layout has one bind and handler set for opening a file (grid: convertTile, handleItemClick; rows: bindRow,
 * onItemClick) and one for the selection modes (grid: bindTile, onCheckChanged, openFile; rows: convertRow,
 * handleCheckChange, handleItemClick).
 */
class FileListAdapter(
    @LayoutRes private val layoutId: Int,
    private val list: MutableList<FileInForBean>,
    private val activity: FileListActivity
) : BaseQuickAdapter<FileInForBean, BaseViewHolder>(layoutId, list) {

    /**
     * Chooses one of four binders from the layout id and the activity's two selection flags, which
     * are read again on every bind. For example, the item_files_list4 layout in multi-select goes
     * to bindTile, and the item_files_list3 layout outside the select modes goes to bindRow. Each
     * binder also attaches its own click and checkbox listeners. setOnClickListener and
     * setOnCheckedChangeListener replace whatever the holder's previous bind set, so a recycled
     * holder never keeps handlers for its old bean.
     */
    override fun convert(holder: BaseViewHolder, bean: FileInForBean?) {
        // Either flag counts as selecting. Only when both are false does a tap open the file
        // instead of toggling it.
        val selecting = activity.isSelectMode() || activity.isMultiSelect()
        if (layoutId == R.layout.item_files_list4) {
            if (selecting) bindTile(holder, bean) else convertTile(holder, bean)
        } else if (selecting) convertRow(holder, bean) else bindRow(holder, bean)
    }

    /**
     * Fills a grid tile for the open-on-tap case. In the image category it shows only the picture.
     * Otherwise it shows a type label, a size line and a background thumbnail. Taps go to the
     * private handleItemClick and checkbox changes go to handleCheckChanged. Both are instance
     * methods of this class, not the companion functions the other binders use.
     */
    private fun convertTile(helper: BaseViewHolder?, bean: FileInForBean?) {
        // 初始化视图
        val textView = helper?.getView<TextView>(R.id.item_files_list4_video_list_type)//文件类型
        val imageView = helper?.getView<ImageView>(R.id.item_files_list4_image)//缩略图
        val layout = helper?.getView<LinearLayout>(R.id.item_files_list4_bottom_layout)//底部灰色布局
        val checkbox = helper?.getView<CheckBox>(R.id.item_files_list4_check)
        if (activity.isSelectMode() || activity.isMultiSelect()) {
            checkbox!!.visibility = View.VISIBLE
            // The box is synced to the bean before this bind's listener is attached at the end of
            // the method. Any listener still on the holder from an earlier bind can see this
            // change, and handleCheckChanged ignores it because the box is not pressed.
            checkbox.isChecked = bean?.isCheck!!
        }
        // The tile style follows the activity's fileCategory, not the file's own extension. In the
        // image category every bound file is loaded as a picture straight from its path, with no
        // type label or size bar.
        if (activity.fileCategory == FileTypeManager.IMAGE_TYPE){
            textView!!.visibility = View.GONE // 隐藏文件类型标签
            layout!!.visibility = View.GONE // 隐藏底部灰色条
            // R.drawable.weizhi is passed as the third argument. It is the same drawable
            // ThumbnailLoadTask shows when no frame is decoded.
            ImageLoader.load(bean?.path, imageView, R.drawable.weizhi);
        }else {
            layout!!.visibility = View.VISIBLE // 显示底部信息条
            textView!!.visibility = View.VISIBLE // 显示文件类型标签
            // 设置文件类型
            val extension = FileUtils.getFileType(bean?.path)
            // The label is the extension from FileUtils.getFileType, lowercased with the default
            // locale, so a type returned as "MP4" is shown as "mp4".
            textView.text = extension.lowercase(Locale.getDefault())
            // 设置文件大小
            helper?.setText(R.id.item_files_list4_video_list_size,FileUtils.formatFileSize(FileSizeUtil.getFileSize(bean?.path)))
            // 在线程池中加载文件缩略图
            val task = ThumbnailLoadTask(bean, imageView, activity)
            // execute only queues the work. The tile keeps whatever image it already had until the
            // task posts its result back on the UI thread.
            TaskExecutor.getInstance().execute(task)
        }
        // 设置选择状态
        if (checkbox != null) {
            // Attached after the sync above, so this bind's own isChecked assignment does not
            // reach it. Later programmatic changes would reach it, and handleCheckChanged filters
            // those out through isPressed.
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
     * Binds a list row outside the select modes. It wires the row to the companion's six-parameter
     * onCheckChanged and onItemClick, which, unlike the private tile handlers, also apply the
     * PPT压缩 rule for normal members. Time and size come from the bean's stored fields rather than
     * a fresh read of the file.
     */
    private fun bindRow(helper: BaseViewHolder?, bean: FileInForBean?) {
        val tvName = helper?.getView<TextView?>(R.id.item_files_list3_name)
        tvName!!.text = bean?.name
        // The source line is the fixed prefix 来自： followed by getOrigin(). Kotlin string
        // concatenation turns a null origin into the text null, so the line is never left empty.
        helper?.setText(R.id.item_files_list3_laizi, "来自：" + bean?.getOrigin())
        val cbSelect = helper?.getView<CheckBox?>(R.id.item_files_list3_check)
        if (activity.isSelectMode() || activity.isMultiSelect()) {
            cbSelect!!.visibility = View.VISIBLE
            cbSelect.isChecked = bean?.isCheck()!!
        }
        // tvName's selected flag is off while selecting and on otherwise. The check handlers set
        // it back to true when they accept a pick, so it ends up set for chosen rows.
        if (activity.isSelectMode() || activity.isMultiSelect()) {
            tvName.isSelected = false
        } else {
            tvName.isSelected = true
        }

        // The pattern formats year/month/day with 24-hour time to the minute, in the default
        // locale and time zone. TimeUtils.millis2String treats getTime() as epoch milliseconds.
        // The formatter is built again on each bind.
        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")
        helper?.setText(
            R.id.item_files_list3_time,
            TimeUtils.millis2String(bean?.getTime()!!, simpleDateFormat)
        )
        // getSize() is forced non-null, and the stored byte count goes straight to formatFileSize.
        // The tile binders instead ask FileSizeUtil for the size on disk.
        val size = bean?.getSize()!!
        val stringSize = FileUtils.formatFileSize(size)
        helper?.setText(R.id.item_files_list3_size, stringSize)

        // The icon rules run in order. A password-flagged bean gets pwdpdf whatever its type. Then
        // an extension found in FileTypeManager.image loads the file itself, and one found in
        // FileTypeManager.video gets a decoded frame. Anything else gets the drawable getFileIcon
        // returns for that extension.
        val imgType = helper?.getView<ImageView?>(R.id.item_files_list3_image)
        //加载封面图片
        if (bean?.isIspwd()!!) {
            ImageLoader.load(
                R.drawable.pwdpdf,
                imgType,
                R.drawable.weizhi
            )
        } else {
            // Both sides are uppercased and the test is String.contains. The match is therefore a
            // substring search for the extension inside FileTypeManager.image, not a lookup of a
            // whole entry in a list.
            if (FileTypeManager.image.uppercase()
                    .contains(FileUtils.getFileType(bean?.path).uppercase())
            ) {
                ImageLoader.load(
                    bean?.path,
                    imgType,
                    R.drawable.weizhi
                )
            } else if (FileTypeManager.video.uppercase()
                    .contains(FileUtils.getFileType(bean?.path).uppercase())
            ) {
                // Only videos take the background path in a row. ThumbnailLoadTask tags imgType
                // with the path, so a late result is dropped if the row has since been bound to a
                // different path.
                val task = ThumbnailLoadTask(bean, imgType, activity)
                TaskExecutor.getInstance().execute(task)
            } else {
                // Files that are neither images nor videos get the drawable that getFileIcon
                // returns for their extension, loaded through ImageLoader with the same weizhi
                // fallback as the other branches.
                ImageLoader.load(
                    FileTypeManager.getInstance().getFileIcon(
                        activity,
                        FileUtils.getFileType(bean?.path),
                        1
                    ),
                    imgType,
                    R.drawable.weizhi
                )
            }
        }

        // getView looks the box up by id and returns null only when the layout has no such view.
        // The listener arguments are passed by name, so their order here does not have to follow
        // onCheckChanged's parameter order.
        if (cbSelect != null) {
            cbSelect.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                onCheckChanged(
                    activity = activity,
                    cb = button,
                    isChecked = isChecked,
                    bean = bean,
                    tvName = tvName,
                    cbSelect = cbSelect
                )
            }
        }
        // The click ignores its View argument and passes the bean and views captured at this bind.
        // The handler therefore acts on the item this holder showed when it was last bound.
        helper?.itemView?.setOnClickListener(View.OnClickListener { view: View? ->
            onItemClick(
                activity = activity,
                bean = bean,
                cbSelect = cbSelect,
                tvName = tvName
            )
        })
    }

    /**
     * Binds a grid tile for the select modes. It uses the same layout and image rules as
     * convertTile, but the box is shown and synced to the bean. Box changes go to the
     * five-parameter onCheckChanged and taps go to openFile.
     */
    private fun bindTile(holder: BaseViewHolder?, bean: FileInForBean?) {
        val vIcon = holder?.getView<ImageView>(R.id.item_files_list4_image)
        val vType = holder?.getView<TextView>(R.id.item_files_list4_video_list_type)
        val vBottomLayout = holder?.getView<LinearLayout>(R.id.item_files_list4_bottom_layout)
        val checkBox: CheckBox? = holder?.getView<CheckBox>(R.id.item_files_list4_check)

        if (activity.isSelectMode || activity.isMultiSelect()) {
            checkBox!!.visibility = View.VISIBLE
            // In the select modes the box shows the bean's stored state. A tick survives scrolling
            // because it lives on the bean, and the next bind of any holder restores it from
            // there.
            checkBox.isChecked = bean?.isCheck!!
        }
        // In the image category only the icon is shown. The type and size rows are hidden.
        if (activity.fileCategory == FileTypeManager.IMAGE_TYPE) {
            vType!!.visibility = View.GONE
            vBottomLayout!!.visibility = View.GONE
            ImageLoader.load(bean?.path, vIcon, R.drawable.weizhi)
        } else {
            vBottomLayout!!.visibility = View.VISIBLE
            vType!!.visibility = View.VISIBLE
            vType.text = FileUtils.getFileType(bean?.path).lowercase(Locale.getDefault())
            holder?.setText(R.id.item_files_list4_video_list_size, FileUtils.formatFileSize(FileSizeUtil.getFileSize(bean?.path)))
            // Each bind queues a new task, so scrolling back to a tile decodes its frame again.
            // Only the result whose path still matches the view's tag is shown.
            val thumbnailTask = ThumbnailLoadTask(bean, vIcon, activity)
            TaskExecutor.getInstance().execute(thumbnailTask)
        }
        // A tap on the box itself reaches onCheckChanged with isPressed true. A tap elsewhere on
        // the tile goes to openFile, which sets the box programmatically after writing the bean.
        checkBox?.setOnCheckedChangeListener { button, isChecked ->
            onCheckChanged(bean, activity, checkBox, button, isChecked)
        }
        holder?.itemView?.setOnClickListener { v -> openFile(bean, activity, checkBox, v) }
    }

    /**
     * Binds a row for the select modes, wired to handleCheckChange and the six-parameter companion
     * handleItemClick. Both receive the adapter's list so they can find the ticked bean that the
     * batch dialog needs.
     */
    private fun convertRow(holder: BaseViewHolder, bean: FileInForBean?) {
        val tvName = holder.getView<TextView>(R.id.item_files_list3_name)
        tvName.text = bean?.name
        if (activity.isSelectMode() || activity.isMultiSelect()) {
            tvName.isSelected = false
        } else {
            tvName.isSelected = true
        }
        holder.setText(R.id.item_files_list3_laizi, "来自：" + bean?.origin)

        val checkBox = holder.getView<CheckBox>(R.id.item_files_list3_check)
        LogUtils.d("进来了1：" + activity.isMultiSelect() + ":" + activity.isSelectMode())
        if (activity.isSelectMode() || activity.isMultiSelect()) {
            LogUtils.d("进来了：" + activity.isMultiSelect() + ":" + activity.isSelectMode())
            checkBox.visibility = View.VISIBLE
            // The bean's isCheck drives the box. The listener attached further down is the only
            // code in this binder that writes the state back to the bean.
            checkBox.isChecked = bean?.isCheck!!
        }

        // 时间
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm")
        // bean.time is forced non-null. A null bean or time throws here, after the name and source
        // are set but before the time and size.
        val timeStr = TimeUtils.millis2String(bean?.time!!, format)
        holder.setText(R.id.item_files_list3_time, timeStr)

        // 大小
        holder.setText(R.id.item_files_list3_size, FileUtils.formatFileSize(bean?.size!!))

        // Uses the same icon order as bindRow: password flag, image extension, video extension,
        // then the generic type icon. Here both sides are uppercased with the default locale
        // before the substring test.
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
            // Video thumbnails are built on the TaskExecutor pool so binding does not block on
            // decoding.
            TaskExecutor.getInstance().execute(ThumbnailLoadTask(bean, imageView, activity))
        } else {
            ImageLoader.load(
                FileTypeManager.getInstance().getFileIcon(activity, FileUtils.getFileType(bean?.path), 1),
                imageView,
                R.drawable.weizhi
            )
        }

        // handleCheckChange receives the whole adapter list. It scans the list for the last ticked
        // bean when a second pick under App.batchProcess 0 has to open the batch dialog.
        checkBox?.setOnCheckedChangeListener { button, isChecked ->
            handleCheckChange(bean, activity, checkBox, list, tvName, button, isChecked)
        }

        // The row click passes the same list and views to the companion handleItemClick. That
        // method updates the bean, the box and the name's selected flag together.
        holder.itemView.setOnClickListener { view ->
            handleItemClick(bean, activity, list, tvName, checkBox, view)
        }
    }

    /**
     * Returning the position gives every row its own view type. RecyclerView's pool then hands a
     * recycled holder only to a row reporting the same type value, so holders are not shared
     * between positions.
     */
    override fun getItemViewType(position: Int): Int {
        return position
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
        // Reached from the tile box in convertTile. The steps run in this order: ignore changes
        // that are not presses; on a tick apply the size gates and count limits, each of which
        // unticks the box and returns; finally store isChecked and refresh the count.
        LogUtils.d("进来了")
        // 如果不是按钮主动触发的操作，则不进行处理
        if (!buttonView.isPressed) {
            // Returning here keeps programmatic changes from being treated as a user choice. These
            // include the sync done during a bind and the box being set by a tile tap.
            return
        }

        // An untick skips every gate and goes straight to storing false, so a file can always be
        // removed from the selection.
        if (isChecked) {
            // 检查文件大小是否超过限制
            if (FileSizeUtil.getFileSize(fileBean?.path) > 100*1024*1024
                && activity.pageTitle != "文档阅读"
                && activity.pageTitle != "ZIP压缩"
                && activity.pageTitle != "解压文件"
                && activity.pageTitle != "图片压缩"
                && activity.pageTitle != "视频压缩"
            ) {
                // 100*1024*1024 is 104,857,600 bytes. A file of 104,857,601 bytes is refused on
                // any page whose title is not one of the five listed. The box is reset before the
                // dialog so the view matches the bean, which has not been changed.
                checkbox!!.isChecked = false
                activity.showHintDialog(
                    "您的文件大小已超过100M," + "<br />" + "请选择其他文件。",
                    null, null
                )
                return
            }

            // 检查会员的文件大小限制
            if (App.isVip == "1"
                && FileSizeUtil.getFileSize(fileBean?.path) > App.fileMaxSize * 1024 * 1024
                && activity.pageTitle != "文档阅读"
                && activity.pageTitle != "ZIP压缩"
                && activity.pageTitle != "解压文件"
                && activity.pageTitle != "图片压缩"
                && activity.pageTitle != "视频压缩"
            ) {
                // This second gate applies only when App.isVip is "1". With App.fileMaxSize 10 the
                // cap is 10,485,760 bytes, so a 12 MB file (12,582,912 bytes) is refused here even
                // though it passed the 100 MB gate.
                checkbox!!.isChecked = false
                activity.showFileSizeDialog(FileSizeUtil.getFileSize(fileBean?.path))
                return
            }


            // 获取当前已选择的文件数量
            val selectCount = activity.selectedCount
            // 处理多选模式下的选择限制
            if (activity.isMultiSelect()) {
                // With App.batchProcess == 0 on any page other than ZIP压缩, App.isVip == "1" allows only one
                // selected file, and otherwise maxSelectCount caps the batch. All other cases use
                // the remainingCount, same-name and maxSelectCount checks below.
                if (App.batchProcess == 0 && activity.pageTitle != "ZIP压缩") {
                    // selectCount was read before this file is stored, so it counts only earlier
                    // picks. When App.isVip is "1" and one file is already ticked, the second is
                    // refused here.
                    if (selectCount > 0 && App.isVip == "1") {
                        checkbox!!.isChecked = false
                        ToastUtil.showLong("您好，您开通的会员暂不支持批量转换功能。")
                        return
                    }
                    else if (selectCount >= activity.maxSelectCount) {
                        checkbox!!.isChecked = false
                        // The count before adding is compared with >=. With maxSelectCount 5, the
                        // first five ticks are accepted and the sixth is refused.
                        ToastUtil.show("最多可以选择" + activity.maxSelectCount + "份文件!") //根据项目数量限制选择
                        return
                    }
                } else {
                    // Reached when App.batchProcess is non-zero or the page is ZIP压缩, whatever
                    // batchProcess is.
                    if (activity.isMultiSelect()) {
                        // The remainingCount checks run only when App.fileLimitNum is non-zero.
                        // With 0, the batch is bounded only by the same-name rule and
                        // maxSelectCount.
                        if (App.fileLimitNum != 0) {
                            if (activity.remainingCount == -1) {
                                checkbox!!.isChecked = false
                                // -1 marks member information that could not be read. It is reset
                                // to 0 so the next tap moves on to the remainingCount comparison
                                // instead of showing this toast again.
                                activity.remainingCount = 0
                                ToastUtil.show("获取会员信息失败,请重试!")
                                return
                            }
                            // With remainingCount 2 and two files already ticked, the third is
                            // refused and showCountLimitDialog is given 2.
                            if (selectCount >= activity.remainingCount) {
                                checkbox!!.isChecked = false
                                activity.showCountLimitDialog(activity.remainingCount) //根据项目数量限制选择
                                return
                            }
                        }

                        // 检查是否有同名文件
                        if (activity.hasSameNameFile(fileBean?.name!!) && activity.pageTitle == "ZIP压缩") {
                            // Same-name picks are refused only on the ZIP压缩 page. hasSameNameFile
                            // is asked with the candidate's name, which is forced non-null.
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
                // isgundong is set only on an accepted tick. An untick leaves it as it was.
                fileBean.isgundong = true
            }
        }

        // 更新文件选中状态
        if (fileBean != null) {
            // The bean is written only after all the gates, so a refused tick never reaches it.
            // updateSelectionUi then receives the activity's selectedCount, read after this write.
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
            // Reached from a convertTile tap. The same two size gates run first, even in the
            // select modes and even when the tap would untick. dismissLoading runs before each
            // dialog.
            activity.dismissLoading()
            activity.showHintDialog(
                "您的文件大小已超过100M," + "<br />" + "请选择其他文件。",
                null, null
            )
            return
        }
        if (App.isVip == "1"
            && FileSizeUtil.getFileSize(fileBean?.path) > App.fileMaxSize * 1024 * 1024
            && activity.pageTitle != "文档阅读"
            && activity.pageTitle != "ZIP压缩"
            && activity.pageTitle != "解压文件"
            && activity.pageTitle != "图片压缩"
            && activity.pageTitle != "视频压缩"
        ) {
            // Unlike handleCheckChanged, there is no box to reset here, because the tap has not
            // changed the box or the bean yet.
            activity.dismissLoading()
            activity.showFileSizeDialog(FileSizeUtil.getFileSize(fileBean?.path))
            return
        }

        // 如果是选择模式或多选模式
        if (activity.isSelectMode() || activity.isMultiSelect()) {
            // 如果是选中状态变为非选中状态，则直接处理
            if (fileBean?.isCheck!!) {
                // 切换选中状态
                if (fileBean != null) {
                    // An already ticked file is unticked without any limit check, and the method
                    // returns before reaching the count rules.
                    fileBean.isCheck = !fileBean.isCheck
                }
                // Setting the box fires its change listener, which acts only when the box itself
                // is pressed. The bean was flipped just above, so the box and the bean agree.
                checkbox!!.isChecked = fileBean?.isCheck!!
                // 更新底部选中数量显示
                activity.updateSelectionUi(activity.selectedCount)
                return
            }

            // 获取当前已选择的文件数量
            val selectCount = activity.selectedCount

            // 处理多选模式下的选择限制
            if (activity.isMultiSelect()) {
                // Uses the same limit tree as handleCheckChanged. A refusal only shows a message,
                // because the box was never ticked and nothing needs resetting.
                if (App.batchProcess == 0 && activity.pageTitle != "ZIP压缩") {
                    if (selectCount > 0 && App.isVip == "1") {
                        ToastUtil.showLong("您好，您开通的会员暂不支持批量转换功能。")
                        return
                    }
                    else if (selectCount >= activity.maxSelectCount) {
                        ToastUtil.show("最多可以选择" + activity.maxSelectCount + "份文件!") //根据项目数量限制选择
                        return
                    }
                } else {
                    if (activity.isMultiSelect()) {
                        if (App.fileLimitNum != 0) {
                            if (activity.remainingCount == -1) {
                                activity.remainingCount = 0
                                ToastUtil.show("获取会员信息失败,请重试!")
                                return
                            }
                            // The count before this file is compared, so remainingCount 1 allows
                            // exactly one file and refuses the second.
                            if (selectCount >= activity.remainingCount) {
                                activity.showCountLimitDialog(activity.remainingCount) //根据项目数量限制选择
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
                // The tick is made by flipping isCheck. On this path the flag is false, because
                // ticked files returned earlier.
                fileBean.isCheck = !fileBean.isCheck
            }
            // The box is set from the bean after the flip. selectedCount is then read and passed
            // to updateSelectionUi.
            checkbox!!.isChecked = fileBean?.isCheck!!
            // 更新底部选中数量显示
            activity.updateSelectionUi(activity.selectedCount)
            // Returning keeps a select-mode tap from also opening the file in the code below.
            return
        }

        // 如果是结果模式，则直接选择文件并结束Activity
        if (activity.isPickMode) {
            // Pick mode. prepareFile runs first and may throw; if it does, nothing is started or
            // returned and the list stays open. Otherwise the file goes to PdfMergeActivity in
            // merge mode, or back to the caller as RESULT_OK, and the list finishes either way.
            try {
                // 准备文件并设置结果返回
                FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                // 根据合并模式决定是否直接返回结果或启动合并页面
                if (activity.isMergeMode) {
                    // 启动PDF合并页面
                    val intent = Intent(activity, PdfMergeActivity::class.java)
                    // The merge screen gets operationType, pageTitle and the raw path with an
                    // empty pwd, not the JSON bean that the tool screens receive.
                    intent.putExtra("type", activity.operationType)
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("path",fileBean.path)
                    intent.putExtra("pwd","")
                    activity.startActivity(intent)
                } else {
                    // 直接返回结果
                    val intent = Intent()
                    intent.putExtra("path",fileBean.path)
                    intent.putExtra("pwd","")
                    // setResult is called before finish, so path and the empty pwd are delivered
                    // to the starting activity when this one closes.
                    activity.setResult(Activity.RESULT_OK, intent)
                }
                activity.dismissLoading()
                activity.finish()
            } catch (e: Exception) {
                // Only a message containing "password" opens the password dialog for this bean.
                // Any other failure just hides the loading view, including a null message, which
                // toString turns into "null".
                activity.dismissLoading()
                // 处理PDF加密情况
                if (e.message.toString().contains("password")) {
                    activity.showPasswordDialog(fileBean!!)
                }
            }
        }else {
            // activity.operationType selects the target screen. Each branch hides the loading indicator and
            // then finishes this list, except pdfdecode and the 解压文件 page.
            if (activity.operationType == "fileread") {
                // 处理文档阅读
                val extension = FileUtils.getFileType(fileBean?.path)
                // The PDF test is a substring check on the uppercased type. A type containing PDF
                // takes the prepareFile route; other types open directly in the reader without it.
                if (extension.uppercase(Locale.getDefault()).contains("PDF")) {
                    try {
                        // 准备PDF文件并启动阅读页面
                        FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                        // The reader gets the path, an empty password and the page title, not the
                        // JSON bean.
                        val intent = Intent(activity, TbsWebviewActivity::class.java)
                        intent.putExtra("path",fileBean.path)
                        intent.putExtra("password", "")
                        intent.putExtra("title", activity.pageTitle)
                        activity.startActivity(intent)
                        activity.dismissLoading()
                        activity.finish()
                    } catch (e: Exception) {
                        activity.dismissLoading()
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
                    activity.dismissLoading()
                    activity.finish()
                }
            } else if (activity.operationType == "pdftoimage" || activity.operationType == "pdfgetimage" || activity.operationType == "pdfrotate") {
                // pdftoimage, pdfgetimage and pdfrotate share PdfToImageActivity. The screen gets
                // the operation through the type extra.
                try {
                    // 准备文件并启动对应功能页面
                    FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                    val intent = Intent(activity, PdfToImageActivity::class.java)
                    // The bean is serialised with Gson under data after prepareFile has run, so
                    // any fields prepareFile changed on the bean go with it.
                    intent.putExtra("data", Gson().toJson(fileBean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.dismissLoading()
                    // 处理PDF加密情况
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(fileBean!!)
                    }
                }
            } else if (activity.operationType == "wordtoimage" || activity.operationType == "ppttoimage" || activity.operationType == "exceltoimage") {
                // 启动转图片页面
                val intent = Intent(activity, PdfToImageActivity::class.java)
                // The Office-to-image types go to the same screen as the PDF ones but without
                // prepareFile, so no password handling happens on this route.
                intent.putExtra("data", Gson().toJson(fileBean))
                intent.putExtra("password", "")
                intent.putExtra("type", activity.operationType)
                intent.putExtra("title", activity.pageTitle)
                activity.startActivity(intent)
                activity.dismissLoading()
                activity.finish()
            } else if (activity.operationType == "pdfsign") {
                try {
                    // 准备PDF文件并启动签名页面
                    FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                    val intent = Intent(activity, PdfSignActivity::class.java)
                    intent.putExtra("data", Gson().toJson(fileBean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.dismissLoading()
                    // 处理PDF加密情况
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(fileBean!!)
                    }
                }
            } else if (activity.operationType == "pdfcompress") {
                try {
                    // 准备PDF文件并启动压缩页面
                    FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                    val intent = Intent(activity, PdfCompressActivity::class.java)
                    intent.putExtra("data", Gson().toJson(fileBean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.dismissLoading()
                    // 处理PDF加密情况
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(fileBean!!)
                    } else {
                        // In this method pdfcompress is the only route that reports a failure
                        // other than a password, with a parse-error toast.
                        ToastUtil.show("解析pdf文件失败!")
                    }
                }
            } else if (activity.operationType == "videocompress" || activity.operationType == "wordcompress" || activity.operationType == "pptcompress") {
                // 启动压缩页面
                val intent = Intent(activity, PdfCompressActivity::class.java)
                // These compress types use PdfCompressActivity without prepareFile, so they cannot
                // fail before the screen starts.
                intent.putExtra("data", Gson().toJson(fileBean))
                intent.putExtra("password", "")
                intent.putExtra("type", activity.operationType)
                intent.putExtra("title", activity.pageTitle)
                activity.startActivity(intent)
                activity.dismissLoading()
                activity.finish()
            } else if (activity.operationType == "pdfsplit") {
                try {
                    // 检查PDF文件页数是否可拆分
                    if (fileBean?.number!! < 2 && fileBean?.number!! > -1) {
                        ToastUtil.show("文档页数少于2页,不能进行拆分！")
                        return
                    }

                    // 准备PDF文件并启动拆分页面
                    FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                    if (fileBean.number < 2 && fileBean.number > -1) {
                        ToastUtil.show("文档页数少于2页,不能进行拆分！")
                        return
                    }
                    val intent = Intent(activity, PdfSplitActivity::class.java)
                    intent.putExtra("data", Gson().toJson(fileBean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.dismissLoading()
                    // 处理PDF加密情况
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(fileBean!!)
                    }
                }
            } else if (activity.operationType == "pdfdecode") {
                try {
                    // 准备PDF文件并执行解密操作
                    FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                    activity.dismissLoading()
                    // startDecode runs on this screen, so the list stays open and no new activity
                    // starts.
                    activity.startDecode()
                } catch (e: Exception) {
                    activity.dismissLoading()
                    // 处理PDF加密情况
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(fileBean!!)
                    }
                }
            } else if (activity.operationType == "cadtoimage" || activity.operationType == "cadversion") {
                // 启动CAD转图像页面
                val intent = Intent(activity, CadToImageActivity::class.java)
                // The CAD routes skip prepareFile and send the JSON bean, with title and type, to
                // CadToImageActivity.
                intent.putExtra("data", Gson().toJson(fileBean))
                intent.putExtra("password", "")
                intent.putExtra("title", activity.pageTitle)
                intent.putExtra("type", activity.operationType)
                activity.startActivity(intent)
                activity.dismissLoading()
                activity.finish()
            } else if (activity.operationType == "filepack") {
                // 启动文件压缩页面
                val intent = Intent(activity, ZipFileActivity::class.java)
                // filepack sends a one-element list, so data holds a JSON array of one bean rather
                // than the single object the other screens get.
                intent.putExtra("data", Gson().toJson(listOf(fileBean)))
                intent.putExtra("title", activity.pageTitle)
                intent.putExtra("type", activity.operationType)
                activity.startActivity(intent)
                activity.dismissLoading()
                activity.finish()
            } else {
                // 获取文件扩展名
                val extension = FileUtils.getFileType(fileBean?.path)
                // Any other operationType goes to PdfToWordActivity. Only PDF types go through
                // prepareFile and its password handling first.
                if (extension.uppercase(Locale.getDefault()).contains("PDF")) {
                    try {
                        // 准备PDF文件并启动转换页面
                        FileListActivity.prepareFile(activity,fileBean?.path ,"",fileBean!!)

                        val intent = Intent(activity, PdfToWordActivity::class.java)
                        intent.putExtra("data", Gson().toJson(fileBean))
                        intent.putExtra("password", "")
                        intent.putExtra("title", activity.pageTitle)
                        intent.putExtra("type", activity.operationType)
                        activity.startActivity(intent)
                        activity.dismissLoading()
                        activity.finish()
                    } catch (e: Exception) {
                        activity.dismissLoading()
                        // 处理PDF加密情况
                        if (e.message.toString().contains("password")) {
                            activity.showPasswordDialog(fileBean!!)
                        }
                    }
                } else {
                    // 检查不支持解压的文件类型
                    if (activity.pageTitle == "解压文件"
                        && FileTypeManager.getInstance().isUnzipUnsupported(FileUtils.getFileType(fileBean?.path))
                    ) {
                        // On the 解压文件 page, a type that isUnzipUnsupported reports is stopped here
                        // with a toast, before any screen starts.
                        ToastUtil.show("该文件不支持解压!")
                        return
                    }

                    // 非PDF文件直接启动转换页面
                    val intent = Intent(activity, PdfToWordActivity::class.java)
                    intent.putExtra("data", Gson().toJson(fileBean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    // The 解压文件 page keeps the list open after starting PdfToWordActivity, so going
                    // back from that screen returns to this list.
                    if (activity.pageTitle != "解压文件") {
                        activity.finish()
                    }
                }
            }
        }
    }

    /**
     * The companion functions take the activity, views and bean as parameters instead of using the
     * adapter's fields. All their state is therefore read from or written to those arguments and
     * App.
     */
    companion object {
        fun onCheckChanged(
            activity: FileListActivity,
            cb: CompoundButton,
            isChecked: Boolean,
            bean: FileInForBean?,
            cbSelect: CheckBox?,
            tvName: TextView?
        ) {
            // Reached from bindRow's box. Besides the gates shared with the other handlers, it
            // refuses a second file for a normal member on PPT压缩 in both batch branches, and marks
            // tvName as selected on an accepted tick.
            LogUtils.d("进来了1")
            if (cb.isPressed) {
                if (isChecked) {

                    //超过100M且不属于以下功能时不可选
                    if (FileSizeUtil.getFileSize(bean?.path) > 100 * 1024 * 1024) {
                        if (activity.getPageTitle() != "文档阅读" &&
                            activity.getPageTitle() != "ZIP压缩" && activity.getPageTitle() != "解压文件" &&
                            activity.getPageTitle() != "图片压缩" && activity.getPageTitle() != "视频压缩"
                        ) {
                            cbSelect?.isChecked = false
                            activity.showHintDialog(
                                "您的文件大小已超过100M,<br />请选择其他文件。",
                                null, null
                            )
                            return
                        }
                    }
                    // The tighter cap for member type "1" is in megabytes. For example,
                    // App.fileMaxSize = 20 gives 20,971,520 bytes. The same five titles are exempt.
                    if (App.isVip == "1" && FileSizeUtil.getFileSize(bean?.path) > App.fileMaxSize * 1024 * 1024) {
                        if (activity.getPageTitle() != "文档阅读" &&
                            activity.getPageTitle() != "ZIP压缩" && activity.getPageTitle() != "解压文件" &&
                            activity.getPageTitle() != "图片压缩" && activity.getPageTitle() != "视频压缩"
                        ) {
                            cbSelect?.isChecked = false
                            activity.showFileSizeDialog(
                                FileSizeUtil.getFileSize(bean?.path)
                            )
                            return
                        }
                    }
                    // count is the number of files already selected, read before this tick is
                    // stored.
                    val count: Int = activity.getSelectedCount()
                    if (activity.isMultiSelect()) {
                        if (App.batchProcess == 0 && activity.getPageTitle() != "ZIP压缩") {
                            if (count > 0 && App.isVip == "1") {
                                cbSelect?.isChecked = false
                                ToastUtil.showLong("您好，您开通的会员暂不支持批量转换功能。")
                                return
                            }
                            // A normal member on PPT压缩 may pick only the first file. With count 0
                            // the rule passes; with count 1 it refuses and unticks the box.
                            if (MemberUtil.isNormalMember() && activity.getPageTitle() == "PPT压缩" && count > 0) {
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
                            if (App.fileLimitNum != 0) {
                                if (activity.getRemainingCount() == -1) {
                                    cbSelect?.isChecked = false
                                    activity.setRemainingCount(0)
                                    ToastUtil.show("获取会员信息失败,请重试!")
                                    return
                                }
                                // Rejects as soon as the count reaches the limit, as onItemClick does.
                                if (count >= activity.getRemainingCount()) {
                                    cbSelect?.isChecked = false
                                    activity.showCountLimitDialog(activity.getRemainingCount())
                                    return
                                }
                            }
                            if (MemberUtil.isNormalMember() && activity.getPageTitle() == "PPT压缩" && count > 0) {
                                cbSelect?.isChecked = false
                                ToastUtil.show("普通会员不支持批量转换")
                                return
                            }
                            if (activity.hasSameNameFile(bean?.name!!) && activity.getPageTitle() == "ZIP压缩") {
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
                    // tvName is marked as selected only on an accepted tick. An untick leaves it
                    // as the bind set it.
                    tvName?.isSelected = true
                    bean?.setIsgundong(true)
                }
                // isChecked is stored for both ticks and unticks. Only accepted ticks and all
                // unticks get this far.
                bean?.setCheck(isChecked)
                activity.updateSelectionUi(activity.getSelectedCount())
            }
        }

        /**
         * Handles a row tap from bindRow. The size gates run first. Outside the select modes the
         * file is opened by pick mode or by the when below. Inside the select modes the bean is
         * flipped under the same limits as onCheckChanged, and refusals are shown only as
         * messages.
         */
        fun onItemClick(
            activity: FileListActivity, bean: FileInForBean?,
            cbSelect: CheckBox?, tvName: TextView?
        ) {
            if (FileSizeUtil.getFileSize(bean?.path) > 100 * 1024 * 1024) {
                if (activity.getPageTitle() != "文档阅读" &&
                    activity.getPageTitle() != "ZIP压缩" && activity.getPageTitle() != "解压文件" &&
                    activity.getPageTitle() != "图片压缩" && activity.getPageTitle() != "视频压缩"
                ) {
                    activity.dismissLoading()
                    activity.showHintDialog(
                        "您的文件大小已超过100M,<br />请选择其他文件。",
                        null, null
                    )
                    return
                }
            }
            if (App.isVip == "1" && FileSizeUtil.getFileSize(bean?.path) > App.fileMaxSize * 1024 * 1024) {
                if (activity.getPageTitle() != "文档阅读" &&
                    activity.getPageTitle() != "ZIP压缩" && activity.getPageTitle() != "解压文件" &&
                    activity.getPageTitle() != "图片压缩" && activity.getPageTitle() != "视频压缩"
                ) {
                    activity.dismissLoading()
                    activity.showFileSizeDialog(
                        FileSizeUtil.getFileSize(bean?.path)
                    )
                    return
                }
            }
            // When both flags are false, the file is opened. When either is true, the tap goes to
            // the toggle branch at the end.
            if (!activity.isSelectMode() && !activity.isMultiSelect()) {
                // 非多选模式，直接打开文件
                if (activity.isPickMode()) {
                    // Pick mode returns before the when, so operationType plays no part for picked
                    // files.
                    try {
                        FileListActivity.prepareFile(activity, bean?.path, "", bean)
                        if (activity.isMergeMode()) {
                            // 合并模式，跳转到合并页面
                            val mergeIntent = Intent(activity, PdfMergeActivity::class.java)
                            mergeIntent.putExtra("type", activity.getOperationType())
                            mergeIntent.putExtra("title", activity.getPageTitle())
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

                        activity.dismissLoading()
                        activity.finish()
                    } catch (e: Exception) {
                        activity.dismissLoading()
                        if (e.message.toString().contains("password")) {
                            activity.showPasswordDialog(bean)
                        }
                    }
                    return
                }

                // 根据操作类型处理文件打开
                when {

                    // The when tests operationType from top to bottom and the first matching
                    // string wins. else covers every value not listed, sending it to
                    // PdfToWordActivity.
                    activity.getOperationType() == "fileread" -> {
                        if (FileUtils.getFileType(bean?.path).uppercase().contains("PDF")) {
                            try {
                                FileListActivity.prepareFile(activity, bean?.path, "", bean)
                                val browserIntent = Intent(activity, TbsWebviewActivity::class.java)
                                browserIntent.putExtra("path", bean?.path)
                                browserIntent.putExtra("password", "")
                                browserIntent.putExtra("title", activity.getPageTitle())
                                activity.startActivity(browserIntent)
                                activity.dismissLoading()
                                activity.finish()
                            } catch (e: Exception) {
                                activity.dismissLoading()
                                if (e.message.toString().contains("password")) {
                                    activity.showPasswordDialog(bean)
                                }
                            }
                        } else {
                            val browserIntent = Intent(activity, TbsWebviewActivity::class.java)
                            browserIntent.putExtra("path", bean?.path)
                            browserIntent.putExtra("password", "")
                            browserIntent.putExtra("title", activity.getPageTitle())
                            activity.startActivity(browserIntent)
                            activity.dismissLoading()
                            activity.finish()
                        }
                    }

                    activity.getOperationType() == "pdftoimage" ||
                            activity.getOperationType() == "pdfgetimage" ||
                            activity.getOperationType() == "pdfrotate" -> {
                        try {
                            FileListActivity.prepareFile(activity, bean?.path, "", bean)
                            val imageIntent = Intent(activity, PdfToImageActivity::class.java)
                            imageIntent.putExtra("data", Gson().toJson(bean))
                            imageIntent.putExtra("password", "")
                            imageIntent.putExtra("title", activity.getPageTitle())
                            imageIntent.putExtra("type", activity.getOperationType())
                            activity.startActivity(imageIntent)
                            activity.dismissLoading()
                            activity.finish()
                        } catch (e: Exception) {
                            activity.dismissLoading()
                            if (e.message.toString().contains("password")) {
                                activity.showPasswordDialog(bean)
                            }
                        }
                    }

                    activity.getOperationType() == "wordtoimage" ||
                            activity.getOperationType() == "ppttoimage" ||
                            activity.getOperationType() == "exceltoimage" -> {
                        val imageIntent = Intent(activity, PdfToImageActivity::class.java)
                        imageIntent.putExtra("data", Gson().toJson(bean))
                        imageIntent.putExtra("password", "")
                        imageIntent.putExtra("type", activity.getOperationType())
                        imageIntent.putExtra("title", activity.getPageTitle())
                        activity.startActivity(imageIntent)
                        activity.dismissLoading()
                        activity.finish()
                    }

                    activity.getOperationType() == "pdfsign" -> {
                        try {
                            FileListActivity.prepareFile(activity, bean?.path, "", bean)
                            // 签署文件
                            val signIntent = Intent(activity, PdfSignActivity::class.java)
                            signIntent.putExtra("data", Gson().toJson(bean))
                            signIntent.putExtra("password", "")
                            signIntent.putExtra("title", activity.getPageTitle())
                            signIntent.putExtra("type", activity.getOperationType())
                            activity.startActivity(signIntent)
                            activity.dismissLoading()
                            activity.finish()
                        } catch (e: Exception) {
                            activity.dismissLoading()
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
                            compressIntent.putExtra("title", activity.getPageTitle())
                            compressIntent.putExtra("type", activity.getOperationType())
                            activity.startActivity(compressIntent)
                            activity.dismissLoading()
                            activity.finish()
                        } catch (e: Exception) {
                            activity.dismissLoading()
                            if (e.message.toString().contains("password")) {
                                activity.showPasswordDialog(bean)
                            } else {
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
                        compressIntent.putExtra("title", activity.getPageTitle())
                        activity.startActivity(compressIntent)
                        activity.dismissLoading()
                        activity.finish()
                    }

                    activity.getOperationType() == "pdfsplit" -> {
                        try {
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
                            splitIntent.putExtra("title", activity.getPageTitle())
                            splitIntent.putExtra("type", activity.getOperationType())
                            activity.startActivity(splitIntent)
                            activity.dismissLoading()
                            activity.finish()
                        } catch (e: Exception) {
                            activity.dismissLoading()
                            if (e.message.toString().contains("password")) {
                                activity.showPasswordDialog(bean)
                            }
                        }
                    }

                    activity.getOperationType() == "pdfdecode" -> {
                        try {
                            FileListActivity.prepareFile(activity, bean?.path, "", bean)
                            activity.dismissLoading()
                            activity.startDecode()
                        } catch (e: Exception) {
                            activity.dismissLoading()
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
                        cadIntent.putExtra("title", activity.getPageTitle())
                        cadIntent.putExtra("type", activity.getOperationType())
                        activity.startActivity(cadIntent)
                        activity.dismissLoading()
                        activity.finish()
                    }

                    activity.getOperationType() == "filepack" -> {
                        val packIntent = Intent(activity, ZipFileActivity::class.java)
                        packIntent.putExtra("data", Gson().toJson(listOf(bean)))
                        packIntent.putExtra("title", activity.getPageTitle())
                        packIntent.putExtra("type", activity.getOperationType())
                        activity.startActivity(packIntent)
                        activity.dismissLoading()
                        activity.finish()
                    }

                    else -> {
                        if (FileUtils.getFileType(bean?.path).uppercase().contains("PDF")) {
                            try {
                                FileListActivity.prepareFile(activity, bean?.path, "", bean)
                                val wordIntent = Intent(activity, PdfToWordActivity::class.java)
                                wordIntent.putExtra("data", Gson().toJson(bean))
                                wordIntent.putExtra("password", "")
                                wordIntent.putExtra("title", activity.getPageTitle())
                                wordIntent.putExtra("type", activity.getOperationType())
                                activity.startActivity(wordIntent)
                                activity.dismissLoading()
                                activity.finish()
                            } catch (e: Exception) {
                                activity.dismissLoading()
                                if (e.message.toString().contains("password")) {
                                    activity.showPasswordDialog(bean)
                                }
                            }
                        } else {
                            if (activity.getPageTitle() == "解压文件" &&
                                FileTypeManager.getInstance().isUnzipUnsupported(
                                    FileUtils.getFileType(bean?.path)
                                )
                            ) {
                                ToastUtil.show("该文件不支持解压!")
                                return
                            }
                            val wordIntent = Intent(activity, PdfToWordActivity::class.java)
                            wordIntent.putExtra("data", Gson().toJson(bean))
                            wordIntent.putExtra("password", "")
                            wordIntent.putExtra("title", activity.getPageTitle())
                            wordIntent.putExtra("type", activity.getOperationType())
                            activity.startActivity(wordIntent)
                            activity.dismissLoading()
                            if (activity.getPageTitle() != "解压文件") {
                                activity.finish()
                            }
                        }
                    }
                }
            } else {
                // 多选模式，切换选中状态
                if (!bean?.isCheck()!!) {
                    // Only a pick of an unticked file is limited. A ticked file falls straight
                    // through to the flip and is unticked freely.
                    val count: Int = activity.getSelectedCount()
                    if (activity.isMultiSelect()) {
                        if (App.batchProcess == 0 && activity.getPageTitle() != "ZIP压缩") {
                            if (count > 0 && App.isVip == "1") {
                                ToastUtil.showLong("您好，您开通的会员暂不支持批量转换功能。")
                                return
                            }
                            if (MemberUtil.isNormalMember() && activity.getPageTitle() == "PPT压缩" && count > 0) {
                                ToastUtil.show("普通会员不支持批量转换")
                                return
                            }
                            // With maxSelectCount 1, any pick while one file is already ticked is
                            // refused here.
                            if (count >= activity.getMaxSelectCount()) {
                                ToastUtil.show("最多可以选择" + activity.getMaxSelectCount() + "份文件!")
                                return
                            }
                        } else if (activity.isMultiSelect()) {
                            if (App.fileLimitNum != 0) {
                                if (activity.getRemainingCount() == -1) {
                                    activity.setRemainingCount(0)
                                    ToastUtil.show("获取会员信息失败,请重试!")
                                    return
                                }
                                if (count >= activity.getRemainingCount()) {
                                    activity.showCountLimitDialog(activity.getRemainingCount())
                                    return
                                }
                            }
                            if (MemberUtil.isNormalMember() && activity.getPageTitle() == "PPT压缩" && count > 0) {
                                ToastUtil.show("普通会员不支持批量转换")
                                return
                            }
                            if (activity.hasSameNameFile(bean?.name!!) && activity.getPageTitle() == "ZIP压缩") {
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
                if (bean != null) {
                    // The flip runs for both ticks and unticks, once the limits above have passed.
                    bean.setCheck(!bean.isCheck()!!)
                }
                // The box is set from the bean. The listener this fires only acts on pressed
                // changes, so the bean is not written twice.
                cbSelect!!.isChecked = bean?.isCheck()!!
                activity.updateSelectionUi(activity.getSelectedCount())
            }
        }


        fun onCheckChanged(bean: FileInForBean?, activity: FileListActivity, checkBox: CheckBox?, button: CompoundButton, isChecked: Boolean) {
            // Reached from bindTile's box. fileSize is read once and used for both caps, while the
            // dialog call reads the size again for its message.
            LogUtils.d("进来了2")
            if (button.isPressed) {
                if (isChecked) {
                    // Files over 100 MB are only allowed for reading and compression tools
                    val fileSize = FileSizeUtil.getFileSize(bean?.path)
                    if (fileSize > 100 * 1024 * 1024) {
                        if (activity.pageTitle != "文档阅读" && activity.pageTitle != "ZIP压缩" && activity.pageTitle != "解压文件" && activity.pageTitle != "图片压缩" && activity.pageTitle != "视频压缩") {
                            checkBox!!.isChecked = false
                            activity.showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                            return
                        }
                    }
                    // The second limit is App.fileMaxSize megabytes and applies only while App.isVip is "1". The
                    // same exempt pages skip it.
                    if (App.isVip == "1") {
                        if (fileSize > App.fileMaxSize * 1024 * 1024) {
                            if (activity.pageTitle != "文档阅读" && activity.pageTitle != "ZIP压缩" && activity.pageTitle != "解压文件" && activity.pageTitle != "图片压缩" && activity.pageTitle != "视频压缩") {
                                checkBox!!.isChecked = false
                                activity.showFileSizeDialog(FileSizeUtil.getFileSize(bean?.path))
                                return
                            }
                        }
                    }
                    val now: Int = activity.getSelectedCount()
                    if (activity.isMultiSelect()) {
                        // On this branch, when App.isVip is "1", only the first file can be selected.
                        // Any later one is refused before the count limit is checked.
                        if (App.batchProcess == 0 && activity.pageTitle != "ZIP压缩") {
                            if (now > 0 && App.isVip == "1") {
                                checkBox!!.isChecked = false
                                ToastUtil.show("您好，您开通的会员暂不支持批量转换功能。")
                                return
                            }
                            if (now >= activity.maxSelectCount) {
                                checkBox!!.isChecked = false
                                ToastUtil.show("最多可以选择" + activity.maxSelectCount + "份文件!")
                                return
                            }
                        } else if (activity.isMultiSelect()) {
                            if (App.fileLimitNum != 0) {
                                if (activity.remainingCount == -1) {
                                    checkBox!!.isChecked = false
                                    activity.remainingCount = 0
                                    ToastUtil.show("获取会员信息失败,请重试!")
                                    return
                                }
                                // A file is accepted while the count before adding is below
                                // remainingCount. With remainingCount 3, the fourth file is refused.
                                if (now >= activity.remainingCount) {
                                    checkBox!!.isChecked = false
                                    activity.showCountLimitDialog(activity.remainingCount)
                                    return
                                }
                            }
                            // Here the PPT压缩 rule has no count condition, so in this branch a
                            // normal member cannot tick even a first file on that page.
                            if (MemberUtil.isNormalMember() && activity.pageTitle == "PPT压缩") {
                                checkBox!!.isChecked = false
                                ToastUtil.show("普通会员不支持批量转换")
                                return
                            }
                            if (activity.hasSameNameFile(bean?.getName()!!) && activity.pageTitle == "ZIP压缩") {
                                checkBox!!.isChecked = false
                                ToastUtil.show("你好，暂不支持同名文件多选~")
                                return
                            }
                            if (now >= activity.maxSelectCount) {
                                checkBox!!.isChecked = false
                                ToastUtil.show("最多可以选择" + activity.maxSelectCount + "份文件!")
                                return
                            }
                        }
                    }
                    bean?.setIsgundong(true)
                }
                bean?.setCheck(isChecked)
                activity.updateSelectionUi(activity.getSelectedCount())
            }
        }

        /**
         * Handles a tile tap from bindTile. fileSize is read once for both caps. In the select
         * modes an unticked file is checked against the limits before the flip. Outside them the
         * file is routed by operationType as in the private handleItemClick, but a non-password
         * failure on pdfcompress shows no toast.
         */
        fun openFile(bean: FileInForBean?, activity: FileListActivity, checkBox: CheckBox?, v: View?) {
            val fileSize = FileSizeUtil.getFileSize(bean?.path)
            if (fileSize > 100 * 1024 * 1024) {
                if (activity.pageTitle != "文档阅读" && activity.pageTitle != "ZIP压缩" && activity.pageTitle != "解压文件" && activity.pageTitle != "图片压缩" && activity.pageTitle != "视频压缩") {
                    activity.dismissLoading()
                    activity.showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                    return
                }
            }
            if (App.isVip == "1") {
                if (fileSize > App.fileMaxSize * 1024 * 1024) {
                    if (activity.pageTitle != "文档阅读" && activity.pageTitle != "ZIP压缩" && activity.pageTitle != "解压文件" && activity.pageTitle != "图片压缩" && activity.pageTitle != "视频压缩") {
                        activity.dismissLoading()
                        activity.showFileSizeDialog(FileSizeUtil.getFileSize(bean?.path ?: null))
                        return
                    }
                }
            }
            if (activity.isSelectMode || activity.isMultiSelect()) {
                // An already ticked file skips all the limits and is flipped off below.
                if (!bean?.isCheck!!) {
                    val now: Int = activity.getSelectedCount()
                    if (activity.isMultiSelect()) {
                        if (App.batchProcess == 0 && activity.pageTitle != "ZIP压缩") {
                            if (now > 0 && App.isVip == "1") {
                                ToastUtil.show("您好，您开通的会员暂不支持批量转换功能。")
                                return
                            }
                            if (now >= activity.maxSelectCount) {
                                ToastUtil.show("最多可以选择" + activity.maxSelectCount + "份文件!")
                                return
                            }
                        } else if (activity.isMultiSelect()) {
                            if (App.fileLimitNum != 0) {
                                if (activity.remainingCount == -1) {
                                    activity.remainingCount = 0
                                    ToastUtil.show("获取会员信息失败,请重试!")
                                    return
                                }
                                if (now >= activity.remainingCount) {
                                    activity.showCountLimitDialog(activity.remainingCount)
                                    return
                                }
                            }
                            if (activity.hasSameNameFile(bean?.getName()!!) && activity.pageTitle == "ZIP压缩") {
                                ToastUtil.show("你好，暂不支持同名文件多选~")
                                return
                            }
                            if (now >= activity.maxSelectCount) {
                                ToastUtil.show("最多可以选择" + activity.maxSelectCount + "份文件!")
                                return
                            }
                        }
                    }
                    bean?.setIsgundong(true)
                }
                bean?.setCheck(!bean.isCheck!!)
                // Setting the box fires the five-parameter onCheckChanged, which returns unless
                // the box itself is pressed.
                checkBox!!.isChecked = bean?.isCheck!!
                activity.updateSelectionUi(activity.getSelectedCount())
                return
            }

            if (activity.isPickMode) {
                try {
                    // prepareFile runs inside the try, so a failure from it stops the screen
                    // from opening.
                    FileListActivity.prepareFile(activity, bean?.path, "", bean!!)
                    if (activity.isMergeMode) {
                        val intent = Intent(activity, PdfMergeActivity::class.java)
                        intent.putExtra("type", activity.operationType)
                        intent.putExtra("title", activity.pageTitle)
                        intent.putExtra("path", bean?.path)
                        intent.putExtra("pwd", "")
                        activity.startActivity(intent)
                    } else {
                        val intent = Intent()
                        intent.putExtra("path", bean?.path)
                        intent.putExtra("pwd", "")
                        activity.setResult(Activity.RESULT_OK, intent)
                    }
                    activity.dismissLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.dismissLoading()
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean!!)
                    }
                }
            }else if (activity.operationType == "fileread") {
                val fileType = FileUtils.getFileType(bean?.path)
                if (fileType.uppercase().contains("PDF")) {
                    try {
                        FileListActivity.prepareFile(activity, bean?.path, "", bean!!)
                        val intent = Intent(activity, TbsWebviewActivity::class.java)
                        intent.putExtra("path", bean?.path)
                        intent.putExtra("password", "")
                        intent.putExtra("title", activity.pageTitle)
                        activity.startActivity(intent)
                        activity.dismissLoading()
                        activity.finish()
                    } catch (e: Exception) {
                        activity.dismissLoading()
                        if (e.message.toString().contains("password")) {
                            activity.showPasswordDialog(bean!!)
                        }
                    }
                } else {
                    val intent = Intent(activity, TbsWebviewActivity::class.java)
                    intent.putExtra("path", bean?.path)
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                }
            } else if (activity.operationType == "pdftoimage" || activity.operationType == "pdfgetimage" || activity.operationType == "pdfrotate") {
                try {
                    FileListActivity.prepareFile(activity, bean?.path, "", bean!!)
                    val intent = Intent(activity, PdfToImageActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.dismissLoading()
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean!!)
                    }
                }
            } else if (activity.operationType == "wordtoimage" || activity.operationType == "ppttoimage" || activity.operationType == "exceltoimage") {
                val intent = Intent(activity, PdfToImageActivity::class.java)
                intent.putExtra("data", Gson().toJson(bean))
                intent.putExtra("password", "")
                intent.putExtra("type", activity.operationType)
                intent.putExtra("title", activity.pageTitle)
                activity.startActivity(intent)
                activity.dismissLoading()
                activity.finish()
            } else if (activity.operationType == "pdfsign") {
                try {
                    FileListActivity.prepareFile(activity, bean?.path, "", bean!!)
                    val intent = Intent(activity, PdfSignActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.dismissLoading()
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean!!)
                    }
                }
            } else if (activity.operationType == "pdfcompress") {
                try {
                    FileListActivity.prepareFile(activity, bean?.path, "", bean!!)
                    val intent = Intent(activity, PdfCompressActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.dismissLoading()
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean!!)
                    }
                }
            } else if (activity.operationType == "videocompress" || activity.operationType == "wordcompress" || activity.operationType == "pptcompress") {
                val intent = Intent(activity, PdfCompressActivity::class.java)
                intent.putExtra("data", Gson().toJson(bean))
                intent.putExtra("password", "")
                intent.putExtra("type", activity.operationType)
                intent.putExtra("title", activity.pageTitle)
                activity.startActivity(intent)
                activity.dismissLoading()
                activity.finish()
            } else if (activity.operationType == "pdfsplit") {
                try {
                    if (bean?.number!! < 2 && bean?.number!! > -1) {
                        ToastUtil.show("文档页数少于2页,不能进行拆分！")
                        return
                    }
                    FileListActivity.prepareFile(activity, bean?.path, "", bean!!)
                    if (bean.number < 2 && bean.number > -1) {
                        ToastUtil.show("文档页数少于2页,不能进行拆分！")
                        return
                    }
                    val intent = Intent(activity, PdfSplitActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.dismissLoading()
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean!!)
                    }
                }
            } else if (activity.operationType == "pdfdecode") {
                try {
                    FileListActivity.prepareFile(activity, bean?.path, "", bean!!)
                    activity.dismissLoading()
                    activity.startDecode()
                } catch (e: Exception) {
                    activity.dismissLoading()
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean!!)
                    }
                }
            } else if (activity.operationType == "cadtoimage" || activity.operationType == "cadversion") {
                val intent = Intent(activity, CadToImageActivity::class.java)
                intent.putExtra("data", Gson().toJson(bean))
                intent.putExtra("password", "")
                intent.putExtra("title", activity.pageTitle)
                intent.putExtra("type", activity.operationType)
                activity.startActivity(intent)
                activity.dismissLoading()
                activity.finish()
            } else if (activity.operationType == "filepack") {
                val intent = Intent(activity, ZipFileActivity::class.java)
                intent.putExtra("data", Gson().toJson(listOf(bean)))
                intent.putExtra("title", activity.pageTitle)
                intent.putExtra("type", activity.operationType)
                activity.startActivity(intent)
                activity.dismissLoading()
                activity.finish()
            }else{
                val fileType = FileUtils.getFileType(bean?.path)
                if (fileType.uppercase().contains("PDF")) {
                    try {
                        FileListActivity.prepareFile(activity, bean?.path, "", bean!!)
                        val intent = Intent(activity, PdfToWordActivity::class.java)
                        intent.putExtra("data", Gson().toJson(bean))
                        intent.putExtra("password", "")
                        intent.putExtra("title", activity.pageTitle)
                        intent.putExtra("type", activity.operationType)
                        activity.startActivity(intent)
                        activity.dismissLoading()
                        activity.finish()
                    } catch (e: Exception) {
                        activity.dismissLoading()
                        if (e.message.toString().contains("password")) {
                            activity.showPasswordDialog(bean!!)
                        }
                    }
                } else {
                    if (activity.pageTitle == "解压文件") {
                        if (FileTypeManager.getInstance().isUnzipUnsupported(FileUtils.getFileType(bean?.path))) {
                            ToastUtil.show("该文件不支持解压!")
                            return
                        }
                    }
                    val intent = Intent(activity, PdfToWordActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("title", activity.pageTitle)
                    intent.putExtra("type", activity.operationType)
                    activity.startActivity(intent)
                    activity.dismissLoading()
                    if (activity.pageTitle != "解压文件") {
                        activity.finish()
                    }
                }
            }
        }

        fun handleCheckChange(
            bean: FileInForBean?,
            activity: FileListActivity,
            checkBox: CheckBox,
            list: MutableList<FileInForBean>,
            tvName: TextView,
            button: CompoundButton,
            isChecked: Boolean
        ) {
            // Reached from convertRow's box. Both size gates and the count rules form one if /
            // else-if / else chain, so only a file that passes both gates reaches the count rules.
            LogUtils.d("进来了3")
            // isPressed 判断是否是用户手动触发
            if (button.isPressed) {
                if (isChecked) {
                    // The 100 MB constant is widened to Long and App.fileMaxSize is converted to
                    // Long before it is multiplied, so both caps are compared as Long values.
                    if (FileSizeUtil.getFileSize(
                            bean?.path
                        ) > (100 * 1024 * 1024).toLong() && activity.getPageTitle() != "文档阅读" && activity.getPageTitle() != "ZIP压缩" && activity.getPageTitle() != "解压文件" && activity.getPageTitle() != "图片压缩" && activity.getPageTitle() != "视频压缩"
                    ) {
                        checkBox.isChecked = false
                        activity.showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                        return
                    } else if (App.isVip == "1" && FileSizeUtil.getFileSize(bean?.path) > App.fileMaxSize.toLong() * 1024 * 1024 && activity.getPageTitle() != "文档阅读" && activity.getPageTitle() != "ZIP压缩" && activity.getPageTitle() != "解压文件" && activity.getPageTitle() != "图片压缩" && activity.getPageTitle() != "视频压缩"
                    ) {
                        checkBox.isChecked = false
                        activity.showFileSizeDialog(FileSizeUtil.getFileSize(bean?.path))
                        return
                    } else {
                        val selectedCount = activity.getSelectedCount()
                        if (activity.isMultiSelect()) {
                            // With App.batchProcess 0 outside "ZIP压缩", only one file is picked
                            // directly. A second pick opens the batch dialog instead and leaves
                            // this bean unchecked.
                            if (App.batchProcess == 0 && activity.getPageTitle() != "ZIP压缩") {
                                // 多选模式
                                if (selectedCount > 0) {
                                    // If no bean in the list is ticked, lastChecked stays the
                                    // empty FileInForBean built here. Otherwise the loop keeps the
                                    // last ticked bean in list order: with items 2 and 5 ticked,
                                    // item 5 is passed.
                                    var lastChecked = FileInForBean()
                                    for (item in list) {
                                        if (item.isCheck) {
                                            lastChecked = item
                                        }
                                    }
                                    // The action is only built here and handed to showBatchDialog.
                                    // When run, it calls convertFiles with lastChecked alone, not
                                    // with the file just tapped.
                                    val convertSelectedAction = ConvertSelectedAction(activity, lastChecked)
                                    // The box is unticked before the dialog so it matches the
                                    // bean, which this path never changes.
                                    checkBox.isChecked = false
                                    activity.showBatchDialog("批量转换", convertSelectedAction)
                                    return
                                }
                            } else if (activity.isMultiSelect()) {
                                if (App.fileLimitNum != 0) {
                                    // A max count of -1 is replaced by 0 and this pick is let
                                    // through. Later picks are compared against whatever
                                    // getRemainingCount returns.
                                    if (activity.getRemainingCount() == -1) {
                                        activity.setRemainingCount(0)
                                    } else if (selectedCount >= activity.getRemainingCount()) {
                                        checkBox.isChecked = false
                                        activity.showCountLimitDialog(activity.getRemainingCount())
                                        return
                                    }
                                }
                                // The same-name rule and the max-count rule form one chain. A
                                // ZIP压缩 duplicate returns first; otherwise the count is compared
                                // with getMaxSelectCount.
                                if (activity.hasSameNameFile(bean?.name!!) && activity.getPageTitle() == "ZIP压缩") {
                                    checkBox.isChecked = false
                                    ToastUtil.show("你好，暂不支持同名文件多选~")
                                    return
                                } else if (selectedCount >= activity.getMaxSelectCount()) {
                                    checkBox.isChecked = false
                                    ToastUtil.show("最多可以选择" + activity.getMaxSelectCount() + "份文件!")
                                    return
                                }
                            }
                        }
                        tvName.isSelected = true
                        bean?.isgundong = true
                    }
                }
                // Unchecking (isChecked false) skips every limit above and is always applied. Each
                // rejected check returns before this line, so the bean stays unchecked.
                bean?.isCheck = isChecked
                activity.updateSelectionUi(activity.getSelectedCount())
            }
        }

        /**
         * The row tap mirrors handleCheckChange in select modes. In the other modes it routes the
         * file to a screen chosen by activity.getOperationType().
         */
        fun handleItemClick(
            bean: FileInForBean?,
            activity: FileListActivity,
            list: MutableList<FileInForBean>,
            tvName: TextView,
            checkBox: CheckBox,
            view: View
        ) {
            // The same size gates as the checkbox path. dismissLoading runs first so a loading view
            // does not stay behind the dialog.
            if (FileSizeUtil.getFileSize(
                    bean?.path
                ) > (100 * 1024 * 1024).toLong() && activity.getPageTitle() != "文档阅读" && activity.getPageTitle() != "ZIP压缩" && activity.getPageTitle() != "解压文件" && activity.getPageTitle() != "图片压缩" && activity.getPageTitle() != "视频压缩"
            ) {
                activity.dismissLoading()
                activity.showHintDialog("您的文件大小已超过100M,<br />请选择其他文件。", null, null)
                return
            }
            if (App.isVip == "1" && FileSizeUtil.getFileSize(bean?.path) > App.fileMaxSize.toLong() * 1024 * 1024 && activity.getPageTitle() != "文档阅读" && activity.getPageTitle() != "ZIP压缩" && activity.getPageTitle() != "解压文件" && activity.getPageTitle() != "图片压缩" && activity.getPageTitle() != "视频压缩"
            ) {
                activity.showFileSizeDialog(FileSizeUtil.getFileSize(bean?.path))
                return
            }
            if (activity.isSelectMode() || activity.isMultiSelect()) {
                // 判断是否是选中状态，切换是否选中状态
                var isCheck = bean?.isCheck!!
                // A ticked file skips straight to the flip, so unticking is never limited.
                if (!isCheck) {
                    val selectedCount = activity.getSelectedCount()
                    if (activity.isMultiSelect()) {
                        if (App.batchProcess == 0 && activity.getPageTitle() != "ZIP压缩") {
                            // 多选模式
                            if (selectedCount > 0) {
                                var lastChecked = FileInForBean()
                                for (item in list) {
                                    if (item.isCheck) {
                                        lastChecked = item
                                    }
                                }
                                // Unlike the checkbox path, the
                                // checkbox was never changed here, so nothing needs resetting.
                                activity.showBatchDialog("批量转换", ConvertSelectedAction(activity, lastChecked))
                                return
                            }
                        } else if (activity.isMultiSelect()) {
                            if (App.fileLimitNum != 0) {
                                if (activity.getRemainingCount() == -1) {
                                    // After the reset to 0, the pick goes on to the same-name and
                                    // max-count rules instead of being refused.
                                    activity.setRemainingCount(0)
                                } else if (selectedCount >= activity.getRemainingCount()) {
                                    activity.showCountLimitDialog(activity.getRemainingCount())
                                    return
                                }
                            }
                            if (activity.hasSameNameFile(bean?.name!!) && activity.getPageTitle() == "ZIP压缩") {
                                ToastUtil.show("你好，暂不支持同名文件多选~")
                                return
                            } else if (selectedCount >= activity.getMaxSelectCount()) {
                                ToastUtil.show("最多可以选择" + activity.getMaxSelectCount() + "份文件!")
                                return
                            }
                        }
                    }
                    tvName.isSelected = true
                    bean?.isgundong = true
                }
                // 取反
                if (bean != null) {
                    // The flip is the only write to isCheck here. Setting the box afterwards fires
                    // handleCheckChange, which acts only when the box itself is pressed.
                    bean.isCheck = !bean.isCheck
                }
                isCheck = bean?.isCheck!!
                checkBox.isChecked = isCheck
                activity.updateSelectionUi(activity.getSelectedCount())
            } else if (activity.isPickMode()) {
                try {
                    FileListActivity.prepareFile(activity, bean?.path, "", bean)
                    if (activity.isMergeMode()) {
                        val intent = Intent(activity, PdfMergeActivity::class.java)
                        intent.putExtra("type", activity.getOperationType())
                        intent.putExtra("title", activity.getPageTitle())
                        intent.putExtra("path", bean?.path)
                        intent.putExtra("pwd", "")
                        activity.startActivity(intent)
                    } else {
                        val resultIntent = Intent()
                        resultIntent.putExtra("path", bean?.path)
                        resultIntent.putExtra("pwd", "")
                        // Both branches finish the list afterwards.
                        activity.setResult(Activity.RESULT_OK, resultIntent)
                    }
                    activity.finish()
                } catch (e: Exception) {
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean)
                    }
                }
            } else if (activity.getOperationType() == "fileread") {
                if (FileUtils.getFileType(bean?.path).uppercase(Locale.getDefault()).contains("PDF")) {
                    try {
                        FileListActivity.prepareFile(activity, bean?.path, "", bean)
                        val intent = Intent(activity, TbsWebviewActivity::class.java)
                        intent.putExtra("path", bean?.path)
                        intent.putExtra("password", "")
                        intent.putExtra("title", activity.getPageTitle())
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
                    intent.putExtra("title", activity.getPageTitle())
                    activity.startActivity(intent)
                    activity.finish()
                }
            } else if (activity.getOperationType() == "pdftoimage" || activity.getOperationType() == "pdfgetimage" || activity.getOperationType() == "pdfrotate") {
                try {
                    FileListActivity.prepareFile(activity, bean?.path, "", bean)
                    val intent = Intent(activity, PdfToImageActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("type", activity.getOperationType())
                    intent.putExtra("title", activity.getPageTitle())
                    activity.startActivity(intent)
                    activity.finish()
                } catch (e: Exception) {
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean)
                    }
                }
            } else if (activity.getOperationType() == "wordtoimage" || activity.getOperationType() == "ppttoimage" || activity.getOperationType() == "exceltoimage") {
                val intent = Intent(activity, PdfToImageActivity::class.java)
                intent.putExtra("data", Gson().toJson(bean))
                intent.putExtra("password", "")
                intent.putExtra("type", activity.getOperationType())
                intent.putExtra("title", activity.getPageTitle())
                activity.startActivity(intent)
                activity.finish()
            } else if (activity.getOperationType() == "pdfcompress") {
                // This method has no parse-error toast, so a failure from prepareFile that is not
                // about a password leaves the list open with no message.
                try {
                    FileListActivity.prepareFile(activity, bean?.path, "", bean)
                    val intent = Intent(activity, PdfCompressActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("type", activity.getOperationType())
                    intent.putExtra("title", activity.getPageTitle())
                    activity.startActivity(intent)
                    activity.finish()
                } catch (e: Exception) {
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean)
                    }
                }
            } else if (activity.getOperationType() == "videocompress" || activity.getOperationType() == "wordcompress" || activity.getOperationType() == "pptcompress") {
                val intent = Intent(activity, PdfCompressActivity::class.java)
                intent.putExtra("data", Gson().toJson(bean))
                intent.putExtra("password", "")
                intent.putExtra("type", activity.getOperationType())
                intent.putExtra("title", activity.getPageTitle())
                activity.startActivity(intent)
                activity.finish()
            } else if (activity.getOperationType() == "pdfsign") {
                try {
                    FileListActivity.prepareFile(activity, bean?.path, "", bean)
                    val intent = Intent(activity, PdfSignActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("type", activity.getOperationType())
                    intent.putExtra("title", activity.getPageTitle())
                    activity.startActivity(intent)
                    // dismissLoading is called on both the success and failure paths.
                    activity.dismissLoading()
                    activity.finish()
                } catch (e: Exception) {
                    activity.dismissLoading()
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean)
                    }
                }
            } else if (activity.getOperationType() == "pdfsplit") {
                try {
                    // Only page counts of 0 and 1 are refused. A negative number passes. The same
                    // test runs again after prepareFile, which is handed bean.
                    if (bean?.number!! < 2 && bean?.number!! > -1) {
                        ToastUtil.show("文档页数少于2页,不能进行拆分！")
                        return
                    }
                    FileListActivity.prepareFile(activity, bean?.path, "", bean)
                    if (bean?.number!! < 2 && bean?.number!! > -1) {
                        ToastUtil.show("文档页数少于2页,不能进行拆分！")
                        return
                    }
                    val intent = Intent(activity, PdfSplitActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("type", activity.getOperationType())
                    intent.putExtra("title", activity.getPageTitle())
                    activity.startActivity(intent)
                    activity.finish()
                } catch (e: Exception) {
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean)
                    }
                }
            } else if (activity.getOperationType() == "pdfdecode") {
                try {
                    FileListActivity.prepareFile(activity, bean?.path, "", bean)
                    // The decode starts directly after prepareFile. No screen changes and the list
                    // stays open.
                    activity.startDecode()
                } catch (e: Exception) {
                    if (e.message.toString().contains("password")) {
                        activity.showPasswordDialog(bean)
                    }
                }
            } else {
                // The CAD and filepack routes start their screen without calling finish, so the
                // list stays open behind it.
                if (activity.getOperationType() == "cadtoimage" || activity.getOperationType() == "cadversion") {
                    val intent = Intent(activity, CadToImageActivity::class.java)
                    intent.putExtra("data", Gson().toJson(bean))
                    intent.putExtra("password", "")
                    intent.putExtra("type", activity.getOperationType())
                    intent.putExtra("title", activity.getPageTitle())
                    activity.startActivity(intent)
                } else if (activity.getOperationType() == "filepack") {
                    val intent = Intent(activity, ZipFileActivity::class.java)
                    intent.putExtra("data", Gson().toJson(listOf(bean)))
                    intent.putExtra("title", activity.getPageTitle())
                    intent.putExtra("type", activity.getOperationType())
                    activity.startActivity(intent)
                } else {
                    if (FileUtils.getFileType(bean?.path).uppercase(Locale.getDefault()).contains("PDF")) {
                        try {
                            FileListActivity.prepareFile(activity, bean?.path, "", bean)
                            val intent = Intent(activity, PdfToWordActivity::class.java)
                            intent.putExtra("data", Gson().toJson(bean))
                            intent.putExtra("password", "")
                            intent.putExtra("type", activity.getOperationType())
                            intent.putExtra("title", activity.getPageTitle())
                            activity.startActivity(intent)
                            activity.finish()
                        } catch (e: Exception) {
                            if (e.message.toString().contains("password")) {
                                activity.showPasswordDialog(bean)
                            }
                        }
                    } else {
                        // Under "解压文件", types that isUnzipUnsupported reports are stopped with a
                        // toast and nothing is started.
                        if (activity.getPageTitle() == "解压文件" && FileTypeManager.getInstance().isUnzipUnsupported(
                                FileUtils.getFileType(bean?.path)
                            )
                        ) {
                            ToastUtil.show("该文件不支持解压!")
                        } else {
                            val intent = Intent(activity, PdfToWordActivity::class.java)
                            intent.putExtra("data", Gson().toJson(bean))
                            intent.putExtra("type", activity.getOperationType())
                            intent.putExtra("password", "")
                            intent.putExtra("title", activity.getPageTitle())
                            activity.startActivity(intent)
                            if (activity.getPageTitle() != "解压文件") {
                                activity.finish()
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The batch dialog's "go on with the single chosen file": that file goes on to the tool alone. */
class ConvertSelectedAction(private val activity: FileListActivity, private val bean: FileInForBean) : Runnable {
    /**
     * run wraps bean in a new one-element list on every call, so convertFiles receives the chosen
     * file without the adapter's list.
     */
    override fun run() = activity.convertFiles(mutableListOf(bean))
}

/** Builds a file's video-frame thumbnail off the UI thread; the view keeps it only while it still shows that file. */
class ThumbnailLoadTask(private val bean: FileInForBean?, private val imageView: ImageView?, private val activity: FileListActivity) : Runnable {
    /**
     * The tag is written in the constructor, which runs on the binding thread before the task is
     * queued. A later bind that builds a new task for the same view overwrites the tag with its
     * own path.
     */
    init {
        imageView?.tag = bean?.path
    }

    override fun run() {
        // A null path is replaced by an empty string, and any exception thrown while decoding
        // becomes a null bitmap, so run itself does not throw from this call.
        val bitmap = try {
            // MINI_KIND asks ThumbnailUtils for its smaller thumbnail size.
            ThumbnailUtils.createVideoThumbnail(bean?.path ?: "", MediaStore.Images.Thumbnails.MINI_KIND)
        } catch (e: Exception) {
            null
        }
        // The result is applied on the UI thread because views may only be changed there.
        activity.runOnUiThread {
            // The tag check drops a result once the view has been bound to another path. For
            // example, a view reused for b.mp4 ignores the frame decoded for a.mp4.
            if (imageView?.tag == bean?.path) {
                // A null bitmap, from a failed decode or a file with no frame, shows the weizhi
                // drawable instead.
                if (bitmap != null) imageView?.setImageBitmap(bitmap) else imageView?.setImageResource(R.drawable.weizhi)
            }
        }
    }
}
