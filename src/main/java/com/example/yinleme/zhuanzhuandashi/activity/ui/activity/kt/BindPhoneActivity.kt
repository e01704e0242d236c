/*
 * Runs a screen where the user enters a phone number, requests a verification code and then
 * submits both to bind that number to the account. Both requests run on the io scheduler, report
 * back on the main thread and are held in one CompositeDisposable that onDestroy clears. A
 * 60-second resend countdown is shown on the send button by an interval timer. It is mirrored in
 * the shared CountdownManager, so reopening the screen resumes the remaining seconds.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean

import java.util.concurrent.TimeUnit

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import unnamed.ApiClient
import unnamed.BasePresenter
import unnamed.CountdownManager
import unnamed.FileUtils
import unnamed.ToastUtil

class BindPhoneActivity : BaseActivity<BasePresenter>() {

    /**
     * Seconds left before another code can be requested; each timer tick lowers it, and the button
     * reads as idle once it reaches zero.
     */
    var countdown = 0
    /**
     * The running countdown timer; it is disposed by the tick that reaches zero and again in
     * onDestroy.
     */
    var timerDisposable: Disposable? = null
    // The send-code and bind requests in flight; disposed with the screen.
    private val requests = CompositeDisposable()

    override fun createPresenter(): BasePresenter = BasePresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.example.yinleme.qntpys.R.layout.activity_bind_phone)

        // Sizes the spacer view to the status bar height so the content sits below it.
        findViewById<View>(R.id.layout_status_height).layoutParams.height = FileUtils.getStatusBarHeight(this)

        findViewById<ImageView>(R.id.activity_bind_phone_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.activity_bind_phone_getcode).setOnClickListener {
            // The pattern accepts exactly 11 digits starting with 1, e.g. 13800000000; anything
            // shorter, longer or with other characters is rejected here.
            if (findViewById<EditText>(R.id.activity_bind_phone_phone).text.toString().isEmpty() ||
                !findViewById<EditText>(R.id.activity_bind_phone_phone).text.toString().matches(Regex("^(1)\\d{10}$"))
            ) {
                ToastUtil.show("请输入正确的手机号!")
                return@setOnClickListener
            }
            // The button text doubles as the idle flag: while a countdown is shown the text
            // differs, so taps do nothing until the timer restores the original label.
            if (findViewById<TextView>(R.id.activity_bind_phone_getcode).text == "发送验证码") {
                showLoading()
                sendVerificationCode(
                    findViewById<EditText>(R.id.activity_bind_phone_phone).text.toString()
                )
                countdown = 60
                findViewById<TextView>(R.id.activity_bind_phone_getcode).text = "60秒后获取"
                // Records the start in the shared manager so a later instance of this screen can
                // pick up the remaining seconds in onCreate.
                CountdownManager.getInstance().start()
                // The first tick arrives after one second, taking 60 to 59; the sixtieth tick
                // reaches 0, restores the label and disposes the timer.
                timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(CountdownTickObserver(this))
            }
        }

        findViewById<TextView>(R.id.activity_bind_phone_ok).setOnClickListener {
            if (findViewById<EditText>(R.id.activity_bind_phone_phone).text.toString().isEmpty() ||
                !findViewById<EditText>(R.id.activity_bind_phone_phone).text.toString().matches(Regex("^(1)\\d{10}$"))
            ) {
                ToastUtil.show("请输入正确的手机号!")
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.activity_bind_phone_code).text.toString().isEmpty()) {
                ToastUtil.show("请输入验证码!")
                return@setOnClickListener
            }
            showLoading()
            bindPhone(
                findViewById<EditText>(R.id.activity_bind_phone_phone).text.toString(),
                findViewById<EditText>(R.id.activity_bind_phone_code).text.toString()
            )
        }
        // Resume a countdown that is still running in the shared manager
        countdown = CountdownManager.getInstance().getRemainingSeconds()
        if (countdown != 0) {
            findViewById<TextView>(R.id.activity_bind_phone_getcode).text = "${countdown}秒后获取"
            timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Long> {
                    // Same per-tick logic as CountdownTickObserver, applied to the resumed
                    // countdown.
                    override fun accept(t: Long) {
                        countdown--
                        if (countdown > 0) {
                            findViewById<TextView>(R.id.activity_bind_phone_getcode).text =
                                "${countdown}秒后获取"
                        } else {
                            findViewById<TextView>(R.id.activity_bind_phone_getcode).text =
                                "发送验证码"
                            timerDisposable?.dispose()
                        }
                    }
                })
        }
    }

    /**
     * The "bind" argument is passed with the phone to the send-code call; the server's message is
     * shown either way, since onErrorReturn turns a failure into a bean carrying the generic error
     * text.
     */
    fun sendVerificationCode(phone: String) {
        requests.add(ApiClient.get().sendCode(phone, "bind")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(SendCodeErrorFallback)
            .doOnNext(object : (BaseSocketBean?) -> Unit {
                override fun invoke(bean: BaseSocketBean?) {
                    dismissLoading()
                    if (bean != null) {
                        ToastUtil.show(bean.msg)
                    } else {
                        ToastUtil.show("服务异常!")
                    }
                }
            })
            .doOnError(object : (Throwable?) -> Unit {
                override fun invoke(e: Throwable?) {
                    dismissLoading()
                    ToastUtil.show("服务异常!")
                }
            })
            .subscribe())
    }

    /**
     * Only a reply with code 1 counts as success; any other reply just shows its msg and leaves
     * the screen open so the user can retry.
     */
    fun bindPhone(phone: String, code: String) {
        requests.add(ApiClient.get().bindPhone(phone, code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(BindErrorFallback)
            .doOnNext(object : (BaseSocketBean?) -> Unit {
                override fun invoke(bean: BaseSocketBean?) {
                    dismissLoading()
                    if (bean != null) {
                        if (bean.code == 1) {
                            ToastUtil.show("绑定成功!")
                            // Stores the number app-wide and returns it to the caller under the
                            // "phone" extra with RESULT_OK before closing.
                            App.mobile = phone
                            val intent = Intent()
                            intent.putExtra("phone", phone)
                            setResult(RESULT_OK, intent)
                            finish()
                        } else {
                            ToastUtil.show(bean.msg)
                        }
                    } else {
                        ToastUtil.show("服务异常!")
                    }
                }
            })
            .doOnError(object : (Throwable?) -> Unit {
                override fun invoke(e: Throwable?) {
                    dismissLoading()
                    ToastUtil.show("服务异常!")
                }
            })
            .subscribe())
    }

    /**
     * Disposing the requests stops their callbacks from touching views after the screen is gone;
     * the shared CountdownManager is left running so the countdown survives.
     */
    override fun onDestroy() {
        super.onDestroy()
        requests.dispose()
        if (timerDisposable != null && !timerDisposable!!.isDisposed) {
            timerDisposable?.dispose()
            timerDisposable = null
        }
    }

    /**
     * Tick handler for a countdown started from the send button; it holds the activity to update
     * its label and field on each tick.
     */
    private class CountdownTickObserver(private val activity: BindPhoneActivity) : Consumer<Long> {
        override fun accept(t: Long) {
            activity.countdown--
            if (activity.countdown > 0) {
                activity.findViewById<TextView>(R.id.activity_bind_phone_getcode).text =
                    "${activity.countdown}秒后获取"
            } else {
                activity.findViewById<TextView>(R.id.activity_bind_phone_getcode).text = "发送验证码"
                activity.timerDisposable?.dispose()
            }
        }
    }

    /**
     * Replaces a failed send-code call with a bean whose msg is the generic service-error text.
     */
    private object SendCodeErrorFallback : (Throwable) -> BaseSocketBean {
        override fun invoke(throwable: Throwable): BaseSocketBean = BaseSocketBean().apply { msg = "服务异常!" }
    }

    /**
     * Same fallback for the bind call, so the doOnNext handler shows the error message instead of
     * the stream ending in an error.
     */
    private object BindErrorFallback : (Throwable) -> BaseSocketBean {
        override fun invoke(throwable: Throwable): BaseSocketBean = BaseSocketBean().apply { msg = "服务异常!" }
    }
}
