/*
 * Both entry points share one path that builds the toast on the application context, so no
 * Activity is held.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.example.yinleme.zhuanzhuandashi.App;

/** Toasts from any thread; a null or empty text shows nothing. */
public class ToastUtil {
    public static void show(CharSequence text) { toast(text, Toast.LENGTH_SHORT); }

    public static void showLong(CharSequence text) { toast(text, Toast.LENGTH_LONG); }

    private static void toast(CharSequence text, int duration) {
        if (text == null || text.length() == 0) return;
        Runnable r = () -> Toast.makeText(App.getInstance(), text, duration).show();
        // Runs at once on the main thread, otherwise posts to it, since a toast must be made on a
        // looper thread.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else new Handler(Looper.getMainLooper()).post(r);
    }
}
