/*
 * Feeds an expandable list of delivery routes, with each route a group whose children are the
 * locations mapped to it. Group rows show who delivers, the pickup, delivery and cutoff times, and
 * a status. The wording and colours of the status depend on whether the current user has a
 * delivery service id. Without one, routes are numbered and judged by the restaurant status. With
 * one, routes carry the restaurant name and address and are judged by the delivery service status
 * together with the restaurant status. Child rows reuse the location layout, hide its count and
 * delivery time blocks, and are coloured by delivery.
 */
package com.teldetor.android.peachdelivery.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldetor.android.peachdelivery.LocationsImageCache;
import com.teldetor.android.peachdelivery.PeachDelivery;
import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.models.Location;
import com.teldetor.android.peachdelivery.models.Route;
import com.teldetor.android.peachdelivery.models.Route.DeliveryStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RouteLocationAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<Route> routeList;
	private HashMap<Route, List<Location>> routeLocationMap;

	public RouteLocationAdapter(Context context,
			List<Route> routeList,
			HashMap<Route, List<Location>> routeLocationMap) {
		this.context = context;
		this.routeList = routeList;
		this.routeLocationMap = routeLocationMap;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Two lookups resolve a child: route by group position, then its location list from the
		// map, which needs an entry for each listed route.
		return this.routeLocationMap
				.get(this.routeList.get(groupPosition)).get(
						childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final Location location = (Location) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.location, null);
		}
		
		// Each bind disables the row and clears its click listener, whether the row was just
		// inflated or recycled.
		convertView.setEnabled(false);
		convertView.setOnClickListener(null);
		
		TextView locationNameTextView = (TextView) convertView
				.findViewById(R.id.locationNameTextView);
		
		TextView deliveryTimeTextView = (TextView) convertView
				.findViewById(R.id.deliveryTimeTextView);
		deliveryTimeTextView.setText(location.getDeliveryTimeText());
		
		// Builds the name in bold above the address in small text as an HTML string, then converts
		// it to styled text.
		locationNameTextView.setText(Html.fromHtml("<b>"+location.getName()
				+"</b><br /><small>" +location.getAddress()+"</small>"));
		
		LinearLayout orderCountsLayout = (LinearLayout) convertView.findViewById(R.id.orderCountsLayout);
		// The address adapter shares this layout. Here both the count block and the delivery time
		// block are hidden, so the delivery time text set above does not appear.
		orderCountsLayout.setVisibility(View.GONE);

		LinearLayout deliveryTimeLayout = (LinearLayout) convertView.findViewById(R.id.deliveryTimeLayout);
		deliveryTimeLayout.setVisibility(View.GONE);
		
		Boolean delivered = location.getDelivered();
		// The parent of the name view is recoloured in both branches, so a recycled row does not
		// carry over the delivered colour.
		if (delivered) {
			LinearLayout layout = (LinearLayout)locationNameTextView.getParent();
			layout.setBackgroundColor(Color.parseColor("#ff84c4a5"));
		} else {
			LinearLayout layout = (LinearLayout)locationNameTextView.getParent();
			layout.setBackgroundColor(Color.parseColor("#ffffff"));
		}

		ImageView symbolImageView = (ImageView) convertView
				.findViewById(R.id.symbolImageView);
		LocationsImageCache imageCache = LocationsImageCache.getInstance();
		BitmapDrawable bd = imageCache.getSymbol(location.getSymbolUrl());
		symbolImageView.setImageDrawable(bd);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.routeLocationMap.get(this.routeList.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.routeList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.routeList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final Route route = (Route) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.route, null);
		}

		TextView routeTextView = (TextView) convertView
				.findViewById(R.id.routeNameTextView);
		TextView statusTextView = (TextView) convertView
				.findViewById(R.id.routeStatusTextView);
		TextView deliveredByTextView = (TextView) convertView.findViewById(R.id.deliveredByTextView);
		// The delivery service name is used when present; otherwise the route's restaurant is
		// named.
		if (route.getDeliveryServiceName() != null) {
			deliveredByTextView.setText("Delivered by "+route.getDeliveryServiceName());
		} else {
			deliveredByTextView.setText("Delivered by "+route.getRestaurant().getName());
		}
		
		TextView deliveryTimeTextView = (TextView) convertView.findViewById(R.id.deliveryTimeTextView);
		TextView cutoffTimeTextView =  (TextView) convertView.findViewById(R.id.cutoffTimeTextView);
		TextView locationsTextView = (TextView) convertView.findViewById(R.id.locationsTextView);
		TextView driverPickupTextView = (TextView) convertView.findViewById(R.id.driverPickupTimeView);
		driverPickupTextView.setText(route.getPickupTimeText());
		
		deliveryTimeTextView.setText("Delivery time: "+ route.getDeliveryTimeText());
		cutoffTimeTextView.setText("Cutoff time: "+ route.getOrderCutoffTimeText());
		
		// A recycled row first loses the colours and the hidden locations text of the route it
		// showed before.
		statusTextView.setBackgroundColor(Color.TRANSPARENT);
		routeTextView.setBackgroundColor(Color.TRANSPARENT);
		locationsTextView.setVisibility(View.VISIBLE);

		// A null delivery service id on the current user selects the branch that reads the
		// restaurant status (getrStatus). Any other value reads the delivery service status
		// (getDsStatus) first.
		if (PeachDelivery.getUser().getDeliveryServiceId() == null) {
			// Routes are numbered from one by position; for example, group 0 shows Route 1, so the
			// numbers follow the order of routeList.
			int routeIndex = groupPosition+1;
			routeTextView.setText("Route "+routeIndex);
			
			if (route.getrStatus() == DeliveryStatus.NONE) {
				statusTextView.setText("Not Acknowledged");
				statusTextView.setBackgroundColor(Color.parseColor("#B36673"));
				routeTextView.setBackgroundColor(Color.parseColor("#B36673"));
			} else if (route.getrStatus() == DeliveryStatus.RESTAURANT_ACKNOWLEDGED) {
			    // A route acknowledged by the restaurant but still in that state after its order
			    // cutoff, or without one, is shown as not accepted. Before the cutoff it reads
			    // "Acknowledged".
			    Date now = new Date();
			    if (route.getOrderCutoffTime() == null || now.after(route.getOrderCutoffTime())) {
			    	statusTextView.setText("Orders Not Accepted");
					statusTextView.setBackgroundColor(Color.parseColor("#B36673"));
					routeTextView.setBackgroundColor(Color.parseColor("#B36673")); 
			    } else {
			    	statusTextView.setText("Acknowledged");
			    }
			} else if (route.getrStatus() == DeliveryStatus.ACCEPTED_ORDERS) {
				statusTextView.setText("Accepted Orders");
			} else if  (route.getrStatus() == DeliveryStatus.FINISHED) {
				// Only FINISHED hides the locations text in this branch. Every other status leaves
				// it visible.
				statusTextView.setText("Finished");
				statusTextView.setBackgroundColor(Color.parseColor("#ff84c4a5"));
				routeTextView.setBackgroundColor(Color.parseColor("#ff84c4a5"));
				locationsTextView.setVisibility(View.GONE);
			}
			
			// The cutoff line appears only in this branch; the delivery service branch hides it. A
			// custom cutoff is shown in red, otherwise in the delivered-by view's colours.
			cutoffTimeTextView.setVisibility(View.VISIBLE);
			if (route.getHasCustomCutoffTime()) {
				cutoffTimeTextView.setTextColor(context.getResources().getColor(
						R.color.peach_red));
			} else {
				cutoffTimeTextView.setTextColor(deliveredByTextView.getTextColors());
			}
			
		} else {
			routeTextView.setText(Html.fromHtml("<b>"+route.getRestaurant().getName()
					+"</b><br /><small>" +route.getRestaurant().getAddress()+"</small>"));
			
			// The order of checks matters here. A route the delivery service has not acknowledged
			// reads Not Acknowledged whatever the restaurant status. Only once the restaurant has
			// accepted orders or finished does the row invite the driver to begin, or show
			// Finished when the service is done. Any other restaurant status reads as waiting.
			if (route.getDsStatus() == DeliveryStatus.NONE) {
				statusTextView.setText("Not Acknowledged");
				statusTextView.setBackgroundColor(Color.parseColor("#B36673"));
				routeTextView.setBackgroundColor(Color.parseColor("#B36673"));
			} else if (route.getrStatus() == DeliveryStatus.ACCEPTED_ORDERS || route.getrStatus() == DeliveryStatus.FINISHED) {
				if (route.getDsStatus() != DeliveryStatus.FINISHED) {
					statusTextView.setText("Press to begin deliveries");
				} else if (route.getDsStatus() == DeliveryStatus.FINISHED) {
					statusTextView.setText("Finished");
					statusTextView.setBackgroundColor(Color.parseColor("#ff84c4a5"));
					routeTextView.setBackgroundColor(Color.parseColor("#ff84c4a5"));
					locationsTextView.setVisibility(View.GONE);
				}
			} else {
				statusTextView.setText("Waiting for Restaurant to Accept Orders");
			}
			
			cutoffTimeTextView.setVisibility(View.GONE);
		}
		
		// Applies to both branches: red for a custom delivery time, otherwise the delivered-by
		// view's colours, so a recycled row returns to normal.
		if (route.getHasCustomDeliveryTime()) {
			deliveryTimeTextView.setTextColor(context.getResources().getColor(
					R.color.peach_red));
		} else {
			deliveryTimeTextView.setTextColor(deliveredByTextView.getTextColors());
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Returns false because group and child ids are positions, which change when the lists are
		// reordered.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
