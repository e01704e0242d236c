/*
 * Pages of 20 records flow from getList into showList. showList replaces the list on page 1,
 * appends on later pages and sets loadMore from the server total, and the scroll listener asks for
 * the next page. After every page, downloadMissing starts one background download per record whose
 * copy is absent, and the downloading set keeps a name from being fetched twice at once. Network
 * errors are turned into beans by the mapper objects, and errors past them are ignored.
 * FilesListAdapter and PaixuAdapter call the public members back to mark read, open, delete,
 * rename, share and sort.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.fragment.kt

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.yinleme.qntpys.R
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.UnZipListActivity
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean
import com.example.yinleme.zhuanzhuandashi.bean.FilesListBean
import com.example.yinleme.zhuanzhuandashi.bean.FilesPaiXuBean
import com.example.yinleme.zhuanzhuandashi.widget.MyPopupWindow
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.IOException
import unnamed.ApiClient
import unnamed.FileUtils
import unnamed.ImageLoader
import unnamed.MainEvent
import unnamed.ToastUtil

/**
 * The file library tab (文件库): the user's converted files from the server, a page at a time in the
 * sort order chosen in the popup. Files without a local copy are downloaded into App.APP_DOWN_PATH
 * under the name the rows look for (base_id_createtime.ext); the rows open, rename, delete and share
 * them through the members below.
 */
