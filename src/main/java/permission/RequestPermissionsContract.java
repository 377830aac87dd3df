/*
 * Implements the permission-request contract on top of ResultContract. createIntent puts the
 * requested permission names under the androidx REQUEST_PERMISSIONS action. getSynchronousResult
 * answers without launching when nothing is asked or everything is already granted. parseResult
 * turns the returned arrays of names and grant codes into a map from permission to granted. The
 * input must be a String array.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import collection.ArrayMapImpl;
import collection.BaseArrayMap;

import theme.ThemeColors;

public final class RequestPermissionsContract extends ResultContract {

    @Override
    public Intent createIntent(Context context, Object input) {
        String[] permissions = (String[]) input;
        return new Intent("androidx.activity.result.contract" +
                ".action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract" +
                        ".extra.PERMISSIONS", permissions);
    }

    @Override
    public ResultContract.SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context
                                                                                               context, Object input) {
        String[] permissions = (String[]) input;
        // An empty or null request yields an empty map right away, so nothing is launched.
        if (permissions == null || permissions.length == 0) {
            return new ResultContract.SynchronousResult<>(Collections.emptyMap());
        }

        boolean allGranted = true;
        BaseArrayMap<String, Boolean> statusMap = new ArrayMapImpl<>();
        for (String permission : permissions) {
            boolean granted = ThemeColors.checkPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED;
            statusMap.put(permission, granted);
            if (!granted) {
                allGranted = false;
            }
        }
        // One denied permission makes the result null, which means the request must be launched.
        // For example, CAMERA granted and RECORD_AUDIO denied gives null, and the map is dropped.
        return allGranted ? new ResultContract.SynchronousResult<>(statusMap) : null;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A cancelled or failed request, or a missing intent, yields an empty map rather than
        // denials.
        if (resultCode != Activity.RESULT_OK) {
            return Collections.emptyMap();
        }

        if (intent == null) {
            return Collections.emptyMap();
        }

        String[] permissions =
                intent.getStringArrayExtra("androidx.activity.result.contract" +
                        ".extra.PERMISSIONS");
        int[] grantResults =
                intent.getIntArrayExtra("androidx.activity.result.contract" + ".extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return Collections.emptyMap();
        }

        Map<String, Boolean> result = new HashMap<>();
        // Entries are paired by index, so grantResults must be at least as long as permissions. A
        // repeated name keeps its last result.
        for (int i = 0; i < permissions.length; i++) {
            result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        return result;
    }

}
