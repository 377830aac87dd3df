package theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

//the permission check of the compat layer
public final class ThemeColors {

    //PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
