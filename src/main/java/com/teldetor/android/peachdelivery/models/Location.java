/*
 * Location describes one delivery stop: name, address, coordinates held as strings, parking and
 * dropoff notes with image URL lists, the delivery time, status flags and the dishes bound for it.
 * getDeliveryTimeText turns deliveryTime into display text, a single time for catering and
 * otherwise a thirty-minute window. equals compares only ids, so two objects with the same id are
 * equal even if every other field differs.
 */
package com.teldetor.android.peachdelivery.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Location implements Serializable {
	/**
	 * Defaults to false rather than null, so a fresh Location can be unboxed safely in boolean
	 * tests.
	 */
	private Boolean delivered = false;
	private Integer id;
	private String name;
	private Boolean late;
	private String parkingInfo;
	private String deliveryInfo;
	private List<String> dropoffImageUrls;
	private List<String> parkingImageUrls;
	private String latitude;
	private String longitude;
	/**
	 * Unboxed in getDeliveryTimeText, so setting it to null there throws NullPointerException.
	 */
	private Boolean isCatering = false;
	private Boolean hasCustomDeliveryTime = false;
	/**
	 * Twelve-hour pattern with no AM/PM marker, so both 1:30 AM and 1:30 PM print as 01:30.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
	private String symbolUrl = null;
	
	public void setSymbolUrl(String url)
	{
		symbolUrl = url;
	}
	
	public String getSymbolUrl()
	{
		return symbolUrl;
	}
	
	/**
	 * deliveryTime must be set first, because Calendar.setTime reads the date it is given.
	 */
	public String getDeliveryTimeText()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(deliveryTime);
		String text;
		if (isCatering)
		{
			text = sdf.format(cal.getTime());
		}
		else
		{
			// window ends 15 minutes before delivery and spans 30 minutes
			cal.add(Calendar.MINUTE, -15);
			String toStr = sdf.format(cal.getTime());
			// Moves back from the already shifted time, so the window starts 45 minutes before
			// delivery; for a delivery at 12:00 the text is "11:15 - 11:45".
			cal.add(Calendar.MINUTE, -30);
			String fromStr = sdf.format(cal.getTime());
			text = fromStr + " - " + toStr;
		}
		return text;
	}
	public Boolean getIsCatering()
	{
		return isCatering;
	}
	public void setIsCatering(Boolean isCatering)
	{
		this.isCatering = isCatering;
	}
	public Boolean getHasCustomDeliveryTime() {
		return hasCustomDeliveryTime;
	}
	public void setHasCustomDeliveryTime(Boolean hasCustomDeliveryTime) {
		this.hasCustomDeliveryTime = hasCustomDeliveryTime;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	/**
	 * Read by getDeliveryTimeText; null until setDeliveryTime is called.
	 */
	private Date deliveryTime;
	
	private String address;
	private String parkingAddress;
	/**
	 * Starts as an empty list, so getDishes returns a list rather than null until setDishes passes
	 * null.
	 */
	private List<Dish> dishes = new ArrayList<Dish>();
	
	public List<Dish> getDishes() {
		return dishes;
	}
	public void setDishes(List<Dish> dishes) {
		this.dishes = dishes;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public String getParkingAddress() {
		return parkingAddress;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setParkingAddress(String parkingAddress) {
		this.parkingAddress = parkingAddress;
	}
	public String getDeliveryInfo() {
		return deliveryInfo;
	}

	public void setDeliveryInfo(String deliveryInfo) {
		this.deliveryInfo = deliveryInfo;
	}
	public String getParkingInfo() {
		return parkingInfo;
	}
	public void setParkingInfo(String parkingInfo) {
		this.parkingInfo = parkingInfo;
	}
	public List<String> getParkingImageUrls() {
		return parkingImageUrls;
	}
	public void setParkingImageUrls(List<String> parkingImageUrls) {
		this.parkingImageUrls = parkingImageUrls;
	}
	public List<String> getDropoffImageUrls() {
		return dropoffImageUrls;
	}
	public void setdropoffImageUrls(List<String> dropoffImageUrls) {
		this.dropoffImageUrls = dropoffImageUrls;
	}
	public Boolean getDelivered() {
		return delivered;
	}
	public void setDelivered(Boolean delivered) {
		this.delivered = delivered;
	}
	public Boolean getLate() {
		return late;
	}
	public void setLate(Boolean late) {
		this.late = late;
	}
	public Date getDeliveryTime() {
		return deliveryTime;
	}
	public void setDeliveryTime(Date deliveryTime) {
		this.deliveryTime = deliveryTime;
	}
	
	/**
	 * Compares ids only; a null id on this object throws NullPointerException, and a null id on
	 * the other object makes the result false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Location))
			return false;
		Location other = (Location) obj;
		return this.getId().equals(other.getId());
	}
}
