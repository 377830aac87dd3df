package app.waveform;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import app.oblanex.MarkerProcessor;
import app.postprocess.CueEvents;
import app.postprocess.PlayerControl;
import app.table.Grid;
import app.table.Record;

/* Creates the MipMapBuilder and forwards loaded grids and their cue
 * markers to the listener.
 */
public class MipMapLoader implements CueEvents, PlayerControl.PlayerListener {
    public Context context;
    public CueEvents.CueListener listener;
    public MarkerProcessor source;
    public SegmentList segments;
    public String baseName;

    public MipMapLoader(Context ctx) {
        context = ctx;
    }

    // Called once the mipmap grid for the track is available
    public void restore(Grid grid) {
        // Send grid to the listener
        listener.onMipMapReady(grid);

        CueEvents.CueListener cueListener = listener;
        MarkerProcessor markers = source;
        String name = baseName;
        // grid.height holds the track length in milliseconds, as stored by MipMapBuilder; it
        // places the default end marker.
        long duration = grid.height;
        ArrayList<Record> records = new ArrayList<>();

        try {
            // Stored markers: position as key, label as value
            FileInputStream stream = new FileInputStream((String) markers.markersDir + name + ".xml");
            Properties properties = new Properties();
            try {
                properties.loadFromXML(stream);
            } finally {
                stream.close();
            }

            // Every key must parse as a long. Records follow the order of the property set, not
            // the marker position.
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                Long position = Long.parseLong(key);
                records.add(new Record(0, value, position.longValue()));
            }

            // No stored markers: use the default start and end markers
            if (records.size() == 0) {
                records.add(markers.createStartMarker());
                records.add(markers.createEndMarker(duration));
            }
        } catch (IOException e) {
            // A missing or unreadable marker file falls back to the same default pair as an empty
            // one.
            records.add(markers.createStartMarker());
            records.add(markers.createEndMarker(duration));
        }

        // Reached with a non-empty list whether or not markers were stored.
        cueListener.onCuesLoaded(records);
    }

    /**
     * Also replaces source and segments. Call it before restore, which reads
     * source.markerDirectory.
     */
    public final MipMapBuilder createBuilder() {
        MipMapBuilder builder = new MipMapBuilder(context);
        source = new MarkerProcessor();

        // Store the listener so we can notify it
        builder.listener = this;
        segments = new SegmentList();

        return builder;
    }
}
