/*
 * Wraps a native preprocessor reached through a long handle; the constructor also registers this
 * object as the native side's data provider. Audio setup and processing go straight to native
 * code, and setStartEndMs turns a millisecond range into 100 ms block indices before sending it
 * on. writeTo serializes the block values gathered with addBlockValue together with the native
 * power spectrum. readFrom loads the same layout back into native code. preProcDataArray is filled
 * only by writeTo or readFrom, so empty checks that array, not the gathered list.
 */
package com.galrera.motiv.enhancelib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class Preprocessor implements PreprocessorInterface, DataProviderInterface {
    /**
     * Collects values from addBlockValue until writeTo copies them into preProcDataArray.
     */
    private ArrayList<Float> preProcData = new ArrayList<>();
    /**
     * Null until writeTo or readFrom fills it; clear and any failed write or read set it back to
     * null.
     */
    private float[] preProcDataArray = null;

    private static final int BLOCK_DURATION_MS = 100;
    private static final int READ_WRITE_FAILURE_CODE = -1;
    
    private long handle; 
    private int startIndex; // start position in blocks of BLOCK_DURATION_MS
    private int endIndex;   // end position in blocks of BLOCK_DURATION_MS
    
    private LkChangeListener listener;
    
    public Preprocessor(){
        handle = Preprocessor_new();
        Preprocessor_setEnhanceDataProvider(handle, this); 
    }

    @Override
    public void finalize() throws Throwable{
        Preprocessor_delete(handle);
        super.finalize();
    }
    
    @Override 
    public void onLkChangeDone() {
        // The listener is optional; with none set, the notice is dropped.
        if(listener != null){
            listener.onLkChangeDone();
        }
    }

    @Override
    public void onDestroy() {
        // not needed
    }
    
    public void addBlockValue (float item) {
        preProcData.add(item);
    }
    
    @Override
    public void clear() {
        preProcData.clear();
        preProcDataArray = null;
    }
    
    @Override 
    public boolean empty() {
        // True before any successful writeTo or readFrom and after clear, even while addBlockValue
        // has gathered values.
        return ((preProcDataArray == null) || (preProcDataArray.length == 0));
    }

    @Override
    public void setLkChangeListener(LkChangeListener l) {
        listener = l;
    }
    
    @Override
    public void sampleRate(int sampleRate) {
        Preprocessor_sampleRate(handle, sampleRate);
    }
    
    @Override
    public void numChannels(int numChannels) {
        Preprocessor_numChannels(handle, numChannels);
    }
    
    @Override
    public void reset() {
        Preprocessor_reset(handle);
    }
    
    @Override
    public int processAudio(float[] data, int size) {
       return Preprocessor_processAudio(handle, data, size);
    }
    
    @Override
    public void setGainBuffer(boolean highResolution, int format, float[] gainValues) {
        Preprocessor_setGainBuffer(handle, highResolution, format, gainValues);
    }
    
    @Override
    public void setStartEndMs(int startTimeMs, int endTimeMs) {
        // Integer division truncates, so 1250 ms gives block 12 and 99 ms gives block 0.
        startIndex = startTimeMs/BLOCK_DURATION_MS;
        endIndex = endTimeMs/BLOCK_DURATION_MS;
        Preprocessor_sendIndexParameters(handle, startIndex, endIndex);
    }
    
    @Override
    public int writeTo(DataOutputStream os) {
        int ret_val = READ_WRITE_SUCCESS_CODE;
        if(os==null)
            return READ_WRITE_FAILURE_CODE;
        try {
            // The spectrum size is requested before its values, and both are fetched before
            // anything is written.
            int size = Preprocessor_getPowerSpectrum(handle);
            float[] powerSpectrumValues = Preprocessor_getPowerSpectrumValues(handle, size);
            int preProcDataArraySize = preProcData.size(); //not set so we have to set it
            preProcDataArray = new float[preProcDataArraySize];
            // Stream layout is an int count and that many block floats, then an int count and that
            // many spectrum floats; readFrom reads in the same order.
            os.writeInt(preProcDataArraySize);
            for(int i=0; i<preProcDataArraySize; i++)
            {
                os.writeFloat(preProcData.get(i));
                preProcDataArray[i]= preProcData.get(i);
            }
            /* Write power spectrum size and values */
            os.writeInt(size);
            for(int i=0; i<size; i++)
            {
                os.writeFloat(powerSpectrumValues[i]);
            }
            // Native code gets the block values only after the whole write has succeeded; an
            // IOException skips this call.
            Preprocessor_copyPreprocData(handle, preProcDataArray, preProcDataArraySize);
        } catch (IOException ioe) {
            ret_val = READ_WRITE_FAILURE_CODE;
            // On failure the gathered values are discarded as well, so nothing is left to write
            // until addBlockValue is called again.
            preProcData.clear();
            preProcDataArray = null;
        }
        return ret_val; 
    }
    
    @Override
    public int readFrom(DataInputStream ds) {
        int ret_val = READ_WRITE_SUCCESS_CODE;
        if(ds==null)
            return READ_WRITE_FAILURE_CODE;
        try {
            int preProcDataArraySize = ds.readInt();
            preProcDataArray = readFloats(ds, preProcDataArraySize);
            // Block data reaches native code as soon as it is read, before the spectrum section is
            // read.
            Preprocessor_copyPreprocData(handle, preProcDataArray, preProcDataArraySize);
            /* Read power spectrum size and values */
            int size = ds.readInt();
            float[] powerSpectrumValues = readFloats(ds, size);
            Preprocessor_setPowerSpectrum(handle, size, powerSpectrumValues);
        } catch (IOException ioe) {
            ret_val = READ_WRITE_FAILURE_CODE;
            preProcData.clear();
            preProcDataArray = null;
        }
        return ret_val; 
    }
    
    /**
     * Read count floats from the stream, growing the buffer only as values actually arrive.
     */
    private static float[] readFloats(DataInputStream ds, int count) throws IOException {
        // A negative count from a damaged stream becomes an IOException, which readFrom turns into
        // the failure code.
        if (count < 0) {
            throw new IOException("Invalid array size: " + count);
        }
        // The buffer starts at no more than 1024 and doubles, capped at count, so a large stated
        // count allocates memory only as data arrives. For example, count 3000 grows 1024, 2048,
        // 3000. A stream that ends early throws EOFException, which is an IOException.
        float[] values = new float[Math.min(count, 1024)];
        for (int i = 0; i < count; i++) {
            if (i == values.length) {
                // Doubling in long keeps a large length from overflowing int before the cap
                // applies.
                values = Arrays.copyOf(values,
                        (int) Math.min((long) count, (long) values.length * 2));
            }
            values[i] = ds.readFloat();
        }
        // A count of 0 returns an empty array.
        return values;
    }

    private native long Preprocessor_new();
    private native void Preprocessor_delete(long handle);
    private native void Preprocessor_sampleRate(long handle, int sampleRate);
    private native void Preprocessor_numChannels(long handle, int numChannels);
    private native void Preprocessor_reset(long handle);
    private native int Preprocessor_processAudio(long handle, float[] data, int size);
    private native void Preprocessor_setGainBuffer(long handle, boolean highResolution,
    int format, float[] gainValues);
    private native void Preprocessor_sendIndexParameters(long handle, 
    int startIndex, int endIndex);
    private native void Preprocessor_setEnhanceDataProvider(long handle, Object ref);
    private native int Preprocessor_getPowerSpectrum(long handle);
    private native float[] Preprocessor_getPowerSpectrumValues(long handle, int size);
    private native void Preprocessor_copyPreprocData(long handle, float[] preProcData,
    int preProcDataArraySize);
    private native void Preprocessor_setPowerSpectrum(long handle, int size,
    float[] powerSpectrumValues);
}
