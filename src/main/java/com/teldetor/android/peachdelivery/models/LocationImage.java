/*
 * LocationImage holds one parking or dropoff image for a location, together with its priority. The
 * bitmap is transient, so Java serialization drops it and a deserialized copy has a null image.
 */
package com.teldetor.android.peachdelivery.models;

import android.graphics.Bitmap;

import java.io.Serializable;

public class LocationImage implements Serializable {
	public enum ImageType
	{
		PARKING,
		DROPOFF
	}
	private Integer id;
	private Integer location_id;
	private ImageType type;
	private transient Bitmap image;
	private Integer priority;
	
	public Integer getId() {
		return id;
	}
	public Bitmap getImage() {
		return image;
	}

	public LocationImage(Integer id, Integer location_id, ImageType type, Bitmap image, Integer priority) {
		this.id = id;
		this.location_id = location_id;
		this.type = type;
		this.image = image;
		this.priority = priority;
	}
	
	/**
	 * Equality rests on ids alone; a null id on this object throws NullPointerException.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof LocationImage))
			return false;
		LocationImage other = (LocationImage) obj;
		return this.getId().equals(other.getId());
	}
}
