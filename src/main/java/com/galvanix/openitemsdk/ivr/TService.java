package com.galvanix.openitemsdk.ivr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Voice-clearance call service that MainActivity keeps running; it stays started until stopped.
 */
public class TService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
