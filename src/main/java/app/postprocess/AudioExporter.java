/*
 * Holds the settings for one export job and copies a time range of a source audio file into a
 * destination file. applyCues reads the start, end and fade times out of a list of cue records.
 * padCues makes sure such a list begins at 0 and ends at the clip duration. exportFile then
 * streams samples in blocks of 1024, fading each block and passing it through the optional
 * enhancer before writing it. Setting cancelled stops the loop before the next block is read.
 */
package app.postprocess;

import android.content.Context;

import app.table.Record;
import app.audio.GainUtils;
import com.galrera.motiv.enhancelib.AudioChangeObserverInterface;
import com.galrera.motiv.enhancelib.AudioEnhancerPlugin;
import com.galrera.motiv.enhancelib.PreprocessorInterface;
import com.galrera.motiv.usbaudiolib.AudioFile;
import comparators.CueComparator;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public abstract class AudioExporter implements PostProcessor {
    public Context context;
    public PostProcessor.PostProcessCallback listener;

    public int cueIndex, cueCount;
    public boolean cancelled;
    public long startMs, endMs;
    public boolean trimmed;
    public int fadeInMs = 0;
    public int fadeOutMs = 0;
    public boolean useEnhancer;
    public boolean stereo;
    public AudioEnhancerPlugin enhancer;
    public AudioEnhancerPlugin.AudioEnhancerMode enhancerMode;
    public AudioChangeObserverInterface changeObserver;
    public PreprocessorInterface preprocessor;
    public String title;

    public AudioExporter(Context context) {
        this.context = context;
    }

    /**
     * Adds records with index 0 so the list starts at timestamp 0 and ends at duration, then sorts
     * it with CueComparator(1); the list is changed in place and returned. The end check looks at
     * the last element and the start check at the first, in the order the list has before sorting.
     * Example: cues at 500 and 2000 with duration 3000 gain a record at 3000 and one at 0.
     */
    public List<Record> padCues(List<Record> cues, long duration) {
        int last;
        last = cues.size() - 1;
        if(last >= 0) {
            if(cues.get(last).timestamp != duration) {
                cues.add(new Record(0, null, duration));
            }
            if(cues.get(0).timestamp != 0) {
                cues.add(0, new Record(0, null, 0L));
            }
        } else {
            cues.add(new Record(0, null, duration));
            cues.add(0, new Record(0, null, 0L));
        }
        Collections.sort(cues, new CueComparator(1));
        return cues;
    }

    /**
     * Index 4 sets the start, 5 the end, 1 the fade-in and 2 the fade-out, all in milliseconds.
     * Other indexes are ignored, and a later record with the same index overwrites an earlier one.
     */
    public void applyCues(List<Record> cues) {
        for(Record record : cues) {
            if (record.index == 4) {
                startMs = record.timestamp;
            } else if (record.index == 5) {
                endMs = record.timestamp;
            } else if (record.index == 1) {
                fadeInMs = (int) record.timestamp;
            } else if (record.index == 2) {
                fadeOutMs = (int)record.timestamp;
            }
        }
    }

    /**
     * Sleeps a full second, not the remainder, whenever less than a second has passed since
     * startTime. An interrupt is printed and swallowed.
     */
    public void ensureMinDuration(long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        // ensure a minimum processing duration of 1 second
        if(elapsed < 1000) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null on success or an error message on failure. The destination is opened with the
     * source's sample rate, bit depth and channel count.
     */
    public String exportFile(AudioFile sourceClip, AudioFile destClip) {
        try {
            sourceClip.open();
            int sampleRate = sourceClip.getSampleRate();
            int numChannels = sourceClip.getChannels();
            if(destClip.open(sampleRate, sourceClip.getBitsPerSample(), numChannels) == -1) {
                sourceClip.close();
                return "Could not open file for writing";
            } else {
                sourceClip.seekMs((int)startMs);
                // size is the length of the exported range in milliseconds, and it is also the
                // total length the fade ramp is measured against.
                int size = (int)(endMs - startMs);
                // Counts interleaved values, not frames, and multiplies as long before dividing to
                // avoid int overflow. Example: 44100 Hz stereo over 2000 ms gives
                // 44100*2*2000/1000 = 176400.
                long totalSamples = (long) sampleRate * numChannels * size / 1000;
                int sampleLength = 1024;
                long progress = 0;
                int count = 0;
                float[] samples = new float[sampleLength];
                if(enhancer != null) {
                    enhancer.init(sampleRate, numChannels);
                }
                try {
                while(progress < totalSamples && !cancelled) {
                    count = sourceClip.read(samples, 0, sampleLength);
                    // A read of zero or fewer values ends the loop even if totalSamples has not
                    // been reached.
                    if(count > 0) {
                        progress += count;
                        // The position within the range after this block. Example: progress 88200
                        // at 44100 Hz stereo gives 1000 ms.
                        long currentMs = 1000 * progress / sampleRate / numChannels;
                        GainUtils.applyFade(samples, count, (int)currentMs, size, fadeInMs, fadeOutMs);
                        if (enhancer != null) {
                            // The enhancer takes a frame count, so the number of interleaved
                            // values is divided by the channel count.
                            enhancer.process(samples, count / numChannels);
                        }
                        destClip.write(samples, 0, count);
                    } else {
                        break;
                    }
                }
                } finally {
                    destClip.close();
                    sourceClip.close();
                }
                return null;
            }
        } catch (IOException e) {
            return e.getMessage();
        }
    }

}
