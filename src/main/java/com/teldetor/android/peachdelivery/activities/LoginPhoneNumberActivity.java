/*
 * Collects a ten-digit phone number, posts it to the server's validation-code endpoint in a
 * background task, and on a 200 reply stores a User holding that number and opens the
 * validation-code screen. A badly formed number is rejected on the device before any request is
 * made. A number the server refuses reveals a button that instead stores a fresh User with the
 * typed number and opens account creation. The task captures the number when it is created; its
 * result flag is written in the background step and read afterwards on the main thread.
 */
package com.teldetor.android.peachdelivery.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teldetor.android.peachdelivery.PeachDelivery;
import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.ServiceHandler;
import com.teldetor.android.peachdelivery.UrlBuilder;
import com.teldetor.android.peachdelivery.models.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginPhoneNumberActivity extends Activity
{
    private EditText phoneNumberEditText;
    private Button yesButton;
    private TextView errorMessageTextView;
    private Button createButton;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Default uncaught exception handler
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof com.teldetor.android.peachdelivery.ExceptionHandler)) {
            // The instanceof test means a handler already installed by an earlier screen is kept
            // rather than replaced by a new one.
            Thread.setDefaultUncaughtExceptionHandler(new com.teldetor.android.peachdelivery.ExceptionHandler());
        }

        setContentView(R.layout.activity_login_phone_number);
        initialize();
    }

    private void initialize()
    {
        phoneNumberEditText = (EditText) findViewById(R.id.phoneNumberEditText);
        yesButton = (Button) findViewById(R.id.yesButton);
        errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
        createButton = (Button) findViewById(R.id.createButton);

        // Pre-fills the field from the stored user, so coming back from a later screen shows the
        // number last used; with no stored user or no number the field stays empty.
        User user = PeachDelivery.getUser();
        if (user != null && user.getPhoneNumber() != null)
        {
            phoneNumberEditText.setText(user.getPhoneNumber());
        }

        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String phoneNumberStr = phoneNumberEditText.getText().toString();
                // Length is counted after trimming, so the text must be exactly ten characters
                // apart from surrounding spaces and must also pass the platform's SMS-address
                // check; for example 5551234567 passes, while 555-123-4567 has twelve characters
                // and fails the length test.
                if(phoneNumberStr.trim().length() == 10 && PhoneNumberUtils.isWellFormedSmsAddress(phoneNumberStr))
                {
                    new SendValidationCode().execute();
                }
                else
                {
                    errorMessageTextView.setText("Invalid phone number");
                    errorMessageTextView.setVisibility(View.VISIBLE);
                    // A format error hides the create button; only a rejection from the server in
                    // SendValidationCode reveals it.
                    createButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        createButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Replaces any stored user with one holding only the typed number; this path sends
                // no request and does not re-check the number's format.
                User newUser = new User();
                newUser.setPhoneNumber(phoneNumberEditText.getText().toString());
                PeachDelivery.setUser(newUser);
                Intent intent = new Intent(LoginPhoneNumberActivity.this, LoginCreateAccountActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, so views are
     * touched only in those two steps.
     */
    private class SendValidationCode extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog pDialog;
        Boolean validPhoneNumber = false;
        /**
         * Initialized when the task is constructed in the click handler, so the request uses the
         * number as it was at the tap even if the field is edited while the call is in flight.
         */
        String phoneNumber = phoneNumberEditText.getText().toString();

        @Override
        protected void onPreExecute() {
            // Showing progress dialog
            pDialog = new ProgressDialog(LoginPhoneNumberActivity.this);
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Making a request to url and getting response
            String url = UrlBuilder.getInstance().getValidationCodeUrl();
            ServiceHandler sh = new ServiceHandler();

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("phone_number", phoneNumber));

            ServiceHandler.ServiceResponse response = sh.makeServiceCall(url, ServiceHandler.POST, params);
            Integer statusCode = response.getStatusCode();

            // Only an exact 200 counts as accepted; any other status, such as 400 or 500, takes
            // the rejection branch, and the response body is never read.
            if (statusCode == 200)
            {
                validPhoneNumber = true;
            }
            else
            {
                validPhoneNumber = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (validPhoneNumber)
            {
                // A new User carrying just this number replaces the stored one before the next
                // screen reads it.
                User user = new User();
                user.setPhoneNumber(phoneNumber);
                PeachDelivery.setUser(user);
                Intent intent = new Intent(LoginPhoneNumberActivity.this, LoginValidationCodeActivity.class);
                startActivity(intent);
                errorMessageTextView.setVisibility(View.INVISIBLE);
                createButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                errorMessageTextView.setText("Invalid phone number");
                errorMessageTextView.setVisibility(View.VISIBLE);
                createButton.setVisibility(View.VISIBLE);
            }

            // Dismiss the progress dialog
            pDialog.dismiss();
            pDialog = null;
        }
    }
}
