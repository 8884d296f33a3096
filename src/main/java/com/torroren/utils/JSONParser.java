/*
 * Fetches a URL with a blocking GET through the Apache HTTP client and parses the body as one JSON
 * object. Because the call blocks on the network, it must run off the UI thread.
 */
package com.torroren.utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Returns the JSON object that an HTTP GET of url answers, or null when there is no answer, the
     * status is not 200 or the body is no JSON object.
     */
    public JSONObject getJSONFromUrl(String url) {
        try {
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            // The body is decoded as UTF-8; a body such as "not json" makes the JSONObject
            // constructor throw, which is caught below.
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
