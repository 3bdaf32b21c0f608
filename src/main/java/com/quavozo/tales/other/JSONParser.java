package com.quavozo.tales.other;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Fetches a URL and parses the answer as a JSON object.
 */
public class JSONParser {

    /**
     * Returns the parsed answer, or the server's error answer (status "ERROR", no data) when the
     * URL can't be read or the answer is not JSON, as the callers read the status unchecked.
     */
    public JSONObject getJSONFromUrl(String url) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = urlConnection.getInputStream();
            try {
                return new JSONObject(IOUtils.toString(in, "UTF-8"));
            } finally {
                in.close();
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject(Collections.singletonMap("status", "ERROR"));
    }
}
