/*
 * Tests the fingerprint scanners that ScannerHelper.detectScanner picks, by setting the Build
 * model and steering FingerprintWithFIPS and FingerprintWithMorpho through their static setters
 * and placeFinger. Each test opens a scanner, attaches an Events listener, starts an enrol, scan
 * or match, and awaits the event while idling the main looper. setUp resets fitted state,
 * prompting and the Morpho descriptor, and lifts both fingers. tearDown lifts the fingers again.
 */
package com.galvanix.openitemsdk.helpers.fingerprints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvanix.openitemsdk.helpers.BackgroundCrashes;
import com.galvanix.openitemsdk.helpers.scanners.ScannerBase;
import com.rscja.deviceapi.FingerprintWithFIPS;
import com.rscja.deviceapi.FingerprintWithMorpho;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChainwayFingerprintScannerTest {
    /**
     * Byte arrays used as the finger data placed on a module and as template contents.
     */
    private static final byte[] ALICE = {1, 2, 3, 4, 5, 6};
    private static final byte[] BOB = {9, 8, 7, 6};

    /** Scanner events, in order. */
    static class Events implements FingerprintScannerEventListener.FingerprintScannedListener {
        /**
         * The two lists run in parallel: index i of types and of templates come from the same
         * event.
         */
        final List<FingerEventType> types = new ArrayList<>();
        final List<FingerprintTemplate> templates = new ArrayList<>();

        @Override
        public void onFingerprintMessage(String message) {
        }

        @Override
        public void onFingerprintScanned(FingerEventType eventType, FingerprintTemplate template) {
            types.add(eventType);
            templates.add(template);
        }

        /**
         * Polls for up to 5 seconds, idling the main looper each round. It removes and returns the
         * first event of the type, so a later await for the same type needs a new event. The
         * returned template may be null, as INVALID_FINGER carries none. If nothing arrives, it
         * fails and lists the types seen.
         */
        FingerprintTemplate await(FingerEventType type) {
            long until = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < until) {
                ShadowLooper.idleMainLooper();
                int i = types.indexOf(type);
                if (i >= 0) {
                    types.remove(i);
                    return templates.remove(i);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignore) {
                }
            }
            fail("no " + type + " event, got " + types);
            return null;
        }
    }

    @Before
    public void setUp() {
        // With this model and FIPS fitted, detectScanner gives ChainwayFIPSScanner unless a Morpho
        // descriptor is set, as each open call asserts.
        ShadowBuild.setModel("C72");
        // A new module each test, with an empty store.
        FingerprintWithFIPS.setFitted(false);
        FingerprintWithFIPS.setFitted(true);
        // Only the stop test turns prompting on, to keep a scan waiting for a finger.
        FingerprintWithFIPS.setPrompting(false);
        FingerprintWithFIPS.placeFinger(null);
        FingerprintWithMorpho.setMorphoDescriptor("");
        FingerprintWithMorpho.placeFinger(null);
    }

    @After
    public void tearDown() {
        // Lifting both fingers keeps a placed finger from carrying into the next test.
        FingerprintWithFIPS.placeFinger(null);
        FingerprintWithMorpho.placeFinger(null);
    }

    private static IFingerprintScanner open(Class<?> type, Events events) throws Exception {
        // Detection runs with a null first argument and the DEFAULT type; the concrete class and a
        // successful initScanner are asserted before the listener is attached.
        IFingerprintScanner scanner = ScannerHelper.detectScanner(null, ScannerBase.FingerprintType.DEFAULT);
        assertTrue(type.isInstance(scanner));
        assertTrue(scanner.initScanner(null));
        scanner.setFingerEventListener(events);
        return scanner;
    }

    @Test
    public void fipsEnrolsScansAndMatches() throws Exception {
        Events events = new Events();
        IFingerprintScanner scanner = open(ChainwayFIPSScanner.class, events);

        FingerprintWithFIPS.placeFinger(ALICE);
        // Although ISO_19794_2 is requested, the FIPS scanner yields a Morpho_CFV template.
        scanner.enrollFingerprint("alice", FingerTemplateType.ISO_19794_2);
        FingerprintTemplate enrolled = events.await(FingerEventType.FINGER_ENROLLED);
        assertEquals("alice", enrolled.getID());
        assertEquals(FingerTemplateType.Morpho_CFV, enrolled.getFingerTemplateType());

        // Adding the enrolled template lets scanFingerprint validate the same placed finger
        // against it.
        scanner.addFingerprint(enrolled);
        scanner.scanFingerprint();
        assertEquals("alice", events.await(FingerEventType.FINGER_VALIDATED).getID());

        // BOB's template is built by hand as Morpho_CFV; scanMatchFingerprint with an empty int
        // array must then identify the finger now placed.
        scanner.addFingerprint(new FingerprintTemplate("bob", BOB, FingerType.UNKNOWN_FINGER, FingerTemplateType.Morpho_CFV));
        FingerprintWithFIPS.placeFinger(BOB);
        scanner.scanMatchFingerprint(new int[0]);
        assertEquals("bob", events.await(FingerEventType.FINGER_VALIDATED).getID());
    }

    @Test
    public void morphoEnrolsScansAndMatchesAndRejectsOtherTemplateTypes() throws Exception {
        FingerprintWithMorpho.setMorphoDescriptor("MSO CBM-E3");
        Events events = new Events();
        IFingerprintScanner scanner = open(ChainwayMorphoScanner.class, events);

        FingerprintWithMorpho.placeFinger(ALICE);
        // The Morpho scanner returns the placed bytes as template data and keeps the template
        // under its ID, where getFingerprint finds it.
        scanner.enrollFingerprint("alice", FingerTemplateType.Morpho_PkCompV2);
        FingerprintTemplate enrolled = events.await(FingerEventType.FINGER_ENROLLED);
        assertArrayEquals(ALICE, enrolled.getFingerData());
        assertEquals("alice", enrolled.getID());
        assertEquals("alice", scanner.getFingerprint("alice").getID());
        assertArrayEquals(ALICE, scanner.getFingerprint("alice").getFingerData());

        scanner.scanFingerprint();
        // On Morpho, scanFingerprint reports FINGER_SCANNED with a Morpho_PkCompV2 template rather
        // than a validation.
        assertEquals(FingerTemplateType.Morpho_PkCompV2, events.await(FingerEventType.FINGER_SCANNED).getFingerTemplateType());

        scanner.scanMatchFingerprint(new int[0]);
        assertArrayEquals(ALICE, events.await(FingerEventType.FINGER_VALIDATED).getFingerData());

        FingerprintWithMorpho.placeFinger(BOB);
        // Checking BOB's finger against alice's template gives INVALID_FINGER with a null
        // template.
        scanner.scanAuthFingerprint(new int[0], scanner.getFingerprint("alice"));
        assertNull(events.await(FingerEventType.INVALID_FINGER));

        // A template of any other type must make scanAuthFingerprint throw; any Exception passes.
        try {
            scanner.scanAuthFingerprint(new int[0], new FingerprintTemplate("x", BOB, FingerType.UNKNOWN_FINGER, FingerTemplateType.ISO_19794_2));
            fail("only Morpho_PkCompV2 templates can be verified");
        } catch (Exception expected) {
        }
    }

    @Test
    public void eachScannerReportsTheTemplateOfTheFingerAmongSeveral() throws Exception {
        Events events = new Events();
        IFingerprintScanner fips = open(ChainwayFIPSScanner.class, events);
        // Both fingers are enrolled and added, so placing ALICE must validate as alice and not as
        // bob.
        for (byte[] finger : new byte[][]{ALICE, BOB}) {
            FingerprintWithFIPS.placeFinger(finger);
            fips.enrollFingerprint(finger == ALICE ? "alice" : "bob", FingerTemplateType.ISO_19794_2);
            fips.addFingerprint(events.await(FingerEventType.FINGER_ENROLLED));
        }
        FingerprintWithFIPS.placeFinger(ALICE);
        fips.scanFingerprint();
        assertEquals("alice", events.await(FingerEventType.FINGER_VALIDATED).getID());

        // The same listener is reused, since await removed each event it returned.
        FingerprintWithMorpho.setMorphoDescriptor("MSO CBM-E3");
        IFingerprintScanner morpho = open(ChainwayMorphoScanner.class, events);
        // These Morpho templates are built directly from the finger bytes, without enrolment.
        for (byte[] finger : new byte[][]{ALICE, BOB})
            morpho.addFingerprint(new FingerprintTemplate(finger == ALICE ? "alice" : "bob", finger, FingerType.UNKNOWN_FINGER, FingerTemplateType.Morpho_PkCompV2));
        FingerprintWithMorpho.placeFinger(ALICE);
        morpho.scanMatchFingerprint(new int[0]);
        assertEquals("alice", events.await(FingerEventType.FINGER_VALIDATED).getID());
    }

    @Test
    public void fipsStopEndsAScanThatIsStillPolling() throws Exception {
        // The uncaught-exception handler is replaced for the block, so a throw on the scan thread
        // after stopScanner shows up in assertNone.
        try (BackgroundCrashes crashes = new BackgroundCrashes()) {
            // No finger yet: the module keeps prompting for one.
            FingerprintWithFIPS.setPrompting(true);
            IFingerprintScanner scanner = open(ChainwayFIPSScanner.class, new Events());
            scanner.scanFingerprint();
            // The 200 ms pause lets the scan start polling before it is stopped.
            Thread.sleep(200);

            scanner.stopScanner();
            // assertNone waits 500 ms before it checks, giving the stopped thread time to throw.
            crashes.assertNone();
        }
    }
}
