package com.galvanix.openitemsdk.ivr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Call recording service; while it runs MainActivity leaves pending recordings for it to upload.
 */
public class RecordingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
