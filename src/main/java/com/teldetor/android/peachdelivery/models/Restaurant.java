/*
 * Plain data holder for a restaurant: ids, name, coordinates kept as strings, address and a
 * manager flag, each read and written through a getter and setter with no checks.
 */
package com.teldetor.android.peachdelivery.models;

/**
 * A restaurant the user belongs to. userIsManager comes from the user's membership, not from the
 * restaurant itself.
 */
public class Restaurant {
	/**
	 * Boxed and null until set; User.getLoggedInRestaurant calls equals on it, so a null id there
	 * throws NullPointerException.
	 */
	private Integer id;
	private String uuid;
	private String name;
	private String latitude;
	private String longitude;
	private String address;
	/**
	 * Starts as false rather than null, though the setter still accepts null.
	 */
	private Boolean userIsManager = false;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public Boolean getUserIsManager() {
		return userIsManager;
	}
	public void setUserIsManager(Boolean userIsManager) {
		this.userIsManager = userIsManager;
	}
}
