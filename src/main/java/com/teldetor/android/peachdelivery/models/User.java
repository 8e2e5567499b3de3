/*
 * Holds the state of the person using the app: contact and login fields, the restaurant list with
 * the id of the chosen one, the routes with the id of the selected one, and the ids of routes
 * refreshed after cutoff. getLoggedInRestaurant and getSelectedRoute resolve the stored ids
 * against the lists by linear search, so the lists must be set first. Only the refreshed-route set
 * has an initial value; every other field stays null until set.
 */
package com.teldetor.android.peachdelivery.models;

import java.util.HashSet;
import java.util.List;

/**
 * The person using the app: login details, the restaurants they belong to and today's routes.
 * restaurantId and uuid are those of the restaurant the requests are made for.
 */
public class User {
	/**
	 * LOGGED_IN is the only value; status stays null until setStatus is called.
	 */
	public enum UserStatus
	{
		LOGGED_IN
	}

	private String phoneNumber;
	private String email;
	private String validationCode;
	private String uuid;
	/**
	 * A String, while loggedInRestaurantId is an Integer; the tests set both to the same
	 * restaurant ("1" and 1), but nothing here keeps them in step.
	 */
	private String restaurantId;
	private Integer deliveryServiceId;
	private List<Restaurant> restaurants;
	private Integer loggedInRestaurantId;
	private UserStatus status;
	private List<Route> routes;
	private String selectedRouteId;
	/**
	 * As a HashSet, adding an id twice keeps one entry.
	 */
	private HashSet<String> routesRefreshedAfterCutoff = new HashSet<String>();

	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getValidationCode() {
		return validationCode;
	}
	public void setValidationCode(String validationCode) {
		this.validationCode = validationCode;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getRestaurantId() {
		return restaurantId;
	}
	public void setRestaurantId(String restaurantId) {
		this.restaurantId = restaurantId;
	}
	public Integer getDeliveryServiceId() {
		return deliveryServiceId;
	}
	public void setDeliveryServiceId(Integer deliveryServiceId) {
		this.deliveryServiceId = deliveryServiceId;
	}
	public List<Restaurant> getRestaurants() {
		return restaurants;
	}
	public void setRestaurants(List<Restaurant> restaurants) {
		this.restaurants = restaurants;
	}
	public Integer getLoggedInRestaurantId() {
		return loggedInRestaurantId;
	}
	public void setLoggedInRestaurantId(Integer loggedInRestaurantId) {
		this.loggedInRestaurantId = loggedInRestaurantId;
	}
	public UserStatus getStatus() {
		return status;
	}
	public void setStatus(UserStatus status) {
		this.status = status;
	}
	public List<Route> getRoutes() {
		return routes;
	}
	public void setRoutes(List<Route> routes) {
		this.routes = routes;
	}
	public String getSelectedRouteId() {
		return selectedRouteId;
	}
	public void setSelectedRouteId(String selectedRouteId) {
		this.selectedRouteId = selectedRouteId;
	}

	/**
	 * The restaurant whose id is loggedInRestaurantId, or null if none matches.
	 */
	public Restaurant getLoggedInRestaurant() {
		// Throws NullPointerException if restaurants was never set or a restaurant's id is null. A
		// null loggedInRestaurantId matches nothing, so the method returns null.
		for (Restaurant r : restaurants) {
			if (r.getId().equals(loggedInRestaurantId)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The route whose id is selectedRouteId, or null if none matches.
	 */
	public Route getSelectedRoute() {
		// Throws NullPointerException if routes was never set; ids are compared with equals
		// against the String selectedRouteId.
		for (Route r : routes) {
			if (r.getId().equals(selectedRouteId)) {
				return r;
			}
		}
		return null;
	}

	public boolean wasRouteRefreshedAfterCutoff(String routeId) {
		return routesRefreshedAfterCutoff.contains(routeId);
	}

	public void addRouteRefreshedAfterCutoff(String routeId) {
		routesRefreshedAfterCutoff.add(routeId);
	}
}
