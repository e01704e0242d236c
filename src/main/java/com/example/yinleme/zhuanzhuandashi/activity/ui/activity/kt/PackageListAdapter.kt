/*
 * Binds the horizontal package cards and also fills the per-tier rows on OpenVipActivity. On each
 * bind, the card's layout position picks the row: position 0 feeds the super row, 1 the year row,
 * and every later position the week row. The package's name, file limit, period, size and batch
 * flag go into App statics and into that row. A card's isIscheck flag picks its highlight and the
 * description text. A click writes the selection into the activity and App statics, then moves the
 * check flag by index across activity.packageList and redraws.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.bean.PackageListBean

import java.math.BigDecimal

/**
 * data must be the same list object as activity.packageList, because binding reads data by
 * position while a click sets flags on packageList by index.
 */
class PackageListAdapter(
    private val activity: OpenVipActivity,
    private val data: MutableList<PackageListBean.Data>
) : BaseQuickAdapter<PackageListBean.Data, BaseViewHolder>(R.layout.item_buy_pack_list, data) {

    override fun convert(helper: BaseViewHolder?, item: PackageListBean.Data?) {
        helper?.getView<TextView>(R.id.item_buy_pack_list_title)
        helper?.getView<TextView>(R.id.item_buy_pack_list_youhui)
        helper?.setText(R.id.item_buy_pack_list_title, item?.name)
        helper?.getView<TextView>(R.id.item_buy_pack_list_yuanjia)
        // The rows change only when a card is bound. With four or more packages, each later card
        // overwrites the week statics, and the last one bound wins.
        if (helper != null && helper.layoutPosition == 0) {
            App.superTitle = item?.name
            // file_limit_num "0" means no daily limit; any other value, such as "10", becomes
            // "10份/日".
            if ("0" == item?.file_limit_num) {
                App.superLimitText = "无限制"
            } else {
                App.superLimitText = item?.file_limit_num + "份/日"
            }
            App.superTimeText = item?.exptime_text
            App.superMaxSize = item?.file_maxsize
            // batch_process "0" shows the week_vip_new_x image; any other value shows
            // year_vip_new_gou.
            if (item?.batch_process == "0") {
                activity.findViewById<ImageView>(R.id.activity_open_vip_super_piliang1)
                    .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.week_vip_new_x))
            } else {
                activity.findViewById<ImageView>(R.id.activity_open_vip_super_piliang1)
                    .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.year_vip_new_gou))
            }
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_cjtitle1).text = App.superTitle
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_sup_size1).text =
                "≤" + App.superMaxSize + "M"
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_sup_time1).text = App.superTimeText
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_cj_number1).text = App.superLimitText
        } else if (helper != null && helper.layoutPosition == 1) {
            App.yearTitle = item?.name
            if ("0" == item?.file_limit_num) {
                App.yearLimitText = "无限制"
            } else {
                App.yearLimitText = item?.file_limit_num + "份/日"
            }
            App.yearTimeText = item?.exptime_text
            App.yearMaxSize = item?.file_maxsize
            // Only the year card sets App.maxFileSize, parsed with Integer.valueOf, so its
            // file_maxsize must be an integer string. OpenVipActivity shows this value for both
            // the year and the super size.
            App.maxFileSize = Integer.valueOf(item?.file_maxsize).toInt()
            if (item?.batch_process == "0") {
                activity.findViewById<ImageView>(R.id.activity_open_vip_year_piliang1)
                    .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.week_vip_new_x))
            } else {
                activity.findViewById<ImageView>(R.id.activity_open_vip_year_piliang1)
                    .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.year_vip_new_gou))
            }
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_yeartitle1).text = App.yearTitle
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_year_time1).text = App.yearTimeText
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_year_number1).text = App.yearLimitText
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_year_size1).text =
                "≤" + App.yearMaxSize + "M"
        } else {
            // The week branch also stores the card's price in App.weekMoney.
            App.weekMoney = item?.money
            if ("0" == item?.file_limit_num) {
                App.weekLimitText = "无限制"
            } else {
                App.weekLimitText = item?.file_limit_num + "份/日"
            }
            App.weekMaxSize = item?.file_maxsize
            App.weekTimeText = item?.exptime_text
            App.weekTitle = item?.name
            if (item?.batch_process == "0") {
                activity.findViewById<ImageView>(R.id.activity_open_vip_week_piliang1)
                    .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.week_vip_new_x))
            } else {
                activity.findViewById<ImageView>(R.id.activity_open_vip_week_piliang1)
                    .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.year_vip_new_gou))
            }
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_week_size1).text =
                "≤" + App.weekMaxSize + "M"
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_week_day1).text = App.weekTimeText
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_week_number1).text = App.weekLimitText
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_weektitle1).text = App.weekTitle
        }
        helper?.setText(R.id.item_buy_pack_list_youhui, item?.money)
        helper?.setText(R.id.item_buy_pack_list_time, "元/" + item?.exptime_text)
        val imageView = helper?.getView<ImageView>(R.id.item_buy_pack_list_jiaobiao)
        val relativeLayout = helper?.getView<RelativeLayout>(R.id.item_buy_pack_list_layout)
        // recommend "1" shows the corner badge.
        if (item?.recommend == "1") {
            imageView?.visibility = View.VISIBLE
        } else {
            imageView?.visibility = View.GONE
        }
        // The checked card is highlighted and decides the description text. A non-empty include
        // list outside "other" channels gets the notice that the membership also works on the mini
        // program, web and desktop clients. Otherwise zengsong2 is hidden, and the text depends on
        // whether the name contains 天会员.
        if (item!!.isIscheck) {
            relativeLayout?.background = ContextCompat.getDrawable(activity, R.drawable.btn_3c76f8_bk2_5)
            if (item.include != null
                && item.include.size > 0
                && !OpenVipActivity.getApp(activity).appChannel.contains("other")
            ) {
                activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_rv_zengsong).text =
                    "购买后，会员在小程序、电脑网页端、电脑客户端同时生效~"
            } else {
                activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_rv_zengsong2).visibility = View.GONE
                if (item.name.contains("天会员")) {
                    activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_rv_zengsong).text =
                        "每日仅可转换5份文件，文件大小≤15M。"
                } else {
                    activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_rv_zengsong).text = "无"
                }
            }
        } else {
            relativeLayout?.background = ContextCompat.getDrawable(activity, R.drawable.btn_eee_f4f4f4_bk_5)
        }
        // A click repeats loadPackageList's selection steps for this card and also clears
        // isSpecialPackage unless the id is "13".
        helper?.itemView?.setOnClickListener { v ->
            activity.setSelectedPackageId(item?.id!!)
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_buy_allmoney).text = item?.money
            activity.updateZhezhaoVisibility(item?.name!!)
            App.payMoney = BigDecimal(item?.money)
            if (item?.id == "13") {
                App.isSpecialPackage = true
            } else {
                App.isSpecialPackage = false
            }
            App.goodsId = item?.id
            App.goodsName = item?.name
            App.goodsNum = 1
            activity.findViewById<android.widget.TextView>(R.id.activity_open_vip_buy_alltime).text =
                Html.fromHtml("购买至<font color=\"#FA991B\">" + item?.expdate + "</font>")
            // Exactly one package ends up checked. Index equals layout position only while
            // packageList is the adapter's data, in the same order.
            var index = 0
            for (pkg in activity.packageList) {
                if (helper != null && index == helper.layoutPosition) {
                    pkg.isIscheck = true
                } else {
                    pkg.isIscheck = false
                }
                index++
            }
            // Refreshing while the list is laying out is not allowed, so defer it
            if (activity.findViewById<RecyclerView>(R.id.activity_open_vip_rv)!!.isComputingLayout) {
                activity.findViewById<RecyclerView>(R.id.activity_open_vip_rv)?.post {
                    this@PackageListAdapter.notifyDataSetChanged()
                }
            } else {
                notifyDataSetChanged()
            }
        }
    }
}
