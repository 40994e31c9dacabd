/*
 * Runs runtime permission requests one permission at a time and routes each system result back to
 * the caller's PermissionCallback. requestPermissions stores the callback under a new request
 * code, shows the tip dialog when shouldShowRationale is true, and then asks the system. The host
 * activity must forward its onRequestPermissionsResult here. The result handler removes the tip,
 * records in shared preferences that the permission was asked, reports the outcome, and offers the
 * settings page when a denial comes without a system rationale.
 */
package com.landenex.android.share.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.landenex.android.share.callback.MessageBoxCallback;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexMessageBox;
import com.landenex.android.share.utils.landenexResourceTools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class landenexPermission {


    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    private static class PermissionRequest {
        PermissionCallback callback;
        String permission;
        String rationale;

        PermissionRequest(PermissionCallback callback, String permission, String rationale) {
            this.callback = callback;
            this.permission = permission;
            this.rationale = rationale;
        }
    }

    /**
     * Maps a request code to its pending request; an entry lives from requestPermissions until its
     * result arrives.
     */
    private final static Map<Integer, PermissionRequest> pendingPermissionRequests = new HashMap<>();
    /**
     * The first code handed out is 1001, since incrementAndGet runs before the value is used.
     */
    private final static AtomicInteger requestCodeGenerator = new AtomicInteger(1000);

    public static void onRequestPermissionsResult(final Activity activity, int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {
        landenexLog.i("landenexPermission.onRequestPermissionsResult, requestCode:" + requestCode);
        landenexPermissionTipDialog.dismissDialog(activity);

        // Only the first permission is recorded and judged, which matches requestPermissions
        // asking for exactly one.
        if (permissions.length > 0)
            savePermissionRequested(activity, permissions[0]);

        PermissionRequest permissionRequest = pendingPermissionRequests.get(requestCode);
        // A code that requestPermissions did not make, or one already handled, ends here, after
        // the tip has been dismissed and the permission recorded.
        if (permissionRequest == null) {
            landenexLog.i("landenexPermission.onRequestPermissionsResult, not found request");
            return;
        }

        // An empty grantResults, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The caller hears the outcome before any settings prompt is shown.
        if (permissionRequest.callback != null)
            permissionRequest.callback.onResult(granted);

        // Denied permanently: offer to open the app's settings page
        if (!granted && permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            landenexLog.i("landenexPermission.onRequestPermissionsResult, show confirm dialog");
            // The rationale text is reused as the prompt. Confirming opens this app's details page
            // in system settings; cancelling does nothing.
            landenexMessageBox.confirm(activity, "", landenexResourceTools.getString(activity, permissionRequest.rationale), new MessageBoxCallback() {
                @Override
                public void confirm() {
                    Uri packageURI = Uri.parse("package:" + activity.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    activity.startActivity(intent);
                }
            });
        }

        // Removed last, so the entry is still present while the callback runs.
        pendingPermissionRequests.remove(requestCode);
    }

    public static void requestPermissions(Activity activity, String permission, String rationale, PermissionCallback callback) {
        int requestCode = requestCodeGenerator.incrementAndGet();
        pendingPermissionRequests.put(requestCode, new PermissionRequest(callback, permission, rationale));
        // Example: the first time a permission is asked, the system gives no rationale and the
        // preference is unset, so the tip shows. After a result is saved, the tip shows only when
        // the system asks for a rationale.
        boolean needShowRationale = shouldShowRationale(activity, permission);
        landenexLog.i("landenexPermission.requestPermissions," + permission + ",requestCode:" + requestCode + ",needShowRationale:" + needShowRationale + ",requestCode:" + requestCode);
        if (needShowRationale) {
            landenexPermissionTipDialog.showDialog(activity, landenexResourceTools.getString(activity, rationale));
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static void savePermissionRequested(Activity activity, String permission) {
        landenexLog.i("landenexPermission.savePermissionRequested," + permission);
        // Stored in the "landenexPermission" prefs file under the permission name.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("landenexPermission", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(permission, true);
        editor.apply();
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return true;
        }
        SharedPreferences sharedPreferences = activity.getSharedPreferences("landenexPermission", Activity.MODE_PRIVATE);
        // An unset entry means the permission was never asked, which counts as needing the tip.
        return !sharedPreferences.getBoolean(permission, false);
    }
}
