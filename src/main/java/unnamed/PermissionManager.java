package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

/** The note telling the user why a permission is asked, shown while the system prompt is up. */
public class PermissionManager {
    private static final PermissionManager INSTANCE = new PermissionManager();
    private AlertDialog dialog;

    public static PermissionManager getInstance() { return INSTANCE; }

    public void show(Activity activity, String message) {
        dismiss();
        dialog = new AlertDialog.Builder(activity).setTitle("权限说明").setMessage(message).create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }
}
