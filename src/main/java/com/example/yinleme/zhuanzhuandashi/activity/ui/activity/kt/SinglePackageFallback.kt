/*
 * Builds a new SinglePackageBean with a service-error message, which loadSinglePackage uses when
 * its request fails.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import com.example.yinleme.zhuanzhuandashi.bean.SinglePackageBean

internal object SinglePackageFallback {
    fun defaultValue(throwable: Throwable?): SinglePackageBean {
        val fallback = SinglePackageBean()
        fallback.msg = "服务异常!"
        return fallback
    }
}
