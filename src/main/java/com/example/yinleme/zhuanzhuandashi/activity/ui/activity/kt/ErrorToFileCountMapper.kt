/*
 * Maps any Throwable to a new default FileCountBean and ignores the error; invoke just forwards to
 * fromThrowable.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import com.example.yinleme.zhuanzhuandashi.bean.FileCountBean

internal object ErrorToFileCountMapper : (Throwable) -> FileCountBean {
    fun fromThrowable(throwable: Throwable): FileCountBean = FileCountBean()

    override fun invoke(p1: Throwable): FileCountBean = fromThrowable(p1)
}
