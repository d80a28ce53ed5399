/*
 * Drives MainActivity under Robolectric from a client config stored in the AppData singleton, then
 * checks what the activity shows and does. register fills AppData with a registered user and a
 * flag map, and launch runs the full lifecycle and drains the main looper. tabs and selectedTab
 * read the resulting TabLayout by title, and ServerJobsTest reuses both. AppData and OpenItemData
 * are process-wide singletons, so each test registers before launching and tearDown clears the
 * current work item. The contacts provider at the bottom is registered under the contacts
 * authority for the contacts test only.
 */
package com.galvanix.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Process;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.workitemlist.WorkItem;
import com.galvanix.openitemsdk.workitemlist.WorkItemListItem;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MainActivity started as the host starts it: the registration check, the tabs the stored config
 * turns on, the default tab, the close prompt, contacts, sounds and location.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Registers the user with a client config holding these flags (no server: loopback port 9). */
    static void register(Object... flags) throws Exception {
        // Fields are set on the shared singleton, so values from an earlier call or test persist
        // unless overwritten here; the stored default tab, for one, is not touched.
        AppData data = AppData.getInstance();
        data.setBaseUrl("http://127.0.0.1:9/");
        data.setIsRegistered(true);
        data.setClientConfigKey("AcaciaEstate");
        data.setMemberNumber("0821234567");
        JSONObject config = new JSONObject();
        // Arguments are read as key, value pairs: register("MobileAppNFC", true) yields
        // {"MobileAppNFC": true}. An odd count throws ArrayIndexOutOfBoundsException on the last
        // key, and a non-String key throws ClassCastException. With no arguments the config is an
        // empty object.
        for (int i = 0; i < flags.length; i += 2) config.put((String) flags[i], flags[i + 1]);
        // The built object is stored as the contact-by-device-token result, which is where these
        // tests expect MainActivity to read its tab and feature flags.
        data.setContactByDeviceTokenResult(config);
    }

    static MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible; idling the main looper
        // afterwards runs work posted during startup, so assertions see the finished screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    static List<String> tabs(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a missing tab title into the text "null" rather than throwing, so a
        // list comparison fails with a readable message.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    static String selectedTab(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Assumes a tab is selected: getSelectedTabPosition is -1 when none is, and getTabAt(-1)
        // then gives null.
        return String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
    }

    @After
    public void tearDown() {
        // The current work item sets the sound volume, so the one set in the sound test is cleared
        // to keep later tests on the default volume.
        OpenItemData.getInstance().currentWorkItem = null;
    }

    @Test
    public void unregisteredLaunchOpensLaunchActivityAndFinishesWithoutKillingTheProcess() {
        // Only create() is run, because the activity is expected to finish inside onCreate when
        // AppData is not registered; the later lifecycle steps are not driven.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertTrue(activity.isFinishing());
        // getNextStartedActivity pops the intent recorded by startActivity; the test expects it to
        // name LaunchActivity.
        assertEquals(LaunchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The launch screen runs in this process: destroying this activity must not end it.
        controller.destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void thirdPartyLaunchWithoutTabsStillTurnsOnNfcReaderMode() throws Exception {
        // NFC on in the config, the third-party flag in the OpenItemData preferences, and a
        // present, enabled adapter with the NFC permission are all set before launch, so reader
        // mode depends only on the activity.
        register("MobileAppNFC", true);
        RuntimeEnvironment.getApplication().getSharedPreferences("OpenItemData", 0).edit().putBoolean("IsThirdParty", true).apply();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC);
        MainActivity activity = launch();
        // A third-party launch is expected to build no TabLayout at all, yet still enter reader
        // mode.
        assertNull(activity.findViewById(R.id.tabs));
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode());
    }

    @Test
    public void progressMessageGoesToTheDialogAndIsDroppedOnceItIsGone() throws Exception {
        register();
        MainActivity activity = launch();
        ProgressDialog progress = new ProgressDialog(activity);
        progress.show();
        // The activity only holds the dialog handed to it; the message update is expected to reach
        // that dialog.
        activity.setDialog(progress);
        activity.updateDialogWithMessage("Uploading 1 of 2");
        assertEquals("Uploading 1 of 2", shadowOf(progress).getMessage().toString());
        activity.setDialog(null);
        // With no dialog held, the update must return without throwing and leave the dialog
        // reference null.
        activity.updateDialogWithMessage("Uploading 2 of 2");
        assertNull(activity.getDialog());
    }

    @Test
    public void registeredLaunchShowsTheFlaggedTabsInOrderWithIcons() throws Exception {
        // The information tab takes its title from MobileAppInformationLinkTabName,
        // MobileAppVoiceClearanceTab shows as Supervisor, and MobileAppSOS set to false adds no
        // tab. Settings is expected last with no flag of its own.
        register("MobileAppAdvancedBookings", true, "MobileAppRegulars", true, "MobileAppInbox", true, "MobileAppInformationLink", "http://127.0.0.1:9/info",
                "MobileAppInformationLinkTabName", "Estate Info", "MobileAppScan", true,
                "MobileAppVoiceClearanceTab", true, "MobileAppSupportTickets", true, "MobileAppSOS", false);
        MainActivity activity = launch();
        assertEquals(Arrays.asList("Bookings", "Regular Visitors", "Inbox", "Estate Info", "Scan", "Supervisor",
                "Support Tickets", "Settings"), tabs(activity));
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Every tab, Settings included, must carry an icon; the tab title prefixes the failure
        // message.
        for (int i = 0; i < tabs.getTabCount(); i++) assertNotNull(tabs.getTabAt(i).getText() + " icon", tabs.getTabAt(i).getIcon());
        // The selected tab's icon has the selected text's colour, not the bar's.
        int[] selected = {android.R.attr.state_selected};
        assertEquals(tabs.getTabTextColors().getColorForState(selected, 0), tabs.getTabIconTint().getColorForState(selected, 0));
        // The assertion message marks any startup toast as an error.
        assertEquals("no error at start", null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guardWithoutScanGetsWorkItemsAndBothFlagsGetNeither() throws Exception {
        // IsGuard alone is expected to add a Work Items tab; with MobileAppScan also on, neither
        // Work Items nor Scan appears. The second register replaces the whole config, so IsGuard
        // stays set only because it is passed again.
        register("IsGuard", true);
        assertTrue(tabs(launch()).contains("Work Items"));
        register("IsGuard", true, "MobileAppScan", true);
        List<String> titles = tabs(launch());
        assertFalse(titles.contains("Work Items") || titles.contains("Scan"));
    }

    @Test
    public void selectedTabIsStoredAndTheNextLaunchOpensOnIt() throws Exception {
        register("MobileAppInbox", true);
        MainActivity first = launch();
        TabLayout tabs = first.findViewById(R.id.tabs);
        // On a first launch with no stored default, the first tab is expected to be selected.
        assertEquals(tabs(first).get(0), selectedTab(first));
        tabs.getTabAt(tabs(first).indexOf("Settings")).select();
        // Selecting a tab is expected to write its title to AppData at once, which the second
        // launch then reads.
        assertEquals("Settings", AppData.getInstance().getDefaultTab());
        assertEquals("Settings", selectedTab(launch()));
    }

    @Test
    public void informationAliasOpensTheConfiguredInformationTab() throws Exception {
        register("MobileAppInformationLink", "http://127.0.0.1:9/info", "MobileAppInformationLinkTabName", "Estate Info");
        // The generic name Information is stored rather than the configured title; the activity is
        // expected to map it to the information-link tab and store that tab's real title in its
        // place.
        AppData.getInstance().setDefaultTab("Information");
        MainActivity activity = launch();
        assertEquals("Estate Info", selectedTab(activity));
        assertEquals("Estate Info", AppData.getInstance().getDefaultTab());
    }

    @Test
    public void backPressAsksBeforeClosing() throws Exception {
        register();
        MainActivity activity = launch();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text is read from the standard android.R.id.message view of the AlertDialog.
        assertEquals("Are you sure you want to close Access Control ?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button only dismisses; the looper is idled so the dismissal runs before
        // checking that the activity keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void addedNumberIsFoundInContacts() throws Exception {
        // The provider answers every URI under the contacts authority, so both the raw-contact
        // insert and the phone lookup reach it.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        register();
        MainActivity activity = launch();
        assertFalse(activity.isNumberInContacts("27821234567"));
        // Afterwards the number is expected to be found both as stored and with a leading plus,
        // while a different number is not.
        activity.addNumberToContacts("27821234567", "Thandi Visitor");
        assertTrue(activity.isNumberInContacts("27821234567"));
        assertTrue(activity.isNumberInContacts("+27821234567"));
        assertFalse(activity.isNumberInContacts("27820000000"));
    }

    @Test
    public void soundsPlayAtTheWorkItemVolume() throws Exception {
        register();
        MainActivity activity = launch();
        Uri beep = Uri.parse("android.resource://" + activity.getPackageName() + "/raw/valid_beep");
        // Robolectric's media player needs media info registered for a data source before it can
        // prepare; 120 is the duration in milliseconds and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, beep), new ShadowMediaPlayer.MediaInfo(120, 0));
        activity.playValidBeep();
        // With no current work item the beep is expected at 0.9 volume.
        assertEquals(0.9f, shadowOf(activity.mediaPlayer).getLeftVolume(), 0.001f);
        // PlaySoundVolume is a percentage: 40 is expected to become 0.4. Only the left channel is
        // checked.
        OpenItemData.getInstance().currentWorkItem = new WorkItem(new WorkItemListItem(new JSONObject().put("PlaySoundVolume", 40)));
        activity.playSound("valid_beep");
        assertEquals(0.4f, shadowOf(activity.mediaPlayer).getLeftVolume(), 0.001f);
        OpenItemData.getInstance().currentWorkItem = new WorkItem(new WorkItemListItem(new JSONObject().put("PlaySoundVolume", 0)));
        activity.playValidBeep();
        // A volume of 0 is expected to skip playback, leaving no media player.
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void locationServiceUsesARecentFixOrListensForUpdates() throws Exception {
        register();
        MainActivity activity = launch();
        // The permission is granted after launch, so only the explicit startLocationService calls
        // below can use it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location recent = new Location(LocationManager.GPS_PROVIDER);
        recent.setLatitude(-26.1);
        // A fix stamped now counts as recent: it is expected to be published through OpenItemSDK
        // with no location updates requested.
        recent.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, recent);
        activity.startLocationService();
        assertEquals(-26.1, OpenItemSDK.getLocationFromSelf().getLatitude(), 0.0001);
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // A fix ten minutes old (10 × 60 × 1000 = 600 000 ms) is expected to count as stale, so
        // the service instead requests updates from both the GPS and network providers.
        recent.setTime(System.currentTimeMillis() - 10 * 60 * 1000);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, recent);
        activity.startLocationService();
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        Location update = new Location(LocationManager.NETWORK_PROVIDER);
        update.setLatitude(-29.8);
        // The listener is called directly to deliver an update; its latitude is expected to
        // replace the published location.
        activity.onLocationChanged(update);
        assertEquals(-29.8, OpenItemSDK.getLocationFromSelf().getLatitude(), 0.0001);
        // Stopping is expected to remove the GPS request.
        activity.stopLocationService();
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** The device's contacts provider: raw contacts, their name and phone rows, phone lookup. */
    public static class FakeContactsProvider extends ContentProvider {
        /**
         * Data rows copied on insert, in insertion order; raw-contact inserts are not stored here.
         */
        private final List<ContentValues> mData = new ArrayList<>();
        /**
         * Next raw contact id, starting at 1.
         */
        private long mNextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A raw-contact insert only hands out the next id, e.g. 1 for the first contact, which
            // data rows can then carry as RAW_CONTACT_ID.
            if (uri.getPath().startsWith("/raw_contacts")) return Uri.withAppendedPath(uri, String.valueOf(mNextId++));
            // Values are copied so later changes to the caller's object do not alter the stored
            // row; the row's 1-based position becomes its id.
            mData.add(new ContentValues(values));
            return Uri.withAppendedPath(uri, String.valueOf(mData.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the display name column is returned, whatever projection, selection or sort
            // order is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            // The lookup number is the last path segment and is compared exactly, with no
            // normalisation.
            String number = uri.getLastPathSegment();
            // Names are keyed by the stored RAW_CONTACT_ID object, so a phone row matches a name
            // only when its id has the same boxed type and value. A phone row without a name row
            // yields a null name.
            Map<Object, String> names = new HashMap<>();
            for (ContentValues row : mData)
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE)))
                    names.put(row.get(ContactsContract.Data.RAW_CONTACT_ID), row.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            for (ContentValues row : mData)
                if (number.equals(row.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)))
                    cursor.addRow(new Object[]{names.get(row.get(ContactsContract.Data.RAW_CONTACT_ID))});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME types are reported; delete and update below change nothing and return 0
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
