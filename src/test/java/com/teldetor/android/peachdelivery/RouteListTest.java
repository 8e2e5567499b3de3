/*
 * Drives the route list for a restaurant login and a delivery-service login against seeded backend
 * records. It covers row texts, status labels derived from status fields and the order cutoff, row
 * recycling, acknowledgement, opening a route and the options menu. Each test changes the seeded
 * JSON first and then opens or refreshes the list, because the screen shows what the backend
 * returned at its last load. The routes helper reads the adapter afresh on each call rather than
 * holding one.
 */
package com.teldetor.android.peachdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import com.teldetor.android.peachdelivery.activities.DeliveryActivity;
import com.teldetor.android.peachdelivery.activities.LoginPhoneNumberActivity;
import com.teldetor.android.peachdelivery.activities.ReviewsActivity;
import com.teldetor.android.peachdelivery.activities.SelectRouteActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RouteListTest extends AppTestBase {
    private static ExpandableListAdapter routes(SelectRouteActivity a) {
        return ((ExpandableListView) a.findViewById(R.id.routeListView)).getExpandableListAdapter();
    }

    @Test
    public void restaurantSeesItsRoutesWithStatusesAndOpensOne() throws Exception {
        // With its cutoff an hour ahead, route 102 is expected to read Acknowledged; the same
        // route past its cutoff reads Orders Not Accepted further down.
        seed("routes", "id", "102").put("order_cutoff_time", inMinutes(60));
        SelectRouteActivity list = openRoutes("6505550101");
        assertEquals("Select a route", text(list.getWindow().getDecorView(), R.id.infoMessageTextView));
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.routeListView);
        assertEquals(2, routes(list).getGroupCount());
        assertEquals(3, routes(list).getChildrenCount(0));
        // A null convert view makes the adapter build a fresh row, so no earlier row's state
        // carries over.
        View first = routes(list).getGroupView(0, true, null, view);
        assertEquals("Route 1", text(first, R.id.routeNameTextView));
        assertEquals("Not Acknowledged", text(first, R.id.routeStatusTextView));
        assertEquals("Driver pickup: 11:30 AM", text(first, R.id.driverPickupTimeView));
        View second = routes(list).getGroupView(1, true, null, view);
        assertEquals("Acknowledged", text(second, R.id.routeStatusTextView));
        assertEquals("Delivered by Swift Couriers", text(second, R.id.deliveredByTextView));
        assertEquals("Delivery time: 05:30 - 06:00", text(second, R.id.deliveryTimeTextView));
        // a row recycled from another route loses that route's colour
        View recycled = routes(list).getGroupView(1, true, first, view);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) recycled.findViewById(R.id.routeStatusTextView).getBackground()).getColor());

        // past its cutoff, an acknowledged route has not accepted its orders
        seed("routes", "id", "102").put("order_cutoff_time", inMinutes(-60));
        seed("routes", "id", "101").put("r_status", "FINISHED");
        // Refresh reloads from the backend, so the wait is needed until the new statuses show up
        // in the rows.
        select(list, R.id.action_refresh);
        waitFor(() -> text(routes(list).getGroupView(1, true, null, view), R.id.routeStatusTextView).equals("Orders Not Accepted"));
        // a finished route hides its locations text, the next route on a recycled row shows it
        View finished = routes(list).getGroupView(0, true, null, view);
        assertEquals(View.GONE, finished.findViewById(R.id.locationsTextView).getVisibility());
        assertEquals(View.VISIBLE, routes(list).getGroupView(1, true, finished, view).findViewById(R.id.locationsTextView).getVisibility());

        // The group is packed and turned into a flat position because expanded children take list
        // positions ahead of group 1; clicking it selects route 102.
        view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
        assertEquals(DeliveryActivity.class, nextScreen(list));
        assertEquals("102", PeachDelivery.getUser().getSelectedRouteId());
    }

    @Test
    public void routesThatCannotBeReadAreNotListed() throws Exception {
        // A status value the list does not recognise is expected to end the load with the Could
        // not load routes message instead of a list.
        seed("routes", "id", "101").put("r_status", "LOST");
        Activity list = next(logIn("6505550101"));
        waitFor(() -> text(list.getWindow().getDecorView(), R.id.infoMessageTextView).equals("Could not load routes"));
    }

    @Test
    public void deliveryServiceSeesRoutesByRestaurantAndAcknowledgesThem() throws Exception {
        SelectRouteActivity list = openRoutes("6505550104");
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, so the
        // delivery service's items can be inspected.
        PopupMenu menu = new PopupMenu(list, list.findViewById(R.id.routeListView));
        list.onCreateOptionsMenu(menu.getMenu());
        assertNotNull(menu.getMenu().findItem(R.id.action_refresh2));
        assertNull(menu.getMenu().findItem(R.id.action_reviews));

        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.routeListView);
        assertEquals(2, routes(list).getGroupCount());
        // Delivery-service rows are named after the restaurant, and the cutoff time is hidden.
        assertTrue(text(routes(list).getGroupView(0, true, null, view), R.id.routeNameTextView).startsWith("Bistro Verde"));
        assertEquals("Waiting for Restaurant to Accept Orders",
                text(routes(list).getGroupView(1, true, null, view), R.id.routeStatusTextView));
        assertEquals(View.GONE, routes(list).getGroupView(0, true, null, view).findViewById(R.id.cutoffTimeTextView).getVisibility());

        View acknowledge = list.findViewById(R.id.yesButton);
        assertEquals(View.VISIBLE, acknowledge.getVisibility());
        // Acknowledging asks for confirmation. Once it is accepted, the button hides only after
        // the backend has stored DELIVERY_SERVICE_ACKNOWLEDGED on route 104.
        acknowledge.performClick();
        positive();
        waitFor(() -> acknowledge.getVisibility() == View.GONE);
        assertEquals("DELIVERY_SERVICE_ACKNOWLEDGED", seed("routes", "id", "104").getString("ds_status"));
        assertEquals("Press to begin deliveries", text(routes(list).getGroupView(0, true, null, view), R.id.routeStatusTextView));
    }

    @Test
    public void routeListMenu() throws Exception {
        SelectRouteActivity list = openRoutes("6505550101");

        select(list, R.id.action_help);
        positive();
        // Accepting the help dialog starts a phone call intent to the support number.
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5555550100", call.getDataString());

        select(list, R.id.action_weekly_menu);
        String menuUrl = shadowOf(list).getNextStartedActivity().getDataString();
        // The menu and invoice pages are fetched through ServiceHandler to check they carry the
        // seeded dishes and order counts.
        assertTrue(new ServiceHandler().makeServiceCall(menuUrl, ServiceHandler.GET).getJsonStr().contains("Kung Pao Chicken"));

        select(list, R.id.action_invoice);
        String invoiceUrl = shadowOf(list).getNextStartedActivity().getDataString();
        assertTrue(new ServiceHandler().makeServiceCall(invoiceUrl, ServiceHandler.GET).getJsonStr().contains("Kung Pao Chicken (MEAT): 4 orders"));
        // The invoice is for managers only: clearing the flag gives a toast and starts nothing.
        PeachDelivery.getUser().getLoggedInRestaurant().setUserIsManager(false);
        select(list, R.id.action_invoice);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("Sorry, this feature is for managers only!", ShadowToast.getTextOfLatestToast());

        select(list, R.id.action_reviews);
        assertEquals(ReviewsActivity.class, nextScreen(list));

        select(list, R.id.action_version);
        // The version dialog's message carries the app version.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("app version: 1.26"));

        select(list, R.id.action_logout);
        assertEquals(LoginPhoneNumberActivity.class, nextScreen(list));
    }
}
