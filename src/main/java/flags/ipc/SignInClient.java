package flags.ipc;

/**
 * Client interface for the sign-in API.
 */
public interface SignInClient extends g1.a_2.d {
}
