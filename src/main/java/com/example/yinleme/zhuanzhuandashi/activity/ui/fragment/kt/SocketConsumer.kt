/*
 * Discards any BaseSocketBean; invoke forwards to consume, so the object works as a
 * (BaseSocketBean) -> Unit.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt

import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean

object SocketConsumer : (BaseSocketBean) -> Unit {
    fun consume(bean: BaseSocketBean) = Unit

    override operator fun invoke(bean: BaseSocketBean) {
        consume(bean)
    }
}
