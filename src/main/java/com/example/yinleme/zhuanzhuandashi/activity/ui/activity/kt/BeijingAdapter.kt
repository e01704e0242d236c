/*
 * Shows a list of GuGeTypeBean options as single-choice radio rows for the CadToImageActivity
 * background list and reports the chosen code to that activity. Both the radio button and the
 * whole row can select an item. Each path calls setBeijingCode, rewrites every isCheck flag so
 * that only the tapped position stays true, then redraws all rows. The isCheck flags on the shared
 * list are the only selection state, and convert rebuilds each row's checked state from them.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.R.id.activity_cadtoimage_bg_rv
import com.example.yinleme.zhuanzhuandashi.bean.GuGeTypeBean
import kotlin.jvm.internal.Ref

class BeijingAdapter(
    private val beijingList: Ref.ObjectRef<List<GuGeTypeBean>>,
    private val activity: CadToImageActivity
) : BaseQuickAdapter<GuGeTypeBean, BaseViewHolder>(R.layout.item_guge_list, beijingList.element) {
    override fun convert(holder: BaseViewHolder?, item: GuGeTypeBean?) {
        holder?.setText(R.id.item_guge_list_text, item?.name)
        val gugeCheck = holder?.getView<RadioButton>(R.id.item_guge_list_check)
        // This runs before the new listener is attached, so on a recycled view it can fire the
        // listener left from the earlier binding; the isPressed check below ignores that call.
        gugeCheck?.isChecked = item?.isCheck!!

        gugeCheck?.setOnCheckedChangeListener { buttonView, isChecked ->
            //只响应用户点击引起的选中
            if (buttonView.isPressed && isChecked) {
                activity.setBeijingCode(item?.code!!)

                // For a tap at layoutPosition 1 in a three-item list, the flags become false,
                // true, false, so exactly one item stays selected.
                beijingList.element.forEachIndexed { index, data ->
                    data.isCheck = index == holder?.layoutPosition
                }
                //RecyclerView正在计算布局时不能直接刷新，改为post后刷新
                if (activity.findViewById<RecyclerView>(activity_cadtoimage_bg_rv)?.isComputingLayout!!) {
                    activity.findViewById<RecyclerView>(activity_cadtoimage_bg_rv)?.post{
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

            activity.setBeijingCode(item.code!!)

            beijingList.element.forEachIndexed { index, data ->
                data.isCheck = index == holder?.layoutPosition
            }
            if (activity.findViewById<RecyclerView>(activity_cadtoimage_bg_rv)?.isComputingLayout!!) {
                activity.findViewById<RecyclerView>(activity_cadtoimage_bg_rv)?.post{
                    notifyDataSetChanged()
                }
            } else {
                notifyDataSetChanged()
            }

        }
    }
}
