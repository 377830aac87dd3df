/*
 * A mutable record with an index, label, timestamp and dirty flag; both constructors start the
 * flag false.
 */
package app.table;

public class Record {

    public int index;

    public String label;

    public long timestamp;

    public boolean dirty;

    public Record(int index, String label, long timestamp) {
        this.index = index;
        this.label = label;
        this.timestamp = timestamp;
        this.dirty = false;
    }

    /**
     * Leaves the label null and the timestamp zero.
     */
    public Record() {
        this.index = 0;
        this.dirty = false;
    }

}
