/*
 * On click, calls showLoading and then loadData on the held activity; the clicked view is unused.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.view.View

internal class ReloadClickListener(private val activity: CadToImageActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.showLoading()
        activity.loadData()
    }
}
