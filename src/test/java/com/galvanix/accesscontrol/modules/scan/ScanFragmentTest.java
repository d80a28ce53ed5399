/*
 * Robolectric tests for ScanFragment on handheld scanners, using the rscja classes BarcodeDecoder,
 * Barcode1D and Barcode2D. Each test hands a value to the reader it expects through putBarcode.
 * setUp initialises the SDK, sets the device model to C72 and marks the soft decoder as fitted; a
 * test may change these before showing the tab. Each test then adds the fragment to a bare
 * FragmentActivity and scans through the scan icon or the trigger key. await then polls until
 * tv_scan_result reads "Scanned: " followed by the code.
 */
package com.galvanix.accesscontrol.modules.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galvanix.accesscontrol.R;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.Barcode1D;
import com.rscja.deviceapi.Barcode2D;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {
    /**
     * Key code sent as the hardware trigger, dispatched as a down event followed by an up event.
     */
    private static final int TRIGGER = 139;

    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        OpenItemSDK.init(RuntimeEnvironment.getApplication());
        ShadowBuild.setModel("C72");
        BarcodeDecoder.setFitted(true);
    }

    @After
    public void tearDown() {
        // Runs the activity through pause, stop and destroy after each test; this is skipped when
        // a test never showed the tab.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private void showScanTab() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ScanFragment()).commitNow();
    }

    private void pressTrigger() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, TRIGGER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, TRIGGER));
    }

    private void await(BooleanSupplier condition) {
        // Five-second deadline. Each round idles the main looper for 50 ms to run posted work and
        // sleeps 10 ms so background threads can progress.
        long until = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until)
                fail("timed out");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignore) {
            }
        }
    }

    private String result() {
        return ((TextView) activity.findViewById(R.id.tv_scan_result)).getText().toString();
    }

    @Test
    public void softwareScanFromTheScanIconFillsTheInput() {
        showScanTab();
        BarcodeDecoder.putBarcode("VIS-20417");

        // The scan icon starts a read through the soft decoder, which then fills both the result
        // label and the input.
        activity.findViewById(R.id.iv_scan).performClick();

        await(() -> result().equals("Scanned: VIS-20417"));
        assertEquals("VIS-20417", ((EditText) activity.findViewById(R.id.tv_value)).getText().toString());
    }

    @Test
    public void hardware2DScanWhenTheSoftDecoderIsMissing() {
        // With the soft decoder not fitted, the fragment must fall back to the 2D engine.
        BarcodeDecoder.setFitted(false);
        showScanTab();
        // The soft decoder is retried for 600 ms before the 2D engine is opened.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        Barcode2D.putBarcode("QR:gate-3");

        // Pressing inside the loop repeats the trigger until a read shows, rather than relying on
        // one press landing after the engine is open.
        await(() -> {
            pressTrigger();
            return result().equals("Scanned: QR:gate-3");
        });
    }

    @Test
    public void oneDScanOnTheC4000() {
        // On a C4000 from manufacturer "alps", the read is expected from the 1D reader.
        ShadowBuild.setModel("C4000");
        ShadowBuild.setManufacturer("alps");
        showScanTab();
        Barcode1D.putBarcode("6001234567890");

        await(() -> {
            pressTrigger();
            return result().equals("Scanned: 6001234567890");
        });
    }
}
