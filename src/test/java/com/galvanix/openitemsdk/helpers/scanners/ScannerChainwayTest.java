/*
 * Robolectric tests that drive ScannerChainway through its trigger key, an NFC intent, temperature
 * broadcasts and print calls, with the com.rscja and com.zebra device classes. Static helpers such
 * as putTagInField, placeTag, putBarcode and setPaper on those classes set what the hardware will
 * read or report. Each test sets the device model through ShadowBuild and loads tags or barcodes
 * before it opens the scanner. It then pumps the main looper until a listener sees a result. setUp
 * builds HostActivity, which serves as both context and barcode listener. tearDown powers the
 * scanner off and resets the device classes' static state, so one test's tags, output or paper
 * state cannot reach the next.
 */
package com.galvanix.openitemsdk.helpers.scanners;

import static com.galvanix.accesscontrol.ScreenText.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.ToneGenerator;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galvanix.accesscontrol.R;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.helpers.tags.DataTag;
import com.rscja.deviceapi.Printer;
import com.rscja.deviceapi.RFIDWithISO14443A;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nfccard.MifareClassicCard;

/**
 * Registering the shadow here makes every MifareClassic the scanner creates during these tests use
 * ShadowCardMifareClassic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScannerChainwayTest.ShadowCardMifareClassic.class)
public class ScannerChainwayTest {
    /** Routes the phone's Mifare Classic commands to the card held to it. */
    @Implements(MifareClassic.class)
    public static class ShadowCardMifareClassic extends ShadowBasicTagTechnology {
        /**
         * Static because Robolectric creates the shadow itself, so a test must set the card before
         * the scanner sees the tag.
         */
        static MifareClassicCard card;

        /**
         * Replaces the real constructor so nothing is read from the tag; the test's mock tag
         * carries only an empty extras Bundle.
         */
        @Implementation
        protected void __constructor__(Tag tag) {
        }

        @Implementation
        protected int sectorToBlock(int sectorIndex) {
            // Four blocks per sector, so sector 1 starts at block 4 and sector 0 at block 0.
            return sectorIndex * 4;
        }

        @Implementation
        protected boolean authenticateSectorWithKeyA(int sectorIndex, byte[] key) {
            // Whether the key opens the sector is decided by the test's card, so a wrong key fails
            // as it would on hardware.
            return card.authenticateSectorWithKeyA(sectorIndex, key);
        }

        @Implementation
        protected byte[] readBlock(int blockIndex) throws IOException {
            return card.readBlock(blockIndex);
        }
    }

    /**
     * Key code the tests send as the scan trigger; the temperature test sends 142 instead.
     */
    private static final int TRIGGER = 139;

    /**
     * Passed to ScannerChainway as both context and barcode listener; its callback ignores
     * barcodes because the tests collect results through the scanner's other listeners.
     */
    public static class HostActivity extends Activity implements ScannerEventListener.BarcodeScannedListener {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // The theme must be chosen before super.onCreate creates the window, or the scanner's
            // messages in this activity lack the app's style.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onBarcodeScanned(ScannerBaseEventArgs args) {
        }
    }

    private HostActivity activity;
    private ScannerChainway scanner;

    @Before
    public void setUp() {
        OpenItemSDK.init(RuntimeEnvironment.getApplication());
        // C72 is the default; the temperature and printer tests switch to C70 and C75 before
        // calling open().
        ShadowBuild.setModel("C72");
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Null when no test path created a scanner.
        if (scanner != null)
            scanner.powerOff();
        // All four calls reset static state that would otherwise carry into the next test; paper
        // is restored after printsTextAndJsonJobs takes it away.
        RFIDWithUHFUART.clearField();
        RFIDWithISO14443A.removeTag();
        Printer.clearPrintedOutput();
        Printer.setPaper(true);
    }

    /**
     * Each round advances the main looper clock by 50 ms, so posted and delayed work runs. The 10
     * ms real sleep lets the reader threads progress. The wall-clock limit is 10 s.
     */
    private static void await(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 10000;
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

    /**
     * Kept in the field so tearDown can power it off, even when an assertion fails midway.
     */
    private ScannerChainway open(ScannerBase.RFIDType rfidType, ScannerBase.NfcType nfcType, boolean temperature) {
        scanner = new ScannerChainway(activity, activity, false, rfidType, nfcType, null, temperature);
        return scanner;
    }

    @Test
    public void uhfInventoryReportsEachTagOnceAtTriggerRelease() throws InterruptedException {
        // The first EPC is put in the field twice, so one press sees three reads of two distinct
        // tags.
        RFIDWithUHFUART.putTagInField("E2000017221101441890ABCD");
        RFIDWithUHFUART.putTagInField("E2000017221101441890ABCE");
        RFIDWithUHFUART.putTagInField("E2000017221101441890ABCD");
        open(ScannerBase.RFIDType.UHF, ScannerBase.NfcType.NONE, false);
        List<String> read = new ArrayList<>();
        scanner.setTagReaderListeners(read::addAll, () -> fail("inventory failed"), () -> fail("critical"));
        // The trigger is pressed only after the reader reports it is ready; a press before that
        // would find no reader.
        await(() -> showsText(activity.getWindow().getDecorView(), "UHF ready."));

        readTagsInOnePress();

        await(() -> !read.isEmpty());
        // The duplicate EPC is dropped and first-seen order kept: ABCD, then ABCE.
        assertEquals(Arrays.asList("E2000017221101441890ABCD", "E2000017221101441890ABCE"), read);
    }

    /**
     * Presses the trigger and waits until the reader has taken every tag from the field. It lets
     * the main looper handle the queued reads and then releases the trigger, which makes the
     * scanner report the list.
     */
    private void readTagsInOnePress() throws InterruptedException {
        scanner.onKeyDown(TRIGGER, new KeyEvent(KeyEvent.ACTION_DOWN, TRIGGER));
        // The main looper's clock stands still here, so the 5 s auto-stop cannot end the read.
        long until = System.currentTimeMillis() + 10000;
        // Polls with Thread.sleep rather than advancing the looper, so the reader thread works
        // while the looper clock stays put.
        while (!RFIDWithUHFUART.isDrained()) {
            if (System.currentTimeMillis() > until)
                fail("the reader did not read the tags");
            Thread.sleep(10);
        }
        // Runs only what is already due, without moving the clock, so the reads posted by the
        // reader thread are handled before the release.
        ShadowLooper.idleMainLooper();
        scanner.onKeyUp(TRIGGER, new KeyEvent(KeyEvent.ACTION_UP, TRIGGER));
    }

    @Test
    public void uhfReadsAgainOnTheNextPressAfterAFailedStart() throws InterruptedException {
        RFIDWithUHFUART.putTagInField("E2000017221101441890ABCD");
        // Only the first inventory start fails; the next press must start a fresh inventory rather
        // than stay stuck.
        RFIDWithUHFUART.failInventoryStarts(1);
        open(ScannerBase.RFIDType.UHF, ScannerBase.NfcType.NONE, false);
        List<String> read = new ArrayList<>();
        List<Boolean> failures = new ArrayList<>();
        scanner.setTagReaderListeners(read::addAll, () -> failures.add(true), () -> fail("critical"));
        await(() -> showsText(activity.getWindow().getDecorView(), "UHF ready."));

        scanner.onKeyDown(TRIGGER, new KeyEvent(KeyEvent.ACTION_DOWN, TRIGGER));
        // Released at once, so the failed start reaches the failure listener, which the test
        // awaits before the second press.
        scanner.onKeyUp(TRIGGER, new KeyEvent(KeyEvent.ACTION_UP, TRIGGER));
        await(() -> !failures.isEmpty());

        readTagsInOnePress();
        await(() -> !read.isEmpty());
        assertEquals(Arrays.asList("E2000017221101441890ABCD"), read);
    }

    @Test
    public void softReaderBelowAndroid8DeliversNoEmptyRead() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces the below-Android-8 path of the soft barcode reader; the finally block restores
        // the real value so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            List<String> barcodes = new ArrayList<>();
            // This constructor takes the barcode listener directly, so decoded barcodes land in
            // the list.
            scanner = new ScannerChainway(args -> barcodes.add(args.getBarcode()), activity, true, true, ScannerBase.RFIDType.NONE, ScannerBase.NfcType.NONE, null);
            // One trigger press each: a read that ends without data, then a barcode.
            Barcode2DWithSoft.putBarcode("");
            Barcode2DWithSoft.putBarcode("VIS-0042");
            // Each press takes the next queued result in order: the empty one first, then
            // "VIS-0042". The looper is idled after each press so its callbacks run.
            for (int press = 0; press < 2; press++) {
                scanner.onKeyDown(TRIGGER, new KeyEvent(KeyEvent.ACTION_DOWN, TRIGGER));
                ShadowLooper.idleMainLooper();
            }

            // Only the real barcode arrives; the empty read produced no callback.
            assertEquals(Arrays.asList("VIS-0042"), barcodes);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void iso14443aTagIsReadWithTheTagKeyAndParsed() {
        // The key is given with the tag, so the read succeeds only if the scanner authenticates
        // with that key.
        RFIDWithISO14443A.placeTag("04A1B2C3", "S50", "FFFFFFFFFFFF");
        RFIDWithISO14443A.writeBlock(1, 0, "MEMBER-0042".getBytes(StandardCharsets.US_ASCII));
        open(ScannerBase.RFIDType.ISO14443A, ScannerBase.NfcType.NONE, false);
        List<DataTag> tags = new ArrayList<>();
        scanner.setTagScannedListener(tags::add);
        await(() -> showsText(activity.getWindow().getDecorView(), "RFID ready."));

        // No release is sent; the ISO 14443A read completes on the press alone.
        scanner.onKeyDown(TRIGGER, new KeyEvent(KeyEvent.ACTION_DOWN, TRIGGER));

        await(() -> !tags.isEmpty());
        // The ID comes back as placed, in upper case, unlike the NFC path below.
        assertEquals("04A1B2C3", tags.get(0).getId());
        assertEquals("MEMBER-0042", tags.get(0).value);
    }

    @Test
    public void mifareTagOverNfcIsReadWithTheDefaultKey() {
        // A 4-byte UID, written without a key, so only the scanner's default key can open it.
        MifareClassicCard card = new MifareClassicCard(new byte[]{0x04, 0x5A, 0x21, 0x7F});
        card.writeBlock(1, 0, "MEMBER-0077".getBytes(StandardCharsets.US_ASCII));
        ShadowCardMifareClassic.card = card;
        open(ScannerBase.RFIDType.NONE, ScannerBase.NfcType.DEFAULT, false);
        List<DataTag> tags = new ArrayList<>();
        scanner.setTagScannedListener(tags::add);

        // Tag.createMockTag is hidden API, so it is called by reflection. The arguments are the
        // card's UID, one technology with an empty extras Bundle, and service handle 0.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ReflectionHelpers.ClassParameter.from(byte[].class, card.getUid()),
                ReflectionHelpers.ClassParameter.from(int[].class, new int[]{8}),
                ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
        // The intent carries the same extras NfcAdapter delivers on discovery: the UID under
        // EXTRA_ID and the Tag under EXTRA_TAG.
        scanner.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, card.getUid()).putExtra(NfcAdapter.EXTRA_TAG, tag));

        await(() -> !tags.isEmpty());
        // Bytes 04 5A 21 7F come back as lower-case hex, "045a217f".
        assertEquals("045a217f", tags.get(0).getId());
        assertEquals("MEMBER-0077", tags.get(0).value);
    }

    @Test
    public void temperatureIsReportedFromTheSecondReadingAndFailsOutOfRange() {
        ShadowBuild.setModel("C70");
        // Model and serial are set before open(), since the scanner reads them when it is created.
        ShadowBuild.setSerial("HC700E200800063");
        open(ScannerBase.RFIDType.NONE, ScannerBase.NfcType.NONE, true);
        List<Float> readings = new ArrayList<>();
        scanner.setTemperatureListener(readings::add);

        // Key 142 starts a reading, and the scanner's broadcast carries flag 1.
        scanner.onKeyDown(142, new KeyEvent(KeyEvent.ACTION_DOWN, 142));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getIntExtra("flag", 0));
        // Three readings are broadcast, each followed by a looper idle so the receiver handles it
        // before the next.
        for (float reading : new float[]{36.4f, 36.6f, 42.0f}) {
            activity.sendBroadcast(new Intent("com.rscja.android.Temperatur").putExtra("iris", reading));
            ShadowLooper.idleMainLooper();
        }

        // The first reading, 36.4, is discarded; 36.6 is reported with a beep, and 42.0 is
        // reported but gets the NACK tone as out of range.
        assertEquals(Arrays.asList(36.6f, 42.0f), readings);
        List<Integer> tones = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones())
            tones.add(tone.type());
        assertEquals(Arrays.asList(ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_NACK), tones);
    }

    @Test
    public void printsTextAndJsonJobs() throws Exception {
        ShadowBuild.setModel("C75");
        open(ScannerBase.RFIDType.NONE, ScannerBase.NfcType.NONE, false);
        // This text is 68 characters, so it spans two 50-character chunks; the output shows the
        // chunks joined with no separator.
        String text = "Visitor pass 0042 valid until 18:00 for John Smith at the North Gate";

        scanner.printToPrinter(text);
        // Printed in 50-character chunks, then two feeds of two rows.
        await(() -> Printer.getPrintedOutput().equals(text + "\n\n\n\n"));

        // Cleared so the next comparison sees only the JSON job.
        Printer.clearPrintedOutput();
        // JsonData holds the job's steps as a JSON array in a string. Bold, set once, applies to
        // both texts ("{b}" each). The output has two newlines between the texts and ends with the
        // same four newlines as the text job.
        JSONObject job = new JSONObject().put("JsonData", "[{\"type\":\"format\",\"isBold\":true},{\"type\":\"text\",\"data\":\"PASS\"},{\"type\":\"feed\"},{\"type\":\"text\",\"data\":\"Gate 3\"}]");
        scanner.printToPrinter(job);
        await(() -> Printer.getPrintedOutput().equals("{b}PASS\n\n{b}Gate 3\n\n\n\n"));

        // With paper gone, the print does not go through, and the user gets an "Out of paper"
        // toast.
        Printer.setPaper(false);
        scanner.printToPrinter("more");
        await(() -> "Out of paper".equals(ShadowToast.getTextOfLatestToast()));
    }
}
