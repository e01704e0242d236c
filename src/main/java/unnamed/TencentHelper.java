package unnamed;

import android.content.Context;
import android.content.Intent;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

/** The QQ share SDK's entry points as the app uses them. */
public class TencentHelper {
    public static Tencent createTencent(String appId, Context context, String authority) {
        return Tencent.createInstance(appId, context, authority);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, IUiListener listener) {
        Tencent.onActivityResultData(requestCode, resultCode, data, listener);
    }
}
