/*
 * Collects a one-time passcode in a PIN entry view and posts it, with the phone number and the
 * device's Android ID, to the enroll endpoint. A response carrying a contact GUID is copied into
 * AppData, and the activity then finishes with RESULT_OK. onCreate reads the phone number, estate
 * and an optional passcode from the launching intent, wires the text watcher and the Enter key to
 * enrollDevice, and starts a timer that shows each second how long ago the SMS was sent. onResume
 * fetches the last known location and passes it to both the SDK and the application. The enrolling
 * flag is set when enrollDevice starts and cleared when the response arrives, so the Next button,
 * the Enter key and the delayed auto-submit cannot send overlapping requests.
 */
package com.galvanix.accesscontrol.modules.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.lib.location.FusedLocationProviderClient;
import com.galvanix.accesscontrol.lib.location.LocationServices;
import com.galvanix.accesscontrol.lib.location.OnSuccessListener;
import com.galvanix.accesscontrol.lib.ui.dialog.ProgressDialog;
import com.galvanix.accesscontrol.modules.registration.utils.RegistrationHelper;
import com.galvanix.accesscontrol.modules.registration.utils.SupportHelper;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;
import com.galvanix.openitemsdk.utils.Crashlytics;
import com.wyobi.pinentryview.PinEntryView;

import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

public class VerificationActivity extends AppCompatActivity {
    private static final String TAG = "VerificationActivity";
    /**
     * Same object as this, kept so anonymous listener classes can reach the activity without
     * writing VerificationActivity.this.
     */
    private Activity _activity = this;
    private String phoneNumberRegistration;
    private Unbinder _unbinder;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * True from the start of enrollDevice until its HTTP callback runs; while it is true, further
     * calls return at once.
     */
    private boolean enrolling;

    @BindView(R.id.et_otp)
    public PinEntryView etOTP;
    @BindView(R.id.btn_action_bar_next)
    public Button btnNext;
    @BindView(R.id.tv_estate_name)
    public TextView tvEstateName;
    @BindView(R.id.button_support)
    public Button btnEmailSupport;
    @BindView(R.id.tv_version)
    public TextView tvVersion;
    @BindView(R.id.tv_sms_timer)
    public TextView tvSMSTimer;
    @BindView(R.id.tv_phone_number)
    public TextView tvPhoneNumber;
    @BindView(R.id.tv_location)
    public TextView tvLocation;

