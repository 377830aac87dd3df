/*
 * Sorts three cues with CueComparator, ascending when built with 1 and descending when built with
 * -1, comparing by timestamp; a cue with a null label is included.
 */
package comparators;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.table.Record;

public class CueComparatorTest {

    @Test
    public void ordersCuesByTimestamp() {
        List<Record> cues = new ArrayList<>(Arrays.asList(new Record(0, "end", 9000L), new Record(1, null, 0L), new Record(2, "b", 4500L)));
        // Ascending gives 0, 4500, 9000.
        Collections.sort(cues, new CueComparator(1));
        assertEquals(Arrays.asList(0L, 4500L, 9000L), Arrays.asList(cues.get(0).timestamp, cues.get(1).timestamp, cues.get(2).timestamp));
        // Descending puts the 9000 cue ("end") first and the 0 cue last.
        Collections.sort(cues, new CueComparator(-1));
        assertEquals("end", cues.get(0).label);
        assertEquals(0L, cues.get(2).timestamp);
    }
}
