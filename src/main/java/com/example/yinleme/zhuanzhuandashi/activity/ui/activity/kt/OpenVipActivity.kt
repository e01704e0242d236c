/*
 * Sells memberships: the user picks a package from a server list or buys a number of uses of a
 * single package, and pays through WeChat or Alipay. onCreate fills the per-tier labels from App
 * statics, builds the reviews, wires the listeners and calls loadPackageList. The purchase-mode
 * radio switches between loadPackageList and loadSinglePackage. Selection state is split between
 * fields (selectedPackageId, price, payType) and App statics (goods id, name, count, pay amount),
 * which PackageListAdapter and payHandler share. buyPackage creates the order and passes it to the
 * WeChat SDK or to an Alipay worker thread, whose result comes back through payHandler.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.AppUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.bean.PackageListBean
import com.example.yinleme.zhuanzhuandashi.bean.PingJiaBean
import com.example.yinleme.zhuanzhuandashi.bean.WechatBackInForBean
import com.example.yinleme.zhuanzhuandashi.widget.MyRecyclerViewDivider
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelpay.PayReq
import com.umeng.analytics.MobclickAgent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.ApiClient
import unnamed.BasePresenter
import unnamed.DensityUtils
import unnamed.FileUtils
import unnamed.MainEvent
import unnamed.OrderUpdateEvent
import unnamed.PayEvent
import unnamed.PayNameEvent
import unnamed.PayResult
import unnamed.ToastUtil
import unnamed.UserUtils

/**
 * The fields hold the screen's own selection, while App statics carry the goods and amount that
 * payHandler posts. PackageListAdapter reaches back in through packageList, setSelectedPackageId,
 * updateZhezhaoVisibility and getApp.
 */
class OpenVipActivity : BaseActivity<BasePresenter>() {

    /**
     * The circle and brand icons are loaded once in onCreate. onPayTypeChanged pairs each brand
     * icon with the selected or the unselected circle.
     */
    private var yuanSelectDrawable: Drawable? = null
    private var yuanNoSelectDrawable: Drawable? = null
    private var wechatDrawable: Drawable? = null
    private var alipayDrawable: Drawable? = null
    /**
     * Null until loadPackageList succeeds, which is why mainEvent calls notifyDataSetChanged on it
     * through ?..
     */
    private var packageAdapter: BaseQuickAdapter<PackageListBean.Data, BaseViewHolder>? = null

    private var pageTitle: String = ""
    private var subtitle: String = ""
    private var vipLevel: String = "0"
    private var vipStatusText: String = "您尚不是会员"
    private var expireText: String = ""
    /**
     * Unit price of the single package as a decimal string. Only loadSinglePackage sets it, and
     * switching to package mode empties it. While it is empty, afterTextChanged shows the count
     * but computes no total.
     */
    private var price: String = ""

    /**
     * Public because PackageListAdapter walks it to move the check flag. loadPackageList either
     * refills this list in place or replaces it with the response list, and the adapter is then
     * built on whichever object it holds.
     */
    @JvmField var packageList: MutableList<PackageListBean.Data> = mutableListOf()
    private var displayList: MutableList<PackageListBean.Data> = mutableListOf()

    /**
     * Empty means nothing is chosen. onBuyClick and mainEvent refuse to buy until a card click,
     * the recommended package or the single-package response sets it.
     */
    private var selectedPackageId: String = ""
    /**
     * Either "wechat" or "alipay". It is sent to the server with the order and picks the SDK
     * branch in buyPackage. It starts as "wechat".
     */
    private var payType: String = "wechat"

    /**
     * The four review lists are read by the same index in onCreate, with reviewNames.size (3) as
     * the bound. Tags and contents therefore need at least as many entries, and only the first
     * three of the six avatars are used.
     */
    private val reviewNames = listOf("椰椰", "樱花草", "15*******66")
    private val reviewTags = listOf("在校学生", "白领", "设计工程师")
    private val reviewContents = listOf(
        "APP支持的都是常见的压缩功能、PDF压缩真的很赞，希望后面能出更多的功能",
        "一直都是在电脑端进行PDF压缩，有这款软件后，手机也能轻松进行文件压缩了。",
        "操作简单，压缩功能也很齐全。很喜欢这款简单好用的压缩APP"
    )
    private val reviewAvatars = listOf(
        R.drawable.head6,
        R.drawable.head1,
        R.drawable.head2,
        R.drawable.head3,
        R.drawable.head4,
        R.drawable.head5
    )

