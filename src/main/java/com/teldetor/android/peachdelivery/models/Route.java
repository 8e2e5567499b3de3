/*
 * Route holds one restaurant's delivery run: two status values, the offered and restaurant dishes,
 * the stops, and the cutoff, delivery and pickup times. setLocations also derives the addresses
 * list and addressLocationMap by grouping stops that share an address string, so those two stay in
 * step with locations only when it is called; setAddresses replaces the list alone. The text
 * getters format these times for display, and getPickupTimeText also reads the current user from
 * PeachDelivery to pick its label and offset.
 */
package com.teldetor.android.peachdelivery.models;

import com.teldetor.android.peachdelivery.PeachDelivery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Route {
	/**
	 * The same set of values serves both rStatus and dsStatus.
	 */
	public enum DeliveryStatus
	{
		NONE,
		RESTAURANT_ACKNOWLEDGED,
		DELIVERY_SERVICE_ACKNOWLEDGED,
		ACCEPTED_ORDERS,
		FOOD_PREPARED,
		DELIVERY_STARTED,
		FINISHED
	}
	
	private String id;
	private DeliveryStatus rStatus;
	private DeliveryStatus dsStatus;
	private List<Dish> offerings;
	private List<Address> addresses;
	private List<Location> locations;
	private List<Dish> restaurantDishes;
	private Restaurant restaurant;
	private Date orderCutoffTime;
	private Date deliveryTime;
	/**
	 * The explicit window is used only when both start and end are set; until then
	 * getDeliveryTimeText derives a window from deliveryTime.
	 */
	private Date deliveryWindowStartTime = null;
	private Date deliveryWindowEndTime = null;
	/**
	 * Null means getPickupTimeText derives pickup from deliveryTime.
	 */
	private Date pickupTime = null;
	private Integer deliveryServiceId;
	private Boolean hasCustomCutoffTime = false;
	private Boolean hasCustomDeliveryTime = false;
	private Boolean isCatering = false;
	/**
	 * The cutoff text carries the date and an AM/PM marker; the delivery text is a twelve-hour
	 * time with no marker.
	 */
	private SimpleDateFormat cutoffSdf = new SimpleDateFormat("yyyy-MM-dd hh:mm aaa");
	private SimpleDateFormat deliverySdf = new SimpleDateFormat("hh:mm");
	/**
	 * Built only by setLocations, so it is null until then; each value is the same list object the
	 * Address holds, so adding to one list shows in the other.
	 */
	private HashMap<Address, List<Location>> addressLocationMap;
	private String deliveryServiceName = null;
	
	public Boolean getIsCatering()
	{
		return isCatering;
	}
	
	public void setIsCatering(Boolean isCatering)
	{
		this.isCatering = isCatering;
	}
	
	/**
	 * Empty for a route without an order cutoff.
	 */
	public String getOrderCutoffTimeText()
	{
		if (this.orderCutoffTime == null)
		{
			return "";
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(this.orderCutoffTime);
		return cutoffSdf.format(cal.getTime());
	}
	
	public String getDeliveryTimeText()
	{
		// deliveryTime is read before any branch, so it must be non-null even when an explicit
		// window or the catering case is used.
		Calendar cal = Calendar.getInstance();
		cal.setTime(deliveryTime);
		String text;
		if (isCatering) // catering shows a single time
		{
			text = deliverySdf.format(cal.getTime());
		}
		else if (this.deliveryWindowStartTime != null && this.deliveryWindowEndTime != null) // explicit delivery window
		{
			cal.setTime(this.deliveryWindowStartTime);
			String fromStr = deliverySdf.format(cal.getTime());
			cal.setTime(this.deliveryWindowEndTime);
			String toStr = deliverySdf.format(cal.getTime());
			text = fromStr + " - " + toStr;
		}
		else // window derived from the delivery time
		{
			// For a delivery at 12:30 the window ends at 12:15, then moves back another 30
			// minutes, giving "11:45 - 12:15".
			cal.add(Calendar.MINUTE, -15);
			String toStr = deliverySdf.format(cal.getTime());
			cal.add(Calendar.MINUTE, -30);
			String fromStr = deliverySdf.format(cal.getTime());
			text = fromStr + " - " + toStr;
		}
		return text;
	}
	
	
	public Date getDeliveryTime() {
		return deliveryTime;
	}

	public void setDeliveryTime(Date deliveryTime) {
		this.deliveryTime = deliveryTime;
	}

	public void setDeliveryWindowStartTime(Date deliveryWindowStartTime) {
		this.deliveryWindowStartTime = deliveryWindowStartTime;
	}

	public void setDeliveryWindowEndTime(Date deliveryWindowEndTime) {
		this.deliveryWindowEndTime = deliveryWindowEndTime;
	}

	public String getPickupTimeText()
	{
		Calendar calendar = Calendar.getInstance();
		if (pickupTime != null) // if pickupTime is set explicitly, use it
		{
			calendar.setTime(pickupTime);
		}
		else // else, default to one hour before delivery
		{
			calendar.setTime(deliveryTime);
			// For a delivery at 12:30 with no pickupTime set, pickup becomes 11:30.
			calendar.add(Calendar.HOUR, -1);
		}
		String pickupTxt = "Driver pickup: ";
		// getUser must return a user here; for a delivery-service user the time moves back 5 more
		// minutes, explicit or derived, so 11:30 becomes "Food pickup: 11:25 AM".
		if (PeachDelivery.getUser().getDeliveryServiceId() != null) // user belongs to a delivery service
		{
			pickupTxt = "Food pickup: ";
			calendar.add(Calendar.MINUTE, -5);
		}
		return pickupTxt + (new SimpleDateFormat("hh:mm aaa")).format(calendar.getTime());
	}

	public void setPickupTime(Date pickupTime) {
		this.pickupTime = pickupTime;
	}

	public Boolean getHasCustomDeliveryTime() {
		return hasCustomDeliveryTime;
	}

	public void setHasCustomDeliveryTime(Boolean hasCustomDeliveryTime) {
		this.hasCustomDeliveryTime = hasCustomDeliveryTime;
	}

	public Boolean getHasCustomCutoffTime() {
		return hasCustomCutoffTime;
	}

	public void setHasCustomCutoffTime(Boolean hasCustomCutoffTime) {
		this.hasCustomCutoffTime = hasCustomCutoffTime;
	}

	public String getDeliveryServiceName() {
		return deliveryServiceName;
	}

	public void setDeliveryServiceName(String deliveryServiceName) {
		this.deliveryServiceName = deliveryServiceName;
	}

	public Date getOrderCutoffTime() {
		return orderCutoffTime;
	}

	public void setOrderCutoffTime(Date orderCutoffTime) {
		this.orderCutoffTime = orderCutoffTime;
	}

	public Integer getDeliveryServiceId() {
		return deliveryServiceId;
	}

	public void setDeliveryServiceId(Integer deliveryServiceId) {
		this.deliveryServiceId = deliveryServiceId;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public DeliveryStatus getrStatus() {
		return rStatus;
	}
	public void setrStatus(DeliveryStatus rStatus) {
		this.rStatus = rStatus;
	}
	public DeliveryStatus getDsStatus() {
		return dsStatus;
	}
	public void setDsStatus(DeliveryStatus dsStatus) {
		this.dsStatus = dsStatus;
	}
	public List<Dish> getOfferings() {
		return offerings;
	}
	public void setOfferings(List<Dish> offerings) {
		this.offerings = offerings;
	}
	public List<Dish> getRestaurantDishes() {
		return restaurantDishes;
	}
	public void setRestaurantDishes(List<Dish> restaurantDishes) {
		this.restaurantDishes = restaurantDishes;
	}
	public List<Address> getAddresses() {
		return addresses;
	}
	
	public List<Location> getLocations() {
		return locations;
	}
	
	/**
	 * Returns the first stop whose id matches, or null when none does; id is parsed on each pass,
	 * so non-numeric text throws NumberFormatException, and a null locations list throws
	 * NullPointerException.
	 */
	public Location getLocationById(String id) {
		Location toReturn = null;
		for (Location l : locations) {
			if (l.getId().intValue() == Integer.parseInt(id)) {
				toReturn = l;
				break;
			}
		}
		return toReturn;
	}
	
	/**
	 * Replaces addresses and addressLocationMap entirely, grouping stops in first-seen order;
	 * stops A at X, B at Y and C at X give X holding A and C, then Y holding B.
	 */
	public void setLocations(List<Location> locations) {
		this.locations = locations;
		addresses = new ArrayList<Address>();
		addressLocationMap = new HashMap<Address, List<Location>>();
		for (Location l : locations) {
			Address addressContainer = null;
			for (Address a : addresses) {
				// Plain string equality, so addresses that differ only in case or spacing form
				// separate groups.
				if (a.getAddress().equals(l.getAddress())) {
					addressContainer = a;
					break;
				}
			}
			if (addressContainer == null) {
				addressContainer = new Address();
				addressContainer.setAddress(l.getAddress());
				// Coordinates come from the first stop seen at each address; later stops there do
				// not change them.
				addressContainer.setLatitude(l.getLatitude());
				addressContainer.setLongitude(l.getLongitude());
				addressContainer.setLocationList(new ArrayList<Location>());
				addresses.add(addressContainer);
			}
			addressContainer.getLocationList().add(l);
		}
		for (Address a : addresses) {
			addressLocationMap.put(a, a.getLocationList());
		}
	}
	/**
	 * Does not touch locations or addressLocationMap, which keep whatever setLocations last built.
	 */
	public void setAddresses(List<Address> addresses) {
		this.addresses = addresses;
	}
	
	public HashMap<Address, List<Location>> getAddressLocationMap() {
		return addressLocationMap;
	}

	public Restaurant getRestaurant()
	{
		return this.restaurant;
	}
	
	public void setRestaurant(Restaurant restaurant)
	{
		this.restaurant = restaurant;
	}
	
}
