/*
 * Publishes the device's position to a PubNub channel while location updates are registered. start
 * registers this listener for GPS and network fixes, or only shows a dialog if GPS is off. Each
 * fix reaches onLocationChanged, which calls updateLocation. On first use updateLocation creates
 * and subscribes the PubNub client, then publishes a JSON message. stop removes the updates and
 * unsubscribes. One shared instance keeps the context, location manager, URL builder and client
 * across these calls.
 */
package com.teldetor.android.peachdelivery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import java.util.Date;

import org.json.JSONObject;

public class LocationTrackingService implements LocationListener
{
    private LocationManager locationManager;
    private UrlBuilder urlBuilder;
    private static volatile LocationTrackingService instance = null;
    private Pubnub pubnub;

    private Context context;

    private LocationTrackingService() {
    }

    public static LocationTrackingService getInstance()
    {
        if (instance == null)
        {
            synchronized (LocationTrackingService.class)
            {
                instance = new LocationTrackingService();
            }
        }
        return instance;
    }

    public void start(final Context context)
    {
        // The context is kept because updateLocation reads the app version through it.
        this.context = context;

        if (urlBuilder == null) {
            urlBuilder = UrlBuilder.getInstance();
        }

        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // With GPS off, nothing is registered at all, not even the network provider; the dialog's
        // button only closes it.
        if (!isGPSEnabled)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Please go to your System Settings and enable Satellite GPS");
            builder.setTitle("Please enable your GPS");
            builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.create().show();
        }
        else
        {
            // TODO: do not use hardcoded numbers. Move in a resource file.
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, (float) 0.0, this);
            // A minimum time of 0 and a minimum distance of 0 ask for every fix. Both providers
            // report to this same listener, so positions from each source are published
            // separately.
            this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, (float) 0.0, this);
        }
    }

    /**
     * This relies on urlBuilder having been set by start. The client is created and subscribed
     * only once, with the builder's keys. All values are sent as strings: the timestamp in
     * Date.toString format and the version code as decimal text. The publish outcome and any
     * exception are ignored.
     */
    public void updateLocation(Double latitude, Double longitude, String rId)
    {
        if (pubnub == null)
        {
            pubnub = new Pubnub(urlBuilder.getPubnubChannelPublishKey(), urlBuilder.getPubnubChannelSubscribeKey(), "", "", false);

            this.connect();
        }

        JSONObject locationJson = new JSONObject();
        try
        {
            Date now = new Date();
            int versionCode = HelperMethods.getVersionCode(context);
            locationJson.put("deviceVendorId", rId);
            locationJson.put("latitude", latitude.toString());
            locationJson.put("longitude", longitude.toString());
            locationJson.put("timestamp", now.toString());
            locationJson.put("device","Android");
            locationJson.put("version",Integer.toString(versionCode));
            pubnub.publish(urlBuilder.getPubnubChannelName(), locationJson, new Callback() {
                @Override
                public void successCallback(String channel, Object response)
                {}

                @Override
                public void errorCallback(String channel, PubnubError error)
                {}
            });
        }
        catch (Exception ex)
        {
            //TODO: error handling
        }
    }

    /**
     * Subscribes the client to the channel that stop() unsubscribes. Messages need no handling.
     */
    public void connect()
    {
        try
        {
            pubnub.subscribe(urlBuilder.getPubnubChannelName(), new Callback() {});
        }
        catch (Exception ex)
        {
            //TODO: error handling
        }
    }

    /**
     * context may be null only when locationManager already exists; otherwise getSystemService is
     * called on null.
     */
    public void stop(Context context)
    {
        if (context != null) {this.context = context;}
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        locationManager.removeUpdates(this);

        // The client is kept after unsubscribing. A later updateLocation reuses it without calling
        // connect again.
        if (pubnub != null) {
            pubnub.unsubscribe(urlBuilder.getPubnubChannelName());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // getUser() must be non-null for as long as updates are registered.
        this.updateLocation(location.getLatitude(), location.getLongitude(), PeachDelivery.getUser().getRestaurantId());
    }
}
