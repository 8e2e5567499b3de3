/*
 * Signs a restaurant user in with a phone number and a validation code, then routes them by how
 * many restaurants the server returns. A tap checks the number's format and that a code was typed,
 * then Login posts both to the login URL. A 200 reply is parsed into the screen's User, which is
 * stored in PeachDelivery when the reply lists restaurant entries. After every attempt the
 * environment, phone number and code are written to the PeachRestaurantSP preferences. A valid
 * restaurant user then goes to the pending-approval screen, LoginActivity or restaurant selection
 * for zero, one or several restaurants.
 */
package com.teldetor.android.peachdelivery.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.teldetor.android.peachdelivery.models.Restaurant;
import com.teldetor.android.peachdelivery.models.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginValidationCodeActivity extends Activity
{
    private EditText phoneNumberEditText;
    private EditText validationCodeEditText;
    private Button yesButton;
    private TextView errorMessageTextView;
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

        setContentView(R.layout.activity_login_validation_code);
        initialize();

        // The launcher hands on the validation code saved for this server: log in with it at once
        if (savedInstanceState == null && getIntent().hasExtra("validationCode"))
        {
            validationCodeEditText.setText(getIntent().getStringExtra("validationCode"));
            yesButton.performClick();
        }
    }

    private void initialize()
    {
        phoneNumberEditText = (EditText) findViewById(R.id.phoneNumberEditText);
        validationCodeEditText = (EditText) findViewById(R.id.validationCodeEditText);
        yesButton = (Button) findViewById(R.id.yesButton);
        errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);

        // This field is shared with the Login task: when no user is stored, the task creates one
        // here, and onPostExecute reads whatever the field holds.
        user = PeachDelivery.getUser();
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
                // Same trimmed ten-character length and SMS-address test as the phone-number
                // screen; the code is checked only for being non-empty.
                if(phoneNumberStr.trim().length() == 10 && PhoneNumberUtils.isWellFormedSmsAddress(phoneNumberStr))
                {
                    if (validationCodeEditText.getText().toString().length() == 0)
                    {
                        errorMessageTextView.setText("Invalid validation code");
                        errorMessageTextView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        new Login().execute();
                    }
                }
                else
                {
                    errorMessageTextView.setText("Invalid phone number");
                    errorMessageTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private class Login extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog pDialog;
        boolean validLogin = false;
        boolean isRestaurant = false;
        /**
         * Both values are read when the task is constructed on the main thread, so edits made
         * during the request are ignored.
         */
        String phoneNumber = phoneNumberEditText.getText().toString();
        String validationCode = validationCodeEditText.getText().toString();

        @Override
        protected void onPreExecute() {
            // Showing progress dialog
            pDialog = new ProgressDialog(LoginValidationCodeActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Making a request to url and getting response
            String url = UrlBuilder.getInstance().getLoginUrl();
            ServiceHandler sh = new ServiceHandler();

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("identification", phoneNumber));
            params.add(new BasicNameValuePair("validation_code", validationCode));
            // The parse below expects the reply to hold a restaurant_users array and an email.
            params.add(new BasicNameValuePair("serializer", "restaurant_user"));

            ServiceHandler.ServiceResponse response = sh.makeServiceCall(url, ServiceHandler.POST, params);
            String jsonStr = response.getJsonStr();
            Integer statusCode = response.getStatusCode();

            if (statusCode == 200)
            {
                // validLogin is set before parsing, so a 200 with an unreadable body still counts
                // as a valid login. isRestaurant stays false unless the whole reply was read and
                // its restaurant_users array was non-empty.
                this.validLogin = true;
                // Read the user info from the response
                try
                {
                    JSONObject userJson = new JSONObject(jsonStr);

                    // getJSONArray throws when the key is missing, which lands in the catch below
                    // and leaves isRestaurant false.
                    JSONArray restaurantUsers = userJson.getJSONArray("restaurant_users");

                    if (restaurantUsers.length() == 0)
                    {
                        this.isRestaurant = false;
                    }
                    else
                    {
                        isRestaurant = true;

                        // An already stored user is updated in place rather than replaced, so
                        // fields not set here keep their earlier values.
                        if (user == null)
                        {
                            user = new User();
                        }

                        user.setPhoneNumber(phoneNumber);
                        user.setEmail(userJson.getString("email"));
                        user.setValidationCode(validationCode);
                        // delivery_service_id is optional, while email is required and its absence
                        // aborts the parse into the catch.
                        if (userJson.has("delivery_service_id")) user.setDeliveryServiceId(userJson.getInt("delivery_service_id"));

                        // Retrieve the restaurants this user is assigned to.
                        List<Restaurant> restaurants = new ArrayList<Restaurant>();
                        Restaurant restaurant;
                        JSONObject restaurantJson = null;
                        // Each kept entry needs id, uuid, name, latitude, longitude and address on
                        // its restaurant, plus restaurant_management_status on the entry itself;
                        // any one missing throws out of the whole loop.
                        for (int i = 0; i < restaurantUsers.length(); ++i)
                        {
                            JSONObject ru = restaurantUsers.getJSONObject(i);

                            // getJSONObject throws when the restaurant entry is missing; such entries are skipped.
                            try {
                                restaurantJson = ru.getJSONObject("restaurant");
                            } catch(Exception e) {
                                restaurantJson = null;
                            }
                            if (restaurantJson != null)
                            {
                                restaurant = new Restaurant();
                                restaurant.setId(restaurantJson.getInt("id"));
                                restaurant.setUuid(restaurantJson.getString("uuid"));
                                restaurant.setName(restaurantJson.getString("name"));
                                restaurant.setLatitude(restaurantJson.getString("latitude"));
                                restaurant.setLongitude(restaurantJson.getString("longitude"));
                                restaurant.setAddress(restaurantJson.getString("address"));

                                // Overwritten on each pass, so after the loop the user's uuid and
                                // restaurant id come from the last entry that had a restaurant;
                                // for entries A then B they hold B's values.
                                user.setUuid(restaurantJson.getString("uuid"));
                                user.setRestaurantId(restaurantJson.getString("id"));

                                restaurant.setUserIsManager(ru.getBoolean("restaurant_management_status"));
                                restaurants.add(restaurant);
                            }
                        }
                        // Entries without a restaurant are dropped, so this list can be empty
                        // while isRestaurant is true; onPostExecute sends that case to the
                        // pending-approval screen.
                        user.setRestaurants(restaurants);

                        // If there is only one restaurant here, then it is the logged in restaurant.
                        if (restaurants.size() == 1)
                        {
                            user.setLoggedInRestaurantId(restaurants.get(0).getId());
                        }

                        // Save the user
                        PeachDelivery.setUser(user);
                    }
                }
                catch(Exception e)
                {
                    // Reached on any parse failure, including one after user fields were already
                    // written; validLogin stays true, so the user sees the
                    // not-tied-to-a-restaurant message.
                    this.isRestaurant = false;
                }

            }
            else
            {
                this.validLogin = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Dismiss the progress dialog
            pDialog.dismiss();
            // Dismissed first so the blocking dialog is gone whichever branch follows.
            pDialog = null;

            // These values are written on every outcome, before validLogin is checked. Phone and
            // code come from the user object, which holds this attempt's values only if parsing got
            // that far; with no user, this attempt's number and no code are saved.
            SharedPreferences sp = getSharedPreferences("PeachRestaurantSP", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("env", PeachDelivery.getEnv().toString());
            editor.putString("phoneNumber", user != null ? user.getPhoneNumber() : phoneNumber);
            editor.putString("validationCode", user != null ? user.getValidationCode() : null);
            // commit writes synchronously and waits for the result, here on the main thread.
            editor.commit();


            // Checked in this order: a non-200 status shows Invalid login, and a 200 without a
            // readable, non-empty restaurant_users array shows the not-tied message.
            if (!validLogin)
            {
                errorMessageTextView.setText("Invalid login");
                errorMessageTextView.setVisibility(View.VISIBLE);
            }
            else if (!isRestaurant)
            {
                errorMessageTextView.setText("Your phone number is not tied to a restaurant. Contact your manager or customer service if you believe this is an error.");
                errorMessageTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                errorMessageTextView.setVisibility(View.INVISIBLE);
                user.setStatus(User.UserStatus.LOGGED_IN);

                // A user with no restaurants is awaiting approval by a restaurant.
                if (user.getRestaurants().size() == 0)
                {
                    //Send the user to the approval screen
                    Intent intent = new Intent(LoginValidationCodeActivity.this, LoginPendingApprovalActivity.class);
                    startActivity(intent);
                }
                else if (user.getRestaurants().size() == 1)
                {
                    // With one restaurant, the logged-in restaurant was already set during
                    // parsing, so LoginActivity opens as the root of a fresh task.
                    Intent intent = new Intent(LoginValidationCodeActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else
                {
                    // Opened without clearing the task, so back returns to this screen.
                    Intent intent = new Intent(LoginValidationCodeActivity.this, LoginSelectRestaurantActivity.class);
                    startActivity(intent);
                }
            }
        }
    }
}