    /**
     * Built once in onCreate and handed to the PingJiaAdapter created there.
     */
    private var reviewList: MutableList<PingJiaBean> = mutableListOf()

    /**
     * Fetches the per-use package. On success it stores the unit price, shows it as the total for
     * one use, records the goods in App statics with a count of 1 and selects the package id.
     * Selecting the id is what lets onBuyClick proceed in per-use mode.
     */
    private fun loadSinglePackage() {
        val observable = ApiClient.get().getSinglePackage(mApp.token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // onErrorReturn turns a failed request into a SinglePackageFallback bean, so failures
        // normally reach doOnNext and are reported by its code check rather than by doOnError.
        // Both paths dismiss the loading dialog opened by the caller.
        observable
            .onErrorReturn { throwable -> SinglePackageFallback.defaultValue(throwable) }
            .doOnNext { data ->
                dismissLoading()
                if (data != null) {
                    if (data.code == 1) {
                        if (data.data != null) {
                            setPrice(data.data.price)
                            findViewById<TextView>(R.id.activity_open_vip_buy_allmoney).text = price
                            // BigDecimal(price) needs price to be a plain decimal string such as
                            // "9.9"; anything else throws.
                            App.payMoney = BigDecimal(price)
                            App.goodsId = data.data.id
                            App.goodsName = data.data.name
                            App.goodsNum = 1
                            setSelectedPackageId(data.data.id)
                        } else {
                            ToastUtil.show("没有获取到套餐信息!")
                        }
                    } else {
                        ToastUtil.show(data.msg)
                    }
                } else {
                    ToastUtil.show("服务异常!")
                }
            }
            .doOnError {
                dismissLoading()
                ToastUtil.show("服务异常!")
            }
            .subscribe()
    }

    /**
     * Shows one of three overlay views, chosen by package name. Names containing 周, 月 or 季 show
     * zhezhao2. Otherwise 年 shows zhezhao3 and 超级 shows zhezhao4, and a name with none of these
     * leaves all three as they were. The first test wins, so a name holding both 超级 and 月 shows
     * zhezhao2.
     */
    fun updateZhezhaoVisibility(name: String) {
        if (!name.contains("周") && !name.contains("月") && !name.contains("季")) {
            if (name.contains("年")) {
                findViewById<View>(R.id.activity_open_vip_zhezhao2).visibility = View.INVISIBLE
                findViewById<View>(R.id.activity_open_vip_zhezhao3).visibility = View.VISIBLE
                findViewById<View>(R.id.activity_open_vip_zhezhao4).visibility = View.INVISIBLE
            } else if (name.contains("超级")) {
                findViewById<View>(R.id.activity_open_vip_zhezhao2).visibility = View.INVISIBLE
                findViewById<View>(R.id.activity_open_vip_zhezhao3).visibility = View.INVISIBLE
                findViewById<View>(R.id.activity_open_vip_zhezhao4).visibility = View.VISIBLE
            }
        } else {
            findViewById<View>(R.id.activity_open_vip_zhezhao2).visibility = View.VISIBLE
            findViewById<View>(R.id.activity_open_vip_zhezhao3).visibility = View.INVISIBLE
            findViewById<View>(R.id.activity_open_vip_zhezhao4).visibility = View.INVISIBLE
        }
    }

    private fun onBackClick(v: View) {
        finish()
    }

    /**
     * Lowers the use count by one, never below 1, and resets an empty field to 1. Each setText
     * fires the watcher set in onCreate, which recomputes the total; setSelection keeps the cursor
     * at the end. Example: 3 becomes 2, while 1 only shows a toast.
     */
    private fun onCishuMinusClick(v: View) {
        val cishuEdit = findViewById<EditText>(R.id.activity_open_vip_cishu_number)
        val value = cishuEdit.text.toString()
        if (value.length > 0) {
            if (cishuEdit.text.toString().toInt() > 1) {
                val newValue = cishuEdit.text.toString().toInt() - 1
                cishuEdit.setText(newValue.toString())
                cishuEdit.setSelection(cishuEdit.text.toString().length)
            } else {
                ToastUtil.show("最少购买一次!")
            }
        } else {
            cishuEdit.setText("1")
            cishuEdit.setSelection(cishuEdit.text.toString().length)
        }
    }

    /**
     * Raises the use count by one, up to 999. At 999 the value stays and a toast appears; an empty
     * field becomes 1. Like the minus button, each change runs the watcher and updates the total.
     */
    private fun onCishuAddClick(v: View) {
        val cishuEdit = findViewById<EditText>(R.id.activity_open_vip_cishu_number)
        val value = cishuEdit.text.toString()
        if (value.length > 0) {
            val currentValue = cishuEdit.text.toString().toInt()
            if (currentValue < 999) {
                cishuEdit.setText((currentValue + 1).toString())
                cishuEdit.setSelection(cishuEdit.text.toString().length)
            } else {
                ToastUtil.show("一次最多购买999份!")
            }
        } else {
            cishuEdit.setText("1")
            cishuEdit.setSelection(cishuEdit.text.toString().length)
        }
    }

    /**
     * Switches the purchase mode. Per-use mode clears the selection before loadSinglePackage, so
     * nothing can be bought until its response selects the single package. Package mode also
     * clears price so count edits stop computing a total, hides the keyboard and reloads the list.
     * Both modes reset isSpecialPackage and the two total labels.
     */
    private fun onPurchaseModeChanged(group: RadioGroup, checkedId: Int) {
        if (checkedId == R.id.activity_open_vip_radiocishu) {
            setSelectedPackageId("")
            App.isSpecialPackage = false
            findViewById<TextView>(R.id.activity_open_vip_buy_allmoney).text = ""
            findViewById<TextView>(R.id.activity_open_vip_buy_alltime).text = ""
            // Resetting the count to "1" runs the text watcher. If price still holds a value from
            // an earlier single-package load, a one-use total shows until the new response
            // overwrites it.
            findViewById<EditText>(R.id.activity_open_vip_cishu_number).setText("1")
            findViewById<LinearLayout>(R.id.activity_open_vip_rv_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.activity_open_vip_cishu_layout).visibility = View.VISIBLE
            showLoading()
            loadSinglePackage()
            val map = HashMap<String, String>()
            map["page"] = "按次数购买"
            // Reports the switch to per-use buying as a Umeng analytics event carrying the page
            // name.
            MobclickAgent.onEvent(this, "page_vip_number", map)
        } else if (checkedId == R.id.activity_open_vip_radiotc) {
            App.isSpecialPackage = false
            findViewById<LinearLayout>(R.id.activity_open_vip_rv_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.activity_open_vip_cishu_layout).visibility = View.GONE
            findViewById<TextView>(R.id.activity_open_vip_buy_allmoney).text = ""
            findViewById<TextView>(R.id.activity_open_vip_buy_alltime).text = ""
            setPrice("")
            setSelectedPackageId("")
            hideSoftKeyboard()
            showLoading()
            loadPackageList()
        }
    }

    /**
     * Records the payment method and swaps the circle icons, so only the checked method shows the
     * selected circle.
     */
    private fun onPayTypeChanged(group: RadioGroup, checkedId: Int) {
        if (checkedId == R.id.activity_open_vip_weixin) {
            payType = "wechat"
            FileUtils.applyRadioIcon(findViewById<RadioButton>(R.id.activity_open_vip_weixin), wechatDrawable, yuanSelectDrawable)
            FileUtils.applyRadioIcon(findViewById<RadioButton>(R.id.activity_open_vip_alipay), alipayDrawable, yuanNoSelectDrawable)
        } else if (checkedId == R.id.activity_open_vip_alipay) {
            payType = "alipay"
            FileUtils.applyRadioIcon(findViewById<RadioButton>(R.id.activity_open_vip_weixin), wechatDrawable, yuanNoSelectDrawable)
            FileUtils.applyRadioIcon(findViewById<RadioButton>(R.id.activity_open_vip_alipay), alipayDrawable, yuanSelectDrawable)
        }
    }

    /**
     * Without a token the user is sent to log in; otherwise it checks that a package and a pay
     * method are chosen, then buys. The quantity rule is explained at the visibility check below.
     */
    private fun onBuyClick(v: View) {
        if (mApp.token.length > 0) {
            if (selectedPackageId.length == 0) {
                ToastUtil.show("请先选择购买的套餐!")
            } else if (payType.length == 0) {
                ToastUtil.show("请选择支付方式!")
            } else {
                // The per-use layout's visibility doubles as the mode flag. When it is GONE the
                // screen is in package mode and the quantity is always "1"; otherwise the field's
                // text is sent and must not be empty.
                if (findViewById<LinearLayout>(R.id.activity_open_vip_cishu_layout).visibility == View.GONE) {
                    showLoading()
                    buyPackage("1")
                } else {
                    if (findViewById<EditText>(R.id.activity_open_vip_cishu_number).text.toString().length == 0) {
                        ToastUtil.show("请填写购买份数!")
                    } else {
                        showLoading()
                        buyPackage(findViewById<EditText>(R.id.activity_open_vip_cishu_number).text.toString())
                    }
                }
            }
        } else {
            startLogin()
        }
    }

    /**
     * Opens LookTextActivity with the terms title as its only extra.
     */
    private fun onTermsClick(v: View) {
        val intent = Intent(this, LookTextActivity::class.java)
        intent.putExtra("title", "用户协议")
        startActivity(intent)
    }

    override fun createPresenter(): BasePresenter {
        return BasePresenter()
    }

    /**
     * Sets up the screen in package mode. The per-tier labels are first filled from App statics,
     * which PackageListAdapter rewrites whenever it binds a card, so they can change again once
     * the list loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_vip)
        // isSpecialPackage is a static shared across screens, so it is cleared here; only a
        // package with id "13" sets it again.
        App.isSpecialPackage = false
        // The status-bar spacer takes the device's status bar height.
        val statusParams = findViewById<View>(R.id.layout_status_height).getLayoutParams()
        statusParams.height = FileUtils.getStatusBarHeight(this)
        yuanSelectDrawable = ContextCompat.getDrawable(this, R.drawable.yuan_select_12)
        yuanNoSelectDrawable = ContextCompat.getDrawable(this, R.drawable.yuan_noselect_12)
        wechatDrawable = ContextCompat.getDrawable(this, R.drawable.wechat2)
        alipayDrawable = ContextCompat.getDrawable(this, R.drawable.alipay2)
        findViewById<TextView>(R.id.activity_open_vip_week_size).text = "≤" + App.weekMaxSize + "M"
        findViewById<TextView>(R.id.activity_open_vip_year_size).text = "≤" + App.maxFileSize + "M"
        findViewById<TextView>(R.id.activity_open_vip_sup_size).text = "≤" + App.maxFileSize + "M"
        findViewById<TextView>(R.id.activity_open_vip_week_number).text = App.weekLimitText
        findViewById<TextView>(R.id.activity_open_vip_week_size1).text = "≤" + App.weekMaxSize + "M"
        findViewById<TextView>(R.id.activity_open_vip_week_day1).text = App.weekTimeText
        findViewById<TextView>(R.id.activity_open_vip_week_number1).text = App.weekLimitText
        findViewById<TextView>(R.id.activity_open_vip_weektitle1).text = App.weekTitle
        findViewById<TextView>(R.id.activity_open_vip_cjtitle1).text = App.superTitle
        findViewById<TextView>(R.id.activity_open_vip_sup_size1).text = "≤" + App.superMaxSize + "M"
        findViewById<TextView>(R.id.activity_open_vip_sup_time1).text = App.superTimeText
        findViewById<TextView>(R.id.activity_open_vip_cj_number1).text = App.superLimitText
        findViewById<TextView>(R.id.activity_open_vip_yeartitle1).text = App.yearTitle
        findViewById<TextView>(R.id.activity_open_vip_year_time1).text = App.yearTimeText
        findViewById<TextView>(R.id.activity_open_vip_year_number1).text = App.yearLimitText
        findViewById<TextView>(R.id.activity_open_vip_year_size1).text = "≤" + App.yearMaxSize + "M"
        // For month members the week column title is replaced.
        if (UserUtils.isMonthVip(this)) {
            findViewById<TextView>(R.id.activity_open_vip_weektitle).text = "月度会员"
        }
        findViewById<ImageView>(R.id.activity_open_vip_back).setOnClickListener(this::onBackClick)
        // Channels whose name contains "other" hide this layout. INVISIBLE keeps its space in the
        // layout.
        if (mApp.appChannel.contains("other")) {
            findViewById<LinearLayout>(R.id.activity_open_vip_hutong_layout).visibility = View.INVISIBLE
        }
        // Vertical scrolling is turned off, so the reviews list does not scroll on its own.
        val linearLayoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        val pingjiaRv = findViewById<RecyclerView>(R.id.activity_open_vip_pingjia_rv)
        pingjiaRv.layoutManager = linearLayoutManager
        pingjiaRv.addItemDecoration(
            MyRecyclerViewDivider(
                this,
                0,
                DensityUtils.dp2px(1.0f),
                ContextCompat.getColor(this, R.color.theme_bg)
            )
        )
        // Package cards scroll horizontally with an 8dp white divider, while the reviews above use
        // a 1dp theme_bg divider.
        val horizontalLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val packageRv = findViewById<RecyclerView>(R.id.activity_open_vip_rv)
        packageRv.layoutManager = horizontalLayoutManager
        packageRv.addItemDecoration(
            MyRecyclerViewDivider(
                this,
                1,
                DensityUtils.dp2px(8.0f),
                ContextCompat.getColor(this, R.color.white)
            )
        )

        // Creates one PingJiaBean per name. Its url receives a drawable resource id, not a web
        // address.
        var i = 0
        val nameCount = reviewNames.size
        while (i < nameCount) {
            val item = PingJiaBean()
            item.name = reviewNames[i]
            item.tag = reviewTags[i]
            item.content = reviewContents[i]
            item.url = reviewAvatars[i]
            reviewList.add(item)
            i++
        }
        findViewById<RecyclerView>(R.id.activity_open_vip_pingjia_rv).adapter = PingJiaAdapter(reviewList)
        findViewById<TextView>(R.id.activity_open_vip_cishu_minus).setOnClickListener(this::onCishuMinusClick)
        findViewById<TextView>(R.id.activity_open_vip_cishu_add).setOnClickListener(this::onCishuAddClick)
        // Keeps the total in step with the use count. Each change shows the number of uses. Once
        // price is known, it also writes the count and count × price, rounded to one decimal, into
        // App.goodsNum and App.payMoney. An empty field blanks both labels.
        findViewById<EditText>(R.id.activity_open_vip_cishu_number).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s?.toString()?.isNotEmpty()!!) {
                    findViewById<TextView>(R.id.activity_open_vip_buy_alltime).text =
                        Html.fromHtml("可使用共<font color=\"#FA991B\">" + s.toString() + "份</font>")
                    if (price.length > 0) {
                        val money = BigDecimal(price)
                        val num = BigDecimal(s.toString())
                        App.goodsNum = s.toString().toInt()
                        // setScale(1, 4) rounds half up to one decimal. For example, price "0.99"
                        // with 3 uses gives 2.97, which is shown and paid as 3.0.
                        App.payMoney = num.multiply(money).setScale(1, 4)
                        findViewById<TextView>(R.id.activity_open_vip_buy_allmoney).text = App.payMoney.toString()
                    }
                } else {
                    findViewById<TextView>(R.id.activity_open_vip_buy_alltime).text = ""
                    findViewById<TextView>(R.id.activity_open_vip_buy_allmoney).text = ""
                }
            }
        })
        findViewById<RadioGroup>(R.id.activity_open_vip_radiogroup).setOnCheckedChangeListener(this::onPurchaseModeChanged)
        findViewById<RadioGroup>(R.id.activity_open_vip_typegroup).setOnCheckedChangeListener(this::onPayTypeChanged)
        findViewById<TextView>(R.id.activity_open_vip_ok).setOnClickListener(this::onBuyClick)
        findViewById<TextView>(R.id.activity_open_vip_tiaokuan).setOnClickListener(this::onTermsClick)
        // The screen opens in package mode. loadPackageList dismisses this dialog whether the
        // request succeeds or fails.
        showLoading()
        loadPackageList()
    }

    /**
     * Resets the shared pay amount to 0 when the screen is destroyed. The other goods statics keep
     * their last values.
     */
    override fun onDestroy() {
        super.onDestroy()
        App.payMoney = BigDecimal(0)
    }

    /**
     * Creates a payment order for selectedPackageId with the given quantity, payType, channel,
     * subject, app version and token. A successful reply's data holds either WeChat pay parameters
     * or an Alipay order string. The WeChat parameters are sent as a PayReq through mApp.wxApi,
     * after checking that WeChat is installed and can pay; the order string goes to
     * startPayThread.
     */
    private fun buyPackage(cishu: String) {
        // The subject is empty when the title_name resource equals that literal; otherwise it is
        // the application package name.
        val subject = if ("转转大师PDF转换器" == resources.getString(R.string.title_name)) "" else AppUtils.getAppPackageName()
        val observable = ApiClient.get()
            .buyPack(
                selectedPackageId,
                cishu,
                payType,
                mApp.appChannel,
                subject,
                FileUtils.getVersionName(),
                mApp.token
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // As in loadSinglePackage, onErrorReturn routes failures to doOnNext as a BuyPackFallback
        // bean.
        observable
            .onErrorReturn { throwable -> BuyPackFallback.defaultValue(throwable) }
            .doOnNext { data ->
                dismissLoading()
                if (data != null) {
                    if (data.code == 1) {
                        if (data.data != null) {
                            if (payType == "wechat") {
                                if (FileUtils.isWechatInstalled()) {
                                    if (FileUtils.isWechatPaySupported()) {
                                        // data.data is turned back into text and parsed, so its
                                        // toString must produce JSON that Gson can map onto
                                        // WechatBackInForBean.
                                        val wechat = Gson().fromJson(data.data.toString(), WechatBackInForBean::class.java)
                                        val api = mApp.wxApi
                                        val request = PayReq()
                                        request.appId = wechat.appid
                                        request.partnerId = wechat.partnerid
                                        request.prepayId = wechat.prepayid
                                        request.packageValue = wechat.getmPackage()
                                        request.nonceStr = wechat.noncestr
                                        request.timeStamp = wechat.timestamp
                                        request.sign = wechat.sign
                                        api.sendReq(request)
                                    } else {
                                        ToastUtil.show("当前微信版本不支持支付功能,请升级!")
                                    }
                                } else {
                                    ToastUtil.show("该设备没有安装微信!")
                                }
                            } else {
                                // Any pay type other than "wechat" is treated as Alipay, with
                                // data.data's text used as the order string.
                                startPayThread(data.data.toString())
                            }
                        } else {
                            ToastUtil.show("获取支付信息失败!")
                        }
                    } else {
                        ToastUtil.show(data.msg)
                    }
                } else {
                    ToastUtil.show("服务异常!")
                }
            }
            .doOnError {
                dismissLoading()
                ToastUtil.show("服务异常!")
            }
            .subscribe()
    }

    /**
     * PayTask.payV2 blocks until the Alipay flow ends, so it is started on a new thread instead of
     * the main thread.
     */
    fun startPayThread(orderInfo: String) {
        Thread { this.payWithAlipay(orderInfo) }.start()
    }

    // Runs on a worker thread; the result is handed to payHandler on the main thread
    private fun payWithAlipay(orderInfo: String) {
        val alipay = PayTask(this)
        // payV2 returns the result as a map of strings, which payHandler later wraps in PayResult.
        val result = alipay.payV2(orderInfo, true)
        val msg = Message()
        // payHandler does not check what; it casts obj straight to the result map.
        msg.what = 1
        msg.obj = result
        payHandler.sendMessage(msg)
    }

    /**
     * Loads the package list, preselects the recommended package and installs a new
     * PackageListAdapter over packageList. On success it fills the same App statics and total
     * labels that a card click fills.
     */
    private fun loadPackageList() {
        val observable = ApiClient.get()
            .getPackageList(mApp.token, mApp.appChannel, FileUtils.getDeviceInfo())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        observable
            .onErrorReturn { throwable -> PackageListFallback.defaultValue(throwable) }
            .doOnNext { data ->
                dismissLoading()
                if (data != null) {
                    if (data.code == 1) {
                        if (data.data != null && data.data.size > 0) {
                            // The filter applies only to a logged-in user with a token when
                            // App.haveSingledayPackage is not "0". In that case packageList is
                            // refilled in place without names containing 天会员; otherwise the
                            // response list itself becomes packageList.
                            if (UserUtils.isLoggedIn(this@OpenVipActivity) && mApp.token.length > 0 && App.haveSingledayPackage != "0") {
                                // Day memberships are not offered again to this user
                                packageList.clear()
                                for (item in data.data) {
                                    if (!item.name.contains("天会员")) {
                                        packageList.add(item)
                                    }
                                }
                            } else {
                                setPackageList(data.data)
                            }
                            // Every package with recommend "1" is checked, and each one overwrites
                            // the selection. With two recommended packages, the later one is
                            // selected while both show as checked.
                            for (item in packageList) {
                                displayList.add(item)
                                if (item.recommend == "1") {
                                    item.isIscheck = true
                                    setSelectedPackageId(item.id)
                                    findViewById<TextView>(R.id.activity_open_vip_buy_allmoney).text = item.money
                                    App.payMoney = BigDecimal(item.money)
                                    // Package id "13" is the only one that sets
                                    // App.isSpecialPackage.
                                    if (item.id == "13") {
                                        App.isSpecialPackage = true
                                    }
                                    App.goodsId = item.id
                                    App.goodsName = item.name
                                    App.goodsNum = 1
                                    findViewById<TextView>(R.id.activity_open_vip_buy_alltime).text =
                                        Html.fromHtml("购买至<font color=\"#FA991B\">" + item.expdate + "</font>")
                                }
                            }
                            // A new adapter is built on each successful load, over whatever object
                            // packageList holds at this point.
                            setPackageAdapter(PackageListAdapter(this@OpenVipActivity, packageList))
                            findViewById<RecyclerView>(R.id.activity_open_vip_rv).adapter = packageAdapter
                            // The cards' binding sets these sizes; show them once the cards are bound
                            findViewById<RecyclerView>(R.id.activity_open_vip_rv).post {
                                findViewById<TextView>(R.id.activity_open_vip_week_size).text = "≤" + App.weekMaxSize + "M"
                                findViewById<TextView>(R.id.activity_open_vip_year_size).text = "≤" + App.maxFileSize + "M"
                                findViewById<TextView>(R.id.activity_open_vip_sup_size).text = "≤" + App.maxFileSize + "M"
                            }
                        } else {
                            // An empty or missing list only shows a toast; any adapter from an
                            // earlier load stays in place.
                            ToastUtil.show("没有获取到套餐信息!")
                        }
                    } else {
                        ToastUtil.show(data.msg)
                    }
                } else {
                    ToastUtil.show("服务异常!")
                }
            }
            .doOnError {
                dismissLoading()
                ToastUtil.show("服务异常!")
            }
            .subscribe()
    }

    private fun setPackageAdapter(adapter: BaseQuickAdapter<PackageListBean.Data, BaseViewHolder>?) {
        packageAdapter = adapter
    }

    /**
     * Called by PackageListAdapter on card clicks as well as by this class.
     */
    fun setSelectedPackageId(id: String) {
        selectedPackageId = id
    }

    /**
     * Takes the list reference rather than copying its elements, so later edits to packageList
     * also change the response's list.
     */
    private fun setPackageList(data: MutableList<PackageListBean.Data>) {
        packageList = data
    }

    private fun setPrice(value: String) {
        price = value
    }

    /**
     * Receives the Alipay result posted from payWithAlipay. It is created while the activity is
     * constructed on the main thread, so the no-argument Handler binds to the main looper.
     */
    private val payHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            val result = msg.obj as Map<String, String>
            val p = PayResult(result)
            val resultStatus = p.resultStatus
            // resultStatus "9000" is Alipay's success code. On success the user is marked VIP, an
            // order-update event with the amount and goods from App statics is posted along with
            // two pay events, and the screen closes. Any other status shows the SDK's memo.
            if (TextUtils.equals(resultStatus, "9000")) {
                ToastUtil.show("支付成功")
                App.isVip = "1"
                EventBus.getDefault().post(OrderUpdateEvent("updata", App.payMoney.toString() + "", "alibaba", App.goodsId, App.goodsName, App.goodsNum))
                EventBus.getDefault().post(PayEvent("pay"))
                EventBus.getDefault().post(PayNameEvent("pay", App.goodsName))
                finish()
            } else {
                ToastUtil.show(p.memo)
            }
        }
    }

