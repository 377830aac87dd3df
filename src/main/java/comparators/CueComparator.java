package comparators;

import com.galrera.motiv.edit.view.MarkerView;

import java.util.Comparator;

import app.table.Record;

//orders cues (Record) and marker views (MarkerView) by their timestamp
public class CueComparator implements Comparator<Object> {
    // 1 puts the earliest first, -1 the latest
    public final int direction;

    public CueComparator(int direction) {
        this.direction = direction;
    }

    @Override
    public int compare(Object first, Object second) {
        return direction * Long.compare(timestampOf(first), timestampOf(second));
    }

    private static long timestampOf(Object cue) {
        return cue instanceof Record ? ((Record) cue).timestamp : ((MarkerView) cue).getTimeStamp();
    }
}
