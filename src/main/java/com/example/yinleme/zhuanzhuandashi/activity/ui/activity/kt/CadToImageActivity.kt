/*
 * Lets the user pick CAD conversion options and then uploads the file with them. Option rows come
 * from Ref-held lists that the adapters share with this activity; adapters that receive the
 * activity, such as BeijingAdapter, report taps back through the public setters. The lists stay
 * empty until loadData's service-address call succeeds. fillOptions then refills them in place,
 * pre-ticks the first entry and stores its code as the default. startConvert needs that address.
 * Without it, startConvert reloads instead of converting, and buildRequestBody turns the current
 * choices into the multipart form sent through ConvertManager.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.EncryptUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean
import com.example.yinleme.zhuanzhuandashi.bean.GuGeTypeBean
import com.example.yinleme.zhuanzhuandashi.bean.ServiceAddressBean
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import unnamed.ApiClient
import unnamed.CommonPresenter
import unnamed.ConvertManager
import unnamed.FileTypeManager
import unnamed.FileUtils
import unnamed.ImageLoader
import unnamed.ToastUtil
import java.io.File

/**
 * CAD to image ("cadtoimage": format, colour mode, background, quality) or CAD version conversion
 * ("cadversion": format, then the version list of that format). loadData fetches the conversion service
 * address and fills the option lists; the start button converts through ConvertManager.
 */
class CadToImageActivity : BaseActivity<CommonPresenter>() {
    /**
     * Parsed from the "data" extra's JSON; it supplies the name, size and path used for the header
     * and the upload.
     */
    private var fileInfo: FileInForBean? = null
    private var title = ""
    private var type = ""
    private var password = ""
    private var address: ServiceAddressBean? = null
    private var outputFormat = ""
    private var colorMode = ""
    private var beijingCode = ""
    private var zhiliangCode = ""
    /**
     * "0" means no version has been picked; fillOptions resets it to "0" whenever the version list
     * is rebuilt.
     */
    private var version = "0"
    /**
     * VersionAdapter is built over the list held here at construction. fillOptions later swaps in
     * a new list and passes it with setNewData, so the field and the adapter's data must be
     * replaced together.
     */
    private var versionList: MutableList<GuGeTypeBean> = ArrayList()
    private var versionAdapter: BaseQuickAdapter<GuGeTypeBean, BaseViewHolder>? = null
    /**
     * Each adapter keeps both the Ref and the list inside it, so fill changes the list's contents
     * and never assigns a new element.
     */
    private val shuchuList = options()
    private val secaiList = options()
    private val beijingList = options()
    private val zhiliangList = options()
    private val banbenList1 = options()
    private val banbenList2 = options()

    /**
     * element starts as an empty ArrayList, so adapters can be built before loadData answers, and
     * fill's cast to MutableList holds.
     */
    private fun options() = Ref.ObjectRef<List<GuGeTypeBean>>().apply { element = ArrayList() }

    fun setOutputFormat(code: String) { outputFormat = code }
    fun setColorMode(code: String) { colorMode = code }
    fun setBeijingCode(code: String) { beijingCode = code }
    fun setZhiliangCode(code: String) { zhiliangCode = code }
    fun setVersion(code: String) { version = code }
    fun setVersionList(list: MutableList<GuGeTypeBean>) { versionList = list }
    fun getVersionList() = versionList
    fun getVersionAdapter() = versionAdapter

    /** The chosen output format (dwg or dxf on the version screen): it decides the version list. */
    fun getFileType() = outputFormat

