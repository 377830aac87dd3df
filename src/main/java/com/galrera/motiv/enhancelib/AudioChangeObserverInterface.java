/*
 * Declares fade and extent change callbacks plus attaching a data provider.
 */
package com.galrera.motiv.enhancelib;

public interface AudioChangeObserverInterface {
    public void onFadeChange();
    public void onAudioExtentChange(int startMs, int endMs);
 
    public void setDataProvider(DataProviderInterface provider);
}
