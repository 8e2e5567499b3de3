package com.teldetor.android.peachdelivery.models;

import java.util.List;

/**
 * One street address of a route with the locations delivered to it. Coordinates are strings, as
 * on Location.
 */
public class Address {
	private String address;
	private String latitude;
	private String longitude;
	private List<Location> locationList;

	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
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
	public List<Location> getLocationList() {
		return locationList;
	}
	public void setLocationList(List<Location> locationList) {
		this.locationList = locationList;
	}
}
