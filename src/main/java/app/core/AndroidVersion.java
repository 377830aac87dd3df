/*
 * Reports whether the device runs Android 11 (API 30) or later.
 */
package app.core;

import android.os.Build;

public class AndroidVersion
{
    public static boolean isAndroid11OrNewer()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
