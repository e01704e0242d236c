package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt

import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean

/**
 * Any error becomes an empty BaseSocketBean, and the throwable is ignored.
 */
object SocketErrorMapper : (Throwable) -> BaseSocketBean {
    fun mapErrorToSocketBean(throwable: Throwable): BaseSocketBean = BaseSocketBean()

    override operator fun invoke(throwable: Throwable): BaseSocketBean = mapErrorToSocketBean(throwable)
}
