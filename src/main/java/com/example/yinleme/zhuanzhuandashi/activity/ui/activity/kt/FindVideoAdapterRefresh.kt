package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import com.example.yinleme.zhuanzhuandashi.bean.VideoFileBean2

/** The list FindVideoActivity sets when the deep scan ends before any list was shown: the same day groups. */
class FindVideoAdapterRefresh(activity: FindVideoActivity, list: MutableList<VideoFileBean2>) :
    FindVideoAdapter(activity, list)
