/*
 * Shows the photos of one location in a swipeable pager. The "image_type" extra selects parking
 * images when it equals "parking" and drop-off images for any other value. Both lists are looked
 * up by the "location_id" extra in the LocationsImageCache singleton, and LocationImageAdapter
 * supplies the pages.
 */
package com.teldetor.android.peachdelivery.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.teldetor.android.peachdelivery.LocationsImageCache;
import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.adapters.LocationImageAdapter;
import com.teldetor.android.peachdelivery.models.LocationImage;

import java.util.ArrayList;

public class LocationImageActivity extends Activity{
    private ViewPager viewPager;
    private PagerAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_images_main);

        Intent myIntent = getIntent();
        // Bundle.getInt returns 0 when the extra is missing, so the cache is then asked for id 0.
        Integer location_id = myIntent.getExtras().getInt("location_id");
        ArrayList<LocationImage> images;
        if(myIntent.getExtras().get("image_type").equals("parking")){
            images = LocationsImageCache.getInstance().getParkingImagesForLocation(location_id);
        }
        else{
            images = LocationsImageCache.getInstance().getDropoffImagesForLocation(location_id);
        }


        viewPager = (ViewPager) findViewById(R.id.pager);

        adapter = new LocationImageAdapter(LocationImageActivity.this, images);

        viewPager.setAdapter(adapter);

    }

}
