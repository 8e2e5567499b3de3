/*
 * Shows one dish passed in as the serializable "dish" extra. The name and description are set only
 * when they are non-null, so otherwise the layout's own text stays. The image is loaded from the
 * dish image URL into the image view by ImageLoadTask.
 */
package com.teldetor.android.peachdelivery.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldetor.android.peachdelivery.ImageLoadTask;
import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.models.Dish;

public class DishDetailsActivity extends Activity {

    ImageView imageView;
    TextView nameTextView;
    TextView descriptionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dish_details);

        nameTextView = (TextView)this.findViewById(R.id.nameTextView);
        descriptionTextView = (TextView)this.findViewById(R.id.descriptionTextView);
        imageView = (ImageView)this.findViewById(R.id.imageView);

        Dish d = (Dish) getIntent().getSerializableExtra("dish");

        if(d.getName() != null){
            nameTextView.setText(d.getName());
        }

        if(d.getDescription() != null){
            descriptionTextView.setText(d.getDescription());
        }

        // An exception thrown while creating or starting the task is only printed; the screen
        // stays open without an image.
        try{
            new ImageLoadTask(d.getDishImageUrl(), imageView).execute();
        }
        catch(Exception e) {
            e.printStackTrace();
        }


    }
}
