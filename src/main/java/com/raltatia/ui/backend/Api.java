/*
 * Sends the backend's requests through one shared Volley queue. getVideo and getDvr are tagged
 * GETs that cancelAll can drop by tag, and reportPlaybackError posts a JSON body. Every URL is the
 * base URL, read afresh from preferences for each request, with a relative path appended, and the
 * listeners get either the response JSON or the Volley error.
 */
package com.raltatia.ui.backend;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.raltatia.ui.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's backend client. Requests go to the base URL of the api_url setting in the
 * ApiPreferences preferences, else of R.string.api_url.
 */
public class Api {
    /**
     * Rebuilt when a different application context is passed in, so it always matches the context
     * last given.
     */
    private static Api instance;

    private final Context context;
    private final RequestQueue requestQueue;

    private Api(Context context) {
        this.context = context;
        // Each instance owns its own queue, so rebuilding the instance also starts a fresh queue.
        this.requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized Api getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // All activities of one process share the same application context, so the usual call
        // keeps the existing instance and its pending requests.
        if (instance == null || instance.context != applicationContext) {
            instance = new Api(applicationContext);
        }
        return instance;
    }

    public void getVideo(int id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("videos/" + id, "Api:getVideo", listener, errorListener);
    }

    public void getDvr(int id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("dvr/" + id, "Api:getDvr", listener, errorListener);
    }

    public void reportPlaybackError(String username, String deviceId, String deviceName, String url, String type,
            int id, int counter, String message, String code, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        JSONObject report = new JSONObject();
        try {
            report.put("username", username)
                    .put("device_id", deviceId)
                    .put("device_name", deviceName)
                    .put("url", url)
                    .put("type", type)
                    .put("id", id)
                    .put("counter", counter)
                    .put("message", message)
                    .put("code", code);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        // This request has no tag, so cancelAll with a tag does not drop it.
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, getBaseUrl() + "playback-errors",
                report, listener, errorListener));
    }

    public void cancelAll(String tag) {
        requestQueue.cancelAll(tag);
    }

    private void get(String path, String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, getBaseUrl() + path, null,
                listener, errorListener);
        // These tags, "Api:getVideo" and "Api:getDvr", are what a screen passes to cancelAll to
        // drop its pending requests.
        request.setTag(tag);
        requestQueue.add(request);
    }

    /**
     * Paths are appended directly, so the base URL needs its trailing slash: a base ending in
     * "/api/" with id 7 gives ".../api/videos/7". The preference is read on every call, so a
     * changed api_url applies from the next request.
     */
    private String getBaseUrl() {
        return context.getSharedPreferences("ApiPreferences", Context.MODE_PRIVATE)
                .getString("api_url", context.getString(R.string.api_url));
    }
}
