/*
 * Adds nothing, so it behaves exactly like BaseSignInOptions.
 */
package flags.ipc;

public class SignInDefaults extends BaseSignInOptions {
}
