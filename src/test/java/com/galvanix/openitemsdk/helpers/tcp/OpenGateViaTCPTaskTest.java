package com.galvanix.openitemsdk.helpers.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.BackgroundCrashes;
import com.galvanix.openitemsdk.workitemlist.WorkItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import gatecontroller.GateController;

@RunWith(RobolectricTestRunner.class)
public class OpenGateViaTCPTaskTest {
    private GateController controller;
    private NetworkInfo wifi;
    private WifiManager wifiManager;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OpenItemSDK.init(context);
        OpenItemData data = OpenItemData.getInstance();
        data.setMemberNumber("M100234");
        // The gate controller's address is a setting, here this machine.
        data.setContactByDeviceTokenResult(new JSONObject().put("LocalTriggerIpAddress", "127.0.0.1"));
        data.currentWorkItem = new WorkItem(null);
        // Site ID and pulse number joined by a dot, which yields TOSITEID|4471002 and *pulse3# in
        // the command asserted below.
        data.currentWorkItem.checkpointBarcode = "4471002.3";

        // The network info and Wi-Fi manager are passed to each task, which reads the connection
        // state and local address from them.
        wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager).setConnectionInfo(info);

        controller = new GateController("4471002", "3");
        // Started fresh for each test and stopped in tearDown, so the commands logged per test
        // start empty.
        controller.start(GateController.PORT);
    }

    @After
    public void tearDown() {
        controller.stop();
        // OpenItemData is a singleton, so the work item and its results must be cleared before the
        // next test.
        OpenItemData.getInstance().currentWorkItem = null;
    }

    /** Opens the gate, or with testArgs (controller IP, site, pulse) tests the connection. */
    private int openGate(String... testArgs) {
        List<Integer> codes = new ArrayList<>();
        OpenGateViaTCPTask task = new OpenGateViaTCPTask(codes::add, wifi, wifiManager);
        // Only the first three args are used, and the last parameter is passed as false.
        if (testArgs.length > 0)
            task.setIPAndBarcode(testArgs[0], testArgs[1], testArgs[2], false);
        task.execute();
        // The 8 s limit is wall-clock time. Each round advances the looper 50 ms, so the task's
        // result, posted to the main thread, can be delivered.
        long until = System.currentTimeMillis() + 8000;
        while (codes.isEmpty()) {
            if (System.currentTimeMillis() > until)
                fail("no result");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return codes.get(0);
    }

    @Test
    public void gateOpensWhenTheControllerPulses() throws Exception {
        assertEquals(OpenGateViaTCPTask.Success, openGate());

        assertEquals(Arrays.asList("3"), controller.pulses());
        // The sender field is 234 followed by four digits; the site and pulse come from the
        // checkpoint barcode.
        assertTrue(controller.commands().get(0).matches("LANREQFROM\\|234\\d{4}~TOSITEID\\|4471002~CMD\\|\\*pulse3#~~"));
        JSONObject result = OpenItemData.getInstance().currentWorkItem.openGateResult;
        assertEquals(200, result.getInt("ReturnCode"));
        // The reply comes in two reads and is kept once.
        String message = result.getString("Message");
        // Equal only if "ACK|" occurs at most once; the next check proves the reply is there at
        // all.
        assertEquals(message.indexOf("ACK|"), message.lastIndexOf("ACK|"));
        assertTrue(message.contains("pulsed"));
    }

    @Test
    public void gateThatDoesNotAnswerFailsAfterTwoTries() throws Exception {
        controller.setAnswering(false);

        // The silent controller makes the task fail after it has sent its command twice, as the
        // command count shows.
        assertEquals(OpenGateViaTCPTask.Fail, openGate());

        assertEquals(2, controller.commands().size());
        JSONObject info = OpenItemData.getInstance().currentWorkItem.localTriggerInfo;
        assertEquals(500, info.getInt("ReturnCode"));
        assertEquals("127.0.0.1", info.getString("controllerIP"));
        // The failure record keeps the controller's IP and the try counter as it stood at the end.
        assertTrue(info.getString("Message").contains("TryCount :1"));
    }

    @Test
    public void connectionTestFailsWhenTheControllerHangsUpWithoutAReply() throws Exception {
        controller.setHangingUp(true);

        // BackgroundCrashes collects exceptions thrown on other threads during the task, so a
        // crash on the hang-up fails the test instead of going unseen.
        try (BackgroundCrashes crashes = new BackgroundCrashes()) {
            assertEquals(OpenGateViaTCPTask.Fail, openGate("127.0.0.1", "4471002", "pulse3"));
            crashes.assertNone();
        }
        // The connection test sends one command and does not retry.
        assertEquals(1, controller.commands().size());
    }
}
