/*
 * Hosts the app's main tabbed screen for registered users and routes each launch into it. onCreate
 * checks registration, builds the pager from AppData feature flags through setupViewPager and
 * setupTabIcons, picks a starting tab, and passes notification or deep-link intents to a
 * RouterViewModel that the booking and inbox modules subscribe to. checkSupervisorAndFeatureStatus
 * rebuilds the pager when configuration changes and creates the NFC reader, which onResume and
 * onPause switch into and out of reader mode. The activity publishes itself through a static
 * instance and acts as the SDK's dialog, location and sound host. Unregistered launches are sent
 * to LaunchActivity.
 */
package com.galvanix.accesscontrol;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.annimon.stream.Optional;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galvanix.accesscontrol.api.auth.ClientConfigRepository;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.controls.access.NFCAccessPointReader;
import com.galvanix.accesscontrol.lib.exceptions.ServerMessageException;
import com.galvanix.accesscontrol.lib.sharing.ShareManager;
import com.galvanix.accesscontrol.lib.sharing.sharevia.ShareViaSMS;
import com.galvanix.accesscontrol.lib.ui.NonSwipableViewPager;
import com.galvanix.accesscontrol.lib.ui.dialog.ActionDialog;
import com.galvanix.accesscontrol.lib.ui.dialog.ActionDialogButton;
import com.galvanix.accesscontrol.lib.ui.dialog.MaintenanceMessageDialog;
import com.galvanix.accesscontrol.models.RouterViewModel;
import com.galvanix.accesscontrol.modules.booking.BookingModule;
import com.galvanix.accesscontrol.modules.booking.BookingsFragment;
import com.galvanix.accesscontrol.modules.details.AdditionalInformationFragment;
import com.galvanix.accesscontrol.modules.inbox.InboxModule;
import com.galvanix.accesscontrol.modules.inbox.view.inbox.InboxFragment;
import com.galvanix.accesscontrol.modules.inbox.view.message.InboxMessageActivity;
import com.galvanix.accesscontrol.modules.information.InformationFragment;
import com.galvanix.accesscontrol.modules.panic.HuaweiPanicButtonFragment;
import com.galvanix.accesscontrol.modules.panic.PanicButtonFragment;
import com.galvanix.accesscontrol.modules.remote.RemoteModule;
import com.galvanix.accesscontrol.modules.scan.ScanFragment;
import com.galvanix.accesscontrol.modules.settings.SettingsControllerFragment;
import com.galvanix.accesscontrol.modules.support.SupportControllerFragment;
import com.galvanix.accesscontrol.modules.visitors.VisitorsControllerFragment;
import com.galvanix.accesscontrol.utils.DeepRoute;
import com.galvanix.accesscontrol.utils.OnBackPressedHandler;
import com.galvanix.accesscontrol.utils.Utils;
import com.galvanix.openitemsdk.IAsyncActivity;
import com.galvanix.openitemsdk.ILocationActivity;
import com.galvanix.openitemsdk.ITabChild;
import com.galvanix.openitemsdk.ITabDeselect;
import com.galvanix.openitemsdk.ITabParent;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.BuildHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.LogHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.PermissionHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.TextToSpeechHelper;
import com.galvanix.openitemsdk.helpers.UIHelper;
import com.galvanix.openitemsdk.helpers.communication.RealmHelper;
import com.galvanix.openitemsdk.helpers.communication.realm.RealmController;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.onBackPressedListener;
import com.galvanix.openitemsdk.helpers.scanners.ScanHelper;
import com.galvanix.openitemsdk.ivr.RecordingService;
import com.galvanix.openitemsdk.ivr.TService;
import com.galvanix.openitemsdk.supervisor.SupervisorFragment;
import com.galvanix.openitemsdk.utils.Crashlytics;
import com.galvanix.openitemsdk.workitemlist.WorkItemListFragment;
import com.wyobi.openitemcore.lib.storage.StorageManager;
import com.wyobi.openitemcore.lib.ui.themes.ITheme;
import com.wyobi.openitemcore.lib.ui.themes.ThemeLoader;
import com.wyobi.openitemcore.lib.utils.SnackbarHelper;
import com.wyobi.openitemcore.lib.utils.actions.Action;

import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Implements the SDK's async-dialog, tab-parent and location-host interfaces plus the NFC access
 * callback, so SDK code and fragments can reach shared UI through one object. Several public
 * members, such as setCurrentTab, playSound, showNotificationAlert and the contact helpers, are
 * meant to be called from outside this class, usually through getInstance.
 */
