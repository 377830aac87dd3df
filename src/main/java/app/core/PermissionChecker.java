/*
 * Checks runtime permissions through a shared cache keyed by permission name. isGranted asks the
 * platform, using the application context, and stores the answer. filterMissing and allGranted run
 * each name through isGranted. hasRequiredPermissions picks the media set on API 33 and later, or
 * the legacy set on older versions.
 */
package app.core;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.galrera.motiv.MotivApplication;

import java.util.ArrayList;
import java.util.Hashtable;

public class PermissionChecker
{
    /**
     * Set used from API 33 on, where granular media read permissions take the place of the storage
     * write permission.
     */
    public static final String[] mediaPermissions = {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_AUDIO,
    };
    public static final String[] legacyPermissions = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
    };
    /**
     * Hashtable is synchronized, so concurrent checks don't corrupt the map. A granted entry is
     * kept for the life of the process and never queried again.
     */
    public static final Hashtable<String, Integer> permissionCache = new Hashtable<>();

    /**
     * Keeps the input order; an empty input, or one where all are granted, gives an empty array.
     */
    public static String[] filterMissing(String[] permissions)
    {
        ArrayList<String> result = new ArrayList<>();

        for (String permission : permissions) {
            if (!isGranted(permission))
                result.add(permission);
        }

        String[] resultArray = new String[result.size()];
        result.toArray(resultArray);
        return resultArray;
    }

    public static boolean isGranted(String permission)
    {
        // Query again when the permission is unknown or was denied; cache the result.
        if (!permissionCache.containsKey(permission) || permissionCache.get(permission) == PERMISSION_DENIED) {
            permissionCache.put(permission, ContextCompat.checkSelfPermission(MotivApplication.appContext, permission));
        }

        return permissionCache.get(permission) == PERMISSION_GRANTED;
    }

    /**
     * Stops at the first missing permission; an empty array counts as all granted.
     */
    public static boolean allGranted(String[] permissions)
    {
        for (String permission : permissions) {
            if (!isGranted(permission))
                return false;
        }

        return true;
    }

    public static boolean hasRequiredPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return allGranted(mediaPermissions);
        } else {
            return allGranted(legacyPermissions);
        }
    }

}
