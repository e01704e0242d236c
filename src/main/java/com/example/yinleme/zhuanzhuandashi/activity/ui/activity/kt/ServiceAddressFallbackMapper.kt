/*
 * Maps any Throwable to a default-constructed ServiceAddressBean, so callers get a value in place
 * of the error; invoke forwards to fromThrowable.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import com.example.yinleme.zhuanzhuandashi.bean.ServiceAddressBean

internal object ServiceAddressFallbackMapper : (Throwable) -> ServiceAddressBean {
    fun fromThrowable(throwable: Throwable): ServiceAddressBean = ServiceAddressBean()

    override fun invoke(throwable: Throwable): ServiceAddressBean = fromThrowable(throwable)
}
