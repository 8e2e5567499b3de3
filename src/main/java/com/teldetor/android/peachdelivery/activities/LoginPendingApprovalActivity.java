package com.teldetor.android.peachdelivery.activities;

import android.app.Activity;
import android.os.Bundle;

import com.teldetor.android.peachdelivery.R;

/**
 * Tells a user whose number is registered that a restaurant manager still has to approve it.
 */
public class LoginPendingApprovalActivity extends Activity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Default uncaught exception handler
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof com.teldetor.android.peachdelivery.ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new com.teldetor.android.peachdelivery.ExceptionHandler());
        }

        setContentView(R.layout.activity_login_pending_approval);
    }
}
