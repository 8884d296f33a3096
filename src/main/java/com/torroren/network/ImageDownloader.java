/*
 * One-shot AsyncTask: doInBackground opens the URL, adds a Cookie header when cookies is non-null
 * and decodes the body as a bitmap. onPostExecute then calls onError for a null result and
 * onSuccess otherwise.
 */
package com.torroren.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image off the UI thread, sending the given cookies, and reports on the UI thread.
 */
public class ImageDownloader extends AsyncTask<Void, Void, Bitmap> {
    private String url;
    private String cookies;
    private OnImageDownload listener;

    public ImageDownloader(String url, String cookies, OnImageDownload listener) {
        this.url = url;
        this.cookies = cookies;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... args) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            // HttpURLConnection throws IOException here for error statuses. A 404, as for the
            // missing image in SendTest, therefore ends in onError.
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for a body that is not an image, which also leads to
                // onError.
                return BitmapFactory.decodeStream(in);
            } finally {
                // Closes the stream even when decoding throws.
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            listener.onError();
        } else {
            listener.onSuccess(bitmap);
        }
    }
}
