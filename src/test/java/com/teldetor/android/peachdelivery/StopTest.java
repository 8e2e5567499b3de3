package com.teldetor.android.peachdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.teldetor.android.peachdelivery.activities.DeliveryActivity;
import com.teldetor.android.peachdelivery.activities.DeliveryDetailsActivity;
import com.teldetor.android.peachdelivery.activities.LocationImageActivity;
import com.teldetor.android.peachdelivery.activities.LoginActivity;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StopTest extends AppTestBase {
    private DeliveryActivity delivery;
    private ShadowActivity.IntentForResult opened;

    /** Opens the stop from Golden Wok's first route, in delivery order: Beta Labs is (0, 0), Acme Corp (1, 0). */
    private DeliveryDetailsActivity openStop(int group, int child) throws Exception {
        seed("routes", "id", "101").put("order_cutoff_time", inMinutes(-60));
        delivery = openRoute("6505550101", 0);
        waitFor(() -> PeachDelivery.getRouteAddressesOrders().containsKey("101"));
        ExpandableListView list = (ExpandableListView) delivery.findViewById(R.id.addressLocationExpListView);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        opened = shadowOf(delivery).getNextStartedActivityForResult();
        return (DeliveryDetailsActivity) start(opened.intent);
    }

    private static JSONObject stop(int id) throws Exception {
        return find(seed("routes", "id", "101"), "locations", "id", id);
    }

    private static void gpsFix(Context context, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void stopDetailsThenCompletingTheDeliveryNotifiesAndRefreshes() throws Exception {
        DeliveryDetailsActivity details = openStop(0, 0);
        View screen = details.getWindow().getDecorView();
        assertEquals("Beta Labs", text(screen, R.id.action_bar_title));
        assertEquals("100 View St", text(screen, R.id.locationAddress));
        assertEquals(View.GONE, details.findViewById(R.id.parkingAddress).getVisibility());
        assertEquals("PARK: Street parking", text(screen, R.id.parkingInfo));
        assertEquals("DROP: Kitchen on 2nd floor", text(screen, R.id.deliveryInfo));
        assertEquals("Deliver by: 11:45 - 12:15", text(screen, R.id.deliveryTimeTextView));
        assertEquals(View.GONE, details.findViewById(R.id.deliveryInfoUpdatedWarning).getVisibility());
        ListView dishes = (ListView) details.findViewById(R.id.dishListView);
        assertEquals("Mapo Tofu", text(dishes.getAdapter().getView(0, null, dishes), R.id.dishNameView));
        assertEquals("Steamed Fish Bowl", text(dishes.getAdapter().getView(1, null, dishes), R.id.dishNameView));

        click(details, R.id.directionsButton);
        assertEquals("http://maps.google.com/maps?daddr=37.3920,-122.0790", shadowOf(details).getNextStartedActivity().getDataString());
        click(details, R.id.dropoffImagesButton);
        Intent images = shadowOf(details).getNextStartedActivity();
        assertEquals(LocationImageActivity.class.getName(), images.getComponent().getClassName());
        assertEquals("dropoff", images.getStringExtra("image_type"));

        click(details, R.id.notifyDeliveryButton);
        positive();
        waitFor(details::isFinishing);
        assertTrue(stop(202).getBoolean("delivered"));
        shadowOf(delivery).receiveResult(opened.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals("Users at Beta Labs have been notified that their food has arrived - great work!", ShadowToast.getTextOfLatestToast());
        ExpandableListView list = (ExpandableListView) delivery.findViewById(R.id.addressLocationExpListView);
        waitFor(() -> list.getExpandableListAdapter().getChildView(0, 0, false, null, list)
                .findViewById(R.id.finishedImageView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aCompletionTheServerDoesNotRecordKeepsTheDriverOnTheStop() throws Exception {
        DeliveryDetailsActivity details = openStop(0, 0);
        seed("routes", "id", "101").getJSONArray("locations").remove(1); // Beta Labs
        click(details, R.id.notifyDeliveryButton);
        positive();
        waitFor(() -> "Could not complete the delivery - please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(details.isFinishing());
    }

    @Test
    public void withNoSignedInUserTheStopSendsToLogin() throws Exception {
        assertEquals(LoginActivity.class, nextScreen(start(DeliveryDetailsActivity.class)));
    }

    @Test
    public void completingFartherThan100MetresFromTheStopAsksAgain() throws Exception {
        DeliveryDetailsActivity details = openStop(1, 0);
        assertEquals("Acme Corp", text(details.getWindow().getDecorView(), R.id.action_bar_title));
        assertEquals(View.VISIBLE, details.findViewById(R.id.deliveryInfoUpdatedWarning).getVisibility());
        assertEquals("PARKING ADDRESS: 1500 Charleston Rd, Mountain View, CA 94043", text(details.getWindow().getDecorView(), R.id.parkingAddress));

        gpsFix(details, 37.4220 + 0.00135, -122.0841); // 150 m north
        click(details, R.id.notifyDeliveryButton);
        positive();
        assertEquals("Complete delivery - WARNING", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(details.isFinishing());

        gpsFix(details, 37.4220 + 0.00072, -122.0841); // 80 m north
        click(details, R.id.notifyDeliveryButton);
        positive();
        waitFor(details::isFinishing);
        assertTrue(stop(201).getBoolean("delivered"));
        assertFalse(stop(203).optBoolean("delivered"));
    }

    @Test
    public void printsTheStopsTicket() throws Exception {
        DeliveryDetailsActivity details = openStop(1, 0);
        ByteArrayOutputStream printed = pairPrinter();
        select(details, R.id.action_print);
        waitFor(() -> printed.toString().contains("Dee"));
        String ticket = printed.toString();
        assertTrue(ticket.startsWith("\n\n\n\n\n\n\n***********************************\nAcme Corp\n\n1600 Amphitheatre Pkwy, Mountain View, CA 94043\n"));
        assertTrue(ticket.contains("M: 3  V: 1  S: 2 \n"));
        assertTrue(ticket.contains("3 orders of Kung Pao Chicken\n-----------------------------------\n\nann\n\nBob\n\n\n"));
        assertFalse(ticket.contains("Acme Legal"));
        assertTrue(ticket.endsWith("\u001dVB\u0000"));
    }
}
