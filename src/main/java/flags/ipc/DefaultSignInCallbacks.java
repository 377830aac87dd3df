package flags.ipc;

/**
 * Client builder passed to the sign-in API.
 */
public final class DefaultSignInCallbacks extends g1.a_2.a_3<Object, Object> {
}
