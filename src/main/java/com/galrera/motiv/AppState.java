package com.galrera.motiv;

/**
 * App-wide flags that outlive a single screen.
 */
public class AppState {
    /**
     * While set, the device settings page shows no connect progress dialog for the MV7.
     */
    public static boolean connectDialogSuppressed;
}
