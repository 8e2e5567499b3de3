/*
 * Builds one list row per restaurant. getView inflates the row layout only when no recycled row is
 * passed in, and keeps the two text views in a holder stored as the row's tag. Later calls take
 * that holder back from the tag and fill in the name and address of data[position].
 */
package com.teldetor.android.peachdelivery.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.models.Restaurant;

/**
 * One row per restaurant with its name and address. The context must be an Activity, as for
 * DishAdapter.
 */
public class RestaurantAdapter extends ArrayAdapter<Restaurant> {
	/**
	 * The same array handed to the superclass; getView indexes it directly, so position must lie
	 * within its length.
	 */
	Restaurant data[] = null;
	Context context;
	int layoutResourceId;

	public RestaurantAdapter(Context context, int layoutResourceId, Restaurant[] data) {
		super(context, layoutResourceId, data);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RestaurantHolder restaurantHolder = null;

		if (row == null) {
			// The cast throws ClassCastException if the adapter was built with a context that is
			// not an Activity.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			restaurantHolder = new RestaurantHolder();
			restaurantHolder.restaurantName = (TextView) row
					.findViewById(R.id.restaurantNameTextView);
			restaurantHolder.restaurantAddress = (TextView) row
					.findViewById(R.id.restaurantAddressTextView);

			// The tag carries the holder, so a recycled row skips both findViewById lookups.
			row.setTag(restaurantHolder);
		} else {
			restaurantHolder = (RestaurantHolder) row.getTag();
		}

		Restaurant restaurant = data[position];
		restaurantHolder.restaurantName.setText(restaurant.getName());
		restaurantHolder.restaurantAddress.setText(restaurant.getAddress());

		return row;
	}

	static class RestaurantHolder {
		TextView restaurantName;
		TextView restaurantAddress;
	}
}
