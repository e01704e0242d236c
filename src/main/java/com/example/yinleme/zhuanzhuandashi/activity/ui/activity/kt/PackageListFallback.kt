/*
 * Builds a new PackageListBean with a service-error message, which loadPackageList uses when its
 * request fails.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import com.example.yinleme.zhuanzhuandashi.bean.PackageListBean

internal object PackageListFallback {
    fun defaultValue(throwable: Throwable?): PackageListBean {
        val fallback = PackageListBean()
        fallback.msg = "服务异常!"
        return fallback
    }
}
