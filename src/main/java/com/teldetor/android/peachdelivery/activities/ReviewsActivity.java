/*
 * Shows reviews grouped by location in an expandable list, loaded as JSON from the reviews URL.
 * onCreate sends a user who is not logged in to LoginActivity; otherwise it starts an unfiltered
 * GetReviews load. The load button opens a two-picker dialog. Its OK button copies the chosen days
 * into fromDate and toDate, sets dateSet and loads again with a date range. GetReviews rebuilds
 * locationList and locationReviewMap off the UI thread, then updateViewData hands both to
 * LocationReviewAdapter. The pDialog field is shared across loads and cleared after each one.
 */
package com.teldetor.android.peachdelivery.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.teldetor.android.peachdelivery.PeachDelivery;
import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.ServiceHandler;
import com.teldetor.android.peachdelivery.UrlBuilder;
import com.teldetor.android.peachdelivery.adapters.LocationReviewAdapter;
import com.teldetor.android.peachdelivery.models.Location;
import com.teldetor.android.peachdelivery.models.Review;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsActivity extends ActionBarActivity {

	/**
	 * Group order for the list. Every GetReviews run rebuilds it from scratch, so it is empty
	 * until the first load finishes and also after a failed load.
	 */
	private List<Location> locationList;
	private HashMap<Location, List<Review>> locationReviewMap;
	
	/**
	 * Both start as the current moment in initialize and are only read once dateSet is true; only
	 * their year, month and day are ever changed or sent.
	 */
	Calendar fromDate;
	Calendar toDate;
	
	private ProgressDialog pDialog;
	
	//UI
	private ExpandableListView reviewListView;
	private TextView infoMessageTextView;
	private Button loadReviewsButton;
	private Menu mainMenu;
	
	/**
	 * False until the user confirms the date dialog; while false, loads request the reviews URL
	 * with no date parameters.
	 */
	Boolean dateSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reviews);
		
		dateSet = false;
		initialize();
		
		// if you are not logged in, take you to the login screen
		if(PeachDelivery.getUser() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {	
			new GetReviews().execute();
		}	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reviews_activity_actions, menu);
		mainMenu = menu; 
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){

		}
		return super.onOptionsItemSelected(item);
	}

	/** initialize details */
	private void initialize() {
		reviewListView = (ExpandableListView) findViewById(R.id.reviewsListView);
		infoMessageTextView = (TextView) findViewById(R.id.infoMessageTextView);
		loadReviewsButton = (Button) findViewById(R.id.loadReviewsButton);	
		
		loadReviewsButton.setOnClickListener(loadReviewsButtonListener);
		
		fromDate = Calendar.getInstance();
		toDate = Calendar.getInstance();
	}	
	
	private View.OnClickListener loadReviewsButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			View datePickerDialog = getLayoutInflater().inflate(R.layout.date_range_picker, null);
			final DatePicker dpStartDate = (DatePicker) datePickerDialog.findViewById(R.id.dpStartDate);		
			final DatePicker dpEndDate = (DatePicker) datePickerDialog.findViewById(R.id.dpEndDate);
			
			// hide the calendar view where the platform supports it
			try {
				// setCalendarViewShown is called by reflection. Where the method is missing, the
				// exception is swallowed by the empty catch, so the pickers keep their default
				// look and the dialog still opens.
				Method m = dpStartDate.getClass().getMethod("setCalendarViewShown", boolean.class);
			    m.invoke(dpStartDate, false);
			    
			    m = dpEndDate.getClass().getMethod("setCalendarViewShown", boolean.class);
			    m.invoke(dpEndDate, false);
			}catch(Exception ex) {}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ReviewsActivity.this);
			builder.setView(datePickerDialog);
			//set title/message
			builder.setTitle("Select start and end date");
			//Add the buttons
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
				       // User clicked OK button

				        fromDate.set(Calendar.YEAR, dpStartDate.getYear());
				        // DatePicker and Calendar both count months from 0, so the value passes
				        // through unchanged; the time of day left from getInstance is dropped
				        // later by the yyyy-MM-dd format.
				        fromDate.set(Calendar.MONTH, dpStartDate.getMonth());
				        fromDate.set(Calendar.DAY_OF_MONTH, dpStartDate.getDayOfMonth());

				        toDate.set(Calendar.YEAR, dpEndDate.getYear());
				        toDate.set(Calendar.MONTH, dpEndDate.getMonth());
				        toDate.set(Calendar.DAY_OF_MONTH, dpEndDate.getDayOfMonth());
				        
				        // Set before the load so the new GetReviews adds start_date and end_date;
				        // it stays true for the life of the activity.
				        dateSet = true;
				        dialog.dismiss();
				        new GetReviews().execute();
				   }
			});
			builder.create().show();
		}
	};

	/**
	 * update the view with new data
	 */
	private void updateViewData() {
		// An empty list covers a response with no locations as well as a failed or unparsable
		// request, so all of them show the same hint.
		if(locationList.size() == 0) {
			infoMessageTextView.setText("No reviews - try selecting a different date range!");
			infoMessageTextView.setVisibility(View.VISIBLE);
			reviewListView.setVisibility(View.GONE);
		} else {
			LocationReviewAdapter locationReviewAdapter = new LocationReviewAdapter(this, locationList, locationReviewMap);
			reviewListView.setAdapter(locationReviewAdapter);
			
			// Just expand all
			for(int i = 1; i <= locationList.size(); i++) {
				// Groups are numbered from 0, so i runs from 1 to size and expands i - 1; with 3
				// locations, groups 0, 1 and 2 are expanded.
				reviewListView.expandGroup(i - 1);
			}		
			infoMessageTextView.setVisibility(View.GONE);
			reviewListView.setVisibility(View.VISIBLE);
		}
	}
	
	private class GetReviews extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// pDialog is set to null after each load, so normally a new dialog is built here; an
			// existing one is only shown again if it is hidden.
			if (pDialog == null) {
				pDialog = new ProgressDialog(ReviewsActivity.this);
				pDialog.setMessage("Please wait...");
				pDialog.setCancelable(false);
				pDialog.show();
			} else {
				if (!pDialog.isShowing()) {
					pDialog.show();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Fresh collections replace the fields on every run; onPostExecute reads them on the
			// UI thread after this method returns.
			locationList = new ArrayList<Location>();
			locationReviewMap = new HashMap<Location, List<Review>>();

			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();
			
			String url = UrlBuilder.getInstance().getReviewsUrl();
			if(dateSet) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
				// Both parameters are appended straight to the base reviews URL, start first, each
				// formatted as yyyy-MM-dd.
				url += "?start_date=" + sdf.format(fromDate.getTime());
				url += "&end_date=" + sdf.format(toDate.getTime());
			}
			
			// Making a request to url and getting response
			ServiceHandler.ServiceResponse response = sh.makeServiceCall(url, ServiceHandler.GET);
			String stringResult = response.getJsonStr();

			if (stringResult != null) {
				try {	
					JSONObject json = new JSONObject(stringResult);
					// The value is read and discarded; if the key is absent, getString throws and
					// the catch skips every location.
					json.getString("avg_rating");
					JSONArray locationArray = json.getJSONArray("locations");
					
					if(locationArray.length() != 0) {
						for (int i = 0; i < locationArray.length(); i++) {
							JSONObject loc = locationArray.getJSONObject(i);	
							Location location = new Location();
							location.setName(loc.getString("location_name"));
							
							JSONArray reviewsArray = loc.getJSONArray("reviews");
							List<Review> reviewList = new ArrayList<Review>();
							for (int j = 0; j < reviewsArray.length(); j++) {
								JSONObject revJson = reviewsArray.getJSONObject(j);	
								Review review = new Review();
								review.setDishName(revJson.getString("dish_name"));
								review.setIsPositive(revJson.getBoolean("is_positive"));
								review.setReviewText(revJson.getString("review_text"));
								reviewList.add(review);
							}
							
							locationReviewMap.put(location, reviewList);
							// The same Location instance goes into the list and is used as the map
							// key, so list entries find their reviews. It is listed only once all of
							// its reviews were read.
							locationList.add(location);
						}
					}
				} catch (JSONException e) {
					// On a parse error the loop stops where it failed: locations already added
					// stay listed, the rest are dropped, and no message is shown to the user.
					e.printStackTrace();
				}
			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			updateViewData();
			// Dismiss the progress dialog
			try {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
			} catch (Exception e) {
			} finally {
				// Nulling in finally, even if dismiss throws, makes the next onPreExecute create a
				// new dialog.
				pDialog = null;
			}
		}
	}
}
