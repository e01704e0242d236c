/*
 * Binds each GuGeTypeBean to a row with its name and a RadioButton mirroring isCheck, and lets one
 * row be picked. Pressing the button or clicking the row passes the bean's code to the activity's
 * setColorMode. It then rewrites isCheck on every item of secaiList.element so only the item at
 * the holder's layout position is true. Finally it refreshes the list, posting the refresh when
 * the RecyclerView found by activity_cadtoimage_secai_rv is mid-layout.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.R.id.activity_cadtoimage_secai_rv
import com.example.yinleme.zhuanzhuandashi.bean.GuGeTypeBean
import kotlin.jvm.internal.Ref

internal class SecaiAdapter(
    private val secaiList: Ref.ObjectRef<List<GuGeTypeBean>>,
    private val activity: CadToImageActivity,
) : BaseQuickAdapter<GuGeTypeBean, BaseViewHolder>(R.layout.item_guge_list, secaiList.element) {
    override fun convert(holder: BaseViewHolder?, bean: GuGeTypeBean?) {

        holder?.setText(R.id.item_guge_list_text, bean?.name)
        val checkBox = holder?.getView<RadioButton>(R.id.item_guge_list_check)

        checkBox?.isChecked = bean?.isCheck!!
        // The isPressed check drops changes made by code, such as the isChecked set during binding
        // firing a listener kept from an earlier binding.
        checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView?.isPressed!!) {

                if (isChecked) {
                    activity.setColorMode(bean?.code!!);
                    secaiList.element.forEachIndexed { index, item ->
                        item.isCheck = index == holder?.layoutPosition
                    }


                    // Defer the refresh while the list is still laying out
                    val computingLayout =
                        activity.findViewById<RecyclerView>(activity_cadtoimage_secai_rv)
                            ?.isComputingLayout!!
                    // RecyclerView throws IllegalStateException if notified during layout, hence
                    // the post.
                    if (computingLayout) {
                        activity.findViewById<RecyclerView>(activity_cadtoimage_secai_rv)
                            ?.post {
                                notifyDataSetChanged()
                            }
                    } else {
                        notifyDataSetChanged()
                    }
                }
            }
        }


        // An already checked row returns at once, so repeat clicks neither call setColorMode nor
        // refresh the list.
        holder?.itemView?.setOnClickListener { view ->
            if (bean?.isCheck!!) {
                return@setOnClickListener
            }

            activity.setColorMode(bean.code!!)

            // Example: with four items and this row at layout position 3, only the last item stays
            // checked.
            secaiList.element.forEachIndexed { index, item ->
                item.isCheck = index == holder?.layoutPosition
            }


            val computingLayout =
                activity.findViewById<RecyclerView>(activity_cadtoimage_secai_rv)
                    ?.isComputingLayout!!
            if (computingLayout) {
                activity.findViewById<RecyclerView>(activity_cadtoimage_secai_rv)
                    ?.post {
                        notifyDataSetChanged()
                    }
            } else {
                notifyDataSetChanged()
            }


        }
    }
}
