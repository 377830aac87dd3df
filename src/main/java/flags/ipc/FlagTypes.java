package flags.ipc;

/**
 * Value types of a flag.
 */
public final class FlagTypes {
    public static final int BOOLEAN = 0;
}
