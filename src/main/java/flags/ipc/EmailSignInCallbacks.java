package flags.ipc;

/**
 * Second client builder kept by {@link SignInConstants}.
 */
public final class EmailSignInCallbacks extends g1.a_2.a_3<Object, Object> {
}
