/*
 * Finds video files on the device, sorts them newest first, groups them by the day they were last
 * modified, and sorts them into source buckets by path so the user can filter, search, check and
 * send them on. scanVideos runs a first pass on a background executor and posts message 1 to the
 * main-thread handler. The handler shows that result, then passes itself and the shared queue
 * scannedFiles to StorageScanner; message 5 runs scanTask, which rebuilds every list from the
 * queue and posts message 2 to refresh the list and the counts. allVideos, groupedList, dateKeys,
 * filterType and the four bucket lists are shared by the scan, the filter listeners and the submit
 * click. Network calls load usage and membership data into App and into remainingCount, and the
 * submit click reads them to allow or block batch work.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.MainActivity
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.bean.FileCountBean
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean
import com.example.yinleme.zhuanzhuandashi.bean.FilesListBean
import com.example.yinleme.zhuanzhuandashi.bean.MyBean
import com.example.yinleme.zhuanzhuandashi.bean.VideoFileBean
import com.example.yinleme.zhuanzhuandashi.bean.VideoFileBean2
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import unnamed.ApiClient
import unnamed.FileSizeUtil
import unnamed.FileUtils
import unnamed.FindVideoPresenter
import unnamed.StorageScanner
import unnamed.PermissionManager
import unnamed.TaskExecutor
import unnamed.ToastUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue

class FindVideoActivity : BaseActivity<FindVideoPresenter>() {
    /**
     * Stays null until message 1 or 2 builds it, so showList's safe calls bind nothing before the
     * first scan result arrives.
     */
    var adapter: BaseQuickAdapter<VideoFileBean2, *>? = null
    /**
     * Built by scanVideos and run only when the handler gets message 5; it rebuilds allVideos, the
     * buckets and the date groups from scannedFiles.
     */
    var scanTask: Runnable? = null
    /**
     * Requested only below Android R, and only from API M up, when read access is not granted yet.
     */
    var permissions = arrayOf(
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    )
    /**
     * Taken from the "type" extra; getStringExtra gives null when the extra is absent, and
     * toString turns that into the text "null". It is passed to StorageScanner, showVipDialog and
     * both follow-up screens.
     */
    var type = ""
    private var remark = ""
    private var title = ""
    private val pendingVideos: MutableList<VideoFileBean> = ArrayList<VideoFileBean>()
    /**
     * Holds every found video whatever its source; the first pass replaces the whole list, and
     * scanTask clears and refills it.
     */
    var allVideos = mutableListOf<VideoFileBean>() //全部
    /**
     * Date groups that the adapter shows, in the same newest-first order as the sorted videos. The
     * radio listener swaps in a fresh list before showList, and showList then hands the new
     * reference to the adapter.
     */
    var groupedList: MutableList<VideoFileBean2> = ArrayList() //显示列表
    private var pendingGroups: MutableList<VideoFileBean2> =
        ArrayList<VideoFileBean2>()
    /**
     * Each entry is a formatted day plus "/". Membership is tested with contains on the list's
     * joined toString, not on the entries themselves.
     */
    val dateKeys = mutableListOf<String>()
    private val token: String = App.getInstance().token


    /**
     * Concurrent queue shared with StorageScanner. scanTask reads it through the queue's weakly
     * consistent iterator, so files added while it runs may or may not make it into that pass.
     */
    var scannedFiles: ConcurrentLinkedQueue<File> =
        ConcurrentLinkedQueue<File>()
    /**
     * 1 = all, 2 = weixinList, 3 = qqList, 4 = workWechatList, 5 = albumList. The radio group sets
     * it, and the search field and the search icon read it to pick which list to filter.
     */
    var filterType: Int = 1

    private var tempList: MutableList<VideoFileBean> = mutableListOf<VideoFileBean>()
    /**
     * The four bucket lists are filled by path match, first match wins. A file goes into at most
     * one bucket, and a file that matches none appears only in allVideos.
     */
    var weixinList: MutableList<VideoFileBean> = mutableListOf<VideoFileBean>()
    var qqList: MutableList<VideoFileBean> = mutableListOf<VideoFileBean>()
    var workWechatList: MutableList<VideoFileBean> = mutableListOf<VideoFileBean>()
    var albumList: MutableList<VideoFileBean> = mutableListOf<VideoFileBean>()

    var maxCount = 5

    /**
     * -1 means the remaining count is not known yet. upRecordSubscriber sets it, and the submit
     * click refuses a limited batch while it is still -1.
     */
    var remainingCount = -1

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Message 1 means the first pass is done, 2 means scanTask is done, and 5
     * runs scanTask.
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                //先显示列表，再异步查找数量
                adapter = FindVideoAdapter(this@FindVideoActivity, groupedList)
                findViewById<RecyclerView>(R.id.activity_find_video_rv).setAdapter(adapter)
                if (groupedList.size > 0) {
                    findViewById<RecyclerView>(R.id.activity_find_video_rv).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.activity_find_video_no_file).visibility =
                        View.GONE
                }
                findViewById<TextView>(R.id.activity_find_video_number).text =
                    "(" + allVideos.size + ")"
                // Inside the Handler object, this is the handler itself, so StorageScanner gets
                // the handler along with the queue and the type.
                StorageScanner.startScan(this, scannedFiles, type)
            } else if (msg.what == 2) {
                // Message 2 builds FindVideoAdapterRefresh only if message 1 never made an
                // adapter; otherwise it keeps the existing adapter and swaps its data.
                if (adapter == null) {
                    adapter = FindVideoAdapterRefresh(this@FindVideoActivity, groupedList)
                    findViewById<RecyclerView>(R.id.activity_find_video_rv).setAdapter(adapter)
                } else {
                    val recyclerView = findViewById<RecyclerView>(R.id.activity_find_video_rv)
                    // The condition uses ||, so the refresh is skipped only when the list is
                    // scrolling and computing layout at the same time.
                    if ((recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) || !recyclerView.isComputingLayout) {
                        adapter?.setNewData(groupedList)
                        adapter?.notifyDataSetChanged()
                    }
                }
                if (groupedList.size > 0) {
                    findViewById<RecyclerView>(R.id.activity_find_video_rv).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.activity_find_video_no_file).visibility =
                        View.GONE
                } else {
                    // Only the hint text changes here; the visibility of the no-file panel and the
                    // list is left as it was.
                    findViewById<TextView>(R.id.activity_find_video_hint).text = "未发现相关视频"
                }
                // 显示查找结果
                findViewById<RadioButton>(R.id.activity_find_video_weixin).text =
                    "微信(" + countMatching(weixinList) + ")"
                findViewById<RadioButton>(R.id.activity_find_video_qq).text =
                    "QQ(" + countMatching(qqList) + ")"
                findViewById<RadioButton>(R.id.activity_find_video_all).text =
                    "全部(" + countMatching(allVideos) + ")"
                findViewById<RadioButton>(R.id.activity_find_video_qiwei).text =
                    "企微(" + countMatching(workWechatList) + ")"
                findViewById<RadioButton>(R.id.activity_find_video_xiangce).text =
                    "相册(" + countMatching(albumList) + ")"
                findViewById<TextView>(R.id.activity_find_video_number).text =
                    "(" + allVideos.size + ")"
                // Posted on a new Handler rather than on handler, so onDestroy's
                // removeCallbacksAndMessages does not cancel it; onDestroy calls dismissLoading
                // itself.
                Handler().postDelayed(Runnable { this@FindVideoActivity.dismissLoading() }, 1000)
            } else if (msg.what == 5) {
                LogUtils.d("countRes size==" + scannedFiles.size)
                // The rebuild runs here, on the main thread, so the lists that the screen shows
                // never change under it.
                scanTask?.run()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // 30003 matches the all-files-access settings request below. Coming back with access
        // granted creates App.rootPath if needed and scans. Coming back without it closes the
        // activity. The settings page answers RESULT_CANCELED even after a grant, so only the code counts.
        if (requestCode == 30003) {
            // isExternalStorageManager exists only from Android R, so the version test must come
            // first; on an older device this branch always finishes the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                val folder = File(App.rootPath)
                if (!folder.exists()) {
                    // The mkdirs result is not checked; the scan starts whether or not the folder
                    // could be created.
                    folder.mkdirs()
                }
                scanVideos()
            } else {
                finish()
            }
        }
    }

    /**
     * Set-up order: layout and status-bar spacer, intent extras, back button, layout manager,
     * storage access (which may start a scan), filter and search listeners, account requests, then
     * the two buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_video)
        val params = findViewById<View>(R.id.layout_status_height).layoutParams
        params.height = FileUtils.getStatusBarHeight(this)

        type = getIntent().getStringExtra("type").toString()
        title = getIntent().getStringExtra("title").toString()
        findViewById<TextView>(R.id.activity_find_video_title).text = title

        findViewById<ImageView>(R.id.activity_find_video_back)
            .setOnClickListener(View.OnClickListener { v: View? -> finish() })

        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.activity_find_video_rv).layoutManager = linearLayoutManager

        // From Android R the scan needs all-files access. With it the scan starts at once; without
        // it the settings page opens, and onActivityResult decides whether to scan or close.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                scanVideos()
            } else {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                        // 如果没有所有文件访问权限，则跳转到设置页面
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        intent.setData(Uri.parse(String.format("package:%s", getPackageName())))
                        startActivityForResult(intent, 30003)
                    }
                } catch (e: Exception) {
                    LogUtils.d("requestPermission Exception: " + e.message)
                }
            }
        } else {
            // Below Android R the scan needs only READ_EXTERNAL_STORAGE. If it is missing on M or
            // later, both permissions are requested and onRequestPermissionsResult starts the
            // scan.
            val readPermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (readPermission == PackageManager.PERMISSION_GRANTED) {
                scanVideos()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FileUtils.requestPermissions(this, permissions)
            }
        }

        findViewById<RadioGroup>(R.id.activity_find_video_radiogroup)
            .setOnCheckedChangeListener(
                RadioGroup.OnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
                    if (checkedId == R.id.activity_find_video_all) {
                        filterType = 1
                        groupedList = ArrayList()
                        showList(filterByName(allVideos))
                    } else if (checkedId == R.id.activity_find_video_weixin) {
                        filterType = 2
                        groupedList = ArrayList()
                        showList(filterByName(weixinList))
                    } else if (checkedId == R.id.activity_find_video_qq) {
                        filterType = 3
                        groupedList = ArrayList()
                        showList(filterByName(qqList))
                    } else if (checkedId == R.id.activity_find_video_qiwei) {
                        filterType = 4
                        groupedList = ArrayList()
                        showList(filterByName(workWechatList))
                    } else if (checkedId == R.id.activity_find_video_xiangce) {
                        filterType = 5
                        groupedList = ArrayList()
                        showList(filterByName(albumList))
                    }
                })
        findViewById<EditText>(R.id.activity_find_video_edit)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Runs on every edit: refilters the active bucket and refreshes all five tab
                // counts, so counts and list stay in line with the typed text.
                override fun afterTextChanged(s: Editable?) {
                    if (filterType == 1) {
                        showList(filterByName(allVideos))
                    } else if (filterType == 2) {
                        showList(filterByName(weixinList))
                    } else if (filterType == 3) {
                        showList(filterByName(qqList))
                    } else if (filterType == 4) {
                        showList(filterByName(workWechatList))
                    } else if (filterType == 5) {
                        showList(filterByName(albumList))
                    }
                    // 显示查找结果
                    findViewById<RadioButton>(R.id.activity_find_video_weixin).text =
                        "微信(" + countMatching(weixinList) + ")"
                    findViewById<RadioButton>(R.id.activity_find_video_qq).text =
                        "QQ(" + countMatching(qqList) + ")"
                    findViewById<RadioButton>(R.id.activity_find_video_all).text =
                        "全部(" + countMatching(allVideos) + ")"
                    findViewById<RadioButton>(R.id.activity_find_video_qiwei).text =
                        "企微(" + countMatching(workWechatList) + ")"
                    findViewById<RadioButton>(R.id.activity_find_video_xiangce).text =
                        "相册(" + countMatching(albumList) + ")"
                }
            })
        findViewById<ImageView>(R.id.activity_find_video_seek).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Does the same work as the text watcher, so a tap on the icon repeats the search
                // for the current text.
                if (filterType == 1) {
                    showList(filterByName(allVideos))
                } else if (filterType == 2) {
                    showList(filterByName(weixinList))
                } else if (filterType == 3) {
                    showList(filterByName(qqList))
                } else if (filterType == 4) {
                    showList(filterByName(workWechatList))
                } else if (filterType == 5) {
                    showList(filterByName(albumList))
                }
                // 显示查找结果
                findViewById<RadioButton>(R.id.activity_find_video_weixin).text =
                    "微信(" + countMatching(weixinList) + ")"
                findViewById<RadioButton>(R.id.activity_find_video_qq).text =
                    "QQ(" + countMatching(qqList) + ")"
                findViewById<RadioButton>(R.id.activity_find_video_all).text =
                    "全部(" + countMatching(allVideos) + ")"
                findViewById<RadioButton>(R.id.activity_find_video_qiwei).text =
                    "企微(" + countMatching(workWechatList) + ")"
                findViewById<RadioButton>(R.id.activity_find_video_xiangce).text =
                    "相册(" + countMatching(albumList) + ")"
            }
        })
        // 请求使用次数
        val token = mApp.token
        // With an empty token, only the converted-file count is requested. Otherwise the user info
        // and the converted-file total are requested, plus the usage count when App.vipName, as it
        // stands before fetchUserInfo answers, contains 季.
        if (token.isEmpty()) {
            fetchVipCount("1")
        } else {
            fetchUserInfo()
            fetchYizhuanCount()
            if (App.vipName.contains("季")) {
                fetchUsageCount()
            }
        }
        findViewById<RelativeLayout>(R.id.activity_find_video_yizhuan)
            .setOnClickListener(View.OnClickListener {
                // Opens MainActivity with isFlies set to true and closes this screen.
                val main = Intent(this, MainActivity::class.java)
                main.putExtra("isFlies", true)
                startActivity(main)
                finish()
            })
        findViewById<LinearLayout>(R.id.activity_find_video_all_merge)
            .setOnClickListener {
                // One checked video goes to PdfCompressActivity, and several go to PiLiangActivity
                // after the membership checks. Either way this screen finishes after it starts the
                // next one; when nothing is checked only a toast is shown.
                val choseArray: MutableList<FileInForBean> = ArrayList()
                // Collects every checked video across all date groups. size and modifiedTime are
                // force-unwrapped, so a null in either throws.
                if (groupedList.size > 0) {
                    for (item0 in groupedList) {
                        val list: MutableList<VideoFileBean> = item0.list
                        for (item in list) {
                            if (item.isCheck) {
                                val video = FileInForBean()
                                video.setPath(item.path)
                                video.setName(item.fileName)
                                video.setSize(item.size!!)
                                video.setTime(item.modifiedTime!!)
                                choseArray.add(video)
                            }
                        }
                    }
                    if (choseArray.size > 0) {
                        val intent: Intent
                        if (choseArray.size > 1) {
                            // A non-member who picks more than one video gets the membership
                            // dialog, and the selection is kept.
                            if (App.isVip != "1") {
                                //说明没开通会员，批量转换功能暂时不开通
                                showVipDialog(
                                    type
                                )
                                return@setOnClickListener
                            }
                            if (App.isVip == "1" && App.batchProcess == 0) {
                                // A member whose plan has batchProcess 0 gets every check cleared,
                                // the adapter refreshed and the selected counter reset to 0, so
                                // the list matches the toast.
                                for (item0 in groupedList) {
                                    val list: MutableList<VideoFileBean> = item0.list
                                    for (item in list) {
                                        item.isCheck = false
                                    }
                                }
                                adapter?.notifyDataSetChanged()
                                setAllCountText(0)
                                //是会员，但是不支持批量转换
                                ToastUtil.showLong("您好，您开通的会员暂不支持批量转换功能，请重新选择文件。")
                                return@setOnClickListener
                            }

                            // fileLimitNum 0 means no count limit, so this block is skipped.
                            // Otherwise the remaining count must be known; if it is still -1, the
                            // usage request is sent again and the user is asked to retry.
                            if (App.isVip == "1" && App.fileLimitNum != 0) {
                                //是会员，但是有文件数量限制
                                if (remainingCount == -1) {
                                    //获取次数判断剩余的使用次数出错了
                                    fetchUsageCount()
                                    ToastUtil.show("获取会员信息失败,请重试!")
                                    return@setOnClickListener
                                }
                                // The check is >=, so a batch equal to the remaining count is
                                // blocked: with remainingCount 3, choosing 3 videos opens the
                                // limit dialog and choosing 2 goes through.
                                if (choseArray.size >= remainingCount) {
                                    showCountLimitDialog(remainingCount)
                                    return@setOnClickListener
                                }
                            }
                            // The checked videos travel as a Gson JSON array in the "data" extra,
                            // together with the title and type.
                            val data: String = Gson().toJson(choseArray)
                            intent = Intent(this, PiLiangActivity::class.java)
                            intent.putExtra("title", title)
                            intent.putExtra("data", data)
                            intent.putExtra("type", type)
                            startActivity(intent)
                        } else {
                            val video = choseArray[0]
                            // A single video travels as one JSON object, not an array, with an
                            // empty "password" extra.
                            val data: String = Gson().toJson(video)
                            intent = Intent(this, PdfCompressActivity::class.java)
                            intent.putExtra("data", data)
                            intent.putExtra("password", "")
                            intent.putExtra("type", this.type)
                            intent.putExtra("title", title)
                            startActivity(intent)
                        }
                        finish()
                    } else {
                        ToastUtil.show("没有选择文件!")
                    }
                } else {
                    ToastUtil.show("没有选择文件!")
                }
            }
    }


    /**
     * Returns the items of source whose upper-cased file name contains the upper-cased search
     * text, keeping their order; an empty search matches every file. It also clears isCheck on
     * every item of source, including those it drops, so any refilter starts with nothing
     * selected.
     */
    fun filterByName(source: MutableList<VideoFileBean>): MutableList<VideoFileBean> {
        val filteredList: MutableList<VideoFileBean> = mutableListOf<VideoFileBean>()
        for (file in source) {
            file.setCheck(false)
            val fileName: String = file.getFileName().uppercase()
            // The search text is read from the EditText again for each item, not once before the
            // loop.
            val key: String = findViewById<EditText>(R.id.activity_find_video_edit).getText().toString()
                .uppercase()
            if (fileName.contains(key)) {
                filteredList.add(file)
            }
        }
        return filteredList
    }

    fun setAllCountText(all: Int) {
        // Shows how many videos are selected; the submit click calls it with 0 after clearing
        // every check.
        findViewById<TextView>(R.id.activity_find_video_all_number).text =
            "（已选：${all}份）"
    }

    /**
     * 显示当前索选的数据
     */
    fun showList(source: MutableList<VideoFileBean>) {
        // The counter is reset to 0 because the filterByName call that produced source has already
        // unchecked everything.
        findViewById<TextView>(R.id.activity_find_video_all_number).text =
            "（已选：${0}份）"
        if (source.size > 0) {
            // The no-file panel is hidden only when the list was GONE, which happens after an
            // earlier empty result.
            if (findViewById<RecyclerView>(R.id.activity_find_video_rv).visibility == View.GONE) {
                findViewById<RecyclerView>(R.id.activity_find_video_rv).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.activity_find_video_no_file).visibility =
                    View.GONE
            }
            // 时间格式化和日期分组
            val dateFormat = SimpleDateFormat("yyyy年MM月dd日")
            val dateToNum = SimpleDateFormat("yyyy-MM-dd")
            // Sorts the list it was given in place, newest first; filterByName always passes a
            // fresh list, so the bucket lists keep their own order.
            source.sortWith { a, b -> b.modifiedTime.compareTo(a.modifiedTime) }
            groupedList.clear()
            dateKeys.clear()
            for (item in source) {
                val group = VideoFileBean2()
                // A new group is made only when this day's text is missing from the joined
                // dateKeys. Since the videos are sorted, every video of one day falls under one
                // group, and the groups come out newest day first.
                if (!dateKeys.toString().contains(TimeUtils.millis2String(item.modifiedTime, dateFormat))) {
                    group.setData(TimeUtils.millis2String(item.modifiedTime, dateFormat))
                    // The numeric form drops the dashes from "yyyy-MM-dd", giving an eight-digit
                    // yyyyMMdd number, so a later day has a larger value.
                    group.setTime(
                        TimeUtils.millis2String(item.modifiedTime, dateToNum)
                            .replace("-", "").toLong()
                    )
                    group.setList(mutableListOf<VideoFileBean>())
                    dateKeys.add(TimeUtils.millis2String(item.modifiedTime, dateFormat) + "/")
                    groupedList.add(group)
                }
                // Each day text matches exactly one group, so each video is added once.
                for (temp in groupedList) {
                    if (temp.getData() == TimeUtils.millis2String(item.modifiedTime, dateFormat)) {
                        temp.list.add(item)
                    }
                }
            }
            // If no adapter exists yet, the rebuilt groups are kept but not shown until the
            // handler builds one.
            adapter?.setNewData(groupedList)
            adapter?.notifyDataSetChanged()
        } else {
            // An empty result shows the no-file panel with its hint and hides the list.
            findViewById<LinearLayout>(R.id.activity_find_video_no_file).visibility = View.VISIBLE
            findViewById<TextView>(R.id.activity_find_video_hint).text = "没有相关视频"
            findViewById<RecyclerView>(R.id.activity_find_video_rv).visibility = View.GONE
        }
    }


    /**
     * Shows the loading state, then builds two runnables: the first pass is handed to
     * TaskExecutor, and the second is only stored for the handler's message 5.
     */
    fun scanVideos() {
        showLoading()
        val scanRunnable = Runnable {
            // The first pass runs on the executor thread and replaces allVideos with
            // FileUtils.getVideoFile's result. It then fills the bucket lists, dateKeys and
            // groupedList on that thread before message 1 hands over to the main thread.
            allVideos = FileUtils.getVideoFile()
            // 时间格式化和日期分组
            val dateFormat = SimpleDateFormat("yyyy年MM月dd日")
            val dateToNum = SimpleDateFormat("yyyy-MM-dd")
            allVideos.sortWith(java.util.Comparator { a, b -> b.modifiedTime.compareTo(a.modifiedTime) })
            groupedList.clear()
            for (file in allVideos) {

                // Matching is case-insensitive because both sides are lower-cased. For example, a
                // path that contains "Tencent/QQfile_recv" becomes "tencent/qqfile_recv" and goes
                // to qqList. The order of the checks decides the bucket when a path matches more
                // than one.
                if (file.path.lowercase()
                        .contains("micromsg/download".lowercase())
                ) {
                    file.setOrigin("微信")
                    weixinList.add(file)
                } else if (file.path.lowercase()
                        .contains("tencent/qqfile_recv".lowercase())
                ) {
                    file.setOrigin("QQ")
                    qqList.add(file)
                } else if (file.path.lowercase()
                        .contains("WeiXinWork".lowercase())
                ) {
                    file.setOrigin("企业微信")
                    workWechatList.add(file)
                } else if (file.path.lowercase()
                        .contains("DCIM/".lowercase())
                ) {
                    file.setOrigin("相册")
                    albumList.add(file)
                }

                val group = VideoFileBean2()
                // Same day-grouping as in showList; the newest-first sort has already run, so the
                // groups come out newest day first.
                if (!dateKeys.toString().contains(TimeUtils.millis2String(file.modifiedTime, dateFormat))) {
                    group.setData(TimeUtils.millis2String(file.modifiedTime, dateFormat))
                    group.setTime(
                        TimeUtils.millis2String(file.modifiedTime, dateToNum)
                            .replace("-", "").toLong()
                    )
                    group.setList(mutableListOf<VideoFileBean>())
                    dateKeys.add(TimeUtils.millis2String(file.modifiedTime, dateFormat) + "/")
                    groupedList.add(group)
                }
                for (temp in groupedList) {
                    if (temp.getData() == TimeUtils.millis2String(file.modifiedTime, dateFormat)) {
                        temp.list.add(file)
                    }
                }
            }
            // Display work is handed to the main thread through the handler and not done here.
            val msg = Message()
            msg.what = 1
            handler.sendMessage(msg)
        }

        scanTask = Runnable {
            allVideos.clear()
            // Each queued File becomes a VideoFileBean with its name, last-modified time, absolute
            // path and a size from FileSizeUtil; a null entry is only logged with its index.
            for ((index, file) in scannedFiles.withIndex()) {
                if (file != null) {
                    val video: VideoFileBean = VideoFileBean()
                    video.setFileName(file.getName())
                    video.setModifiedTime(file.lastModified())
                    video.setPath(file.getAbsolutePath())
                    video.setSize(FileSizeUtil.getFileSize(file.getAbsolutePath()))

                    allVideos.add(video)
                } else {
                    LogUtils.d("inde==" + index)
                }
            }

            // 时间格式化和日期分组
            val dateFormat = SimpleDateFormat("yyyy年MM月dd日")
            val dateToNum = SimpleDateFormat("yyyy-MM-dd")
            allVideos.sortWith(java.util.Comparator { a, b -> b.modifiedTime.compareTo(a.modifiedTime) })
            // Every derived list, dateKeys included, is cleared before the rebuild, so running the
            // task several times does not repeat any video.
            groupedList.clear()
            dateKeys.clear()
            weixinList.clear()
            qqList.clear()
            workWechatList.clear()
            albumList.clear()
            for (item in allVideos) {

                if (item.path.lowercase().contains("micromsg/download".lowercase())) {
                    item.setOrigin("微信")
                    weixinList.add(item)
                } else if (item.path.lowercase().contains("tencent/qqfile_recv".lowercase())) {
                    item.setOrigin("QQ")
                    qqList.add(item)
                } else if (item.path.lowercase().contains("WeiXinWork".lowercase())) {
                    item.setOrigin("企业微信")
                    workWechatList.add(item)
                } else if (item.path.lowercase()
                        .contains("DCIM/".lowercase())
                ) {
                    item.setOrigin("相册")
                    albumList.add(item)
                }

                val group = VideoFileBean2()
                if (!dateKeys.toString().contains(TimeUtils.millis2String(item.modifiedTime, dateFormat))) {
                    group.setData(TimeUtils.millis2String(item.modifiedTime, dateFormat))
                    group.setTime(
                        TimeUtils.millis2String(item.modifiedTime, dateToNum)
                            .replace("-", "").toLong()
                    )
                    group.setList(mutableListOf<VideoFileBean>())
                    dateKeys.add(TimeUtils.millis2String(item.modifiedTime, dateFormat) + "/")
                    groupedList.add(group)
                }
                for (temp in groupedList) {
                    if (temp.getData() == TimeUtils.millis2String(item.modifiedTime, dateFormat)) {
                        temp.list.add(item)
                    }
                }
            }
            val msg = Message()
            // Message 2 refreshes the adapter, the tab counts and the title number from the
            // rebuilt lists.
            msg.what = 2
            handler.sendMessage(msg)
        }
        // 提交扫描任务
        TaskExecutor.getInstance().execute(scanRunnable)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Read access is checked again through PackageManager instead of through grantResults, and
        // the scan starts only for App.permissionRequestCode. The PermissionManager dialog is
        // dismissed whatever the result.
        if (requestCode == App.permissionRequestCode && (this.packageManager.checkPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                getPackageName()
            ) == PackageManager.PERMISSION_GRANTED)
        ) {
            scanVideos()
        }
        PermissionManager.getInstance().dismiss()
    }


    /**
     * Counts checked videos across every date group of the current groupedList.
     */
    fun countChecked(): Int {
        var num = 0
        for (item0 in groupedList) {
            val list: MutableList<VideoFileBean> = item0.list
            for (item in list) {
                if (item.isCheck) num++
            }
        }
        return num
    }

    /**
     * Uses the same name-versus-search match as filterByName but leaves the check flags alone and
     * returns only the number of matches, which makes it safe for the tab labels.
     */
    fun countMatching(source: MutableList<VideoFileBean>): Int {
        val filteredList: MutableList<VideoFileBean> = mutableListOf<VideoFileBean>()
        for (file in source) {
            val fileName: String = file.getFileName().uppercase()
            val key: String = findViewById<EditText>(R.id.activity_find_video_edit).getText().toString()
                .uppercase()
            if (fileName.contains(key)) {
                filteredList.add(file)
            }
        }
        return filteredList.size
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissLoading()
        // Drops any pending 1, 2 or 5 messages, so a scan that ends after the screen closes does
        // not rebuild or touch its views.
        handler.removeCallbacksAndMessages(null)
    }

    override fun createPresenter(): FindVideoPresenter {
        return FindVideoPresenter()
    }

    /**
     * 查询已转换文件数量
     */
    fun fetchVipCount(mType: String) {
        // Sent on the io scheduler and handled on the main thread. The success path writes the
        // count only when code is 1 and data is above 0, and the empty subscribe callbacks end the
        // chain without a crash.
        val api = ApiClient.get()
        api.getFileCount(mApp.userId, mType, "0", "", "0")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(vipCountFallback)
            .doOnNext(vipCountSubscriber)
            .doOnError(vipCountErrorHandler)
            .subscribe({}, {})
    }
    /**
     * RxJava turns the fallback's null into an error, which the error handler reports; subscribe ends it.
     */
    private val vipCountFallback: (Throwable) -> FileCountBean? = { null }

    /**
     * Turns any failure of the count request into a generic status toast.
     */
    private val vipCountErrorHandler: (Throwable?) -> Unit = { err ->
        ToastUtil.show("状态异常")
    }

    private val vipCountSubscriber = object : (FileCountBean?) -> Unit {
        override fun invoke(bean: FileCountBean?) {
            // A zero or failed count leaves the converted-file number as it was.
            if (bean != null && bean.code == 1 && bean.data > 0) {
                findViewById<TextView>(R.id.activity_find_video_yizhuannumber).text =
                    bean.data.toString()
            }
        }
    }

    /**
     * 获取会员信息
     */
    fun fetchUserInfo() {

        // Same chain shape as fetchVipCount. A good answer copies the profile into App statics and
        // stores isVip in prefs, and for members it also sets the plan name and limits that the
        // submit click reads.
        val api = ApiClient.get()
        api.getMyInfo(mApp.token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(myBeanFallback)
            .doOnNext(myBeanSubscriber)
            .doOnError(myBeanErrorHandler)
            .subscribe({}, {})
    }

    private val myBeanFallback: (Throwable) -> MyBean? = { null }

    private val myBeanErrorHandler: (Throwable?) -> Unit = { err ->
        ToastUtil.show("获取我的信息失败!")
    }

    private val myBeanSubscriber = object : (MyBean?) -> Unit {
        override fun invoke(data: MyBean?) {
            if (data != null) {
                if (data.code == 1) {
                    if (data.data != null) {
                        App.isVip = data.data.isvip
                        App.vipType = data.data.vip_type
                        App.vipTimes = data.data.vip_times
                        App.freeTimes = data.data.free_times
                        App.getInstance()
                            .setUserId(data.data.user_id)
                        App.nickname = data.data.nickname
                        App.avatar = data.data.avatar
                        App.haveSingledayPackage = data.data.have_singleday_package
                        App.mobile = data.data.mobile
                        // 判断会员
                        prefs.put(
                            "isVip",
                            App.isVip
                        )
                        // Plan limits are set only when isvip is "1" and both vip and package_auth
                        // are present; otherwise the values already in App stay.
                        if (data.data.isvip == "1") {
                            if (data.data.vip != null) {
                                App.vipName = data.data.vip.name
                                if (data.data.vip.package_auth != null) {
                                    // 文件大小 (a tier size is known only after the package list was shown; else the plan's own)
                                    if (App.vipName.contains("周")) {
                                        // The name checks run in order, so a plan name that
                                        // contains both 年 and 超级 takes the 年 branch and uses
                                        // yearMaxSize.
                                        App.fileMaxSize = (App.weekMaxSize ?: data.data.vip.package_auth.file_maxsize).toInt()
                                    } else if (App.vipName.contains("季")) {
                                        App.fileMaxSize = (App.weekMaxSize ?: data.data.vip.package_auth.file_maxsize).toInt()
                                    } else if (App.vipName.contains("月")) {
                                        App.fileMaxSize = (App.weekMaxSize ?: data.data.vip.package_auth.file_maxsize).toInt()
                                    } else if (App.vipName.contains("年")) {
                                        App.fileMaxSize = (App.yearMaxSize ?: data.data.vip.package_auth.file_maxsize).toInt()
                                    } else if (App.vipName.contains("超级")) {
                                        App.fileMaxSize = (App.superMaxSize ?: data.data.vip.package_auth.file_maxsize).toInt()
                                    } else {
                                        LogUtils.iTag(
                                            "Viplimit",
                                            data.data.vip.package_auth.file_maxsize.toInt()
                                        )
                                        App.fileMaxSize =
                                            data.data.vip.package_auth.file_maxsize.toInt()
                                    }
                                    // 文件数量限制
                                    App.fileLimitNum = data.data.vip.package_auth.file_limit_num.toInt()
                                    // 是否有水印
                                    App.haveWatermark = data.data.vip.package_auth.have_watermark.toInt()
                                    // 是否可以合并文件
                                    App.tableMerge = data.data.vip.package_auth.table_merge.toInt()
                                    // 是否可以批量操作
                                    App.batchProcess = data.data.vip.package_auth.batch_process.toInt()
                                }
                            }

                        }
                    } else {
                        ToastUtil.show("获取我的信息失败!")
                    }
                } else {
                    // A non-1 code shows the server's own message.
                    ToastUtil.show(data.msg)
                }
            } else {
                ToastUtil.show("获取我的信息失败!")

            }

        }
    }



    /**
     * 查询文件列表总数
     */
    fun fetchYizhuanCount() {
        val api = ApiClient.get()

        // Asks for the converted-file list with fixed arguments; only its total is used.
        api.getFilesList(
            "",
            "1",
            "1",
            "",
            "",
            "",
            -1
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(filesListFallback)
            .doOnNext(filesListSubscriber)
            .doOnError(filesListErrorHandler)
            .subscribe({}, {})
    }

    private val filesListFallback: (Throwable) -> FilesListBean? = { null }

    /**
     * Failures of this request are ignored, with no toast.
     */
    private val filesListErrorHandler: (Throwable?) -> Unit = { err ->
    }

    private val filesListSubscriber = object : (FilesListBean?) -> Unit {
        override fun invoke(bean: FilesListBean?) {
            if (bean != null) {
                if (bean.code == 1) {
                    if (bean.data != null) {
                        // Writes to the same TextView as vipCountSubscriber; onCreate starts only
                        // one of the two requests.
                        findViewById<TextView>(R.id.activity_find_video_yizhuannumber).text =
                            bean.data.total
                    }
                }
            }
        }
    }

    /**
     * 请求使用次数
     */
    fun fetchUsageCount() {
        val api = ApiClient.get()
        // Same endpoint as fetchVipCount but different arguments; the reply gives the number of
        // uses so far.
        api.getFileCount(mApp.userId, "0", "0", "1", "1")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(upRecordFallback)
            .doOnNext(upRecordSubscriber)
            .doOnError(upRecordErrorHandler)
            .subscribe({}, {})
    }
    private val upRecordFallback: (Throwable) -> FileCountBean? = { null }

    /**
     * Shows a generic status toast whenever the usage request fails.
     */
    private val upRecordErrorHandler: (Throwable?) -> Unit = { err ->
        ToastUtil.show("状态异常")
    }

    private val upRecordSubscriber = object : (FileCountBean?) -> Unit {
        override fun invoke(bean: FileCountBean?) {
            if (bean != null) {
                if (bean.code == 1) {
                    LogUtils.iTag("upRecord", "已用次数：" + bean.data)
                    // Uses App.fileLimitNum as it stands when this reply arrives. For example, a
                    // limit of 10 with 4 uses gives 6, so a batch of 6 is blocked and a batch of 5
                    // goes through.
                    remainingCount = App.fileLimitNum - bean.data
                } else {
                    // A non-1 code leaves remainingCount unchanged, so it stays -1 if no earlier
                    // reply set it.
                    ToastUtil.show(bean.msg)
                }
            } else {
                ToastUtil.show("服务异常!")
            }

        }
    }

}
