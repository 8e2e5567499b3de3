/*
 * Kinds of dish a Dish can be tagged with through its type field.
 */
package com.teldetor.android.peachdelivery.models;

public enum DishType {
	MEAT,
	VEG,
	LITE,
	SIDE;
}
