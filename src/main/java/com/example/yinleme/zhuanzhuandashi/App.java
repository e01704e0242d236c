package com.example.yinleme.zhuanzhuandashi;

import android.app.Application;
import android.provider.Settings;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.math.BigDecimal;
import java.util.UUID;

/**
 * The Application. App state is held in public static fields (Java and Kotlin read them as App.x);
 * the signed-in user's token/userId, deviceId, channel, WeChat and QQ handles are instance members.
 * isVip is "1" for a member, fileMaxSize is in MiB, haveSingledayPackage "0" means not bought,
 * batchProcess 0 means no batch and fileLimitNum 0 means unlimited.
 * Folders lie under the app's external files dir (else filesDir) and end in exactly one '/'.
 * The extraction root is the download folder: the file library extracts archives beside them
 * (FilesListAdapter.kt) and UnZipListActivity closes when it walks back up to it.
 */
public class App extends Application {
    private static final String DEFAULT_SERVER = "http://127.0.0.1:18080/";
    public static final String WX_APP_ID = "wx_local_placeholder";
    public static final String QQ_APP_ID = "1000000000";
    public static final int permissionRequestCode = 10010;
    public static final int sortModeDesc = 1;

    public static String APP_DOWN_PATH = "";
    public static String APP_UNZIP_PATH = "";
    public static String rootPath = "";
    public static String saveDir = "";
    public static long appSession;
    public static int sortMode = 0;

    public static String isVip = "0";
    public static String vipType = "";
    public static String vipTimes = "";
    public static String freeTimes = "";
    public static String vipName = "";
    public static String vipExpTime = "";
    public static String vipInfo = "";
    public static String nickname = "";
    public static String avatar = "";
    public static String mobile = "";
    public static String haveSingledayPackage = "0";
    public static int fileMaxSize;
    /** The year card's file_maxsize (MiB), shown on the VIP screen; not the member's own cap. */
    public static int maxFileSize;
    public static int fileLimitNum;
    public static int haveWatermark;
    public static int tableMerge;
    public static int batchProcess;

    public static int convertCount;
    public static int guestFreeTimes = 1;
    public static int userFreeTimes = 3;
    public static int freePageCount = 3;

    public static BigDecimal payMoney = BigDecimal.ZERO;
    public static String goodsId;
    public static String goodsName = "";
    public static int goodsNum;
    public static boolean isSpecialPackage;
    public static String weekMoney;
    public static String weekMaxSize, yearMaxSize, superMaxSize;
    public static String weekTitle, weekTimeText, weekLimitText;
    public static String yearTitle, yearTimeText, yearLimitText;
    public static String superTitle, superTimeText, superLimitText;

    private static App sInstance;

    private String token = "";
    // Public fields, not getters: Context already has int getUserId()/getDeviceId().
    public String userId = "";
    public String deviceId = "";
    private String appChannel = "official";
    private IWXAPI wxApi;
    private Tencent tencent;

    public static App getInstance() {
        return sInstance;
    }

    /** Server base URL: system property app.server, else the local replacement server. */
    public static String getBaseUrl() {
        String url = System.getProperty("app.server", DEFAULT_SERVER);
        return url.endsWith("/") ? url : url + "/";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Utils.init(this);
        appSession = System.currentTimeMillis();
        File base = getExternalFilesDir(null);
        if (base == null) base = getFilesDir();
        String root = base.getAbsolutePath().replaceAll("/+$", "") + "/";
        rootPath = folder(root);
        APP_DOWN_PATH = folder(root + "down/");
        APP_UNZIP_PATH = APP_DOWN_PATH;
        saveDir = folder(root + "images/");
        SPUtils sp = SPUtils.getInstance();
        token = sp.getString("token", "");
        userId = sp.getString("userId", "");
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = sp.getString("deviceId", "");
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                sp.put("deviceId", deviceId);
            }
        }
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        wxApi.registerApp(WX_APP_ID);
    }

    private static String folder(String path) {
        new File(path).mkdirs();
        return path;
    }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getAppChannel() { return appChannel; }
    public IWXAPI getWxApi() { return wxApi; }
    public Tencent getTencent() { return tencent; }
    public void setTencent(Tencent tencent) { this.tencent = tencent; }
}
