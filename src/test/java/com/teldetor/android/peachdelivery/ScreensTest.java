/*
 * Screen-level checks for dish details, stop photos, the map and the reviews list, mostly reached
 * by logging in as the restaurant and opening its first route. Several loads run in the
 * background, so each test waits for a visible result before asserting. The photo tests go through
 * LocationsImageCache: one reads what opening a route put there, the other feeds it from a local
 * HTTP server to check a photo whose size arrives late. The reviews test reloads through a date
 * dialog driven by the chooseDates helper.
 */
package com.teldetor.android.peachdelivery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.MapFragment;
import com.teldetor.android.peachdelivery.activities.DeliveryActivity;
import com.teldetor.android.peachdelivery.activities.DishDetailsActivity;
import com.teldetor.android.peachdelivery.activities.LocationImageActivity;
import com.teldetor.android.peachdelivery.activities.LoginActivity;
import com.teldetor.android.peachdelivery.activities.MapActivity;
import com.teldetor.android.peachdelivery.activities.ReviewsActivity;
import com.teldetor.android.peachdelivery.models.LocationImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends AppTestBase {
    @Test
    public void dishDetailsShowTheDishAndItsImage() throws Exception {
        DeliveryActivity delivery = openRoute("6505550101", 0);
        // Item 1 is the route's second dish, expected to be Mapo Tofu.
        shadowOf((ListView) delivery.findViewById(R.id.dishListView)).performItemClick(1);
        Activity dish = next(delivery);
        assertEquals(DishDetailsActivity.class, dish.getClass());
        assertEquals("Mapo Tofu", text(dish.getWindow().getDecorView(), R.id.nameTextView));
        assertEquals("Silken tofu in a mild bean sauce", text(dish.getWindow().getDecorView(), R.id.descriptionTextView));
        ImageView image = (ImageView) dish.findViewById(R.id.imageView);
        // The image arrives in the background, so its drawable is awaited before its width of 128
        // is checked.
        waitFor(() -> image.getDrawable() != null);
        assertEquals(128, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void stopPhotosAreSplitIntoParkingAndDropOffAndScaledDown() throws Exception {
        // Route 101's cutoff is set an hour back before opening it, and the test then waits until
        // the cache holds dropoff photos for stop 202.
        seed("routes", "id", "101").put("order_cutoff_time", inMinutes(-60));
        openRoute("6505550101", 0);
        LocationsImageCache cache = LocationsImageCache.getInstance();
        waitFor(() -> cache.getDropoffImagesForLocation(202) != null);
        List<LocationImage> parking = cache.getParkingImagesForLocation(201);
        // Stop 201's photos are split by type: two parking, one dropoff.
        assertEquals(2, parking.size());
        assertEquals(640, parking.get(0).getImage().getWidth()); // 1280 x 960 is past 640 x 480
        assertEquals(320, parking.get(1).getImage().getWidth());
        assertEquals(1, cache.getDropoffImagesForLocation(201).size());

        Activity pages = start(new Intent(app, LocationImageActivity.class).putExtra("location_id", 201).putExtra("image_type", "parking"));
        assertEquals(2, ((ViewPager) pages.findViewById(R.id.pager)).getAdapter().getCount());
        // A stop with no parking photos still opens, with an empty pager.
        Activity none = start(new Intent(app, LocationImageActivity.class).putExtra("location_id", 203).putExtra("image_type", "parking"));
        assertEquals(0, ((ViewPager) none.findViewById(R.id.pager)).getAdapter().getCount());
        // Writing to an object stream throws NotSerializableException unless the object graph can
        // be serialized, so this checks a cached image can be.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(parking.get(0));
    }

    @Test
    public void aStopPhotoWhoseSizeComesAfterALongHeaderLoadsWhileItArrives() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // a comment block of 40000 bytes, as a camera's header can be, before the image size
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The photo starts with a JPEG start marker, then a comment segment whose big-endian
        // length 40002 counts its two length bytes plus 40000 zero bytes. Next comes the encoded
        // 64 x 48 image without its own start marker, so the frame header carrying the size lies
        // past byte 40000.
        photo.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xFE, (byte) (40002 >> 8), (byte) 40002});
        photo.write(new byte[40000]);
        photo.write(jpeg.toByteArray(), 2, jpeg.size() - 2);
        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String env = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/api/locations/images")) {
                // One photo entry for stop 301, whose URL points back at this server.
                byte[] list = ("[{\"id\":\"9\",\"name\":\"301_door\",\"priority\":\"1\",\"image_type\":\"LD\",\"url\":\"" + env + "/door.jpg\"}]").getBytes();
                ex.sendResponseHeaders(200, list.length);
                ex.getResponseBody().write(list);
            } else {
                // A length of 0 makes the server use chunked encoding. Sending 100 bytes, flushing
                // and pausing 300 ms delivers the photo in pieces, with the size only in the later
                // part.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(photo.toByteArray(), 0, 100);
                ex.getResponseBody().flush();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                ex.getResponseBody().write(photo.toByteArray(), 100, photo.size() - 100);
            }
            ex.close();
        });
        server.start();
        try {
            // UrlBuilder is given the local server's address so image requests reach it.
            UrlBuilder.getInstance().setUp(null, null, null, env, null);
            com.teldetor.android.peachdelivery.models.Location stop = new com.teldetor.android.peachdelivery.models.Location();
            stop.setId(301);
            LocationsImageCache.getInstance().loadImages(Collections.singletonList(stop));
            // This is checked without waiting, so loadImages is expected to have read the whole
            // photo when it returns; 64 is the width written above.
            assertEquals(64, LocationsImageCache.getInstance().getDropoffImagesForLocation(301).get(0).getImage().getWidth());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void mapShowsAMarkerPerAddressWithItsInfoWindow() throws Exception {
        seed("routes", "id", "101").put("order_cutoff_time", inMinutes(60));
        DeliveryActivity delivery = openRoute("6505550101", 0);
        click(delivery, R.id.locationsTextView);
        Activity map = next(delivery);
        ViewGroup mapView = (ViewGroup) ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getView();
        // The markers are read from the ListView at child index 1 of the map fragment's view; two
        // items means one marker per address.
        ListView markers = (ListView) mapView.getChildAt(1);
        waitFor(() -> markers.getAdapter().getCount() == 2);
        // A marker's text lists each location name at the address, then a blank line, then the
        // street address.
        String acme = "Acme Corp \nAcme Legal \n \n1600 Amphitheatre Pkwy, Mountain View, CA 94043";
        assertEquals(acme, markers.getAdapter().getItem(0));
        shadowOf(markers).performItemClick(0);
        assertEquals(acme, text(mapView, R.id.markerText));

        // a route without stops: a map without markers
        seed("routes", "id", "101").put("locations", new JSONArray());
        select(delivery, R.id.action_refresh);
        // The refresh must finish, seen as an empty address list, before the map is opened again.
        waitFor(() -> ((ExpandableListView) delivery.findViewById(R.id.addressLocationExpListView)).getExpandableListAdapter().getGroupCount() == 0);
        click(delivery, R.id.locationsTextView);
        Activity empty = next(delivery);
        ListView none = (ListView) ((ViewGroup) ((MapFragment) empty.getFragmentManager().findFragmentById(R.id.map)).getView()).getChildAt(1);
        waitFor(() -> none.getAdapter().getCount() == 0);

        // no signed-in user: login
        PeachDelivery.setUser(null);
        assertEquals(LoginActivity.class, nextScreen(start(MapActivity.class)));
    }

    @Test
    public void reviewsOfAllDatesThenOfTheChosenRange() throws Exception {
        Activity routes = openRoutes("6505550101");
        select(routes, R.id.action_reviews);
        ReviewsActivity reviews = (ReviewsActivity) next(routes);
        ExpandableListView list = (ExpandableListView) reviews.findViewById(R.id.reviewsListView);
        // The adapter is awaited because the reviews load in the background.
        waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // With no range chosen, all reviews show grouped by location: two locations, with Acme
        // Corp first holding two reviews.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Acme Corp", text(adapter.getGroupView(0, true, null, list), R.id.locationNameTextView));
        assertEquals(2, adapter.getChildrenCount(0));

        // DatePicker months count from 0, so this picks the 15th to the 30th of November, where
        // only one review, for Mapo Tofu, falls.
        chooseDates(reviews, 10, 15, 10, 30);
        // A new adapter instance shows the reload has finished.
        waitFor(() -> list.getExpandableListAdapter() != adapter);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View review = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Mapo Tofu", text(review, R.id.dishNameTextView));
        assertEquals("Too salty", text(review, R.id.reviewTextView));

        chooseDates(reviews, 0, 1, 0, 31);
        // A January range with no reviews hides the list and shows the hint instead.
        waitFor(() -> list.getVisibility() == View.GONE);
        assertEquals("No reviews - try selecting a different date range!", text(reviews.getWindow().getDecorView(), R.id.infoMessageTextView));
    }

    /**
     * Opens the range dialog with the load button, sets both pickers in the same year and
     * confirms. Callers then wait for the list to change.
     */
    private static void chooseDates(Activity reviews, int fromMonth, int fromDay, int toMonth, int toDay) {
        click(reviews, R.id.loadReviewsButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.dpStartDate)).updateDate(2026, fromMonth, fromDay);
        ((DatePicker) dialog.findViewById(R.id.dpEndDate)).updateDate(2026, toMonth, toDay);
        positive();
    }
}
