package com.galvanix.openitemsdk.helpers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records what background threads throw and nobody catches (on a device, each would crash the app)
 * until closed.
 */
public class BackgroundCrashes implements AutoCloseable {
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());

    public BackgroundCrashes() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
    }

    /** Gives a thread that is still unwinding time to throw, then checks that none has. */
    public void assertNone() throws InterruptedException {
        Thread.sleep(500);
        assertEquals(Collections.emptyList(), thrown);
    }

    @Override
    public void close() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }
}
