/*
 * Account-creation screen for the phone number of PeachDelivery's stored user. Tapping yes with a
 * non-blank email runs the CreateAccount AsyncTask, which posts phone_number and email through
 * ServiceHandler while a progress dialog blocks the screen. On success the email is stored on the
 * user; any other result, including a failed connection that leaves status 0, shows an error and
 * keeps this screen open.
 */
package com.teldetor.android.peachdelivery.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

/**
 * Creates an account for the phone number the stored user holds. A 200 reply means the server has
 * sent a validation code, so LoginValidationCodeActivity follows.
 */
public class LoginCreateAccountActivity extends Activity
{
    private TextView phoneNumberTextView;
    private EditText emailEditText;
    private Button yesButton;
    private TextView errorMessageTextView;
    /**
     * Taken from PeachDelivery when the screen is initialized; it must be non-null, or setting the
     * phone number text throws.
     */
    private User user;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Default uncaught exception handler
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof com.teldetor.android.peachdelivery.ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new com.teldetor.android.peachdelivery.ExceptionHandler());
        }

        setContentView(R.layout.activity_login_create_account);
        initialize();
    }

    private void initialize()
    {
        phoneNumberTextView = (TextView) findViewById(R.id.phoneNumberTextView);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        yesButton = (Button) findViewById(R.id.yesButton);
        errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);

        user = PeachDelivery.getUser();
        phoneNumberTextView.setText(user.getPhoneNumber());

        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The text is trimmed, so an email of only spaces counts as blank and no request
                // is sent.
                if (emailEditText.getText().toString().trim().length() == 0)
                {
                    errorMessageTextView.setText("Please enter your email");
                    errorMessageTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    new CreateAccount().execute();
                }
            }
        });
    }

    private class CreateAccount extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog pDialog;
        boolean created = false;
        /**
         * This field initializer runs when onClick builds the task on the UI thread, so the email
         * sent is the trimmed text at the moment of the tap.
         */
        String email = emailEditText.getText().toString().trim();

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(LoginCreateAccountActivity.this);
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the screen can't be used, and the request can't be sent again,
            // until onPostExecute dismisses the dialog.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            String url = UrlBuilder.getInstance().getCreateAccountUrl();
            ServiceHandler sh = new ServiceHandler();

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("phone_number", user.getPhoneNumber()));
            params.add(new BasicNameValuePair("email", email));

            // Only status 200 counts as success; any other status, or 0 when the server is
            // unreachable, leaves created false.
            created = sh.makeServiceCall(url, ServiceHandler.POST, params).getStatusCode() == 200;
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (created)
            {
                user.setEmail(email);
                // Stores the updated user back in PeachDelivery so the next screen sees the email.
                PeachDelivery.setUser(user);
                errorMessageTextView.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(LoginCreateAccountActivity.this, LoginValidationCodeActivity.class);
                // This activity is not finished, so back returns to it from the next screen.
                startActivity(intent);
            }
            else
            {
                errorMessageTextView.setText("Could not create an account for this phone number");
                errorMessageTextView.setVisibility(View.VISIBLE);
            }

            pDialog.dismiss();
            pDialog = null;
        }
    }
}
