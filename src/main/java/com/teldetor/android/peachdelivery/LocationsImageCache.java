/*
 * Downloads parking and drop-off photos for delivery locations and keeps them in memory, along
 * with symbol bitmaps keyed by URL. loadImages gets one images URL for the given locations and
 * marks each location as processed. It fetches the JSON list only if at least one location was
 * new. Each image is then decoded, scaled down to roughly 640×480 in area, and filed under its
 * location id. The getters read the two maps, and nothing is ever removed from them.
 */
package com.teldetor.android.peachdelivery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.teldetor.android.peachdelivery.models.Location;
import com.teldetor.android.peachdelivery.models.LocationImage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationsImageCache
{
    private static volatile LocationsImageCache instance = null;
    /**
     * A location is added here before its images are requested, so a later call does not request
     * it again even if this call's download failed.
     */
    private HashSet<Integer> processedLocations;
    private HashMap<Integer, ArrayList<LocationImage>> dropoffImageLists;
    private HashMap<Integer, ArrayList<LocationImage>> parkingImageLists;
    private HashMap<String, BitmapDrawable> symbols;
    private final int MAX_IMAGE_AREA = 640*480;

    private LocationsImageCache()
    {
        processedLocations = new HashSet<Integer>();
        dropoffImageLists = new HashMap<Integer, ArrayList<LocationImage>>();
        parkingImageLists = new HashMap<Integer, ArrayList<LocationImage>>();
        symbols = new HashMap<String, BitmapDrawable>();
    }

    public static LocationsImageCache getInstance()
    {
        if (instance == null)
        {
            synchronized (LocationsImageCache.class)
            {
                instance = new LocationsImageCache();
            }
        }
        return instance;
    }

    /**
     * Returns null when no parking image has been loaded for that id.
     */
    public ArrayList<LocationImage> getParkingImagesForLocation(Integer location_id)
    {
        return parkingImageLists.get(location_id);
    }

    public ArrayList<LocationImage> getDropoffImagesForLocation(Integer location_id)
    {
        return dropoffImageLists.get(location_id);
    }

    /**
     * Returns null after an IOException. Other exceptions are not caught here and reach the
     * caller.
     */
    private static BitmapDrawable getBitmapFromURL(String src) {
        BitmapDrawable drawable = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            drawable =  new BitmapDrawable(PeachDelivery.getAppContext().getResources(), myBitmap);
        } catch (IOException e) {
        }
        return drawable;
    }

    public BitmapDrawable getSymbol(String url)
    {
        BitmapDrawable bd;

        // An entry stored as null after a failed download is fetched again on the next call for
        // the same URL.
        if (!symbols.containsKey(url) || (symbols.get(url) == null))
        {
            bd = LocationsImageCache.getBitmapFromURL(url);
            symbols.put(url, bd);
        }
        else
        {
            bd = symbols.get(url);
        }
        return bd;
    }

    public void loadImages(List<Location> locations)
    {
        try
        {
            UrlBuilder urlBuilder = UrlBuilder.getInstance();

            // Don't do anything if all the URL lists for the given locations have already been processed.
            String locationsImagesUrl = urlBuilder.getLocationsImagesUrl(locations, processedLocations);

            // Just update the processed flow for each location
            int numNewImagesToProcess = 0;
            // Counts locations not yet processed. A repeated id counts once, because it is added
            // to the set the first time it is seen. For example, ids [5, 7, 5] with 7 already
            // processed give a count of 1.
            for (int i = 0; i < locations.size(); i++)
            {
                Location l = locations.get(i);
                if (!processedLocations.contains(l.getId()))
                {
                    processedLocations.add(l.getId());
                    numNewImagesToProcess ++;
                }
            }


            // new images to process.
            if (numNewImagesToProcess != 0)
            {

                ServiceHandler sh = new ServiceHandler();

                // Making a request to url and getting response
                String locationImagesJsonStr = sh.makeServiceCall(locationsImagesUrl, ServiceHandler.GET).getJsonStr();

                JSONArray locationsImagesArray = new JSONArray(locationImagesJsonStr);

                for (int i = 0; i < locationsImagesArray.length(); i++)
                {

                    JSONObject locationImageJson = locationsImagesArray.getJSONObject(i);

                    String url = locationImageJson.getString("url");

                    HttpURLConnection conn= (HttpURLConnection)new URL(url).openConnection();
                    InputStream is = new BufferedInputStream(conn.getInputStream());

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // mark() lets reset() rewind after the bounds-only decode. The mark has no
                    // limit, as that decode may read far past the bytes that have arrived so far.
                    is.mark(Integer.MAX_VALUE);

                    // This first pass reads only the image dimensions into options and produces no
                    // bitmap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);

                    int height = options.outHeight;
                    int width = options.outWidth;

                    int scaleDown = 1;

                    if  (height * width > MAX_IMAGE_AREA)
                    {
                        // Integer division happens before the square root. For example, 2592×1944
                        // = 5,038,848, which divided by 307,200 gives 16, so scaleDown is 4 and
                        // the result is about 648×486. For 800×600, the quotient is 1, so there is
                        // no scaling. The decoder uses a power of two for inSampleSize, so a value
                        // of 3 acts as 2.
                        scaleDown = (int) Math.sqrt(height * width / MAX_IMAGE_AREA);
                    }

                    // Rewinds to the mark so the full decode starts again from the first byte.
                    is.reset();

                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inJustDecodeBounds = false;
                    decodeOptions.inSampleSize = scaleDown;

                    Bitmap bmp = BitmapFactory.decodeStream(is, null, decodeOptions);
                    is.close();
                    conn.disconnect();

                    Integer id = Integer.parseInt(locationImageJson.getString("id"));
                    // The location id is the text before the first underscore of "name"; for
                    // example, "42_front" gives 42. A parse failure here, or any other failure in
                    // this loop, jumps to the outer catch. That skips all remaining images, while
                    // their locations stay marked as processed.
                    Integer location_id = Integer.parseInt(locationImageJson.getString("name").split("_")[0]);
                    Integer priority = Integer.parseInt(locationImageJson.getString("priority"));
                    LocationImage.ImageType type;
                    HashMap<Integer, ArrayList<LocationImage>> imageLists;


                    // Only "LP" counts as parking. Every other value, including an unknown one, is
                    // filed as drop-off.
                    if (locationImageJson.getString("image_type").equals("LP"))
                    {
                        type = LocationImage.ImageType.PARKING;
                        imageLists = parkingImageLists;
                    }
                    else
                    {
                        type = LocationImage.ImageType.DROPOFF;
                        imageLists = dropoffImageLists;
                    }

                    LocationImage image = new LocationImage(id, location_id, type, bmp, priority);

                    // Images are appended in the order they appear in the JSON. Priority is stored
                    // on each image, but the list is not sorted by it here.
                    ArrayList<LocationImage> imageList = imageLists.get(location_id);
                    if (imageList != null)
                    {
                        imageList.add(image);
                    }
                    else
                    {
                        ArrayList<LocationImage> newImageList = new ArrayList<LocationImage>();
                        newImageList.add(image);
                        imageLists.put(location_id, newImageList);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
