/*
 * Supplies an Android Context on demand to code that needs system services.
 */
package com.galrera.motiv.usbaudiolib;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
