/*
 * Binds each GuGeTypeBean to a row with its name and a RadioButton mirroring isCheck, and lets one
 * row be picked. Pressing the button or clicking the row hands the bean's code to setOutputFormat.
 * It then rewrites isCheck on every item of shuchuList.element so only the item at the holder's
 * layout position is true. The list is refreshed through the RecyclerView found by
 * activity_cadtoimage_geshi_rv, and a pick leaves the activity's version untouched.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.R.id.activity_cadtoimage_geshi_rv
import com.example.yinleme.zhuanzhuandashi.bean.GuGeTypeBean
import kotlin.jvm.internal.Ref

internal class ShuchuAdapter(
    private val shuchuList: Ref.ObjectRef<List<GuGeTypeBean>>,
    private val activity: CadToImageActivity,
) : BaseQuickAdapter<GuGeTypeBean, BaseViewHolder>(R.layout.item_guge_list, shuchuList.element) {
    override fun convert(holder: BaseViewHolder?, bean: GuGeTypeBean?) {

        holder?.setText(R.id.item_guge_list_text, bean?.name)
        val checkBox = holder?.getView<RadioButton>(R.id.item_guge_list_check)

        // A null bean or null isCheck throws here; programmatic changes like this one are kept out
        // of the listener by its isPressed check.
        checkBox?.isChecked = bean?.isCheck!!
        checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView?.isPressed!!) {

                if (isChecked) {
                    activity.setOutputFormat(bean?.code!!);
                    shuchuList.element.forEachIndexed { index, item ->
                        item.isCheck = index == holder?.layoutPosition
                    }

                    // Defer the refresh while the list is still laying out
                    val computingLayout =
                        activity.findViewById<RecyclerView>(activity_cadtoimage_geshi_rv)
                            ?.isComputingLayout!!
                    // Posting defers notifyDataSetChanged until the current layout pass ends,
                    // since RecyclerView throws if notified during one.
                    if (computingLayout) {
                        activity.findViewById<RecyclerView>(activity_cadtoimage_geshi_rv)
                            ?.post {
                                notifyDataSetChanged()
                            }
                    } else {
                        notifyDataSetChanged()
                    }


                }
            }
        }


        // Unlike the checked-change listener, this path has no isPressed guard; clicking the
        // already checked row returns before any call.
        holder?.itemView?.setOnClickListener { view ->
            if (bean?.isCheck!!) {
                return@setOnClickListener
            }

            activity.setOutputFormat(bean.code!!)

            // Example: two items with this row at layout position 0 end as true, false.
            shuchuList.element.forEachIndexed { index, item ->
                item.isCheck = index == holder?.layoutPosition
            }


            val computingLayout =
                activity.findViewById<RecyclerView>(activity_cadtoimage_geshi_rv)
                    ?.isComputingLayout!!
            if (computingLayout) {
                activity.findViewById<RecyclerView>(activity_cadtoimage_geshi_rv)
                    ?.post {
                        notifyDataSetChanged()
                    }
            } else {
                notifyDataSetChanged()
            }
        }
    }
}
