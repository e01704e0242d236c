package unnamed;

import com.example.yinleme.qntpys.R;

public class AppIcons {
    /** The app logo (the WeChat share thumbnail). */
    public static final int APP_LOGO = R.drawable.app_logo;
}
