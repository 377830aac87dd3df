/*
 * Reads the "local_testing_dir" string from the app's manifest meta-data. The result is null when
 * the package lookup fails, there is no meta-data, or the key is absent.
 */
package app.oblanex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class LocalTestingConfig {
    public final Context context;

    public static String readLocalTestingDir(Context context) {
        try {
            // 128 is PackageManager.GET_META_DATA, without which metaData is not filled in.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString("local_testing_dir");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public LocalTestingConfig(Context context) {
        this.context = context;
    }
}
