/*
 * Static helpers with no instance state, shared by the screens. getRouteFromJson turns one route
 * object of a server reply into a Route with its Restaurant, dishes and Locations. It reads
 * nullable fields with getString and getDate, parses both dish arrays with getDishesFromJson, and
 * records each location's delivery-info flag in PeachDelivery as it goes. checkIfRefreshNeeded,
 * sendMixpanelMessage and generateForgotToNotifyNotification read the shared user from
 * PeachDelivery, while setOrderCountText and sortDishesByType work only on the dish lists they are
 * given.
 */
package com.teldetor.android.peachdelivery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.teldetor.android.peachdelivery.activities.LoginActivity;
import com.teldetor.android.peachdelivery.models.Dish;
import com.teldetor.android.peachdelivery.models.DishType;
import com.teldetor.android.peachdelivery.models.Location;
import com.teldetor.android.peachdelivery.models.Restaurant;
import com.teldetor.android.peachdelivery.models.Route;
import com.teldetor.android.peachdelivery.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers the screens share: reading routes from the server's JSON, dish counts, formatting,
 * analytics and the forgot-to-notify notification.
 */
public class HelperMethods {
    /**
     * Height of the dish list once it holds more than three dishes.
     */
    private static final int DISH_LIST_HEIGHT_DP = 180;
    /**
     * Parses timestamps whose seconds are followed by a numeric offset, which the Z letter reads
     * in a form like +0100; getDate builds a new SimpleDateFormat on each call because that class
     * is not thread-safe.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * createNotificationChannel and Notification.Builder must use the same id, or the builder
     * would point at a channel that does not exist.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "forgot_to_notify";
    /**
     * A fixed id, so each new reminder replaces the one still showing instead of adding another.
     */
    private static final int FORGOT_TO_NOTIFY_NOTIFICATION_ID = 1;

    /**
     * A sorted copy: MEAT, VEG, LITE, then SIDE, the order of the printed summary.
     */
    public static List<Dish> sortDishesByType(List<Dish> dishes) {
        // Sorting a copy leaves the caller's list in its own order; Collections.sort is stable, so
        // dishes of the same type keep their relative order.
        List<Dish> sorted = new ArrayList<Dish>(dishes);
        Collections.sort(sorted, new Comparator<Dish>() {
            public int compare(Dish d1, Dish d2) {
                // Enum compareTo follows the declaration order of DishType; a dish with a null
                // type throws NullPointerException here.
                return d1.getType().compareTo(d2.getType());
            }
        });
        return sorted;
    }

