/*
 * Holds process-wide state for the app. On start it registers itself as the static instance, then
 * initialises the SDK, Firebase and the AppData settings, in that order. Screens reach it through
 * getAppContext and the weak main-screen reference, which onClientConfigUpdated and signOut both
 * read. A main-thread Handler carries the config-update callback and the active-PIN heartbeat; a
 * flag lets only one heartbeat run be queued at a time. signOut stops the heartbeat before it
 * clears the registration, then replaces the task with the launch screen.
 */
package com.galvanix.accesscontrol;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.communication.RealmHelper;
import com.galvanix.openitemsdk.helpers.communication.realm.RealmController;
import com.galvanix.openitemsdk.utils.Crashlytics;
import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The app's Application: sets up the SDK and the app settings (AppData as the SDK's settings),
 * keeps the main screen and the last location, signs out, and runs the active-PIN heartbeat.
 */
public class AccessControlApplication extends Application {

    private static final String TAG = "AccessControlApp";
    /**
     * How often the active PINs are reloaded while a guard/scan/voice-clearance feature is on.
     */
    static final long ACTIVE_PINS_HEARTBEAT_MS = 5 * 60 * 1000;

    /**
     * Set in onCreate and null only before then, which getAppContext and onClientConfigUpdated
     * both check for.
     */
    private static AccessControlApplication mInstance;
    private static Location mLocation;

    /**
     * Weak, so the application never keeps a closed main screen alive; it starts empty and is
     * emptied again on sign-out.
     */
    private WeakReference<MainActivity> mMainActivity = new WeakReference<>(null);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets start skip when a run is already queued. It also lets a run that was already dequeued
     * when stop was called end without rescheduling itself.
     */
    private boolean mHeartbeatRunning = false;

    private final Runnable mActivePINsHeartbeat = new Runnable() {
        @Override
        public void run() {
            if (!mHeartbeatRunning) return;
            // Reloads only when the user is registered and the SDK reports active PINs. Any
            // failure is recorded and swallowed, so the rescheduling below still happens.
            try {
                if (AppData.getInstance().getIsRegistered() && OpenItemData.getInstance().hasActivePINS()) {
                    RealmHelper.loadActivePINS(RealmController.getInstance().getDefaultInstance(true), null, null);
                }
            } catch (Exception ex) {
                Crashlytics.getInstance().recordException(ex);
            }
            // Reschedules itself, so once started a reload is attempted every 300000 ms until stop
            // is called.
            mHandler.postDelayed(this, ACTIVE_PINS_HEARTBEAT_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getAppContext works for everything initialised after it.
        mInstance = this;
        OpenItemSDK.init(this);
        FirebaseApp.initializeApp(this);
        // Called after the SDK init so that, through AppData.getInstance, the SDK's shared
        // settings instance becomes an AppData if it is not one already.
        AppData.getInstance();
    }

    public static Context getAppContext() {
        return mInstance == null ? null : mInstance.getApplicationContext();
    }

    public void setMainActivity(MainActivity mainActivity) {
        mMainActivity = new WeakReference<>(mainActivity);
    }

    public MainActivity getMainActivity() {
        return mMainActivity.get();
    }

    /**
     * A new client config was stored: the main screen, if open, rebuilds its tabs from it and
     * checks the server's maintenance message.
     */
    static void onClientConfigUpdated() {
        if (mInstance == null) return;
        // Posted to the main-thread handler, so this can be called from any thread. The screen is
        // looked up inside the post because it may have closed in the meantime.
        mInstance.mHandler.post(() -> {
            MainActivity mainActivity = mInstance.getMainActivity();
            if (mainActivity != null && !mainActivity.isFinishing()) {
                mainActivity.checkSupervisorAndFeatureStatus();
                mainActivity.fetchMaintenanceMessage();
            }
        });
    }

    /**
     * Forgets the registration and the config, stops the heartbeat and opens the launch screen
     * in a new task.
     */
    public void signOut() {
        Log.d(TAG, "Signing out.");
        stopActivePINsHeartbeat();
        AppData.getInstance().clearRegistration();
        // Captured before the reference is cleared, so the old screen can still be finished after
        // the launch screen starts.
        MainActivity mainActivity = getMainActivity();
        mMainActivity = new WeakReference<>(null);
        Intent intent = new Intent(this, LaunchActivity.class);
        // NEW_TASK is needed to start an activity from the application context; with CLEAR_TASK,
        // the launch screen replaces the whole back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (mainActivity != null) {
            mainActivity.finish();
        }
    }

    public static void setCrashlyticsUserKeys(Context context) {
        AppData appData = AppData.getInstance();
        Crashlytics.getInstance().log(Log.INFO, TAG, "User keys: member=" + appData.getMemberNumber()
                + ", customer=" + appData.getCustomerID() + ", client=" + appData.getClientConfigKey()
                + ", package=" + (context == null ? "" : context.getPackageName()));
    }

    public void startActivePINsHeartbeat() {
        // Repeated starts are ignored. The first reload comes one full interval after starting,
        // not at once.
        if (mHeartbeatRunning) return;
        mHeartbeatRunning = true;
        mHandler.postDelayed(mActivePINsHeartbeat, ACTIVE_PINS_HEARTBEAT_MS);
    }

    public void stopActivePINsHeartbeat() {
        mHeartbeatRunning = false;
        mHandler.removeCallbacks(mActivePINsHeartbeat);
    }

    /**
     * SHA-256 (hex) of the phone number's digits and this device's id, stored before enrolment.
     */
    public static String generateRegistrationHash(String digits) {
        String deviceId = "";
        Context context = getAppContext();
        if (context != null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        try {
            // Hashes "digits:deviceId" as UTF-8, with null parts taken as empty strings; digits
            // "123" and id "abc" hash "123:abc". Each of the 32 digest bytes becomes two lowercase
            // hex characters (byte 0x0a gives "0a"), so the result is 64 characters long. Any
            // failure is recorded and yields an empty string.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(((digits == null ? "" : digits) + ":" + (deviceId == null ? "" : deviceId)).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            Crashlytics.getInstance().recordException(ex);
            return "";
        }
    }

    public static void setLocation(Location location) {
        mLocation = location;
    }
}
