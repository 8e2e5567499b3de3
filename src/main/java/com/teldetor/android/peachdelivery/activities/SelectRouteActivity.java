/*
 * Lists the logged-in user's delivery routes with their locations and sends the chosen route to
 * DeliveryActivity. Each onResume reloads the user from PeachDelivery. Routes are fetched by
 * LoadUserRoutes when missing or when a refresh is due; otherwise the cached list is shown, and a
 * user without a delivery service id who has exactly one route skips the list. updateViewData
 * sorts the routes in place and sets up the adapter, group clicks and the acknowledge button.
 * AcknowledgeDeliveries calls the server and then reloads, with the user and pDialog fields shared
 * by the UI callbacks and both tasks.
 */
package com.teldetor.android.peachdelivery.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldetor.android.peachdelivery.ExceptionHandler;
import com.teldetor.android.peachdelivery.HelperMethods;
import com.teldetor.android.peachdelivery.PeachDelivery;
import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.ServiceHandler;
import com.teldetor.android.peachdelivery.UrlBuilder;
import com.teldetor.android.peachdelivery.adapters.RouteLocationAdapter;
import com.teldetor.android.peachdelivery.models.Location;
import com.teldetor.android.peachdelivery.models.Route;
import com.teldetor.android.peachdelivery.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectRouteActivity extends ActionBarActivity {

	/**
	 * Reassigned from PeachDelivery.getUser() on every onResume; the tasks write routes into it
	 * and push it back with PeachDelivery.setUser.
	 */
	private User user = null;	
	/**
	 * Set by HelperMethods.checkIfRefreshNeeded in initialize; true forces a reload even when
	 * routes are cached.
	 */
	private Boolean refresh = false;
	
	// UI
	private ExpandableListView routeListView;
	private TextView infoMessageTextView;
	/**
	 * Each task's onPreExecute replaces it with a new dialog, and onPause dismisses and clears it.
	 */
	private ProgressDialog pDialog;
	private Button yesButton;
	/**
	 * Kept so the hardware menu key in onKeyUp can open the overflow item; it is null until
	 * onCreateOptionsMenu runs.
	 */
	private Menu menu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Setup handler for uncaught exceptions.
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());		
		}

		setContentView(R.layout.activity_select_route);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// initialize runs on every resume rather than in onCreate, so a user or refresh flag
		// changed by another screen is picked up when returning here.
		initialize();
		
		// if you are not logged in, take you to the login screen
		if(user == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			// CLEAR_TASK with NEW_TASK empties the back stack, so Back from the login screen
			// cannot return here.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);			
			startActivity(intent);
		} else {
			// Cached routes are reused unless they are null or refresh is set; LoadUserRoutes
			// applies the same one-route shortcut after loading.
			if(user.getRoutes() == null || refresh) {
				new LoadUserRoutes().execute();
			} else {
				// if this is not a delivery service and there is only one route, go straight there
				if(user.getDeliveryServiceId() == null && user.getRoutes().size() == 1) {
					proceed(user.getRoutes().get(0));
				} else {
					updateViewData();
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

	    // Dismissing here keeps a dialog from outliving the window; the tasks' null checks cope
	    // with the field being null when they finish.
	    if (pDialog != null && pDialog.isShowing()) {
	    	pDialog.dismiss();
	    }
	    pDialog = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater inflater = getMenuInflater();
	    
	    // show delivery service actions menu - this will restrict what the user can do
	    if(PeachDelivery.getUser() == null || PeachDelivery.getUser().getDeliveryServiceId() == null) {
	    	inflater.inflate(R.menu.select_route_activity_actions, menu);
		} else {
			inflater.inflate(R.menu.select_route_activity_ds_actions, menu);	   
		}

		this.menu = menu;

		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
	public boolean onKeyUp(int keycode, KeyEvent e) {
		switch(keycode) {
		   case KeyEvent.KEYCODE_MENU:
			   if(menu != null) {
				   menu.performIdentifierAction(R.id.menu_overflow, 0);
			   }
		}
		return super.onKeyUp(keycode, e);
    }
	
	/**
	 * This is also called when the action bar buttons are selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled cases return true; logout and unknown ids return the superclass result.
		Boolean selectHandled = true;
		
		switch (item.getItemId()) {
			// The two ids of each pair (refresh and refresh2, help and help2) run the same action.
			case R.id.action_refresh2:
				new LoadUserRoutes().execute();
				break;
		    	
			case R.id.action_refresh:
				new LoadUserRoutes().execute();
				break;
			
			case R.id.action_help2:
				displayCallSupportDialog();
				break;
			
			case R.id.action_help:
				displayCallSupportDialog();
				break;		    		
			
			case R.id.action_weekly_menu:
				final String url;
				// Reads the user from PeachDelivery rather than the field; the chosen page is
				// handed to another app via ACTION_VIEW.
				if(PeachDelivery.getUser().getDeliveryServiceId() != null) {
					// Delivery service weekly menu	    		
					url = UrlBuilder.getInstance().getWeeklyMenuDSUrl();
				} else {
					// Restaurant weekly menu
					url = UrlBuilder.getInstance().getWeeklyMenuUrl();
				}
	    		
				Intent weeklyMenuIntent = new Intent(Intent.ACTION_VIEW);
				weeklyMenuIntent.setData(Uri.parse(url));    		
				startActivity(weeklyMenuIntent);		    		
				break;
				
	        case R.id.action_reviews:
	        	HelperMethods.sendMixpanelMessage("Opening Reviews");
	        	Intent intent = new Intent(this, ReviewsActivity.class);
	        	startActivity(intent);
	        	break;
	        	
	        case R.id.action_invoice:
	        	// Non-managers get a toast and no page opens.
	        	if(user.getLoggedInRestaurant().getUserIsManager()) {
	        		HelperMethods.sendMixpanelMessage("Opening Invoices");
	        		String invoiceUrl = UrlBuilder.getInstance().getInvoiceUrl();
	
	        		Intent invoiceIntent = new Intent(Intent.ACTION_VIEW);
	        		invoiceIntent.setData(Uri.parse(invoiceUrl));    		
	        		startActivity(invoiceIntent);
	        	} else {
	        		Toast toast = Toast.makeText(this, "Sorry, this feature is for managers only!", Toast.LENGTH_LONG);
	        		toast.show();
	        	}
	        	break; 	        	
	        		        	
			case R.id.action_version:
				displayVersionDialog();
				break;
				
	        case R.id.action_logout:
	        	// More than one restaurant sends the user to restaurant selection; no user, no
	        	// restaurant list, or a single restaurant goes to phone-number login.
	        	if(PeachDelivery.getUser() != null 
	        		&& PeachDelivery.getUser().getRestaurants() != null 
	        		&& PeachDelivery.getUser().getRestaurants().size() > 1) {
	        		Intent loginIntent = new Intent(this, LoginSelectRestaurantActivity.class);
	            	startActivity(loginIntent);           	        		
	        	} else {
	            	Intent loginIntent = new Intent(this, LoginPhoneNumberActivity.class);
	            	startActivity(loginIntent);        		
	        	}
	        	selectHandled = super.onOptionsItemSelected(item);
	        	break;
	        	
			default:
	            selectHandled = super.onOptionsItemSelected(item);
	            break;
		}

		return selectHandled;
	}
	
	/**
	 * update the view with new data
	 */
	private void updateViewData() {
		// Routes stay null when their first load failed: there is nothing to list yet.
		if(user.getRoutes() == null) {
			infoMessageTextView.setText("Could not load routes");
			return;
		}
		if(user.getRoutes().size() == 0) {
			infoMessageTextView.setText("Nothing scheduled for today");
		} else {
			infoMessageTextView.setText("Select a route");
		}
		
		// Each route maps to its own locations for the child rows; sorting later only reorders the
		// list, so the keys stay valid.
		HashMap<Route, List<Location>> routeListHashMap = new HashMap<Route, List<Location>>();
		for(Route r : user.getRoutes()) {
			routeListHashMap.put(r, r.getLocations());
		}
		
		// Sort the list so it doesn't get mixed up when the status updates
		if(user.getRoutes() != null && user.getRoutes().size() > 0) {
			// routesSorted is the user's own list, so the sort reorders it in place and setRoutes
			// stores the same list back.
			List<Route> routesSorted = user.getRoutes();

			// Delivery service gets sorted by restaurant name
			if(user.getDeliveryServiceId() != null) {
				Collections.sort(routesSorted, new Comparator<Route>() {			
					@Override
					public int compare(Route object1, Route object2) {
						// String.compareTo is case-sensitive, so a restaurant named "Zeta" sorts
						// before one named "alpha".
						return object1.getRestaurant().getName().compareTo(object2.getRestaurant().getName());
					}
				});
				// Restaurants get sorted by id
			} else {
				Collections.sort(routesSorted, new Comparator<Route>() {			
					@Override
					public int compare(Route object1, Route object2) {
						return object1.getId().compareTo(object2.getId());
					}
				});
			}
			
			user.setRoutes(routesSorted);

			// The listener reads user.getRoutes() at click time, which matches the adapter rows
			// because both use this sorted list. Returning true consumes the click, so tapping a
			// group opens the route instead of toggling it.
			routeListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					Route route = user.getRoutes().get(groupPosition);

					// Go to that activity
					proceed(route);
					return true;
				}
			});		
		}
		
		
		// UI
		RouteLocationAdapter routeLocationAdapter = new RouteLocationAdapter(this, user.getRoutes(), routeListHashMap);
		routeListView.setAdapter(routeLocationAdapter);
		
		// Expand all routes that are not finished
		for(int i = 1; i <= user.getRoutes().size(); i++) {
			if(user.getRoutes().get(i - 1).getrStatus() == Route.DeliveryStatus.FINISHED) {
				routeListView.collapseGroup(i - 1);
			} else {
				routeListView.expandGroup(i - 1);
			}
		}
				
		// Hidden first, so a reload after acknowledging removes the button once no route is left
		// unacknowledged.
		yesButton.setVisibility(View.GONE);
		
		// check if we should show the acknowledge button
		if(user.getDeliveryServiceId() == null || user.getRoutes().size() < 1) {
			return;
		} else {
			Boolean allAcknowledged = true;
			// The button shows if any route still has dsStatus NONE; for example, with three
			// routes where one is NONE, it is visible.
			for(Route r : user.getRoutes()) {
				if(r.getDsStatus() == Route.DeliveryStatus.NONE) {
					allAcknowledged = false;
					break;
				}
			}
			if(!allAcknowledged) {
				yesButton.setVisibility(View.VISIBLE);
				yesButton.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SelectRouteActivity.this);
						builder.setTitle("Acknowledge deliveries?");
						builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		    		    	
				        	@Override
				            public void onClick(DialogInterface dialog, int which) {
				        		// The button stays until the reload that follows this call finds
				        		// every route acknowledged.
				        		new AcknowledgeDeliveries().execute();
				            }
				        });
				        
						builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
				            
						});
				        
						builder.create().show();
					}
				});			
			}
		}
	}

	/** initialize details */
	private void initialize() {
		user = PeachDelivery.getUser();
		routeListView = (ExpandableListView) findViewById(R.id.routeListView);
		infoMessageTextView = (TextView) findViewById(R.id.infoMessageTextView);
		yesButton = (Button) findViewById(R.id.yesButton);
		
		refresh = HelperMethods.checkIfRefreshNeeded();
	}

	/**
	 * proceed to the delivery view to get started
	 * @param route
	 */
	private void proceed(Route route) {
		// UrlBuilder is a shared singleton configured here with the restaurant, delivery service,
		// uuid, environment and route id, so the URLs DeliveryActivity builds point at this route.
		UrlBuilder.getInstance().setUp(user.getRestaurantId(), user.getDeliveryServiceId(), user.getUuid(), 
				PeachDelivery.getEnv(), route.getId());
		
		// The selected route id is stored and the user is pushed back to PeachDelivery before
		// DeliveryActivity starts.
		user.setSelectedRouteId(route.getId());
		PeachDelivery.setUser(user);
		
		Intent intent = new Intent(this, DeliveryActivity.class);
		startActivity(intent);
	}
	
	/*
	 * Side menu methods
	 */
	private void displayCallSupportDialog() {
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    alert.setTitle("Call Support");
	    alert.setMessage("Do you wish to call the Peach Operations Support line?");
	    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	  	public void onClick(DialogInterface dialog, int id) {         	
	  		// ACTION_CALL places the call without showing the dialer and needs the CALL_PHONE
	  		// permission.
	  		Intent callIntent = new Intent(Intent.ACTION_CALL);
	  		callIntent.setData(Uri.parse("tel:5555550100"));
	  		startActivity(callIntent);
	        }
	    });
	    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
	  	public void onClick(DialogInterface dialog, int id) {
	  		dialog.dismiss();
	        }
	    });
	    alert.show();     	  
	}  

    /** display the app version dialog */
	private void displayVersionDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("App version");
        String versionName = "1.26";
        
        // The message joins the fixed app version string with the device's Android release.
        String deviceAndroidVersion = Build.VERSION.RELEASE;
        alert.setMessage("You are currently running app version: " + versionName + " on Android version: " + deviceAndroidVersion);
        alert.show();
	}

	/**
	 * Background async task for acknowledging the deliveries
	 */
	private class AcknowledgeDeliveries extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			HelperMethods.sendMixpanelMessage("Delivery Service Acknowledging Deliveries");
			// A new dialog replaces any reference in pDialog; onPostExecute dismisses it before
			// the reload opens its own.
			pDialog = new ProgressDialog(SelectRouteActivity.this);
			pDialog.setMessage("Please wait...");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();	

			// The response is not read; whatever the result, the screen is refreshed by reloading
			// the routes.
			sh.makeServiceCall(UrlBuilder.getInstance().getAcknowledgeDeliveriesUrl(), ServiceHandler.GET);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismiss the progress dialog
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			
			// reload to refresh the screen
			new LoadUserRoutes().execute();
		}
	}
	
	/**
	 * Background async task for getting all the routes
	 */
	private class LoadUserRoutes extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(SelectRouteActivity.this);
			pDialog.setMessage("Please wait...");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();
			String url;
			if(user.getDeliveryServiceId() != null) {
				url = UrlBuilder.getInstance().getDeliveryServiceRoutesUrl();
			} else {
				url = UrlBuilder.getInstance().getRestaurantRoutesUrl();
			}
			ServiceHandler.ServiceResponse response = sh.makeServiceCall(url, ServiceHandler.GET);
			String stringResult = response.getJsonStr();
			
			if (stringResult != null) {
				try {
					JSONArray array = new JSONArray(stringResult);
					List<Route> routes = new ArrayList<Route>();
					List<Location> allRouteLocations = new ArrayList<Location>();
					
					if(array.length() != 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject j = array.getJSONObject(i);					
							Route route = HelperMethods.getRouteFromJson(j);					
							routes.add(route);				
							allRouteLocations.addAll(route.getLocations());
						}						
					}
					
					// Routes are only replaced after the whole array parsed. A null response or
					// any exception leaves the previous routes in place, or null on a first load.
					user.setRoutes(routes);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			PeachDelivery.setUser(user);
			// A failed first load leaves routes null, which updateViewData reports as "Could not
			// load routes".
			updateViewData();
			// Dismiss the progress dialog
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			
			// if this is not a delivery service and there is only one route, go straight there
			if(user.getDeliveryServiceId() == null && user.getRoutes() != null && user.getRoutes().size() == 1) {
				proceed(user.getRoutes().get(0));
			}
		}
	}
}
