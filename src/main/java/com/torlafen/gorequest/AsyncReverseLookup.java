/*
 * Turns a Location into an android Address by asking a geocoding web service first and the app's
 * own server as a fallback. The constructor starts the lookup at once, so creating the object is
 * the whole call, and the result arrives later through the callback. Requests are Volley JSON GETs
 * handed to ad.addToRequestQueue. Every failure path in the web-service lookup hands over to
 * geocodeServer, which retries itself on JSON or network errors. The callback runs only when a
 * lookup succeeds, and one serverTries count covers all server attempts of an instance, including
 * the fallback from the web service.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AsyncReverseLookup {
	private Context context;
	private GORequestApp ad;
    private AsyncReverseLookupInterface callback;
    /**
     * Location being resolved; every request and retry reads the same coordinates.
     */
    private Location loc;
    /** Server lookups made; a failed one is tried again until there have been three. */
    private int serverTries = 0;

    AsyncReverseLookup(Context ctx, GORequestApp a, AsyncReverseLookupInterface cb, Location loc) {
        context = ctx;
        ad = a;
        callback = cb;
        this.loc = loc;

        ad.GOLog("AsyncReverseLookup: ctor: Reverse geocode on: " + loc.toString());

        // If so configured and a base URL is set, reverse geocode through the server
        if (ad.getGeocodeMethod() == 1 && !ad.getBaseURL().equals("")) {
            geocodeServer();
        }
        else {
            // Without a base URL, a failure in this lookup ends everything: geocodeServer returns
            // at once and the callback is never called.
            geocodeGoogle();
        }
    }

    private void geocodeGoogle() {
        // Produces URL?latlng=LAT,LNG&key=KEY with coordinates in Java's default double form, e.g.
        // ?latlng=40.5,-3.25.
        String reverseURL = context.getString(R.string.reverseGeocodeURL) + "?latlng="+loc.getLatitude()+","+loc.getLongitude();
        reverseURL += "&key=" + ad.getGeocodeKey();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                reverseURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any status other than OK goes to the server lookup, not to the callback.
                    if (response.getString("status").compareTo("OK") != 0) {
                        ad.GOLog("AsyncReverseLookup: geocodeGoogle: REST Return status " + response.getString("status"));
                        geocodeServer();
                        return;
                    }

                    JSONArray ResultsArray = response.getJSONArray("results");

                    ad.GOLog("AsyncReverseLookup: backupReverseGeocode: REST API returned with " + ResultsArray.length() + " items");

                    // Only the first result is read. An empty results array makes getJSONObject(0)
                    // throw, which lands in the catch below and falls back to the server.
                    JSONObject address = ResultsArray.getJSONObject(0);
                    Address ret = new Address(Locale.getDefault());

                    JSONArray json_addr = address.getJSONArray("address_components");

                    String num = "", addr = "";
                    // Each component is classified by the first entry of its types array only, and
                    // components of any other type are skipped. Country, locality and the level-2
                    // area use short_name, while the level-1 area and the street number use
                    // long_name.
                    for (int i=0; i < json_addr.length(); i++) {
                        JSONObject aJSONAddr = json_addr.getJSONObject(i);
                        JSONArray aJSONTypes = aJSONAddr.getJSONArray("types");

                        String type = aJSONTypes.getString(0);
                        if (type.equals("country")) {
                            ret.setCountryCode(aJSONAddr.getString("short_name"));
                        } else if (type.equals("locality")) {
                            ret.setLocality(aJSONAddr.getString("short_name"));
                        }
                        else if (type.equals("administrative_area_level_2")) {
                            ret.setSubAdminArea(aJSONAddr.getString("short_name"));
                        } else if (type.equals("administrative_area_level_1")) {
                            ret.setAdminArea(aJSONAddr.getString("long_name"));
                        } else if (type.equals("street_number")) {
                            num = aJSONAddr.getString("long_name");
                        }
                        else if (type.equals("route")) {
                            addr = aJSONAddr.getString("short_name");
                        }
                    }
                    // Number and route are joined and trimmed: 12 and Main St give "12 Main St",
                    // no number gives "Main St", and neither gives an empty line.
                    ret.setAddressLine(0, (num + " " + addr).trim());

                    ad.GOLog("AsyncReverseLookup: backupReverseGeocode: Rest API returns address:" + ret);

                    if (callback != null) {
                        callback.updateLocation(ret);
                    }
                } catch(JSONException e) {
                    ad.GOLog("AsyncReverseLookup: geocodeGoogle: REST returned exception: " + e.toString());
                    geocodeServer();
                }
            }
        },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ad.GOLog("AsyncReverseLookup: geocodeGoogle: error:" + error.toString());
                geocodeServer();
            }
        }
        );

        ad.addToRequestQueue(jsObjRequest);
    }

    private void geocodeServer() {
        // With no base URL this returns before a try is counted, so nothing is sent or retried and
        // no callback follows.
        if (ad.getBaseURL().equals("")) {
            return;
        }

        // Counted before sending, so the checks below see this attempt included: the first call
        // makes it 1, retries happen at 1 and 2, and after the third attempt 3 < 3 stops.
        serverTries++;
        String reverseURL = "";
        try {
            // Only the device id is URL-encoded as UTF-8; the coordinates are plain decimal
            // numbers.
            reverseURL = ad.getBaseURL() +
                    "?cmd=reverseGeocode&lat=" + loc.getLatitude() +
                    "&lng=" + loc.getLongitude() +
                    "&deviceId=" + URLEncoder.encode(ad.getAppDeviceId(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                reverseURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A status other than OK ends the lookup without retrying. A JSON or network
                    // error calls this method again, three server lookups at most.
                    if (response.getString("status").compareTo("OK") != 0) {
                        ad.GOLog("AsyncReverseLookup: geocodeServer: status = " + response.getString("status"));
                        return;
                    }

                    // All five keys must be present; a missing one throws JSONException and leads
                    // to the retry below.
                    Address ret = new Address(Locale.getDefault());
                    ret.setCountryCode(response.getString("country"));
                    ret.setLocality(response.getString("locality"));
                    ret.setSubAdminArea(response.getString("subadminarea"));
                    ret.setAdminArea(response.getString("adminarea"));
                    ret.setAddressLine(0, response.getString("addressline"));
                    ad.GOLog("AsyncReverseLookup: goReverseGeocode: GO Reverse Lookup returns address:" + ret);

                    if (callback != null) {
                        callback.updateLocation(ret);
                    }
                } catch(JSONException e) {
                    ad.GOLog("AsyncReverseLookup: geocodeServer: REST returned exception: " + e.toString());
                    if (serverTries < 3) geocodeServer();
                }
            }
        },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ad.GOLog("AsyncReverseLookup: geocodeServer: error:" + error.toString());
                if (serverTries < 3) geocodeServer();
            }
        }
        );

        ad.addToRequestQueue(jsObjRequest);
    }

    /**
     * A new callback applies to any response not yet delivered. With null, a successful lookup is
     * only logged.
     */
    public void setCallback(AsyncReverseLookupInterface cb) {
        callback = cb;
    }
}