class FilesFragment : Fragment() {
    /**
     * The records of all pages loaded so far, in server order.
     */
    private val list = ArrayList<FilesListBean.Data.FileRecord>()
    private var adapter: FilesListAdapter? = null
    private var emptyView: TextView? = null
    private var paixuPop: MyPopupWindow? = null
    /**
     * Matched by position with sortKeys: 按时间 to createtime, 按大小 to new_file_size, 按名称 to
     * new_file_name.
     */
    private val paiXuList = listOf(FilesPaiXuBean("按时间"), FilesPaiXuBean("按大小"), FilesPaiXuBean("按名称"))
    private val sortKeys = arrayOf("createtime", "new_file_size", "new_file_name")
    /**
     * Both start empty and are passed unchanged to getFilesList until the sort popup sets them.
     */
    private var sortKey = ""
    private var sortOrder = ""
    private var page = 1
    /**
     * True only while fewer records are loaded than the server's total.
     */
    private var loadMore = false
    /**
     * Names of the files now downloading. Each name is added before its download starts and
     * removed when the download ends either way.
     */
    private val downloading = HashSet<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_files, container, false)
        emptyView = view.findViewById(R.id.fragment_files_empty)
        // The empty text leads to login only when there is no token. Otherwise a tap does nothing.
        emptyView?.setOnClickListener { if (App.getInstance().token.isEmpty()) (activity as? BaseActivity<*>)?.startLogin() }
        adapter = FilesListAdapter(this, list)
        val rv = view.findViewById<RecyclerView>(R.id.fragment_files_rv)
        rv.layoutManager = LinearLayoutManager(activity)
        rv.adapter = adapter
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // the next page is asked for once the last row shows
                if (loadMore && !recyclerView.canScrollVertically(1)) {
                    // Cleared before the request so the many scroll events that follow cannot ask
                    // for the same page again. showList sets it anew.
                    loadMore = false
                    page++
                    getList()
                }
            }
        })
        view.findViewById<View>(R.id.fragment_files_paixu).setOnClickListener { showPaixuPop(it) }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate and unregistered in onDestroy, so events still reach the fragment
        // while its view is gone.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /** Back on the tab (after converting) the list starts again from page 1. */
    override fun onResume() {
        super.onResume()
        // Every return to the tab reloads page 1, which also retries any missing downloads.
        reload()
    }

    /** Signed in (from this tab's text or elsewhere): the user's list is loaded from page 1. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainEvent(event: MainEvent) {
        if (event.action == "login") reload()
    }

    private fun reload() {
        page = 1
        loadMore = false
        getList()
    }

    fun getList() {
        // Page size is fixed at "20". sortKey and sortOrder come from the popup, and the other
        // filters are passed as "" and -1.
        ApiClient.get().getFilesList("", page.toString(), "20", sortKey, sortOrder, "", -1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(FilesListErrorMapper)
            .doOnNext { showList(it) }
            .doOnError(FilesFragmentIgnoreError)
            .subscribe()
    }

    private fun showList(bean: FilesListBean) {
        (activity as? BaseActivity<*>)?.dismissLoading()
        // Page 1 clears the list even when the answer is an error, so a failed first page shows an
        // empty list.
        if (page == 1) list.clear()
        if (bean.code == 1 && bean.data != null) {
            list.addAll(bean.data.data ?: emptyList())
            // With total "45", 40 loaded gives true and 45 loaded gives false. A missing or
            // non-numeric total counts as 0 and stops paging.
            loadMore = list.size < (bean.data.total?.toIntOrNull() ?: 0)
            emptyView?.text = "暂无文件"
        } else if (bean.code == 401) {
            emptyView?.text = "登录后可查看文件库"
        } else {
            ToastUtil.show(bean.msg ?: "服务异常!")
        }
        emptyView?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        adapter?.notifyDataSetChanged()
        // Runs after every page, so records seen again are skipped by the existence and
        // downloading checks.
        downloadMissing()
    }

    /** The name a downloaded copy is kept under: the part before the first dot, id, createtime, extension. */
    private fun localName(item: FilesListBean.Data.FileRecord): String {
        val name = item.new_file_name ?: ""
        // Cut at the first dot. "report.v2.pdf" with id 12 and createtime 100 gives
        // "report_12_100." followed by what FileUtils.getFileType returns for the full name.
        val base = if (name.contains(".")) name.substring(0, name.indexOf(".")) else name
        return base + "_" + item.id + "_" + item.createtime + "." + FileUtils.getFileType(name)
    }

    /** Fetches the files whose copy is not here yet; a record made on the device or gone (status 5) has none. */
    private fun downloadMissing() {
        for (item in list) {
            val name = localName(item)
            val url = item.downloadurl
            // Skipped: no URL, status "5", server "local", a copy already in either folder, or a
            // download already running for that name. add returns false only in the last case.
            if (url.isNullOrEmpty() || item.status == "5" || item.server == "local" || isLocalFileExists(name) || !downloading.add(name)) continue
            // On success the list is redrawn so rows can see the new file. On failure only the
            // name is freed, so the next page or reload tries again.
            Observable.fromCallable { download(url, File(App.APP_DOWN_PATH + name)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ downloading.remove(name); adapter?.notifyDataSetChanged() }, { downloading.remove(name) })
        }
    }

    private fun download(url: String, file: File): File {
        // HttpUrl.resolve joins a relative path to the base URL and keeps an absolute one. A URL
        // it cannot resolve becomes an IOException, so the name is freed.
        val full = HttpUrl.get(App.getBaseUrl()).resolve(url) ?: throw IOException("bad url $url")
        ApiClient.http().newCall(Request.Builder().url(full).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP " + response.code())
            // The body goes to a ".part" file and is renamed at the end, so the real name exists
            // only for a complete file and isLocalFileExists never sees a partial one.
            val part = File(file.path + ".part")
            part.outputStream().use { response.body()!!.byteStream().copyTo(it) }
            if (!part.renameTo(file)) throw IOException("cannot save $file")
        }
        return file
    }

    private fun fire(call: Observable<BaseSocketBean>, onError: (Throwable) -> BaseSocketBean) {
        // Shared pipeline for calls whose only handling is SocketConsumer: errors become beans
        // through onError, and anything left is ignored.
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn(onError)
            .doOnNext(SocketConsumer)
            .doOnError(FilesFragmentIgnoreError)
            .subscribe()
    }

    fun isLocalFileExists(name: String?): Boolean =
        name != null && (File(App.APP_DOWN_PATH + name).exists() || File(FileUtils.getImageSignDir() + name).exists())

    fun markFileRead(fileKey: String?, position: Int) {
        // The row is marked read locally at once, whatever the server answers. A position outside
        // the list is skipped but still sent.
        list.getOrNull(position)?.isread = 1
        adapter?.notifyItemChanged(position)
        fire(ApiClient.get().markFileRead(fileKey), SocketErrorMapper)
    }

    fun openUnzipFolder(path: String) {
        startActivity(Intent(activity, UnZipListActivity::class.java).putExtra("path", path))
    }

    /** A local picture or a picture URL, full size in a dialog; a tap closes it. */
    fun previewImage(pathOrUrl: String?) {
        val dialog = Dialog(requireActivity())
        val image = ImageView(activity)
        // Loads the picture into the dialog, with R.drawable.jpg as its fallback image.
        ImageLoader.load(pathOrUrl, image, R.drawable.jpg)
        image.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(image)
        dialog.show()
    }

    fun getIconStyle(): Int = 1

    fun deleteFile(id: Int?, position: Int, fileName: String?) {
        // The record is captured now, so removal after the dialog finds the same record even if
        // positions have shifted.
        val item = list.getOrNull(position) ?: return
        (activity as BaseActivity<*>).showHintDialog("确定删除该文件吗?", View.OnClickListener {
            ApiClient.get().deleteFile(id.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(SocketErrorMapper)
                .doOnNext { bean ->
                    if (bean.code == 1) {
                        // Only the copy named by the caller's fileName in the download folder is
                        // deleted.
                        File(App.APP_DOWN_PATH + fileName).delete()
                        list.remove(item)
                        adapter?.notifyDataSetChanged()
                        // The empty text is updated here because no reload follows a delete.
                        emptyView?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    } else {
                        ToastUtil.show(bean.msg ?: "删除失败!")
                    }
                }
                .doOnError(FilesFragmentIgnoreError)
                .subscribe()
        }, View.OnClickListener { })
    }

    /** Asks for the new name (without extension); the server renames the record, then the local copy follows. */
    fun renameFile(fileKey: String, position: Int) {
        val item = list.getOrNull(position) ?: return
        val oldName = item.new_file_name ?: return
        val dialog = AlertDialog.Builder(activity).create()
        dialog.show()
        val window = dialog.window!!
        window.setContentView(R.layout.dialog_rename)
        window.setBackgroundDrawableResource(R.color.transparency)
        // Clearing these flags lets the dialog's EditText take focus and bring up the keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        val edit = window.findViewById<EditText>(R.id.dialog_rename_edit)
        // The edit is pre-filled with the part before the first dot. The server gets only what the
        // user types, with no extension added here.
        edit.setText(if (oldName.contains(".")) oldName.substring(0, oldName.indexOf(".")) else oldName)
        window.findViewById<View>(R.id.dialog_rename_cancel).setOnClickListener { dialog.dismiss() }
        window.findViewById<View>(R.id.dialog_rename_ok).setOnClickListener {
            val newName = edit.text.toString().trim()
            if (newName.isEmpty()) {
                ToastUtil.show("请输入新文件名")
                return@setOnClickListener
            }
            dialog.dismiss()
            showLoading()
            ApiClient.get().renameFile(fileKey, newName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(DownFileErrorMapper)
                .doOnNext { bean ->
                    (activity as? BaseActivity<*>)?.dismissLoading()
                    if (bean.code == 1 && bean.data != null) {
                        // Taken before new_file_name changes, because localName is built from it.
                        val before = localName(item)
                        item.new_file_name = bean.data.new_file_name
                        item.fileurl = bean.data.fileurl
                        item.downloadurl = bean.data.downloadurl
                        // Two copies may exist: one under the localName form and one under the
                        // plain old name. Each is renamed to its new form. A copy that is not
                        // there makes renameTo return false, which is ignored.
                        File(App.APP_DOWN_PATH + before).renameTo(File(App.APP_DOWN_PATH + localName(item)))
                        File(App.APP_DOWN_PATH + oldName).renameTo(File(App.APP_DOWN_PATH + item.new_file_name))
                        // The row is found again by identity, since positions may have shifted
                        // while waiting for the server.
                        adapter?.notifyItemChanged(list.indexOf(item))
                    } else {
                        ToastUtil.show(bean.msg ?: "服务异常!")
                    }
                }
                .doOnError(FilesFragmentIgnoreError)
                .subscribe()
        }
    }

    /** A share is counted as event "7" of the app. */
    fun onFileShared(fileName: String) {
        // Only the event is recorded, and its answer goes through SocketConsumer.
        fire(ApiClient.get().recordEvent("7", "app"), BannerErrorMapper)
    }

    // the sort popup (PaixuAdapter) reads and sets these
    fun setSortOrder(order: String) { sortOrder = order }
    fun getSortOrder(): String = sortOrder
    fun setSortKey(key: String) { sortKey = key }
    fun getSortKeys(): Array<String> = sortKeys
    fun getPaixuPop(): MyPopupWindow? = paixuPop
    fun setPage(page: Int) { this.page = page }
    fun setLoadMore(loadMore: Boolean) { this.loadMore = loadMore }
    fun showLoading() { (activity as? BaseActivity<*>)?.showLoading() }

    private fun showPaixuPop(anchor: View) {
        // Built once on first use and reused, so the popup's adapter and its check state persist
        // between openings.
        if (paixuPop == null) {
            val view = layoutInflater.inflate(R.layout.view_paixu_pop, null)
            val rv = view.findViewById<RecyclerView>(R.id.view_paixu_rv)
            rv.layoutManager = LinearLayoutManager(activity)
            rv.adapter = PaixuAdapter(paiXuList, this)
            view.findViewById<View>(R.id.view_paixu_layout).setOnClickListener { paixuPop?.dismiss() }
            paixuPop = MyPopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // A touch outside the popup closes it. A tap on view_paixu_layout closes it too.
            paixuPop?.isOutsideTouchable = true
        }
        paixuPop?.showAsDropDown(anchor)
    }
}
