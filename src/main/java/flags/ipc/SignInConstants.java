package flags.ipc;

import com.google.android.gms.common.api.Scope;

/**
 * Field order matters: signInApi is initialized after clientKey and DEFAULT_SIGN_IN_CALLBACKS, so
 * it never receives null for them.
 */
public final class SignInConstants {

    public static g1.a_2.e_2<Object> clientKey = new g1.a_2.e_2<>();

    public static g1.a_2.e_2<Object> silentClientKey = new g1.a_2.e_2<>();

    public static final g1.a_2.a_3<Object, Object> DEFAULT_SIGN_IN_CALLBACKS = new DefaultSignInCallbacks();

    public static g1.a_2.a_3<Object, Object> EMAIL_SIGN_IN_CALLBACKS = new EmailSignInCallbacks();


    static {
        // The scopes are created but not kept
        new Scope(1, "profile");
        new Scope(1, "email");
    }


    // Sign-in API
    public static final g1.a_2<Object> signInApi = new g1.a_2<>(
            "SignIn.API",
            DEFAULT_SIGN_IN_CALLBACKS,
            clientKey);

}
