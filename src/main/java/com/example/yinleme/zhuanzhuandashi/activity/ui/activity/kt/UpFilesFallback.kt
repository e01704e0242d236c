/*
 * Turns any failure into an empty UpFilesBean and ignores the throwable, so callers always receive
 * a result object.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import com.example.yinleme.zhuanzhuandashi.bean.UpFilesBean

object UpFilesFallback : (Throwable) -> UpFilesBean {
	override fun invoke(throwable: Throwable): UpFilesBean {
		return emptyResult(throwable)
	}
	
	fun emptyResult(@Suppress("UNUSED_PARAMETER") throwable: Throwable): UpFilesBean {
		return UpFilesBean()
	}
}
