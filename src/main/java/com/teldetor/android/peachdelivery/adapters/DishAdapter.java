/*
 * Renders an array of dishes into list rows, using a layout the caller supplies and one of two
 * modes fixed at construction. Acknowledge mode shows the dish image when the dish has an image
 * url. Order-count mode shows the count when the dish has one. Any other case leaves an empty
 * count. Each row caches its child views in a holder kept as the view tag, and every bind
 * recolours the row and labels it by dish type.
 */
package com.teldetor.android.peachdelivery.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldetor.android.peachdelivery.ImageLoadTask;
import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.models.Dish;
import com.teldetor.android.peachdelivery.models.DishType;

public class DishAdapter extends ArrayAdapter<Dish> {
	/**
	 * The same array is passed to the superclass and is read here directly by position.
	 */
	Dish data[] = null;
	Context context;
	int layoutResourceId;
	DishViewMode viewMode;

	public DishAdapter(Context context, int viewResourceId,
			Dish[] data, DishViewMode viewMode) {
		super(context, viewResourceId, data);

		this.layoutResourceId = viewResourceId;
		this.context = context;
		this.data = data;
		this.viewMode = viewMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		DishHolder dishHolder = null;

		if (row == null) {
			// The context must be an Activity, because the inflater is taken from it by cast.
			// Passing the parent with false sizes the row against the list without attaching it.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			dishHolder = new DishHolder();
			dishHolder.dishImage = (ImageView) row
					.findViewById(R.id.dishImage);
			dishHolder.dishName = (TextView) row
					.findViewById(R.id.dishNameView);
			dishHolder.dishOrderCount = (TextView) row
					.findViewById(R.id.orderCountTextView);
			dishHolder.borderColorView = row
					.findViewById(R.id.borderColorView);
			dishHolder.dishTypeView = (TextView) row
					.findViewById(R.id.dishTypeView);
			
			// The holder is stored on the row so that a recycled row skips the findViewById
			// lookups and takes its views from the else branch.
			row.setTag(dishHolder);
		} else {
			dishHolder = (DishHolder) row.getTag();
		}

		Dish dish = data[position];
		dishHolder.dishName.setText(dish.getName());
		// if the dish has an image url and the current view is the
		// acknowledgement page, then we will be demonstrating the dish image
		if (dish.getDishImageUrl() != null
				&& viewMode == DishViewMode.AcknowledgeDish) {
			dishHolder.dishImage.setVisibility(View.VISIBLE);
			dishHolder.dishOrderCount.setVisibility(View.GONE);
			try {
			    // A task started here loads the image into the holder's image view. An exception
			    // from creating or starting the task is only printed, and the row is still
			    // returned.
			    new ImageLoadTask(dish.getDishImageUrl(), dishHolder.dishImage).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (dish.getOrderCount() != null 
				&& viewMode == DishViewMode.OrderCountDish){
			dishHolder.dishImage.setVisibility(View.GONE);
			dishHolder.dishOrderCount.setVisibility(View.VISIBLE);
			dishHolder.dishOrderCount.setText(dish.getOrderCount().toString());
		} else {
			// Nothing to show: a recycled row drops the previous dish's image and count
			dishHolder.dishImage.setVisibility(View.GONE);
			dishHolder.dishOrderCount.setVisibility(View.VISIBLE);
			dishHolder.dishOrderCount.setText("");
		}
		
		// The type picks three things together: row background, border colour and label. Any type
		// other than LITE, VEG or SIDE falls to the last branch and is labelled MEAT.
		if (dish.getType() == DishType.LITE) {
			row.setBackgroundColor(context.getResources().getColor(
					R.color.peach_light_purple));
			dishHolder.dishTypeView.setText("LITE");
			dishHolder.borderColorView.setBackgroundColor(context.getResources().getColor(
					R.color.peach_purple));
		} else if (dish.getType() == DishType.VEG) {
			row.setBackgroundColor(context.getResources().getColor(
					R.color.peach_light_green));
			dishHolder.dishTypeView.setText("VEG");
			dishHolder.borderColorView.setBackgroundColor(context.getResources().getColor(
					R.color.peach_green));
		} else if (dish.getType() == DishType.SIDE) {
			row.setBackgroundColor(context.getResources().getColor(
					R.color.peach_light_yellow));
			dishHolder.dishTypeView.setText("SIDE");
			dishHolder.borderColorView.setBackgroundColor(context.getResources().getColor(
					R.color.peach_yellow));
		} else {
			row.setBackgroundColor(context.getResources().getColor(
					R.color.peach_light_orange));
			dishHolder.dishTypeView.setText("MEAT");
			dishHolder.borderColorView.setBackgroundColor(context.getResources().getColor(
					R.color.peach_orange));
		}

		return row;
	}

	/**
	 * Holds the five child views, which are looked up once per inflated row.
	 */
	static class DishHolder {
		ImageView dishImage;
		TextView dishName;
		TextView dishOrderCount;
		TextView dishTypeView;
		View borderColorView;
	}

	/**
	 * Fixed per adapter, the mode decides whether rows can show a dish image or an order count.
	 */
	public static enum DishViewMode {
		AcknowledgeDish, OrderCountDish
	}

}
