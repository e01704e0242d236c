/*
 * Reserves dividerPx after every item in getItemOffsets and paints that reserved strip in onDraw
 * with one reused anti-aliased fill paint. onDraw runs before the items are drawn. Any orientation
 * other than 0 takes the horizontal branch.
 */
package com.example.yinleme.zhuanzhuandashi.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Divider of [dividerPx] in [color]. orientation 0: a line under each row of a vertical list;
 * 1: a gap after each item of a horizontal list.
 */
class MyRecyclerViewDivider(context: Context, private val orientation: Int, private val dividerPx: Int, color: Int) :
    RecyclerView.ItemDecoration() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The last item gets the space too, so a divider also follows the final item.
        if (orientation == 0) outRect.set(0, 0, 0, dividerPx) else outRect.set(0, 0, dividerPx, 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val lp = child.layoutParams as RecyclerView.LayoutParams
            if (orientation == 0) {
                // E.g. a child ending at 100 px with bottom margin 4 and dividerPx 2 gets a band
                // from 104 to 106 across the width inside the padding.
                val top = child.bottom + lp.bottomMargin
                c.drawRect(parent.paddingLeft.toFloat(), top.toFloat(), (parent.width - parent.paddingRight).toFloat(), (top + dividerPx).toFloat(), paint)
            } else {
                val left = child.right + lp.rightMargin
                c.drawRect(left.toFloat(), parent.paddingTop.toFloat(), (left + dividerPx).toFloat(), (parent.height - parent.paddingBottom).toFloat(), paint)
            }
        }
    }
}
