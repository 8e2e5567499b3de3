package com.teldetor.android.peachdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.teldetor.android.peachdelivery.activities.DeliveryActivity;
import com.teldetor.android.peachdelivery.activities.LoginPhoneNumberActivity;
import com.teldetor.android.peachdelivery.activities.MapActivity;
import com.teldetor.android.peachdelivery.activities.ReviewsActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeliveryTest extends AppTestBase {
    private static Button yesButton(Activity a) {
        return (Button) a.findViewById(R.id.yesButton);
    }

    private static ExpandableListAdapter stops(Activity a) {
        return ((ExpandableListView) a.findViewById(R.id.addressLocationExpListView)).getExpandableListAdapter();
    }

    /** Taqueria Sol has one route for today, with its orders accepted. */
    private DeliveryActivity openOnlyRouteOfTaqueriaSol() throws Exception {
        Activity select = logIn("6505550102");
        shadowOf((ListView) select.findViewById(R.id.restaurantSelectListView)).performItemClick(1);
        Activity routes = next(next(select));
        DeliveryActivity delivery = (DeliveryActivity) next(routes);
        waitFor(() -> stops(delivery) != null);
        return delivery;
    }

    @Test
    public void restaurantAcknowledgesDishesThenAcceptsOrdersAfterCutoff() throws Exception {
        seed("routes", "id", "101").put("order_cutoff_time", inMinutes(-60));
        seed("dishes", "id", 14).remove("image");
        DeliveryActivity delivery = openRoute("6505550101", 0);
        Button yes = yesButton(delivery);
        waitFor(() -> yes.getText().toString().equals("Acknowledge Dishes"));
        assertEquals("Acknowledge Dishes", delivery.getSupportActionBar().getTitle().toString());
        ListView dishes = (ListView) delivery.findViewById(R.id.dishListView);
        assertEquals(4, dishes.getAdapter().getCount());
        View kungPao = dishes.getAdapter().getView(0, null, dishes);
        assertEquals("Kung Pao Chicken", text(kungPao, R.id.dishNameView));
        // a row recycled for a dish without an image drops the image it showed
        assertEquals(View.GONE, dishes.getAdapter().getView(3, kungPao, dishes).findViewById(R.id.dishImage).getVisibility());

        yes.performClick();
        positive();
        waitFor(() -> yes.getText().toString().equals("Accept Orders") && yes.isEnabled());
        assertEquals("RESTAURANT_ACKNOWLEDGED", seed("routes", "id", "101").getString("r_status"));
        assertEquals("4", text(dishes.getAdapter().getView(0, null, dishes), R.id.orderCountTextView));

        yes.performClick();
        positive();
        waitFor(() -> yes.getVisibility() == View.GONE);
        assertEquals("ACCEPTED_ORDERS", seed("routes", "id", "101").getString("r_status"));
        assertEquals("Deliveries", delivery.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void stopsFollowTheDeliveryOrderGroupedByAddress() throws Exception {
        seed("routes", "id", "101").put("order_cutoff_time", inMinutes(-60));
        find(seed("routes", "id", "101"), "locations", "id", 201).put("has_custom_delivery_time", true);
        DeliveryActivity delivery = openRoute("6505550101", 0);
        waitFor(() -> PeachDelivery.getRouteLocationsDeliverySorting().containsKey("101"));
        waitFor(() -> stops(delivery).getGroupCount() == 2 && ((com.teldetor.android.peachdelivery.models.Address) stops(delivery).getGroup(0)).getAddress().startsWith("100 View St"));
        // Beta Labs is nearest the restaurant; Acme Corp and Acme Legal share the next address
        assertEquals(Arrays.asList(202, 201, 203), PeachDelivery.getRouteLocationsDeliverySorting().get("101"));
        ExpandableListView list = (ExpandableListView) delivery.findViewById(R.id.addressLocationExpListView);
        assertEquals("100 View St", text(stops(delivery).getGroupView(0, true, null, list), R.id.addressTextView));
        assertEquals(2, stops(delivery).getChildrenCount(1));
        View acme = stops(delivery).getChildView(1, 0, false, null, list);
        assertEquals("Acme Corp", text(acme, R.id.locationNameTextView));
        assertEquals("3", text(acme, R.id.meatCountTextView));
        assertEquals("1", text(acme, R.id.vegCountTextView));
        assertEquals("0", text(acme, R.id.liteCountTextView));
        assertEquals("2", text(acme, R.id.sideCountTextView));
        assertEquals("Egg Fried Rice", text(acme, R.id.sideTypeTextView));
        assertEquals("11:45 - 12:15", text(acme, R.id.deliveryTimeTextView));

        // a row recycled from a stop with its own delivery time shows the next one's in the usual colour
        int red = delivery.getResources().getColor(R.color.peach_red);
        assertEquals(red, ((TextView) acme.findViewById(R.id.deliveryTimeTextView)).getCurrentTextColor());
        View beta = stops(delivery).getChildView(0, 0, false, acme, list);
        assertNotEquals(red, ((TextView) beta.findViewById(R.id.deliveryTimeTextView)).getCurrentTextColor());

        // a saved order that misses an address of the route leaves the route's own order
        PeachDelivery.getRouteAddressesOrders().put("101", Arrays.asList("100 View St, Mountain View, CA 94041", "1 Old Rd"));
        assertEquals(2, stops(start(DeliveryActivity.class)).getGroupCount());
    }

    @Test
    public void acceptOrdersWaitsForTheCutoffWhichTheRefreshTimerChecksAgain() throws Exception {
        seed("routes", "id", "102").put("order_cutoff_time", inMinutes(60));
        DeliveryActivity delivery = openRoute("6505550101", 1);
        Button yes = yesButton(delivery);
        assertEquals("Accept Orders", yes.getText().toString());
        assertFalse(yes.isEnabled());
        TextView times = (TextView) delivery.findViewById(R.id.deliveryDateTextView);
        assertTrue(times.getText().toString().startsWith("Cutoff time: "));
        assertEquals(delivery.getResources().getColor(R.color.peach_red), times.getCurrentTextColor());

        seed("routes", "id", "102").put("order_cutoff_time", inMinutes(-1));
        waitFor(yes::isEnabled);
    }

    @Test
    public void aRouteWithoutCutoffAcceptsOrdersAtOnce() throws Exception {
        seed("routes", "id", "101").put("r_status", "RESTAURANT_ACKNOWLEDGED").remove("order_cutoff_time");
        DeliveryActivity delivery = openRoute("6505550101", 0);
        Button yes = yesButton(delivery);
        waitFor(() -> yes.getText().toString().equals("Accept Orders") && yes.isEnabled());
        waitFor(() -> PeachDelivery.getRouteAddressesOrders().containsKey("101"));

        seed("routes", "id", "101").put("r_status", "ACCEPTED_ORDERS");
        select(delivery, R.id.action_refresh);
        waitFor(() -> yes.getVisibility() == View.GONE);
    }

    @Test
    public void menusAndTheReminderAlarm() throws Exception {
        DeliveryActivity delivery = openRoute("6505550101", 0);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Calendar reminder = Calendar.getInstance();
        if (reminder.get(Calendar.HOUR_OF_DAY) * 60 + reminder.get(Calendar.MINUTE) < 12 * 60 + 25) {
            reminder.set(Calendar.HOUR_OF_DAY, 12);
            reminder.set(Calendar.MINUTE, 25);
            reminder.set(Calendar.SECOND, 0);
            assertEquals(reminder.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
            assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        } else {
            assertNull(alarm);
        }

        seed("routes", "id", "101").put("r_status", "RESTAURANT_ACKNOWLEDGED");
        select(delivery, R.id.action_refresh);
        waitFor(() -> yesButton(delivery).getText().toString().equals("Accept Orders"));
        select(delivery, R.id.action_help);
        positive();
        assertEquals("tel:5555550100", shadowOf(delivery).getNextStartedActivity().getDataString());
        select(delivery, R.id.action_weekly_menu);
        assertTrue(shadowOf(delivery).getNextStartedActivity().getDataString().contains("/restaurants/1/weekly_menu"));
        select(delivery, R.id.action_invoice);
        assertTrue(shadowOf(delivery).getNextStartedActivity().getDataString().contains("/restaurants/1/invoice"));
        select(delivery, R.id.action_reviews);
        assertEquals(ReviewsActivity.class, nextScreen(delivery));
        select(delivery, R.id.action_version);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("app version: 1.26"));
        select(delivery, R.id.action_logout);
        assertEquals(LoginPhoneNumberActivity.class, nextScreen(delivery));

        DeliveryActivity ds = openRoute("6505550104", 0);
        assertEquals(View.GONE, yesButton(ds).getVisibility());
        PopupMenu menu = new PopupMenu(ds, ds.findViewById(R.id.dishListView));
        ds.onCreateOptionsMenu(menu.getMenu());
        assertNull(menu.getMenu().findItem(R.id.action_invoice));
        select(ds, R.id.nav_to_restaurant);
        assertEquals("http://maps.google.com/maps?daddr=37.4443,-122.1631", shadowOf(ds).getNextStartedActivity().getDataString());
        select(ds, R.id.action_map2);
        assertEquals(MapActivity.class, nextScreen(ds));
    }

    @Test
    public void acceptedOrdersPublishTheDriversLocation() throws Exception {
        DeliveryActivity delivery = openOnlyRouteOfTaqueriaSol();
        assertEquals("103", PeachDelivery.getUser().getSelectedRouteId());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.3925);
        fix.setLongitude(-122.0801);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) delivery.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> !Backend.published.isEmpty());
        JSONObject published = Backend.published.get(0);
        assertEquals("driver_locations", published.getString("channel"));
        assertEquals("37.3925", published.getJSONObject("message").getString("latitude"));
        assertEquals("2", published.getJSONObject("message").getString("deviceVendorId"));
    }

    @Test
    public void printsATicketForEveryStopOfTheRoute() throws Exception {
        DeliveryActivity delivery = openOnlyRouteOfTaqueriaSol();
        ByteArrayOutputStream printed = pairPrinter();
        select(delivery, R.id.action_print);
        waitFor(() -> printed.toString().contains("Ned"));
        String tickets = printed.toString();
        assertTrue(tickets.contains("Delta Bank\n\n300 Castro St, Mountain View, CA 94041\n"));
        assertTrue(tickets.contains("M: 2  S: 1 \n"));
        assertTrue(tickets.contains("2 orders of Carne Asada Burrito\n-----------------------------------\n\nLou\n\nMax\n\n"));
        assertTrue(tickets.contains("Echo Clinic\n\n2500 Grant Rd"));
        assertEquals(2, tickets.split("\u001dVB\u0000", -1).length - 1);
    }
}
