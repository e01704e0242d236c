/*
 * Only the newest conversion of the one shared instance delivers results. convert bumps a
 * generation counter through cancel, captures it and does all network work on an RxJava io thread.
 * Each callback posted to the main thread is dropped unless its generation is still current.
 * Requests share ApiClient's OkHttp client, JSON replies are read as Gson trees, and the outcome
 * is written back through updateFileStatus.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.ConvertSuccessActivity;
import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean;
import com.example.yinleme.zhuanzhuandashi.bean.FileInForBean;
import com.example.yinleme.zhuanzhuandashi.bean.ServiceAddressBean;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Runs a conversion on the conversion service: uploads the request form to the service address
 * plus the api path, follows the job, downloads the result into App.APP_DOWN_PATH and records it.
 * startConvert drives a screen (progress in its hint view, the success screen, the retry view);
 * convert(...) with a Listener gives the same steps to a batch screen, one file after another.
 */
public final class ConvertManager {
    /** Steps use FileInForBean's batch states: 1 uploading, 3 converting, 4 downloading. */
    public static final int UPLOADING = 1, CONVERTING = 3, DOWNLOADING = 4;

    /** Callbacks of one conversion, on the main thread. */
    public interface Listener {
        /**
         * For upload and download, progress is a whole percent reported only when it changes;
         * converting reports the server's value on every poll.
         */
        void onStep(int step, int progress);

        void onDone(String path, String downUrl, String fileKey);

        void onFail(String fileKey, String msg);
    }

    private static final ConvertManager INSTANCE = new ConvertManager();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Generation counter: each cancel increments it, and a run whose captured id no longer equals
     * it is superseded.
     */
    private volatile int run;
    /**
     * The request in flight, so cancel can abort a blocking execute from another thread.
     */
    private volatile Call call;

    private ConvertManager() { }

    public static ConvertManager getInstance() {
        return INSTANCE;
    }

