/*
 * Creates the sign-in wiring when the class loads: two client keys, two client builders and an Api
 * named SignIn.API. Static initializers run in source order, so the default builder and clientKey
 * are already set when signInApi uses them.
 */
package flags.ipc;

import com.google.android.gms.common.api.Scope;

import api.Api;

public final class SignInConstants {

    public static Api.ClientKey<SignInClient> clientKey = new Api.ClientKey<>();

    public static Api.ClientKey<SignInClient> silentClientKey = new Api.ClientKey<>();

    public static final Api.ClientBuilder<SignInClient, Object> DEFAULT_SIGN_IN_CALLBACKS = new DefaultSignInCallbacks();

    public static Api.ClientBuilder<SignInClient, Object> EMAIL_SIGN_IN_CALLBACKS = new EmailSignInCallbacks();


    static {
        // The scopes are created but not kept
        new Scope("profile");
        new Scope("email");
    }


    // Sign-in API
    public static final Api<Object> signInApi = new Api<>(
            "SignIn.API",
            DEFAULT_SIGN_IN_CALLBACKS,
            clientKey);

}