public class MainActivity extends AppCompatActivity
        implements IAsyncActivity, ITabParent, LocationListener, ILocationActivity, NFCAccessPointReader.AccessControlCallback {

    private static final String TAG = "MainActivity";
    /**
     * Set in onCreate only on the registered path and not cleared in onDestroy. It holds the most
     * recently created registered instance and stays null until one exists.
     */
    private static MainActivity _instance;

    /**
     * Permission request codes. Within this class, onRequestPermissionsResult inspects only
     * REQUEST_CODE_PERMISSION_CALL.
     */
    public static final int REQUEST_CODE_PERMISSION_CALL = 171;
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 172;
    public static final int REQUEST_CODE_PERMISSION_MIC = 173;
    public static final int REQUEST_CODE_PERMISSION_LOCATION_AND_OTHERS = 174;
    public static final int REQUEST_CODE_PERMISSION_READ_CONTACTS = 175;
    public static final int REQUEST_CODE_PERMISSION_WRITE_STORAGE = 176;
    /**
     * onActivityResult checks the result for this code, and a failed check starts the install flow
     * with REQUEST_CODE_TTS_INSTALL.
     */
    public static final int REQUEST_CODE_TTS_CHECK = 180;
    public static final int REQUEST_CODE_TTS_INSTALL = 181;
    // Bookings
    public static final String TAB_BOOKINGS = "bookings";
    public static final String TAB_REGULARS = "regulars";
    /**
     * Captured in onCreate after the layout is set. getContentView returns this stored view, while
     * getWeakContentView looks the view up again on each call.
     */
    protected View _contentView;
    /**
     * Created lazily in checkSupervisorAndFeatureStatus when NFC applies to the member. onResume
     * enables reader mode only when this is non-null, so reader mode starts on the first resume
     * after it exists.
     */
    public NFCAccessPointReader mAccessPointReader;
    /**
     * Built when the field is initialised. setupViewPager adds and removes pages on this same
     * instance and attaches it to the pager once. The page title string is the key used by
     * getPosition, setCurrentTab and the deep-link code.
     */
    private ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
    /**
     * Stays null for third-party builds, which skip initialiseTabHost. In that case setCurrentTab
     * and setupTabIcons return early, and getContext falls back to the SDK context.
     */
    private TabLayout tabLayout;
    /**
     * Viewpager hosting all fragments on the screen.
     */
    private NonSwipableViewPager viewPager;
    /**
     * Set to this activity on the registered path of onCreate. Lambdas and listeners use it where
     * a FragmentActivity reference is needed.
     */
    private FragmentActivity activity;
    /**
     * Opened through RealmController only for registered users and closed in onDestroy. If opening
     * fails it stays null, and it is passed to the RealmHelper calls as it is.
     */
    private Realm realm;

    /**
     * Created at the start of onCreate and disposed in onDestroy if it has not been disposed
     * already.
     */
    private CompositeDisposable mDisposable;
    /**
     * Router for notification and deep-link events. It is obtained only on the registered path of
     * onCreate and handed to BookingModule and InboxModule, so routes posted here reach their
     * pages.
     */
    private RouterViewModel mNotificationViewModel;

    /**
     * Only one callback is held, and setting another replaces it. checkSupervisorAndFeatureStatus
     * calls it after the pager and tab icons have been rebuilt.
     */
    private FeatureStatusCallback featureStatusCallback = null;

    /**
     * Callers must allow for null before any registered onCreate has run.
     */
    public static MainActivity getInstance() {
        return _instance;
    }

    @Override
    public View getContentView() {
        return _contentView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDisposable = new CompositeDisposable();

        // The view model is obtained before the registration check, but its exception events are
        // observed only for registered users.
        AppModuleViewModel appModuleViewModel = new ViewModelProvider(this).get(AppModuleViewModel.class);
        if (AppData.getInstance().getIsRegistered()) {
            try {
                activity = this;
                mNotificationViewModel = ViewModelProviders.of(this).get(RouterViewModel.class);
                // Events carry a handled flag. Only an unhandled ServerMessageException whose
                // return code equals ClientConfigRepository.EXPIRED_SESSION opens a dialog, which
                // cannot be dismissed by tapping outside it. Any other exception is only logged
                // here.
                appModuleViewModel.onException().observe(this, event -> {
                    AppModule.debug(TAG, "onException", "Event: " + event);
                    if (event == null) return;
                    if (!event.isHandled()) {
                        Throwable throwable = event.getEvent();
                        AppModule.debug(TAG, "onException", "Exception: " + throwable);
                        if (throwable instanceof ServerMessageException) {
                            ServerMessageException serverMessageException = ((ServerMessageException) throwable);
                            if (serverMessageException.getReturnCode() == ClientConfigRepository.EXPIRED_SESSION){
                                try {
                                    new ActionDialog.Builder(this)
                                            .setTitle("Expired Session")
                                            .setMessage(serverMessageException.getMessage())
                                            .setAllowDimissOnOutsideClick(false)
                                            .hideDimiss()
                                            .setPrimaryAction(new ActionDialogButton("Ok",((result, v) -> {
                                                // Optional wraps this activity so the sign-out runs
                                                // only when an application object is present. The
                                                // cast requires that object to be an
                                                // AccessControlApplication.
                                                Optional.ofNullable(this).map(Activity::getApplication).executeIfPresent(o -> ((AccessControlApplication) o).signOut());
                                                result.dismiss();
                                            }))).create().show();
                                } catch (Exception e) {
                                    Crashlytics.getInstance().recordException(e);
                                }
                            }
                        }
                    }
                });
                // Published before the storage, Realm and tab setup below, so code reached from
                // those steps through getInstance already sees this activity.
                _instance = this;
                StorageManager.init(AppData.getInstance().getPrincipalID());
                // Repeats the outer registration check. A failure in getDefaultInstance(true) is
                // recorded and leaves realm null rather than stopping startup.
                if (AppData.getInstance().getIsRegistered()) {
                    try {
                        //initialize realm
                        realm = RealmController.getInstance().getDefaultInstance(true);
                    } catch (Exception ex) {
                        Crashlytics.getInstance().recordException(ex);
                    }
                }

                ((AccessControlApplication) getApplication()).setMainActivity(this);


                AppData appData = AppData.getInstance();
                AccessControlApplication.setCrashlyticsUserKeys(this);

                Intent i = getIntent();
                // The launching intent's request code, or 0 when the extra is absent. It is stored
                // statically on AppData, and the value 810 is checked below.
                AppData.launchRequestCode = i.getIntExtra("REQUEST_CODE", 0);

                // When AppData has logging disabled, the logcat buffer is cleared at startup.
                if (!AppData.getInstance().getIsLoggingEnabled()) {
                    OpenItemSDK.clearLogcat();
                }
                // Third-party builds skip the layout and the tabs, so viewPager and tabLayout stay
                // null and the tab selection below has no effect.
                if (!appData.isThirdParty()) {
                    setContentView(R.layout.main_activity);

                    initialiseTabHost();
                }

                _contentView = findViewById(android.R.id.content);
                // For launch code 810, the remote tab is selected when RemoteModule registers for
                // this member, and the inbox tab otherwise. InboxMessageActivity is then opened
                // for the GUID in MESSAGE_GUID_EXTRA, with request code 801.
                if (AppData.launchRequestCode == 810) {
                    if (AppData.getInstance().getIsRegistered()) {
                        if (RemoteModule.getInstance().register(AppData.getInstance())) {
                            setCurrentTab(RemoteModule.getInstance().getTag(MainActivity.this));
                        } else {
                            Log.d(TAG, "Set Inbox");
                            setCurrentTab(getResources().getString(R.string.lblInboxTitleText));
                        }
                        try {
                            String messageGuid = i.getStringExtra("MESSAGE_GUID_EXTRA");
                            Intent inboxActivityIntent = new Intent(activity, InboxMessageActivity.class);
                            inboxActivityIntent.putExtra("MESSAGE_GUID_EXTRA", messageGuid);
                            startActivityForResult(inboxActivityIntent, 801);
                        } catch (Exception ex) {
                            Log.e("MainActivity", "Could not load message from notification.");
                        }
                    }
                } else {

                    if (AppData.getInstance().getIsRegistered()) {
                        // A package name containing the literal below opens on the panic tab. Any
                        // other build reopens the tab saved in AppData, which onTabSelected
                        // updates each time a tab is chosen.
                        if (getPackageName().contains("bss911"))
                            setCurrentTab(getResources().getString(R.string.lblPanicButtonTitleText));
                        else {
                            Log.d("DefaultTab", "Set Tab: " + AppData.getInstance().getDefaultTab());
                            setCurrentTab(AppData.getInstance().getDefaultTab());
                        }
                    }
                }


                // The result only decides whether a line is logged. A failed check has already
                // shown the Play Services dialog or finished the activity inside
                // checkGooglePlayServices.
                if (checkGooglePlayServices()) {
                    Logger.d("MainActivity", "checkGooglePlayServices: Passed");
                }

                try {
                    Log.d(TAG, "Check for app config updates.");
                    if (AppData.getInstance().getIsRegistered()) {
                        Log.d(TAG, "Check for supervisor and feature status.");
                        // Runs a second pager build together with lookup loading, the heartbeat
                        // and NFC setup. A failure is logged and startup continues.
                        checkSupervisorAndFeatureStatus();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Could not check app version against online.", ex);
                }


                // DeleteFilesTask is run once for the "sharing" argument and once for "downloads",
                // with a separate task instance for each.
                OpenItemSDK.DeleteFilesTask deleteSharingTask = new OpenItemSDK.DeleteFilesTask();
                deleteSharingTask.execute("sharing");
                OpenItemSDK.DeleteFilesTask deleteDownloadsTask = new OpenItemSDK.DeleteFilesTask();
                deleteDownloadsTask.execute("downloads");

                // Clears any stored mobile app passcode on every registered start.
                OpenItemData.getInstance().clearMobileAppPasscode();

                // Tablets are locked to landscape and all other devices to portrait.
                if (ScanHelper.isTablet()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }


                // Fetches the FCM token asynchronously. On success it is stored with an "fcm_"
                // prefix, so token abc becomes "fcm_abc". On failure only a warning is logged and
                // the stored token is left unchanged.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }
                            String token = task.getResult();
                            Log.d("FCM", "FCM Token received");
                            Objects.requireNonNull(AppData.getInstance()).setPushToken("fcm_" + token);
                        });
            } catch (Exception ex) {
                // Any exception during registered setup is recorded and passed to ExceptionHelper.
                // The deep-link and module code below still runs afterwards.
                Crashlytics.getInstance().recordException(ex);
                ExceptionHelper.handleException(getContext(), ex);

            }
        }else{
            // An unregistered launch opens LaunchActivity and finishes. The code after this block
            // still runs: most of it checks registration again, but the usage counter at the end
            // is still incremented. onDestroy also keeps the process alive in this case.
            Log.d("DeepLinking", "Not Registered Attempting to Launch Registration");
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
        }

        // A deep link needs a non-null data URI and a non-null action. Matching is by substring of
        // the whole URL, checked in order, so a URL containing "SupportTickets" never reaches the
        // Pulse branch.
        Intent intent = getIntent();
        if (intent != null){
            String action = intent.getAction();
            Uri data = intent.getData();
            Log.d("DeepLinking", "MainActivity Deep Link: " + action);
            if (data != null && action != null) {
                if (AppData.getInstance().getIsRegistered()) {
                    String url = data.toString();

                    if (!StringHelper.isNullOrEmpty(url)) {
                        if (url.contains("SupportTickets")) {
                            // The route is posted only when the support tickets page exists, so a
                            // link arriving while that feature is off is dropped.
                            if (adapter.getPosition(getResources().getString(R.string.lblSupportTickets)) != -1) {
                                viewPager.setCurrentItem(adapter.getPosition(getResources().getString(R.string.lblSupportTickets)));
                                Map<String, Object> routeData = new HashMap<>();
                                routeData.put("url", data.toString());
                                mNotificationViewModel.onRoute(new DeepRoute("SupportTicket", routeData));
                            }

                        }else if (url.contains("Cases/Pulse")) {
                            // The Pulse route is posted after 500 ms on a Handler bound to the
                            // main thread's looper. The tab lookup happens when the delay ends, so
                            // a page added by then is found.
                            new Handler().postDelayed(() -> {
                                int position = adapter.getPosition(getResources().getString(R.string.lblRemoteQRTitleText));
                                if (position != -1) {
                                    viewPager.setCurrentItem(position);
                                    Map<String, Object> routeData = new HashMap<>();
                                    routeData.put("url", data.toString());
                                    mNotificationViewModel.onRoute(new DeepRoute(getResources().getString(R.string.lblRemoteQRTitleText), routeData));
                                }
                            }, 500);
                        }
                    }
                }
            }
        }

        if (AppData.getInstance().getIsRegistered()) {

            // Both modules subscribe to the router before InboxModule.notify inspects the launch
            // intent. When notify returns false, a parcelable DEEP_LINK_INTENT extra, if present,
            // is routed through onDeepLink instead.
            BookingModule.subscribe(MainActivity.this, mNotificationViewModel);
            InboxModule.subscribe(MainActivity.this, mNotificationViewModel);
            if (!InboxModule.notify(getIntent(), mNotificationViewModel)) {
                if (intent != null) {
                    AppModule.debug(TAG, "deeplink", "Deep Link Intent: " + intent.getStringExtra("DEEP_LINK_INTENT"));
                    if (AppData.getInstance().getIsRegistered() && (intent.getParcelableExtra("DEEP_LINK_INTENT") != null)) {
                        mNotificationViewModel.onDeepLink(intent.getParcelableExtra("DEEP_LINK_INTENT"));
                    }
                }
            }
        }

        // The review flow is requested only when the user is registered, AppData says a rating is
        // due, Play Services are supported and the SDK version is above 21. The dialog counter
        // rises when the launched flow completes. If any of these conditions fails, the usage
        // counter is incremented instead.
        if (AppData.getInstance().getIsRegistered() && AppData.getInstance().shouldShowAppRating() && BuildHelper.isGooglePlayServicesSupported(this) && BuildHelper.getSDKVersion() > 21) {
            Log.d(TAG, "Show App Rating Flow");
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                    flow.addOnCompleteListener(flowTask -> {
                        AppData.getInstance().incAppRatingDialogCounter();
                    });
                }
            });
        } else {
            AppData.getInstance().incAppUsageCounter();
        }
    }

    private AccessControlApplication getApp() {
        return (AccessControlApplication) getApplication();
    }

    @Override
    public WeakReference<View> getWeakContentView() {
        // Wraps a fresh lookup of the content frame in a new weak reference on every call, so
        // holders of the reference do not keep the view alive.
        return new WeakReference<>(findViewById(android.R.id.content));
    }
    //region Lifecycle Methods

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        // Clears the background flag that onPause sets, if it is still set.
        super.onActivityReenter(resultCode, data);
        if (OpenItemData.getInstance().isInBackground()) {
            Log.d(TAG, "app went to foreground");
            OpenItemData.getInstance().setIsInBackground(false);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Selects a tab by its page title. With pages titled A, B and C, "B" gives position 1 and that
     * tab is selected. "Information" that is not itself a title is retried with the configured
     * information tab name. Any other unknown title gives -1, getTabAt returns null and nothing is
     * selected, but the title is still saved as the default tab.
     */
    public void setCurrentTab(String tagName) {
        if (tabLayout == null) return;
        if (AppData.getInstance().getIsRegistered()) {
            int tabPos = adapter.getPosition(tagName);
            if (tabPos == -1) {
                if ("Information".equals(tagName)) {
                    tagName = AppData.getInstance().getMobileAppInformationLinkTabName();
                    tabPos = adapter.getPosition(tagName);
                }
            }
            TabLayout.Tab tab = tabLayout.getTabAt(tabPos);
            Log.d("DefaultTab", "Tag: " + tagName + " Tab:" + tab);
            AppData.getInstance().setDefaultTab(tagName);
            if (tab != null) {
                tab.select();
            }
        }
    }

    @Override
    public boolean isTabSelected(String tagName) {
        // Compares the selected position with the title's page position. An unknown title gives
        // -1, which matches only when no tab is selected.
        return tabLayout.getSelectedTabPosition() == (adapter.getPosition(tagName));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            // On a failed TTS check, the data install is started with REQUEST_CODE_TTS_INSTALL,
            // and that install's result is only logged below.
            if (REQUEST_CODE_TTS_CHECK == requestCode) {
                if (!TextToSpeechHelper.isTtsCheckPassed(resultCode)) {
                    //Missing data, install it
                    Logger.d("MainActivity", "TTS check intent failed. Starting install...");
                    TextToSpeechHelper.startTtsInstallIntent(MainActivity.this, REQUEST_CODE_TTS_INSTALL);
                } else {
                    Logger.d("MainActivity", "TTS check intent passed.");
                }
            }

            if (REQUEST_CODE_TTS_INSTALL == requestCode) {
                Logger.d("MainActivity", "TTS install intent resultCode=" + resultCode);
            }

            // Request code 12 starts TService when isMyServiceRunning does not find it running.
            if (12 == requestCode) {
                if (!isMyServiceRunning()) {

                    startService(new Intent(this, TService.class));
                }
            }


            // Request code 701 with RESULT_OK refreshes the maintenance message and then the
            // feature status. Each step has its own try, so a failure in one still lets the other
            // run.
            if (701 == requestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        fetchMaintenanceMessage();
                    } catch (Exception e) {
                        Log.e(TAG, "Could not check maintenance message status.", e);
                    }
                    try {
                        checkSupervisorAndFeatureStatus();
                    } catch (Exception ex) {
                        Log.e(TAG, "Could not check supervisor and feature status.", ex);
                    }
                }
            }

            if (252 == requestCode) {
                // The result is forwarded only when the pager holds the bookings tab.
                int bookingsPosition = adapter == null ? -1 : adapter.getPosition(getResources().getString(R.string.bookings));
                if (bookingsPosition != -1) {
                    ((BookingsFragment) adapter.getItem(bookingsPosition)).onActivityResult(requestCode, resultCode, intent);
                }

            }
        } catch (Exception ex) {
            // An exception while handling any forwarded result is recorded and shown through
            // ExceptionHelper instead of propagating.
            Crashlytics.getInstance().recordException(ex);
            ExceptionHelper.handleException(getContext(), ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Only the call permission is handled here. When it is granted, the
            // make_calls_directly string is shown in a long snackbar on the R.id.main view.
            // Denials and other request codes do nothing.
            final View view = findViewById(R.id.main);
            if (requestCode == REQUEST_CODE_PERMISSION_CALL) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    Crashlytics.getInstance().log(Log.ERROR, "MainActivity", "[MainActivity] On Permission Call.");
                    runOnUiThread(() -> {
                        if (view != null) {
                            try {
                                SnackbarHelper.showSnackbar(view, (getString(R.string.make_calls_directly)), Snackbar.LENGTH_LONG);
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Crashlytics.getInstance().recordException(ex);
            ExceptionHelper.handleException(getContext(), ex);
        }
    }

    /**
     * Scans the running services that ActivityManager reports and matches TService by class name.
     * On newer Android versions getRunningServices lists only the caller's own services, which
     * still includes TService because it is started from this app.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("RegistrationProcess", "onStart");
        try {
            checkGooglePlayServices();
            // Users who are not registered are signed out through Utils.signout, except in
            // third-party builds.
            if (!AppData.getInstance().getIsRegistered() && !AppData.getInstance().isThirdParty()) {
                Utils.signout(MainActivity.this);
            }
            if (AppData.getInstance().getIsRegistered()) {
                // For registered users, pending file and recording uploads start only while
                // RecordingService is not running. Each upload uses a new task with the argument
                // "unknown".
                if (!OpenItemSDK.isMyServiceRunning(RecordingService.class)) {
                    OpenItemSDK.UploadFilesTask uploadFilesTask = new OpenItemSDK.UploadFilesTask();
                    uploadFilesTask.execute("unknown");
                    OpenItemSDK.UploadRecordingsTask uploadRecordingsTask = new OpenItemSDK.UploadRecordingsTask();
                    uploadRecordingsTask.execute("unknown");

                }
            }

        } catch (Exception ex) {
            Logger.e("MainActivity", "onStart", ex, true);
            ExceptionHelper.handleException(getContext(), ex);

        }
    }

    //endregion
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("RegistrationProcess", "onResume");
        try {
            // Marks the app as in the foreground and enables NFC reader mode. The screen-name log
            // has its own try, so a failure there is reported without skipping the later steps.
            OpenItemData.getInstance().setIsInBackground(false);
            enableForegroundNFCDispatching();

            try {
                Crashlytics.getInstance().log(Log.INFO, "MainActivity", "Setting screen name: " + "MainActivity");
            } catch (Exception ex) {
                Logger.e("MainActivity", "Could not register connectivity receiver.", ex, true);
                ExceptionHelper.handleException(getContext(), ex);
            }
            Log.d("ServerMessage", "onResume");


                // On devices where Play Services are unsupported, HMSHelper.initHMS runs on every
                // resume.
                if (!BuildHelper.isGooglePlayServicesSupported(MainActivity.this)) {
                    Log.d("HMSPushKit", "Initilizing HMS");
                    HMSHelper.initHMS(MainActivity.this);
                }


            // Runs on every resume, so a pending message whose earlier post failed is retried
            // here.
            sendServerMessages();
        } catch (Exception ex) {
            Logger.e("MainActivity", "onResume", ex, true);
            ExceptionHelper.handleException(getContext(), ex);
        }
    }

    /**
     * Posts the message stored under PUSH_TOKEN_SERVER_MESSAGE, prefixed with the member number in
     * brackets: member 123 and message "abc" give "[123] abc". The preference is emptied only when
     * the response has no error. An empty value therefore means nothing is pending, and a failed
     * post leaves the message for the next call.
     */
    public void sendServerMessages() {
        Log.d("ServerMessage", "Send Server Token Message");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String tokenMessage = prefs.getString("PUSH_TOKEN_SERVER_MESSAGE", "");
        if (!StringHelper.isNullOrEmpty(tokenMessage)) {
            Log.d("ServerMessage", "Attempting to Send Server Message");
            String url = OpenItemData.getInstance().getBaseUrl() + "/Contacts/Log/PushNotificationToken";
            HashMap<String, Object> bodyParams = new HashMap<>();
            bodyParams.put("type", "PushNotificationToken");
            bodyParams.put("message", "[" + OpenItemData.getInstance().getMemberNumber() + "] " + tokenMessage);
            HttpClientHelper.volleyPOST(url, bodyParams, result -> {
                Log.d("ServerMessage", "" + result.JSONObjectResult);
                if (result.Error == null) {
                    prefs.edit().putString("PUSH_TOKEN_SERVER_MESSAGE", "").apply();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reader mode is turned off before the background flag is set. Reader mode works only
        // while the activity is in the foreground, and onResume turns it back on.
        disableForegroundNFCDispatching();
        OpenItemData.getInstance().setIsInBackground(true);
    }

    @Override
    public void onDestroy() {
        // Closes Realm and disposes the subscriptions. An error while closing Realm is ignored so
        // that disposal still runs.
        super.onDestroy();
        try {
            if (realm != null)
                realm.close();
        } catch (Exception ex) {
        }
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        // Cleanup must finish before the process is killed on the last line. Nothing placed after
        // that line will run. An unregistered start or a sign-out has opened the launch screen in
        // this process, so the process is kept then.
        stopPlayingSound();
        if (AppData.getInstance().getIsRegistered())
            Process.killProcess(Process.myPid());
    }

    /**
     * Returns true only when Play Services are supported, the build is not third-party and the
     * availability check reports SUCCESS. A user-resolvable error shows the Play Services error
     * dialog with request code 404. Any other error finishes the activity. Exceptions are reported
     * and count as false.
     */
    private boolean checkGooglePlayServices() {
        try {
            if (!BuildHelper.isGooglePlayServicesSupported(MainActivity.this)) {
                return false;
            }

            if (AppData.getInstance().isThirdParty()) {
                return false;
            }
            //Check if the Google Play Services are available
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                // Display error dialog if they are missing, or rather
                // warn the user that the functionality that uses it is
                // unavailable
                if (googleAPI.isUserResolvableError(result)) {
                    Objects.requireNonNull(googleAPI.getErrorDialog(this, result, 404)).show();
                } else {
                    Crashlytics.getInstance().log(Log.INFO, "MainActivity", "This device does not support Google Play Services.");
                    finish();
                }
                return false;
            }
            return true;
        } catch (Exception ex) {
            Crashlytics.getInstance().recordException(ex);
            ExceptionHelper.handleException(getContext(), ex);
            return false;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An exception from the framework's state save is logged and recorded instead of crashing
        // the activity, so the saved bundle may be incomplete.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            Crashlytics.getInstance().log(Log.ERROR, "MainActivity", e.getMessage());
            Crashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The pager receives its adapter before setupWithViewPager, so one tab is created per page
     * title straight away. setupTabIcons runs last because it reads those tabs' texts. A failure
     * at any step is recorded and leaves the remaining steps undone.
     */
    private void initialiseTabHost() {
        try {

            // Tab Initialisation
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                // Shows the toolbar's up affordance whenever an action bar was installed.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // Initiate the Viewpager
            viewPager = findViewById(R.id.viewpager);

            setupViewPager();

            // Setup the TabLayout
            tabLayout = findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);

            // Register listener for tab selection change
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    //do nothing..
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Log.d("OpenItem", "Tab Selected=" + tab.getText());
                    Logger.v("MainActivity", "onTabSelected: text=" + tab.getText() + "; position=" + tab.getPosition());

                    // Saves the selected tab's text as the default tab, so the next start reopens
                    // it through setCurrentTab.
                    AppData.getInstance().setDefaultTab(Objects.requireNonNull(tab.getText()).toString());
                    try {
                        // Notifies the page if it is an ITabChild. An exception from the fragment
                        // is logged and does not stop the selection.
                        Fragment frag = adapter.getItem(tab.getPosition());
                        if (frag instanceof ITabChild) {
                            ((ITabChild) frag).onTabSelected();
                        }
                    } catch (Exception ex) {
                        Logger.e("MainActivity", "onTabSelected", ex);
                    }

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    try {
                        // Hides the soft keyboard whenever a tab is left, then notifies the page
                        // being left.
                        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        View view = activity.getCurrentFocus();
                        //If no view currently has focus, create a new one, just so we can grab a window token from it
                        if (view == null) {
                            view = new View(activity);
                        }
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        // A fragment implementing both ITabChild and ITabDeselect gets both
                        // callbacks on each deselection. A tab whose page was just removed is
                        // deselected before the tabs are rebuilt, with a position past the pages.
                        Fragment frag = adapter.getItem(tab.getPosition());
                        if (frag instanceof ITabChild) {
                            ((ITabChild) frag).onTabDeselected();
                        }
                    } catch (NullPointerException | IndexOutOfBoundsException npe) {
                        Log.d(TAG, npe.toString());
                    }
                    // This block has its own try, so the ITabDeselect callback still runs after a
                    // null or index error was caught in the ITabChild step above.
                    try {
                        Fragment frag = adapter.getItem(tab.getPosition());
                        if (frag instanceof ITabDeselect) {
                            ((ITabDeselect) frag).onTabUnSelected();
                        }
                    } catch (Exception ex) {
                        Logger.e("MainActivity", "onTabSelected", ex);
                    }
                }
            });
            setupTabIcons();
        } catch (Exception ex) {
            Crashlytics.getInstance().recordException(ex);
            ExceptionHelper.handleException(getContext(), ex);
        }

    }

    /**
     * Gives each tab an icon by matching its text, ignoring case, against the titles used in
     * setupViewPager, checked in order with the first match winning. When a theme exists for the
     * client config key, the drawable is wrapped and tinted with the theme's deselected tint;
     * otherwise the plain resource is used. Several titles share a drawable, for example scan and
     * the work item list. A tab whose text matches no title gets no icon.
     */
    private void setupTabIcons() {
        if (tabLayout == null) {
            return;
        }
        ITheme theme = ThemeLoader.Load(AppData.getInstance().getClientConfigKey());

        for (int i = 0, count = tabLayout.getTabCount(); i < count; i++) {
            if (getResources().getString(R.string.bookings).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_bookings);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_bookings);
                }

            } else if (AppData.getInstance().getMobileAppInformationLinkTabName().equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                // The information and additional-information tabs are matched against names
                // configured in AppData, because those pages take their titles from configuration
                // rather than from string resources.
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_info);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_info);
                }

            } else if (getResources().getString(R.string.lblPanicButtonTitleText).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_panic_button);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_panic_button);
                }

            } else if (getResources().getString(R.string.lblInboxTitleText).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_inbox);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_inbox);
                }

            } else if (getResources().getString(R.string.lblSettingsTitleText).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_settings);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_settings);
                }

            } else if (getResources().getString(R.string.lblWorkItemListTitleText).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_scan);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_scan);
                }

            } else if (getResources().getString(R.string.lblScanTitleText).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_scan);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_scan);
                }

            } else if (getResources().getString(R.string.lblSupervisorTitleText).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_settings);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_settings);

                }
            } else if (AppData.getInstance().getMobileAppAdditionalInformationLinkTabName().equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_additional_info);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_additional_info);
                }

            } else if (getResources().getString(R.string.lblRemotesTitleText).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_remote);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_remote);
                }

            } else if (getResources().getString(R.string.lblRemoteQRTitleText).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_qr);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_qr);
                }

            } else if (getResources().getString(R.string.lblEditRegularTitleText).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_regulars);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_regulars);
                }

            } else if (getResources().getString(R.string.lblEditRegularTitleTextfragmentName).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_regulars);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_regulars);
                }
            } else if (getResources().getString(R.string.lblVisitors).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_regulars);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_regulars);
                }
            }else if (getResources().getString(R.string.lblSupportTickets).equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(i)).getText()).toString())) {
                Drawable mDrawable = AppCompatResources.getDrawable(this, R.drawable.button_info);
                if (theme != null && mDrawable != null) {
                    Drawable wrapped = DrawableCompat.wrap(mDrawable);
                    DrawableCompat.setTint(wrapped, theme.getTabDeselectedTint());
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(wrapped);
                } else {
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setIcon(R.drawable.button_info);
                }
            }
        }


    }

    /**
     * Brings the adapter in line with AppData's feature flags: each enabled feature adds its page
     * and each disabled one removes its page by title. Because addFrag ignores a title already
     * present, repeated calls keep existing pages and their fragments. A page enabled on a later
     * call is appended after the existing pages, Settings included. On the first call, pages
     * appear in the order of the code below, ending with Settings.
     */
    private void setupViewPager() {

        if (adapter == null) {
            adapter = new ViewPagerAdapter(getSupportFragmentManager());
        }
        // BookingModule decides whether bookings apply. A null fragment means the feature is off,
        // and its page is removed.
        Fragment bookingsFragment = BookingModule.register(AppData.getInstance());
        if (bookingsFragment != null) {
            adapter.addFrag(bookingsFragment, getResources().getString(R.string.bookings));
        } else {
            adapter.removeFrag(getResources().getString(R.string.bookings));
        }

        if (AppData.getInstance().getMobileAppRegulars() && !AppData.getInstance().getMobileAppRegularsTabHidden()) {
            adapter.addFrag(new VisitorsControllerFragment(), getResources().getString(R.string.lblEditRegularTitleTextfragmentName));
        } else {
            adapter.removeFrag(getResources().getString(R.string.lblEditRegularTitleTextfragmentName));
        }

        // The panic page uses PanicButtonFragment when Play Services are supported, and
        // HuaweiPanicButtonFragment when isHuaweiOSDevice reports true. If neither holds, no panic
        // page is added.
        if (AppData.getInstance().getMobileAppSOS()) {
            if (BuildHelper.isGooglePlayServicesSupported(MainActivity.this)) {
                adapter.addFrag(new PanicButtonFragment(), getResources().getString(R.string.lblPanicButtonTitleText));
            } else if (BuildHelper.isHuaweiOSDevice(MainActivity.this)) {
                adapter.addFrag(new HuaweiPanicButtonFragment(), getResources().getString(R.string.lblPanicButtonTitleText));
            }
        } else {
            adapter.removeFrag(getResources().getString(R.string.lblPanicButtonTitleText));
        }


        if (AppData.getInstance().getMobileAppInbox()) {
            adapter.addFrag(new InboxFragment(), getResources().getString(R.string.lblInboxTitleText));
        } else {
            adapter.removeFrag(getResources().getString(R.string.lblInboxTitleText));
        }

        // An information link becomes a tab only when the WebView is supported or the user chose
        // to show it anyway. Otherwise the prompt is shown once: the flag is cleared before
        // showing it, so later calls stay silent until a dialog button sets the flag again.
        if (!TextUtils.isEmpty(AppData.getInstance().getMobileAppInformationLink())) {
            if (!BuildHelper.isWebViewVersionSupported(this) && !AppData.getInstance().shouldShowUnsupportedWebView()) {
                if (AppData.getInstance().shouldShowWebViewPrompt()) {
                    AppData.getInstance().setShouldShowWebViewPrompt(false);
                    showUnsupportedWebViewPrompt(this).create().show();
                }
            } else {
                adapter.addFrag(new InformationFragment(), AppData.getInstance().getMobileAppInformationLinkTabName());
            }
        } else {
            adapter.removeFrag(AppData.getInstance().getMobileAppInformationLinkTabName());
        }

        RemoteModule remoteModule = RemoteModule.getInstance();
        if (remoteModule.register(AppData.getInstance())) {
            Fragment remoteFragment = remoteModule.init(this, AppData.getInstance());
            adapter.addFrag(remoteFragment, remoteModule.getTag(this));
        } else {
            adapter.removeFrag(remoteModule.getTag(this));
        }

        // The additional information link uses the same gate. This prompt does not clear the flag
        // itself, so the dialog's buttons decide whether it appears again.
        if (!StringHelper.isNullOrEmpty(AppData.getInstance().getMobileAppAdditionalInformationLink())) {
            if (!BuildHelper.isWebViewVersionSupported(this) && !AppData.getInstance().shouldShowUnsupportedWebView()) {
                if (AppData.getInstance().shouldShowWebViewPrompt()) {
                    showUnsupportedWebViewPrompt(this).create().show();
                }
            } else {

                adapter.addFrag(new AdditionalInformationFragment(), AppData.getInstance().getMobileAppAdditionalInformationLinkTabName());
            }
        } else {
            adapter.removeFrag(AppData.getInstance().getMobileAppAdditionalInformationLinkTabName());
        }

        // A guard without scan gets the work item list, and scan without guard gets the scanner.
        // Both or neither remove both pages.
        if (AppData.getInstance().isGuard() && !AppData.getInstance().getMobileAppScan()) {
            adapter.addFrag(new WorkItemListFragment(), getResources().getString(R.string.lblWorkItemListTitleText));
        } else if (AppData.getInstance().getMobileAppScan() && !AppData.getInstance().isGuard()) {
            adapter.addFrag(new ScanFragment(), getResources().getString(R.string.lblScanTitleText));
        } else {
            adapter.removeFrag(getResources().getString(R.string.lblWorkItemListTitleText));
            adapter.removeFrag(getResources().getString(R.string.lblScanTitleText));
        }

        if (AppData.getInstance().getMobileAppVoiceClearanceTab()) {
            adapter.addFrag(new SupervisorFragment(), getResources().getString(R.string.lblSupervisorTitleText));
        } else {
            adapter.removeFrag(getResources().getString(R.string.lblSupervisorTitleText));
        }

        if (AppData.getInstance().getMobileAppSupportTickets()) {
            adapter.addFrag(new SupportControllerFragment(), getResources().getString(R.string.lblSupportTickets));
        } else {
            adapter.removeFrag(getResources().getString(R.string.lblSupportTickets));
        }

        // Settings is added on every call, but addFrag keeps only the first, so the page exists in
        // every pager build.
        adapter.addFrag(new SettingsControllerFragment(), getResources().getString(R.string.lblSettingsTitleText));

        // The adapter is set only once. Later calls reuse it and rely on notifyDataSetChanged from
        // addFrag and removeFrag to update the pager. Third-party builds have no pager.
        if (viewPager != null && viewPager.getAdapter() != adapter) {
            viewPager.setAdapter(adapter);
        }

    }

    /**
     * Records the WebView version through LogHelper and returns a builder that has not been shown
     * yet; callers call create().show(). The dismiss control is hidden, so one of three buttons
     * must be chosen. "Hide Webview" clears both flags, so the pages stay out and no prompt
     * returns. "Show Anyway" sets the override and rebuilds the pager and icons, so the pages
     * appear at once. "View Guide" keeps the prompt for next time and opens the guide URL from
     * resources.
     */
    public ActionDialog.Builder showUnsupportedWebViewPrompt(FragmentActivity activity) {
        LogHelper.log(AppData.getInstance().getMemberNumber(), 500, "UnsupportedWebview", "UnsupportedWebview: " + BuildHelper.getWebViewVersion(activity));
        return new ActionDialog.Builder(this)
                .setTitle("Unsupported")
                .setMessage("Unsupported WebView Detected.( " + BuildHelper.getWebViewVersion(activity) + " ) Please follow the following Guide to Upgrade to the Latest Web View. \n If you continue anyways this could result in a Crash and the App may need to be reinstalled.")
                .setDrawable(R.drawable.error)
                .hideDimiss()
                .setTertiaryAction(new ActionDialogButton("Hide Webview", ((result, view1) -> {
                    AppData.getInstance().setShouldShowWebViewPrompt(false);
                    AppData.getInstance().setshouldShowUnsupportedWebView(false);
                    result.dismiss();
                })))
                .setPrimaryAction(new ActionDialogButton("Show Anyway", ((result, view1) -> {
                    AppData.getInstance().setShouldShowWebViewPrompt(false);
                    AppData.getInstance().setshouldShowUnsupportedWebView(true);
                    setupViewPager();
                    setupTabIcons();
                    result.dismiss();

                })))
                .setSecondaryAction(new ActionDialogButton("View Guide", ((result, view1) -> {
                    AppData.getInstance().setShouldShowWebViewPrompt(true);
                    AppData.getInstance().setshouldShowUnsupportedWebView(false);
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getResources().getString(R.string.webview_guide))));
                    result.dismiss();

                })));

    }

    //region Custom Inner Classes
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists in which the fragment and the title at one index form one page, so every
         * change updates both lists together. Titles are unique because addFrag skips duplicates.
         */
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> titleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        /**
         * A page's fragment is named by its title, not its position, so a page keeps its fragment
         * when a tab before it is added or removed.
         */
        @Override
        public long getItemId(int position) {
            return titleList.get(position).hashCode();
        }

        /**
         * Returning POSITION_NONE for a fragment no longer in the list makes the pager drop that
         * page on notifyDataSetChanged. Fragments that remain report their new index: removing the
         * first of pages A and B moves B from 1 to 0.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            int position = fragmentList.indexOf(object);
            return position < 0 ? POSITION_NONE : position;
        }

        /**
         * Appends the page at the end and refreshes the pager. A title already present is ignored
         * even when the fragment differs, so the first fragment registered under a title is kept.
         */
        public void addFrag(Fragment fragment, String title) {
            if (titleList.contains(title)) {
                Logger.w("ViewPagerAdapter", "You cannot add duplicate fragments in this custom class.");
                return;
            }

            fragmentList.add(fragment);
            titleList.add(title);
            notifyDataSetChanged();
        }

        /**
         * With titles A, B and C, removeFrag("B") finds index 1, leaves A and C, and refreshes the
         * pager. An unknown title is only logged.
         */
        public void removeFrag(String title) {
            if (!titleList.contains(title)) {
                Logger.v("ViewPagerAdapter", "You cannot remove a fragment that has not been added.");
                return;
            }

            int index = titleList.indexOf(title);
            if (!fragmentList.isEmpty() && index < getCount()) {
                fragmentList.remove(index);
                titleList.remove(index);
                notifyDataSetChanged();
            }
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return titleList.get(position);
        }

        /**
         * Returns -1 for a missing title, and callers test for that before selecting a page.
         */
        public int getPosition(String title) {
            return titleList.indexOf(title);
        }
    }

    /**
     * Called by NFCAccessPointReader after a tag is read. It shows a success or error snackbar for
     * messageId, then reports the barcode and the outcome.
     */
    @Override
    public void onAccessAttempt(boolean granted, String barcode, int messageId) {
        View view = findViewById(R.id.main);
        Crashlytics.getInstance().log(Log.ERROR, "MainActivity", "[MainActivity] On Access Attempt.");

        if (granted) {
            SnackbarHelper.showSuccessSnackbar(view, messageId, Snackbar.LENGTH_SHORT);
        } else {
            SnackbarHelper.showExceptionSnackbar(view, messageId, Snackbar.LENGTH_SHORT);
        }
        pulseBarcode(barcode, granted);
    }

    private void pulseBarcode(String barcode, boolean accessAllowed) {
        Logger.d("MainActivity",String.format(Locale.ENGLISH,"pulseBarcode: barcode=%s",barcode));
        // Empty or null barcodes are not reported. The member number and the barcode are
        // URL-encoded into the query string.
        if (!StringHelper.isNullOrEmpty(barcode)) {
            // Arguments fill placeholders by index: {0} is the base URL, {1} the encoded member
            // number and {2} the encoded barcode. The boolean access flag is rendered as "true" or
            // "false". Default parameters are appended and the request is posted with an empty
            // body, and only the error is logged.
            String url = MessageFormat.format("{0}Cases/PulseBarcode?membershipNumber={1}&Barcode={2}&random={4}&transactionid={3}&accessallowed={4}", AppData.getInstance().getBaseUrl(),
                    StringHelper.UTF8URLEncode(AppData.getInstance().getMemberNumber()), StringHelper.UTF8URLEncode(barcode), "todo", accessAllowed);
            Log.d("NFC", url);
            HashMap<String, Object> bodyParams = new HashMap<>();
            HttpClientHelper.POST(APIHelper.appendDefaultParameters(url), bodyParams, result -> {
                Log.d("NFC", "" + result.Error);
            });

        }
    }

    /**
     * Shows a long snackbar with the content and a View action that opens the inbox message for
     * guid with request code 801. Nothing is shown while the activity is finishing or when
     * R.id.main is absent.
     */
    public void showNotificationAlert(String guid, String content) {
        try {
            if (!isFinishing()) {
                View view = findViewById(R.id.main);
                if (view != null) {
                    SnackbarHelper.showNotificationSnackbar(view, content, Snackbar.LENGTH_LONG, new Action("View", view1 -> {
                        Intent intent = new Intent(MainActivity.this, InboxMessageActivity.class);
                        intent.putExtra("MESSAGE_GUID_EXTRA", guid);
                        startActivityForResult(intent, 801);
                    }));
                }
            }

        } catch (Exception ex) {
            Logger.e("MainActivity", "Error in MainActivity.showNotificationAlert", ex, true);
        }
    }

    /**
     * A null event type or transaction id becomes an empty string before the PIN message is
     * requested. When the message arrives, it is shared directly by SMS if isBlackBerryOS reports
     * true, and through a share sheet otherwise. The selected booking is cleared after sharing
     * starts.
     */
    public void getPINMessageAndShowActionSheet(String eventType, String eventTransactionID, Date validUntil) {
        if (eventType == null) {
            eventType = "";
        }
        if (eventTransactionID == null) {
            eventTransactionID = "";
        }
        AppData.getInstance().getPINMessageFromServer(activity, eventType, eventTransactionID, validUntil, (recipient, msg) -> {
            if (BuildHelper.isBlackBerryOS()) {
                ShareManager.shareVia(activity, new ShareViaSMS(), recipient, msg);
            } else {
                ShareManager.showShareViaActionSheet(getSupportFragmentManager(), recipient, msg);
            }
            AppData.getInstance().clearSelectedBooking();
        });


    }

    /**
     * Returns null when no dialog was ever set or when the weakly held dialog has been collected.
     */
    @Override
    public ProgressDialog getDialog() {
        if (dialog == null) {
            return null;
        }
        return dialog.get();
    }

    /**
     * Held weakly so that this activity does not keep a closed dialog alive.
     */
    WeakReference<ProgressDialog> dialog;

    @Override
    public void setDialog(ProgressDialog dialog) {
        this.dialog = new WeakReference<>(dialog);
    }

    @Override
    public Context getContext() {
        // Uses the tab layout's context when tabs exist, and the SDK's context otherwise, which
        // covers third-party builds and calls made before the tabs are set up.
        return tabLayout == null ? OpenItemSDK.getContext() : tabLayout.getContext();
    }

    /**
     * Latest message for the progress dialog. updateDialogWithMessage writes it and the runnable
     * reads it on the UI thread, so when several updates arrive before the runnable runs, only the
     * last one is shown.
     */
    String dialogMessage;

    private final Runnable updateDialogMessage = new Runnable() {
        @Override
        public void run() {
            if (dialog != null && dialog.get() != null) {
                dialog.get().setMessage(dialogMessage);
            }
        }
    };

    @Override
    public void updateDialogWithMessage(String message) {
        // Does nothing when no dialog was ever set. When a dialog was set but has since been
        // collected, the runnable checks again and skips the update.
        if (dialog != null) {
            dialogMessage = message;
            runOnUiThread(updateDialogMessage);
        }
    }

    public void setFeatureStatusCallback(FeatureStatusCallback callback) {
        featureStatusCallback = callback;
    }

    /**
     * Returns at once when there is no client config key. Otherwise it loads lookup items,
     * rebuilds pages and icons, starts the active-PIN heartbeat when work items, scan or voice
     * clearance are on, calls featureStatusCallback and sets up NFC. It is called from onCreate
     * and after request 701 succeeds.
     */
    public void checkSupervisorAndFeatureStatus() {
        if (StringHelper.isNullOrEmpty(AppData.getInstance().getClientConfigKey())) {
            return;
        }

        loadLookupItems();
        setupViewPager();
        setupTabIcons();

        if (AppData.getInstance().getMobileAppWorkItemList() || AppData.getInstance().getMobileAppScan() || AppData.getInstance().getMobileAppVoiceClearanceTab()) {
            getApp().startActivePINsHeartbeat();
            if (OpenItemData.getInstance().hasActivePINS()) {
                RealmHelper.loadActivePINS(realm, null, null);
            }
        }

        if (featureStatusCallback != null) {
            featureStatusCallback.refreshFeatures();
        }

        // Initialise the NFC Access Point Reader
        try {
            // NFC is set up only for registered members with the NFC feature on a device where
            // Utils.hasNFC holds. A disabled adapter triggers a dialog whose OK button opens the
            // NFC settings. The reader is created once and reused by later calls.
            if (AppData.getInstance().getIsRegistered() && AppData.getInstance().getMobileAppNFC()
                    && Utils.hasNFC(getContext())) {
                if (getApplicationContext() != null) {
                    final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
                    if (!nfcAdapter.isEnabled()) {
                        DialogHelper.showAlertDialog(MainActivity.this,
                                getString(R.string.nfc_settings_title), getString(R.string.nfc_settings_desc),
                                new DialogHelper.DialogButton(getString(R.string.ok),
                                        (dialogInterface, i) -> startActivity(new Intent(Settings.ACTION_NFC_SETTINGS))),
                                new DialogHelper.DialogButton(getString(R.string.cancel),
                                        (dialogInterface, i) -> dialogInterface.dismiss()));
                    }
                }
                if (mAccessPointReader == null) {
                    mAccessPointReader = new NFCAccessPointReader(MainActivity.this);
                }
            }
        } catch (Exception e) {
            Crashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Implemented by screens that need to refresh after checkSupervisorAndFeatureStatus has
     * rebuilt the pages.
     */
    public interface FeatureStatusCallback {
        void refreshFeatures();
    }

    /**
     * Loads lookup items from their last edit date only when the work item list is off and
     * OpenItemData reports lookup items. A failure is logged.
     */
    public void loadLookupItems() {
        Log.d("MainActivity", "Fetch Mobile App Work Item List.");

        if (!AppData.getInstance().getMobileAppWorkItemList() && OpenItemData.getInstance().hasLookupItems()) {
            try {
                Log.d("MainActivity", "Fetch Look up items.");
                RealmHelper.loadLookupItemsFromLastEditDate(realm, MainActivity.this, "", () -> Logger.d("MainActivity", "loadLookupItemsFromLastEditDate success"));
            } catch (Exception ex) {
                Logger.e("MainActivity", "loadLookupItemsFromLastEditDate", ex, true);
            }
        }

    }

    /**
     * Looks the number up through the contacts PhoneLookup filter, first adding a leading "+" when
     * the number contains none, so "1234" becomes "+1234". Returns true only when the first match
     * has a non-empty display name. A missing column index falls back to column 0, and the cursor
     * is closed before returning.
     */
    public boolean isNumberInContacts(String number) {
        ContentResolver cr = getContentResolver();

        if (!number.contains("+")) {
            number = "+" + number;
        }
        Uri uri = Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[]{android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cursor = cr.query(uri, projection, null, null, null);
        if (cursor == null) {
            return false;
        }
        String contactName = null;
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME);
            if (index == -1) {
                index = 0;
            }
            contactName = cursor.getString(index);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return !StringHelper.isNullOrEmpty(contactName);
    }

    /**
     * Inserts one raw contact with a null account type and name, followed by name and phone rows.
     * Both rows use back reference 0, which points to the first operation, so all rows join one
     * contact within one batch. The number gets the same "+" prefix as in isNumberInContacts and
     * is stored as a mobile number. A batch failure is only logged.
     */
    public void addNumberToContacts(String number, String name) {

        if (!number.contains("+")) {
            number = "+" + number;
        }
        Crashlytics.getInstance().log(Log.DEBUG, "MainActivity", "Adding contact : " + number + " " + name);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        if (name != null) {
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            name)
                    .build());
        }
        if (number != null) {
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }

        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception ex) {
            Log.e(TAG, "Could not add number to contacts.", ex);
        }
    }

    /**
     * Lets the current tab handle the back press first, otherwise asks before closing the app.
     */
    @Override
    public void onBackPressed() {
        try {
            // The result starts as ExecuteBackWithPrompt, so a page with no back handling leads to
            // the close prompt.
            onBackPressedListener.enumOnBackPressedResult result = onBackPressedListener.enumOnBackPressedResult.ExecuteBackWithPrompt;
            if (!UIHelper.isFinishingOrNull(this)) {
                if (viewPager != null) {
                    // FragmentPagerAdapter tags each fragment it creates as "android:switcher:" +
                    // pager view id + ":" + item id (the adapter's id of the current page).
                    String tag = "android:switcher:" + R.id.viewpager + ":" + adapter.getItemId(viewPager.getCurrentItem());
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    Log.d(TAG, "On Back Pressed Fragment: " + fragment + " " + (fragment instanceof onBackPressedListener));

                    // OnBackPressedHandler takes precedence: returning true ends the back press
                    // here, and returning false leaves the result at ExecuteBackWithPrompt.
                    // Otherwise an onBackPressedListener chooses the result, and any value not
                    // listed in the switch does nothing.
                    if (fragment instanceof OnBackPressedHandler) {
                        Log.d("DEBUG", "On Back Pressed Fragment: " + fragment);
                        boolean handled = ((OnBackPressedHandler) fragment).onBackPressed();
                        if (handled) {
                            return;
                        }
                    } else if (fragment instanceof onBackPressedListener) {
                        Log.d(TAG, "fragment: " + fragment);
                        result = ((onBackPressedListener) fragment).onBackPressedEvent();
                    }

                    switch (result) {
                        case ExecuteBackWithoutPrompt:
                            super.onBackPressed();
                            break;
                        case ExecuteBackWithPrompt: {
                            // The dialog title is the activity title plus " - Access Control",
                            // unless the title already contains "Access" or the client config key
                            // contains the literal below, ignoring case. For example, "Gate"
                            // becomes "Gate - Access Control", and an empty title becomes "Access
                            // Control".
                            String title = getResources().getString(R.string.title_activity_main);
                            if (!TextUtils.isEmpty(title)) {
                                if (!title.contains("Access") && !OpenItemData.getInstance().getClientConfigKey().toLowerCase().contains(("Qurtuba626").toLowerCase())) {
                                    title += " - Access Control";
                                }
                            } else {
                                title = "Access Control";
                            }

                            DialogHelper.showAlertDialog(MainActivity.this, getString(R.string.close) + " " + title, getString(R.string.close_message) + " " + title + " ?",
                                    new DialogHelper.DialogButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                                            (dialogInterface, i) -> {
                                                try {
                                                    dialogInterface.dismiss();
                                                } catch (Exception ex) {
                                                }
                                                // Yes ends the whole process rather than only
                                                // finishing the activity.
                                                Process.killProcess(Process.myPid());
                                                System.exit(1);
                                                finish();
                                            }),
                                    new DialogHelper.DialogButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                                            (dialogInterface, i) -> {
                                                try {
                                                    dialogInterface.dismiss();
                                                } catch (Exception ex) {
                                                }
                                            }));
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // Without a pager, as in the third-party layout, the prompt instead asks about
                    // restarting. It uses the same title rules and ends the process the same way
                    // on yes.
                    String title = getResources().getString(R.string.title_activity_main);
                    if (!TextUtils.isEmpty(title)) {
                        if (!title.contains("Access") && !OpenItemData.getInstance().getClientConfigKey().toLowerCase().contains(("Qurtuba626").toLowerCase())) {
                            title += " - Access Control";
                        }
                    } else {
                        title = "Access Control";
                    }

                    DialogHelper.showAlertDialog(MainActivity.this, getString(R.string.close) + " " + title, "There seems to be an unexpected issue with your app - " + title + " Would you like to restart?",
                            new DialogHelper.DialogButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                                    (dialogInterface, i) -> {
                                        try {
                                            dialogInterface.dismiss();
                                        } catch (Exception ex) {
                                        }
                                        Process.killProcess(Process.myPid());
                                        System.exit(1);
                                        finish();
                                    }),
                            new DialogHelper.DialogButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                                    (dialogInterface, i) -> {
                                        try {
                                            dialogInterface.dismiss();
                                        } catch (Exception ex) {
                                        }
                                    }));
                }
            }
        } catch (Exception ex) {
            Crashlytics.getInstance().recordException(ex);
            ExceptionHelper.handleException(getContext(), ex);
        }
    }

    //region Location Features

    LocationManager mLocationManager;

    /**
     * OK opens the location source settings and cancel does nothing. The dialog is skipped when
     * the package name equals the literal below, ignoring case.
     */
    public void showLocationActivateNotification() {
        DialogHelper.DialogButton okButton = new DialogHelper.DialogButton(getResources().getString(R.string.ok_string), (dialogInterface, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));

        DialogHelper.DialogButton cancelButton = new DialogHelper.DialogButton(getResources().getString(R.string.cancel), (dialogInterface, which) -> {

        });

        if (!"za.co.cloudsell.smartaccess".equalsIgnoreCase(OpenItemSDK.getContext().getPackageName())) {
            DialogHelper.showAlertDialog(MainActivity.this, getResources().getString(R.string.location_not_active), getResources().getString(R.string.enable_location_message), okButton, cancelButton);

        }
    }

    /**
     * Queries the maintenance endpoint for this client config key with ClientID fixed at 0. Any
     * ReturnCode other than 200 shows Message in a MaintenanceMessageDialog, while 200 stores
     * MaintenanceMessage in AppData. A transport error or a missing JSON body shows nothing, and a
     * parse failure is logged.
     */
    public void fetchMaintenanceMessage() {
        if (StringHelper.isNullOrEmpty(AppData.getInstance().getClientConfigKey())) {
            return;
        }
        String updateUrl = MessageFormat.format("{0}api/MaintenanceMessage?ClientID=0&ClientConfigKey={1}", AppData.getInstance().getMaintenanceBaseUrl(), AppData.getInstance().getClientConfigKey());
        HttpClientHelper.GET(updateUrl, result -> {
            try {
                if (result.Error == null) {
                    JSONObject json = result.JSONObjectResult;
                    if (json != null) {
                        int returnCode = json.getInt("ReturnCode");
                        String message = JSONHelper.getString(json, "Message");

                        if (returnCode != 200) {
                            new MaintenanceMessageDialog(MainActivity.this, message).show();
                        } else {
                            AppData.getInstance().setMaintenanceMessage(JSONHelper.getString(json, "MaintenanceMessage"));
                        }
                    } else {
                        Log.e(TAG, "Could not fetch maintenance Message");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not fetch  Maintenance Message.", e);
            }
        });

    }

    @Override
    public void startLocationService() {
        // Runs only when fine location is granted. It prefers the last GPS fix and falls back to
        // the network fix. A fix younger than two minutes (1000 * 120 ms) is used at once: one
        // that is 90 s old goes to onLocationChanged and no updates are requested. Otherwise both
        // providers are asked for updates with no minimum time or distance.
        if (PermissionHelper.isPermissionGrantedAndRequest(getContext(), this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Getting LocationManager object from System Service LOCATION_SERVICE
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) {
                loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if ((loc != null) && (loc.getTime() > (Calendar.getInstance().getTimeInMillis() - (1000 * 120)))) {
                onLocationChanged(loc);
            } else {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        }
    }

    @Override
    public void stopLocationService() {

        try {
            // Nulling the manager marks the service as stopped, so a second call does nothing.
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(this);
                mLocationManager = null;
            }
        } catch (Exception ex) {
            Crashlytics.getInstance().recordException(ex);
        }
    }

    protected Location getLocation() {
        return OpenItemSDK.getLocationFromSelf();
    }

    /**
     * Null fixes are ignored. Any other fix becomes OpenItemSDK's current location, which
     * getLocation reads back.
     */
    @Override
    public void onLocationChanged(Location loc) {
        if (loc != null) {
            OpenItemSDK.setLocation(loc);
        }
    }

    /**
     * Location updates are removed whenever the activity finishes, including finishes from
     * checkGooglePlayServices and from the unregistered path in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        stopLocationService();
    }

    /**
     * removeUpdates(this) detaches this listener from every provider, so disabling either GPS or
     * network stops updates from both.
     */
    @Override
    public void onProviderDisabled(String s) {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        //do nothing..
    }

    @Override
    public void onProviderEnabled(String s) {
        //do nothing..
    }


    //endregion

    //region Media Play Methods
    protected MediaPlayer mediaPlayer = null;

    /**
     * Stops and releases the current player and clears the field. It is called before each new
     * sound, when playback completes and in onDestroy.
     */
    public void stopPlayingSound() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            Crashlytics.getInstance().log(Log.ERROR, "MainActivity", "stopPlayingSound: " + ex);
        }
    }

    public void playValidBeep() {
        playSound("valid_beep");
    }

    public void playSound(String fileName) {
        playSound(Uri.parse("android.resource://" + getPackageName() + "/raw/" + fileName));
    }

    /**
     * The volume defaults to 90 percent unless the current work item's list item supplies one, and
     * 0 or less plays nothing. A value of 75 becomes 0.75f on both channels. The notification
     * stream is set again to its current level with FLAG_PLAY_SOUND. When MediaPlayer.create
     * returns null, the default notification ringtone plays instead. Errors whose message contains
     * "Do Not Disturb" are dropped, and all others go to ExceptionHelper.
     */
    public void playSound(Uri uri) {
        stopPlayingSound();
        if (uri != null) {
            try {
                int volumePercent = 90;
                if (OpenItemData.getInstance().currentWorkItem != null && OpenItemData.getInstance().currentWorkItem.workItemListItem != null) {
                    volumePercent = OpenItemData.getInstance().currentWorkItem.workItemListItem.playSoundVolume();
                }

                if (volumePercent > 0) {
                    float volume = (float) volumePercent / 100;

                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (audio != null) {
                        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION), AudioManager.FLAG_PLAY_SOUND);
                    }
                    mediaPlayer = MediaPlayer.create(MainActivity.this, uri);
                    if (mediaPlayer == null) //fall back to the default notification sound when the uri can't be played
                    {
                        try {
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                            ringtone.play();
                        } catch (Exception ex) {
                            Crashlytics.getInstance().recordException(ex);
                        }
                    } else {
                        mediaPlayer.setVolume(volume, volume);
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(mp -> {
                            stopPlayingSound();
                        });
                    }
                }
            } catch (Exception e) {
                try {
                    if (!Objects.requireNonNull(e.getMessage()).contains("Do Not Disturb")) //if dont disturb causes issue dont throw crash
                    {
                        ExceptionHelper.handleException(this, e);
                    }
                } catch (Exception x) {
                    Crashlytics.getInstance().recordException(x);
                }
            }
        }
    }
    //endregion

    //region NFC Features
    static public int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    /**
     * Reader mode requires the NFC permission, the NFC feature and an existing reader. With
     * READER_FLAGS limited to NFC-A and no NDEF check, tags are delivered straight to
     * mAccessPointReader. disableForegroundNFCDispatching reverses this in onPause.
     */
    private void enableForegroundNFCDispatching() {
        if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED) {
            if (AppData.getInstance().getMobileAppNFC()) {
                Log.d(TAG, "Enabling Reader Mode");
                try {
                    NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
                    if (nfcAdapter != null && mAccessPointReader != null) {
                        nfcAdapter.enableReaderMode(activity, mAccessPointReader, READER_FLAGS, null);
                    }
                } catch (Exception ex) {
                    Crashlytics.getInstance().recordException(ex);
                }
            }
        }
    }

    private void disableForegroundNFCDispatching() {
        if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED) {
            if (AppData.getInstance().getMobileAppNFC()) {
                Log.d(TAG, "Disabling Reader Mode");
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
                if (nfcAdapter != null) {
                    nfcAdapter.disableReaderMode(this);
                }
            }
        }
    }

    /**
     * Tech-discovered intents delivered to the running activity go to the same reader that reader
     * mode uses. Without a reader they are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Objects.equals(intent.getAction(), NfcAdapter.ACTION_TECH_DISCOVERED)) {
            if (mAccessPointReader != null) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                mAccessPointReader.onTagDiscovered(tag);
            }
        }
    }

    //endregion

    //region Override Methods
    @Override
    public APIHelper getApi() {
        // This activity supplies no APIHelper, so callers of getApi receive null.
        return null;
    }

    //endregion
}
