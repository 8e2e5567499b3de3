/*
 * Dish carries one dish's data: its ids, display text, type, order count and several nullable
 * Boolean status flags, each read and written through plain getters and setters. The instance
 * initializer starts every new Dish with an order count of zero. clone builds a fresh Dish that
 * keeps the identity, display and status values but starts its count again at zero. Being
 * Serializable, a Dish can go through Java serialization.
 */
package com.teldetor.android.peachdelivery.models;

import java.io.Serializable;
import java.util.Date;

public class Dish implements Serializable{
	private Boolean readyForPickup;
	private Boolean pickedUp;
	private Integer restaurantDishId;
	/**
	 * Separate from ordersAccepted below; clone copies this flag but not that one.
	 */
	private Boolean orderAccepted;
	private Integer id;
	private String name;
	private String description;
	private DishType type;
	private String dishImageUrl;
	/**
	 * Starts at 0 through the instance initializer, not null like the other wrapper fields.
	 */
	private Integer orderCount;
	private String restaurantName;
	private Boolean ordersAccepted;
	private Boolean dishAcknowledged;
	private String userNames;
	private Date orderCutoffTime;
	
	public Boolean getReadyForPickup() {
		return readyForPickup;
	}
	public void setReadyForPickup(Boolean readyForPickup) {
		this.readyForPickup = readyForPickup;
	}
	public Boolean getPickedUp() {
		return pickedUp;
	}
	public void setPickedUp(Boolean pickedUp) {
		this.pickedUp = pickedUp;
	}
	public String getUserNames() {
		return userNames;
	}
	public void setUserNames(String userNames) {
		this.userNames = userNames;
	}
	public Date getOrderCutoffTime() {
		return orderCutoffTime;
	}
	public void setOrderCutoffTime(Date orderCutoffTime) {
		this.orderCutoffTime = orderCutoffTime;
	}
	public Integer getRestaurantDishId() {
		return restaurantDishId;
	}
	public void setRestaurantDishId(Integer restaurantDishId) {
		this.restaurantDishId = restaurantDishId;
	}
	public Boolean getOrderAccepted() {
		return orderAccepted;
	}
	public void setOrderAccepted(Boolean orderAccepted) {
		this.orderAccepted = orderAccepted;
	}
	public DishType getType() {
		return type;
	}
	public void setType(DishType type) {
		this.type = type;
	}
	public String getDishImageUrl() {
		return dishImageUrl;
	}
	public void setDishImageUrl(String dishImageUrl) {
		this.dishImageUrl = dishImageUrl;
	}
	public Boolean getOrdersAccepted() {
		return ordersAccepted;
	}
	public void setOrdersAccepted(Boolean ordersAccepted) {
		this.ordersAccepted = ordersAccepted;
	}
	public Boolean getDishAcknowledged() {
		return dishAcknowledged;
	}
	public void setDishAcknowledged(Boolean dishAcknowledged) {
		this.dishAcknowledged = dishAcknowledged;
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
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Integer getOrderCount() {
		return orderCount;
	}
	public void setOrderCount(Integer orderCount) {
		this.orderCount = orderCount;
	}
	public String getRestaurantName() {
		return restaurantName;
	}
	public void setRestaurantName(String restaurantName) {
		this.restaurantName = restaurantName;
	}
	{
		// Runs before any constructor body, so every Dish, including the one built inside clone,
		// starts with orderCount 0 rather than null.
		orderCount = 0;
	}
	
	/**
	 * Builds the copy by calling the setters on a new Dish, not through Object.clone; fields not
	 * set below keep their new-object defaults (null, and 0 for the count).
	 */
	@Override
	public Dish clone()
	{
		Dish clone = new Dish();
		// intValue unboxes, so a null id or restaurantDishId throws NullPointerException here; the
		// setter boxes the value again.
		clone.setId(this.id.intValue());
		clone.setRestaurantDishId(this.restaurantDishId.intValue());
		// A copied dish starts with no orders, whatever count the source had.
		clone.setOrderCount(0);
		clone.setDishImageUrl(this.dishImageUrl);
		clone.setName(this.name);
		clone.setType(this.type);
		clone.setDescription(this.description);
		clone.setOrderAccepted(this.orderAccepted);
		clone.setDishAcknowledged(this.dishAcknowledged);
		clone.setPickedUp(this.pickedUp);
		clone.setReadyForPickup(this.readyForPickup);
		// Only a non-null userNames is copied into a new String; a null one stays null in the
		// copy.
		if (this.userNames != null)
		{
			clone.setUserNames(new String(this.userNames));
		}
		return clone;
	}
}
