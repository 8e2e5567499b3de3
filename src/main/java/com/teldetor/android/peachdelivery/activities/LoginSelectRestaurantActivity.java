/*
 * Lists the restaurants of the stored user and, when one is tapped, makes it the active restaurant
 * and restarts login in a fresh task. The tapped restaurant's id and uuid are written onto the
 * stored user, the user is marked logged in with its routes cleared and is stored again, then
 * LoginActivity opens. With no stored user the screen sends the app straight to LoginActivity
 * instead.
 */
package com.teldetor.android.peachdelivery.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teldetor.android.peachdelivery.PeachDelivery;
import com.teldetor.android.peachdelivery.R;
import com.teldetor.android.peachdelivery.adapters.RestaurantAdapter;
import com.teldetor.android.peachdelivery.models.Restaurant;
import com.teldetor.android.peachdelivery.models.User;

import java.util.List;

public class LoginSelectRestaurantActivity extends Activity
{
    private ListView restaurantSelectListView;
    private User user;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Default uncaught exception handler
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof com.teldetor.android.peachdelivery.ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new com.teldetor.android.peachdelivery.ExceptionHandler());
        }

        setContentView(R.layout.activity_login_select_restaurant);
        initialize();
    }

    private void initialize()
    {
        restaurantSelectListView = (ListView) findViewById(R.id.restaurantSelectListView);

        user = PeachDelivery.getUser();
        if (user == null)
        {
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK starts LoginActivity as the root of a fresh task, dropping
            // the screens behind it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else
        {
            List<Restaurant> restaurants = user.getRestaurants();
            // The adapter gets the list in its own order, so a row's position indexes
            // user.getRestaurants() directly in the click handler below.
            Restaurant[] restaurantsArray = restaurants.toArray (new Restaurant[restaurants.size()]);

            RestaurantAdapter adapter = new RestaurantAdapter(this, R.layout.restaurant, restaurantsArray);
            restaurantSelectListView.setAdapter(adapter);
            restaurantSelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
                {
                    Restaurant selectedRestaurant = user.getRestaurants().get(position);
                    PeachDelivery.getUser().setRestaurantId(selectedRestaurant.getId().toString());
                    PeachDelivery.getUser().setUuid(selectedRestaurant.getUuid());
                    user.setStatus(User.UserStatus.LOGGED_IN);
                    user.setLoggedInRestaurantId(selectedRestaurant.getId());
                    // Routes belong to the previously chosen restaurant, so they are cleared
                    // before the new choice takes effect.
                    user.setRoutes(null);
                    PeachDelivery.setUser(user);
                    Intent intent = new Intent(LoginSelectRestaurantActivity.this, LoginActivity.class);
                    // Clearing the task means pressing back from LoginActivity does not reopen
                    // this list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
        }
    }
}
