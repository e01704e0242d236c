package com.example.yinleme.zhuanzhuandashi.widget

import android.view.View
import android.widget.PopupWindow

/** The app's popup window; callers use PopupWindow's own members. */
class MyPopupWindow(contentView: View, width: Int, height: Int) : PopupWindow(contentView, width, height)
