/*
 * Turns an address string into an Address and hands the result to an AsyncLookupInterface. It uses
 * either the platform Geocoder on a background thread or a geocode request to the app's server.
 * The constructor starts the lookup at once and picks the path from ad.getGeocodeMethod(): 1 means
 * the server, and any other value means the built-in geocoder. Each path ends by passing either an
 * Address or null to the callback, which setCallback may replace or clear before the result
 * arrives.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class AsyncLookup {

    private GORequestApp ad;
    private Context context;
    private AsyncLookupInterface callback;
    private String addressStr;

    AsyncLookup(Context con, GORequestApp d, AsyncLookupInterface l,String address) {
        context = con;
        ad = d;
        callback = l;
        addressStr = address;

        if (ad.getGeocodeMethod() != 1)
            geocodeGoogle();
        else
            geocodeServer();

    }

    // perform the geocode using the built-in geocoder
    private void geocodeGoogle() {
        ad.GOLog("AsyncLookup: ctor:  google geocode on: " + addressStr);
        AsyncLookupTask myTask = new AsyncLookupTask();
        // The thread-pool executor lets this lookup run alongside other tasks instead of waiting
        // in the serial queue.
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressStr);
    }

    private class AsyncLookupTask extends AsyncTask<String, Void, Address> {

        @Override
        protected Address doInBackground(String... addresses) {
            Geocoder geocoder = new Geocoder(context);
            Address address = null;
            List<Address> addressList;
            String lookupStr = addresses[0];

            // An address with no comma gets an area appended: "12 Main St" becomes "12 Main St,"
            // followed by the city name when getOnlySite() is not empty, or by the site city and
            // state otherwise.
            if (!lookupStr.contains(",")) {

                if (ad.getOnlySite().length() > 0) {
                    lookupStr = lookupStr + "," + ad.getCityName();
                } else {
                    lookupStr = lookupStr + "," + ad.getSiteCity() + "," + ad.getSiteState();
                }
            }

            ad.GOLog("AsyncLookup: doInBackground: calling built-in geocoder for " + lookupStr);

            // give google a chance ...
            try {

                // Asks for one match only; no match or any exception from the geocoder yields
                // null.
                addressList = geocoder.getFromLocationName(lookupStr, 1);
                if (addressList.size() > 0) {
                    address = addressList.get(0);
                    ad.GOLog("AsyncLookup: doInBackground: geocode returned: " + address.toString());
                } else
                    ad.GOLog("AsyncLookup: doInBackground: Address not found with lookup of '" + lookupStr + "' return 0 hits");

            } catch (Exception adde) {
                ad.GOLog("AsyncLookup: doInBackground: Address lookup, geocode exception:" + adde.toString());
                address = null;
            }

            return address;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Address result) {
            if (result != null)
                ad.GOLog("AsyncReverseLookup: onPostExecute: Geocode returns with " + result.toString());
            else
                ad.GOLog("AsyncReverseLookup: onPostExecute: Geocode returns with null");
            if (callback != null)
                callback.updateAddress(result);

        }
    }

    /**
     * Builds a GET URL with the address and device id encoded as UTF-8 and queues it with Volley,
     * whose listeners run on the main thread.
     */
    private void geocodeServer() {
        String getURL = null;

        ad.GOLog("AsyncLookup: ctor:  server geocode on: " + addressStr);

        try {
            getURL = ad.getBaseURL() + "?cmd=geocode" + "&location=" + URLEncoder.encode(addressStr, "UTF-8") +
                    "&deviceId=" + URLEncoder.encode(ad.getAppDeviceId(), "UTF-8");

        } catch(UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                getURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any status other than the empty string counts as a failure and gives
                            // the callback null.
                            if (response.getString("status").compareTo("") != 0) {
                                ad.GOLog("AsyncLookup: geocodeServer: status = " + response.getString("status"));
                                if (callback != null)
                                    callback.updateAddress(null);
                            } else {
                                // Only the latitude, longitude and first address line are filled;
                                // a missing key throws JSONException, and the callback then gets
                                // null.
                                Address address = new Address(Locale.getDefault());
                                address.setLatitude(response.getDouble("latitude"));
                                address.setLongitude(response.getDouble("longitude"));
                                address.setAddressLine(0, response.getString("addressline"));
                                ad.GOLog("AsyncLookup: geocodeServer: GO  Lookup returns :" + address);

                                // return the results
                                if (callback != null) {
                                    callback.updateAddress(address);
                                }
                            }
                        } catch (JSONException j) {
                            ad.GOLog("AsyncReverseLookup: geocodeServer: REST returned exception: " + j.toString());
                            if (callback != null) {
                                callback.updateAddress(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError exception) {
                // Network and server errors also end with a null result for the callback.
                ad.GOLog("AsyncReverseLookup: geocodeServer: error:" + exception.toString());

                if (callback != null) {
                    callback.updateAddress(null);
                }
            }
        });

        ad.addToRequestQueue(jsonObjReq);
    }

    /**
     * Replaces the receiver of a lookup already under way; null stops delivery, since each
     * delivery first checks for it.
     */
    public void setCallback(AsyncLookupInterface l) {
        callback = l;
    }
}
