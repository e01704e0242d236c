/*
 * Collects a feedback report (problem text, a contact value of a chosen type, and images picked
 * from the gallery), uploads the images one at a time and then submits everything in one request.
 * Picked images live in imageBeans, which always ends with one placeholder entry whose url is
 * empty; the pick handlers remove that last entry, append the new images and put it back, and the
 * upload chain stops before reaching it. Uploaded image URLs build up in imageString, are joined
 * with commas and are sent by submitFeedback. contactType is set from the popup list and chooses
 * which format check the submit button applies.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.RegexUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.adapter.FeedBackAdapter
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean
import com.example.yinleme.zhuanzhuandashi.bean.ImageToPdfBean
import com.example.yinleme.zhuanzhuandashi.bean.UpFileBean
import com.example.yinleme.zhuanzhuandashi.widget.MyPopupWindow
import com.example.yinleme.zhuanzhuandashi.widget.MyRecyclerViewDivider
import com.example.yinleme.zhuanzhuandashi.widget.RecycleGridDivider
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.ApiClient
import unnamed.DensityUtils
import unnamed.FeedBackPresenter
import unnamed.FileUtils
import unnamed.MainEvent
import unnamed.PermissionManager
import unnamed.PictureImageEngine
import unnamed.ToastUtil

/**
 * Screen for the feedback form; it also receives item clicks from the grid adapter for picked
 * images.
 */
class FeedBackActivity : BaseActivity<FeedBackPresenter>(), FeedBackAdapter.OnItemClickListener {

    /**
     * Created in onCreate over imageBeans; notified after each pick so the grid shows the new
     * list.
     */
    private var feedBackAdapter: FeedBackAdapter? = null

