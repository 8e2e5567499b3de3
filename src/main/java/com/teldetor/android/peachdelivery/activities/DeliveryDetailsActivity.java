/*
 * Shows one delivery stop, passed in as a serialized location extra, and lets the driver open
 * navigation, parking and drop-off photos, dish details and a printout, and complete the delivery.
 * Completion goes through a confirm dialog that shows the location symbol, then a GPS distance
 * check against the stop's coordinates, an extra warning dialog when the driver is more than 100
 * metres away, and finally the DeliveryNotification task. That task calls the server, marks the
 * local location delivered on HTTP 200 and hands a refresh result back to the caller. The location
 * field set in onCreate is shared by the listeners, the menu and the task. The progress dialog
 * field is shared by the task and onPause.
 */
package com.teldetor.android.peachdelivery.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldetor.android.peachdelivery.BluetoothService;
import com.teldetor.android.peachdelivery.HelperMethods;
import com.teldetor.android.peachdelivery.LocationsImageCache;
import com.teldetor.android.peachdelivery.PeachDelivery;
import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.ServiceHandler;
import com.teldetor.android.peachdelivery.UrlBuilder;
import com.teldetor.android.peachdelivery.adapters.DishAdapter;
import com.teldetor.android.peachdelivery.models.Dish;
import com.teldetor.android.peachdelivery.models.Route;

import java.util.Date;
import java.util.List;

public class DeliveryDetailsActivity extends ActionBarActivity
{
	/**
	 * The stop being shown, read from the "location" intent extra; it stays null when no user is
	 * signed in, and onCreateOptionsMenu checks for that.
	 */
	private com.teldetor.android.peachdelivery.models.Location location;

	private TextView locationAddress;
	private TextView deliveryTime;

    private TextView deliveryInfo;
    private TextView parkingAddress;
    private TextView parkingInfo;

    /**
     * Hidden in onCreate unless PeachDelivery reports the delivery info for this location id as
     * updated.
     */
    private TextView deliveryInfoUpdatedWarning;

	private Button notifyDeliveryButton;
	private Button parkingImagesButton;
	private Button dropoffImagesButton;

	private ListView dishListView;

	/**
	 * Selected route of the signed-in user; its order cutoff time decides whether the complete
	 * button is enabled.
	 */
	private Route currentRoute;

	/**
	 * Created in DeliveryNotification.onPreExecute and dismissed there or in onPause; onPause also
	 * sets it to null, which is why onPostExecute checks for null before dismissing.
	 */
	private ProgressDialog pDialog;
	private UrlBuilder urlBuilder;

	/**
	 * Set when the options menu is inflated; its first item carries the location symbol as its
	 * icon.
	 */
	private Menu mainMenu;

    private Button directionsButton;

    private View.OnClickListener directionsButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds "latitude,longitude" from the location's string coordinates, e.g. "40.7" and
            // "-74.0" give "40.7,-74.0", which becomes the daddr destination of the maps URL
            // opened with ACTION_VIEW.
            String coordinatesString = "";
            coordinatesString = coordinatesString + location.getLatitude() + ",";
            coordinatesString = coordinatesString + location.getLongitude();

