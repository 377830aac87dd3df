package flags.ipc;

/**
 * Options of a sign-in client.
 */
public class BaseSignInOptions {
}
