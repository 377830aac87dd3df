/*
 * Holds one lazily created hub with fifteen Slot fields; the fields are final, so each Slot lives
 * as long as its hub. A Slot pairs a value with a ready flag: set replaces the value without
 * touching the flag, and markReady raises the flag, which Slot has no method to lower again.
 */
package analytics2;

/**
 * The agent's shared hub: one slot for each setting of AgentSettings.
 */
public final class ProviderHub {
    public static ProviderHub instance;

    public final Slot setting1 = new Slot();
    public final Slot setting2 = new Slot();
    public final Slot setting3 = new Slot();
    public final Slot setting4 = new Slot();
    public final Slot setting5 = new Slot();
    public final Slot setting6 = new Slot();
    public final Slot setting7 = new Slot();
    public final Slot setting8 = new Slot();
    public final Slot setting9 = new Slot();
    public final Slot setting10 = new Slot();
    public final Slot setting11 = new Slot();
    public final Slot setting12 = new Slot();
    public final Slot setting13 = new Slot();
    public final Slot setting14 = new Slot();
    public final Slot setting15 = new Slot();

    /**
     * Synchronized so concurrent first calls share one hub.
     */
    public static synchronized ProviderHub getInstance() {
        if (instance == null) {
            instance = new ProviderHub();
        }
        return instance;
    }

    public static final class Slot {
        public Object value;
        public boolean ready;

        public void set(Object value) {
            this.value = value;
        }

        public void markReady() {
            this.ready = true;
        }
    }
}
