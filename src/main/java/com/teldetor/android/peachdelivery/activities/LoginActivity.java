package com.teldetor.android.peachdelivery.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.teldetor.android.peachdelivery.PeachDelivery;
import com.teldetor.android.peachdelivery.UrlBuilder;
import com.teldetor.android.peachdelivery.models.User;

/**
 * The launcher. A logged-in user with a chosen restaurant goes on to the route list; a new process
 * logs in again with the login saved for the current server; anyone else goes to phone number
 * login. It shows nothing and finishes itself.
 */
public class LoginActivity extends Activity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Default uncaught exception handler
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof com.teldetor.android.peachdelivery.ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new com.teldetor.android.peachdelivery.ExceptionHandler());
        }

        User user = PeachDelivery.getUser();
        SharedPreferences sp = getSharedPreferences("PeachRestaurantSP", MODE_PRIVATE);
        Intent intent;
        if (user != null && user.getStatus() == User.UserStatus.LOGGED_IN && user.getLoggedInRestaurantId() != null)
        {
            UrlBuilder.getInstance().setUp(user.getRestaurantId(), user.getDeliveryServiceId(), user.getUuid(),
                    PeachDelivery.getEnv(), user.getSelectedRouteId());
            intent = new Intent(this, SelectRouteActivity.class);
        }
        else if (user == null && PeachDelivery.getEnv().equals(sp.getString("env", null))
                && sp.contains("phoneNumber") && sp.contains("validationCode"))
        {
            // The code screen logs in with the saved login, above the phone number screen
            user = new User();
            user.setPhoneNumber(sp.getString("phoneNumber", null));
            PeachDelivery.setUser(user);
            startActivity(new Intent(this, LoginPhoneNumberActivity.class));
            intent = new Intent(this, LoginValidationCodeActivity.class);
            intent.putExtra("validationCode", sp.getString("validationCode", null));
        }
        else
        {
            intent = new Intent(this, LoginPhoneNumberActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
