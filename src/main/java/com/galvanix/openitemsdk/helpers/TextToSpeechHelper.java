/*
 * Two static helpers for the Android text-to-speech voice-data flow. One checks the result code of
 * a voice-data check. The other opens the system screen that installs voice data, and its result
 * comes back to the activity under requestCode.
 */
package com.galvanix.openitemsdk.helpers;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

public class TextToSpeechHelper {

    /**
     * Whether the result of a TextToSpeech.Engine.ACTION_CHECK_TTS_DATA check says voice data is
     * installed.
     */
    public static boolean isTtsCheckPassed(int resultCode) {
        return resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS;
    }

    public static void startTtsInstallIntent(Activity activity, int requestCode) {
        Intent installIntent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        activity.startActivityForResult(installIntent, requestCode);
    }
}
