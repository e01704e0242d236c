/*
 * A single shared instance posts each notification under a fresh id on one channel, creating that
 * channel first on Android 8 and later; tapping one runs the given PendingIntent and dismisses it.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.example.yinleme.qntpys.R;
import com.example.yinleme.zhuanzhuandashi.App;

/** Posts the app's notifications (one channel). */
public class NotificationHelper {
    private static final String CHANNEL = "convert";
    private static final NotificationHelper INSTANCE = new NotificationHelper();
    /**
     * Starts at 1 each time the process starts and grows by one per post, so a new notification
     * appears beside earlier ones instead of replacing them.
     */
    private int nextId = 1;

    public static NotificationHelper getInstance() { return INSTANCE; }

    public void showNotification(String title, String text, PendingIntent intent) {
        Context ctx = App.getInstance();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling this on every post is harmless, since for an existing channel id the
            // platform keeps the channel's importance.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "文件转换", NotificationManager.IMPORTANCE_DEFAULT));
        }
        nm.notify(nextId++, new NotificationCompat.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.app_logo)
                .setContentTitle(title).setContentText(text).setContentIntent(intent).setAutoCancel(true).build());
    }
}