            HelperMethods.sendMixpanelMessage("Using Navigation to " + location.getName());

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr=" + coordinatesString));
            startActivity(intent);
        }
    };

    private View.OnClickListener deliveryButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Completion is confirmed first, and the dialog icon is the location's cached symbol
            // so the driver can compare it with the symbol on the bags.
            AlertDialog.Builder builder = new AlertDialog.Builder(DeliveryDetailsActivity.this);
            builder.setMessage("Complete delivery and send out notification message? Please make sure the symbol on the bags matches the one above!");
            builder.setTitle(" <-- Location Symbol");

            LocationsImageCache imageCache = LocationsImageCache.getInstance();
            BitmapDrawable bd = imageCache.getSymbol(location.getSymbolUrl());
            builder.setIcon(bd);

            builder.setPositiveButton(
                    "YES",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Last known GPS fix, which is null when none exists;
                            // locationOutOfRange treats null as in range, so the task then starts
                            // without a warning.
                            Location gpsLocation = ((LocationManager) getSystemService(LOCATION_SERVICE))
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (locationOutOfRange(gpsLocation)) {
                                displayOutOfRangeWarning();
                            }
                            else {
                                urlBuilder = UrlBuilder.getInstance();
                                // A new task is created on each confirmation because an AsyncTask
                                // instance can be executed only once.
                                new DeliveryNotification().execute();
                            }
                        }
                    });

            builder.setNegativeButton(
                    "NO",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    private View.OnClickListener parkingImagesButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(DeliveryDetailsActivity.this, LocationImageActivity.class);
            intent.putExtra("location_id", location.getId());
            intent.putExtra("image_type", "parking");
            startActivity(intent);
        }
    };

    private View.OnClickListener dropoffImagesButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(DeliveryDetailsActivity.this, LocationImageActivity.class);
            intent.putExtra("location_id", location.getId());
            intent.putExtra("image_type", "dropoff");
            startActivity(intent);
        }
    };

	/**
	 * Without a signed-in user it starts the login screen and fills no field, so location,
	 * currentRoute and the views stay null. Otherwise it binds the views, reads the route and the
	 * location extra, and fills the text, dish list and buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_details);

        if(PeachDelivery.getUser() == null)
        {
            Intent intent = new Intent(this, LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK makes the login screen the only activity in a
            // fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else
        {
            currentRoute = PeachDelivery.getUser().getSelectedRoute();

            //initialize views
            locationAddress = (TextView) findViewById(R.id.locationAddress);
            deliveryTime = (TextView) findViewById(R.id.deliveryTimeTextView);
            deliveryInfo = (TextView) findViewById(R.id.deliveryInfo);
            deliveryInfoUpdatedWarning = (TextView) findViewById(R.id.deliveryInfoUpdatedWarning);
            parkingAddress = (TextView) findViewById(R.id.parkingAddress);
            parkingInfo = (TextView) findViewById(R.id.parkingInfo);
            notifyDeliveryButton = (Button) findViewById(R.id.notifyDeliveryButton);
            parkingImagesButton = (Button) findViewById(R.id.parkingImagesButton);
            dropoffImagesButton= (Button) findViewById(R.id.dropoffImagesButton);
            dishListView = (ListView) findViewById(R.id.dishListView);
            directionsButton = (Button) findViewById(R.id.directionsButton);

            //get data
            location = (com.teldetor.android.peachdelivery.models.Location) getIntent().getSerializableExtra("location");

            //if delivery info has not been updated, hide warning
            if (!PeachDelivery.getDeliveryInfoUpdated(location.getId()))
            {
                deliveryInfoUpdatedWarning.setVisibility(View.GONE);
            }

            //initialize the action bar
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.action_bar_title_layout);

            //action bar view elements
            TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);

            //set data
            actionBarTitle.setText(location.getName());

            locationAddress.setText(HelperMethods.shortenAddress(location.getAddress()));
            // The separate parking line is shown only when the parking address differs from the
            // delivery address as an exact string comparison.
            if (location.getParkingAddress().equals(location.getAddress())) {
                parkingAddress.setVisibility(View.GONE);
            }
            else {
                parkingAddress.setText("PARKING ADDRESS: " + location.getParkingAddress());
            }
            parkingInfo.setText("PARK: " + location.getParkingInfo());
            deliveryInfo.setText("DROP: " + location.getDeliveryInfo());

            // A null dish list becomes an empty array, so the adapter and the later size check
            // need no null handling; otherwise the dishes are sorted by type, and this one array
            // backs both the adapter and the click handler, so a tapped position maps to the dish
            // shown there.
            List<Dish> dishList = location.getDishes();
            final Dish[] dishArray;
            if (dishList != null) {
                dishList = HelperMethods.sortDishesByType(dishList);
                dishArray = dishList.toArray(new Dish[dishList.size()]);
            }
            else {
                dishArray = new Dish[0];
            }

            DishAdapter adapter = new DishAdapter(this, R.layout.dish, dishArray,
                    DishAdapter.DishViewMode.OrderCountDish);
            dishListView.setAdapter(adapter);
            dishListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    // show the dish that was tapped in the displayed list
                    Dish d = dishArray[position];
                    Intent intent = new Intent(DeliveryDetailsActivity.this, DishDetailsActivity.class);
                    intent.putExtra("dish", d);
                    startActivity(intent);
                }
            });

            // Single timestamp compared against the route's order cutoff below.
            Date now = new Date();

            // The image buttons are always enabled; LocationImageActivity chooses parking or
            // drop-off photos from the image_type extra.
            parkingImagesButton.setClickable(true);
            parkingImagesButton.setEnabled(true);
            parkingImagesButton.setOnClickListener(parkingImagesButtonOnClickListener);

            dropoffImagesButton.setClickable(true);
            dropoffImagesButton.setEnabled(true);
            dropoffImagesButton.setOnClickListener(dropoffImagesButtonOnClickListener);

            //delivery can only be completed after the order cutoff, if any, and if not yet delivered
            if ((currentRoute.getOrderCutoffTime() == null || !now.before(currentRoute.getOrderCutoffTime())) && !location.getDelivered()) {
                // For example, with a cutoff of 11:00, a time of exactly 11:00 passes because
                // now.before(cutoff) is false at equality, while at 10:59 the else branch greys
                // out and disables the button.
                notifyDeliveryButton.setClickable(true);
                notifyDeliveryButton.setEnabled(true);
                notifyDeliveryButton.setOnClickListener(deliveryButtonOnClickListener);
            }
            else {
                // An already delivered location also lands here, so a stop cannot be completed
                // twice from this screen.
                notifyDeliveryButton.setBackgroundResource(R.drawable.greybutton);
                notifyDeliveryButton.setClickable(false);
                notifyDeliveryButton.setEnabled(false);
            }

            deliveryTime.setText("Deliver by: " + location.getDeliveryTimeText());
            directionsButton.setOnClickListener(directionsButtonOnClickListener);

            // With more than three dishes the container gets a fixed pixel height from
            // HelperMethods.getPixelsFromScale, based on the display density; with three or fewer
            // it keeps its layout height.
            if (dishArray.length > 3) {
                LinearLayout dishListViewContainer = (LinearLayout) findViewById(R.id.dishListViewContainer);
                float scale = getResources().getDisplayMetrics().density;
                int pixels = HelperMethods.getPixelsFromScale(scale);
                dishListViewContainer.getLayoutParams().height = pixels;
            }
        }


    }

    /**
     * Dismissing the dialog here keeps it from outliving the paused window, and nulling the field
     * lets onPostExecute skip its own dismiss.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss() ;
        }
        pDialog = null;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No stop without a signed-in user: onCreate has sent the user to login
		if (location == null) {
			return super.onCreateOptionsMenu(menu);
		}

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.delivery_details_activity_actions, menu);
        mainMenu = menu;

		// Assumes the symbol item is the first item in the inflated menu; it gets the same cached
		// symbol that the confirm dialog shows.
		MenuItem symbol = mainMenu.getItem(0);
		LocationsImageCache imageCache = LocationsImageCache.getInstance();
		BitmapDrawable bd = imageCache.getSymbol(location.getSymbolUrl());
		symbol.setIcon(bd);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_print) {
			// Sends this location to the printer through the BluetoothService singleton and
			// consumes the menu event.
			BluetoothService.getInstance().sendToPrinter(null, location);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Second confirmation used only when GPS places the driver away from the stop: YES starts the
     * same DeliveryNotification as the in-range path, and NO just closes the dialog.
     */
    private void displayOutOfRangeWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("According to your GPS, you are NOT near this location. Are you SURE you wish to complete this delivery?");
        builder.setTitle("Complete delivery - WARNING");

        builder.setPositiveButton(
                "YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        urlBuilder = UrlBuilder.getInstance();
                        new DeliveryNotification().execute();
                    }
                });

        builder.setNegativeButton(
                "NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alert = builder.create();
        alert.show();
    }

	/**
	 * Returns true only when a GPS fix exists and lies more than 100 metres from the stop, e.g. a
	 * distance of 100.0 returns false and 100.1 returns true. The stored coordinates are strings
	 * parsed with Double.parseDouble, which throws NumberFormatException on non-numeric text.
	 */
	private boolean locationOutOfRange(Location gpsLocation) {
        //if the difference is more than 100 meters then the user is not close enough to the delivery location
        if (gpsLocation != null) {
            // The provider name is empty because this Location only carries coordinates for
            // distanceTo.
            Location deliveryLocation = new Location("");
            deliveryLocation.setLatitude(Double.parseDouble(location.getLatitude()));
            deliveryLocation.setLongitude(Double.parseDouble(location.getLongitude()));
            float distance = gpsLocation.distanceTo(deliveryLocation);
            if ( distance > 100.0f) {
                return true;
            }
            else {
                return false;
            }
        }
        else return false;

    }

	/**
	 * Runs the completion request off the UI thread. onPreExecute blocks the screen with a dialog,
	 * doInBackground calls the server, and onPostExecute reads location.getDelivered() to choose
	 * between a failure toast and finishing with a result.
	 */
	private class DeliveryNotification extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Showing progress dialog
			pDialog = new ProgressDialog(DeliveryDetailsActivity.this);
			pDialog.setMessage("Please wait...");
			// A non-cancelable dialog keeps the driver from leaving or tapping again until the
			// request returns.
			pDialog.setCancelable(false);
			pDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();

			// The location id is appended with "&", e.g. id 42 adds "&location_id=42", which
			// assumes the builder's URL already has a query string. Any status other than 200
			// leaves the location undelivered, which onPostExecute reports as a failure.
			String url = UrlBuilder.getInstance().getDeliveryCompletedUrl() + "&location_id=" + location.getId();

			// Making a request to url and getting response
			ServiceHandler.ServiceResponse response = sh.makeServiceCall(url, ServiceHandler.GET);

            // The local copy is marked delivered once the server has recorded it, and this runs on
            // the background thread.
            if (response.getStatusCode() == 200) {
                location.setDelivered(true);
            }

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Dismiss the progress dialog
			if (pDialog != null && pDialog.isShowing())
			{
				pDialog.dismiss();
			}

			// The server did not record the delivery: the driver stays here and can try again
			if (!location.getDelivered()) {
				Toast.makeText(DeliveryDetailsActivity.this, "Could not complete the delivery - please try again", Toast.LENGTH_LONG).show();
				return;
			}

			HelperMethods.sendMixpanelMessage("Notifying delivery for " + location.getName());

			//finish activity and notify previous activity that a delivery notification has been sent
			setResult(Activity.RESULT_OK, new Intent().putExtra("refresh", true).putExtra("location_name",location.getName()));
			finish();

		}
	}
}
