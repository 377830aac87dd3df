package flags.ipc;

import api.Api;

/**
 * Second client builder kept by {@link SignInConstants}.
 */
public final class EmailSignInCallbacks extends Api.ClientBuilder<SignInClient, Object> {
}
