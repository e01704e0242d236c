/*
 * Converts any Throwable into a default BaseSocketBean. invoke delegates to mapErrorToSocketBean,
 * which ignores the error.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt

import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean

object SocketErrorMapper : (Throwable) -> BaseSocketBean {
    fun mapErrorToSocketBean(throwable: Throwable): BaseSocketBean {
        return BaseSocketBean()
    }

    override operator fun invoke(throwable: Throwable): BaseSocketBean = mapErrorToSocketBean(throwable)
}
