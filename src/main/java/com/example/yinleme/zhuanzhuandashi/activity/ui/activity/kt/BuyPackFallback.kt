/*
 * Builds a new BuyPackBean with a service-error message, which buyPackage uses when the order
 * request fails.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import com.example.yinleme.zhuanzhuandashi.bean.BuyPackBean

internal object BuyPackFallback {
    fun defaultValue(throwable: Throwable?): BuyPackBean {
        val fallback = BuyPackBean()
        fallback.msg = "服务异常!"
        return fallback
    }
}
