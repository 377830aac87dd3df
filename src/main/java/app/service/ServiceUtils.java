package app.service;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ServiceUtils {
    /**
     * Whether the Play Store app, which hosts the Play services this app asks, is installed.
     */
    public static boolean isAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
