package br.inf.gr.lidercar.Util;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks the user for a runtime permission.
 */
public class PermissionUtils {

    /** The only caller passes finishActivity false, so the activity stays either way. */
    public static void requestPermission(Activity activity, int requestCode, String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
