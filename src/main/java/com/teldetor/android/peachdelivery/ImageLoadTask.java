/*
 * Fetches a bitmap from a URL on a background thread in doInBackground, then hands it to an
 * ImageView on the UI thread in onPostExecute; as an AsyncTask, each instance can be executed only
 * once.
 */
package com.teldetor.android.peachdelivery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image in the background and shows it in the given view. A failed download leaves
 * the view as it was.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private String url;
    /**
     * The view is touched only in onPostExecute, which runs on the UI thread.
     */
    private ImageView imageView;

    public ImageLoadTask(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data it can't decode, so a reply that isn't an image
            // also leaves the view unchanged.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (result != null) {
            imageView.setImageBitmap(result);
        }
    }
}