    /**
     * Handles app-wide events on the main thread. "exit" closes the screen, and "login" retries
     * the purchase with the same checks as onBuyClick.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun mainEvent(event: MainEvent) {
        if (event.action == "exit") {
            finish()
        } else if (event.action == "login") {
            if (UserUtils.isLoggedIn(this)) {
                // This branch applies only when App.haveSingledayPackage is not "0". The goods
                // name checked below is the static written by the last selection, not looked up
                // from selectedPackageId.
                if (App.haveSingledayPackage != "0") {
                    if (selectedPackageId.length == 0) {
                        ToastUtil.show("请先选择购买的套餐!")
                    } else if (payType.length == 0) {
                        ToastUtil.show("请选择支付方式!")
                    } else {
                        if (App.goodsName.contains("天会员")) {
                            // A day membership is already owned: drop those packages and reselect the recommended one
                            ToastUtil.show("你已购买过天会员请选择其它套餐!")
                            // Removing through the iterator edits packageList in place, so the
                            // adapter built on that same list sees the change on the refresh
                            // below.
                            val iterator = packageList.iterator()
                            while (iterator.hasNext()) {
                                val item = iterator.next()
                                if (item.name.contains("天会员")) {
                                    iterator.remove()
                                }
                            }
                            // Only the recommended package's flag is set here; flags on the other
                            // remaining packages are not cleared.
                            for (item in packageList) {
                                if (item.recommend == "1") {
                                    item.isIscheck = true
                                    setSelectedPackageId(item.id)
                                    findViewById<TextView>(R.id.activity_open_vip_buy_allmoney).text = item.money
                                    App.payMoney = BigDecimal(item.money)
                                    if (item.id == "13") {
                                        App.isSpecialPackage = true
                                    }
                                    App.goodsId = item.id
                                    App.goodsName = item.name
                                    App.goodsNum = 1
                                    findViewById<TextView>(R.id.activity_open_vip_buy_alltime).text =
                                        Html.fromHtml("购买至<font color=\"#FA991B\">" + item.expdate + "</font>")
                                    updateZhezhaoVisibility(item.name)
                                }
                            }
                            packageAdapter?.notifyDataSetChanged()
                        } else {
                            if (findViewById<LinearLayout>(R.id.activity_open_vip_cishu_layout).visibility == View.GONE) {
                                showLoading()
                                buyPackage("1")
                            } else {
                                if (findViewById<EditText>(R.id.activity_open_vip_cishu_number).text.toString().length == 0) {
                                    ToastUtil.show("请填写购买份数!")
                                } else {
                                    showLoading()
                                    buyPackage(findViewById<EditText>(R.id.activity_open_vip_cishu_number).text.toString())
                                }
                            }
                        }
                    }
                } else {
                    // Without the day-membership restriction, the purchase goes ahead exactly as
                    // in onBuyClick.
                    if (selectedPackageId.length == 0) {
                        ToastUtil.show("请先选择购买的套餐!")
                    } else if (payType.length == 0) {
                        ToastUtil.show("请选择支付方式!")
                    } else {
                        if (findViewById<LinearLayout>(R.id.activity_open_vip_cishu_layout).visibility == View.GONE) {
                            showLoading()
                            buyPackage("1")
                        } else {
                            if (findViewById<EditText>(R.id.activity_open_vip_cishu_number).text.toString().length == 0) {
                                ToastUtil.show("请填写购买份数!")
                            } else {
                                showLoading()
                                buyPackage(findViewById<EditText>(R.id.activity_open_vip_cishu_number).text.toString())
                            }
                        }
                    }
                }
            } else {
                // Runs when UserUtils reports no login, and still attempts the purchase with the
                // current selection.
                if (selectedPackageId.length == 0) {
                    ToastUtil.show("请先选择购买的套餐!")
                } else if (payType.length == 0) {
                    ToastUtil.show("请选择支付方式!")
                } else {
                    if (findViewById<LinearLayout>(R.id.activity_open_vip_cishu_layout).visibility == View.GONE) {
                        showLoading()
                        buyPackage("1")
                    } else {
                        if (findViewById<EditText>(R.id.activity_open_vip_cishu_number).text.toString().length == 0) {
                            ToastUtil.show("请填写购买份数!")
                        } else {
                            showLoading()
                            buyPackage(findViewById<EditText>(R.id.activity_open_vip_cishu_number).text.toString())
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets PackageListAdapter read the activity's mApp, which it uses for appChannel.
     */
    companion object {
        @JvmStatic
        fun getApp(activity: OpenVipActivity): App {
            return activity.mApp
        }
    }
}
