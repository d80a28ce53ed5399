/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the built-in
 * thermal printer. What it prints is kept as text (images as "[image WxH]"), and its paper state
 * and status are what a run or a test sets; status changes reach the callback on the main thread.
 */
package com.rscja.deviceapi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.rscja.deviceapi.exception.ConfigurationException;

/**
 * Records print jobs as text instead of driving hardware: nothing is recorded before init, and
 * without paper each print or feed is dropped and PAPERFINISH is reported. Character style shows
 * as letters in braces before non-empty text. Spacing, margins, gray level and speed are stored
 * but never affect the output, and clearCache does nothing. Status reaches the callback only once
 * it is enabled.
 */
public class Printer {

    public interface PrinterStatusCallBack {
        void message(PrinterStatus status);
    }

    public enum PrinterStatus {
        NORMAL,
        OVERHEATING,
        OVERPRESSURE,
        PAPERFINISH,
        SLICINGERROR,
        LACKOFPAPER,
        PAPERSTUCK,
        CANCELPAPER,
        UNLEISURED,
        LEISURE,
        PRESSUREAXISOPEN
    }

    private static Printer instance;
    private static boolean fitted = true;
    private static boolean hasPaper = true;
    private static final StringBuilder output = new StringBuilder();

    private PrinterStatusCallBack callBack;
    private boolean callBackEnabled;
    private boolean initialised;
    private int rowSpacing, leftMargin, rightMargin, grayLevel, speed;
    private String style = "";

    // Device state, set by a run or a test.

    public static synchronized void setFitted(boolean isFitted) {
        fitted = isFitted;
        if (!isFitted)
            instance = null;
    }

    public static synchronized void setPaper(boolean paper) {
        hasPaper = paper;
    }

    public static String getPrintedOutput() {
        synchronized (output) {
            return output.toString();
        }
    }

    public static void clearPrintedOutput() {
        synchronized (output) {
            output.setLength(0);
        }
    }

    // Vendor API

    public static synchronized Printer getInstance() throws ConfigurationException {
        if (!fitted)
            throw new ConfigurationException("This device has no printer.");
        if (instance == null)
            instance = new Printer();
        return instance;
    }

    public void setPrinterStatusCallBack(PrinterStatusCallBack callBack) {
        this.callBack = callBack;
    }

    public void setPrinterStatusCallBackEnable(boolean enable) {
        this.callBackEnabled = enable;
    }

    public void init(int type) {
        initialised = true;
        report(hasPaper ? PrinterStatus.NORMAL : PrinterStatus.PAPERFINISH);
    }

    public void free() {
        initialised = false;
    }

    public void clearCache() {
    }

    public void setPrintRowSpacing(int rowSpacing) {
        this.rowSpacing = rowSpacing;
    }

    public void setPrintLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setPrintRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    public void setPrintGrayLevel(int grayLevel) {
        this.grayLevel = grayLevel;
    }

    public void setPrintSpeed(int speed) {
        this.speed = speed;
    }

    public void setPrintCharacterStyle(boolean italic, boolean frame, boolean bold, boolean doubleWidth, boolean doubleHigh, boolean white, boolean underline) {
        StringBuilder sb = new StringBuilder();
        if (italic) sb.append("i");
        if (frame) sb.append("f");
        if (bold) sb.append("b");
        if (doubleWidth) sb.append("w");
        if (doubleHigh) sb.append("h");
        if (white) sb.append("r");
        if (underline) sb.append("u");
        style = sb.toString();
    }

    public void setFeedRow(int rows) {
        if (!canPrint())
            return;
        synchronized (output) {
            for (int i = 0; i < rows; i++)
                output.append('\n');
        }
    }

    public void print(String text) {
        if (!canPrint())
            return;
        synchronized (output) {
            if (!style.isEmpty() && !text.isEmpty())
                output.append('{').append(style).append('}');
            output.append(text);
        }
        report(PrinterStatus.NORMAL);
    }

    public void print(Bitmap bitmap, int width) {
        if (!canPrint() || bitmap == null)
            return;
        synchronized (output) {
            output.append("[image ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append("]\n");
        }
        report(PrinterStatus.NORMAL);
    }

    private boolean canPrint() {
        if (!initialised)
            return false;
        if (!hasPaper) {
            report(PrinterStatus.PAPERFINISH);
            return false;
        }
        return true;
    }

    private void report(PrinterStatus status) {
        final PrinterStatusCallBack target = callBack;
        if (callBackEnabled && target != null)
            new Handler(Looper.getMainLooper()).post(() -> target.message(status));
    }
}