    /**
     * Builds a Route from one route object of the reply. A missing required key throws
     * JSONException, an unknown status makes valueOf throw IllegalArgumentException, and a
     * malformed time throws ParseException, so no partly read route is ever returned. Nullable
     * fields go through getString and getDate and come back as null.
     */
    public static Route getRouteFromJson(JSONObject json) throws JSONException, ParseException {
        Route route = new Route();
        route.setId(json.getString("id"));
        route.setrStatus(Route.DeliveryStatus.valueOf(json.getString("r_status")));
        route.setDsStatus(Route.DeliveryStatus.valueOf(json.getString("ds_status")));
        route.setOrderCutoffTime(getDate(json, "order_cutoff_time"));
        route.setDeliveryTime(getDate(json, "delivery_time"));
        route.setDeliveryWindowStartTime(getDate(json, "delivery_window_start_time"));
        route.setDeliveryWindowEndTime(getDate(json, "delivery_window_end_time"));
        route.setPickupTime(getDate(json, "pickup_time"));
        route.setHasCustomCutoffTime(json.getBoolean("has_custom_cutoff_time"));
        route.setHasCustomDeliveryTime(json.getBoolean("has_custom_delivery_time"));
        route.setIsCatering(json.getBoolean("is_catering"));
        // getInt on a JSON null would throw, so the id stays unset when the server sends null.
        if (!json.isNull("delivery_service_id")) {
            route.setDeliveryServiceId(json.getInt("delivery_service_id"));
        }
        route.setDeliveryServiceName(getString(json, "delivery_service_name"));

        JSONObject restaurantJson = json.getJSONObject("restaurant");
        Restaurant restaurant = new Restaurant();
        restaurant.setId(restaurantJson.getInt("id"));
        restaurant.setUuid(restaurantJson.getString("uuid"));
        restaurant.setName(restaurantJson.getString("name"));
        restaurant.setLatitude(restaurantJson.getString("latitude"));
        restaurant.setLongitude(restaurantJson.getString("longitude"));
        restaurant.setAddress(restaurantJson.getString("address"));
        route.setRestaurant(restaurant);

        // Restaurant-level dishes and each location's dishes go through the same parser.
        route.setRestaurantDishes(getDishesFromJson(json.getJSONArray("restaurant_dishes")));

        List<Location> locations = new ArrayList<Location>();
        JSONArray locationsJson = json.getJSONArray("locations");
        for (int i = 0; i < locationsJson.length(); i++) {
            JSONObject lj = locationsJson.getJSONObject(i);
            Location l = new Location();
            l.setId(lj.getInt("id"));
            l.setName(lj.getString("name"));
            l.setAddress(lj.getString("address"));
            l.setParkingAddress(lj.getString("parking_address"));
            l.setParkingInfo(getString(lj, "parking_info"));
            l.setDeliveryInfo(getString(lj, "delivery_info"));
            l.setLatitude(lj.getString("latitude"));
            l.setLongitude(lj.getString("longitude"));
            l.setDeliveryTime(getDate(lj, "delivery_time"));
            l.setIsCatering(lj.getBoolean("is_catering"));
            l.setHasCustomDeliveryTime(lj.getBoolean("has_custom_delivery_time"));
            l.setLate(lj.getBoolean("late"));
            l.setDelivered(lj.getBoolean("delivered"));
            l.setSymbolUrl(getString(lj, "symbol_url"));
            // These arrays are required; a missing or null array throws instead of giving an empty
            // list.
            l.setParkingImageUrls(getStrings(lj.getJSONArray("parking_image_urls")));
            l.setdropoffImageUrls(getStrings(lj.getJSONArray("dropoff_image_urls")));
            l.setDishes(getDishesFromJson(lj.getJSONArray("dishes")));
            // Present only when the request asked for delivery-info updates.
            if (lj.has("delivery_info_updated")) {
                // Writes process-wide state keyed by location id that outlives this Route; an id
                // absent from this reply keeps its earlier value.
                PeachDelivery.setDeliveryInfoUpdated(l.getId(), lj.getBoolean("delivery_info_updated"));
            }
            locations.add(l);
        }
        route.setLocations(locations);
        return route;
    }

    /**
     * Reads each dish in array order; dish_type must name a DishType constant exactly, or valueOf
     * throws IllegalArgumentException.
     */
    private static List<Dish> getDishesFromJson(JSONArray dishesJson) throws JSONException {
        List<Dish> dishes = new ArrayList<Dish>();
        for (int i = 0; i < dishesJson.length(); i++) {
            JSONObject dj = dishesJson.getJSONObject(i);
            Dish d = new Dish();
            d.setId(dj.getInt("id"));
            d.setRestaurantDishId(dj.getInt("restaurant_dish_id"));
            d.setName(dj.getString("name"));
            d.setDescription(getString(dj, "description"));
            d.setType(DishType.valueOf(dj.getString("dish_type")));
            d.setDishImageUrl(getString(dj, "image_url"));
            d.setOrderCount(dj.getInt("order_count"));
            d.setUserNames(getString(dj, "user_names"));
            dishes.add(d);
        }
        return dishes;
    }

    private static String getString(JSONObject json, String key) throws JSONException {
        // isNull is true for both a missing key and a JSON null, so both give null; getString
        // alone would throw on a missing key and return the text "null" for a JSON null.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static List<String> getStrings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    private static Date getDate(JSONObject json, String key) throws JSONException, ParseException {
        // Follows the same null rule as getString; any text that is present must parse with
        // DATE_FORMAT, or ParseException stops the whole route.
        return json.isNull(key) ? null : new SimpleDateFormat(DATE_FORMAT).parse(json.getString(key));
    }

