package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import com.example.yinleme.zhuanzhuandashi.bean.MyBean

internal object UnauthorizedBeanMapper : (Throwable) -> MyBean {
    /**
     * Matches "401" anywhere in the error text; other errors keep the bean's default code.
     */
    fun fromThrowable(throwable: Throwable): MyBean {
        val bean = MyBean()
        // Mark the result as unauthorized when the error mentions HTTP 401
        if (throwable.toString().contains("401")) {
            bean.code = 401
        }
        return bean
    }

    override fun invoke(throwable: Throwable): MyBean = fromThrowable(throwable)
}
