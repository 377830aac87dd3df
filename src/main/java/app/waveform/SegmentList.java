package app.waveform;

import app.model.Slot;

import java.util.Vector;

/* Holds a list of segments and a counter.
 */
public class SegmentList {
    /**
     * Plain data holder; nothing here keeps count in step with segments.
     */
    public Vector<Slot> segments = new Vector<>();
    public int count;
}
