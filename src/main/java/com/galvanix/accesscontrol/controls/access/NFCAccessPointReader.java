/*
 * Handles NFC access-point tags and reports whether access was granted. onTagDiscovered opens an
 * IsoDep channel and sends a SELECT for the fixed AID. It looks the returned ID up among the
 * access tags stored in AppData. It then sends an encrypted AUTHENTICATE APDU built from that ID,
 * the point's key and two trailing response bytes. Each outcome goes to the registered callback
 * through onAccessRequest with a string resource ID, and the channel is closed afterwards.
 */
package com.galvanix.accesscontrol.controls.access;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.openitemsdk.modules.nfc.AccessPointHelper;
import com.galvanix.openitemsdk.modules.nfc.NFCAccessPoint;
import com.galvanix.openitemsdk.utils.Crashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

public class NFCAccessPointReader implements NfcAdapter.ReaderCallback {

  /**
   * Held weakly so that this reader does not keep the callback alive; results are dropped once the
   * callback is collected.
   */
  private WeakReference<AccessControlCallback> onAccessAttempt;
  private static final byte[] OK_SW = new byte[]{(byte) 0x90, (byte) 0x00};
  public static final String TAG = "AccessPointReader";
  private static final String SELECT_APDU_HEADER = "00A40400";
  private static final String AUTHENTICATE_APDU_HEADER = "00860000";
  private static final String ACCESS_CONTROL_AID = "FF000100010000";

  public NFCAccessPointReader(AccessControlCallback callback) {
    onAccessAttempt = new WeakReference<>(callback);
  }

  @Override
  public void onTagDiscovered(Tag tag) {

    Log.d(TAG, "New Tag Discovered");

    // IsoDep.get returns null for tags without ISO-DEP support, and such tags are ignored without
    // any callback.
    IsoDep isoDep = IsoDep.get(tag);

    if (isoDep != null) {
      try {
        isoDep.connect();
        Log.d(TAG, "Requesting remote AID: " + ACCESS_CONTROL_AID);

        byte[] response = isoDep.transceive(BuildSelectApdu(ACCESS_CONTROL_AID));

        // A response shorter than a two-byte status word cannot be split, so it counts as a
        // communication error.
        if (response == null || response.length < OK_SW.length) {
          onAccessRequest(false, null, R.string.nfc_communication_error);
          return;
        }

        //Partition AID and APDU response code
        byte[] codeSW = Arrays.copyOfRange(response, response.length - 2, response.length);
        byte[] header = Arrays.copyOf(response, response.length - 2);

        // The header needs at least three bytes: the ID, one skipped byte and two trailing bytes
        // that are reused below.
        if (Arrays.equals(codeSW, OK_SW) && header.length >= 3) {
          //Get "real" AID from response
          byte[] newOkSW = Arrays.copyOfRange(header, header.length - 2, header.length);
          // For a 10-byte header, bytes 0 to 6 are the ID, byte 7 is skipped, and bytes 8 and 9
          // became newOkSW.
          byte[] id = Arrays.copyOf(header, header.length - 3);

          //Convert AID to hex String
          String controlPointID = AccessPointHelper.ByteArrayToHexString(id);
          HashMap<String, NFCAccessPoint> accessPoints = AccessPointHelper.getAccessPoints(AppData.getInstance().getAccessTags());

          //Get clear data ready for encryption if we recognise the access point
          if (accessPoints.get(controlPointID) != null) {
            String key = accessPoints.get(controlPointID).getAccessPointKey();
            // The barcode reported to the callback is the access point ID and the key joined by a
            // hyphen.
            String barcode = String.format("%s-%s", accessPoints.get(controlPointID).getAccessPointID(), accessPoints.get(controlPointID).getAccessPointKey());
            // The clear text is the hex ID, then the key, then the two trailing bytes.
            // HexStringToByteArray needs the key to be hex as well.
            String clearDataString = AccessPointHelper.ByteArrayToHexString(id) + key + AccessPointHelper.ByteArrayToHexString(newOkSW);
            byte[] clearData = AccessPointHelper.HexStringToByteArray(clearDataString);
            try {
              //Transmit the encrypted data
              response = isoDep.transceive(
                  BuildAuthenticationApdu(AccessPointHelper.ByteArrayToHexString(AccessPointHelper.Encypt(AppData.getInstance().getNFCAccessPointEncryptionKey(), clearData))));

              Log.d(TAG, AccessPointHelper.ByteArrayToHexString(response));

              //Show response
              newOkSW = Arrays.copyOfRange(response, response.length - 2, response.length);
              // Only a reply ending in the OK_SW status word grants access; any other status
              // denies it.
              if (Arrays.equals(newOkSW, OK_SW)) {
                onAccessRequest(true, barcode, R.string.nfc_access_granted);
              } else
                onAccessRequest(false, barcode, R.string.nfc_access_denied);

            } catch (Exception e) {
              // This also catches a reply too short to slice, which is reported as denied together
              // with the barcode.
              Log.e(TAG, e.toString());
              onAccessRequest(false, barcode, R.string.nfc_access_denied);
              if (!(e instanceof TagLostException))
                Crashlytics.getInstance().recordException(e);
            }
          } else {
            onAccessRequest(false, null, R.string.nfc_access_denied);
          }
        } else {
          onAccessRequest(false, null, R.string.nfc_communication_error);
        }
      } catch (IOException e) {
        Log.e(TAG, "Error communicating with card : " + e.toString());
        onAccessRequest(false, null, R.string.nfc_communication_error);
        if (!(e instanceof TagLostException))
          Crashlytics.getInstance().recordException(e);
      } finally {
        try {
          // Closing in finally frees the channel whatever the outcome, and a failure to close is
          // ignored.
          isoDep.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /**
   * Builds the header, one hex length byte, then the AID. The 14-character AID gives a length of
   * 07.
   */
  public static byte[] BuildSelectApdu(String aid) {
    // Format: [CLASS | INSTRUCTION | PARAMETER 1 | PARAMETER 2 | LENGTH | DATA]
    return AccessPointHelper.HexStringToByteArray(SELECT_APDU_HEADER + String.format("%02X", aid.length() / 2) + aid);
  }

  /**
   * Same layout with the AUTHENTICATE header. The length byte is half the hex string's character
   * count, so 32 characters give 10.
   */
  public static byte[] BuildAuthenticationApdu(String apdu) {
    // Format: [CLASS | INSTRUCTION | PARAMETER 1 | PARAMETER 2 | LENGTH | DATA]
    return AccessPointHelper.HexStringToByteArray(AUTHENTICATE_APDU_HEADER + String.format("%02X", apdu.length() / 2) + apdu);
  }

  public void onAccessRequest(boolean success, String barcode, int resourceId) {
    if (onAccessAttempt.get() != null)
      onAccessAttempt.get().onAccessAttempt(success, barcode, resourceId);
  }


  public interface AccessControlCallback {
    void onAccessAttempt(boolean success, String barcode, int messageId);
  }
}
