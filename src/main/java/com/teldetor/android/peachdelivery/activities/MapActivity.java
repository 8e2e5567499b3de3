/*
 * Shows the stored user's selected route on a Google map, with one marker per address labelled by
 * its location names and street address, and centers the camera on the first address. getMapAsync
 * in onCreate leads to onMapReady once the map is usable. onResume sends the app to LoginActivity
 * whenever no user is stored. A custom info window adapter draws each marker's snippet into a
 * single shared layout.
 */
package com.teldetor.android.peachdelivery.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.teldetor.android.peachdelivery.PeachDelivery;
import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.models.Address;
import com.teldetor.android.peachdelivery.models.Location;

import java.util.List;

public class MapActivity extends FragmentActivity implements OnMapReadyCallback {
    MapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // This activity is the callback, so onMapReady is called on the main thread once the map
        // is ready.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PeachDelivery.getUser() == null) {
            // Runs on every resume, so a user cleared while the map was in the background also
            // leads to login; this screen is not finished.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // No route to show without a stored user: onResume has sent the user to login
        if (PeachDelivery.getUser() == null) {
            return;
        }
        List<Address> addresses = PeachDelivery.getUser().getSelectedRoute().getAddresses();

        for (Address address : addresses) {
            String markerInfo = "";
            // Builds the label as each location name followed by a space and newline, then a blank
            // line, then the address; locations A and B at address X give "A \nB \n \nX".
            for (Location l : address.getLocationList()) {
                markerInfo += (l.getName() + " \n");
            }

            markerInfo += (" \n");
            markerInfo += (address.getAddress());
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(address.getLatitude()), Double.parseDouble(address.getLongitude())))
                            .title(markerInfo)
                    .snippet(markerInfo));


        }

        // Centers on the first address at zoom 13. A route without addresses leaves the camera
        // where it is.
        if (addresses.isEmpty()) {
            return;
        }
        LatLng coordinate = new LatLng(Double.parseDouble(addresses.get(0).getLatitude()), Double.parseDouble(addresses.get(0).getLongitude()));

        // Set after the markers are added but applies to all of them, since the map consults the
        // adapter whenever an info window opens.
        map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        CameraPosition cameraPosition = new CameraPosition.Builder().target(coordinate).zoom(13).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Inflated once when the adapter is created and reused for every marker, so each window
         * that opens redraws this same view with its marker's snippet.
         */
        private final View mymarkerview=getLayoutInflater().inflate(R.layout.custominfowindow, null);

        CustomInfoWindowAdapter() {
        }

        @Override
        public View getInfoWindow(Marker marker) {

            render(marker, mymarkerview);
            return mymarkerview;
        }

        @Override
        public View getInfoContents(Marker marker) {
           // the whole window is supplied by getInfoWindow()

            return null;
        }

        private void render(Marker marker, View view) {
            // The snippet holds the full label, so the window shows the location names and the
            // address on separate lines.
            TextView markerText = (TextView) view.findViewById(R.id.markerText);
            markerText.setText(marker.getSnippet());
        }
    }
}
