/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the UHF
 * RFID reader. A run or a test puts tags in the field (putTagInField); an inventory reads each of
 * them into the buffer, and readTagFromBuffer() hands them out one by one (null when empty);
 * isDrained() tells a run or a test that the reader has asked for more after the last one;
 * failInventoryStarts(n) makes the next n inventory starts fail.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class RFIDWithUHFUART {

    private static RFIDWithUHFUART instance;
    private static boolean fitted = true;
    private static final List<String> field = new ArrayList<>();
    private static int failingStarts;

    private final LinkedBlockingQueue<UHFTAGInfo> buffer = new LinkedBlockingQueue<>();
    private boolean open;
    private boolean inventoryRunning;
    private volatile boolean drained;
    private int power;

    // Device state, set by a run or a test.

    public static synchronized void setFitted(boolean isFitted) {
        fitted = isFitted;
        if (!isFitted)
            instance = null;
    }

    public static void putTagInField(String epc) {
        synchronized (field) {
            field.add(epc);
        }
    }

    public static void clearField() {
        synchronized (field) {
            field.clear();
        }
    }

    public static synchronized void failInventoryStarts(int count) {
        failingStarts = count;
    }

    public static synchronized boolean isDrained() {
        return instance != null && instance.drained;
    }

    // Vendor API

    public static synchronized RFIDWithUHFUART getInstance() throws ConfigurationException {
        if (!fitted)
            throw new ConfigurationException("This device has no UHF reader.");
        if (instance == null)
            instance = new RFIDWithUHFUART();
        return instance;
    }

    public boolean setPower(int power) {
        this.power = power;
        return true;
    }

    public synchronized boolean init() {
        open = fitted;
        return open;
    }

    public synchronized boolean free() {
        stopInventory();
        open = false;
        return true;
    }

    public synchronized UHFTAGInfo inventorySingleTag() {
        if (!open)
            return null;
        synchronized (field) {
            return field.isEmpty() ? null : new UHFTAGInfo(field.get(0));
        }
    }

    public synchronized boolean startInventoryTag() {
        if (!open || failedStart())
            return false;
        inventoryRunning = true;
        drained = false;
        buffer.clear();
        synchronized (field) {
            for (String epc : field)
                buffer.add(new UHFTAGInfo(epc));
        }
        return true;
    }

    private static synchronized boolean failedStart() {
        if (failingStarts == 0)
            return false;
        failingStarts--;
        return true;
    }

    public synchronized boolean stopInventory() {
        inventoryRunning = false;
        return true;
    }

    public UHFTAGInfo readTagFromBuffer() {
        UHFTAGInfo tag = buffer.poll();
        drained = tag == null;
        return tag;
    }
}
