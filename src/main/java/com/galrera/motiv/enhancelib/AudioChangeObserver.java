/*
 * Wraps a native loudness object reached through a long handle: the constructor creates it and
 * registers this object with it, and finalize releases it. An extent change first passes its start
 * and end times to the attached data provider, if any. Both extent and fade changes then trigger
 * the native loudness update. OnLkChangeDone forwards to the provider only when one is set.
 */
package com.galrera.motiv.enhancelib;

public class AudioChangeObserver implements AudioChangeObserverInterface {
    private long handle;
    private DataProviderInterface dataProvider;
    
    public AudioChangeObserver(){
        handle = AudioChangeObserver_new();
        // The handle comes from the line above, so creation must come before this registration.
        AudioChangeObserver_setLoudnessChangeListener(handle, this); 
    }
    
    public void OnLkChangeDone() {
        if(dataProvider != null){
            dataProvider.onLkChangeDone();
        }
    }

    @Override
    public void finalize() throws Throwable{
        AudioChangeObserver_delete(handle);
        super.finalize();
    }
    
    @Override
    public void onAudioExtentChange(int startMs, int endMs) {
        if(dataProvider != null){
            // The provider receives the new range before the native update starts.
            dataProvider.setStartEndMs(startMs, endMs);
        }
        AudioChangeObserver_onLoudnessChange(handle);
    }

    @Override
    public void onFadeChange() {
        AudioChangeObserver_onLoudnessChange(handle);
    }
    
    @Override
    public void setDataProvider(DataProviderInterface provider){
        dataProvider = provider;
    }
    
    private native long AudioChangeObserver_new();
    private native void AudioChangeObserver_delete(long handle);
    private native void AudioChangeObserver_setLoudnessChangeListener
    (long handle, Object ref);
    private native void AudioChangeObserver_onLoudnessChange (long handle);
}
