/*
 * Converts a Throwable into a default FilesListBean, setting code to 401 whenever the error's
 * string form contains 401.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt

import com.example.yinleme.zhuanzhuandashi.bean.FilesListBean

object FilesListErrorMapper : (Throwable) -> FilesListBean {
    override fun invoke(throwable: Throwable): FilesListBean {
        val filesListBean = FilesListBean()
        if (throwable.toString().contains("401")) {
            filesListBean.code = 401
        }
        return filesListBean
    }
}