    /** Converts the file for a screen: progress in hint; on success the success screen, on failure the retry view. */
    public void startConvert(Activity activity, FileInForBean file, ServiceAddressBean address, TextView hint, String title,
                             MultipartBody body, String apiPath, String type, View redown) {
        hint.setVisibility(View.VISIBLE);
        redown.setVisibility(View.GONE);
        convert(address, body, apiPath, new Listener() {
            @Override
            public void onStep(int step, int progress) {
                hint.setText((step == UPLOADING ? "正在上传" : step == CONVERTING ? "正在转换" : "正在下载") + " " + progress + "%");
            }

            @Override
            public void onDone(String path, String downUrl, String fileKey) {
                hint.setText("转换完成");
                Intent intent = new Intent(activity, ConvertSuccessActivity.class);
                intent.putExtra("path", path);
                intent.putExtra("title", title);
                intent.putExtra("down", downUrl);
                intent.putExtra("filekey", fileKey);
                intent.putExtra("type", type);
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void onFail(String fileKey, String msg) {
                hint.setText(msg);
                redown.setVisibility(View.VISIBLE);
                // A click reruns the whole conversion with the same arguments, uploading the same
                // body again.
                redown.setOnClickListener(v -> startConvert(activity, file, address, hint, title, body, apiPath, type, redown));
            }
        });
    }

    /** Runs one conversion (stopping any running one); the result is recorded with status "1", a failure with "2". */
    public void convert(ServiceAddressBean address, MultipartBody body, String apiPath, Listener listener) {
        int id;
        synchronized (this) {
            // cancel and the read of run share one lock, so concurrent calls get distinct ids.
            // E.g. run 4 becomes 5, and this run keeps 5 until the next convert makes it 6.
            cancel();
            id = run;
        }
        Schedulers.io().scheduleDirect(() -> {
            String fileKey = "";
            try {
                // Trailing slashes are stripped, e.g. host/conv// becomes host/conv, because
                // apiPath and "/job" are appended as they are. A missing data or address ends in
                // the default failure text.
                String base = address.getData().getAddress().replaceAll("/+$", "");
                JsonObject up = json(new Request.Builder().url(base + apiPath)
                        .post(counting(body, p -> post(id, () -> listener.onStep(UPLOADING, p)))).build(), id);
                fileKey = up.getAsJsonObject("data").get("file_key").getAsString();
                JsonObject job;
                // Polls every 500 ms with no cap on the count; only done, failed, a request error
                // or cancel ends the loop.
                while (true) {
                    job = json(new Request.Builder().url(base + "/job?file_key=" + fileKey).build(), id)
                            .getAsJsonObject("data");
                    String status = job.get("status").getAsString();
                    int p = job.get("progress").getAsInt();
                    post(id, () -> listener.onStep(CONVERTING, p));
                    if (status.equals("failed")) throw new IOException(job.get("msg").getAsString());
                    if (status.equals("done")) break;
                    Thread.sleep(500);
                }
                String url = job.get("fileurl").getAsString();
                // The local name is what FileUtils.checkName returns for the job's new_file_name
                // in that folder.
                File out = new File(App.APP_DOWN_PATH, FileUtils.checkName(job.get("new_file_name").getAsString(), App.APP_DOWN_PATH));
                // fileurl is fetched here; downloadurl is only handed on to onDone.
                download(url, out, p -> post(id, () -> listener.onStep(DOWNLOADING, p)), id);
                // Recorded as success only after the file is on disk and before onDone runs.
                record(fileKey, "1");
                String key = fileKey, down = job.get("downloadurl").getAsString();
                post(id, () -> listener.onDone(out.getAbsolutePath(), down, key));
            } catch (Exception e) {
                // A superseded run ends silently, with no status record and no callback, even when
                // the error came from its aborted request.
                if (id != run) return;
                if (!fileKey.isEmpty()) record(fileKey, "2");
                // Only a non-empty IOException message is shown; malformed JSON, a missing field
                // or an interrupted sleep get the default retry text.
                String key = fileKey, msg = e instanceof IOException && e.getMessage() != null && !e.getMessage().isEmpty()
                        ? e.getMessage() : "转换失败,请重试!";
                post(id, () -> listener.onFail(key, msg));
            }
        });
    }

    /** Stops the running conversion; its callbacks are dropped. */
    public synchronized void cancel() {
        // Incrementing first makes execute refuse new requests and post drop queued callbacks;
        // aborting the Call then makes a blocked execute throw.
        run++;
        Call c = call;
        if (c != null) c.cancel();
    }

    public void release() {
        cancel();
    }

    private void post(int id, Runnable r) {
        main.post(() -> {
            // Checked at delivery on the main thread, so a callback queued before cancel is still
            // dropped.
            if (id == run) r.run();
        });
    }

    private static void record(String fileKey, String status) {
        // Any error becomes an empty bean and is ignored. The RxJava 2 adapter is synchronous, so
        // the request runs on the calling io thread.
        ApiClient.get().updateFileStatus(fileKey, status).onErrorReturn(e -> new BaseSocketBean()).subscribe();
    }

    private Response execute(Request request, int id) throws IOException {
        if (id != run) throw new IOException("canceled");
        Call c = ApiClient.http().newCall(request);
        call = c;
        return c.execute();
    }

    /** A reply of the service, which must have code 1 (else its msg is the error). */
    private JsonObject json(Request request, int id) throws IOException {
        try (Response r = execute(request, id)) {
            ResponseBody b = r.body();
            JsonObject o = JsonParser.parseString(b == null ? "{}" : b.string()).getAsJsonObject();
            // E.g. {"code":0,"msg":"busy"} throws IOException("busy"); a reply with neither code
            // nor msg gives the service-error text plus the HTTP status.
            if (!o.has("code") || o.get("code").getAsInt() != 1) {
                throw new IOException(o.has("msg") ? o.get("msg").getAsString() : "服务异常! " + r.code());
            }
            return o;
        }
    }

    private void download(String url, File out, Progress progress, int id) throws IOException {
        try (Response r = execute(new Request.Builder().url(url).build(), id)) {
            ResponseBody b = r.body();
            if (!r.isSuccessful() || b == null) throw new IOException("下载失败!");
            long total = b.contentLength(), done = 0;
            int last = -1;
            // Writing to a .part sibling means out appears only when complete; a failed download
            // leaves the .part file behind.
            File part = new File(out.getPath() + ".part");
            try (InputStream in = b.byteStream(); OutputStream o = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    o.write(buf, 0, n);
                    done += n;
                    // E.g. 131072 of 1048576 bytes gives 12; with an unknown length (-1) progress
                    // stays 0 throughout.
                    int p = total > 0 ? (int) (done * 100 / total) : 0;
                    if (p != last) progress.on(last = p);
                }
            }
            if (!part.renameTo(out)) throw new IOException("下载失败!");
        }
    }

    private interface Progress {
        void on(int percent);
    }

    /** The body, reporting how much of it has been sent. */
    private static RequestBody counting(RequestBody body, Progress progress) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = contentLength();
                BufferedSink counted = Okio.buffer(new ForwardingSink(sink) {
                    long sent;
                    int last = -1;

                    @Override
                    public void write(Buffer source, long count) throws IOException {
                        super.write(source, count);
                        sent += count;
                        int p = total > 0 ? (int) (sent * 100 / total) : 0;
                        if (p != last) progress.on(last = p);
                    }
                });
                body.writeTo(counted);
                // Without this flush the last buffered bytes would stay in the wrapper, missing
                // from the request and from the final progress report.
                counted.flush();
            }
        };
    }
}
