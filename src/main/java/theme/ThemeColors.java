package theme;

import android.content.Context;

import androidx.core.content.ContextCompat;

//shared state of colour lookups, and the permission check of the compat layer
public final class ThemeColors {

    /**
     * Lock of the colour lookups; callers read it before Context.getColor.
     */
    public static final Object lock = new Object();

    //PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
