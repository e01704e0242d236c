/*
 * Maps any Throwable to a new, empty BannerBean and ignores the error; invoke forwards to
 * mapErrorToBanner, so the object works as a (Throwable) -> BaseSocketBean.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt

import com.example.yinleme.zhuanzhuandashi.bean.BannerBean
import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean

object BannerErrorMapper : (Throwable) -> BaseSocketBean {
    fun mapErrorToBanner(throwable: Throwable): BaseSocketBean = BannerBean()

    override operator fun invoke(throwable: Throwable): BaseSocketBean = mapErrorToBanner(throwable)
}
