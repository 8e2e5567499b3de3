package com.teldetor.android.peachdelivery;

import android.app.Application;
import android.content.Context;

import com.teldetor.android.peachdelivery.models.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state the screens share for the life of the process: the user, the delivery order of each
 * route and the delivery-info updates of the last routes reply. Its Application is the nested App
 * class: a static getUser() can't sit in an Application subclass, whose ContextWrapper has an
 * instance getUser() in the SDK the app is compiled against.
 */
public class PeachDelivery {
    private static Context appContext;
    private static User user;
    private static Map<String, List<String>> routeAddressesOrders = new HashMap<String, List<String>>();
    private static Map<String, List<Integer>> routeLocationsDeliverySorting = new HashMap<String, List<Integer>>();
    private static long lastDeliveryInfoUpdatedTime = 0;
    private static HashMap<Integer, Boolean> deliveryInfoUpdated = new HashMap<Integer, Boolean>();

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            appContext = getApplicationContext();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static User getUser() {
        return user;
    }

    public static void setUser(User user) {
        PeachDelivery.user = user;
    }

    /**
     * The same stored user as getUser().
     */
    public static User getUser_2() {
        return getUser();
    }

    /**
     * The base URL of the server the app talks to, from the server_url setting.
     */
    public static String getEnv() {
        return appContext.getString(R.string.server_url);
    }

    /**
     * Address strings in delivery order, per route id.
     */
    public static Map<String, List<String>> getRouteAddressesOrders() {
        return routeAddressesOrders;
    }

    public static void setRouteAddressesOrders(Map<String, List<String>> routeAddressesOrders) {
        PeachDelivery.routeAddressesOrders = routeAddressesOrders;
    }

    /**
     * Location ids in delivery order, per route id.
     */
    public static Map<String, List<Integer>> getRouteLocationsDeliverySorting() {
        return routeLocationsDeliverySorting;
    }

    public static void setRouteLocationsDeliverySorting(Map<String, List<Integer>> routeLocationsDeliverySorting) {
        PeachDelivery.routeLocationsDeliverySorting = routeLocationsDeliverySorting;
    }

    /**
     * Whole hours since the routes were last requested with their delivery-info updates; very
     * large when they never were.
     */
    public static long hoursSinceLastDeliveryInfoUpdatedTime() {
        return (System.currentTimeMillis() - lastDeliveryInfoUpdatedTime) / (60 * 60 * 1000);
    }

    public static void resetLastDeliveryInfoUpdatedTime() {
        lastDeliveryInfoUpdatedTime = System.currentTimeMillis();
    }

    /**
     * Whether the last routes reply that reported updates marked this location's delivery info as
     * updated.
     */
    public static boolean getDeliveryInfoUpdated(Integer locationId) {
        return Boolean.TRUE.equals(deliveryInfoUpdated.get(locationId));
    }

    public static void setDeliveryInfoUpdated(Integer locationId, boolean updated) {
        deliveryInfoUpdated.put(locationId, updated);
    }
}
