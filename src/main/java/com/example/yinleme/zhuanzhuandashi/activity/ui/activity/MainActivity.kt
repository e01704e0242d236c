/*
 * Builds the home screen: a list of labelled launch intents and a second tab that hosts the file
 * library fragment. The labels and intents lists are parallel, filled together by add, so a tapped
 * row's position picks its intent. Each TOOLS entry adds two rows, one for the file-list picker
 * and one for the all-files picker, before the fixed rows. The bind-phone row starts for a result
 * and its label then gains the returned phone number. A dot on the files tab starts from the
 * isShowRead flag and then follows ReadStatusEvent posts.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.AllFileActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.BindPhoneActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.FeedBackActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.FileListActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.FindVideoActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.OpenVipActivity
import com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt.FilesFragment
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import org.greenrobot.eventbus.Subscribe
import unnamed.CommonPresenter
import unnamed.ReadStatusEvent

/**
 * The launcher: a home list with one entry per screen nothing else starts (each routed tool in the
 * file-list picker and in the all-files picker, the file-list picker's multi-select for ZIP压缩 and
 * 图片压缩, the video finder, feedback, phone binding, VIP), and
 * the file library tab, shown at once when started with isFlies=true.
 */
class MainActivity : BaseActivity<CommonPresenter>() {
    /**
     * Index i of labels matches index i of intents; add is the only place that appends, so the two
     * lists always have the same length.
     */
    private val labels = ArrayList<String>()
    private val intents = ArrayList<Intent>()
    /**
     * Kept so onActivityResult can redraw the list after it relabels the bind row.
     */
    private var labelAdapter: ArrayAdapter<String>? = null
    /**
     * Created on the first showFiles(true) and reused afterwards, so switching tabs keeps the
     * fragment and its state.
     */
    private var filesFragment: FilesFragment? = null

