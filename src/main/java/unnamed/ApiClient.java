/*
 * Builds the app's Retrofit service and OkHttp client lazily as process-wide singletons. get()
 * asks App for the base URL on each call and rebuilds the service only when that URL differs from
 * the last one used. The service reuses the single OkHttpClient from http(), whose interceptor
 * stamps every request with headers read fresh from App at send time. ConvertManager calls http()
 * directly, so its requests share the same timeouts and headers. Api methods return cold RxJava 2
 * Observables: nothing is sent until a caller subscribes.
 */
package unnamed;

import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.bean.BaseSocketBean;
import com.example.yinleme.zhuanzhuandashi.bean.BuyPackBean;
import com.example.yinleme.zhuanzhuandashi.bean.DownFileInForBean;
import com.example.yinleme.zhuanzhuandashi.bean.FileCountBean;
import com.example.yinleme.zhuanzhuandashi.bean.FilesListBean;
import com.example.yinleme.zhuanzhuandashi.bean.MyBean;
import com.example.yinleme.zhuanzhuandashi.bean.PackageListBean;
import com.example.yinleme.zhuanzhuandashi.bean.ServiceAddressBean;
import com.example.yinleme.zhuanzhuandashi.bean.SinglePackageBean;
import com.example.yinleme.zhuanzhuandashi.bean.UpFileBean;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The app's server API: ApiClient.get() is the one Retrofit service. Base URL: App.getBaseUrl()
 * (system property app.server, else the local replacement server). Every request carries the
 * signed-in user's token and the device id as headers, so the server knows the user.
 */
public final class ApiClient {
    /**
     * Built once by http() and never replaced; the Retrofit service and ConvertManager share it.
     */
    private static OkHttpClient client;
    /**
     * The service built for apiUrl; both are replaced together under the class lock in get().
     */
    private static Api api;
    private static String apiUrl;

    private ApiClient() { }

    /**
     * Locks on the class, like http(), so concurrent first calls build only one service.
     */
    public static synchronized Api get() {
        String url = App.getBaseUrl();
        // Comparing with apiUrl rebuilds the service only after the base URL changes, keeping the
        // same HTTP client. A null URL would throw here, and Retrofit rejects a base URL that does
        // not end in '/'.
        if (api == null || !url.equals(apiUrl)) {
            // Gson maps JSON replies onto the bean classes, and the RxJava 2 adapter makes each
            // method return an Observable.
            api = new Retrofit.Builder().baseUrl(url).client(http())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(Api.class);
            apiUrl = url;
        }
        return api;
    }

