/*
 * Shows the logged-in user's selected delivery route: a header, the route's dishes, and its
 * addresses as expandable groups of locations, and for restaurant users it drives the acknowledge
 * and accept-orders steps through confirmation dialogs. Each lifecycle pass runs onStart, then
 * initialize, then a redirect to login, a RefreshRoutes fetch or a plain updateViewData redraw.
 * onResume starts a timer that polls while the route's order cutoff is still ahead, and onPause
 * stops it. Every server task shows the one shared progress dialog and ends by starting
 * RefreshRoutes. RefreshRoutes replaces currentRoute and stores a per-route delivery order in
 * PeachDelivery's shared maps, which updateViewData reads back.
 */
package com.teldetor.android.peachdelivery.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldetor.android.peachdelivery.BluetoothService;
import com.teldetor.android.peachdelivery.ExceptionHandler;
import com.teldetor.android.peachdelivery.HelperMethods;
import com.teldetor.android.peachdelivery.LocationTrackingService;
import com.teldetor.android.peachdelivery.LocationsImageCache;
import com.teldetor.android.peachdelivery.NotificationReceiver;
import com.teldetor.android.peachdelivery.PeachDelivery;
import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.ServiceHandler;
import com.teldetor.android.peachdelivery.UrlBuilder;
import com.teldetor.android.peachdelivery.adapters.AddressLocationAdapter;
import com.teldetor.android.peachdelivery.adapters.DishAdapter;
import com.teldetor.android.peachdelivery.models.Address;
import com.teldetor.android.peachdelivery.models.Dish;
import com.teldetor.android.peachdelivery.models.Location;
import com.teldetor.android.peachdelivery.models.Route;
import com.teldetor.android.peachdelivery.models.User;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryActivity extends ActionBarActivity {

    /**
     * Request code passed to startActivityForResult when a location is opened; onActivityResult
     * reacts only to results that carry this code together with RESULT_OK.
     */
    private static final int REFRESH = 0;
    private TextView restaurantNameTextView;
    private TextView deliveryDateTextView;
    private TextView infoMessageTextView;
    private TextView locationsTextView;
    private Button yesButton;
    private ListView dishListView;
    private ExpandableListView addressLocationExpListView;
	/**
	 * The route on screen. initialize takes it from the user's selected route, and RefreshRoutes
	 * swaps in the freshly parsed route with the same id from its background thread.
	 */
	private Route currentRoute;
	private User user;
    private Menu mainMenu;

	/**
	 * Set by initialize on each onStart and read right after it. True makes onStart fetch routes
	 * instead of only redrawing, and onStart clears it before starting the fetch.
	 */
	private Boolean refresh = false;
	
	private UrlBuilder urlBuilder;

	/**
	 * Polling timer created by startTimer and cancelled and dropped by stopTimer in onPause.
	 */
	private Timer timer;

    /**
     * The one progress dialog shared by every task. It is null whenever no dialog is held, which
     * tells showDialog to build a new one.
     */
    private ProgressDialog pDialog;
    /**
     * Fetched lazily from LocationTrackingService.getInstance the first time updateViewData needs
     * to start or stop tracking.
     */
    private LocationTrackingService locationTrackingService;
    private LocationsImageCache imageCache;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Setup handler for uncaught exceptions.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		}

		setContentView(R.layout.activity_delivery);
		
		// Runs on every creation. The alarm itself is set only before the fixed time of day
		// checked in startNotificationTimer.
		startNotificationTimer();
	}
	
	@Override
	protected void onPause() {
		// Pairs with startTimer in onResume, so no refresh ticks are posted while the activity is
		// in the background.
		stopTimer();
		
		super.onPause();

        // The dialog is dismissed and the field cleared so that the next showDialog builds a fresh
        // dialog for the resumed window.
        if(pDialog != null && pDialog.isShowing())
        {
            pDialog.dismiss();
        }
        pDialog = null;
	}

	@Override
	protected void onResume() {
		// onStart runs before onResume and sets user in initialize. A null user here means onStart
		// has already sent the screen to login, so no polling starts.
		if (user != null) {
			startTimer();
		}

		super.onResume();
	}
	
	@Override
	protected void onStart() {
		urlBuilder = UrlBuilder.getInstance();
        imageCache = LocationsImageCache.getInstance();

        // initialize binds the views and also decides refresh, so it must run before the checks
        // below read user and refresh.
        initialize();

		if (user == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			// Clearing the task leaves the login screen as the only activity, so back cannot
			// return to this screen without a user.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        startActivity(intent);
		}
		else {
			// Both paths end in updateViewData: directly here, or from RefreshRoutes.onPostExecute
			// once the fetch finishes.
			if (refresh) {
				refresh = false;
				
	        	new RefreshRoutes().execute();
			}
			else {
	        	updateViewData();
			}
		}

		super.onStart();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REFRESH && resultCode == RESULT_OK)
		{
			// This local refresh shadows the field. It only reflects the extra sent back, and the
			// field keeps its value.
			Boolean refresh = data.getBooleanExtra("refresh", false);
			
			if (refresh)
			{
				String locationName = data.getStringExtra("location_name");
				Toast t = Toast.makeText(this, "Users at " + locationName + " have been notified that their food has arrived - great work!", Toast.LENGTH_LONG);
				// The larger text needs a toast view that is a LinearLayout whose first child is a
				// TextView. Without one the toast keeps its default text size, and the toast is
				// shown and the RefreshRoutes below runs either way.
				try
				{
					LinearLayout linearLayout = (LinearLayout)t.getView();
					View child = linearLayout.getChildAt(0);
					TextView messageTextView = (TextView)child;
					messageTextView.setTextSize(20);
				}
				catch (Exception e)
				{
				}
		        finally
		        {
		        	t.show();
		        }

	        	new RefreshRoutes().execute();
			}
		}
	}

	private void updateViewData() {
		// Default list mode. Only the restaurant flow in status NONE switches it to
		// AcknowledgeDish.
		DishAdapter.DishViewMode dishViewMode = DishAdapter.DishViewMode.OrderCountDish;
        // The header is the delivery date as yyyy-MM-dd followed by " - Delivered by " and the
        // delivery service name. When the route has no service name, the restaurant's name is used
        // instead.
        String restaurantNameStr = new SimpleDateFormat("yyyy-MM-dd").format(currentRoute.getDeliveryTime());

        if (currentRoute.getDeliveryServiceName() != null) {
            restaurantNameStr += " - Delivered by " + currentRoute.getDeliveryServiceName();
        }
        else {
            restaurantNameStr += " - Delivered by " + currentRoute.getRestaurant().getName();
        }
        restaurantNameTextView.setText(restaurantNameStr);

        // A user with no delivery service id gets the restaurant flow with the step button. The
        // else branch is the delivery service view, which hides the button and only lists
        // deliveries.
        if (user.getDeliveryServiceId() == null) {
            // Tracking runs only while the route is in ACCEPTED_ORDERS and is stopped in every
            // other status, so each redraw brings the service in line with the latest status.
            if (currentRoute.getrStatus() == Route.DeliveryStatus.ACCEPTED_ORDERS) {
                if (locationTrackingService == null) {
                    locationTrackingService = LocationTrackingService.getInstance();
                }
                locationTrackingService.start(this);
            }
            else {
                if (locationTrackingService == null) {
                    locationTrackingService = LocationTrackingService.getInstance();
                }
                locationTrackingService.stop(this);
            }

            if (currentRoute.getRestaurantDishes().isEmpty()) {
                infoMessageTextView.setVisibility(View.VISIBLE);
                infoMessageTextView.setText("No deliveries today");
            }
            else {
                infoMessageTextView.setVisibility(View.GONE);
                dishViewMode = DishAdapter.DishViewMode.OrderCountDish;
                // In status NONE the button is set up for the acknowledge step, and the dish list
                // uses AcknowledgeDish mode.
                if (currentRoute.getrStatus() == Route.DeliveryStatus.NONE) {
                    getSupportActionBar().setTitle(R.string.acknowledge_dishes_title);
                    deliveryDateTextView.setVisibility(View.GONE);
                    yesButton.setVisibility(View.VISIBLE);
                    yesButton.setText("Acknowledge Dishes");
                    yesButton.setOnClickListener(acknowledgeButtonListener);
                    dishViewMode = DishAdapter.DishViewMode.AcknowledgeDish;
                }
                else if (currentRoute.getrStatus() == Route.DeliveryStatus.RESTAURANT_ACKNOWLEDGED) {
                    getSupportActionBar().setTitle(R.string.accept_orders_title);

                    if (currentRoute.getOrderCutoffTime() != null) {
                        String cutoffTimeText = "";

                        if (PeachDelivery.getUser().getDeliveryServiceId() == null) {
                            // hh with aaa gives a 12-hour clock with an AM/PM marker.
                            cutoffTimeText = "Cutoff time: " + new SimpleDateFormat("yyyy-MM-dd hh:mm aaa").format(currentRoute.getOrderCutoffTime());
                        }

                        cutoffTimeText += "\n " + currentRoute.getPickupTimeText();
                        cutoffTimeText += "\n Delivery time: " + currentRoute.getDeliveryTimeText();
                        deliveryDateTextView.setText(cutoffTimeText);
                        deliveryDateTextView.setVisibility(View.VISIBLE);

                        // The else branch resets the color on purpose. The same view is reused
                        // across redraws, so without it a route that once had a custom cutoff
                        // would keep the red text.
                        if (currentRoute.getHasCustomCutoffTime()) {
                            deliveryDateTextView.setTextColor(getResources().getColor(R.color.peach_red));
                        }
                        else {
                            deliveryDateTextView.setTextColor(restaurantNameTextView.getTextColors());
                        }
                    }

                    yesButton.setVisibility(View.VISIBLE);
                    yesButton.setText("Accept Orders");

                    Date now = new Date();

                    // Accept Orders stays disabled until the current time reaches the order
                    // cutoff, if the route has one. Each timer refresh re-runs this check.
                    if (currentRoute.getOrderCutoffTime() != null && now.before(currentRoute.getOrderCutoffTime())) {
                        // Clearing the listener as well as disabling the button means a tap cannot
                        // start AcceptOrders before the cutoff.
                        yesButton.setClickable(false);
                        yesButton.setEnabled(false);
                        yesButton.setOnClickListener(null);
                    }
                    else {
                        yesButton.setClickable(true);
                        yesButton.setEnabled(true);
                        yesButton.setOnClickListener(acceptOrdersButtonListener);
                    }
                }
                else {
                    // Any later status shows the deliveries title and hides both the button and
                    // the cutoff text.
                    getSupportActionBar().setTitle(R.string.deliveries_title);
                    yesButton.setVisibility(View.GONE);
                    deliveryDateTextView.setVisibility(View.GONE);
                }
            }
        }
        else
		{
			// The delivery service view follows the same tracking rule: on in ACCEPTED_ORDERS, off
			// otherwise.
			if (currentRoute.getrStatus() == Route.DeliveryStatus.ACCEPTED_ORDERS) {
				if (locationTrackingService == null) {
					locationTrackingService = LocationTrackingService.getInstance();
				}
				locationTrackingService.start(this);
			}
			else {
				if (locationTrackingService == null) {
					locationTrackingService = LocationTrackingService.getInstance();
				}
				locationTrackingService.stop(this);
			}

			dishViewMode = DishAdapter.DishViewMode.OrderCountDish;
			yesButton.setVisibility(View.GONE);
			deliveryDateTextView.setVisibility(View.GONE);
			getSupportActionBar().setTitle(R.string.deliveries_title);
			deliveryDateTextView.setVisibility(View.GONE);
		}
		
		// The saved address order is written by RefreshRoutes and keyed by route id. A route with
		// no entry keeps the order it arrived in.
		Map<String, List<String>> routeAddressesOrders = PeachDelivery.getRouteAddressesOrders();
		
		if (routeAddressesOrders.containsKey(currentRoute.getId())) {
			List<String> addressStringsInOrder = routeAddressesOrders.get(currentRoute.getId());

			if (addressStringsInOrder != null) {
				List<Address> route_addresses = currentRoute.getAddresses();
				List<Address> addressesInOrder = new ArrayList<Address>();
			
				// Each saved string takes the first route address whose text is equal, and strings
				// with no match are skipped. For example, saved [B, A] against route addresses [A,
				// B, C] gives [B, A]. That is shorter than three, so it is not applied.
				for (String address_string : addressStringsInOrder) {
					for(Address a : route_addresses) {
						if (a.getAddress().equals(address_string)) {
							addressesInOrder.add(a);
							break;
						}
					}
				}
			
				// The order is applied only when every address of the route is in the saved list.
				// Otherwise the route keeps its own address order.
				if (addressesInOrder.size() == route_addresses.size()) {
					currentRoute.setAddresses(addressesInOrder);
				}
			}
		}
		

		// Dishes list section
		
		Dish[] dishes = currentRoute.getRestaurantDishes().toArray(new Dish[currentRoute.getRestaurantDishes().size()]);
		// The adapter gets a snapshot array, while the item click handler in initialize indexes
		// the route's live dish list by position. Both rely on the same order.
		DishAdapter adapter = new DishAdapter(this, R.layout.dish, dishes, dishViewMode);
		dishListView.setAdapter(adapter);

		
		// Address/Locations list section
		
		HashMap<Address, List<Location>> addressLocationMap = currentRoute.getAddressLocationMap();
		// The expandable list gets the possibly reordered addresses, and locationOnClickListener
		// resolves clicks against that same list.
		AddressLocationAdapter addressLocationAdapter = new AddressLocationAdapter(this, currentRoute.getAddresses(), addressLocationMap);
		addressLocationExpListView.setAdapter(addressLocationAdapter);

        // Expands every group, indices 0 through size minus one, so all locations are visible
        // without tapping an address.
        for(int i=1; i<=currentRoute.getAddresses().size(); i++)
            addressLocationExpListView.expandGroup(i-1);

		if (dishes.length == 0) {
			infoMessageTextView.setText("No dishes scheduled for today");
            locationsTextView.setVisibility(View.GONE);
		}
        else {
			infoMessageTextView.setVisibility(View.GONE);
            locationsTextView.setVisibility(View.VISIBLE);
		}

		// With more than three dishes, the container height is fixed to the pixel value
		// HelperMethods.getPixelsFromScale derives from the screen density. With three or fewer,
		// the height is left unchanged.
		if (dishes.length > 3) {
			LinearLayout dishListViewContainer = (LinearLayout)findViewById(R.id.dishListViewContainer);
			float scale = getResources().getDisplayMetrics().density;
			int pixels = HelperMethods.getPixelsFromScale(scale);
			dishListViewContainer.getLayoutParams().height = pixels;
		}
	}

	/**
	 * Reloads the user and route from PeachDelivery, looks up the views and sets their listeners
	 * again, then decides whether onStart should fetch routes. It relies on setContentView in
	 * onCreate having run.
	 */
	private void initialize() {
		user = PeachDelivery.getUser();
		if (user != null) {
			currentRoute = user.getSelectedRoute();
		}

        yesButton = (Button)findViewById(R.id.yesButton);
        dishListView = (ListView)findViewById(R.id.dishListView);
        addressLocationExpListView = (ExpandableListView)findViewById(R.id.addressLocationExpListView);
        restaurantNameTextView = (TextView)findViewById(R.id.restaurantNameTextView);
        deliveryDateTextView = (TextView)findViewById(R.id.deliveryDateTextView);
        infoMessageTextView = (TextView)findViewById(R.id.infoMessageTextView);
        locationsTextView = (TextView)findViewById(R.id.locationsTextView);

        // Only a default. updateViewData sets the listener that matches the route status.
        yesButton.setOnClickListener(acknowledgeButtonListener);
        addressLocationExpListView.setOnChildClickListener(locationOnClickListener);

        dishListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The click position indexes the route's current dish list, which matches the
				// array the adapter was built from as long as no refresh has replaced currentRoute
				// in between.
				Dish d = currentRoute.getRestaurantDishes().get(position);

				Intent intent = new Intent(DeliveryActivity.this, DishDetailsActivity.class);
				intent.putExtra("dish", d);
				startActivity(intent);
			}
		});

		Date now = new Date();

		// A refresh happens when HelperMethods asks for one. Otherwise it happens once per route
		// after its order cutoff has passed, or at once for a route without one. The route id is
		// recorded before the fetch runs, so later onStarts skip this even if that fetch fails.
		if (HelperMethods.checkIfRefreshNeeded()) {
			refresh = true;
		}
		else {
			if (user != null && !user.wasRouteRefreshedAfterCutoff(currentRoute.getId())) {
				if (currentRoute.getOrderCutoffTime() == null || now.after(currentRoute.getOrderCutoffTime())) {
					user.addRouteRefreshedAfterCutoff(currentRoute.getId());
					refresh = true;
				}
				else {
					// Before the cutoff nothing is recorded, so the next onStart checks this route
					// again.
					refresh = false;
				}
			}
			else {
				refresh = false;
			}
		}

        locationsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelperMethods.sendMixpanelMessage("Opening Map");

                Intent intent = new Intent(DeliveryActivity.this, MapActivity.class);
                startActivity(intent);
            }
        });
	}

	/**
	 * Replaces any existing timer and polls only while the route's cutoff is still ahead: the
	 * first RefreshRoutes runs 10 seconds after the call, then one every 20 seconds. The check is
	 * made once per call, so a schedule started before the cutoff keeps running past it until
	 * stopTimer. With no cutoff, or one already passed, the new timer is cancelled at once.
	 */
	private void startTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		// The Handler is bound to the thread calling startTimer, the main thread when called from
		// onResume. Posting to it moves each tick off the Timer thread, since AsyncTask.execute
		// must be called from the UI thread.
		final Handler handler = new Handler();
		timer = new Timer();

		Date now = new Date();

        if (currentRoute.getOrderCutoffTime() != null && now.before(currentRoute.getOrderCutoffTime())) {
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            // An exception while starting the task is dropped inside the posted
                            // runnable, so it does not reach the main thread's loop and the next
                            // tick tries again.
                            try {
                                new RefreshRoutes().execute();
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            };
            timer.schedule(doAsynchronousTask, 10000, 20000);
        }
        else {
            timer.cancel();
            timer.purge();
        }
	}
	
	/**
	 * cancel stops future runs, purge drops cancelled tasks from the queue, and the null tells
	 * startTimer that no timer exists.
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
    /**
     * Fetches the user's routes and swaps in the fresh copy of the current route, then, for routes
     * with several locations, fetches a delivery order and sorts the locations by it. It redraws
     * the screen when it finishes.
     */
    private class RefreshRoutes extends AsyncTask<Void, Void, Void> {
    	
    	private boolean loadDeliveryInfoUpdated = false;
    	
    	/**
    	 * The ten-hour check runs when the task is constructed, on the caller's thread, and resets
    	 * the clock immediately, so the flag is used up even if the request later fails. For
    	 * example, eleven hours since the last update sets the flag, and a refresh constructed
    	 * shortly afterwards finds it false.
    	 */
    	public RefreshRoutes() {
    		if(PeachDelivery.hoursSinceLastDeliveryInfoUpdatedTime() > 10) {
    			loadDeliveryInfoUpdated = true;
    			PeachDelivery.resetLastDeliveryInfoUpdatedTime();
    		}
    	}
    	
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog();
        }
 
        @Override
        protected Void doInBackground(Void... arg0) {
			String url;
			// Delivery service users fetch the service's routes. Restaurant users fetch the
			// restaurant's routes, passing the flag set in the constructor.
			if (user.getDeliveryServiceId() != null) {
				url = UrlBuilder.getInstance().getDeliveryServiceRoutesUrl();
			}
			else {
				url = UrlBuilder.getInstance().getRestaurantRoutesUrl(loadDeliveryInfoUpdated);
			}
			
            ServiceHandler sh = new ServiceHandler();
            
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET).getJsonStr();

            // A null body skips parsing and keeps the current route, but the ordering step below
            // still runs.
            if (jsonStr != null) {
                try {
                    // The body must be a JSON array of route objects. Anything else throws, and
                    // the exception is printed without updating the user's route list.
                    JSONArray routeArray = new JSONArray(jsonStr);

                    List<Route> routes = new ArrayList<Route>();
                    for (int i = 0; i < routeArray.length(); i++) {
                    	JSONObject routeObject = routeArray.getJSONObject(i);
                        Route route = HelperMethods.getRouteFromJson(routeObject);

                        routes.add(route);
                    
                        // Only the route with the current id replaces currentRoute. If none
                        // matches, the old object stays, and its id is still stored as selected.
                        if (route.getId().equals(currentRoute.getId())) {
                            currentRoute = route;
                            // Images are loaded for the new route's locations through the shared
                            // LocationsImageCache.
                            imageCache.loadImages(currentRoute.getLocations());
                        }
                    }
                    
                    user.setRoutes(routes);
                    // Selecting by id keeps the user on the same route after the route list is
                    // replaced.
                    user.setSelectedRouteId(currentRoute.getId());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Ordering only matters with two or more locations. The order is fetched when none is
            // stored for the route, and again on every refresh once the cutoff has passed or when
            // the route has none.
            if (currentRoute.getLocations().size() > 1) {
                Map<String, List<String>> routeAddressesOrders = PeachDelivery.getRouteAddressesOrders();
                Map<String, List<Integer>> routeLocationsDeliverySorting = PeachDelivery.getRouteLocationsDeliverySorting();
            	
            	Date now = new Date();
            	
            	if (!routeAddressesOrders.containsKey(currentRoute.getId()) || currentRoute.getOrderCutoffTime() == null || now.after(currentRoute.getOrderCutoffTime()))
            	{
            		try {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
		            	String locationOrderJson = sh.makeServiceCall(urlBuilder.getRouteLocationsDeliveryOrderUrl(currentRoute.getId()), ServiceHandler.GET, params).getJsonStr();

		            	if (locationOrderJson != null) {
			    			List<String> addressesInOrder = new ArrayList<String>();
			            	List<Integer> locationsInOrder = new ArrayList<Integer>();
			            	// The body is a JSON object whose keys are location ids and whose
			            	// values are integer ranks. A value that is not an Integer fails the
			            	// cast, and a key that is not numeric fails parseInt further down;
			            	// both end in the catch below.
			            	JSONObject json = new JSONObject(locationOrderJson);
			            	
			            	ArrayList<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>();
							Iterator<?> keys = json.keys();
						    
						    while(keys.hasNext()) {
						    	String key = (String)keys.next();
						    	Map.Entry<String, Integer> entry = new AbstractMap.SimpleEntry<String, Integer>(key, (Integer)json.get(key));
						        list.add(entry);
						    }
						    
						    // Sorts the entries by rank, lowest first.
						    Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
					            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
					                return o1.getValue().compareTo(o2.getValue());
					            }
					        });

						    // Walking in rank order, each id found on the route adds its number to
						    // locationsInOrder and its address to addressesInOrder the first time
						    // that address appears. Ids not on the route are skipped. For example,
						    // {"7":2,"3":1,"9":3} with locations 3 and 9 at address A and 7 at B
						    // gives locations [3, 7, 9] and addresses [A, B].
						    for (int i=0; i<list.size(); i++) {
						    	Map.Entry<String, Integer> entry = list.get(i);
						    	Location l = currentRoute.getLocationById(entry.getKey());
						    	
						    	if (l != null) {
						    		String address = l.getAddress();
						    		locationsInOrder.add(Integer.parseInt(entry.getKey()));
						    		if (!addressesInOrder.contains(address)) {
						    			addressesInOrder.add(address);
						    		}
						    	}
						    }

				    		// Both maps are keyed by route id and overwrite any earlier order. The
				    		// address list is what updateViewData later uses to reorder the
				    		// address groups.
				    		routeAddressesOrders.put(currentRoute.getId(), addressesInOrder);
				    		routeLocationsDeliverySorting.put(currentRoute.getId(), locationsInOrder);
			    		
				    		// Locations sort by their index in locationsInOrder. A location whose
				    		// id is not found gets -1 and moves ahead of the ranked ones.
				    		Collections.sort(currentRoute.getLocations(), new Comparator<Location>() {
				    			public int compare (Location o1, Location o2) {
				    				return locationsInOrder.indexOf(o1.getId()) - locationsInOrder.indexOf(o2.getId());
				    			}
				    		});

                            // Each address's own location list is sorted the same way, so the
                            // children in the expandable list follow the delivery order too.
                            for (List<Location> locations : currentRoute.getAddressLocationMap().values()) {
                                Collections.sort(locations, new Comparator<Location>() {
                                    public int compare (Location o1, Location o2) {
                                        return locationsInOrder.indexOf(o1.getId()) - locationsInOrder.indexOf(o2.getId());
                                    }
                                });
                            }

				    		// The updated maps are handed back through PeachDelivery's setters
				    		// after both have been filled.
				    		PeachDelivery.setRouteAddressesOrders(routeAddressesOrders);
				    		PeachDelivery.setRouteLocationsDeliverySorting(routeLocationsDeliverySorting);
		            	}
            		}
            		catch (Exception e) {
						// The stack trace is turned into text and passed to
						// HelperMethods.sendMixpanelMessage. Since nothing is stored on failure,
						// the previously saved order stays in effect.
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						String exceptionAsString = sw.toString();
						HelperMethods.sendMixpanelMessage("Exception processing delivery order - " + exceptionAsString);
            		}
            	}
            }

            return null;
        }
 
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread, where the dialog and views may be touched. updateViewData
            // redraws even after a failed fetch, using whatever currentRoute holds.
            hideDialog();

            updateViewData();
        }
    }

    private class StartDelivery extends AsyncTask<Void, Void, Void> {

		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            HelperMethods.sendMixpanelMessage("Starting delivery");
            showDialog();
        }
 
        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();

            // The user's restaurant id is appended as a query parameter to the start-delivery URL.
            // The response is not read.
            String url = urlBuilder.getStartDeliveryUrl() + "&restaurant_id=" + user.getRestaurantId();
            sh.makeServiceCall(url, ServiceHandler.GET);

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideDialog();
        	new RefreshRoutes().execute();
        }
    }

    /**
     * Sends the food-ready call, ignores the response, and then refreshes the routes.
     */
    private class FoodReady extends AsyncTask<Void, Void, Void> {

		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            HelperMethods.sendMixpanelMessage("Marking food as ready");
            showDialog();
        }
 
        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();

            sh.makeServiceCall(urlBuilder.getFoodReadyUrl(), ServiceHandler.GET);

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideDialog();
        	new RefreshRoutes().execute();
        }
    }

    /**
     * The server response is not read. Whatever the outcome, onPostExecute starts RefreshRoutes so
     * the screen shows the status the server now reports.
     */
    private class AcceptOrders extends AsyncTask<Void, Void, Void> {

		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            HelperMethods.sendMixpanelMessage("Accepting orders");
            showDialog();
        }
 
        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();

            sh.makeServiceCall(urlBuilder.getAcceptOrdersUrl(), ServiceHandler.GET);

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // hideDialog clears the field first, so RefreshRoutes.onPreExecute builds a new dialog
            // rather than reusing the dismissed one.
            hideDialog();
        	new RefreshRoutes().execute();
        }
    }

    /**
     * Same pattern as AcceptOrders: one call to the acknowledge URL with the response ignored,
     * then a refresh.
     */
    private class AcknowledgeDishes extends AsyncTask<Void, Void, Void> {

		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            HelperMethods.sendMixpanelMessage("Acknowledging dishes");
            showDialog();
        }
 
        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();

            sh.makeServiceCall(urlBuilder.getAcknowledgeDishesUrl(), ServiceHandler.GET);

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideDialog();
        	new RefreshRoutes().execute();
        }
    }
    
    /**
     * Reuses the held dialog when one exists and only shows it again if it is hidden. This keeps
     * back-to-back tasks to one dialog at a time.
     */
    private void showDialog() {
        if(pDialog == null) {
	        pDialog = new ProgressDialog(this);
	        pDialog.setMessage("Please wait...");
	        // Not cancelable, so the user cannot dismiss it while a request is running.
	        pDialog.setCancelable(false);
	        pDialog.show();
        }
        else if(!pDialog.isShowing()) {
        	pDialog.show();
        }
    }

    /**
     * Exceptions from dismiss are swallowed, and the finally block always clears the field, so the
     * next showDialog starts over with a new dialog.
     */
    private void hideDialog() {
    	try {
	        if(pDialog != null && pDialog.isShowing()) {
	            pDialog.dismiss();
	        }
    	}
    	catch(Exception ex) {
    	}
    	finally {
    		pDialog = null;
    	}
    }

    /**
     * Asks for confirmation first. Only YES starts AcknowledgeDishes, and NO just closes the
     * dialog.
     */
    private View.OnClickListener acknowledgeButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(DeliveryActivity.this);
            builder.setMessage("Are you sure these are the correct dishes?");
            builder.setTitle("Acknowledge Dishes");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,int which) {

            	   new AcknowledgeDishes().execute();
               }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,int which) {
            	   dialog.cancel();
               }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    /**
     * Asks for confirmation first. Only YES starts AcceptOrders.
     */
    private View.OnClickListener acceptOrdersButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(DeliveryActivity.this);
            builder.setMessage("Accept orders and begin preparation for delivery?");
            builder.setTitle("Accept Orders");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,int which) {

            	   new AcceptOrders().execute();
               }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,int which) {
            	   dialog.cancel();
               }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    private View.OnClickListener startDeliveryButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(DeliveryActivity.this);
            builder.setMessage("Pick up dishes and begin delivery?");
            builder.setTitle("Start Delivery");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,int which) {

            	   new StartDelivery().execute();
               }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,int which) {
            	   dialog.cancel();
               }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    private View.OnClickListener foodReadyButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(DeliveryActivity.this);
            builder.setMessage("Mark food as ready for pick-up?");
            builder.setTitle("Food Ready");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,int which) {

            	   new FoodReady().execute();
               }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,int which) {
            	   dialog.cancel();
               }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    /**
     * Opens the tapped location's details and waits for a result that may trigger a refresh.
     */
    private ExpandableListView.OnChildClickListener locationOnClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// The group position indexes currentRoute.getAddresses(), the same list handed to the
			// adapter, and the child position indexes that address's location list.
			Location location = currentRoute.getAddresses().get(groupPosition).getLocationList().get(childPosition);
			Intent intent = new Intent(DeliveryActivity.this, DeliveryDetailsActivity.class);
			intent.putExtra("location", location);
			// Requesting a result with REFRESH lets onActivityResult show the toast and refresh
			// when the details screen reports a delivery.
			startActivityForResult(intent, REFRESH);

            return false;
		}
    };

    private ExpandableListView.OnGroupClickListener addressOnClickListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			return false;
		}
    };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        // Delivery service users get a different menu resource from restaurant users.
        if (PeachDelivery.getUser() != null && PeachDelivery.getUser().getDeliveryServiceId() != null) {
            inflater.inflate(R.menu.delivery_activity_ds_actions, menu);
        }
        else {
            inflater.inflate(R.menu.delivery_activity_actions, menu);
        }
		
		// Kept so onKeyUp can open the overflow menu from the hardware menu key.
		mainMenu = menu;

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {

	        // Both refresh items, action_refresh here and action_refresh2 below, start the same
	        // RefreshRoutes.
	        case R.id.action_refresh:
	        	new RefreshRoutes().execute();
	        	return true;
	        	
			case R.id.action_help:
            case R.id.action_help2:
				displayCallSupportDialog();
	        	return true;

	        case R.id.action_refresh2:
	        	new RefreshRoutes().execute();
	        	return true;
	        	
			case R.id.nav_to_restaurant:
				String restaurantLatLng = "";
				// Builds the destination as "latitude,longitude" from the route's restaurant for
				// the maps directions request.
				restaurantLatLng += currentRoute.getRestaurant().getLatitude() + ",";
				restaurantLatLng += currentRoute.getRestaurant().getLongitude();

				HelperMethods.sendMixpanelMessage("Using Navigation to " + currentRoute.getRestaurant().getName());

				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?daddr=" + restaurantLatLng));
				startActivity(intent);

				return true;
				
			case R.id.action_weekly_menu:
                String weeklyMenuUrl;
                // The weekly menu URL depends on whether the user belongs to a delivery service.
                if (PeachDelivery.getUser().getDeliveryServiceId() != null)
                {
                    weeklyMenuUrl = urlBuilder.getWeeklyMenuDSUrl();
                }
                else {
                    weeklyMenuUrl = urlBuilder.getWeeklyMenuUrl();
                }

				Intent weeklyMenuIntent = new Intent(Intent.ACTION_VIEW);
				weeklyMenuIntent.setData(Uri.parse(weeklyMenuUrl));
				startActivity(weeklyMenuIntent);

				return true;
				
			case R.id.action_print:
				// Sends the route's current address list to the printer, in whatever order
				// updateViewData left it.
				BluetoothService.getInstance().sendToPrinter(currentRoute.getAddresses(), null);
				return true;

			case R.id.action_map2:
                HelperMethods.sendMixpanelMessage("Opening Map");

                Intent mapIntent = new Intent(this, MapActivity.class);
	        	startActivity(mapIntent);
	        	
	        	return true;

	        case R.id.action_reviews:
                HelperMethods.sendMixpanelMessage("Opening Reviews");

                Intent reviewsIntent = new Intent(this, ReviewsActivity.class);
	        	startActivity(reviewsIntent);
	        	
	        	return true;
	        	
	        case R.id.action_invoice:
	        	// Only managers of the logged-in restaurant get the invoice page. Anyone else gets
	        	// a toast and nothing opens.
	        	if (user.getLoggedInRestaurant().getUserIsManager()) {
		        	HelperMethods.sendMixpanelMessage("Opening Invoices");
		        	String url = urlBuilder.getInvoiceUrl();
	
		        	Intent invoiceIntent = new Intent(Intent.ACTION_VIEW);
					invoiceIntent.setData(Uri.parse(url));
					startActivity(invoiceIntent);
	        	}
	        	else
	        	{
		        	Toast t = Toast.makeText(this, "Sorry, this feature is for managers only!", Toast.LENGTH_LONG);
		        	t.show();
	        	}
	        	
	        	return true;
	        	
	        case R.id.action_version:
                displayVersionDialog();

                return true;
	        	
	        case R.id.action_logout:
	        	// Users with more than one restaurant go to restaurant selection. Everyone else
	        	// goes to phone-number login.
	        	if (PeachDelivery.getUser() != null && PeachDelivery.getUser().getRestaurants() != null && PeachDelivery.getUser().getRestaurants().size() > 1)
	        	{
	        		Intent loginIntent = new Intent(this, LoginSelectRestaurantActivity.class);
		        	startActivity(loginIntent);
	        	}
	        	else
	        	{
	        		Intent loginIntent = new Intent(this, LoginPhoneNumberActivity.class);
		        	startActivity(loginIntent);
	        	}
	        	
	        	// Returns the superclass result rather than true after starting the login screen.
	        	return super.onOptionsItemSelected(item);

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
	    switch (keyCode) 
	    {
	    case KeyEvent.KEYCODE_MENU: 
	    	// The hardware menu key opens the overflow item, but only once onCreateOptionsMenu has
	    	// stored the menu.
	    	if (mainMenu != null) mainMenu.performIdentifierAction(R.id.menu_overflow, 0);
	    	break;
	    }

	    return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Sets a one-shot alarm that broadcasts to NotificationReceiver at 12:25 today, but only if
	 * the current time is still before 12:25.
	 */
	private void startNotificationTimer() {
        final Calendar calendar = Calendar.getInstance();
        final int hours = 12;
        final int minutes = 25;

        Date now = new Date();

        calendar.setTime(now);
        // At 11:50 the hour differs and is not past 12, so the alarm is set. At 12:10 the hour is
        // 12 with minutes below 25, so it is set. At 12:25 or 13:00 nothing is scheduled.
        if ((calendar.get(Calendar.HOUR_OF_DAY) != hours || calendar.get(Calendar.MINUTE) < minutes) &&
                calendar.get(Calendar.HOUR_OF_DAY) <= hours) {
            // Set the alarm to hours:minutes
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, 0);

            Intent myIntent = new Intent(this, NotificationReceiver.class);
            // The same intent and request code give the same PendingIntent each time, and
            // AlarmManager.set replaces an earlier alarm for it, so repeated creations do not
            // stack alarms.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // RTC does not wake the device. If the device is asleep, the broadcast is delivered
            // when it next wakes.
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        }
	}

    /**
     * After confirmation, ACTION_CALL places the call directly rather than opening the dialer,
     * which requires the CALL_PHONE permission.
     */
    private void displayCallSupportDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Call Support");
        alert.setMessage("Do you wish to call the Peach Operations Support line?");
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:5555550100"));
                startActivity(callIntent);
            }
        });
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Shows the app version hard-coded below alongside Build.VERSION.RELEASE. The dialog has no
     * buttons, so it closes by back or a touch outside it.
     */
    private void displayVersionDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("App version");
        String appVersion = "1.26";
        String deviceAndroidVersion = Build.VERSION.RELEASE;
        alert.setMessage("You are currently running app version: " + appVersion + " on Android version: " + deviceAndroidVersion);

        alert.show();
    }
}
