/*
 * Binds each FileInForBean of a batch list into a row, picking a thumbnail, size text, progress
 * and status panel from the item's status code, and wiring preview, share and an operate button
 * back to PiLiangActivity. Waiting, checking and done rows show the init layout; in-flight and
 * failed rows show the during layout. The operate button's DeleteClickListener either drops the
 * row and cancels any running conversion before scheduling the next file, or resets a failed item
 * to waiting and schedules processing again.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean

import unnamed.ConvertManager
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.ImageLoader

class PiLiangAdapter : BaseQuickAdapter<FileInForBean, BaseViewHolder> {
	/**
	 * Dereferenced with !! throughout convert and the click lambdas, so a null activity passed to
	 * the constructor fails on the first bind.
	 */
	private var activity: PiLiangActivity? = null
	
	constructor(activity: PiLiangActivity?, list: List<FileInForBean?>?) : super(R.layout.item_piliang_list, list) {
		this.activity = activity
	}
	
	/**
	 * Every view is updated on each bind because rows are recycled; a branch that leaves a view
	 * untouched shows whatever the previous item set.
	 */
	override fun convert(holder: BaseViewHolder?, item: FileInForBean?) {
        holder?.setText(R.id.item_piliang_list_name, item?.name)
		val image = holder?.getView<ImageView>(R.id.item_piliang_list_image)
		val initLayout = holder?.getView<LinearLayout>(R.id.item_piliang_list_initlayout)
		val duringLayout = holder?.getView<LinearLayout>(R.id.item_piliang_list_startlayout)
		val status2 = holder?.getView<TextView>(R.id.item_piliang_list_status2)
		val status1 = holder?.getView<TextView>(R.id.item_piliang_list_status1)
		val size = holder?.getView<TextView>(R.id.item_piliang_list_size)
		val size2 = holder?.getView<TextView>(R.id.item_piliang_list_size2)
		val line = holder?.getView<View>(R.id.item_piliang_list_line)
		val sizeJinDu = holder?.getView<ProgressBar>(R.id.item_piliang_list_progressbar)
		val success = holder?.getView<LinearLayout>(R.id.item_piliang_list_ok_layout)
		val caozuo = holder?.getView<ImageView>(R.id.item_piliang_list_caozuo)
		val yulan = holder?.getView<ImageView>(R.id.item_piliang_list_yulan)
		val share = holder?.getView<ImageView>(R.id.item_piliang_list_fenxiang)
		// Image compression items are images themselves, so the file path is loaded as the
		// thumbnail; other types get an icon chosen from the file extension.
		if ("图片压缩" == activity!!.getConvertType()) {
			ImageLoader.load(
				item?.path,
				image,
				R.drawable.weizhi
			)
		} else {
			ImageLoader.load(
				FileTypeManager.getInstance().getFileIcon(
					activity!!,
					FileUtils.getFileType(item?.name),
					1
				), image, R.drawable.weizhi
			)
		}
		// These lambdas capture this bind's item, so after rebinding they act on the new item
		// rather than the old one.
		yulan!!.setOnClickListener { v: View? -> activity!!.previewFile(item!!) }
		share!!.setOnClickListener { v: View? ->
			if ("图片压缩" == activity!!.getConvertType() || "视频压缩" == activity!!.getConvertType()) {
				activity!!.shareCompressedFile(item!!)
			} else {
				activity!!.shareFile(item!!)
			}
		}
		// Throws if item is null, so every bound bean must carry a progress value.
		sizeJinDu!!.progress = item?.progress!!
		// A new listener per bind captures this holder's views so the failed-item branch can
		// restyle the row without a rebind.
		caozuo!!.setOnClickListener(
			DeleteClickListener(
				item,
				activity!!,
				holder,
				initLayout,
				duringLayout,
				sizeJinDu,
				status2,
				caozuo
			)
		)
		// A recycled row may come from a done (2) or failed (-1) one: reset what only those branches change.
		success!!.visibility = View.GONE; caozuo.visibility = View.VISIBLE; sizeJinDu.visibility = View.VISIBLE
		caozuo.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.piliang_del))
		// Done rows show before and after sizes; for example size 2 MB and newSize 800 KB give two
		// labelled lines and hide the divider, and other rows show only the original size.
		if (item?.status == 2) {
			size2!!.visibility = View.VISIBLE
			line!!.visibility = View.GONE
			size2.text = "转换后：" + FileUtils.formatFileSize(item?.newSize!!)
			size!!.text = "转换前：" + FileUtils.formatFileSize(item?.size!!)
		} else {
			size2!!.visibility = View.GONE
			line!!.visibility = View.VISIBLE
			size!!.text = FileUtils.formatFileSize(item?.size!!)
		}
		// Statuses 0, 5 and 2 use the init layout with status1; upload, convert, download and
		// failure use the during layout with status2, and an unmatched code keeps the visibility
		// set above.
		if (item?.status == 0) {
			initLayout?.visibility = View.VISIBLE
			duringLayout?.visibility = View.GONE
			status1!!.text = "等待中..."
		} else if (item?.status == ConvertManager.UPLOADING) {
			initLayout?.visibility = View.GONE
			duringLayout?.visibility = View.VISIBLE
			status2!!.text = "正在上传中..."
			status2.setTextColor(Color.parseColor("#3C76F8"))
			// Repeats the default icon set above, so these rows keep the delete icon.
			caozuo.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.piliang_del))
		} else if (item?.status == ConvertManager.CONVERTING) {
			initLayout?.visibility = View.GONE
			duringLayout?.visibility = View.VISIBLE
			status2!!.text = "正在转换..."
			status2.setTextColor(Color.parseColor("#3C76F8"))
			caozuo.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.piliang_del))
		} else if (item?.status == ConvertManager.DOWNLOADING) {
			initLayout?.visibility = View.GONE
			duringLayout?.visibility = View.VISIBLE
			status2!!.text = "正在下载..."
			status2.setTextColor(Color.parseColor("#3C76F8"))
			caozuo.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.piliang_del))
		} else if (item?.status == 5) {
			initLayout?.visibility = View.VISIBLE
			duringLayout?.visibility = View.GONE
			status1!!.text = "检测中..."
		} else if (item?.status == 2) {
			initLayout?.visibility = View.VISIBLE
			duringLayout?.visibility = View.GONE
			status1!!.text = "转换成功"
			success!!.visibility = View.VISIBLE
			caozuo.visibility = View.GONE
		} else if (item?.status == -1) {
			// A failed row hides the progress bar and swaps the operate icon to the reset
			// drawable, which the listener's -1 branch handles as a retry.
			sizeJinDu.visibility = View.GONE
			status2!!.text = "转换遇到点问题，请重新转换..."
			status2.setTextColor(Color.parseColor("#FF5563"))
			initLayout?.visibility = View.GONE
			duringLayout?.visibility = View.VISIBLE
			caozuo.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.piliang_reset))
			sizeJinDu.visibility = View.GONE
		}
	}
	
	/**
	 * 删除任务点击事件
	 */
	private class DeleteClickListener(
		private val bean: FileInForBean?,
		private val activity: PiLiangActivity,
		private val holder: BaseViewHolder?,
		private val initLayout: LinearLayout?,
		private val duringLayout: LinearLayout?,
		private val progressBar: ProgressBar?,
		private val statusText: TextView?,
		private val deleteIcon: ImageView?
	) : View.OnClickListener {
		/**
		 * The log line records the status that selects the branch below.
		 */
		override fun onClick(v: View) {
			LogUtils.dTag("upRecord","删除任务的状态status:"+bean?.status)
			// Any status not listed, including done (2), does nothing, which matches convert
			// hiding the button for done rows.
			when (bean?.status) {
                0 -> {
                    // layoutPosition is read at click time, so the removed index is the row's
                    // current one; notifyDataSetChanged then rebinds every row so positions stay
                    // in step with the list.
                    activity.getFileList().removeAt(holder!!.layoutPosition)
                    activity.getFileAdapter()?.notifyDataSetChanged()
                    activity.updateListState()
                }

                5 -> {
                    activity.getFileList().removeAt(holder!!.layoutPosition)
                    activity.getFileAdapter()?.notifyDataSetChanged()
                    activity.updateListState()
                }

                // An in-flight item is cancelled before removal so the activity stops working on a
                // file no longer in the list.
                ConvertManager.UPLOADING -> {
                    activity.cancelConvert()
                    activity.getFileList().removeAt(holder!!.layoutPosition)
                    activity.getFileAdapter()?.notifyDataSetChanged()
                    activity.updateListState()
                    // Clearing the converting flag before processNextFile lets the next queued
                    // file start.
                    activity.setConverting(false)
                    // Handler() binds to the clicking thread's looper, so processNextFile runs on
                    // the main thread one second later.
                    Handler().postDelayed({
                        activity.processNextFile()
                    }, 1000)
                }

                ConvertManager.CONVERTING -> {
                    // Convert and download stages first report record status "2" for the current
                    // record id; the upload stage skips this.
                    activity.updateRecord("2", activity.getRecordId())
                    LogUtils.dTag("tag", "2")
                    activity.cancelConvert()
                    activity.getFileList().removeAt(holder!!.layoutPosition)
                    activity.getFileAdapter()?.notifyDataSetChanged()
                    activity.updateListState()
                    activity.setConverting(false)
                    Handler().postDelayed({
                        activity.processNextFile()
                    }, 1000)
                }

                ConvertManager.DOWNLOADING -> {
                    activity.updateRecord("2", activity.getRecordId())
                    LogUtils.dTag("tag", "3")
                    activity.cancelConvert()
                    activity.getFileList().removeAt(holder!!.layoutPosition)
                    activity.getFileAdapter()?.notifyDataSetChanged()
                    activity.updateListState()
                    activity.setConverting(false)
                    Handler().postDelayed({
                        activity.processNextFile()
                    }, 1000)
                }

                -1 -> {
                    // Mutating the bean in place makes the next bind draw it as waiting, while the
                    // lines below restyle the visible row straight away.
                    bean?.status = 0
                    initLayout?.visibility = View.VISIBLE
                    duringLayout?.visibility = View.GONE
                    // The bar was hidden for the failed state, so it is shown again and reset to
                    // zero.
                    progressBar!!.visibility = View.VISIBLE
                    progressBar.progress = 0
                    statusText!!.text = "正在上传中..."
                    statusText.setTextColor(Color.parseColor("#3C76F8"))
                    deleteIcon!!.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.piliang_del))
                    // Unlike removal, no converting flag is cleared here; only the one-second
                    // delayed processNextFile call is made.
                    Handler().postDelayed({
                        activity.processNextFile()
                    }, 1000)
                }
            }
		}
	}
}
