/*
 * Sends MobclickAgent the event convert_success_ followed by type, e.g. type pdf2word gives
 * convert_success_pdf2word, using one shared instance.
 */
package unnamed;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/** Analytics of a finished conversion. */
public class ConvertTracker {
    private static final ConvertTracker INSTANCE = new ConvertTracker();

    public static ConvertTracker getInstance() { return INSTANCE; }

    public void report(Context context, String type) { MobclickAgent.onEvent(context, "convert_success_" + type); }
}
