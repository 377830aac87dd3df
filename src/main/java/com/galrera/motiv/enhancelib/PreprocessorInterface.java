/*
 * Extends the processor contract with a change listener, gain buffer setup, emptiness and clearing
 * of stored data, and stream serialization. Serialization returns an int status, where
 * READ_WRITE_SUCCESS_CODE, 0, means success.
 */
package com.galrera.motiv.enhancelib;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface PreprocessorInterface extends AudioProcessor {
    public interface LkChangeListener {
        public void onLkChangeDone();
    }
    
    /* Read/Write success status constant */
    public static final int READ_WRITE_SUCCESS_CODE = 0;
    
    public void onDestroy();    
    public boolean empty();
    public void clear();
    public void setLkChangeListener(LkChangeListener l);
    public void setGainBuffer(boolean highResolution, int format, float[] gainValues);
    public int writeTo(DataOutputStream os);
    public int readFrom(DataInputStream ds);
}
