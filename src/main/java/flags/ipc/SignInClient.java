package flags.ipc;

import api.Api;

/**
 * Client interface for the sign-in API.
 */
public interface SignInClient extends Api.Client {
}
