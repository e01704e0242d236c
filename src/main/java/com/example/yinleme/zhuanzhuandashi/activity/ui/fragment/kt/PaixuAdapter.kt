/*
 * Lists sort options and, on a tap, changes the fragment's sort order, relabels the tapped row and
 * reloads the fragment's list from the first page. The adapter and fragment share state: the row
 * position picks the sort key, and each row's dec field holds the order last applied to that row.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.bean.FilesPaiXuBean

class PaixuAdapter(
    private val newPaiXuList: List<FilesPaiXuBean>, private val fragment: FilesFragment
) : BaseQuickAdapter<FilesPaiXuBean, BaseViewHolder>(R.layout.item_files_type_list, newPaiXuList) {

    override fun convert(helper: BaseViewHolder?, item: FilesPaiXuBean?) {
        helper?.setText(R.id.item_files_type_list_text, item?.name)

        // The next order follows from the row's stored dec: empty goes to desc, desc goes to asc,
        // and any other value goes back to desc.
        helper?.itemView?.setOnClickListener { v ->
            if (item?.dec == "") {
                fragment.setSortOrder("desc")

                // The new label depends on whether the current name contains the time or size
                // text; any other row gets the name label.
                if (item?.name!!.contains("时间")) {
                    newPaiXuList[helper?.layoutPosition!!].name = "按时间(升序)"
                } else if (item?.name!!.contains("大小")) {
                    newPaiXuList[helper?.layoutPosition!!].name = "按大小(升序)"
                } else {
                    newPaiXuList[helper?.layoutPosition!!].name = "按名称(升序)"
                }

            } else if (item?.dec == "desc") {
                fragment.setSortOrder("asc")

                if (item?.name!!.contains("时间")) {
                    newPaiXuList[helper?.layoutPosition!!].name = "按时间(降序)"
                } else if (item?.name!!.contains("大小")) {
                    newPaiXuList[helper?.layoutPosition!!].name = "按大小(降序)"
                } else {
                    newPaiXuList[helper?.layoutPosition!!].name = "按名称(降序)"
                }

            } else {
                fragment.setSortOrder("desc")

                if (item?.name!!.contains("时间")) {
                    newPaiXuList[helper!!.layoutPosition].name = "按时间(升序)"
                } else if (item?.name!!.contains("大小")) {
                    newPaiXuList[helper!!.layoutPosition].name = "按大小(升序)"
                } else {
                    newPaiXuList[helper!!.layoutPosition].name = "按名称(升序)"
                }
            }

            // Sort keys are looked up by the same position as the rows, so both lists must stay in
            // the same order.
            fragment.setSortKey(fragment.getSortKeys()[helper!!.layoutPosition])

            // Storing the applied order in dec lets the next tap on this row move on from it.
            newPaiXuList[helper?.layoutPosition!!].dec = fragment.getSortOrder()

            this.notifyDataSetChanged()

            fragment.getPaixuPop()?.dismiss()
            // Paging goes back to page 1 with load-more off before getList, so the reload starts
            // at the first page.
            fragment.setPage(1)
            fragment.setLoadMore(false)
            fragment.showLoading()
            fragment.getList()

        }
    }
}