    /**
     * Sums the order counts per dish type into the four views; sideType names the side dish.
     */
    public static void setOrderCountText(List<Dish> dishes, TextView meat, TextView veg, TextView lite,
                                         TextView side, TextView sideType) {
        // One slot per DishType, indexed by ordinal. For example, MEAT dishes with 3 and 4 orders
        // plus one SIDE with 5 show 7 for meat, 0 for veg and lite, and 5 for side.
        int[] counts = new int[DishType.values().length];
        String sideName = "";
        for (Dish d : dishes) {
            counts[d.getType().ordinal()] += d.getOrderCount();
            if (d.getType() == DishType.SIDE) {
                // With several SIDE dishes the last one's name wins; with none, sideType shows an
                // empty string.
                sideName = d.getName();
            }
        }
        meat.setText(String.valueOf(counts[DishType.MEAT.ordinal()]));
        veg.setText(String.valueOf(counts[DishType.VEG.ordinal()]));
        lite.setText(String.valueOf(counts[DishType.LITE.ordinal()]));
        side.setText(String.valueOf(counts[DishType.SIDE.ordinal()]));
        sideType.setText(sideName);
    }

    /**
     * The street part of an address, before its first comma.
     */
    public static String shortenAddress(String address) {
        int comma = address.indexOf(',');
        // For "A, B, C" the first comma is at index 1, giving "A"; text without a comma comes back
        // whole, and a null address throws.
        return comma < 0 ? address : address.substring(0, comma);
    }

    public static int getPixelsFromScale(float scale) {
        // Converts dp to pixels, rounded to the nearest pixel: at scale 1.5, 180 × 1.5 + 0.5 =
        // 270.5, which the cast cuts to 270; at scale 2.0 the result is 360.
        return (int) (DISH_LIST_HEIGHT_DP * scale + 0.5f);
    }

    /**
     * True when a stored route is for an earlier day than today.
     */
    public static boolean checkIfRefreshNeeded() {
        User user = PeachDelivery.getUser();
        if (user == null || user.getRoutes() == null) {
            return false;
        }
        // Fixed-width yyyyMMdd strings sort in the same order as the days they name, so a string
        // compare orders the dates; both sides use the device's default time zone and drop the
        // time of day.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        String today = day.format(new Date());
        for (Route r : user.getRoutes()) {
            // One route from an earlier day is enough; routes for today or later never trigger a
            // refresh.
            if (day.format(r.getDeliveryTime()).compareTo(today) < 0) {
                return true;
            }
        }
        return false;
    }

    public static int getVersionCode(Context context) {
        try {
            // The version code of this installed package, or 0 only when the package manager
            // cannot find it.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Tracks the event with the user identified as ExceptionHandler identifies them.
     */
    public static void sendMixpanelMessage(String message) {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(PeachDelivery.getAppContext(), "YOUR_MIXPANEL_TOKEN");
        User user = PeachDelivery.getUser();
        if (user != null) {
            if (user.getDeliveryServiceId() != null) {
                // Delivery-service users are identified as ds-<service id>-<uuid> and others as
                // <restaurant id>-<uuid>; with no stored user the event is tracked without
                // identify.
                mixpanel.identify("ds-" + user.getDeliveryServiceId() + "-" + user.getUuid());
            } else {
                mixpanel.identify(user.getRestaurantId() + "-" + user.getUuid());
            }
        }
        mixpanel.track(message);
    }

    /**
     * Reminds the driver when stops of the selected route are not marked delivered. Tapping the
     * notification opens the app.
     */
    public static void generateForgotToNotifyNotification(Context context) {
        User user = PeachDelivery.getUser();
        // Without a user, routes or a selected route there is nothing to remind about.
        if (user == null || user.getRoutes() == null || user.getSelectedRoute() == null) {
            return;
        }
        int notDelivered = 0;
        for (Location l : user.getSelectedRoute().getLocations()) {
            if (!l.getDelivered()) {
                notDelivered++;
            }
        }
        // A fully delivered route posts nothing; 5 stops with 2 delivered give notDelivered 3 and
        // the text "3 stop(s) on your route are not marked delivered".
        if (notDelivered == 0) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel must exist before a notification is posted on it from API 26 on; creating it
        // again with the same id and values does nothing, so this call can run on every reminder.
        notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                "Delivery reminders", NotificationManager.IMPORTANCE_DEFAULT));
        // Opens LoginActivity, which sends a logged-in user on to the route list; FLAG_IMMUTABLE
        // is required for pending intents from Android 12 on.
        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, LoginActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.delivery_time)
                .setContentTitle("Did you forget to notify?")
                .setContentText(notDelivered + " stop(s) on your route are not marked delivered")
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(FORGOT_TO_NOTIFY_NOTIFICATION_ID, notification);
    }
}
