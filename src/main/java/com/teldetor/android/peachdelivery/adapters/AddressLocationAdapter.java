/*
 * Feeds a two-level expandable list in which each address is a group and the locations filed under
 * it in the map are its children. Groups come from the address list by position. Children are
 * found by looking up the group's address in the map and indexing into the list it returns, so
 * every listed address needs a map entry. A view is inflated only when the list offers none to
 * recycle, and every field is rewritten on each bind so nothing from an earlier row survives.
 */
package com.teldetor.android.peachdelivery.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldetor.android.peachdelivery.HelperMethods;
import com.teldetor.android.peachdelivery.LocationsImageCache;
import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.models.Address;
import com.teldetor.android.peachdelivery.models.Location;

import java.util.HashMap;
import java.util.List;

public class AddressLocationAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<Address> addressList;
	private HashMap<Address, List<Location>> addressLocationMap;

	public AddressLocationAdapter(Context context, List<Address> addressList,
			HashMap<Address, List<Location>> addressLocationMap) {
		this.context = context;
		this.addressList = addressList;
		this.addressLocationMap = addressLocationMap;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Two lookups resolve a child: group position to address through the list, then address to
		// its location list through the map. If an address has no map entry, get returns null and
		// the second get throws.
		return this.addressLocationMap.get(
				this.addressList.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are only unique within a group; for example, the first location under every
		// address gets id 0. This matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final Location location = (Location) getChild(groupPosition,
				childPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.location, null);
		}

		TextView locationNameTextView = (TextView) convertView
				.findViewById(R.id.locationNameTextView);
		TextView deliveryTimeTextView = (TextView) convertView
				.findViewById(R.id.deliveryTimeTextView);

		locationNameTextView.setText(location.getName());

		TextView meatCountTextView = (TextView) convertView
				.findViewById(R.id.meatCountTextView);
		TextView vegCountTextView = (TextView) convertView
				.findViewById(R.id.vegCountTextView);
		TextView liteCountTextView = (TextView) convertView
				.findViewById(R.id.liteCountTextView);
		TextView sideCountTextView = (TextView) convertView
				.findViewById(R.id.sideCountTextView);
		TextView sideTypeTextView = (TextView) convertView
				.findViewById(R.id.sideTypeTextView);
		// The shared helper fills the count and side-type text for the location's dishes, and it
		// receives all five views in one call.
		HelperMethods.setOrderCountText(location.getDishes(), meatCountTextView,
				vegCountTextView, liteCountTextView, sideCountTextView, sideTypeTextView);

		deliveryTimeTextView.setText(location.getDeliveryTimeText());

		// A custom delivery time is shown in the red accent. Otherwise the name view's colours are
		// copied, which returns a recycled row to its normal text colour.
		if (location.getHasCustomDeliveryTime()) {
			deliveryTimeTextView.setTextColor(context.getResources().getColor(
					R.color.peach_red));
		} else {
			deliveryTimeTextView.setTextColor(locationNameTextView.getTextColors());
		}

		Boolean delivered = location.getDelivered();
		ImageView finishedImageView = (ImageView) convertView
				.findViewById(R.id.finishedImageView);
		ImageView deliveryTimeImageView = (ImageView) convertView
				.findViewById(R.id.deliveryTimeImageView);

		// Exactly one icon is visible: the finished icon once the location is delivered, the
		// delivery-time icon before that. Both branches set both views, so a recycled row never
		// keeps the wrong pair.
		if (delivered) {
			finishedImageView.setVisibility(View.VISIBLE);
			deliveryTimeImageView.setVisibility(View.GONE);
		} else {
			finishedImageView.setVisibility(View.GONE);
			deliveryTimeImageView.setVisibility(View.VISIBLE);
		}

		ImageView symbolImageView = (ImageView) convertView
				.findViewById(R.id.symbolImageView);
		// The symbol comes from one shared image cache keyed by the location's symbol url.
		// Whatever the cache returns replaces the previous row's image.
		LocationsImageCache imageCache = LocationsImageCache.getInstance();
		BitmapDrawable bd = imageCache.getSymbol(location.getSymbolUrl());
		symbolImageView.setImageDrawable(bd);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.addressLocationMap.get(this.addressList.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.addressList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.addressList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final Address address = (Address) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.address, null);
		}

		TextView addressTextView = (TextView) convertView
				.findViewById(R.id.addressTextView);
		// Group rows show only the address string, after it passes through the shortening helper.
		addressTextView.setText(HelperMethods.shortenAddress(address.getAddress()));
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
