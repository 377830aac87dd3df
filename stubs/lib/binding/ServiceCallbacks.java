package binding;

/**
 * Stand-in for Play Core's conversion of a bound Play Store service into its interface (the Play
 * review service is an outside service). No Play Store service is bound in this build, so it
 * carries nothing.
 */
public final class ServiceCallbacks {
    public static final ServiceCallbacks DEFAULT_CALLBACKS = new ServiceCallbacks();
}
