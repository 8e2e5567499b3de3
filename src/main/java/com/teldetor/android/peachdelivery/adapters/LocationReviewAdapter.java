/*
 * Feeds an expandable list in which each location is a group and its reviews are the children,
 * found in the map under that location. Group rows show the location name. Review rows show the
 * dish name and review text on a background chosen by whether the review is positive. A view is
 * inflated only when none is recycled, and ids are positions within the lists.
 */
package com.teldetor.android.peachdelivery.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.models.Location;
import com.teldetor.android.peachdelivery.models.Review;

import java.util.HashMap;
import java.util.List;

public class LocationReviewAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<Location> locationList;
	private HashMap<Location, List<Review>> locationReviewMap;

	public LocationReviewAdapter(Context context,
			List<Location> locationList,
			HashMap<Location, List<Review>> locationReviewMap) {
		this.context = context;
		this.locationList = locationList;
		this.locationReviewMap = locationReviewMap;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// The location at the group position must have an entry in the map; the review is then
		// picked from that list by child position.
		return this.locationReviewMap
				.get(this.locationList.get(groupPosition)).get(
						childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final Review review = (Review) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.review, null);
		}

		TextView reviewTextView = (TextView) convertView
				.findViewById(R.id.reviewTextView);
		TextView dishNameTextView = (TextView) convertView
				.findViewById(R.id.dishNameTextView);

		dishNameTextView.setText(review.getDishName());
		reviewTextView.setText(review.getReviewText());
		
		// Both branches recolour the text view's parent, which must be a LinearLayout for the cast
		// to hold. Setting the colour in both cases stops a recycled row from keeping the other
		// colour. The positive colour is the same one the route adapter uses for delivered and
		// finished rows.
		Boolean positive = review.getIsPositive();
		if (positive) {
			LinearLayout layout =(LinearLayout)reviewTextView.getParent();
			layout.setBackgroundColor(Color.parseColor("#ff84c4a5"));
		} else {
			LinearLayout layout =(LinearLayout)reviewTextView.getParent();
			layout.setBackgroundColor(Color.parseColor("#B36673"));
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Counts the reviews for the location at this position, using the same map lookup as
		// getChild.
		return this.locationReviewMap.get(this.locationList.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.locationList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.locationList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final Location location = (Location) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.review_location, null);
		}

		TextView locationNameTextView = (TextView) convertView
				.findViewById(R.id.locationNameTextView);
		
		// Group rows bind only the name; whether the group is expanded does not change them.
		locationNameTextView.setText(location.getName());


		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Returns false because ids are list positions, which shift when the lists change.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
