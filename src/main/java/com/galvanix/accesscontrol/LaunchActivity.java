/*
 * Handles the first step of enrolment. onCreate sends a user who is already registered straight to
 * MainActivity. Otherwise requestPin posts the trimmed phone number to the server's RequestOTP
 * path; on a 200 reply it records when the PIN was sent and starts VerificationActivity for a
 * result. onActivityResult opens MainActivity only when verification returned RESULT_OK and the
 * registration flag is now set.
 */
package com.galvanix.accesscontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.modules.registration.VerificationActivity;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;

import org.apache.http.conn.HttpHostConnectException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Where an unregistered user starts: asks for the phone number, has the server send a one-time
 * PIN by SMS and opens VerificationActivity to enter it. A completed enrolment opens MainActivity.
 */
public class LaunchActivity extends AppCompatActivity {

    /**
     * Identifies the VerificationActivity result in onActivityResult.
     */
    public static final int REQUEST_CODE_VERIFICATION = 701;

    private EditText etPhoneNumber;
    private Button btnRequestPin;
    private TextView tvMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so the view fields stay unset for a registered user.
        if (AppData.getInstance().getIsRegistered()) {
            openMain();
            return;
        }
        setContentView(R.layout.launch_activity);
        etPhoneNumber = findViewById(R.id.et_phone_number);
        btnRequestPin = findViewById(R.id.btn_request_pin);
        tvMessage = findViewById(R.id.tv_launch_message);
        btnRequestPin.setOnClickListener(v -> requestPin());
    }

    private void requestPin() {
        final String phoneNumber = etPhoneNumber.getText().toString().trim();
        // An empty or all-space number only shows a prompt; no request is sent.
        if (StringHelper.isNullOrEmpty(phoneNumber)) {
            tvMessage.setText(R.string.launch_enter_phone_number);
            return;
        }
        // Disabled while the request is in flight so it is not sent twice; every reply path turns
        // it back on.
        btnRequestPin.setEnabled(false);
        tvMessage.setText(R.string.launch_requesting_pin);
        Map<String, String> params = new HashMap<>();
        params.put("ContactNumber", phoneNumber);
        HttpClientHelper.volleyPOSTFormData(APIHelper.getBaseUrlWithPathString("Contacts/RequestOTP"), params, result -> {
            // The reply can arrive after the screen has closed; nothing is touched then.
            if (isFinishing()) return;
            btnRequestPin.setEnabled(true);
            if (result.Error != null) {
                // Host-lookup and connect failures mean there is no connection and get a fixed
                // message; other errors show their own text.
                if (result.Error instanceof UnknownHostException || result.Error instanceof ConnectException
                        || result.Error instanceof HttpHostConnectException) {
                    tvMessage.setText(R.string.check_internet_connection);
                } else {
                    tvMessage.setText(ExceptionHelper.extractExceptionMessage(result.Error));
                }
                return;
            }
            // A reply other than 200 shows the server's message and stays on this screen.
            if (result.getReturnCode() != 200) {
                tvMessage.setText(result.getMessage());
                return;
            }
            tvMessage.setText(result.getMessage());
            // Stored in whole seconds since the epoch, which AppData.getVerificationOTPSentSeconds
            // reads back.
            AppData.getInstance().setVerificationOTPSentSeconds(System.currentTimeMillis() / 1000);
            Intent intent = new Intent(this, VerificationActivity.class);
            intent.putExtra("PHONE_NUMBER_REGISTRATION", phoneNumber);
            intent.putExtra("SELECTED_ESTATE", AppData.getInstance().getClientName());
            startActivityForResult(intent, REQUEST_CODE_VERIFICATION);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks are needed: RESULT_OK alone does not open the main screen unless the
        // registration flag was also set.
        if (requestCode == REQUEST_CODE_VERIFICATION && resultCode == Activity.RESULT_OK
                && AppData.getInstance().getIsRegistered()) {
            openMain();
        }
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
