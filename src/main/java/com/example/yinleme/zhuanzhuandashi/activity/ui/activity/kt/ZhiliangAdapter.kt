/*
 * Binds the quality options in CadToImageActivity as single-choice radio rows and passes the
 * selected code to setZhiliangCode. A press on the radio button or a tap on the row goes the same
 * way: report the code, mark only the tapped position as checked in the list held by the Ref, then
 * redraw every row. The redraw is deferred with post while the RecyclerView is mid-layout. Rows
 * never keep their own selection; convert reads it back from isCheck each time.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.R.id.activity_cadtoimage_zhiliang_rv
import com.example.yinleme.zhuanzhuandashi.bean.GuGeTypeBean
import kotlin.jvm.internal.Ref

class ZhiliangAdapter(
    private val zhiliangList: Ref.ObjectRef<List<GuGeTypeBean>>,
    private val activity: CadToImageActivity
) : BaseQuickAdapter<GuGeTypeBean, BaseViewHolder>(
    R.layout.item_guge_list, zhiliangList.element) {
    override fun convert(holder: BaseViewHolder?, item: GuGeTypeBean?) {
        holder?.setText(R.id.item_guge_list_text, item?.name)
        val zhiliangCheck = holder?.getView<RadioButton>(R.id.item_guge_list_check)
        // Setting isChecked here happens while the recycled button still holds the listener from
        // its previous row, so that listener may run; only a pressed button gets past the guard
        // below.
        zhiliangCheck?.isChecked = item?.isCheck!!

        zhiliangCheck?.setOnCheckedChangeListener { buttonView, isChecked ->
            //只响应用户点击引起的选中
            if (buttonView.isPressed && isChecked) {
                activity.setZhiliangCode(item?.code!!)

                zhiliangList.element.forEachIndexed { index, data ->
                    data.isCheck = index == holder?.layoutPosition
                }
                //RecyclerView正在计算布局时不能直接刷新，改为post后刷新
                if (activity.findViewById<RecyclerView>(activity_cadtoimage_zhiliang_rv)?.isComputingLayout!!) {
                    activity.findViewById<RecyclerView>(activity_cadtoimage_zhiliang_rv)?.post{
                        notifyDataSetChanged()
                    }
                } else {
                    notifyDataSetChanged()
                }
            }
        }

        holder?.itemView?.setOnClickListener {
            //如果当前状态为已选中，不处理
            if (item!!.isCheck) {
                return@setOnClickListener
            }

            activity.setZhiliangCode(item.code!!)

            // This uses the row's position at the moment of the tap; tapping the last of four rows
            // leaves only index 3 true.
            zhiliangList.element.forEachIndexed { index, data ->
                data.isCheck = index == holder?.layoutPosition
            }

            if (activity.findViewById<RecyclerView>(activity_cadtoimage_zhiliang_rv)?.isComputingLayout!!) {
                activity.findViewById<RecyclerView>(activity_cadtoimage_zhiliang_rv)?.post{
                    notifyDataSetChanged()
                }
            } else {
                notifyDataSetChanged()
            }
        }
    }
}
