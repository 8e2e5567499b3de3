/*
 * Data holder for one review: dish name, whether it is positive, and the review text, each with a
 * plain getter and setter.
 */
package com.teldetor.android.peachdelivery.models;

/**
 * One customer review of a dish delivered to a location.
 */
public class Review {
	private String dishName;
	/**
	 * Boxed with no default, so it reads null until set.
	 */
	private Boolean isPositive;
	private String reviewText;

	public String getDishName() {
		return dishName;
	}
	public void setDishName(String dishName) {
		this.dishName = dishName;
	}
	public Boolean getIsPositive() {
		return isPositive;
	}
	public void setIsPositive(Boolean isPositive) {
		this.isPositive = isPositive;
	}
	public String getReviewText() {
		return reviewText;
	}
	public void setReviewText(String reviewText) {
		this.reviewText = reviewText;
	}
}
