/*
 * Turns any Throwable into a fresh default DownFileInForBean and discards the error's details.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt

import com.example.yinleme.zhuanzhuandashi.bean.DownFileInForBean

object DownFileErrorMapper : (Throwable) -> DownFileInForBean {
    override fun invoke(throwable: Throwable): DownFileInForBean {
        return DownFileInForBean()
    }
}
