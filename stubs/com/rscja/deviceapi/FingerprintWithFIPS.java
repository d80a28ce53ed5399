/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the FIPS
 * fingerprint module. A run or a test puts a finger on the sensor (its template bytes); the module
 * keeps a store of templates, identifies or verifies the finger against it, or enrols it, and
 * answers each responseContinue() poll with: bytes 0-3 state (0 done, 48 no match, < 0 error),
 * bytes 8-11 the store index, bytes 12-15 the template length (counting these 4 bytes) followed
 * by the template data. A module set to prompt answers a poll with no finger on the sensor with the
 * "put finger" prompt (state 12) instead of waiting for one.
 */
package com.rscja.deviceapi;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FingerprintWithFIPS {

    private static final int STATE_DONE = 0;
    private static final int STATE_NO_MATCH = 48;
    private static final int STATE_TIMEOUT = -8;
    private static final int STATE_PUT_FINGER = 12;
    private static final long FINGER_WAIT_MS = 2000;

    private enum Operation { IDENTIFY, VERIFY, ENROLL }

    private static FingerprintWithFIPS instance;
    private static boolean fitted = true;
    private static byte[] finger;
    private static boolean prompting;

    private final List<byte[]> store = new ArrayList<>();
    private boolean open;
    private Operation operation = Operation.IDENTIFY;

    // Device state, set by a run or a test.

    public static synchronized void setFitted(boolean isFitted) {
        fitted = isFitted;
        if (!isFitted)
            instance = null;
    }

    /**
     * The finger now on the sensor (its template data), or null when none.
     */
    public static synchronized void placeFinger(byte[] fingerData) {
        finger = fingerData;
        FingerprintWithFIPS.class.notifyAll();
    }

    public static synchronized void setPrompting(boolean isPrompting) {
        prompting = isPrompting;
    }

    // Vendor API

    public static synchronized FingerprintWithFIPS getInstance() {
        if (!fitted)
            return null;
        if (instance == null)
            instance = new FingerprintWithFIPS();
        return instance;
    }

    public boolean init() {
        open = fitted;
        return open;
    }

    public boolean free() {
        open = false;
        return true;
    }

    /**
     * Loads a template into the store and verifies the next finger against it.
     */
    public synchronized int Verify(char[] template, int len) {
        if (!open)
            return -1;
        byte[] data = new byte[Math.min(len, template.length)];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) template[i];
        store.add(data);
        operation = Operation.VERIFY;
        return STATE_DONE;
    }

    public synchronized void deleteAllFingers() {
        store.clear();
    }

    /**
     * Identifies the next finger against the whole store.
     */
    public synchronized int verifyALL() {
        if (!open)
            return -1;
        operation = Operation.IDENTIFY;
        return STATE_DONE;
    }

    public synchronized int enroll() {
        if (!open)
            return -1;
        operation = Operation.ENROLL;
        return STATE_DONE;
    }

    public byte[] responseContinue() {
        if (promptsNow()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignore) {
            }
            return response(STATE_PUT_FINGER, 0, null);
        }
        byte[] data = waitForFinger();
        synchronized (this) {
            Operation op = operation;
            operation = Operation.IDENTIFY;
            if (!open || data == null)
                return response(STATE_TIMEOUT, 0, null);

            switch (op) {
                case ENROLL:
                    store.add(withLength(data));
                    return response(STATE_DONE, store.size() - 1, withLength(data));
                case VERIFY:
                    int last = store.size() - 1;
                    if (last >= 0 && Arrays.equals(templateData(store.get(last)), data))
                        return response(STATE_DONE, last, null);
                    return response(STATE_NO_MATCH, 0, null);
                default:
                    for (int i = 0; i < store.size(); i++) {
                        if (Arrays.equals(templateData(store.get(i)), data))
                            return response(STATE_DONE, i, null);
                    }
                    return response(STATE_NO_MATCH, 0, null);
            }
        }
    }

    private static synchronized boolean promptsNow() {
        return prompting && finger == null;
    }

    private static byte[] waitForFinger() {
        synchronized (FingerprintWithFIPS.class) {
            long until = System.currentTimeMillis() + FINGER_WAIT_MS;
            while (finger == null && System.currentTimeMillis() < until) {
                try {
                    FingerprintWithFIPS.class.wait(Math.max(1, until - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return finger;
        }
    }

    /**
     * The module's template form: a 4-byte big-endian length (counting itself) and the data.
     */
    private static byte[] withLength(byte[] data) {
        return ByteBuffer.allocate(4 + data.length).putInt(4 + data.length).put(data).array();
    }

    private static byte[] templateData(byte[] template) {
        if (template.length >= 4 && ByteBuffer.wrap(template, 0, 4).getInt() == template.length)
            return Arrays.copyOfRange(template, 4, template.length);
        return template;
    }

    private static byte[] response(int state, int id, byte[] template) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(12).putInt(state).putInt(0).putInt(id);
        out.write(header.array(), 0, 12);
        if (template != null)
            out.write(template, 0, template.length);
        else
            out.write(new byte[4], 0, 4);
        return out.toByteArray();
    }
}
