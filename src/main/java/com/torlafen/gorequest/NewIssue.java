/*
 * Drives the screen where a user composes and submits a new issue. Buttons open sub-screens for
 * comments, contact and additional info, a photo can come from the camera, the gallery or a video
 * thumbnail, and a map picks the location. All issue data lives in the shared GORequestApp object:
 * every handler reads and writes it there, and setFields and displayLocation repaint the buttons
 * and map from it. The location can come from GPS callbacks, address lookups, photo EXIF data or
 * the user dragging the map, and each source is checked against an agency boundary taken from the
 * app's grayout GeoJSON. Submission hands the photo details to a headless GenerateNewTaskFragment,
 * and its reply arrives in restResponse, which records the issue and resets the draft.
 */
package com.torlafen.gorequest;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.libraries.maps.CameraUpdateFactory;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.OnMapReadyCallback;
import com.google.android.libraries.maps.SupportMapFragment;
import com.google.android.libraries.maps.model.BitmapDescriptorFactory;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.android.libraries.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

public class NewIssue extends AppCompatActivity implements OnMapReadyCallback, AdapterView.OnItemSelectedListener, RestClientInterface, GOLocationListener, AsyncReverseLookupInterface, AsyncLookupInterface, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener {

	/**
	 * Application-wide state holding the draft issue, GPS readings, settings and logging; it is
	 * set in onCreate before anything else uses it.
	 */
	public GORequestApp ad;

	/**
	 * Labels for camera move reasons, indexed by the reason code; a code outside the array is
	 * logged as its number instead.
	 */
	private final static String [] REASONS_MOVED = new String [] {"", "Gesture", "API", "Developer"};

	private TextView commentLabel;
	private Button comButton;
	private Button contButton;
	private Button issueButton;
	private Button submitButton;
	private Button photoButton;
	private Button locationButton;

	/**
	 * Default map position saved by moveToDefaultLocation when the map is not ready yet;
	 * onMapReady uses it once and then clears it.
	 */
	private LatLng initialLatLng;

	/**
	 * Request codes for startActivityForResult; onActivityResult treats the two photo codes and
	 * the video code as one branch and every other code as a return from a form screen.
	 */
	private final static int CHANGE_COMMENTS = 1;
	private final static int CHANGE_CONTACT = 2;
	private final static int CHANGE_ISSUE = 3;
	private final static int CHANGE_PHOTO_CAMERA = 4;
	private final static int CHANGE_LOCATION = 5;
	private final static int CHANGE_ADDITIONALINFO = 6;
	private final static int CHANGE_PHOTO_GALLERY = 7;
	private final static int CHANGE_VIDEO_CAMERA = 8;
	/**
	 * Photo button background from the layout, put back when the user removes the photo.
	 */
	private Drawable orgPhotoBackground;

	private Fragment mapFragment;
	private View mapLayout;

	private final static int ADDRESS_ID = 3;
	private final static int GPS_ID = 2;


	private FragmentManager fmanager;
	/**
	 * Single working image file shared by the camera output, the gallery copy and the video
	 * thumbnail; the button image and the submission both read it, and it is deleted after a
	 * successful submit.
	 */
	private File photoLocation;
	private Button additionalButton;
	/**
	 * Topic that sameRequests last ran for; because it starts empty, the first onResume with a
	 * location topic runs it.
	 */
	private String lastTopic = "";
	/**
	 * While false, pointInFence accepts every point. onMapReady, the GPS menu item and a topic
	 * change in onResume switch it on; it is switched off when the map is recentred on an issue
	 * location that is itself outside the boundary.
	 */
	private boolean fenceEnabled = false;
	/**
	 * Limits the outside-boundary warning in onLocationChanged to one per stay outside; it is
	 * reset when a fix falls inside again.
	 */
	private boolean warnedOutsideFence = false;

	/**
	 * Headless fragment doing the submission; it is found again by its tag after the activity is
	 * recreated, so the pending reply still reaches restResponse.
	 */
	private GenerateNewTaskFragment generateNewTaskFragment = null;
	private ProgressDialog progressDialog = null;
	/**
	 * True between onResume and onPause; dialogs raised from asynchronous callbacks are shown only
	 * while it is set.
	 */
	private boolean isCurrentActivity = false;
	/**
	 * Success text awaiting acknowledgement; a non-empty value means the success dialog must be
	 * shown again after recreation.
	 */
	private String submittedMessage = "";
	GoogleMap supportMap;

	/**
	 * Reason from the last onCameraMoveStarted, read by onCameraIdle to tell user drags apart from
	 * programmatic moves.
	 */
	private int whyMapMoved;
	/**
	 * Debounce timer for map drags; it is cancelled and replaced on each camera idle.
	 */
	private Timer mapMoveTimer;


	// Storage Permissions variables
	private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;

