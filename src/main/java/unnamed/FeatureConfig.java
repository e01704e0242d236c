package unnamed;

import android.content.Context;

import com.blankj.utilcode.util.SPUtils;

/** The app's feature switches. */
public class FeatureConfig {
    /**
     * The one free trial of PPT compression: on until a PPT compression has succeeded, which sets the
     * preference "isShiYong" (ConvertSuccessActivity).
     */
    public static boolean isPptCompressEnabled() { return SPUtils.getInstance().getInt("isShiYong", 0) == 0; }

    /** Conversions are counted by the server: ask it for the used count before checking the free uses. */
    public static boolean isFileCountCheckEnabled() { return true; }

    /** Non-members convert only the first App.freePageCount pages of a document. */
    public static boolean isPageLimitEnabled(Context context) { return true; }
}