    override fun createPresenter() = CommonPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The 21 TOOLS entries give 42 rows, for example "PDF转Word · 文件列表" and then "PDF转Word ·
        // 全部文件". The six fixed rows below bring the total to 48.
        for (tool in TOOLS) {
            add(tool[0] + " · 文件列表", toolIntent(Intent(this, FileListActivity::class.java), tool))
            add(tool[0] + " · 全部文件", toolIntent(Intent(this, AllFileActivity::class.java), tool))
        }
        // isMultiSelect makes FileListActivity show its tick bar and send the ticked files on when
        // "确定" is tapped.
        add("ZIP压缩 · 多选文件", Intent(this, FileListActivity::class.java).putExtra("title", "ZIP压缩").putExtra("type", "filepack").putExtra("isMultiSelect", true))
        add("图片压缩 · 文件列表", Intent(this, FileListActivity::class.java).putExtra("title", "图片压缩").putExtra("type", "imagecompress").putExtra("isMultiSelect", true))
        add("视频压缩 · 找视频", Intent(this, FindVideoActivity::class.java).putExtra("title", "视频压缩").putExtra("type", "videocompress"))
        add("意见反馈", Intent(this, FeedBackActivity::class.java))
        add(BIND_LABEL, Intent(this, BindPhoneActivity::class.java))
        add("开通会员", Intent(this, OpenVipActivity::class.java))
        val listView = findViewById<ListView>(R.id.activity_main_list)
        labelAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        listView.adapter = labelAdapter
        // Matched by prefix because the bind row's label gains a " (phone)" suffix after a
        // successful bind, while every other row starts an ordinary activity.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (labels[position].startsWith(BIND_LABEL)) startActivityForResult(intents[position], BIND_PHONE)
            else startActivity(intents[position])
        }
        findViewById<View>(R.id.activity_main_tab_home).setOnClickListener { showFiles(false) }
        findViewById<View>(R.id.activity_main_tab_files).setOnClickListener { showFiles(true) }
        findViewById<View>(R.id.activity_main_files_dot).visibility = if (prefs.getBoolean("isShowRead", false)) View.VISIBLE else View.GONE
        // The extra name "isFlies" is kept exactly as callers send it; when it is absent the home
        // list is shown.
        showFiles(intent.getBooleanExtra("isFlies", false))
    }

    private fun add(label: String, intent: Intent) {
        labels.add(label)
        intents.add(intent)
    }

    /**
     * Flags are derived from the mode column. ("PDF合并", "pdfmerge", "merge") gives isMerge=true,
     * isFileMerge=false and isFrish=true. "filemerge" gives isMerge=false, isFileMerge=true and
     * isFrish=true. An empty mode gives all three false.
     */
    private fun toolIntent(intent: Intent, tool: Array<String>): Intent = intent.putExtra("title", tool[0]).putExtra("type", tool[1])
        .putExtra("isMerge", tool[2] == "merge").putExtra("isFileMerge", tool[2] == "filemerge").putExtra("isFrish", tool[2].isNotEmpty())

    private fun showFiles(files: Boolean) {
        // commitNow attaches the fragment at once, before the visibility switch below shows its
        // container.
        if (files && filesFragment == null) {
            filesFragment = FilesFragment()
            supportFragmentManager.beginTransaction().add(R.id.activity_main_files, filesFragment!!).commitNow()
        }
        findViewById<View>(R.id.activity_main_list).visibility = if (files) View.GONE else View.VISIBLE
        findViewById<View>(R.id.activity_main_files).visibility = if (files) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.activity_main_tab_home).setTextColor(if (files) Color.GRAY else Color.BLUE)
        findViewById<TextView>(R.id.activity_main_tab_files).setTextColor(if (files) Color.BLUE else Color.GRAY)
    }

    /** ConvertSuccessActivity posts "read" when a new result is in the library and "unread" once it is opened. */
    @Subscribe
    fun onReadStatus(event: ReadStatusEvent) {
        // Any action other than "read", including "unread", hides the dot.
        findViewById<View>(R.id.activity_main_files_dot).visibility = if (event.action == "read") View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BIND_PHONE && resultCode == RESULT_OK) {
            // The whole label is rebuilt from BIND_LABEL, so binding a second time replaces the
            // earlier number instead of adding another suffix.
            labels[labels.indexOfFirst { it.startsWith(BIND_LABEL) }] = BIND_LABEL + " (" + data?.getStringExtra("phone") + ")"
            labelAdapter?.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * The request code is used only for the bind-phone screen, so onActivityResult can tell
         * its result apart.
         */
        const val BIND_PHONE = 101
        const val BIND_LABEL = "绑定手机"

        /** title, type and merge mode ("merge": PDF merge, "filemerge": file merge) of each tool the pickers route. */
        @JvmField
        val TOOLS = arrayOf(
            arrayOf("文档阅读", "fileread", ""),
            arrayOf("PDF转Word", "pdftoword", ""),
            arrayOf("PDF转图片", "pdftoimage", ""),
            arrayOf("PDF提取图片", "pdfgetimage", ""),
            arrayOf("PDF旋转", "pdfrotate", ""),
            arrayOf("Word转图片", "wordtoimage", ""),
            arrayOf("PPT转图片", "ppttoimage", ""),
            arrayOf("Excel转图片", "exceltoimage", ""),
            arrayOf("PDF压缩", "pdfcompress", ""),
            arrayOf("视频压缩", "videocompress", ""),
            arrayOf("Word压缩", "wordcompress", ""),
            arrayOf("PPT压缩", "pptcompress", ""),
            arrayOf("PDF拆分", "pdfsplit", ""),
            arrayOf("PDF签名", "pdfsign", ""),
            arrayOf("PDF解密", "pdfdecode", ""),
            arrayOf("CAD转图片", "cadtoimage", ""),
            arrayOf("CAD版本转换", "cadversion", ""),
            arrayOf("ZIP压缩", "filepack", ""),
            arrayOf("解压文件", "unzip", ""),
            arrayOf("PDF合并", "pdfmerge", "merge"),
            arrayOf("文件合并", "filemerge", "filemerge"))
    }
}
