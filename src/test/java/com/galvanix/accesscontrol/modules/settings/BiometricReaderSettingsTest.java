/*
 * Checks the biometric reader settings screen under Robolectric. A settings row that only guards
 * see opens the reader screen. Picking a reader in its dropdown and tapping the read button then
 * enrols a finger, either through an enrol activity or over a socket to a local terminal. Each
 * test builds a fresh activity through host, which keeps it in mActivity for pickReader and for
 * delivering results. setUp clears the shadow log so logged only sees the current test's messages,
 * and tearDown resets the static fingerprint state so one test's descriptor and finger do not
 * carry into the next.
 */
package com.galvanix.accesscontrol.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.modules.settings.options.biometric.BiometricReaderSettingsFragment;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.helpers.fingerprints.FingerprintEnrollActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.rscja.deviceapi.FingerprintWithMorpho;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import devices.morphowave.MorphoWaveTerminal;

@RunWith(RobolectricTestRunner.class)
public class BiometricReaderSettingsTest {

    /**
     * Set by host and read by pickReader and the result checks, so host must run before either of
     * them.
     */
    private FragmentActivity mActivity;

    @Before
    public void setUp() {
        OpenItemSDK.init(RuntimeEnvironment.getApplication());
        // Log checks below search the whole shadow log, so earlier tests' lines must not remain.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // These are static settings on FingerprintWithMorpho; resetting them keeps a placed finger
        // from reaching a later test's enrolment.
        FingerprintWithMorpho.setMorphoDescriptor("");
        FingerprintWithMorpho.placeFinger(null);
    }

    private void setGuard(boolean guard) throws Exception {
        // The settings list follows this flag: true gives the biometric row and false gives an
        // empty list, so it must be set before the fragment is hosted.
        AppData.getInstance().setContactByDeviceTokenResult(new JSONObject().put("IsGuard", guard));
    }

    /**
     * Builds and resumes a bare activity, adds the fragment synchronously with commitNow, then
     * idles the main looper so posted work such as list binding is done before the test reads
     * views.
     */
    private <T extends Fragment> T host(T fragment) {
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    /**
     * Polls at most 200 times with 25 ms sleeps, about 5 seconds, idling the main looper each
     * round so callbacks posted from background work get delivered; fails with "timed out" if the
     * condition is still false.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * True when any message logged under the tag contains the text, anywhere in the message.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Picks a reader in the dropdown as the user would, and returns the screen's root view. */
    private View pickReader(BiometricReaderSettingsFragment fragment, String label) {
        View root = fragment.requireView();
        AutoCompleteTextView dropdown = root.findViewById(R.id.supported_reader_dropdown);
        ListAdapter adapter = dropdown.getAdapter();
        // Matches on each item's toString; every matching row is clicked, so with duplicate labels
        // the last match is the final selection.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (label.equals(adapter.getItem(i).toString())) {
                // the dropdown's popup list reports the tap on its row
                ListView popupList = new ListView(mActivity);
                popupList.setAdapter(adapter);
                // Position i is passed as both position and id, as a popup with a plain adapter
                // would report it.
                dropdown.getOnItemClickListener().onItemClick(popupList, null, i, i);
            }
        }
        // Lets the fragment finish reacting to the selection before the caller touches the
        // buttons.
        ShadowLooper.idleMainLooper();
        return root;
    }

    @Test
    public void guardSeesBiometricReaderRowThatOpensTheReaderList() throws Exception {
        setGuard(true);
        SettingsControllerFragment settings = host(new SettingsControllerFragment());
        RecyclerView list = settings.requireView().findViewById(R.id.settings_list);
        // Relies on the biometric row being the first bound child of the settings list.
        TextView row = (TextView) list.getChildAt(0);
        assertEquals("Biometric Reader Configuration", row.getText().toString());

        row.performClick();
        ShadowLooper.idleMainLooper();
        Fragment shown = settings.getChildFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof BiometricReaderSettingsFragment);
        // Opening the reader screen hides the settings list; the back button at the end must make
        // it visible again.
        assertEquals(View.GONE, list.getVisibility());
        AutoCompleteTextView dropdown = shown.requireView().findViewById(R.id.supported_reader_dropdown);
        // readers detected earlier in this process stay listed (the manager is process-wide)
        boolean listed = false;
        for (int i = 0; i < dropdown.getAdapter().getCount(); i++)
            listed |= "Morpho Wave Compact".equals(dropdown.getAdapter().getItem(i).toString());
        assertTrue(listed);

        shown.requireView().findViewById(R.id.btnBack).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void residentHasNoBiometricReaderRow() throws Exception {
        setGuard(false);
        SettingsControllerFragment settings = host(new SettingsControllerFragment());
        RecyclerView list = settings.requireView().findViewById(R.id.settings_list);
        // For a non-guard the adapter has no rows at all, not just no biometric row.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void chainwayC71MorphoEnrolsAFinger() throws Exception {
        // The shadowed device model, the descriptor and the placed finger together select the
        // handheld reader path and give it a finger to read.
        ShadowBuild.setModel("C71");
        FingerprintWithMorpho.setMorphoDescriptor("MSO 1300 E3");
        byte[] finger = "finger-template-1".getBytes(StandardCharsets.UTF_8);
        FingerprintWithMorpho.placeFinger(finger);

        BiometricReaderSettingsFragment fragment = host(new BiometricReaderSettingsFragment());
        View root = pickReader(fragment, "Chainway C71 Morpho");
        root.findViewById(R.id.read_fingerprint_btn).performClick();

        // Robolectric only records started activities, so the test takes the recorded intent and
        // builds the enrol activity from it by hand.
        Intent started = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(FingerprintEnrollActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<FingerprintEnrollActivity> enrol = Robolectric.buildActivity(FingerprintEnrollActivity.class, started).setup();
        // The enrol activity finishes on its own once it has read the placed finger; waitFor polls
        // until it is finishing.
        waitFor(() -> enrol.get().isFinishing());

        // Hands the enrol activity's result code and intent back to the host as the reply to the
        // original intent, which runs the fragment's result handling and its log line.
        shadowOf(mActivity).receiveResult(started, shadowOf(enrol.get()).getResultCode(), shadowOf(enrol.get()).getResultIntent());
        assertTrue(logged("ChainwayC71Morpho", "Fingerprint Enrollment Successful"));
        // the template itself stays out of the device log
        String template = Base64.encodeToString(finger, Base64.NO_WRAP);
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(template)));
    }

    @Test
    public void morphoWaveCompactEnrolsOnTheTerminalAtTheTypedAddress() throws Exception {
        MorphoWaveTerminal terminal = new MorphoWaveTerminal();
        terminal.setTemplate("wave-template".getBytes(StandardCharsets.UTF_8), 2);
        // The terminal listens on its default port; the try/finally stops it even when an
        // assertion fails, so later tests can bind the port.
        terminal.start(MorphoWaveTerminal.DEFAULT_PORT);
        try {
            BiometricReaderSettingsFragment fragment = host(new BiometricReaderSettingsFragment());
            View root = pickReader(fragment, "Morpho Wave Compact");
            TextInputLayout address = root.findViewById(R.id.input_ip_address);
            // Loopback is where the terminal listens, so the fragment's connection reaches it.
            address.getEditText().setText("127.0.0.1");
            root.findViewById(R.id.read_fingerprint_btn).performClick();

            // The fragment logs the template count once the exchange ends; the terminal must then
            // hold exactly one enrolment.
            waitFor(() -> logged("MorphoWaveSetting", "Templates: 1"));
            assertEquals(1, terminal.getEnrolments().size());
        } finally {
            terminal.stop();
        }
    }
}
