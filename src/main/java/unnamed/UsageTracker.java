package unnamed;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/** Analytics of a tool page: shown, and free uses used up. */
public class UsageTracker {
    private static final UsageTracker INSTANCE = new UsageTracker();

    public static UsageTracker getInstance() { return INSTANCE; }

    public void onPageShow(Activity activity, String type) { MobclickAgent.onEvent(activity, "page_show_" + type); }

    public void onFreeTimesUsedUp(Activity activity, String type) { MobclickAgent.onEvent(activity, "free_used_up_" + type); }
}
