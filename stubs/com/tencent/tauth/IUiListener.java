// Stand-in for the QQ share SDK's com.tencent.tauth.IUiListener (open_sdk, not served): the share callback.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
