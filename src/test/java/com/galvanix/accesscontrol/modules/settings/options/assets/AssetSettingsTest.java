/*
 * Exercises the asset list and detail screens of Settings against a local BackendServer started
 * per test, signed in as its resident contact. setUp points AppData at the server, stores the
 * contact and two asset categories that Settings shows as rows, and loads the server's lookup
 * items into Realm; tearDown stops the server and empties Realm. Data goes in through seed as HTTP
 * form posts, the UI is driven with openAssets, row and pick, and results are read back through
 * stored, so most tests check both the screen and the saved record.
 */
package com.galvanix.accesscontrol.modules.settings.options.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.modules.settings.SettingsControllerFragment;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.helpers.communication.LookupItemContract;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import io.realm.Realm;

/**
 * The Settings tab's asset screens against the stand-in server, signed in as its resident.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetSettingsTest {

    /**
     * Started fresh on port 0, so the OS picks a free port and getBaseUrl carries it.
     */
    private BackendServer server;
    /**
     * The resident's CustomerID, sent with every seed and used by stored to read that customer's
     * assets.
     */
    private String customer;
    /**
     * Kept so a test can recreate the activity; activity must be read again from it afterwards.
     */
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        OpenItemSDK.init(RuntimeEnvironment.getApplication());
        // Customer id and contact details both come from this one field map, so the app and the
        // seeded assets agree on the customer.
        Map<String, Object> me = server.contacts.resident().fields;
        customer = String.valueOf(me.get("CustomerID"));
        AppData data = AppData.getInstance();
        data.setBaseUrl(server.getBaseUrl());
        data.setMemberNumber(server.contacts.resident().number());
        data.setCustomerID(customer);
        data.setContactDetails(new JSONObject(me));
        // Only these two categories get rows; a test wanting another category overrides this
        // before opening Settings.
        data.setContactByDeviceTokenResult(new JSONObject().put("MobileAppAssetCategories", new JSONArray().put("GolfCart").put("Pet")));
        loadLookups();
    }

    @After
    public void tearDown() {
        server.stop();
        // Emptying Realm keeps lookup items and anything the app stored from reaching the next
        // test.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(Realm::deleteAll);
        }
    }

    private void loadLookups() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                // deleteAll runs in the same transaction as the copies, so reloading replaces the
                // lookups instead of adding duplicates.
                r.deleteAll();
                for (Map<String, Object> item : server.contacts.lookupItems())
                    r.copyToRealm(new LookupItemContract(new JSONObject(item)));
            });
        }
    }

    /** Registers an asset the way another device would: a form post to the server. */
    private void seed(String... keyValues) throws Exception {
        // Builds a form body from alternating name and value arguments; seed("Make", "Club Car")
        // yields CustomerID=<id>&Make=Club+Car.
        StringBuilder body = new StringBuilder("CustomerID=" + customer);
        // Only values are URL-encoded and names go in raw; an odd argument count throws on
        // keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2)
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "Contacts/AddAssetContract").openConnection();
        // setDoOutput makes HttpURLConnection send the body as a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request; any status other than 200 fails the
        // test at its setup.
        assertEquals(200, c.getResponseCode());
    }

    private List<Map<String, Object>> stored() {
        return server.assets.assets(customer);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds; the extra idle after the loop delivers
        // work posted during the last check before the final assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens Settings, taps the category's row and waits for its asset list to load. */
    private AssetsSettingFragment openAssets(String rowTitle) throws Exception {
        // Each call builds a new activity and overwrites controller and activity, so a second
        // openAssets in one test moves to a new screen.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        SettingsControllerFragment settings = new SettingsControllerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = settings.requireView().findViewById(R.id.settings_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each settings row is a TextView; every row whose text matches is clicked.
            if (rowTitle.equals(((TextView) rows.getChildAt(i)).getText().toString()))
                rows.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        AssetsSettingFragment assets = (AssetsSettingFragment) settings.getChildFragmentManager().findFragmentByTag(AssetsSettingFragment.TAG);
        // Loading either sets an adapter or shows a snackbar on failure; waiting on both lets the
        // failure test reach its checks instead of timing out.
        waitFor(() -> assets.mAssetRecycler.getAdapter() != null || snackbar(assets.getView()) != null);
        return assets;
    }

    private static View row(AssetsSettingFragment assets, int position) {
        RecyclerView list = assets.mAssetRecycler;
        // Measuring and laying out at a fixed 1080 by 1920 makes the list create and bind child
        // rows, so getChildAt works; positions that do not fit return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String snackbar(View root) {
        // Returns null for a missing root or a missing snackbar, so callers can poll on it.
        View bar = root == null ? null : root.findViewById(com.google.android.material.R.id.snackbar_text);
        return bar == null ? null : ((TextView) bar).getText().toString();
    }

    /** Picks an entry of a dropdown as its popup list does: the text goes in, then the click. */
    private void pick(AutoCompleteTextView field, String display) {
        ListAdapter adapter = field.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares the entry as the adapter's filter turns it into text, which is what the
            // field shows, instead of toString.
            CharSequence shown = ((Filterable) adapter).getFilter().convertResultToString(adapter.getItem(i));
            if (display.contentEquals(shown)) {
                // setText with filtering off puts the text in without opening a filtered popup,
                // then the click listener gets position i as both position and id.
                field.setText(shown, false);
                ListView popup = new ListView(activity);
                popup.setAdapter(adapter);
                field.getOnItemClickListener().onItemClick(popup, null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + display);
    }

    private AssetSettingsDetailsFragment details(AssetsSettingFragment assets) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so the pending transaction has committed; the form sits under the tag
        // "Assets" in the list fragment's child manager.
        return (AssetSettingsDetailsFragment) assets.getChildFragmentManager().findFragmentByTag("Assets");
    }

    @Test
    public void listShowsOnlyTheCategorysAssets() throws Exception {
        // Two golf carts and one pet are seeded; the Golf Carts list must hold only the two carts.
        seed("MajorCategory", "GolfCart", "MinorCategory", "Yamaha", "Make", "Yamaha", "Type", "Electric",
                "Colour", "White", "SerialNumber", "YA-100", "Barcode", "TAG-1");
        seed("MajorCategory", "Pet", "AssetName", "Rex", "Type", "Male", "Colour", "Brown");
        seed("MajorCategory", "GolfCart", "Make", "Club Car", "Type", "Petrol");

        AssetsSettingFragment assets = openAssets("Golf Carts");
        assertEquals("Golf Carts", text(assets.getView(), R.id.tvPageHeading));
        assertEquals(2, assets.mAssetRecycler.getAdapter().getItemCount());
        View row = row(assets, 0);
        assertEquals("Type: Electric", text(row, R.id.tv_asset_type));
        assertEquals("Yamaha", text(row, R.id.tv_asset_make));
        assertEquals("Colour: White", text(row, R.id.tv_colour));
        assertEquals(View.VISIBLE, row.findViewById(R.id.v_colour).getVisibility());
        assertEquals("Serial Number: YA-100", text(row, R.id.tv_serialNumber));
        // The second cart has no colour or serial, so its colour label and swatch are both hidden.
        View plain = row(assets, 1);
        assertEquals(View.GONE, plain.findViewById(R.id.tv_colour).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.v_colour).getVisibility());
        // without a photo the row shows the golf cart picture
        waitFor(() -> ((ImageView) row(assets, 1).findViewById(R.id.iv_asset)).getDrawable() != null);
        assertEquals(View.GONE, assets.getView().findViewById(R.id.lNoAssets).getVisibility());
    }

    private static int swatch(View row) {
        // Reads the swatch colour as the default colour of its GradientDrawable's ColorStateList.
        return ((GradientDrawable) row.findViewById(R.id.v_colour).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void eachRowShowsItsOwnColour() throws Exception {
        seed("MajorCategory", "GolfCart", "Make", "Yamaha", "Type", "Electric", "Colour", "White");
        seed("MajorCategory", "GolfCart", "Make", "Club Car", "Type", "Petrol", "Colour", "Green");
        AssetsSettingFragment assets = openAssets("Golf Carts");
        // White maps to Color.WHITE and Green to #2E7D32, each row keeping its own value.
        assertEquals(Color.WHITE, swatch(row(assets, 0)));
        assertEquals(Color.parseColor("#2E7D32"), swatch(row(assets, 1)));
    }

    @Test
    public void scrolledRowsShowNoPhotoOfAnEarlierAsset() throws Exception {
        // Replaces the category list so Settings builds a Bicycles row instead of the two set in
        // setUp.
        AppData.getInstance().setContactByDeviceTokenResult(new JSONObject().put("MobileAppAssetCategories", new JSONArray().put("Bicycle")));
        // Only this first bicycle carries PhotoData; the twelve after it have none, enough rows to
        // scroll through.
        seed("MajorCategory", "Bicycle", "Make", "Trek", "Type", "Road",
                "PhotoData", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");
        for (int i = 0; i < 12; i++)
            seed("MajorCategory", "Bicycle", "Make", "Bike " + i, "Type", "Road");
        RecyclerView list = openAssets("Bicycles").mAssetRecycler;
        // Waits for the first bicycle's photo so any leak onto later rows could show up.
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.iv_asset)).getDrawable() != null);

        // scroll down a little at a time: rows scrolled off are bound again to the bicycles below
        for (int step = 0; step < 12; step++) {
            list.scrollBy(0, 100);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (list.getChildAdapterPosition(row) > 0)
                    assertNull(((ImageView) row.findViewById(R.id.iv_asset)).getDrawable());
            }
        }
    }

    @Test
    public void noAssetsShowsTheEmptyState() throws Exception {
        AssetsSettingFragment assets = openAssets("Pets");
        assertEquals(0, assets.mAssetRecycler.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, assets.getView().findViewById(R.id.lNoAssets).getVisibility());
    }

    @Test
    public void failedLoadShowsTheServersMessage() throws Exception {
        // With the session expired the asset request fails; the snackbar carries the server's
        // message and the swipe container is hidden.
        server.contacts.expireSession();
        AssetsSettingFragment assets = openAssets("Golf Carts");
        assertEquals("Your session has expired. Please register this device again.", snackbar(assets.getView()));
        assertEquals(View.GONE, assets.getView().findViewById(R.id.swipe_refresh_container).getVisibility());
    }

    @Test
    public void addGolfCart() throws Exception {
        AssetsSettingFragment assets = openAssets("Golf Carts");
        FloatingActionButton add = assets.getView().findViewById(R.id.floating_action_button);
        // The add button must carry its icon before it is tapped.
        assertNotNull(add.getDrawable());
        add.performClick();
        View form = details(assets).getView();
        assertEquals("Add Golf Cart", text(form, R.id.tvPageHeading));
        // Three dropdown picks plus a serial number make a complete form; each value is then
        // checked in the server's record.
        pick(form.findViewById(R.id.sp_category), "Club Car");
        pick(form.findViewById(R.id.sp_type), "Petrol");
        pick(form.findViewById(R.id.sp_color), "Green");
        ((TextView) form.findViewById(R.id.et_serialNumber)).setText("CC-7");
        form.findViewById(R.id.btn_save).performClick();

        // After saving, the list reloads with the one new asset and a "Success" toast shows.
        waitFor(() -> assets.mAssetRecycler.getAdapter().getItemCount() == 1);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        Map<String, Object> saved = stored().get(0);
        assertEquals("GolfCart", saved.get("MajorCategory"));
        assertEquals("Club Car", saved.get("Make"));
        assertEquals("Petrol", saved.get("Type"));
        assertEquals("Green", saved.get("Colour"));
        assertEquals("CC-7", saved.get("SerialNumber"));
    }

    @Test
    public void saveChecksPetNameAndMissingFields() throws Exception {
        AssetsSettingFragment pets = openAssets("Pets");
        pets.getView().findViewById(R.id.floating_action_button).performClick();
        details(pets).getView().findViewById(R.id.btn_save).performClick();
        // An empty pet form is refused first for the missing name.
        assertEquals("Please enter a name for your pet", ShadowToast.getTextOfLatestToast());

        // This second openAssets builds a new activity; a cart without a colour is refused with
        // the generic message, and neither attempt stores anything.
        AssetsSettingFragment carts = openAssets("Golf Carts");
        carts.getView().findViewById(R.id.floating_action_button).performClick();
        View form = details(carts).getView();
        pick(form.findViewById(R.id.sp_category), "Yamaha");
        pick(form.findViewById(R.id.sp_type), "Electric");
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("Please select all fields", ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void editGolfCart() throws Exception {
        // The seeded AssetGuid lets the test prove an edit updates this record instead of adding
        // one.
        seed("MajorCategory", "GolfCart", "AssetGuid", "g-1", "MinorCategory", "Yamaha", "Make", "Yamaha",
                "Type", "Electric", "Colour", "White", "SerialNumber", "YA-100");
        AssetsSettingFragment assets = openAssets("Golf Carts");
        row(assets, 0).performClick();
        View form = details(assets).getView();
        assertEquals("Edit Golf Cart", text(form, R.id.tvPageHeading));
        assertEquals("Yamaha", text(form, R.id.sp_category));
        assertEquals("YA-100", text(form, R.id.et_serialNumber));
        ((TextView) form.findViewById(R.id.et_serialNumber)).setText("YA-200");
        form.findViewById(R.id.btn_save).performClick();

        waitFor(() -> "YA-200".equals(stored().get(0).get("SerialNumber")));
        // One stored asset with the same guid shows the save updated in place; the row then shows
        // the new serial.
        assertEquals(1, stored().size());
        assertEquals("g-1", stored().get(0).get("AssetGuid"));
        waitFor(() -> "Serial Number: YA-200".equals(text(row(assets, 0), R.id.tv_serialNumber)));
    }

    @Test
    public void editDialogComesBackWhenTheActivityIsRecreated() throws Exception {
        seed("MajorCategory", "GolfCart", "AssetGuid", "g-4", "MinorCategory", "Yamaha", "Make", "Yamaha",
                "Type", "Electric", "Colour", "White", "SerialNumber", "YA-100");
        row(openAssets("Golf Carts"), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // a rotation: the system builds the activity and its fragments anew
        controller.recreate();
        activity = controller.get();
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        AssetsSettingFragment assets = (AssetsSettingFragment) settings.getChildFragmentManager().findFragmentByTag(AssetsSettingFragment.TAG);
        assertEquals("Golf Carts", text(assets.getView(), R.id.tvPageHeading));
        // The edit form is restored too and still saves to the same record.
        View form = details(assets).getView();
        assertEquals("Edit Golf Cart", text(form, R.id.tvPageHeading));
        ((TextView) form.findViewById(R.id.et_serialNumber)).setText("YA-300");
        form.findViewById(R.id.btn_save).performClick();

        waitFor(() -> "YA-300".equals(stored().get(0).get("SerialNumber")));
        assertEquals(1, stored().size());
    }

    private Dialog longPressFirstRow(AssetsSettingFragment assets) {
        // The long-press goes to the lAsset area inside the row; the latest dialog must be the
        // remove dialog for Golf Cart.
        row(assets, 0).findViewById(R.id.lAsset).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remove Golf Cart", text(dialog.findViewById(R.id.action_dialog_title), R.id.action_dialog_title));
        return dialog;
    }

    @Test
    public void removeWithAReason() throws Exception {
        seed("MajorCategory", "GolfCart", "AssetGuid", "g-2", "Make", "Yamaha", "Type", "Electric", "Colour", "White");
        AssetsSettingFragment assets = openAssets("Golf Carts");
        Dialog dialog = longPressFirstRow(assets);
        // A reason is picked before confirming; the server record is kept but marked inactive with
        // that reason, and the list shows its empty state.
        pick(dialog.findViewById(R.id.action_dialog_dropdown), "Sold");
        dialog.findViewById(R.id.action_dialog_primary).performClick();

        waitFor(() -> assets.mAssetRecycler.getAdapter().getItemCount() == 0);
        assertEquals(false, stored().get(0).get("Active"));
        assertEquals("Sold", stored().get(0).get("DeleteReason"));
        assertEquals(View.VISIBLE, assets.getView().findViewById(R.id.lNoAssets).getVisibility());
    }

    @Test
    public void removeWithoutAReasonIsRefused() throws Exception {
        seed("MajorCategory", "GolfCart", "AssetGuid", "g-3", "Make", "Yamaha", "Type", "Electric", "Colour", "White");
        AssetsSettingFragment assets = openAssets("Golf Carts");
        Dialog dialog = longPressFirstRow(assets);
        // Confirming with no reason shows a snackbar on the list screen, leaves the dialog open
        // and the record active.
        dialog.findViewById(R.id.action_dialog_primary).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Please select a reason for removing your Golf Cart", snackbar(assets.getView()));
        assertTrue(dialog.isShowing());
        assertEquals(true, stored().get(0).get("Active"));
    }
}
