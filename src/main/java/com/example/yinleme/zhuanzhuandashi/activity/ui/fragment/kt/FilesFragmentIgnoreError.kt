/*
 * Supplies a reusable error callback that silently discards any throwable, null included.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt

internal object FilesFragmentIgnoreError : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
    }
}
