package com.galvanix.openitemsdk.helpers;

import androidx.fragment.app.Fragment;

import com.galvanix.openitemsdk.helpers.auth.AuthManager;

import java.math.BigInteger;

public class AuthHelper {

    private static final String TAG = AuthHelper.class.getSimpleName();
    /**
     * Request codes used to match activity results from the two auth flows. Keep them distinct
     * from each other.
     */
    public static final int REQUEST_CODE_AUTH_SECURITY_SETTINGS = 251;
    public static final int REQUEST_CODE_AUTH_KEYGUARD = 252;

    /**
     * Callback interface for authentication events
     */
    public interface AuthenticationCallbacks {
        void onAuthenticationComplete(boolean success);
        void onAuthenticationError(final Exception exception);
    }

    /**
     * Launch the user authentication process
     * @param fragment Fragment launching the authentication dialog
     * @param callbacks Callback methods for authentication events
     * @throws Exception If authentication is not available
     */
    public static void launchAuthenticationProcess(final Fragment fragment, final AuthenticationCallbacks callbacks) throws Exception {
        AuthManager.getInstance().authenticate(fragment, callbacks);
    }

    public static boolean isUserAuthenticationAvailable(final Fragment fragment) {
        return AuthManager.getInstance().canAuthenticate(fragment);
    }

    public static byte[] getHash(String password) {
        return AuthManager.getHash(password);
    }

    public static String bin2hex(byte[] data) {
        // BigInteger(1, data) reads the bytes as unsigned. The width of data.length*2 keeps
        // leading zero bytes, e.g. {0x00, 0x0A} -> "000A". data must be non-null.
        return String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
    }
}
