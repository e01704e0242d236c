package unnamed

import android.app.Activity
import com.blankj.utilcode.util.SPUtils
import com.example.yinleme.zhuanzhuandashi.App
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

/**
 * Stand-in for the sign-in service (not rebuilt): signs in to the replacement server's one local
 * account, keeps its token and user id in App and SPUtils ("token", "userId"), then posts
 * MainEvent("login"). [type] is the tool the user was on; the stand-in does not use it.
 */
class LoginManager {
    fun startLogin(activity: Activity, type: String) {
        val app = App.getInstance()
        ApiClient.get().login(app.deviceId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bean ->
                if (bean.code == 1 && bean.data != null) {
                    app.token = bean.data.token
                    app.userId = bean.data.user_id
                    SPUtils.getInstance().put("token", app.token)
                    SPUtils.getInstance().put("userId", app.userId)
                    EventBus.getDefault().post(MainEvent("login"))
                } else {
                    ToastUtil.show(bean.msg ?: "登录失败!")
                }
            }, { ToastUtil.show("登录失败,请检查网络!") })
    }

    companion object {
        @JvmStatic
        val instance = LoginManager()
    }
}
