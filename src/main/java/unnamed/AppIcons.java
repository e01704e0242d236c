package unnamed;

import com.example.yinleme.qntpys.R;

public class AppIcons {
    /** The app logo (the WeChat share thumbnail). */
    public static final int ABOUT = R.drawable.app_logo;
}