    /** A fresh, unchecked copy of a format's versions. */
    fun buildVersionList(list: List<GuGeTypeBean>): MutableList<GuGeTypeBean> =
        list.map { GuGeTypeBean(it.name, it.code) }.toMutableList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cadtoimage)
        findViewById<View>(R.id.layout_status_height).layoutParams.height = FileUtils.getStatusBarHeight(this)
        fileInfo = Gson().fromJson(intent.getStringExtra("data"), FileInForBean::class.java)
        password = intent.getStringExtra("password").toString()
        title = intent.getStringExtra("title").toString()
        type = intent.getStringExtra("type").toString()
        findViewById<TextView>(R.id.activity_cadtoimage_title).text = title
        findViewById<TextView>(R.id.activity_cadtoimage_name).text = fileInfo?.name
        // Without file info, the size is shown as zero.
        findViewById<TextView>(R.id.activity_cadtoimage_size).text = FileUtils.formatFileSize(fileInfo?.size ?: 0)
        ImageLoader.load(FileTypeManager.getInstance().getFileIcon(this, FileUtils.getFileType(fileInfo?.name), 1),
            findViewById(R.id.activity_cadtoimage_image), R.drawable.weizhi)
        findViewById<ImageView>(R.id.activity_cadtoimage_back).setOnClickListener { finish() }
        // Version conversion uses the format and version lists and hides the image preview. Image
        // conversion uses the four option lists and hides the version section.
        if (type == "cadversion") {
            rv(R.id.activity_cadtoimage_geshi_rv).adapter = GeShiAdapter(shuchuList, this, banbenList1, banbenList2)
            versionAdapter = VersionAdapter()
            rv(R.id.activity_cadtoimage_banben_rv).adapter = versionAdapter
            findViewById<View>(R.id.activity_cadtoimage_image_layout).visibility = View.GONE
        } else {
            rv(R.id.activity_cadtoimage_geshi_rv).adapter = ShuchuAdapter(shuchuList, this)
            rv(R.id.activity_cadtoimage_secai_rv).adapter = SecaiAdapter(secaiList, this)
            rv(R.id.activity_cadtoimage_bg_rv).adapter = BeijingAdapter(beijingList, this)
            rv(R.id.activity_cadtoimage_zhiliang_rv).adapter = ZhiliangAdapter(zhiliangList, this)
            findViewById<View>(R.id.activity_cadtoimage_banben_layout).visibility = View.GONE
        }
        findViewById<View>(R.id.activity_cadtoimage_reload).setOnClickListener(ReloadClickListener(this))
        findViewById<View>(R.id.activity_cadtoimage_ok).setOnClickListener { startConvert() }
        // The loading view stays until loadData's success or error callback dismisses it.
        showLoading()
        loadData()
    }

    /**
     * Gives each list a vertical LinearLayoutManager. Each list is set up once, in onCreate.
     */
    private fun rv(id: Int) = findViewById<RecyclerView>(id).apply { layoutManager = LinearLayoutManager(this@CadToImageActivity) }

    /** Fetches the service address; on success fills the option lists, else shows the reload view. */
    fun loadData() {
        // The request runs on the io scheduler and its result is delivered on the main thread, so
        // the callbacks can touch views.
        ApiClient.get().getServiceAddress().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bean ->
                dismissLoading()
                // Success means code 1 with data present. On failure address keeps any earlier
                // value, so showContent below still shows the options if an earlier load
                // succeeded.
                if (bean.code == 1 && bean.data != null) {
                    address = bean
                    fillOptions()
                } else {
                    ToastUtil.show(bean.msg ?: "获取转换地址失败!")
                }
                showContent(address != null)
            }, {
                // A network or parse error always shows the error view, even when an earlier
                // address is held.
                dismissLoading()
                ToastUtil.show("服务异常!")
                showContent(false)
            })
    }

    private fun showContent(loaded: Boolean) {
        findViewById<View>(R.id.activity_cadtoimage_content).visibility = if (loaded) View.VISIBLE else View.GONE
        findViewById<View>(R.id.activity_cadtoimage_error).visibility = if (loaded) View.GONE else View.VISIBLE
    }

    private fun fillOptions() {
        if (type == "cadversion") {
            // The default format is the first pair's code, "dwg". It selects banbenList1, which
            // starts at R14; choosing DXF uses banbenList2, which starts at R12.
            outputFormat = fill(shuchuList, "DWG", "dwg", "DXF", "dxf")
            fill(banbenList1, "R14", "R14", "2000", "2000", "2004", "2004", "2007", "2007", "2010", "2010", "2013", "2013", "2018", "2018")
            fill(banbenList2, "R12", "R12", "2000", "2000", "2004", "2004", "2007", "2007", "2010", "2010", "2013", "2013", "2018", "2018")
            // Reset because no entry of the freshly built version list is ticked.
            version = "0"
            versionList = buildVersionList(if (outputFormat == "dwg") banbenList1.element else banbenList2.element)
            versionAdapter?.setNewData(versionList)
        } else {
            outputFormat = fill(shuchuList, "JPG", "jpg", "PNG", "png")
            colorMode = fill(secaiList, "彩色", "color", "黑白", "black")
            beijingCode = fill(beijingList, "黑色背景", "black", "白色背景", "white")
            zhiliangCode = fill(zhiliangList, "标准", "1", "高清", "2", "超清", "3")
        }
        // In cadversion mode only the format list has an adapter, so the safe call skips the other
        // three. The version list is refreshed by setNewData above instead.
        for (id in intArrayOf(R.id.activity_cadtoimage_geshi_rv, R.id.activity_cadtoimage_secai_rv,
                R.id.activity_cadtoimage_bg_rv, R.id.activity_cadtoimage_zhiliang_rv)) {
            findViewById<RecyclerView>(id).adapter?.notifyDataSetChanged()
        }
    }

    /** Refills the list in place (the adapters hold it) from name/code pairs, the first one checked; returns its code. */
    private fun fill(ref: Ref.ObjectRef<List<GuGeTypeBean>>, vararg pairs: String): String {
        // The cast holds because options() stores an ArrayList and fill never replaces element.
        val list = ref.element as MutableList<GuGeTypeBean>
        list.clear()
        // Pairs are read two at a time. ("JPG", "jpg", "PNG", "png") visits i=0 and i=2 and gives
        // beans JPG/jpg and PNG/png; the function returns "jpg".
        for (i in pairs.indices step 2) list.add(GuGeTypeBean(pairs[i], pairs[i + 1]))
        list[0].isCheck = true
        return pairs[1]
    }

    fun startConvert() {
        // With no address yet, the tap starts a new load instead of converting; the user taps
        // again once the options appear.
        val bean = address ?: return run { showLoading(); loadData() }
        // The endpoint comes from the type: "cadtoimage" becomes "/cad/toimage" and "cadversion"
        // becomes "/cad/version".
        ConvertManager.getInstance().startConvert(this, fileInfo, bean, findViewById(R.id.activity_cadtoimage_hint),
            title, buildRequestBody(bean), "/cad/" + type.removePrefix("cad"), type, findViewById(R.id.activity_cadtoimage_redown))
    }

    fun buildRequestBody(bean: ServiceAddressBean): MultipartBody {
        // file_key is the MD5 hex of the current milliseconds plus ten random characters, so each
        // request gets a new key.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("userid", mApp.userId)
            .addFormDataPart("AppSecret", bean.data.appSecret)
            .addFormDataPart("serverid", bean.data.serverid)
            .addFormDataPart("file_key", EncryptUtils.encryptMD5ToString(System.currentTimeMillis().toString() + FileUtils.getRandomCode(10)))
            .addFormDataPart("password", password)
            .addFormDataPart("format", outputFormat)
        // Version conversion sends only the version. Image conversion sends colour mode,
        // background and quality instead.
        if (type == "cadversion") {
            builder.addFormDataPart("version", version)
        } else {
            builder.addFormDataPart("colortype", colorMode).addFormDataPart("bgcolor", beijingCode).addFormDataPart("quality", zhiliangCode)
        }
        // Needs fileInfo and its path; the whole file is attached as the "file" part under its own
        // name.
        val file = File(fileInfo?.path!!)
        return builder.addFormDataPart("file", file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file)).build()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The converter is shared through getInstance, so this screen releases it when it closes.
        ConvertManager.getInstance().release()
    }

    override fun createPresenter() = CommonPresenter()

    /** The version list: one choice, which sets the version. */
    private inner class VersionAdapter : BaseQuickAdapter<GuGeTypeBean, BaseViewHolder>(R.layout.item_guge_list, versionList) {
        override fun convert(holder: BaseViewHolder, item: GuGeTypeBean) {
            holder.setText(R.id.item_guge_list_text, item.name)
            val check = holder.getView<RadioButton>(R.id.item_guge_list_check)
            check.isChecked = item.isCheck
            // The same listener is set on the radio button and the row, so tapping either one
            // picks the version. The === check ticks only this bean, even if two entries have
            // equal names.
            val pick = View.OnClickListener {
                setVersion(item.code)
                data.forEach { it.isCheck = it === item }
                // Redrawing every row clears the radio buttons of the entries that were just
                // unticked.
                notifyDataSetChanged()
            }
            check.setOnClickListener(pick)
            holder.itemView.setOnClickListener(pick)
        }
    }
}
