package flags.ipc;

import api.Api;

/**
 * Client builder passed to the sign-in API.
 */
public final class DefaultSignInCallbacks extends Api.ClientBuilder<SignInClient, Object> {
}
