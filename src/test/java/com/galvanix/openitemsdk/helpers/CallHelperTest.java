/*
 * Checks CallHelper's phone-number encoding and the call intents it builds, and BuildHelper's
 * WebView version check. Robolectric's package manager is used to add packages or leave them out.
 */
package com.galvanix.openitemsdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallHelperTest {

    @Test
    public void encodesNumbersAndBuildsCallIntents() {
        // The spaces are dropped and, for a number starting 27, a URL-encoded plus is put in
        // front; a number starting 0 keeps only its digits.
        assertEquals("%2B27821234567", CallHelper.encodePhoneNumber("27 82 123 4567"));
        assertEquals("0821234567", CallHelper.encodePhoneNumber("082 123 4567"));

        // intentForPhoneNumber builds ACTION_CALL with a tel: URI of the encoded number, while
        // intentDialForPhoneNumber builds ACTION_DIAL.
        Intent call = CallHelper.intentForPhoneNumber("27821234567");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:%2B27821234567", call.getDataString());
        assertEquals(Intent.ACTION_DIAL, CallHelper.intentDialForPhoneNumber("0821234567").getAction());
    }

    @Test
    public void voipFallsBackToThePhoneWithoutLinphone() {
        Context context = RuntimeEnvironment.getApplication();
        // Without the org.linphone package the result is a tel: URI; once that package is
        // installed, it is a sip: URI aimed at it.
        Intent intent = CallHelper.intentForVoipWithSimFallback(context, "27821234567");
        assertEquals("tel:%2B27821234567", intent.getDataString());

        PackageInfo linphone = new PackageInfo();
        linphone.packageName = "org.linphone";
        shadowOf(context.getPackageManager()).installPackage(linphone);
        intent = CallHelper.intentForVoipWithSimFallback(context, "27821234567");
        assertEquals("sip:%2B27821234567", intent.getDataString());
        assertEquals("org.linphone", intent.getPackage());
    }

    @Test
    public void webViewVersionsOnTheBlockListAreUnsupported() {
        Context context = RuntimeEnvironment.getApplication();
        // With no WebView package the check passes; installing it with versionName 89.0.4389.90
        // makes the check fail.
        assertTrue(BuildHelper.isWebViewVersionSupported(context));

        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "89.0.4389.90";
        shadowOf(context.getPackageManager()).installPackage(webView);
        assertEquals("89.0.4389.90", BuildHelper.getWebViewVersion(context));
        assertFalse(BuildHelper.isWebViewVersionSupported(context));
    }
}
