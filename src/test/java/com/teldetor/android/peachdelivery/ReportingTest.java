/*
 * Checks that analytics events and uncaught crashes reach Mixpanel under an identity built from
 * the signed-in user. It also checks that the reminder broadcast raises a notification only while
 * stops remain undelivered. Events are read back from Backend.events through the event helper. The
 * user is installed with PeachDelivery.setUser before any event or broadcast, since both the
 * identity and the stop count come from it.
 */
package com.teldetor.android.peachdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.teldetor.android.peachdelivery.activities.LoginActivity;
import com.teldetor.android.peachdelivery.models.Location;
import com.teldetor.android.peachdelivery.models.Route;
import com.teldetor.android.peachdelivery.models.User;

import java.util.ArrayList;
import java.util.Arrays;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;

public class ReportingTest extends AppTestBase {
    /**
     * Searches a snapshot of Backend.events for the named event, keeping the last match; the
     * one-element array lets the lambda hand that match out, because captured locals must be
     * effectively final. The helper returns the event's properties object.
     */
    private static JSONObject event(String name) throws Exception {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject e : new ArrayList<>(Backend.events)) {
                if (e.getString("event").equals(name)) {
                    found[0] = e;
                }
            }
            return found[0] != null;
        });
        return found[0].getJSONObject("properties");
    }

    @Test
    public void eventsAndCrashesReachMixpanelWithTheUsersIdentity() throws Exception {
        User user = new User();
        user.setRestaurantId("1");
        user.setUuid("u-1");
        PeachDelivery.setUser(user);
        HelperMethods.sendMixpanelMessage("Opening Map");
        // Flushing sends the queued event now, so the backend can record it.
        MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN").flush();
        // Without a delivery service, the identity is the restaurant id and uuid joined by a dash:
        // 1-u-1.
        assertEquals("1-u-1", event("Opening Map").getString("distinct_id"));

        Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped for one that records what ExceptionHandler passes on, and
        // restored in finally so later tests see the usual one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        user.setDeliveryServiceId(7);
        RuntimeException crash = new RuntimeException("route list failed", new IllegalStateException("no routes"));
        try {
            new ExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertSame(crash, passedOn[0]);
        JSONObject reported = event("Unhandled Exception");
        // With delivery service id 7 the identity becomes ds-7-u-1, and the reported stack trace
        // ends with the cause.
        assertEquals("ds-7-u-1", reported.getString("distinct_id"));
        assertTrue(reported.getString("Stacktrace-end").startsWith("Caused by: java.lang.IllegalStateException: no routes"));
    }

    @Test
    public void forgotToNotifyReminderWhileStopsAreNotDelivered() throws Exception {
        Location done = new Location();
        done.setDelivered(true);
        done.setAddress("100 View St");
        Location open = new Location();
        open.setAddress("100 View St");
        Route route = new Route();
        route.setId("101");
        // One of the two stops is delivered, so the reminder should count 1.
        route.setLocations(Arrays.asList(done, open));
        User user = new User();
        user.setRoutes(Arrays.asList(route));
        user.setSelectedRouteId("101");
        PeachDelivery.setUser(user);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        app.sendBroadcast(new Intent(app, NotificationReceiver.class));
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("1 stop(s) on your route are not marked delivered", shadowOf(reminder).getContentText().toString());
        assertEquals(LoginActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing the first notification lets the zero count below reflect only the second
        // broadcast.
        notifications.cancelAll();
        open.setDelivered(true);
        app.sendBroadcast(new Intent(app, NotificationReceiver.class));
        // There is no notification to wait for here, so the main looper runs its pending work and
        // the receiver handles the broadcast before the count is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }
}
