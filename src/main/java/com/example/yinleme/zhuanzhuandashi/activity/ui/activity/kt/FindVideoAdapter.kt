/*
 * Each day row builds a fresh inner adapter over that day's VideoFileBean list. A checkbox change
 * writes straight into the bean, so the selection lives in the shared beans rather than in the
 * views. The adapter only enforces the limit and reports the total: the activity's countChecked
 * does the counting and setAllCountText shows it.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.widget.CheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.bean.VideoFileBean
import com.example.yinleme.zhuanzhuandashi.bean.VideoFileBean2
import unnamed.FileUtils
import unnamed.ImageLoader
import unnamed.ToastUtil
import java.text.SimpleDateFormat

/**
 * The found videos, one row per day (VideoFileBean2.data) holding that day's videos. Each video has a
 * checkbox; a change stores isCheck and shows the new selected count, up to activity.maxCount.
 */
open class FindVideoAdapter(private val activity: FindVideoActivity, list: MutableList<VideoFileBean2>) :
    BaseQuickAdapter<VideoFileBean2, BaseViewHolder>(R.layout.item_find_video, list) {

    override fun convert(holder: BaseViewHolder, group: VideoFileBean2) {
        holder.setText(R.id.item_find_video_date, group.data)
        val rv = holder.getView<RecyclerView>(R.id.item_find_video_rv)
        // The layout manager survives recycling and is set only once. The adapter is replaced on
        // every bind because a recycled row can show a different day.
        if (rv.layoutManager == null) rv.layoutManager = LinearLayoutManager(activity)
        // group.list is handed over directly, so isCheck written below lands in the same beans
        // that the activity counts.
        rv.adapter = object : BaseQuickAdapter<VideoFileBean, BaseViewHolder>(R.layout.item_find_video_list, group.list) {
            override fun convert(row: BaseViewHolder, video: VideoFileBean) {
                row.setText(R.id.item_find_video_list_name, video.fileName)
                // The info line is the size (0 when size is null), two spaces and the time as
                // HH:mm. When origin is not null, "  来自：" and the origin are added.
                row.setText(
                    R.id.item_find_video_list_info, FileUtils.formatFileSize(video.size ?: 0) + "  " +
                        TimeUtils.millis2String(video.modifiedTime, SimpleDateFormat("HH:mm")) +
                        (if (video.origin == null) "" else "  来自：" + video.origin)
                )
                ImageLoader.load(video.path, row.getView(R.id.item_find_video_list_image), R.drawable.weizhi)
                val check = row.getView<CheckBox>(R.id.item_find_video_list_check)
                // Detaching first stops a recycled row's old listener from firing on the next line
                // and writing this video's state into the previously bound video.
                check.setOnCheckedChangeListener(null)
                check.isChecked = video.isCheck
                check.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked && activity.countChecked() >= activity.maxCount) {
                        // countChecked runs before this bean is set. With maxCount 3 and three
                        // videos already checked, a fourth is refused. Unchecking here re-enters
                        // the listener with false, which writes false and recounts, leaving the
                        // state unchanged.
                        check.isChecked = false
                        ToastUtil.show("最多可以选择" + activity.maxCount + "份文件!")
                    } else {
                        video.isCheck = isChecked
                        activity.setAllCountText(activity.countChecked())
                    }
                }
                // A row tap goes through the checkbox listener, so the limit applies to it too.
                row.itemView.setOnClickListener { check.toggle() }
            }
        }
    }
}
