/*
 * Feeds a ViewPager one ImageView per LocationImage bitmap; each view is built when the pager asks
 * for a page and removed when the pager drops it.
 */
package com.teldetor.android.peachdelivery.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teldetor.android.peachdelivery.models.LocationImage;

import java.util.ArrayList;

/**
 * One page per cached image of a location. A location with no cached images (null list) gives an
 * empty pager.
 */
public class LocationImageAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<LocationImage> images;

    public LocationImageAdapter(Context context, ArrayList<LocationImage> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        // With a null list the count is 0, so the pager never calls instantiateItem.
        return images == null ? 0 : images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so comparing identities is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(images.get(position).getImage());
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the view that instantiateItem added, so removing it undoes that step.
        container.removeView((View) object);
    }
}
