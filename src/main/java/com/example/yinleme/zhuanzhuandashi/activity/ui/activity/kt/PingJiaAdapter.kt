/*
 * Binds each review row from a PingJiaBean: name, tag and text go to their views, and url goes to
 * ImageLoader along with the avatar view and head_icon. OpenVipActivity fills url with drawable
 * resource ids, not web addresses.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.bean.PingJiaBean

import unnamed.ImageLoader

class PingJiaAdapter(data: MutableList<PingJiaBean>) :
    BaseQuickAdapter<PingJiaBean, BaseViewHolder>(R.layout.item_open_vip_pingjia, data) {

    override fun convert(helper: BaseViewHolder?, item: PingJiaBean?) {
        helper?.setText(R.id.item_open_vip_pingjia_name, item?.name)
        helper?.setText(R.id.item_open_vip_pingjia_tag, item?.tag)
        helper?.setText(R.id.item_open_vip_pingjia_content, item?.content)
        val imageView = helper?.getView<ImageView>(R.id.item_open_vip_pingjia_image)
        ImageLoader.load(item?.url, imageView, R.drawable.head_icon)
    }
}
