/*
 * Fetches one promotional message from a remote JSON endpoint and shows it as a dialog. The
 * constructor opens the "ad_json" preferences and immediately starts AdParse. AdParse builds a
 * request URL carrying the app package and device language in the background and parses the reply
 * into an AdJSON. Back on the UI thread, it passes the ad to showAd. showAd keeps a per-ad "don't
 * show again" flag in those preferences, which either button sets, and it follows the ad's force
 * and block settings. Because the request starts in the constructor, the Context passed in must be
 * able to host an AlertDialog when the reply arrives.
 */
package com.torroren.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ExternalAdJSON {

    public static String URL = "https://ads.example/appad.php";
    /**
     * These are the keys read from the JSON reply. If any of them is absent, the whole ad is
     * dropped.
     */
    public static String TAG_ID = "id";
    public static String TAG_FORCE = "force";
    public static String TAG_BLOCK = "block";
    public static String TAG_PACKAGE = "package";
    public static String TAG_URL = "url";
    public static String TAG_ICON = "icon";
    public static String TAG_TITLE = "title";
    public static String TAG_MESSAGE = "message";
    public static String TAG_LANGUAGE = "language";
    public static String TAG_STR_YES = "str_yes";
    public static String TAG_STR_NO = "str_no";

    SharedPreferences prefs;
    /**
     * One editor is created up front and shared by both dialog buttons, and each write through it
     * is committed at once.
     */
    SharedPreferences.Editor editor;
    Context mContext;

    public ExternalAdJSON(Context context) {
        mContext = context;
        prefs = mContext.getSharedPreferences("ad_json", Context.MODE_PRIVATE);
        editor = prefs.edit();
        new AdParse().execute();
    }

    public String getApplicationPackage() {
        return mContext.getPackageName();
    }

    public void showAd(final AdJSON ad) {
        // An ad with id "7" maps to the key "dontshowagain_7". Once that flag is true, the dialog
        // is skipped unless the ad is marked force, in which case it is shown every time.
        final String code = "dontshowagain_" + ad.getId();
        Log.d("CODE", code);
        if (prefs.getBoolean(code, false) && !ad.isForce()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String message = ad.getMessage();
        builder
                .setMessage(message)
                .setTitle(ad.getTitle())
                .setPositiveButton(ad.getLabelYes(), new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             // The flag is committed before the URL is opened, so the ad stays
                             // dismissed even if launching the viewer fails.
                             editor.putBoolean(code, true);
                             editor.commit();
                             mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl())));
                            dialog.dismiss();
                        }
                });
        // A blocking ad gets no negative button, and back or an outside touch can't dismiss it, so
        // the positive button is the only way out.
        if (ad.isBlock()) {
            builder.setCancelable(false);
        } else {
            // Declining also sets the flag, so the user sees a non-forced ad only until they
            // answer it once.
            builder.setNegativeButton(ad.getLabelNo(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (editor != null) {
                    editor.putBoolean(code, true);
                    editor.commit();
                    }
                    dialog.dismiss();
                }
            });
        }
        if (ad.getIcon() != null) {
            BitmapDrawable bmp = new BitmapDrawable(ad.getIcon());
            builder.setIcon(bmp);
        }
        builder.create().show();
    }

    private class AdParse extends AsyncTask<String, String, AdJSON> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected AdJSON doInBackground(String... args) {
            AdJSON ad = null;
            JSONParser jParser = new JSONParser();
            // Getting JSON from URL
            String str = URL;
            // Values are appended without URL encoding. On a Spanish-language device, the request
            // ends with "&language=es".
            str += "?package=" + getApplicationPackage();
            str += "&language=" + Locale.getDefault().getLanguage();
            Log.d("URL", str);
            JSONObject json = jParser.getJSONFromUrl(str);
            // A null result from JSONParser means no ad is built, and onPostExecute then shows
            // nothing.
            if (json == null) {
                return ad;
            }
            try {

                String id = json.getString(TAG_ID);
                String pkg = json.getString(TAG_PACKAGE);
                boolean force = json.getBoolean(TAG_FORCE);
                boolean block = json.getBoolean(TAG_BLOCK);
                String title = json.getString(TAG_TITLE);
                String message = json.getString(TAG_MESSAGE);
                String url = json.getString(TAG_URL);
                String iconUrl = json.getString(TAG_ICON);
                String language = json.getString(TAG_LANGUAGE);
                String labelYes = json.getString(TAG_STR_YES);
                String labelNo = json.getString(TAG_STR_NO);
                Bitmap icon = null;
                if (!iconUrl.isEmpty()) {
                    // the icon bitmap is not downloaded
                }

                ad = new AdJSON();
                ad.setId(id);
                ad.setPackage(pkg);
                ad.setForce(force);
                ad.setBlock(block);
                ad.setTitle(title);
                ad.setMessage(message);
                ad.setUrl(url);
                ad.setLanguage(language);
                ad.setLabelNo(labelNo);
                ad.setLabelYes(labelYes);
                ad.setIcon(icon);
                ad.setIconUrl(iconUrl);
            } catch (Exception e) {
                return ad;
            }
            return ad;
        }

        @Override
        protected void onPostExecute(AdJSON ad) {
            if (ad != null) {
                showAd(ad);
            }
        }
    }

    /**
     * Performs a blocking GET on url. A status other than 200 gives null, and so does a body that
     * decodeByteArray can't decode as an image. Network errors propagate as IOException.
     */
    private Bitmap downloadBitmap(String url) throws IOException {
        // Initialize a new http client and method Get
        HttpClient httpClient = new DefaultHttpClient();
        HttpUriRequest request = new HttpGet(url);

        HttpResponse response = httpClient.execute(request);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();

        if (statusCode == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            byte[] bytes = EntityUtils.toByteArray(entity);

            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0,
                    bytes.length);
            return bmp;
        } else {
            return null;
        }
    }
}
