/*
 * Builds one multipart POST for a new case in onCreate and queues it. The form fields come from
 * the application object, and when a photo was chosen the request also carries a JPEG of it,
 * downscaled to fit 640x480. newInstance packs the arguments, onCreate reads them back, and the
 * host must be a NewIssue activity that implements RestClientInterface. Each outcome reaches the
 * host through restResponse: the parsed JSON on success, or an empty JSONObject when the body does
 * not parse or the request fails. The instance is retained, and its callback is cleared on detach
 * and set again on attach.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Retained fragment that uploads a new case (with an optional photo) to the server
public class GenerateNewTaskFragment extends Fragment  {
    // What to call the arguments we'll pass as tag to the fragment
    static final String HASPHOTO = "hasPhoto";
    static final String PHOTOLOCATION = "photoLocation";
    static final String PHOTOORGWIDTH = "photoOrgWidth";
    static final String PHOTOORGHEIGHT = "photoOrgHeight";
    static final String PHOTOEXIFORIENTATION = "photoExifOrientation";
    static final String VIDEOFILENAME = "videoFileName";

    // Photo attributes passed in as arguments
    boolean hasPhoto;
    String photoLocation;
    int photoOrgWidth;
    int photoOrgHeight;
    /**
     * Holds an ExifInterface orientation constant; getByteData swaps the two dimensions above for
     * the 90 and 270 degree cases before it picks a sample size.
     */
    int photoExifOrientation;
    private GORequestApp ad;
    /**
     * Null between onDetach and the next onAttach; the listeners below check it before each call.
     */
    private RestClientInterface callback;

    /**
     * The values go into the argument Bundle, so a fragment rebuilt by the fragment manager gets
     * them back in onCreate. The width and height are the raw pixel size before any EXIF rotation.
     */
    public static GenerateNewTaskFragment newInstance(boolean hasPhoto, String photoLoc, int photoOrgWidth, int photoOrgHeight, int photoExifOrientation, String videoFileName) {
        GenerateNewTaskFragment f = new GenerateNewTaskFragment();
        Bundle args = new Bundle(5);
        args.putBoolean(HASPHOTO, hasPhoto);
        args.putString(PHOTOLOCATION, photoLoc);
        args.putInt(PHOTOORGWIDTH, photoOrgWidth);
        args.putInt(PHOTOORGHEIGHT, photoOrgHeight);
        args.putInt(PHOTOEXIFORIENTATION, photoExifOrientation);
        args.putString(VIDEOFILENAME, videoFileName);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement RestClientInterface, or this cast throws
        // ClassCastException.
        callback = (RestClientInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate does not run again on a configuration change, so
        // the request below is queued only once.
        setRetainInstance(true);

        hasPhoto = getArguments().getBoolean(HASPHOTO);
        photoLocation = getArguments().getString(PHOTOLOCATION);
        photoOrgWidth = getArguments().getInt(PHOTOORGWIDTH);
        photoOrgHeight = getArguments().getInt(PHOTOORGHEIGHT);
        photoExifOrientation = getArguments().getInt(PHOTOEXIFORIENTATION);

        // The host activity must be NewIssue, since its ad field is read through this cast.
        ad = ((NewIssue) getActivity()).ad;

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(
            Request.Method.POST, ad.getBaseURL(),
            new Response.Listener<NetworkResponse>() {
                @Override
                public void onResponse(NetworkResponse response) {
                    // The body is decoded with the platform default charset before JSON parsing; a
                    // body that is not a JSON object reaches the host as a failed submission, as a
                    // network failure does.
                    String resultResponse = new String(response.data);
                    JSONObject json = null;
                    try {
                        json = new JSONObject(resultResponse);
                        // The callback is null while no activity is attached, for example
                        // mid-recreation; the reply is then only logged.
                        if (callback != null) {
                            callback.restResponse(json);
                        } else {
                            ad.GOLog("GenerateNewCaseFragment: restResponse: NO CALLBACK DEFINED");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.restResponse(new JSONObject());
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ad.GOLog("GenerateNewTaskFragment: onErrorResponse: " + error.toString());
                    // show this back through callback for the RESTClient
                    if (callback != null) {
                        callback.restResponse(new JSONObject());
                    }

                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("cmd", "newcase");
                params.put("ver",ad.getAppVersion());
                if (ad.isSendLogs()) {
                    params.put("mobileLog",ad.getLogStr());
                }
                // mobileType is chosen only by whether getOnlySite() returns an empty string.
                params.put("mobileType",(ad.getOnlySite().equals("") ? "1" : "5"));
                params.put("mobileToken",ad.getRegistrationId());
                params.put("mobileCityName",ad.getCityName());
                params.put("howEntered","Android");
                params.put("deviceId", ad.getAppDeviceId());
                params.put("currentProcess", "Android");
                params.put("classificationText",ad.getTopic());
                // An empty description is replaced so that a photo-only case still sends text.
                if (ad.getDescription().length() == 0) {
                    params.put("description","Photo submitted");
                } else {
                    params.put("description",ad.getDescription());
                }
                if (ad.getLastEmail().length() > 0) {
                    params.put("email", ad.getLastEmail());
                }
                if (ad.getLastPhone().length() > 0) {
                    params.put("phone", ad.getLastPhone());
                }
                if (ad.getLastName().length() > 0) {
                    params.put("fullName", ad.getLastName());
                }
                if (ad.topicHasLocation()) {
                    if (ad.getIssueAddress().length() >0) {
                        params.put("location",ad.getIssueAddress());
                    }
                    if (ad.getIssueLocation() != null) {
                        // The value is longitude first, then latitude, accuracy and a fixed 1,
                        // e.g. "10.5,20.25,8.0,1".
                        params.put("locationCoord", ad.getIssueLocation().getLongitude() + "," + ad.getIssueLocation().getLatitude() + "," + ad.getIssueLocation().getAccuracy() + ",1");
                    }
                }
                // additional fields if any selected
                Map<String,String> additional = ad.getAllAdditionalFields();
                // These entries are put after the fixed fields, so an additional field with the
                // same key overwrites that field.
                for (Map.Entry<String,String> entry : additional.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
                // location information if we have it
                if (ad.getGpsCity() != null) {
                    params.put("mobileCity",ad.getGpsCity());
                }
                if (ad.getGpsCounty() != null) {
                    params.put("mobileCounty",ad.getGpsCounty());
                }
                if (ad.getGpsState() != null) {
                    params.put("mobileState",ad.getGpsState());
                }
                if (ad.isLocationOverridden()) {
                    params.put("mobileLocationManual", "1");
                }
                // Debug version
                params.put("mobileDebugVersion",String.format(Locale.US,"%d", ad.getDebugVersion()));
                // placeholder fields for the photo attachment
                if (hasPhoto) {
                    // These share the attachments[100] index with the file part added in
                    // getByteData.
                    params.put("attachments[100][note]", "");
                    params.put("attachments[100][attachmentType]", "");
                }
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                if (hasPhoto) {
                    // render the photo as a bitmap:
                    Bitmap srcBmp;

                    // exif orientation we have swaps height and width if it's 8 or 6
                    if (photoExifOrientation == ExifInterface.ORIENTATION_ROTATE_270 || photoExifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        // After the swap, the width and height describe the upright image that
                        // rotateBitmap will produce.
                        int swp = photoOrgWidth;
                        photoOrgWidth = photoOrgHeight;
                        photoOrgHeight = swp;
                    }

                    // Read in the photo at an appropriate size to help speed up processing:
                    int sampleSize;
                    // For 4000x3000 this gives min(6, 6) = 6. BitmapFactory treats values below 1
                    // as 1, so a photo under 640x480 decodes at full size, and it may round other
                    // values down to a power of two, here 4, giving 1000x750.
                    sampleSize = Math.min(photoOrgWidth / 640,photoOrgHeight / 480);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    srcBmp = BitmapFactory.decodeFile(photoLocation, options);
                    // With no density set, later drawing or scaling does not resize the bitmap for
                    // screen density.
                    srcBmp.setDensity(Bitmap.DENSITY_NONE);

                    // rotate according to the exif orientation
                    srcBmp = ad.rotateBitmap(srcBmp,photoExifOrientation);

                    // more shrinking?
                    double scale = 1;
                    // The bitmap is shrunk to fit a 640x480 box with its aspect ratio kept.
                    // 1000x750 scales by min(0.64, 0.64) to 640x480, and a portrait 480x640 scales
                    // by min(1.33, 0.75) = 0.75 to 360x480.
                    if (srcBmp.getWidth() > 640 || srcBmp.getHeight() > 480) {
                        scale = Math.min((640.0 / srcBmp.getWidth()), (480.0 / srcBmp.getHeight()));
                        srcBmp = Bitmap.createScaledBitmap(srcBmp,
                                (int) (srcBmp.getWidth() * scale),
                                (int) (srcBmp.getHeight() * scale),
                                false);
                    }

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // JPEG quality 60 on a 0 to 100 scale.
                    srcBmp.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    params.put("attachments[100][name]", new DataPart("photo.jpg", byteArray, "image/jpeg"));
                }
                return params;
            }
        };
        // Sets a 15000 ms timeout with one retry; Volley's backoff multiplier of 1.0 doubles the
        // timeout for that retry to 30000 ms.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        // The queue belongs to the application object, so the request keeps running even if this
        // fragment's activity is replaced.
        ad.addToRequestQueue(multipartRequest);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback stops replies from reaching a detached activity; onAttach sets it
        // again for the new one.
        callback = null;
    }
}
