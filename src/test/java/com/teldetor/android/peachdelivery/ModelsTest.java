/*
 * Unit checks of the route and stop models: how delivery and pickup times become display text, and
 * how a route's stops are grouped by street address. The pickup text reads the user installed with
 * PeachDelivery.setUser, so that call comes before getPickupTimeText is checked.
 */
package com.teldetor.android.peachdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.teldetor.android.peachdelivery.models.Address;
import com.teldetor.android.peachdelivery.models.Location;
import com.teldetor.android.peachdelivery.models.Route;
import com.teldetor.android.peachdelivery.models.User;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class ModelsTest extends AppTestBase {
    /**
     * Builds a Date on the current day at the given hour and minute; seconds and milliseconds keep
     * the clock's values, which the minute-level texts ignore.
     */
    private static Date today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTime();
    }

    private static Location location(int id, String address, String latitude) {
        Location l = new Location();
        l.setId(id);
        l.setAddress(address);
        l.setLatitude(latitude);
        return l;
    }

    @Test
    public void deliveryAndPickupTimeTexts() {
        Route route = new Route();
        route.setDeliveryTime(today(12, 30));
        // With only a delivery time of 12:30, the expected window runs from 45 to 15 minutes
        // before it: 11:45 - 12:15.
        assertEquals("11:45 - 12:15", route.getDeliveryTimeText());
        route.setDeliveryWindowStartTime(today(12, 0));
        route.setDeliveryWindowEndTime(today(12, 20));
        assertEquals("12:00 - 12:20", route.getDeliveryTimeText());
        route.setIsCatering(true);
        // A catering route shows the single delivery time instead of any window.
        assertEquals("12:30", route.getDeliveryTimeText());

        User user = new User();
        PeachDelivery.setUser(user);
        // With no delivery service, pickup is an hour before delivery: 12:30 gives 11:30 AM.
        assertEquals("Driver pickup: 11:30 AM", route.getPickupTimeText());
        user.setDeliveryServiceId(7);
        // A delivery service id relabels it food pickup, five minutes earlier; an explicit pickup
        // time of 11:00 then gives 10:55 AM.
        assertEquals("Food pickup: 11:25 AM", route.getPickupTimeText());
        route.setPickupTime(today(11, 0));
        assertEquals("Food pickup: 10:55 AM", route.getPickupTimeText());

        Location stop = location(1, "1 Main St", "37.0");
        stop.setDeliveryTime(today(13, 0));
        assertEquals("12:15 - 12:45", stop.getDeliveryTimeText());
        stop.setIsCatering(true);
        // The catering stop's 13:00 reads 01:00, a 12-hour clock without AM/PM.
        assertEquals("01:00", stop.getDeliveryTimeText());
    }

    @Test
    public void stopsAreGroupedByAddressInTheOrderFirstSeen() {
        Route route = new Route();
        Location a = location(1, "1 Main St", "37.1");
        Location b = location(2, "9 Oak Ave", "37.2");
        Location c = location(3, "1 Main St", "37.3");
        route.setLocations(Arrays.asList(a, b, c));
        // Stops 1 and 3 share an address, so two groups are expected in first-seen order, each
        // taking its latitude from its first stop (37.1, not 37.3).
        assertEquals(2, route.getAddresses().size());
        Address main = route.getAddresses().get(0);
        assertEquals("1 Main St", main.getAddress());
        assertEquals("37.1", main.getLatitude());
        assertEquals(Arrays.asList(a, c), main.getLocationList());
        // The map must hold the very list the group exposes.
        assertSame(main.getLocationList(), route.getAddressLocationMap().get(main));
        assertEquals(Arrays.asList(b), route.getAddresses().get(1).getLocationList());
        assertSame(c, route.getLocationById("3"));
    }
}
