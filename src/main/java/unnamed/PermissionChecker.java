/*
 * Each static check reads the current state against the application context, so it works from any
 * screen and never asks the user for anything.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import com.example.yinleme.zhuanzhuandashi.App;

/** Whether the app holds a permission (or, for hasNetwork, is online). */
public class PermissionChecker {
    public static boolean hasStorage() {
        // Either storage grant counts, so read access alone passes.
        return granted(Manifest.permission.WRITE_EXTERNAL_STORAGE) || granted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasCamera() { return granted(Manifest.permission.CAMERA); }

    public static boolean hasLocation() {
        // Coarse location alone is enough for true.
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both give false; connected means a
        // network can carry data, not that the internet is reachable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(App.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
