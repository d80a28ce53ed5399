package com.galvanix.openitemsdk.helpers.auth;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.galvanix.openitemsdk.helpers.AuthHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Confirms the user with the device's screen lock (PIN, pattern, password or biometric).
 */
public class AuthManager {

    private static AuthManager mInstance;

    public static synchronized AuthManager getInstance() {
        if (mInstance == null)
            mInstance = new AuthManager();
        return mInstance;
    }

    private static KeyguardManager getKeyguardManager(Context context) {
        return context == null ? null : (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * Whether the device has a screen lock to confirm the user with.
     */
    public boolean canAuthenticate(Fragment fragment) {
        KeyguardManager keyguardManager = getKeyguardManager(fragment.getContext());
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    /**
     * Asks the user to unlock (result REQUEST_CODE_AUTH_KEYGUARD). Without a screen lock the
     * security settings open (result REQUEST_CODE_AUTH_SECURITY_SETTINGS) so one can be set.
     */
    @SuppressWarnings("deprecation")
    public void authenticate(Fragment fragment, AuthHelper.AuthenticationCallbacks callbacks) throws Exception {
        KeyguardManager keyguardManager = getKeyguardManager(fragment.getContext());
        if (keyguardManager == null)
            throw new Exception("User authentication is not available");
        if (!keyguardManager.isDeviceSecure()) {
            fragment.startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), AuthHelper.REQUEST_CODE_AUTH_SECURITY_SETTINGS);
            return;
        }
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (intent == null)
            throw new Exception("User authentication is not available");
        fragment.startActivityForResult(intent, AuthHelper.REQUEST_CODE_AUTH_KEYGUARD);
    }

    /**
     * The SHA-256 hash of the text's UTF-8 bytes.
     */
    public static byte[] getHash(String password) {
        try {
            return MessageDigest.getInstance("SHA-256").digest((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
