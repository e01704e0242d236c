package unnamed;

import android.content.Context;

import com.example.yinleme.zhuanzhuandashi.App;

/** The signed-in user's state, as App holds it. */
public class UserUtils {
    public static boolean isLoggedIn(Context context) {
        String token = App.getInstance().getToken();
        return token != null && !token.isEmpty();
    }

    /** A member whose plan is a month plan. */
    public static boolean isMonthVip(Context context) {
        return "1".equals(App.isVip) && App.vipName != null && App.vipName.contains("月");
    }
}