    /**
     * Accepts an insertion only when every character in source[start, end) is a digit. Returning
     * "" drops the whole insertion and returning null keeps it as typed, so pasting "12a4" inserts
     * nothing.
     */
    private InputFilter numberFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (source != null && !Character.isDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Wired to the Next button by the view binding; enrollDevice ignores the tap if a request is
     * already pending.
     */
    @OnClick(R.id.btn_action_bar_next)
    public void onClickVerify() {
        Crashlytics.getInstance().log(Log.DEBUG, TAG, "Next clicked.");
        DialogHelper.showLongToast(_activity, getResources().getString(R.string.next_pressed_string));
        enrollDevice();
    }

    /**
     * Hands the phone number and the cached client name to SupportHelper, along with a progress
     * dialog for it to show.
     */
    @OnClick(R.id.button_support)
    public void onClickSupport() {
        Crashlytics.getInstance().log(Log.DEBUG, TAG, "Email Support clicked.");
        HashMap<String, String> map = new HashMap<>();
        map.put("phoneNumber", phoneNumberRegistration);
        Crashlytics.getInstance().log(Log.DEBUG, TAG, "Client: " + AppData.getInstance().getClientName());
        map.put("clientName", AppData.getInstance().getClientName());
        SupportHelper.sendMailWithComplexName(this, map, new ProgressDialog(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_activity);
        _unbinder = ButterKnife.bind(this);

        // Next stays disabled until the text watcher sees at least one character.
        btnNext.setEnabled(false);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // A failed version lookup is only logged, and the label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionDisplay = String.format("%s: %s", getResources().getString(R.string.version), pInfo.versionName);
            tvVersion.setText(versionDisplay);
        } catch (Exception ex) {
            Log.e(TAG, "Could not set version number.", ex);
        }
        // A missing phone number becomes "", so the label, the hash and the request parameters
        // never receive null.
        phoneNumberRegistration = getIntent().getStringExtra("PHONE_NUMBER_REGISTRATION");
        if (phoneNumberRegistration == null) {
            Log.e(TAG, "No phone number sent from registration.");
            phoneNumberRegistration = "";
        }
        String selectedEstate = getIntent().getStringExtra("SELECTED_ESTATE");
        // Prefilled passcode; it is applied at the end of onCreate, after the watcher is attached,
        // so a five-character value also triggers the auto-submit.
        String otp = getIntent().getStringExtra("EXTRA_OTP");
        if (otp == null) {
            otp = "";
        }
        etOTP.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() > 0) {
                    btnNext.setEnabled(true);
                    // A complete OTP is submitted automatically after a short delay
                    if (s.length() == 5) {
                        etOTP.clearFocus();
                        // Handler() binds to the looper of the current thread, which is the main
                        // thread here. After 500 ms enrollDevice reads whatever the field holds at
                        // that moment.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enrollDevice();
                            }
                        }, 500);
                    }
                } else {
                    btnNext.setEnabled(false);
                }
            }
        });

        // Reacts only to ACTION_DOWN, so one Enter press submits once rather than on both down and
        // up; returning true consumes the key.
        etOTP.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                            DialogHelper.showLongToast(_activity, getResources().getString(R.string.next_pressed_string));
                            enrollDevice();
                            return true;
                    }
                }
                return false;
            }
        });

        if (!StringHelper.isNullOrEmpty(otp)) {
            etOTP.setText(otp);
        }
        // Starts the elapsed-time loop after 1 ms; from then on the runnable reposts itself.
        otpSentHandler.postDelayed(otpSentRunnable,1);

        tvPhoneNumber.setText(phoneNumberRegistration);

        if (!StringHelper.isNullOrEmpty(selectedEstate)) {
            tvEstateName.setText(selectedEstate);
            tvEstateName.setVisibility(View.VISIBLE);
        }
    }

    Handler otpSentHandler = new Handler();
    /**
     * Elapsed time is the current epoch seconds minus the stored sent time, clamped to 0 if the
     * stored time lies in the future. For example, 135 s gives 2 minutes and 15 seconds, which are
     * formatted into sentago_string. It reposts itself every 1000 ms through tvSMSTimer, so the
     * loop stops once unbind has set that field to null.
     */
    Runnable otpSentRunnable = new Runnable() {
        @Override
        public void run()
        {
            long otpSentTime = AppData.getInstance().getVerificationOTPSentSeconds();
            long otpSentAgoTime = (System.currentTimeMillis() / 1000) - otpSentTime;
            if (otpSentAgoTime < 0) {
                otpSentAgoTime = 0;
            }

            long sentMinutes = otpSentAgoTime / 60;
            long sentSeconds = otpSentAgoTime % 60;

            if(tvSMSTimer != null) {
                tvSMSTimer.setText(String.format(getResources().getString(R.string.sentago_string), sentMinutes, sentSeconds));
                tvSMSTimer.postDelayed(this,1000);
            }
        }
    };

    /**
     * Exceptions here are only logged, so a location failure never blocks the screen.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            Crashlytics.getInstance().log(Log.INFO, TAG, "Setting screen name: " + TAG);

            if(fusedLocationClient != null) {
                fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A located fix goes to both the SDK and the application and is shown as
                        // "lat, lon". A null fix, such as when no location is known yet, shows the
                        // view that asks the user to enable location instead.
                        if (location != null) {
                            OpenItemSDK.setLocation(location);
                            AccessControlApplication.setLocation(location);
                            Crashlytics.getInstance().log(Log.DEBUG, TAG, "Received location update > lat: " + location.getLatitude() + " lon:" + location.getLongitude() + " accuracy: " + location.getAccuracy());
                            runOnUiThread(() -> {
                                RegistrationHelper.setLocationText(VerificationActivity.this, tvLocation, location.getLatitude() + ", " + location.getLongitude());
                            });
                        } else {
                            RegistrationHelper.setEnableLocationView(VerificationActivity.this, tvLocation);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Logger.e(TAG, "Error in Resume", ex);
        }
    }

    /**
     * The cached client name is cleared after the default back handling, so a return to
     * registration starts without it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Clear cached entered client name.
        AppData.getInstance().setClientName("");
    }

    /**
     * Builds the registration hash from the nine digits that getDigits9 takes from the phone
     * number, and stores it before the request is sent. An empty passcode field is sent as "". The
     * request carries three form fields: the passcode, the contact number and the Android ID as
     * the device token.
     */
    public void enrollDevice() {
        // One request at a time: Next or Enter within the delay after the fifth digit sends none.
        if (enrolling) return;
        enrolling = true;
        OpenItemData.getInstance().setIsInBackground(false);
        String verificationHash = AccessControlApplication.generateRegistrationHash(OpenItemData.getDigits9(phoneNumberRegistration));
        AppData.getInstance().setRegistrationHash(verificationHash);
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(getResources().getString(R.string.verify_otp));
        progress.setMessage(getResources().getString(R.string.verify_otp));
        progress.show();
        String url = APIHelper.getBaseUrlWithPathString("/Contacts/Enroll");
        String otpEntry = "";

        if(etOTP != null &&
            !StringHelper.isNullOrEmpty(etOTP.getText())) {
            otpEntry = etOTP.getText().toString();
        }

        Map<String, String> params = new HashMap<>();
        params.put("otp", otpEntry);
        params.put("ContactNumber", phoneNumberRegistration);
        params.put("DeviceToken",
                Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID));

        // The flag is reset first, so every outcome, including the early returns below, allows
        // another attempt.
        HttpClientHelper.volleyPOSTFormData(url, params,(HttpResponseResult result) -> {
            enrolling = false;
            try {
                OpenItemData.getInstance().setIsInBackground(false);
                if (progress.isShowing()) { progress.dismiss(); }

                // Failures are sorted three ways: host lookup or connection errors show the
                // check-connection dialog; a response with no error but no JSON object is wrapped
                // as an exception carrying its raw text; any other error is passed on unchanged.
                if(result.Error != null || result.JSONObjectResult == null) {
                    if (result.Error instanceof UnknownHostException ||
                            result.Error instanceof HttpHostConnectException) {
                        DialogHelper.showAlertDialog(_activity, getResources().getString(R.string.error), getResources().getString(R.string.check_internet_connection));
                    } else if(result.Error == null) {
                        ExceptionHelper.handleException(_activity, new Exception(result.StringResult));
                    } else {
                        ExceptionHelper.handleException(_activity, result.Error);
                    }
                    return;
                }

                JSONObject jsonObject = result.JSONObjectResult;
                // A missing ContactGuid means no enrollment was made, and ReturnCode picks the
                // reaction. A missing ReturnCode makes getInt throw, and the outer catch handles
                // it.
                UUID guid = JSONHelper.getUUID(jsonObject, "ContactGuid");
                if(guid == null) {
                    int returnCode = jsonObject.getInt("ReturnCode");
                    String message = JSONHelper.getString(jsonObject, "Message");
                    // 200 shows the server message in a dialog titled with the OK text and leaves
                    // the entered passcode in place.
                    if(returnCode == 200) {
                        DialogHelper.showAlertDialog(_activity, getResources()
                                .getString(R.string.btnOkText), message);
                        return;
                    } else if (returnCode == 702) {
                        Crashlytics.getInstance().log(Log.DEBUG, TAG, "Enrolment > " + returnCode + ": " + message);
                        Crashlytics.getInstance().recordException(new Exception("Enrolment > " + returnCode + ": " + message));

                        AlertDialog.Builder emailSupportDialog = new AlertDialog.Builder(_activity);
                        emailSupportDialog.setTitle(getResources().getString(R.string.error));
                        emailSupportDialog.setMessage(message);
                        emailSupportDialog.setPositiveButton(getResources().getString(R.string.email_support_heading), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // For example, the subject reads "<app name> -
                                // <registration_request>- <message>".
                                String subject = String.format("%s - " + getResources().getString(R.string.registration_request) + "- %s",
                                        getResources().getString(R.string.app_name),
                                        message);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("phoneNumber", phoneNumberRegistration);
                                map.put("clientName", AppData.getInstance().getClientName());
                                map.put("subject", subject);
                                SupportHelper.sendSupportEmailWithContext(_activity, map);
                            }
                        });
                        emailSupportDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ignored) {}
                            }
                        });

                        emailSupportDialog.show();
                        return;
                    } else {
                        // Any other code shows the message, clears the PIN field so the user can
                        // retype it, and records the failure.
                        DialogHelper.showAlertDialog(_activity, getResources()
                                .getString(R.string.error), message);
                        etOTP.clearText();
                        Crashlytics.getInstance().log(Log.DEBUG, TAG, "Enrolment > " + returnCode + ": " + message);
                        Crashlytics.getInstance().recordException(new Exception("Enrolment > " + returnCode + ": " + message));
                        return;
                    }
                }

                // The first missing key throws and skips the setters after it, including
                // setIsRegistered if it has not yet run. The error is only logged, and the
                // activity still finishes with RESULT_OK below.
                try {
                    AppData.getInstance().setMemberNumber(phoneNumberRegistration);
                    AppData.getInstance().setContactDetails(jsonObject);
                    // Joins the two values with a space, so "A1" and "B" become "A1 B".
                    AppData.getInstance().setCustomerID(MessageFormat.format("{0} {1}",
                            jsonObject.getString("CustomerID"),
                            jsonObject.getString("PrincipalName")));
                    // CustomerIDOnly is written only when nothing is stored yet, while
                    // CustomerIDDefault below is overwritten on every enrollment.
                    if (StringHelper.isNullOrEmpty(AppData.getInstance().getCustomerIDOnly())) {
                        AppData.getInstance().setCustomerIDOnly(jsonObject.getString("CustomerID"));
                    }
                    AppData.getInstance().setCustomerIDDefault(jsonObject.getString("CustomerID"));
                    AppData.getInstance().setMemberName(jsonObject.getString("ContactName"));
                    AppData.getInstance().setCustomerAddress(jsonObject.getString("CustomerAddress"));
                    AppData.getInstance().setIsRegistered(true);
                    AppData.getInstance().setMemberLocation(jsonObject.getString("Location"));
                    AppData.getInstance().setPrincipalPanicNr(jsonObject.getString("PrincipalTelNo"));
                    AppData.getInstance().setClientConfigKey(jsonObject.getString("ClientConfigKey"));
                    AppData.getInstance().setPossibleNotificationTags(jsonObject.getString("PossibleNotificationTags"));
                    AppData.getInstance().setUserNotificationTags(jsonObject.getString("Tags"));
                } catch (Exception e1) {
                    Log.e(TAG, "There was an error loading user details after registration.", e1);
                }
                try {
                    AccessControlApplication.setCrashlyticsUserKeys(this);

                    // setResult must come before finish so the caller receives RESULT_OK, with an
                    // empty intent.
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } catch (Exception e) {
                    ExceptionHelper.handleException(_activity, e);
                }
            } catch (Exception error) {
                ExceptionHelper.handleException(_activity, error);
            }
        });
    }

    /**
     * Unbinding nulls the view fields, which ends the elapsed-time loop at its next run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_unbinder != null) {
            _unbinder.unbind();
        }
    }
}
