package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt;

import android.os.Handler;
import android.os.Message;

import kotlin.jvm.internal.Intrinsics;

/**
 * Receives messages but acts on none of them; what is only read.
 */
public final class MessageHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        super.handleMessage(msg);
        int what = msg.what;
    }
}
