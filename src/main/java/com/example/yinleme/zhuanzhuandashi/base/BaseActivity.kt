package com.example.yinleme.zhuanzhuandashi.base

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.SPUtils
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.OpenVipActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import unnamed.BasePresenter
import unnamed.LoginManager
import unnamed.FileUtils

/**
 * Base of every screen: presenter slot, App, SharedPreferences helper, the shared dialogs, login
 * entry, and EventBus registration of screens that declare @Subscribe methods.
 */
abstract class BaseActivity<P : BasePresenter> : AppCompatActivity() {
    lateinit var mApp: App
    var mPresenter: P? = null
    val prefs: SPUtils by lazy { SPUtils.getInstance() }
    private var loadingDialog: Dialog? = null
    private var subscribed = false

    abstract fun createPresenter(): P?

    companion object {
        @JvmField val MEDIA_IMAGES_PERMISSIONS = arrayOf("android.permission.READ_MEDIA_IMAGES")
        @JvmField val STORAGE_PERMISSIONS = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        mApp = App.getInstance()
        mPresenter = createPresenter()
        subscribed = javaClass.methods.any { it.isAnnotationPresent(Subscribe::class.java) }
        if (subscribed && !EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        if (subscribed) EventBus.getDefault().unregister(this)
        dismissLoading()
        super.onDestroy()
    }

    fun showLoading() = showProgress("加载中...")

    fun showProgress(text: String) {
        val dialog = loadingDialog ?: Dialog(this, R.style.h1_dialog).apply {
            setContentView(R.layout.dialog_loading)
            setCancelable(false)
            loadingDialog = this
        }
        dialog.findViewById<TextView>(R.id.dialog_loading_text).text = text
        if (!dialog.isShowing && !isFinishing) dialog.show()
    }

    fun dismissLoading() {
        loadingDialog?.takeIf { it.isShowing }?.dismiss()
    }

    /** A notice rendered from html; "确定" runs [ok], "取消" (shown only with a [cancel]) runs [cancel]. */
    fun showHintDialog(html: String, ok: View.OnClickListener?, cancel: View.OnClickListener?) =
        prompt(html, "确定", ok, if (cancel != null) "取消" else null, cancel)

    /** The file is over the member's size cap ([App.fileMaxSize] MiB). */
    fun showFileSizeDialog(size: Long) = prompt(
        "您的文件大小为" + FileUtils.formatFileSize(size) + ",<br />超过了当前会员" + App.fileMaxSize + "M的文件大小上限,<br />升级会员可转换更大的文件。",
        "升级会员", openVip(), "取消", null)

    /** The free uses are used up: a guest is asked to sign in, a signed-in user to open VIP. */
    fun showFreeTimesUsedDialog(type: String) {
        if (mApp.token.isEmpty()) {
            prompt("您的免费使用次数已用完,<br />登录后可继续使用。", "去登录", View.OnClickListener { startLogin(type) }, "取消", null)
        } else {
            prompt("您的免费使用次数已用完,<br />开通会员即可继续使用。", "开通会员", openVip(), "取消", null)
        }
    }

    /** The plan's daily file count is reached. */
    fun showFileLimitDialog() = prompt("您今日可转换的文件数量已达上限,<br />升级会员可转换更多文件。", "升级会员", openVip(), "取消", null)

    /** Fewer uses are left than the files chosen. */
    fun showCountLimitDialog(remaining: Int) = prompt(
        "您今日还可转换" + remaining + "份文件,<br />请减少选择的文件或升级会员。", "升级会员", openVip(), "取消", null)

    /** Batch conversion is for members. */
    fun showVipDialog(type: String) = prompt("批量转换为会员功能,<br />开通会员即可使用。", "开通会员", openVip(), "取消", null)

    /** The plan does not allow batches: open VIP, or go on with [action] (the single chosen file). */
    fun showBatchDialog(title: String, action: Runnable?) = prompt(
        "您开通的会员暂不支持" + title + ",<br />升级会员即可使用。", "升级会员", openVip(), "继续单个转换",
        View.OnClickListener { action?.run() })

    fun startLogin(type: String = "") = LoginManager.instance.startLogin(this, type)

    fun hideSoftKeyboard() {
        val view = currentFocus ?: window.decorView
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun openVip() = View.OnClickListener { startActivity(Intent(this, OpenVipActivity::class.java)) }

    private fun prompt(html: String, okText: String, ok: View.OnClickListener?, cancelText: String?, cancel: View.OnClickListener?) {
        val dialog = Dialog(this, R.style.h1_dialog)
        dialog.setContentView(R.layout.dialog_hint)
        dialog.findViewById<TextView>(R.id.dialog_hint_text).text = Html.fromHtml(html)
        val okView = dialog.findViewById<TextView>(R.id.dialog_hint_ok)
        okView.text = okText
        okView.setOnClickListener { dialog.dismiss(); ok?.onClick(it) }
        val cancelView = dialog.findViewById<TextView>(R.id.dialog_hint_cancel)
        cancelView.visibility = if (cancelText == null) View.GONE else View.VISIBLE
        cancelView.text = cancelText
        cancelView.setOnClickListener { dialog.dismiss(); cancel?.onClick(it) }
        dialog.show()
    }
}