    /**
     * Built once by initTypePopup and reused each time the contact-type field is tapped.
     */
    var popupWindow: MyPopupWindow? = null
        private set
    /**
     * Records which of the four image slots (1 to 4) was tapped last, set just before the
     * permission check.
     */
    private var feedbackType = 1
    /**
     * A slot's tag is removed from here when that slot's close button is tapped.
     */
    private var selectedImages: MutableList<Any?> = java.util.ArrayList()
    /**
     * Shared by the upload chain: each successful upload appends "url," and submitFeedback trims
     * the final comma; the submit button clears it so a retry does not resend old URLs.
     */
    val imageString = StringBuffer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.example.yinleme.qntpys.R.layout.activity_feed_back)
        // Sizes the spacer view to the status bar height so the content starts below it.
        findViewById<View>(R.id.layout_status_height).layoutParams.height =
            FileUtils.getStatusBarHeight(this)
        findViewById<ImageView>(R.id.activity_feed_back_back).setOnClickListener {
            finish()
        }

        findViewById<RelativeLayout>(R.id.activity_feed_back_image1_layout).setOnClickListener {
            feedbackType = 1
            checkPermissionAndPick()
        }
        findViewById<RelativeLayout>(R.id.activity_feed_back_image2_layout).setOnClickListener {
            feedbackType = 2
            checkPermissionAndPick()
        }
        findViewById<RelativeLayout>(R.id.activity_feed_back_image3_layout).setOnClickListener {
            feedbackType = 3
            checkPermissionAndPick()
        }
        findViewById<RelativeLayout>(R.id.activity_feed_back_image4_layout).setOnClickListener {
            feedbackType = 4
            checkPermissionAndPick()
        }

        // 列表末尾始终保留一个空地址的占位项
        imageBeans.add(ImageToPdfBean().also {
            it.url = ""
        })

        findViewById<RecyclerView>(R.id.factivity_feed_back_rv).apply {
            // Four columns, so picked images and the placeholder wrap into rows of four.
            layoutManager = GridLayoutManager(this@FeedBackActivity, 4)
            feedBackAdapter = FeedBackAdapter(this@FeedBackActivity, imageBeans).apply {
                setItemClickListener(this@FeedBackActivity)
            }
            adapter = feedBackAdapter

            addItemDecoration(RecycleGridDivider(DensityUtils.dp2px(5f)))
        }

        // Each close button hides itself, removes its slot's tag from selectedImages and shows the
        // add-image drawable in that slot again.
        findViewById<TextView>(R.id.factivity_feed_back_imagex1).setOnClickListener {
            findViewById<TextView>(R.id.factivity_feed_back_imagex1).visibility = View.GONE
            selectedImages.remove(findViewById<ImageView>(R.id.activity_feed_back_image1).tag)
            findViewById<ImageView>(R.id.activity_feed_back_image1)
                .setImageDrawable(ContextCompat.getDrawable(this, com.example.yinleme.qntpys.R.drawable.add_image))
        }
        findViewById<TextView>(R.id.factivity_feed_back_imagex2).setOnClickListener {
            findViewById<TextView>(R.id.factivity_feed_back_imagex2).visibility = View.GONE
            selectedImages.remove(findViewById<ImageView>(R.id.activity_feed_back_image2).tag)
            findViewById<ImageView>(R.id.activity_feed_back_image2)
                .setImageDrawable(ContextCompat.getDrawable(this, com.example.yinleme.qntpys.R.drawable.add_image))
        }
        findViewById<TextView>(R.id.factivity_feed_back_imagex3).setOnClickListener {
            findViewById<TextView>(R.id.factivity_feed_back_imagex3).visibility = View.GONE
            selectedImages.remove(findViewById<ImageView>(R.id.activity_feed_back_image3).tag)
            findViewById<ImageView>(R.id.activity_feed_back_image3)
                .setImageDrawable(ContextCompat.getDrawable(this, com.example.yinleme.qntpys.R.drawable.add_image))
        }
        findViewById<TextView>(R.id.factivity_feed_back_imagex4).setOnClickListener {
            findViewById<TextView>(R.id.factivity_feed_back_imagex4).visibility = View.GONE
            selectedImages.remove(findViewById<ImageView>(R.id.activity_feed_back_image4).tag)
            findViewById<ImageView>(R.id.activity_feed_back_image4)
                .setImageDrawable(ContextCompat.getDrawable(this, com.example.yinleme.qntpys.R.drawable.add_image))
        }

        findViewById<TextView>(R.id.factivity_feed_back_ok).setOnClickListener {
            // Checks run in order and stop at the first failure, so only one toast appears per
            // tap.
            if (findViewById<EditText>(R.id.activity_feed_back_wenti).text.toString().isEmpty()) {
                ToastUtil.show("请输入要反馈的问题!")
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.factivity_feed_back_phone).text.toString().isEmpty()) {
                ToastUtil.show("请输入您的联系方式!")
                return@setOnClickListener
            }
            // For a phone contact the value must be 11 digits starting with 1, e.g. "13800000000"
            // passes and "2380000000" fails.
            if (contactType == "phone" && !findViewById<EditText>(R.id.factivity_feed_back_phone).text.toString().matches("^(1)\\d{10}$".toRegex())) {
                ToastUtil.show("请输入正确的手机号!")
                return@setOnClickListener
            }
            // QQ and weixin contacts are only checked for being non-empty.
            if (contactType == "email") {
                val isEmail =
                    RegexUtils.isEmail(findViewById<EditText>(R.id.factivity_feed_back_phone).text.toString())
                if (!isEmail) {
                    ToastUtil.show("请输入正确的邮箱!")
                    return@setOnClickListener
                }
            }
            imageString.setLength(0)
            // A size above 1 means at least one real image besides the placeholder; with none the
            // report is submitted at once with an empty image list.
            if (imageBeans.size > 1) {
                showLoading()
                // Only the first upload starts here; each success starts the next from
                // uploadImage.
                uploadImage(0, imageBeans[0])
            } else {
                showLoading()
                submitFeedback()
            }
        }

        initTypePopup()

        findViewById<EditText>(R.id.activity_feed_back_wenti).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Updates the "n/500" counter; the text turns red only when the length is exactly 500.
            override fun afterTextChanged(editable: Editable) {
                val textView = findViewById<TextView>(R.id.activity_feed_back_wentinumber)
                val count = editable.length
                textView.text = "$count/500"
                if (count == 500) {
                    textView.setTextColor(Color.parseColor("#FB464C"))
                } else {
                    textView.setTextColor(Color.parseColor("#CCCCCC"))
                }
            }
        })

        findViewById<TextView>(R.id.factivity_feed_back_type).setOnClickListener {
            // The negative y offset of five field heights plus 10 pixels moves the popup up, so it
            // opens above the field and not below it.
            popupWindow?.showAsDropDown(findViewById<TextView>(R.id.factivity_feed_back_type), 0, -(findViewById<TextView>(R.id.factivity_feed_back_type).height * 5 + 10))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 10024 and 60003 match the request codes used by checkPermissionAndPick for older systems
        // and for TIRAMISU and newer.
        when (requestCode) {
            10024 -> {
                // 检查STORAGE权限
                val hasStoragePermission = (packageManager.checkPermission(
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    packageName
                ) == PackageManager.PERMISSION_GRANTED)

                // Opens the gallery once the write-storage permission is held; otherwise asks the
                // user to enable it.
                if (hasStoragePermission) {
                    openGallery2()
                } else {
                    ToastUtil.show("请开启读写权限!")
                }
            }

            60003 -> {
                val hasReadStoragePermission = packageManager.checkPermission(
                    "android.permission.READ_MEDIA_IMAGES",
                    packageName
                ) == PackageManager.PERMISSION_GRANTED
                // Creates App.saveDir if it is missing before the gallery opens; a denial here
                // shows no message.
                val file = File(App.saveDir)
                if (!file.exists()) {
                    file.mkdirs()
                }

                if (hasReadStoragePermission) {
                    openGallery2()
                }
            }
        }
        // Closes the permission prompt from PermissionManager after either branch.
        PermissionManager.getInstance().dismiss()
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Same list update as handlePickResult for a result delivered with code 199: drop the
        // placeholder, append one bean per picked image using its real path, re-add the
        // placeholder and refresh the grid.
        if (resultCode == RESULT_OK && requestCode == 199) {
            // 图片选择结果回调
            val selectList = PictureSelector.obtainSelectorList(data) // 获取多选后的集合

            this.imageBeans.removeAt(this.imageBeans.size - 1)
            for ((i, media) in selectList.withIndex()) {

                val imageToPdfBean = ImageToPdfBean()
                imageToPdfBean.url = media.realPath //对图片的处理

                this.imageBeans.add(imageToPdfBean)
            }

            this.imageBeans.add(ImageToPdfBean().also {
                it.url = ""
            })
            feedBackAdapter?.notifyDataSetChanged()

        }
    }

    override fun onItemClick(itemData: ImageToPdfBean) {
    }

    /**
     * Opens the gallery whenever a MainEvent arrives, delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun mainEvent(mainEvent: MainEvent) {
        openGallery2()
    }

    override fun createPresenter(): FeedBackPresenter = FeedBackPresenter()

    fun checkPermissionAndPick() {
        // Before TIRAMISU the read-external-storage permission is checked; from TIRAMISU on,
        // READ_MEDIA_IMAGES is checked.
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") ==
                PackageManager.PERMISSION_GRANTED
        }
        // With the permission already held the gallery opens at once; otherwise the result comes
        // back through onRequestPermissionsResult.
        if (granted) {
            openGallery2()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                FileUtils.requestPermissions(
                    this,
                    MEDIA_IMAGES_PERMISSIONS,
                    60003
                )
            } else {
                FileUtils.requestPermissions(
                    this,
                    STORAGE_PERMISSIONS,
                    10024
                )
            }
        }
    }

    /**
     * Called from the picker callback with code 199; a null list still swaps the placeholder out
     * and back, so the list is unchanged apart from the refresh.
     */
    fun handlePickResult(requestCode: Int, resultList: ArrayList<LocalMedia>?) {
        if (requestCode == 199) {
            this.imageBeans.removeAt(this.imageBeans.size - 1)
            resultList?.forEachIndexed { _, media ->
                val imageToPdfBean = ImageToPdfBean()
                imageToPdfBean.url = media.realPath
                this.imageBeans.add(imageToPdfBean)
            }
            this.imageBeans.add(ImageToPdfBean().also {
                it.url = ""
            })
            feedBackAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Sent with the feedback and checked by the submit button; changed only by a tap in the popup.
     */
    var contactType = "phone" // 0:phone 1:QQ 2:weixin 3:email
    /**
     * Popup labels; the entry at each position matches typeKeys at the same position.
     */
    private val typeNames = listOf("手机号", "QQ", "微信", "邮箱")
    /**
     * Indexed by the popup row position, so it must keep the same order and length as typeNames.
     */
    val typeKeys = listOf("phone", "QQ", "weixin", "email")

    /**
     * Reads the form fields when called, so the text sent is what the fields hold when the last
     * upload finishes.
     */
    fun submitFeedback() {
        var imageIds = imageString.toString()
        // Removes the trailing comma, e.g. "a,b," becomes "a,b"; with no uploads the string stays
        // empty.
        if (imageIds.endsWith(",")) {
            imageIds = imageIds.substring(0, imageIds.length - 1)
        }

        // Runs on an IO thread and handles the result on the main thread.
        ApiClient.get().submitFeedback(
            findViewById<EditText>(R.id.activity_feed_back_wenti).text.toString(),
            findViewById<EditText>(R.id.factivity_feed_back_phone).text.toString(),
            imageIds,
            contactType,
            App.getInstance().token,
            App.getInstance().appChannel
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { BaseSocketBean().apply { msg = "服务异常!" } }
            .doOnNext { bean ->
                dismissLoading()
                bean?.let {
                    // Code 1 means success and closes the screen; any other code shows the message
                    // from the server.
                    if (it.code == 1) {
                        ToastUtil.show("提交成功!")
                        finish()
                    } else {
                        ToastUtil.show(it.msg)
                    }
                } ?: run {
                    ToastUtil.show("服务异常!")
                }
            }
            .doOnError {
                dismissLoading()
                ToastUtil.show("服务异常!")
            }
            .subscribe()
    }


    // 逐张上传图片，全部上传完成后提交反馈
    fun uploadImage(index: Int, image: ImageToPdfBean) {
        val file = File(image.url)
        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
        ApiClient.get().uploadFile(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { UpFileBean().apply { msg = "服务异常!" } }
            .doOnNext { bean ->
                bean?.let {
                    if (it.code == 1) {
                        imageString.append(it.data.url)
                        imageString.append(",")
                        // The last real image is at index size - 2 because the placeholder fills
                        // the final slot; e.g. three images plus the placeholder give size 4, so
                        // indexes 0, 1 and 2 upload and index 2 triggers the submit.
                        if (index >= imageBeans.size - 2) {
                            submitFeedback()
                        } else {
                            uploadImage(index + 1, imageBeans[index + 1])
                        }
                    } else {
                        dismissLoading()
                        ToastUtil.show(it.msg)
                    }
                } ?: run {
                    dismissLoading()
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
     * Grid data: picked images in pick order, always followed by the empty-url placeholder.
     */
    val imageBeans = mutableListOf<ImageToPdfBean>()

    fun openGallery2() {
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .setMaxSelectNum(5 - imageBeans.size)
            .isDisplayCamera(false)
            .isPreviewImage(false)
            .setImageEngine(PictureImageEngine.getInstance())
            .setSelectionMode(SelectModeConfig.MULTIPLE)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: java.util.ArrayList<LocalMedia>?) {
                    // Passes the result on with code 199, the code handlePickResult expects.
                    handlePickResult(199, result)
                }

                override fun onCancel() {

                }
            })
    }

    /**
     * Builds the contact-type popup: a vertical list of typeNames whose row taps set the field
     * text and contactType and then close the popup.
     */
    fun initTypePopup() {
        val popupView = LayoutInflater.from(this).inflate(com.example.yinleme.qntpys.R.layout.view_paixu_pop, null)
        val linearLayoutManager = LinearLayoutManager(this)
        val recycleView = popupView.findViewById<RecyclerView>(com.example.yinleme.qntpys.R.id.view_paixu_rv)
        val layout = popupView.findViewById<LinearLayout>(com.example.yinleme.qntpys.R.id.view_paixu_layout)
        recycleView.layoutManager = linearLayoutManager
        recycleView.addItemDecoration(
            MyRecyclerViewDivider(
                this,
                RecyclerView.HORIZONTAL,
                DensityUtils.dp2px(1f),
                ContextCompat.getColor(this, com.example.yinleme.qntpys.R.color.white)
            )
        )
        recycleView.adapter = object : BaseQuickAdapter<String, BaseViewHolder>(
            com.example.yinleme.qntpys.R.layout.item_files_type_list,
            typeNames
        ) {
            override fun convert(holder: BaseViewHolder?, itemData: String?) {
                holder?.setText(com.example.yinleme.qntpys.R.id.item_files_type_list_text, itemData)
                holder?.itemView?.setOnClickListener {
                    findViewById<TextView>(R.id.factivity_feed_back_type).text = itemData
                    // layoutPosition is the tapped row index, used to pick the key that matches
                    // the label shown.
                    contactType = typeKeys[holder?.layoutPosition!!]
                    popupWindow?.dismiss()
                }
            }
        }
        popupWindow = MyPopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setBackgroundDrawable(resources.getDrawable(com.example.yinleme.qntpys.R.drawable.btn_transparency_bg))
            // Focusable and outside-touchable, so tapping outside the popup closes it.
            isFocusable = true
            isOutsideTouchable = true
            setOnDismissListener {}
        }
        // A tap on the popup's outer layout also closes it.
        layout.setOnClickListener { popupWindow?.dismiss() }
    }
}
