/*
 * Receives an audio range in milliseconds and a completion notice.
 */
package com.galrera.motiv.enhancelib;

public interface DataProviderInterface {
    public void setStartEndMs(int startMs, int endMs);
    
    public void onLkChangeDone();
}
