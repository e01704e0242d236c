package unnamed;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/** Tells the user how a QQ share ended. */
public class ShareListener implements IUiListener {
    @Override
    public void onComplete(Object response) { ToastUtil.show("分享成功"); }

    @Override
    public void onError(UiError error) { ToastUtil.show("分享失败"); }

    @Override
    public void onCancel() { ToastUtil.show("分享已取消"); }
}
