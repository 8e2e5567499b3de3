/*
 * On each broadcast delivered to it, calls HelperMethods.generateForgotToNotifyNotification with
 * the given context. Any exception is printed and not rethrown.
 */
package com.teldetor.android.peachdelivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            HelperMethods.generateForgotToNotifyNotification(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
