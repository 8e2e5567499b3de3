/*
 * Keeps one shared instance holding the ids and the server base that the server URLs are built
 * from. getInstance creates it on first use and reads the base from PeachDelivery.getEnv, so the
 * application context must already be set. Callers such as LoginActivity call setUp before asking
 * for route or restaurant URLs, while the login, validation-code and account URLs need only the
 * base. Route actions share routeAction; most URLs sit under env/api, and the weekly menu and
 * invoice pages sit directly under env.
 */
package com.teldetor.android.peachdelivery;

import com.teldetor.android.peachdelivery.models.Location;

import java.util.HashSet;
import java.util.List;

/**
 * Builds the server URLs. setUp gives the restaurant, delivery service, uuid, server and route
 * the URLs carry; until then the server is the one of the server_url setting.
 */
public class UrlBuilder
{
    private static volatile UrlBuilder instance = null;
    private String restaurantId;
    private Integer deliveryServiceId;
    private String uuid;
    private String env;
    private String routeId;

    private UrlBuilder()
    {
        // getEnv needs the app context that App.onCreate sets; before that, it throws
        // NullPointerException.
        env = PeachDelivery.getEnv();
    }

    public static UrlBuilder getInstance()
    {
        if (instance == null)
        {
            synchronized (UrlBuilder.class)
            {
                instance = new UrlBuilder();
            }
        }
        return instance;
    }

    /**
     * Replaces all five values at once; any null argument later appears in URLs as the text
     * "null".
     */
    public void setUp(String restaurantId, Integer deliveryServiceId, String uuid, String env, String routeId)
    {
        this.restaurantId = restaurantId;
        this.deliveryServiceId = deliveryServiceId;
        this.uuid = uuid;
        this.env = env;
        this.routeId = routeId;
    }

    private String api()
    {
        return env + "/api";
    }

    private String routeAction(String action)
    {
        // With base E, route 7 and uuid u, the food_ready action gives
        // E/api/routes/7/food_ready?uuid=u, using the route from setUp.
        return api() + "/routes/" + routeId + "/" + action + "?uuid=" + uuid;
    }

    public String getValidationCodeUrl()
    {
        return api() + "/validation_codes";
    }

    public String getLoginUrl()
    {
        return api() + "/login";
    }

    public String getCreateAccountUrl()
    {
        return api() + "/accounts";
    }

    public String getRestaurantRoutesUrl()
    {
        return getRestaurantRoutesUrl(false);
    }

    /**
     * With loadDeliveryInfoUpdated the reply marks the locations whose delivery info changed.
     */
    public String getRestaurantRoutesUrl(boolean loadDeliveryInfoUpdated)
    {
        String url = api() + "/restaurants/" + restaurantId + "/routes?uuid=" + uuid;
        if (loadDeliveryInfoUpdated)
        {
            // Joins the existing uuid query with &, which is how the reply comes to carry the
            // delivery_info_updated flags.
            url += "&delivery_info_updated=true";
        }
        return url;
    }

    public String getDeliveryServiceRoutesUrl()
    {
        return api() + "/delivery_services/" + deliveryServiceId + "/routes?uuid=" + uuid;
    }

    public String getAcknowledgeDeliveriesUrl()
    {
        return api() + "/delivery_services/" + deliveryServiceId + "/acknowledge_deliveries?uuid=" + uuid;
    }

    public String getAcknowledgeDishesUrl()
    {
        return routeAction("acknowledge_dishes");
    }

    public String getAcceptOrdersUrl()
    {
        return routeAction("accept_orders");
    }

    public String getFoodReadyUrl()
    {
        return routeAction("food_ready");
    }

    public String getStartDeliveryUrl()
    {
        return routeAction("start_delivery");
    }

    public String getDeliveryCompletedUrl()
    {
        return routeAction("delivery_completed");
    }

    public String getRouteLocationsDeliveryOrderUrl(String routeId)
    {
        // Uses the routeId argument rather than the one from setUp, so the order of any route can
        // be requested.
        return api() + "/routes/" + routeId + "/delivery_order?uuid=" + uuid;
    }

    /**
     * Asks for the images of the given locations that are not in processedLocations.
     */
    public String getLocationsImagesUrl(List<Location> locations, HashSet<Integer> processedLocations)
    {
        String ids = "";
        for (Location l : locations)
        {
            if (!processedLocations.contains(l.getId()))
            {
                // For locations 3, 5 and 8 with 5 processed, ids becomes 3,8; when all are
                // processed, the parameter is sent empty.
                ids += (ids.length() == 0 ? "" : ",") + l.getId();
            }
        }
        return api() + "/locations/images?location_ids=" + ids;
    }

    public String getReviewsUrl()
    {
        // Unlike the other restaurant URLs, this one carries no uuid.
        return api() + "/restaurants/" + restaurantId + "/reviews";
    }

    public String getWeeklyMenuUrl()
    {
        // A page URL without the /api prefix, unlike the API calls above.
        return env + "/restaurants/" + restaurantId + "/weekly_menu?uuid=" + uuid;
    }

    public String getWeeklyMenuDSUrl()
    {
        return env + "/delivery_services/" + deliveryServiceId + "/weekly_menu?uuid=" + uuid;
    }

    public String getInvoiceUrl()
    {
        return env + "/restaurants/" + restaurantId + "/invoice?uuid=" + uuid;
    }

    public String getPubnubChannelPublishKey()
    {
        // Read from string resources rather than set by setUp, so these values don't change with
        // the user.
        return PeachDelivery.getAppContext().getString(R.string.pubnub_publish_key);
    }

    public String getPubnubChannelSubscribeKey()
    {
        return PeachDelivery.getAppContext().getString(R.string.pubnub_subscribe_key);
    }

    public String getPubnubChannelName()
    {
        return PeachDelivery.getAppContext().getString(R.string.pubnub_channel_name);
    }
}
