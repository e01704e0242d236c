/*
 * Turns any Throwable into a freshly constructed FileCountBean without reading the error; invoke
 * delegates to fromThrowable.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import com.example.yinleme.zhuanzhuandashi.bean.FileCountBean

internal object FallbackFileCountMapper : (Throwable) -> FileCountBean {
    fun fromThrowable(throwable: Throwable): FileCountBean = FileCountBean()

    override fun invoke(p1: Throwable): FileCountBean = fromThrowable(p1)
}