	/**
	 * Builds the form: styles and wires each button, restores a thumbnail of an existing photo,
	 * reattaches a running submission fragment and requests the map asynchronously. The map cannot
	 * be used until onMapReady runs.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ad = ((GORequestApp) this.getApplication()); // Global application state


		ad.GOLog("New: onCreate");
		setContentView(R.layout.new_issue);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("New Issue");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Fixed name inside the app directory, so a photo taken before the activity was recreated
		// is found again here.
		photoLocation = new File(ad.getAppDirectory(), "gorequestimage.jpg");


		comButton = findViewById(R.id.commentButton);
		setupButton(comButton, true);
		comButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(NewIssue.this, Comments.class);
				NewIssue.this.startActivityForResult(intent, CHANGE_COMMENTS);
			}
		});

		contButton = findViewById(R.id.contactButton);
		setupButton(contButton, true);
		contButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(NewIssue.this, Contact.class);
				NewIssue.this.startActivityForResult(intent, CHANGE_CONTACT);
			}
		});


		// The issue and location buttons act only as labels here: the location changes through the
		// map, the menu and photo data.
		issueButton = findViewById(R.id.issueButton);
		setupButton(issueButton, false);
		issueButton.setClickable(false);

		additionalButton = findViewById(R.id.additionalButton);
		setupButton(additionalButton, true);
		additionalButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(NewIssue.this, AdditionalInfo.class);
				NewIssue.this.startActivityForResult(intent, CHANGE_ADDITIONALINFO);
			}
		});

		locationButton = findViewById(R.id.locationButton);
		setupButton(locationButton, false);
		locationButton.setClickable(false);

		photoButton = findViewById(R.id.photoButton);
		setupButton(photoButton, false);

		orgPhotoBackground = photoButton.getBackground();
		photoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//  let the user choose between the camera and the gallery
				ad.GOLog("New: Photo onClick");
				// Camera writes straight to photoLocation through the FileProvider URI. Gallery
				// first goes through the storage permission check, which opens the picker once
				// permission is held.
				new AlertDialog.Builder(NewIssue.this)
						.setTitle("Photo Source")
						.setMessage("Use camera or pick photo from gallery?")
						.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// The authority string has to match the FileProvider declared
									// for the app; otherwise getUriForFile throws and only the log
									// line below runs.
									intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(NewIssue.this, "com.torlafen.gorequest.provider", photoLocation));
									startActivityForResult(intent, CHANGE_PHOTO_CAMERA);
								}
								catch (Exception e) {
									ad.GOLog("Unable to start camera");
								}
							}

						})
						.setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								checkStoragePermission();
							}
						})
						.show();
			}
		});

		// Rebuilds the button image for a photo chosen before recreation, using the sample size
		// and EXIF orientation stored in the app state instead of reading the file's size again.
		if (ad.isHasPhoto()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = ad.getPhotoButtonSampleSize();
            Bitmap myBitmap = BitmapFactory.decodeFile(photoLocation.toString(), options);
            Bitmap rotatedBitmap = ad.rotateBitmap(myBitmap, ad.getPhotoExifOrientation());
            final float scale = getResources().getDisplayMetrics().density;
            int maxWidth;
            int maxHeight;
            // Target box in pixels: 100x120 dp in portrait and 105x125 dp in landscape, so at
            // density 2 in portrait it is 200x240.
            if (getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
                maxWidth = (int) (105 * scale);
                maxHeight = (int) (125 * scale);
            }
            else {
                maxWidth = (int) (100 * scale);
                maxHeight = (int) (120 * scale);
            }


            int width = rotatedBitmap.getWidth();
            int height = rotatedBitmap.getHeight();
            // An oversized image is scaled uniformly: by the width for portrait-shaped images, by
            // the height otherwise. For example, 333x250 with a box height of 240 gives factor
            // 0.96 and a 320x240 bitmap.
            if (width > maxWidth || height > maxHeight) {
                float factor;
                if (width  < height) {
                    factor = maxWidth / (float) width;
                }
                else
                {
                    factor = maxHeight / (float) height;
                }
                Matrix matrix = new Matrix();
                matrix.postScale(factor, factor);
                rotatedBitmap.setDensity(Bitmap.DENSITY_NONE);
                rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, width, height, matrix, true);
            }

			BitmapDrawable photoDrawable = new BitmapDrawable(null, rotatedBitmap);
			// Top gravity pins the image to the button's top edge instead of stretching it across
			// the button.
			photoDrawable.setGravity(Gravity.TOP);
			photoButton.setBackgroundDrawable(photoDrawable);
		}

		mapLayout = findViewById(R.id.mapLayout);

		fmanager = getSupportFragmentManager();
		// A fragment still found under this tag means a submission was in flight when the activity
		// was recreated.
		generateNewTaskFragment = (GenerateNewTaskFragment) fmanager.findFragmentByTag("generateNewCase");


		mapFragment = fmanager.findFragmentById(R.id.map);
		((SupportMapFragment)mapFragment).getMapAsync(this);


		submitButton = findViewById(R.id.submitButton);
		setupButton(submitButton, false);
		submitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				String tmp;
				// Submission is blocked first by an issue location outside the boundary, then by
				// any message from requiredFieldsNotEntered; an empty message means the form is
				// complete.
				if (ad.topicHasLocation() && ad.getIssueLocation() != null && !pointInFence(ad.getIssueLocation().getLongitude(), ad.getIssueLocation().getLatitude())) {
					tmp = "You are currently outside the agency limits.  You will need to move within the agency limits or manually change the issue location in order to submit the issue.";
				}
				//  otherwise check that the required fields have been entered
				else {
					tmp = ad.requiredFieldsNotEntered();
				}

				if (tmp.length() > 0) {
					new AlertDialog.Builder(NewIssue.this)
							.setTitle("Fields Required")
							.setMessage(tmp)
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
				}

				//  otherwise submit the issue
				else {
					displayProgressDialog();
					// The fragment receives the photo file with its stored dimensions, orientation
					// and video name; the progress dialog stays up until restResponse dismisses
					// it.
					generateNewTaskFragment = GenerateNewTaskFragment.newInstance(ad.isHasPhoto(), photoLocation.toString(), ad.getPhotoOrgWidth(), ad.getPhotoOrgHeight(), ad.getPhotoExifOrientation(), ad.getVideoFileName());
					fmanager.beginTransaction().add(generateNewTaskFragment, "generateNewCase").commit();
				}
			}
		});

	}

	/**
	 * Address search appears only for topics with a location. The GPS item also needs a manual
	 * override or a GPS lock, the two states it undoes.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_new, menu);
		MenuItem gps = menu.findItem(R.id.GPS_ID);

		if (!ad.topicHasLocation()) {
			gps.setVisible(false);
			menu.findItem(R.id.ADDRESS_ID).setVisible(false);
		}
		else {
			menu.findItem(R.id.ADDRESS_ID).setVisible(true);

			//  display GPS icon if the location is overridden or the gps is locked
			if (ad.isLocationOverridden() || ad.getGPSLocked() == 1) {
				gps.setVisible(true);
			}
			else {
				gps.setVisible(false);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch (id) {
			// The trimmed text goes to AsyncLookup, which geocodes it in the background, with this
			// activity passed as its callback receiver.
			case R.id.ADDRESS_ID:
				AlertDialog.Builder builder = new AlertDialog.Builder(NewIssue.this);
				final EditText input = new EditText(NewIssue.this);
				input.setHint("Enter address");
				builder.setView(input);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String address = input.getText().toString().trim();
						new AsyncLookup(getBaseContext(), ad, NewIssue.this, address);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
				return true;

			// Reverts to live GPS. The fence is turned on before the check, so the boundary
			// applies even if it had been switched off after a recentre.
			case R.id.GPS_ID:
				if (ad.getGpsLocation() == null) {
					// if the GPS location has not been found, nothing to do
					return true;
				}
				fenceEnabled = true;

				// if the gps location is outside the fence, just tell the user and ignore it
				if (!pointInFence(ad.getGpsLocation().getLongitude(), ad.getGpsLocation().getLatitude())) {
					new AlertDialog.Builder(NewIssue.this)
							.setMessage("We cannot use your location as you are not currently in the agency boundary")
							.setNeutralButton("OK", null)
							.show();
				}
				else
				{
					// The override and the lock are cleared before onLocationChanged is called,
					// since that method ignores fixes while either one is set.
					ad.setLocationOverridden(false);
                	ad.setGPSLocked(0);
					ad.setIssueLocation(ad.getGpsLocation());
					ad.setIssueAddress(ad.getGpsAddress());

					if (ad.getGpsLocation() != null) {
						onLocationChanged(ad.getGpsLocation());
					}
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens the gallery picker directly when read access is held. Otherwise it asks for access,
	 * first showing an explanation dialog when the system recommends one; a grant arrives in
	 * onRequestPermissionsResult, which opens the picker.
	 */
	private void checkStoragePermission() {
		// Check if the storage permission has been granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			//  if we should explain why we need this permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				new AlertDialog.Builder(this)
						.setTitle("Storage Permission")
						.setMessage("In order to access your photo gallery we need you to accept this app accessing your photo storage.")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								requestStoragePermission();
							}
						})
						.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
			}

			//  Request this permission
			else {
				requestStoragePermission();
			}
		}
		else {
			getGallery();
		}
	}

	private void requestStoragePermission() {
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_STORAGE);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE) {
			// A denial, or an empty result array as on an interrupted request, leaves the picker
			// closed.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getGallery();
			}
		}
	}

	/**
	 * Launches the system image picker; its result comes back under CHANGE_PHOTO_GALLERY.
	 */
	private void getGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, CHANGE_PHOTO_GALLERY);
	}

	/**
	 * Applies a geocoded address as the issue location. Outside the boundary it only shows a
	 * warning. Inside, it builds a Location with accuracy 0, marks it as a manual override so
	 * later GPS fixes do not replace it, and refreshes the label; a null address shows a toast.
	 */
	public void updateAddress(Address address) {
		if (address != null) {
			if (!pointInFence(address.getLongitude(), address.getLatitude())) {
				String tmp;
				if (address.getAddressLine(0) != null) {
					tmp = address.getAddressLine(0) + " is outside the agency limits.";
				}
				else {
					tmp = "The location you specified is outside the agency limits.";
				}
				new AlertDialog.Builder(NewIssue.this)
						.setMessage(tmp)
						.setNeutralButton("OK", null)
						.show();
			}
			else {
				Location location = new Location("Lookup");
				location.setLongitude(address.getLongitude());
				location.setLatitude(address.getLatitude());
				location.setAccuracy(0);
				location.setTime(System.currentTimeMillis());
				ad.GOLog("LocationMap: updateAddress: set lastLocation to " + location.toString());
				ad.setLocationOverridden(true);
				ad.setIssueLocation(location);

				String addressStr;
				if (address.getAddressLine(0) != null) {
					addressStr = address.getAddressLine(0);
				}
				else {
					addressStr = "";
				}
				ad.setIssueAddress(addressStr);
				displayLocation();
			}
		}
		else {
			ad.GOLog("LocationMap: updateAddress: address lookup failed");
			Toast.makeText(getApplicationContext(), "Address not found", Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Centres the map on the issue location if there is one, else on a default saved before the
	 * map existed, else lets displayLocation choose. It then draws the boundary shading and
	 * enables fence checks, unless the app disables the fence.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {

		supportMap = googleMap;

		supportMap.setOnCameraIdleListener(this);
		supportMap.setOnCameraMoveStartedListener(this);

		supportMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener () {
			@Override
			public boolean onMarkerClick (Marker marker) {
				// Returning true consumes the click, so the map shows the info window without also
				// moving the camera as its default handling would.
				marker.showInfoWindow();
				return true;
			}
		});

		if (ad.getIssueLocation() != null) {
			supportMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(ad.getIssueLocation().getLatitude(), ad.getIssueLocation().getLongitude())));
		}
		else if (initialLatLng != null) {
			supportMap.moveCamera(CameraUpdateFactory.newLatLng(initialLatLng));
			initialLatLng = null;
		}
		else {
			displayLocation();
		}

		//  if the fence is not disabled, draw it
		if (!ad.isDisableFence()) {
			try {
				getGrayout(supportMap);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			fenceEnabled = true;
		}
	}

	/**
	 * Shades the world outside the agency. It reads the geometry of the first GeoJSON feature and
	 * wraps a single Polygon so it has the MultiPolygon shape of a list of polygons. Every ring of
	 * every polygon is then cut as a hole from two gray rectangles. A feature without the expected
	 * keys throws JSONException to the caller.
	 */
	private void getGrayout (GoogleMap googleMap) throws JSONException {
		//  if there is no grayout layout, there is nothing to draw
		JSONObject grayout = ad.getGrayout();
		if (grayout == null) {
			return;
		}

		// Extract the coordinates from the loaded JSON
		String type = grayout.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getString("type");
		JSONArray coordinates = grayout.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");

		if(type.equals("Polygon")){
			JSONArray tmpArray = new JSONArray();
			tmpArray.put(coordinates);
			coordinates = tmpArray;
		}

		// Alpha 102 of 255 makes the gray about 40 percent opaque, so the map stays visible
		// beneath it.
		int midGray = ColorUtils.setAlphaComponent(Color.GRAY, 102);

		// Create polygon options that gray out the western and eastern halves of the world
		PolygonOptions po0 = new PolygonOptions()
				.fillColor(midGray)
				.strokeColor(Color.BLACK)
				.strokeWidth(2);
		PolygonOptions po1 = new PolygonOptions()
				.fillColor(midGray)
				.strokeColor(Color.BLACK)
				.strokeWidth(2);

		// The world is split at longitude 0 into two rectangles, each spanning 180 degrees; each
		// ring repeats its first point to close itself.
		po0.add(new LatLng(85.05113, -180), new LatLng(-85.05113, -180), new LatLng(-85.05113, 0), new LatLng(85.05113, 0), new LatLng(85.05113, -180));
		po1.add(new LatLng(85.05113, 0), new LatLng(-85.05113, 0), new LatLng(-85.05113, 180), new LatLng(85.05113, 180), new LatLng(85.05113, 0));

		// Cut the agency polygons out of the gray areas
		for (int i = 0; i < coordinates.length(); i++) {
			JSONArray holeValue = coordinates.getJSONArray(i);
			// Index 0 of each polygon is its outer ring; the inner loop adds the remaining rings.
			List<LatLng> path = arrayToPath(coordinates.getJSONArray(i).getJSONArray(0));
			po0.addHole(path);
			po1.addHole(path);

			for(int j = 1; j < holeValue.length(); j++)
			{
				path = arrayToPath(holeValue.getJSONArray(j));
				po0.addHole(path);
				po1.addHole(path);
			}
		}
		googleMap.addPolygon(po0);
		googleMap.addPolygon(po1);
	}
	/**
	 * Converts a GeoJSON ring of [longitude, latitude] pairs into map points by swapping the
	 * order; for example, [-80.1, 26.2] becomes LatLng(26.2, -80.1).
	 */
	private List<LatLng> arrayToPath(JSONArray array) throws JSONException{
		List<LatLng> path = new ArrayList<LatLng>();
		for (int i = 0; i < array.length(); i++) {
			JSONArray coords = array.getJSONArray(i);
			//  geoJSON is lon,lat format
			path.add(new LatLng(coords.getDouble(1), coords.getDouble(0)));
		}
		return path;
	}

	/**
	 * Takes longitude before latitude, in GeoJSON order. A point counts as inside when it lies in
	 * some polygon's outer ring and in none of that polygon's holes, and a later polygon that
	 * contains the point overwrites the result. With the fence disabled, not yet enabled, or no
	 * boundary data, every point passes; unreadable boundary data rejects every point.
	 */
	private boolean pointInFence(double longitude, double latitude) {

		JSONObject grayout = ad.getGrayout();

		//  if no grayout layout, or no fencing desired, consider everything in bounds
		if (ad.isDisableFence() || !fenceEnabled || grayout == null) {
			return true;
		}

		try {
			// Extract the coordinates from the loaded JSON
			String type = grayout.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getString("type");
			JSONArray coordinates = grayout.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");

			if(type.equals("Polygon")){
				JSONArray tmpArray = new JSONArray();
				tmpArray.put(coordinates);
				coordinates = tmpArray;
			}

			LatLng point = new LatLng(latitude, longitude);

			boolean inside = false;

			for (int i = 0; i < coordinates.length(); i++) {
				JSONArray holeValue = coordinates.getJSONArray(i);
				// The last argument makes PolyUtil treat edges as geodesic segments.
				if (PolyUtil.containsLocation(point, arrayToPath(coordinates.getJSONArray(i).getJSONArray(0)), true)) {
					inside = true;

					for(int j = 1; j < holeValue.length(); j++) {
						if (PolyUtil.containsLocation(point, arrayToPath(holeValue.getJSONArray(j)), true)) {
							inside = false;
							break;
						}
					}
				}
			}
			return inside;
		}
		catch (JSONException e) {
			//  if there is any problem reading the grayout, treat the point as outside
			return false;
		}
	}


	/**
	 * Colours a button from the app's theme strings. The layout background must be a state list
	 * whose child 2 is the enabled shape and child 0 the disabled shape; any other background
	 * fails the casts. The disabled fill inserts 80 after the #, so a colour written as #RRGGBB
	 * gets alpha 0x80.
	 */
	private void setupButton(Button button, boolean hasArrow) {
		// set the characteristic of the button
		button.setTextColor(Color.parseColor(ad.getButtonTextColor()));
		button.setAllCaps(false);

		StateListDrawable sd = (StateListDrawable) button.getBackground();
		DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) sd.getConstantState();
		Drawable[] children = dcs.getChildren();
		GradientDrawable enabledShape= (GradientDrawable) children[2];
		enabledShape.setColor(Color.parseColor(ad.getButtonColor()));
		enabledShape.setStroke(2, Color.parseColor(ad.getButtonBorderColor()));
		GradientDrawable disabledShape= (GradientDrawable) children[0]; // half transparent button color
		disabledShape.setColor(Color.parseColor(ad.getButtonColor().replace("#", "#80")));
		disabledShape.setStroke(2, Color.parseColor(ad.getButtonBorderColor()));

		// add an arrow on the right side of the button
		if (hasArrow) {
			// Draws an open chevron 15 by 30 units, from top-left to middle-right to bottom-left,
			// stroked in the text colour.
			Path path = new Path();
			float width = 15f;
			float height = 30f;
			path.moveTo(0, 0);
			path.lineTo(width, height / 2);
			path.lineTo(0, height);
			ShapeDrawable arrow = new ShapeDrawable(new PathShape(path, width, height));
			arrow.setIntrinsicHeight(30);
			arrow.setIntrinsicWidth(15);
			arrow.getPaint().setStrokeWidth(3f);
			arrow.getPaint().setColor(Color.parseColor(ad.getButtonTextColor()));
			arrow.getPaint().setStyle(Paint.Style.STROKE);
			button.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
		}
	}




	/**
	 * Only records and logs the reason; the decision waits for onCameraIdle.
	 */
	public void onCameraMoveStarted(int reason) {
    	whyMapMoved = reason;
    	String why;
    	try {
			why = REASONS_MOVED[reason];
		}
		catch (Exception e) {
			why = Integer.toString(reason);
		}
		ad.GOLog("NewIssue: onCameraMoveStarted: " + why);
	}

	/**
	 * Debounces drags. Each idle cancels any pending timer, and after a gesture it schedules
	 * MapMoved one second later. A programmatic move still cancels a pending timer but starts
	 * none.
	 */
	public void onCameraIdle() {

		String why;
		try {
			why = REASONS_MOVED[whyMapMoved];
		}
		catch (Exception e) {
			why = Integer.toString(whyMapMoved);
		}
		ad.GOLog("NewIssue: onCameraIdle: reason: " + why);

		if (mapMoveTimer != null) {
			mapMoveTimer.cancel();
			mapMoveTimer.purge();
		}

		//  we only care if the user moved the map
		if (whyMapMoved != GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
			return;
		}

		//  wait 1 second, if another onCameraIdle is received before the time is up, cancel the task
		mapMoveTimer = new Timer();
		mapMoveTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				MapMoved();
			}
		}, 1000);
	}
    
	/**
	 * The timer fires on its own background thread, so the work is posted to the UI thread, where
	 * the map and dialogs may be touched.
	 */
	private void MapMoved() {
		runOnUiThread(MapMovedUIThread);
	}

	//  use the map center as the new issue location once the user has stopped moving the map
    private Runnable MapMovedUIThread = new Runnable() {
		// Turns the centre of a dragged map into the issue location. Centres with a latitude below
		// 15 are logged and ignored. Centres outside the boundary snap back to the issue location
		// or the default location with a warning. Centres within 5 metres of the current issue
		// location are treated as no change.
		public void run() {

			if (supportMap == null) {
				return;
			}

			LatLng latLng = supportMap.getCameraPosition().target;
        	if (latLng.latitude < 15) {
        		ad.GOLog("MapMovedUIThread: INVALID new location = " + latLng.latitude + "," + latLng.longitude + ", ignoring.");
				return;
			}

			if (!pointInFence(latLng.longitude, latLng.latitude)) {
				if (ad.getIssueLocation() == null) {
					moveToDefaultLocation();
				}
				else {
					// When the location being returned to is itself outside the boundary, fence
					// checks are turned off until something enables them again.
					if (!pointInFence(ad.getIssueLocation().getLongitude(), ad.getIssueLocation().getLatitude())) {
						fenceEnabled = false;
					}
					supportMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(ad.getIssueLocation().getLatitude(), ad.getIssueLocation().getLongitude())));
				}

				new AlertDialog.Builder(NewIssue.this)
						.setMessage("The location you specified is outside the agency limits.")
						.setNeutralButton("OK", null)
						.show();

				return;
			}

			Location location = new Location("Lookup");
			location.setLongitude(latLng.longitude);
			location.setLatitude(latLng.latitude);

			float meters;
			if (ad.getIssueLocation() == null) {
				meters = 0F;
			}
			else {
				meters = location.distanceTo(ad.getIssueLocation());
			}
			ad.GOLog("MapMovedUIThread: distance from Issue Location " + meters + ", new location = " + location.toString());

			if (ad.getIssueLocation() != null && meters < 5) {
				return;
			}

			location.setAccuracy(0);
			location.setTime(System.currentTimeMillis());
			ad.GOLog("NewIssue: MapMovedUIThread: set lastLocation to " + location.toString());

			// Taking over the location from GPS stops GPS updates, unless they were already left
			// off because of an override or a lock.
			if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
				ad.GOLog("NewIssue: MapMovedUIThread: no longer need GPS updates");
				ad.removeLocationNotification(NewIssue.this);
				ad.requireLocationUpdate(false);
			}
			ad.setLocationOverridden(true);
			ad.setIssueLocation(location);
			// The address for the new position is looked up in the background by
			// AsyncReverseLookup.
			new AsyncReverseLookup(getBaseContext(), ad, NewIssue.this, location);
		}
    };

	/**
	 * Kept in progressDialog so onSaveInstanceState can record that it was showing and
	 * restResponse can dismiss it.
	 */
	private void displayProgressDialog() {
		progressDialog = ProgressDialog.show(this, "", "Sending information.\nPlease wait...", true);
	}

	/**
	 * Registers the screen with the app. Unless an override or lock holds the location, it
	 * subscribes to GPS and copies the latest fix and address into the issue. A changed location
	 * topic reloads similar requests and re-checks the boundary. An issue location outside the
	 * boundary is cleared and marked overridden, so onLocationChanged ignores later fixes while
	 * the override stays set.
	 */
	public void onResume() {
		super.onResume();

		ad.GOLog("New: onResume");
		isCurrentActivity = true;
		ad.setNewIssueActivity(this);

		//  if location is not overriden then add the notification
		if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
			ad.addLocationNotification(this);
			ad.requireLocationUpdate(true);
			ad.setIssueAddress(ad.getGpsAddress());
			ad.setIssueLocation(ad.getGpsLocation());
		}

		if (ad.getIssueLocation() == null) {
			moveToDefaultLocation();
		}

		setFields();

		//  if the disclaimer has not yet been displayed, do so now
		if (!ad.isDisplayedDisclaimer() && ad.getDisclaimer().length() > 0) {
			// Set before the dialog is shown, so the disclaimer appears only once across resumes.
			ad.setDisplayedDisclaimer(true);
			new AlertDialog.Builder(NewIssue.this)
					.setMessage(ad.getDisclaimer())
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
		}

		//  if the topic has changed and there is a location check same requests
	    if (!this.lastTopic.equals(ad.getTopic()) && ad.topicHasLocation()) {
			sameRequests();
			if (ad.getIssueLocation() != null) {
				fenceEnabled = true;
				if (!pointInFence(ad.getIssueLocation().getLongitude(), ad.getIssueLocation().getLatitude())) {
					moveToDefaultLocation();
					ad.setIssueLocation(null);
					ad.setIssueAddress(null);
					ad.setLocationOverridden(true);
					ad.GOLog("NewIssue: onResume: Warn user that is outside of geofence");
					new AlertDialog.Builder(NewIssue.this)
							.setMessage("You are currently outside the agency limits.  You can manually move the map or search for an address, or use the GPS button once you are inside the agency limits.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
				}
			}
		}
	}

	public void onDestroy() {
		ad.GOLog("New: onDestroy");
		isCurrentActivity = false;
		super.onDestroy();
	}

	/**
	 * Mirrors onResume: it unregisters from the app, saves app data, and drops GPS updates under
	 * the same condition that added them.
	 */
	public void onPause() {
		ad.GOLog("New: onPause");
		isCurrentActivity = false;
		ad.setNewIssueActivity(null);
		ad.saveData();

		if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
			ad.removeLocationNotification(this);
			ad.requireLocationUpdate(false);
		}
		super.onPause();
	}

	//  code to track if a progress dialog is being displayed for the screen rotation
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only whether a dialog was showing is saved; onRestoreInstanceState recreates the dialog
		// itself.
		outState.putBoolean("progressDialog", this.progressDialog != null);
		outState.putString("submittedMessage", this.submittedMessage);
	}

	//  after the instance state has been saved, see if the progress was being displayed, and if so redisplay it
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs before onResume on recreation; it redraws the fields and reopens whichever progress
		// or success dialog was showing before.
		if (savedInstanceState != null) {
			setFields();
			if (savedInstanceState.getBoolean("progressDialog")) {
				displayProgressDialog();
			}

			submittedMessage = savedInstanceState.getString("submittedMessage");

			if (submittedMessage.length() > 0) {
				displaySubmittedMessage();
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Handles the submission reply. A missing or non-zero error field shows the server's errorStr,
	 * or Network error, and keeps the draft for another try. On success it caches a small PNG
	 * thumbnail and stores the issue in ExistingIssues. It then clears the draft photo, video,
	 * description, lock and additional fields and shows a success dialog.
	 */
	public void restResponse(JSONObject jsonObj) {

		ad.GOLog("New: back from rest with:" + jsonObj.toString());

		// commitAllowingStateLoss lets the removal go ahead even if the reply arrives after the
		// activity state was saved.
		fmanager.beginTransaction().remove(generateNewTaskFragment).commitAllowingStateLoss();

		generateNewTaskFragment = null;

		// A null or detached dialog makes dismiss throw, and that failure is ignored.
		try {
			progressDialog.dismiss();
		}
		catch (Exception e) {
		}
		progressDialog = null;
        
		int error;
		try {
			error = jsonObj.getInt("error");
		}
		catch(JSONException e){
			error = 1; // if field nor set, assume error
		}
		if (error != 0) {
			String msg;
			try {
				msg = jsonObj.getString("errorStr");
			}
			catch(JSONException e){
				msg = "Network error";
			}

			new AlertDialog.Builder(NewIssue.this)
					.setTitle("Issue Submission Error")
					.setMessage("Your issue could not be submitted. \n" + msg)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			return;
		}

		ad.resetGOLog(); // if success, no reason to keep debug log

		// other fields are optional
		String issueNumber;
		try {
			issueNumber = jsonObj.getString("displayId");
		}
		catch(JSONException e){
			issueNumber = "unknown";
		}

		String url;
		try {
			url = jsonObj.getString("url");
		}
		catch(JSONException e){
			url = "";
		}


		String site;
		try {
			site = jsonObj.getString("site");
		}
		catch (JSONException e) {
			site = "";
		}

		String displayStatus;
		try {
			displayStatus = jsonObj.getString("status");
		}
		catch(JSONException e){
			displayStatus = "";
		}

		String cacheFileName;

		if (ad.isHasPhoto()) {
			cacheFileName = "";
			try {
				//  determine the sample size so that the cached thumbnail is roughly 200 pixels on its shorter side
				int wFactor = ad.getPhotoOrgWidth() / 200;
				int hFactor = ad.getPhotoOrgHeight() / 200;
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// Example: a 4000x3000 photo gives factors 20 and 15, so the sample size is 15 and
				// the image is about 266x200.
				options.inSampleSize = Math.min(wFactor, hFactor);
				Bitmap myBitmap = BitmapFactory.decodeFile(photoLocation.toString(), options);
				Bitmap rotatedBitmap = ad.rotateBitmap(myBitmap, ad.getPhotoExifOrientation());

				// Named by issue number, so a reply without displayId uses the name
				// gorequestunknown.png.
				cacheFileName = "gorequest" + issueNumber + ".png";

				FileOutputStream out = openFileOutput(cacheFileName, MODE_PRIVATE);
				// PNG is lossless, so the quality value of 10 has no effect here.
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 10, out);
				out.flush();
				out.close();
			}
			catch (IOException e) {
				ad.GOLog("New: restResponse: Unable to make thumbnail image, exception: " + e.toString());
			}
		}
		else {
			cacheFileName = "";
		}

		// A short month/day/two-digit-year date is stored with the issue.
		String dateStr = DateFormat.format("M/d/yy", new Date()).toString();
		ExistingIssues ei = new ExistingIssues(this);
		ei.insert(issueNumber, url, site, displayStatus, ad.getTopic(), dateStr, ad.getIssueAddress(), cacheFileName);
		ei.close();

		// Unless the user chose to keep it, the topic is cleared so the next issue starts without
		// one.
		if (!ad.isRememberTopic()) {
			ad.setTopic("");
			ad.setTopicRow(0);
		}

		// Clearing the override and the lock lets onResume start tracking GPS again for the next
		// issue.
		if (ad.isLocationOverridden()) ad.setLocationOverridden(false);
		ad.setGPSLocked(0);
		ad.setDescription("");
		ad.saveData();
        ad.setHasPhoto(false);
		ad.setVideoFileName("");
		ad.setPhotoOrgWidth(0);
		ad.setPhotoOrgHeight(0);
		ad.setPhotoExifOrientation(ExifInterface.ORIENTATION_UNDEFINED);
		ad.setPhotoButtonSampleSize(0);
		photoLocation.delete();

		// Values are blanked key by key, so the set of field names stays in place.
		Map<String, String> additionalFields = ad.getAllAdditionalFields();
		for (Map.Entry<String, String> entry : additionalFields.entrySet()) {
			ad.setAdditionalField(entry.getKey(), "");
		}

		// optionally display a message
		String msg;
		try {
			msg = jsonObj.getString("msg");
		}
		catch(JSONException e){
			msg = null;
		}
		if (msg != null && msg.length() != 0) {
			// A pipe in the server message marks a line break; without a message, the issue number
			// is shown.
			submittedMessage = msg.replace("|", "\n");
		}
		else {
			submittedMessage = "Your issue number is " + issueNumber;
		}
		displaySubmittedMessage();
	}


	//  get other requests with the same topic and mark them on the map
	private void sameRequests() {
		// Asks the server for other requests with the current topic and marks each with a yellow
		// pin whose snippet is its address. lastTopic is updated first, so each topic is fetched
		// once per change. The map is cleared before the fetch, and an empty topic stops there.
		String urlStr;

		lastTopic = ad.getTopic();
		if (supportMap != null) {
			supportMap.clear();
		}

		if (ad.getTopic().length() == 0) {
			return;
		}

		try {
			// URLEncoder turns spaces into plus signs, so a topic such as Pot hole is sent as
			// Pot+hole.
			urlStr = ad.getBaseURL() + "?cmd=samerequests&asres=1&classificationText=" + URLEncoder.encode(ad.getTopic(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, urlStr, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						try {
							JSONArray items = response.getJSONArray("results");

							for (int i = 0; i < items.length(); i++) {
								JSONObject item = items.getJSONObject(i);

								String address = item.getString("location");
								String latLon = item.getString("locationCoord");

								// locationCoord is longitude,latitude, so "-80.1,26.2" becomes
								// LatLng(26.2, -80.1). Any parse failure ends the loop and leaves
								// the earlier markers in place.
								String[] parts = latLon.split(",");
								supportMap.addMarker(new MarkerOptions()
										.position(new LatLng (Double.parseDouble(parts[1]), Double.parseDouble(parts[0])))
										.title(ad.getTopic())
										.snippet(address)
										.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
							}

						} catch (Exception e) {}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ad.GOLog("NewIssue: sameRequests: error:" + error.toString());
			}
		});

		ad.addToRequestQueue(getRequest);
	}

	/**
	 * OK clears submittedMessage so a later recreation does not show it again. It then starts
	 * MainGORequest with CLEAR_TOP, which closes this screen when that activity lies below it in
	 * the task.
	 */
	private void displaySubmittedMessage() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(NewIssue.this)
				.setTitle("Issue Submitted");
		builder.setMessage(submittedMessage)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						submittedMessage = "";
						dialog.dismiss();
						Intent intent = new Intent(NewIssue.this, MainGORequest.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				})
				.show();

	}

	/**
	 * Routes results. The photo and video codes share one branch that stores the new media and
	 * lays out the button image. All other codes come back from a form screen and only refresh GPS
	 * data and labels. A return from CHANGE_ISSUE with no topic closes this screen.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CHANGE_ISSUE) {
			if (ad.getTopic().length() == 0) {
				finish();
				return;
			}
		}

		if (requestCode == CHANGE_PHOTO_CAMERA || requestCode == CHANGE_PHOTO_GALLERY || requestCode == CHANGE_VIDEO_CAMERA) {
			// Any result other than OK, including cancel, leaves the earlier photo in place unless
			// the user confirms its removal. Removing it also undoes a GPS lock set when the photo
			// was taken and restarts updates.
			if (resultCode != RESULT_OK) {
				//  the user canceled, offer to remove the previous photo
				if (ad.isHasPhoto()) {
					new AlertDialog.Builder(this)
							.setTitle("Remove Photo?")
							.setMessage("Do you want to remove the Previous photo?.")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ad.setHasPhoto(false);
									ad.setVideoFileName("");
									ad.setPhotoOrgWidth(0);
									ad.setPhotoOrgHeight(0);
									ad.setPhotoExifOrientation(ExifInterface.ORIENTATION_UNDEFINED);
									ad.setPhotoButtonSampleSize(0);
									photoButton.setBackgroundDrawable(null);
									photoButton.setText("Add Photo");
									photoButton.setBackgroundDrawable(orgPhotoBackground);

									if (!ad.isLocationOverridden()) {
										if (ad.getGPSLocked() == 1) {
											ad.GOLog("New: onActivityResult: user removed photo and gps was locked so reenable gps");
											ad.addLocationNotification(NewIssue.this);
											ad.requireLocationUpdate(true);
											ad.setIssueAddress(ad.getGpsAddress());
											ad.setIssueLocation(ad.getGpsLocation());
										}
										ad.setGPSLocked(0);
									}
									setFields();
								}
							})
							.setNeutralButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
				}
				return;
			}

			// The video's file path comes from the media store DATA column. Its thumbnail is
			// written as a JPEG into photoLocation, so the rest of the branch treats it like a
			// photo.
			if (requestCode == CHANGE_VIDEO_CAMERA) {
				ad.GOLog("Video stored to: " + data.getData().toString());
				Uri videoUri = data.getData();
				String[] filePathColumn = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.MIME_TYPE};
				Cursor cursor = getContentResolver().query(videoUri, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				ad.setVideoFileName(filePath);

				Bitmap mThumbnail;
				mThumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);

				FileOutputStream stream;
				try {
					stream = new FileOutputStream(photoLocation.toString());
					mThumbnail.compress(Bitmap.CompressFormat.JPEG, 10, stream);
					stream.flush();
					stream.close();
				} catch (Exception e) {
					ad.GOLog("Exception: " + e);
				}
				cursor.close();
			} else {
				// Any still photo clears an earlier video name.
				ad.setVideoFileName("");
			}

			if (requestCode == CHANGE_PHOTO_GALLERY) {
				ad.GOLog("New: onActivityResult: back from selecting photo from gallery");

				//  first we will copy it into our file
				Uri selectedImageUri = data.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
				// The picked image is copied into photoLocation, so the gallery file is left
				// untouched and later steps read only the copy.
				try {
					File source = new File(filePath);
					FileChannel src = new FileInputStream(source).getChannel();
					FileChannel dst = new FileOutputStream(photoLocation).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				} catch (Exception e) {
					ad.GOLog("New: onActivityResult: Exception copying file:" + e);
					return;  // the photo file still holds the earlier photo, not the one picked
				}

				//  see if it has location coordinates and use those
				try {
					// EXIF GPS values are rational degree-minute-second strings plus N/S and E/W
					// references, and south or west negates the value. Coordinates outside the
					// boundary only trigger a warning. Inside, they become a manually overridden
					// issue location and an address lookup starts.
					ExifInterface exif = new ExifInterface(filePath);
					String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
					String latitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
					String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
					String longitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

					if ((latitude !=null)
							&& (latitudeRef !=null)
							&& (longitude != null)
							&& (longitudeRef !=null))
					{

						Float lat;
						Float lng;
						if(latitudeRef.equals("N")){
							lat = convertToDegree(latitude);
						} else{
							lat = 0 - convertToDegree(latitude);
						}
						if(longitudeRef.equals("E")){
							lng = convertToDegree(longitude);
						} else{
							lng = 0 - convertToDegree(longitude);
						}

						Location location = new Location("Lookup");

						if (!pointInFence(lng, lat)) {
							ad.GOLog("Photo selected but coordinates (" + lat + "," + lng + ") not in fence so ignore coordinates");
							new AlertDialog.Builder(NewIssue.this)
									.setMessage("The photo you selected was taken outside the limits of the agency so we are unable to set the issue location to that of the photo.")
									.setNeutralButton("OK", null)
									.show();
						}
						else {
							location.setLongitude(lng);
							location.setLatitude(lat);
							location.setAccuracy(0);
							location.setTime(System.currentTimeMillis());
							ad.GOLog("New: onActivityResult: Gallery photo has coordinates " + location);

							ad.setLocationOverridden(true);
							ad.setIssueLocation(location);
							new AsyncReverseLookup(getBaseContext(), ad, this, location);
						}
					} else {
						ad.GOLog("New onActivityResult: Gallery photo does not have gps coordinates");
					}
				}
				catch (Exception e) {
					ad.GOLog("New: onActivityResult: Exception retrieving exif information:" + e);
				}
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			// Reads only the image bounds. A width of 0 means photoLocation holds no decodable
			// image. In that case the small bitmap in the data extra, if present, is saved to the
			// file and measured instead.
			int orgWidth = 0;
			try {
				BitmapFactory.decodeFile(photoLocation.toString(), options);
				orgWidth = options.outWidth;
				ad.setPhotoOrgWidth(options.outWidth);
				ad.setPhotoOrgHeight(options.outHeight);
			} catch (Exception e) {
			}

			if (orgWidth == 0) {
				try {
					ad.GOLog("New: onActivityResult: photoLocation not set, look at data");
					if (data.hasExtra("data")) {
						ad.GOLog("New: onActivityResult: has data");
						Bitmap thumbnail = data.getParcelableExtra("data");
						FileOutputStream fos = new FileOutputStream(photoLocation.toString());
						thumbnail.compress(Bitmap.CompressFormat.JPEG, 10, fos);
						fos.flush();
						fos.close();
						BitmapFactory.decodeFile(photoLocation.toString(), options);
						ad.setPhotoOrgWidth(options.outWidth);
						ad.setPhotoOrgHeight(options.outHeight);
						ad.GOLog("New: onActivityResult: data width=" + options.outWidth + ", height=" + options.outHeight);
					}
				} catch (Exception e) {
					ad.GOLog("New: onActivityResult: Exception getting data:" + e);
				}
			}

			//  determine the orientation of the photo
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				// ECLAIR is API level 5; on older systems no rotation is applied.
				PhotoOrientation photo = new PhotoOrientation(ad, photoLocation.toString());
				ad.setPhotoExifOrientation(photo.getOrientation());
			}
			else {
				ad.setPhotoExifOrientation(ExifInterface.ORIENTATION_UNDEFINED);
				ad.GOLog("NewIssue: onActivityResult: API is not sufficient to determine if needs to rotate");
			}

			//  determine the sample size of the photo we need by getting the height and width and making sure that the height is no more than maxHeight
			//  and the width is no more than maxWidth
			final float scale = getResources().getDisplayMetrics().density;
			int maxWidth;
			int maxHeight;
			if (getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
				maxWidth = (int) (105 * scale);
				maxHeight = (int) (125 * scale);
			}
			else {
				maxWidth = (int) (100 * scale);
				maxHeight = (int) (120 * scale);
			}

			// Integer division gives the sample size: 4000x3000 with a 200x240 box gives 20 and
			// 12, so 12 is stored, and onCreate reuses it after recreation.
			int wFactor = ad.getPhotoOrgWidth() / maxWidth;
			int hFactor = ad.getPhotoOrgHeight() / maxHeight;
			ad.setPhotoButtonSampleSize(Math.min(wFactor, hFactor));

			final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			sampleOptions.inSampleSize = ad.getPhotoButtonSampleSize();

			ad.GOLog("NewIssue: onActivityResult: wFactor=" + wFactor + ", hFactor=" + hFactor + ",orgWidth=" + ad.getPhotoOrgWidth() + ",orgHeight=" + ad.getPhotoOrgHeight() + ",name=" + photoLocation.toString());

			Bitmap myBitmap = BitmapFactory.decodeFile(photoLocation.toString(), sampleOptions);
			// A file that still does not decode ends the branch without marking a photo.
			if (myBitmap == null) {
				ad.GOLog("NewIssue: onActivityResult: decodeFile = NULL");
				return;
			}

			Bitmap rotatedBitmap = ad.rotateBitmap(myBitmap, ad.getPhotoExifOrientation());
			if (rotatedBitmap == null) {
				ad.GOLog("NewIssue: onActivityResult: rotateBitmap = NULL, orientation=" + ad.getPhotoExifOrientation());
			}

			int width = rotatedBitmap.getWidth();
			int height = rotatedBitmap.getHeight();

			if (width > maxWidth || height > maxHeight) {
				float factor;
				if (width < height) {
					factor = maxWidth / (float) width;
				} else {
					factor = maxHeight / (float) height;
				}
				Matrix matrix = new Matrix();
				matrix.postScale(factor, factor);
				rotatedBitmap.setDensity(Bitmap.DENSITY_NONE);
				rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, width, height, matrix, true);
			}

			BitmapDrawable photoDrawable = new BitmapDrawable(null, rotatedBitmap);
			photoDrawable.setGravity(Gravity.TOP);
			photoButton.setBackgroundDrawable(photoDrawable);
			ad.setHasPhoto(true);

			// The GPS location at photo time is fixed here. With an accurate enough fix, the lock
			// is set to 1 and updates stop. With a poor fix, the lock becomes 2, pending until
			// onAddressChanged or a later result sees the accuracy met. When a lock already
			// existed, updates restart and the lock drops back to 2, so the new photo gets a fresh
			// reading.
			if (!ad.isLocationOverridden() && ad.getGpsLocation() != null) {
				ad.setIssueAddress(ad.getGpsAddress());
				ad.setIssueLocation(ad.getGpsLocation());

				//  if the accuracy is good enough, lock it
				if (ad.getGpsLocation().getAccuracy() <= ad.getLockGPSAccuracy()) {
					ad.GOLog("New: onActivityResult: Back from Photo and Accuracy good (got: " + ad.getGpsLocation().getAccuracy() + ", needed: " + ad.getLockGPSAccuracy() + "), lock GPS.");

					if (ad.getGPSLocked() == 1) {
						ad.addLocationNotification(NewIssue.this);
						ad.requireLocationUpdate(true);
						ad.GOLog("New: onActivityResult: GPS was locked so enable GPS and wait for a good reading again.");
						ad.setGPSLocked(2);
					} else {
						ad.removeLocationNotification(this);
						ad.requireLocationUpdate(false);
						ad.GOLog("New: onActivityResult: Lock coordinates");
						ad.setGPSLocked(1);
					}
				} else {
					ad.GOLog("New: onActivityResult: Back from Photo and Accuracy not there yet, lock GPS when accuracy met. Need accuracy to be less than " + ad.getLockGPSAccuracy() + " but currently " + ad.getGpsLocation().getAccuracy());
					ad.setGPSLocked(2);
				}
			}
        }
        else {
			// A manually chosen location no longer needs GPS notifications.
			if (requestCode == CHANGE_LOCATION && ad.isLocationOverridden()) {
				ad.removeLocationNotification(this);
			}

			//  if location is not overriden and the gps is not locked, copy the gps into issue
			if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1 && ad.getGpsLocation() != null) {
				// The GPS fix and address become the issue's; a pending lock (2) completes below
				// when the fix meets the accuracy threshold.
				ad.setIssueAddress(ad.getGpsAddress());
				ad.setIssueLocation(ad.getGpsLocation());

				//  if the accuracy is good enough, lock it
				if (ad.getGPSLocked() == 2 && ad.getGpsLocation().getAccuracy() <= ad.getLockGPSAccuracy()) {
					ad.GOLog("New: onActivityResult: Accuracy good (got: " + ad.getGpsLocation().getAccuracy() + ", needed: " + ad.getLockGPSAccuracy() + "), lock GPS.");
					ad.removeLocationNotification(this);
					ad.requireLocationUpdate(false);
					ad.setGPSLocked(1);
				}
			}
		    setFields();
        }
	}
	/**
	 * Returns a fixed GORequestVID_.mp4 path in a GORequest folder under the public Pictures
	 * directory, creating the folder first; it returns null if the folder cannot be created.
	 */
	private static File getOutputMediaFile() {
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GORequest");

		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}
		File mediaFile;
		mediaFile = new File(mediaStorageDir.getPath() + File.separator + "GORequestVID_.mp4");
		return mediaFile;
	}
	/**
	 * Parses an EXIF rational triple such as 40/1,26/1,4614/100 into decimal degrees: 40 + 26/60 +
	 * 46.14/3600 = 40.44615. Fewer than three parts or a missing denominator throws, and the EXIF
	 * caller catches it.
	 */
	private Float convertToDegree(String stringDMS){
		String[] DMS = stringDMS.split(",", 3);

		String[] stringD = DMS[0].split("/", 2);
		Double D0 = new Double(stringD[0]);
		Double D1 = new Double(stringD[1]);
		Double FloatD = D0/D1;

		String[] stringM = DMS[1].split("/", 2);
		Double M0 = new Double(stringM[0]);
		Double M1 = new Double(stringM[1]);
		Double FloatM = M0/M1;

		String[] stringS = DMS[2].split("/", 2);
		Double S0 = new Double(stringS[0]);
		Double S1 = new Double(stringS[1]);
		Double FloatS = S0/S1;

		return new Float(FloatD + (FloatM/60) + (FloatS/3600));


	};
	/**
	 * Repaints every button label from the app state, with an asterisk marking a value still
	 * required. It ends by calling displayLocation, so the map and location label refresh too.
	 */
	private void setFields() {

		if (ad.getDescription().length() == 0) {
			if (getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE && !ad.isHasPhoto() ) {
				comButton.setText("Add Comments *");
			}
			else {
				comButton.setText("Add comments");
			}
		}
		else {
			comButton.setText(ad.getDescription());
		}
		// The contact label joins the non-empty name, email and phone, for example Name: N, Phone:
		// P when no email is stored, and appends an asterisk when a required one is missing.
		if (ad.getLastName().length() == 0 && ad.getLastEmail().length() == 0 && ad.getLastPhone().length() == 0) {
			StringBuilder output = new StringBuilder("Add contact information");
			if (ad.getAdditionalFieldRequired ("FirstName") || ad.getAdditionalFieldRequired ("LastName") || ad.getAdditionalFieldRequired("Email") | ad.getAdditionalFieldRequired("Phone"))
			{
				output.append(" *");
			}
			contButton.setText(output.toString());
		}
		else {
			String first = "";
			if (ad.getLastName().length() != 0) {
				first = "Name: " + ad.getLastName();
			}
			if (ad.getLastEmail().length() != 0) {
				if (first.length() != 0) {
					first += ", ";
				}
				first += "Email: " + ad.getLastEmail();
			}
			if (ad.getLastPhone().length() != 0) {
				if (first.length() != 0) {
					first += ", ";
				}
				first += "Phone: " + ad.getLastPhone();
			}
			if (((ad.getAdditionalFieldRequired ("FirstName") || ad.getAdditionalFieldRequired("LastName")) && ad.getLastName().length() == 0) || (ad.getAdditionalFieldRequired("Email") && ad.getLastEmail().length() == 0) || (ad.getAdditionalFieldRequired("Phone") && ad.getLastPhone().length() == 0)) {
				first = first + " *";
			}
			contButton.setText(first);
		}
		if (ad.getTopic().length() == 0) {
			issueButton.setText("Select Issue");
			additionalButton.setVisibility(View.GONE);
		}
		else {
			issueButton.setText(ad.getTopic());
			if (ad.topicHasParms()) {
				additionalButton.setVisibility(View.VISIBLE);
				additionalButton.setText(ad.getTopicAdditionalLabel(ad.getTopic()));
				// Stays disabled while picklists load; onAdditionalInfoReady enables it later.
				additionalButton.setEnabled(!ad.isWaitingForPicklists());
			}
			else {
				additionalButton.setVisibility(View.GONE);
			}
		}
        if (ad.isHasPhoto()) {
            photoButton.setText("");
			if (commentLabel != null) {
				commentLabel.setText("Comments");
			}
        }
        else {
            if (commentLabel != null) {
				commentLabel.setText("Comments *");
			}
        }

		// Topics without a location hide both the location label and the map.
		if (ad.topicHasLocation()) {
			locationButton.setVisibility(View.VISIBLE);
			mapLayout.setVisibility(View.VISIBLE);
		}
		else {
			locationButton.setVisibility(View.GONE);
			mapLayout.setVisibility(View.GONE);
		}

		displayLocation();
	}


	/**
	 * Enables the additional-info button once the app reports that picklists are no longer
	 * loading.
	 */
	public void onAdditionalInfoReady() {
		if (!ad.isWaitingForPicklists()) {
			additionalButton.setEnabled(true);
		}
	}

	/**
	 * Reads the default location as latitude,longitude; a value that does not split into exactly
	 * two parts returns false and changes nothing. A default outside the boundary switches the
	 * fence off for the whole app. Before the map exists, the position is kept in initialLatLng
	 * for onMapReady.
	 */
	boolean moveToDefaultLocation() {
		String[] defLocation = ad.getDefaultLocation().split(",");
		if (defLocation.length == 2) {
			ad.GOLog ("displayLocation: set map to default location");
			if (!pointInFence(Float.parseFloat(defLocation[1]), Float.parseFloat(defLocation[0]))) {
				ad.GOLog("NewIssue: moveToDefaultLocation: Default location not in geofence; turn fence off");
				ad.setDisableFence(true);
			}
			LatLng latLng = new LatLng(Float.parseFloat(defLocation[0]), Float.parseFloat(defLocation[1]));
			if (supportMap != null) {
				supportMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			}
			else {
				// if the map isn't ready yet, set the default
				initialLatLng = latLng;
			}
			if (ad.getAdditionalFieldRequired("Location")) {
				locationButton.setText("Location *");
			}
			else {
				locationButton.setText("Location");
			}
			return true;
		}
		return false;
	}

	/**
	 * When no GPS provider is enabled, an only-site is configured, and there is no override or
	 * lock, the map jumps to the default location and the method returns true without touching the
	 * label. Otherwise it centres the map on the issue location and writes the address plus a GPS
	 * status line. It returns true when there is no address and false once the label is written.
	 */
	boolean displayLocation() {
		String gpsStatus;
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if ((locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) && (ad.getOnlySite().length() != 0 && !ad.isLocationOverridden() && ad.getGPSLocked() == 0)) {
			if (moveToDefaultLocation()) {
				return true;
			}
		}

		//  set the description of the location

		if (ad.isLocationOverridden()) {
			gpsStatus = "Address manually set";
		} else if (ad.getGPSLocked() == 1) {
			gpsStatus = "Using location of photo";
		} else {
			if (ad.getGpsLocation() == null) {
				gpsStatus = "No reading from GPS yet";
			} else {
				if (ad.getGpsLocation().getAccuracy() == 0) {
					gpsStatus = "";
				} else {
					// Accuracy is in metres and 3.2808339 converts it to feet, so 10 m shows as 33
					// feet.
					gpsStatus = String.format("GPS accurate to %.0f feet", ad.getGpsLocation().getAccuracy() * 3.2808339);
				}
			}
		}


		// Rebuilds the menu so the GPS item's visibility follows the new override and lock state.
		invalidateOptionsMenu();
		Location tmpLocation = ad.getIssueLocation();


		if (tmpLocation != null) {
            ad.GOLog ("displayLocation: set map to " + tmpLocation.getLatitude() + "," + tmpLocation.getLongitude());
			if (supportMap != null) {
            	supportMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(tmpLocation.getLatitude(), tmpLocation.getLongitude())));
			}
        }

		String address = ad.getIssueAddress();
		if (address.length() == 0) {
			return true;
		}

		// Portrait shows the first two comma-separated parts and landscape only the first: 12 Main
		// St, Springfield shows as 12 Main St,Springfield in portrait.
		String[] addr = address.split(",");
		int orientation = getResources().getConfiguration().orientation;
		if (addr.length > 1) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				locationButton.setText(String.format("%s\n%s", addr[0], gpsStatus));
			} else {
				locationButton.setText(String.format("%s,%s\n%s", addr[0], addr[1].trim(), gpsStatus));
			}
		} else {
			locationButton.setText(String.format("%s\n%s", addr[0], gpsStatus));
		}
		return false;
	}

	/**
	 * GPS callback, ignored while an override or lock holds the location. Otherwise the fix
	 * becomes the issue location even when it is outside the boundary. The user gets at most one
	 * warning per stay outside, and only while the screen is visible; the submit check then blocks
	 * such a location.
	 */
	public void onLocationChanged(Location location) {
		if (ad.isLocationOverridden() || ad.getGPSLocked() == 1) {
			ad.GOLog("New: onLocationChanged: location overridden (" + ad.isLocationOverridden() + ") or gps locked (" + ad.getGPSLocked() + ")");
			return;
		}

		ad.GOLog("New: onLocationChanged: Received new location and GPS not locked.");


		//  if this location is outside the fence, warn the user as to what location they need to be
		if (!pointInFence(location.getLongitude(), location.getLatitude())) {
			if (isCurrentActivity && !warnedOutsideFence) {
				warnedOutsideFence = true;
				ad.GOLog("NewIssue: onLocationChanged: Warn user that is outside of geofence");
				new AlertDialog.Builder(NewIssue.this)
						.setMessage("You are currently outside the agency limits.  You will need to move within the agency limits or change the issue location in order to submit the issue.")
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
			}
		}
		else {
			warnedOutsideFence = false;
		}

		ad.setIssueLocation(location);
		displayLocation();
	}

	public void GOLog (String logLine) {
		ad.GOLog(logLine);
	}


	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void updateLocation(Address addr) {
		if (addr == null) return;

		String locality;
		if (addr.getLocality() == null) {
			locality = "";
		}
		else {
			locality = addr.getLocality();
		}

		String location;
		if (addr.getAddressLine(0) != null) {
			location = addr.getAddressLine(0) + ", " + locality;
		}
		else {
			location = "";
		}

		ad.setIssueAddress(location);
		displayLocation();

	}

    /**
     * Address callback for the GPS fix. Only when neither an override nor a lock is set does it
     * copy the GPS address. Before that, it completes a pending lock (2) if the issue location's
     * accuracy meets the threshold. The label is refreshed in every case.
     */
    public void onAddressChanged(Address addr) {
        if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
        	if (ad.getGPSLocked() == 2 && ad.getIssueLocation() != null && ad.getIssueLocation().getAccuracy() <= ad.getLockGPSAccuracy()) {
				ad.GOLog ("New: onAddressChanged: GPS Lock was Pending and received sufficient accuracy. Set GPS Locked.");
				ad.removeLocationNotification(this);
				ad.requireLocationUpdate(false);
				ad.setGPSLocked(1);
			}
			else {
        		ad.GOLog ("New: onAddressChanged: GPS was not locked (" + ad.getGPSLocked() + ")");
			}


            ad.setIssueAddress(ad.getGpsAddress());
        }
        displayLocation();
    }

    public void onAddressLookup(Location loc) {
    }


	/**
	 * Shown only for a new site and only while this screen is visible.
	 */
	public void onSiteChanged(boolean newSite) {
		if (newSite == false) return;
		if (!isCurrentActivity) return;

		// The city notice is followed by the disclaimer, or by the general message when there is
		// no disclaimer.
		String msg = "City has changed and issue will now be sent to " + ad.getCityName();
		if (ad.getDisclaimer().length() > 0) {
			msg += "\n\n" + ad.getDisclaimer();
		}
		else {
			if (ad.getMessage().length() > 0) {
				msg += "\n\n" + ad.getMessage();
			}
		}
		new AlertDialog.Builder(NewIssue.this)
				.setMessage(msg)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

    public void onCityChanged(Address address) {
    }

    /**
     * A fatal error closes the screen after OK, or at once when the screen is not visible to show
     * a dialog.
     */
    public void onSiteSelectError (String title, String msg, final boolean fatal)
    {
	    if (isCurrentActivity) {
		    new AlertDialog.Builder(NewIssue.this)
				    .setTitle(title)
				    .setMessage(msg)
				    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
						    if (fatal) {
							    finish();
						    }
					    }
				    })
				    .show();
	    }
	    else
	    {
	    	//  if we cannot show a message, and this error is fatal at least finish the app
		    if (fatal) {
			    finish();
		    }
	    }
    }

	public void onSiteSelectPickSite() {
		// not used on this screen
	}

}
