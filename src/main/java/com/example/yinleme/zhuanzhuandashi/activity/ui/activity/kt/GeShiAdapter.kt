/*
 * Binds each GuGeTypeBean to a row showing its name and a RadioButton that mirrors isCheck. A pick
 * follows one path whether it comes from pressing the button or clicking the row. The bean's code
 * goes to the activity as the output format, and every item's isCheck is rewritten so only the
 * item at the holder's layout position stays true. The list is then refreshed, and the activity's
 * version is reset to "0" while its version list is rebuilt and pushed to the version adapter.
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

/**
 * The lists sit in Ref.ObjectRef cells shared with the caller; the adapter data is read from
 * shuchuList.element once here, while each pick reads element again.
 */
internal class GeShiAdapter(
    private val shuchuList: Ref.ObjectRef<List<GuGeTypeBean>>,
    private val activity: CadToImageActivity,
    private val banbenList1: Ref.ObjectRef<List<GuGeTypeBean>>,
    private val banbenList2: Ref.ObjectRef<List<GuGeTypeBean>>,
) : BaseQuickAdapter<GuGeTypeBean, BaseViewHolder>(R.layout.item_guge_list, shuchuList.element) {
    override fun convert(holder: BaseViewHolder?, bean: GuGeTypeBean?) {

        holder?.setText(R.id.item_guge_list_text, bean?.name)
        val checkBox = holder?.getView<RadioButton>(R.id.item_guge_list_check)

        checkBox?.isChecked = bean?.isCheck!!
        // Binding sets isChecked, which may fire a listener left on a recycled view from an
        // earlier binding; the isPressed check ignores any change not made by a touch.
        checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView?.isPressed!!) {
                if (isChecked) {
                    activity.setOutputFormat(bean?.code!!);
                    // Example: three items with this row at layout position 1 end as false, true,
                    // false.
                    shuchuList.element.forEachIndexed { index, item ->
                        item.isCheck = index == holder?.layoutPosition
                    }

                    // Defer the refresh while the list is still laying out
                    val computingLayout =
                        activity.findViewById<RecyclerView>(activity_cadtoimage_geshi_rv)
                            ?.isComputingLayout!!
                    // Calling notifyDataSetChanged during a layout pass makes RecyclerView throw
                    // IllegalStateException, so the call is posted to run after the pass.
                    if (computingLayout) {
                        activity.findViewById<RecyclerView>(activity_cadtoimage_geshi_rv)
                            ?.post {
                                notifyDataSetChanged()
                            }
                    } else {
                        notifyDataSetChanged()
                    }

                    // Changing the format resets the version choice and its list
                    if (activity.getFileType() == "dwg") {
                        // The branches differ only in the source list: banbenList1 when
                        // getFileType returns exactly "dwg", and banbenList2 for any other value.
                        activity.setVersion("0")
                        activity.setVersionList(activity.buildVersionList(banbenList1.element))
                        activity.getVersionAdapter()?.setNewData(activity.getVersionList())
                    } else {
                        activity.setVersion("0")
                        activity.setVersionList(activity.buildVersionList(banbenList2.element))
                        activity.getVersionAdapter()?.setNewData(activity.getVersionList())
                    }
                }
            }
        }


        // A row click has no isPressed guard; returning early for an already checked row keeps a
        // repeat click from resetting the version.
        holder?.itemView?.setOnClickListener { view ->
            if (bean?.isCheck!!) {
                return@setOnClickListener
            }

            activity.setOutputFormat(bean.code!!)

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

            if (activity.getFileType() == "dwg") {
                activity.setVersion("0")
                activity.setVersionList(activity.buildVersionList(banbenList1.element))
                activity.getVersionAdapter()?.setNewData(activity.getVersionList())
            } else {
                activity.setVersion("0")
                activity.setVersionList(activity.buildVersionList(banbenList2.element))
                activity.getVersionAdapter()?.setNewData(activity.getVersionList())
            }


        }
    }
}