    /** The HTTP client of the API, also used for uploads to and downloads from the conversion service. */
    public static synchronized OkHttpClient http() {
        // Built on first use only, so the timeouts set here apply to every API and conversion
        // request.
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        // App is read on each request, not when the client is built, so a token
                        // set after sign-in goes out with the next request.
                        App app = App.getInstance();
                        Request.Builder b = chain.request().newBuilder();
                        // Without an App instance the request is sent unchanged, with neither
                        // header.
                        if (app != null) {
                            // header() replaces any token header already set; a null token is sent
                            // as an empty value, not left out.
                            b.header("token", app.getToken() == null ? "" : app.getToken());
                            b.header("deviceid", app.deviceId == null ? "" : app.deviceId);
                        }
                        return chain.proceed(b.build());
                    })
                    .build();
        }
        return client;
    }

    /**
     * Paths are relative to the base URL; for form methods Retrofit leaves out a field whose
     * argument is null.
     */
    public interface Api {
        /** Stand-in sign-in: the server's one local account; data.token is its token. */
        @FormUrlEncoded
        @POST("api/user/login")
        Observable<MyBean> login(@Field("deviceid") String deviceId);

        /**
         * The token goes both in the form and in the interceptor's header.
         */
        @FormUrlEncoded
        @POST("api/user/info")
        Observable<MyBean> getMyInfo(@Field("token") String token);

        @FormUrlEncoded
        @POST("api/sms/send")
        Observable<BaseSocketBean> sendCode(@Field("phone") String phone, @Field("type") String type);

        @FormUrlEncoded
        @POST("api/user/bindphone")
        Observable<BaseSocketBean> bindPhone(@Field("phone") String phone, @Field("code") String code);

        /**
         * Number of file records of id (user id or device id). type: handle type, "0" = all;
         * used "1": not failed ones; today "1": made today; vip "1": made as a member.
         */
        @FormUrlEncoded
        @POST("api/file/count")
        Observable<FileCountBean> getFileCount(@Field("id") String id, @Field("type") String type,
                @Field("used") String used, @Field("today") String today, @Field("vip") String vip);

        /**
         * The user's file records: name keyword, page (from 1), page size, sort key (createtime,
         * new_file_size, new_file_name; "" = createtime), order (asc/desc, "" = desc), handle type
         * ("" = all), isread (0/1, -1 = all).
         */
        @FormUrlEncoded
        @POST("api/file/list")
        Observable<FilesListBean> getFilesList(@Field("keyword") String keyword, @Field("page") String page,
                @Field("pagesize") String pageSize, @Field("sort") String sort, @Field("order") String order,
                @Field("type") String type, @Field("isread") int isread);

        /**
         * All values, the size included, are sent as text; deviceid repeats what the interceptor
         * puts in the header.
         */
        @FormUrlEncoded
        @POST("api/file/add")
        Observable<BaseSocketBean> addFileRecord(@Field("file_key") String fileKey, @Field("file_name") String fileName,
                @Field("server") String server, @Field("handle_type") String handleType, @Field("file_size") String size,
                @Field("channel") String channel, @Field("deviceid") String deviceId,
                @Field("deviceinfo") String deviceInfo, @Field("package") String pkg);

        /**
         * ConvertManager sends "1" once the result is downloaded and "2" after a failure.
         */
        @FormUrlEncoded
        @POST("api/file/status")
        Observable<BaseSocketBean> updateFileStatus(@Field("file_key") String fileKey, @Field("status") String status);

        /**
         * The reply is parsed as DownFileInForBean, unlike the other file calls.
         */
        @FormUrlEncoded
        @POST("api/file/rename")
        Observable<DownFileInForBean> renameFile(@Field("file_key") String fileKey, @Field("new_name") String newName);

        /**
         * Identified by record id, whereas the other file calls take file_key.
         */
        @FormUrlEncoded
        @POST("api/file/delete")
        Observable<BaseSocketBean> deleteFile(@Field("id") String id);

        @FormUrlEncoded
        @POST("api/file/read")
        Observable<BaseSocketBean> markFileRead(@Field("file_key") String fileKey);

        @FormUrlEncoded
        @POST("api/file/event")
        Observable<BaseSocketBean> recordFileEvent(@Field("file_key") String fileKey, @Field("action") String action);

        @FormUrlEncoded
        @POST("api/event")
        Observable<BaseSocketBean> recordEvent(@Field("type") String type, @Field("source") String source);

        /**
         * The only GET here. ConvertManager uses data.address of its reply, with trailing slashes
         * removed, as the conversion service base.
         */
        @GET("api/service/address")
        Observable<ServiceAddressBean> getServiceAddress();

        /**
         * The caller builds the part, form name and file name included.
         */
        @Multipart
        @POST("api/upload")
        Observable<UpFileBean> uploadFile(@Part MultipartBody.Part file);

        @FormUrlEncoded
        @POST("api/feedback/add")
        Observable<BaseSocketBean> submitFeedback(@Field("content") String content, @Field("contact") String contact,
                @Field("images") String images, @Field("contact_type") String contactType,
                @Field("token") String token, @Field("channel") String channel);

        @FormUrlEncoded
        @POST("api/package/list")
        Observable<PackageListBean> getPackageList(@Field("token") String token, @Field("channel") String channel,
                @Field("deviceinfo") String deviceInfo);

        @FormUrlEncoded
        @POST("api/package/single")
        Observable<SinglePackageBean> getSinglePackage(@Field("token") String token);

        /** Stand-in billing: makes an order that is never paid. */
        @FormUrlEncoded
        @POST("api/package/buy")
        Observable<BuyPackBean> buyPack(@Field("package_id") String packageId, @Field("num") String num,
                @Field("pay_type") String payType, @Field("channel") String channel, @Field("subject") String subject,
                @Field("version") String version, @Field("token") String token);
    }
}
