package unnamed;

import com.example.yinleme.zhuanzhuandashi.App;

public class MemberUtil {
    /** An ordinary ("普通") member: a member whose plan is not the super ("超级") plan. */
    public static boolean isNormalMember() {
        return "1".equals(App.isVip) && (App.vipName == null || !App.vipName.contains("超级"));
    }
}
