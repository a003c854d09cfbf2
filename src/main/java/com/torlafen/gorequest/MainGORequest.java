/*
 * Home screen of the app: it acquires location and site configuration at startup through the
 * application object, then draws that site's action buttons as a paged icon grid. onCreate checks
 * Play services, asks for location permission, registers for the GOLocationListener callbacks and,
 * when no fix or fixed site exists, starts two timers that chase or give up on a location. The
 * application object answers through onSiteChanged, onSiteSelectPickSite and onSiteSelectError,
 * which dismiss the startup dialog and rebuild the grid with adjustView. adjustView fills
 * allPages, which IconPagerAdapter serves to the ViewPager, and iconOnClickListener routes each
 * tap to the activity named by that button's action.
 */
package com.torlafen.gorequest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainGORequest extends AppCompatActivity implements GOLocationListener
{
	/**
	 * Request code checked in onRequestPermissionsResult to recognise the answer to the
	 * fine-location prompt.
	 */
	private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;
	private static final int trackId = 1;
	/**
	 * Application object holding the site configuration, location state and logging; almost every
	 * decision in this activity reads from it.
	 */
	private GORequestApp ad;
	/**
	 * Startup dialog; non-null only between displayProgressDialog and removeProgressDialog, and
	 * the location callbacks test it before changing its text.
	 */
	private ProgressDialog progressDialog = null;
	private FrameLayout mainV = null;
	/**
	 * Badge on the most recently built track button; replaced each time adjustView runs.
	 */
	private Badge badge = null;
	private ExistingIssues helper = null;
	/**
	 * Pages built by adjustView and served by IconPagerAdapter; cleared and refilled on each
	 * rebuild, so the adapter must be notified after every change.
	 */
	ArrayList<LinearLayout> allPages = new ArrayList<LinearLayout>();
	private ImageLoader mImageLoader;
	/**
	 * True between onResume and onPause; callbacks from the application object check it before
	 * showing dialogs or rebuilding views.
	 */
	boolean isCurrentActivity = false;
	/**
	 * Both timers are created only when startup has neither a GPS fix nor a fixed site, and both
	 * are cancelled in onDestroy.
	 */
	private NeverGPS neverGPS = null;
	private EnsureGPS ensureGPS = null;
	/**
	 * Cleared when the GPS provider is off, which makes the new-request button show a warning
	 * instead of opening a request.
	 */
	private boolean allowNewButton = true;
	/**
	 * Set by onPause so that onResume asks for the site again; cleared when PickSite returns so
	 * that coming back from it does not trigger that request.
	 */
	private boolean contactServerOnResume = false;
	/**
	 * Result code, not a request code: it shares the value 1 with PICK_SITE but is compared only
	 * against resultCode for VIEW_ISSUE results.
	 */
	private static final int START_NEW_ISSUE = 1;
	private static final int VIEW_ISSUE = 2;
	private static final int PICK_SITE = 1;
	private static final int INFORMATION_ID = 2;
	private static final int SITE_ID = 3;
	private IconPagerAdapter theAdapter;
	private ViewPager theViewPager;
	private LinePageIndicator indicator;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView below, otherwise the framework
		// throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // Used in OnResume to show that the server is being contacted.  Displays the indeterminate progress display at the top of the activity
		setTitle(R.string.app_name);

		ad = (GORequestApp) getApplication();

		ad.GOLog("Main: onCreate");

		mImageLoader = NetworkRequestQueue.getInstance( ad ).getImageLoader();

		ad.setMainRunning(true);

		helper = new ExistingIssues(this);

		setContentView(R.layout.main);

		// The adapter is attached while allPages is still empty; pages appear only after
		// adjustView fills the list and calls notifyDataSetChanged.
		theAdapter = new IconPagerAdapter();
		theViewPager = findViewById(R.id.horizontalTop);
		theViewPager.setAdapter(theAdapter);
		indicator = findViewById(R.id.pageIndicator);
		indicator.setStrokeWidth(10);
		indicator.setLineWidth(50);
		// Color.parseColor throws IllegalArgumentException on a malformed string, so the
		// configured icon color must be a valid color string.
		indicator.setSelectedColor(Color.parseColor(ad.getIconColor()));
		indicator.setUnselectedColor(Color.BLACK);
		indicator.setViewPager(theViewPager);

		// finish() only schedules the close; the rest of onCreate still runs afterwards.
		if (isGooglePlayServicesAvailable(this) == false)
			finish();

		checkLocationPermission();

		// Registration makes this activity receive the GOLocationListener callbacks below;
		// onDestroy removes it again.
		ad.addLocationNotification(this);

		// An empty base URL means no site is loaded yet, so the blocking dialog stays up until a
		// site callback removes it.
		if (ad.getBaseURL().length() == 0)
			displayProgressDialog();

		// With an only-site setting the site is fetched without a location, so the GPS timers are
		// needed only when neither a fix nor a fixed site exists.
		if (ad.getGpsLocation() == null && ad.getOnlySite().length() == 0)
		{
			ensureGPS = new EnsureGPS();
			ensureGPS.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);

			neverGPS = new NeverGPS();
			neverGPS.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// In only-site mode the site is requested straight away, unless getDidSite shows it has
		// already been retrieved.
		if (ad.getOnlySite().length() > 0 && ad.getDidSite() == false)
			ad.getSiteForLocation();
	}

	/**
	 * If permission is already granted, goes straight to checkLocationServices; otherwise it asks,
	 * showing a rationale first when the system says one is due, and the answer arrives in
	 * onRequestPermissionsResult. Refusing the rationale closes the app only when there is no
	 * only-site setting.
	 */
	private void checkLocationPermission()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
			{
				String msg;

				if (ad.getOnlySite().length() > 0)
					msg = "Allowing this application to get your location will help pinpoint the issue.  Can we access your location?";
				else
					msg = "This application requires access to your location to configure the app for your city/town/county.  Can we access your location?  Selecting No will exit the app.";

				new AlertDialog.Builder(this)
						.setTitle("Location Permission")
						.setMessage(msg)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									requestLocationPermission();
								}
							})
							.setNeutralButton("No", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									if (ad.getOnlySite().length() == 0)
										finish();
								}
							})
						.show();
			}
			else
				requestLocationPermission();
		}
		else
			checkLocationServices();
	}

	/**
	 * Asynchronous: the result is delivered to onRequestPermissionsResult with
	 * MY_PERMISSIONS_REQUEST_FINE_LOCATION.
	 */
	private void requestLocationPermission()
	{
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
	}

	/**
	 * A grant continues to checkLocationServices; an empty grantResults array is treated as a
	 * denial. Denial is fatal only without an only-site setting, because then the site has to be
	 * chosen from the location.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_FINE_LOCATION :
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission was granted
					checkLocationServices();
				}
				else
				{
					if (ad.getOnlySite().length() == 0)
					{
						new AlertDialog.Builder(this)
								.setTitle("Location Permission Required")
								.setCancelable(false)
								.setMessage("This application requires access to your location to configure the app for your city/town/county.  Since you have denied access to your location, this application will end.")
								.setNeutralButton("Close", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										finish();
									}
								})
								.show();
					}
				}
				return;
			}
		}
	}

	/**
	 * Checks only the GPS provider. When it is enabled, the application object starts looking for
	 * a location. When it is disabled, the app is closed unless an only-site setting lets it run
	 * without location.
	 */
	private void checkLocationServices()
	{
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean gpsEnabled = false;

		if (locationManager != null)
			gpsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER);

		if (gpsEnabled == true)
			ad.checkForLocation();
		else
		{
			ad.GOLog("Main: onCreate: GPS Not enabled");

			if (ad.getOnlySite().length() == 0)
			{
				// Cleared before the dialog so a new-request tap made before the app closes is
				// blocked.
				allowNewButton = false;

				// Prompt user to enable THE GPS
				new AlertDialog.Builder(this)
					   .setTitle("Unable to Run Application")
					   .setMessage("This product requires the use of the GPS.  You must enable the GPS.")
					   .setCancelable(false)
					   .setNeutralButton("Close", new DialogInterface.OnClickListener()
					   {
						   public void onClick(DialogInterface dialog, int id)
						   {
								finish();
						   }
					   })
					   .show();
			}
		}
	}

	/**
	 * Returns false for every status other than SUCCESS, even when a resolvable error dialog is
	 * shown; 2404 is passed as that dialog's request code.
	 */
	public boolean isGooglePlayServicesAvailable( AppCompatActivity activity )
	{
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.isGooglePlayServicesAvailable( activity );
		if(status != ConnectionResult.SUCCESS)
		{
			if(googleApiAvailability.isUserResolvableError(status))
			{
				googleApiAvailability.getErrorDialog(activity, status, 2404).show();
			}

			return false;
		}

		return true;
	}

	/**
	 * The second line of the message depends on the mode: a fixed site waits for site data,
	 * otherwise the app waits for a GPS fix.
	 */
	private void displayProgressDialog()
	{
		String msg;

		if (ad.getOnlySite().length() > 0)
			msg = "Retrieving site information";
		else
			msg = "Waiting for GPS";

		// The final true makes the dialog indeterminate, a spinner with no progress value.
		this.progressDialog = ProgressDialog.show(MainGORequest.this, "", "Initializing application...\n" + msg, true);
	}

	/**
	 * Any exception from dismiss is ignored so the field is always cleared and later calls do
	 * nothing.
	 */
	private void removeProgressDialog()
	{
		if (progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
			}
			catch (Exception e)
			{
			}

			progressDialog = null;
		}
	}

	/**
	 * In only-site mode the text stays "Retrieving site information", so location-stage updates
	 * are not shown.
	 */
	private void messageProgressDialog(String msg)
	{
		if (progressDialog != null && ad.getOnlySite().length() == 0)
			progressDialog.setMessage("Initializing application...\n" + msg);
	}

	@Override
	public void onDestroy()
	{
		ad.GOLog("Main: onDestroy");

		// Unregistering first stops location callbacks from reaching this activity while it is
		// being torn down.
		ad.removeLocationNotification(this);

		// cancel(true) interrupts the sleeping background thread, and a cancelled AsyncTask does
		// not run onPostExecute, so neither timer can show its dialog later.
		if (ensureGPS != null)
		{
			ensureGPS.cancel(true);
			ensureGPS = null;
		}

		if (neverGPS != null)
		{
			neverGPS.cancel(true);
			neverGPS = null;
		}

		ad.done();

		super.onDestroy();
	}

	/**
	 * Stops the callbacks from showing dialogs or rebuilding views while the activity is in the
	 * background, and turns off location updates, which onResume turns back on.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		ad.GOLog("Main: onPause");

		contactServerOnResume = true;

		isCurrentActivity = false;
		ad.requireLocationUpdate(false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		ad.GOLog("Main: onResume");

		LocationManager locationManager;
		long time = 0;
		long now, then = 0;

		isCurrentActivity = true;

		if (isGooglePlayServicesAvailable(this) == false)
			finish();

		// Matches requireLocationUpdate(false) in onPause.
		ad.requireLocationUpdate(true);

		// Only after a pause, and only when a city is already known, is the site requested again.
		if (contactServerOnResume == true)
		{
			if (ad.getCityName().isEmpty() == false)
				ad.getSiteForLocation();
		}

		// While no site has been retrieved, the title bar spinner shows and a recent passive fix
		// is offered to the application object to speed up the lookup.
		if (ad.getDidSite() == false)
		{
			setProgressBarIndeterminateVisibility(true);

			time = System.currentTimeMillis();

			try
			{
				Location loc = null;

				locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE);

				if (locationManager != null)
				{
					try
					{
						// Without location permission this throws SecurityException, which is
						// caught and treated as no fix.
						loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					}
					catch (SecurityException e)
					{
						loc = null;
					}
				}

				if (loc != null)
				{
					now = time;
					then = loc.getTime();
					// Age of the cached fix: a fix taken 90 s ago gives 90 and is used; one taken
					// 200 s ago fails the 180 s limit and is ignored.
					long seconds = TimeUnit.MILLISECONDS.toSeconds(now - then);
	
					if (seconds < 180) // 3 minutes
					{
						ad.GOLog("Main: onResume: calling onLocationChanged: PASSIVE_PROVIDER: " + loc.toString() + " at: " + seconds + " seconds ago");
						ad.onLocationChanged( loc );
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		// The grid is rebuilt on every resume so that it reflects any site change made while the
		// activity was hidden.
		adjustView();
	}

	/**
	 * The site-picker item shows only when the configuration offers more than one site; adjustView
	 * calls invalidateOptionsMenu so this runs again after a site change.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main_gorequest, menu);

		MenuItem siteMenu = menu.findItem( R.id.SITE_ID );

		if (ad.hasMultipleSites() == true)
			siteMenu.setVisible( true );
		else
			siteMenu.setVisible( false );

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.INFORMATION_ID :
				Intent intent = new Intent(MainGORequest.this, Information.class);
				startActivity(intent);
				return true;

			case R.id.SITE_ID :
				Intent siteintent = new Intent(MainGORequest.this, PickSite.class);
				// The PICK_SITE request code lets onActivityResult clear contactServerOnResume
				// when the picker returns.
				startActivityForResult(siteintent, PICK_SITE);
				return true;

			default :
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Rebuilds the whole home screen from the current configuration: toolbar, background, logo or
	 * tagline, then button cells grouped into rows of iconsPerRow and pages of rowsPerPage, stored
	 * in allPages for the pager. It can run many times, so it clears allPages first.
	 */
	private void adjustView()
	{
		invalidateOptionsMenu();

		Toolbar toolbar = findViewById( R.id.toolbar);
		setSupportActionBar(toolbar);

		allPages.clear();

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		Display d = wm.getDefaultDisplay();
		d.getMetrics(metrics);
		int screenHeight = metrics.heightPixels;
		int screenWidth = metrics.widthPixels;

		// An off-screen two-line bold label, styled like the real button labels, is measured to
		// get the height a label row needs.
		TextView tv = new TextView(MainGORequest.this);
		tv.setPadding(10, 1, 10, 1);
		tv.setText("1\n2");
		tv.setLines(2);
		tv.setTypeface(null, Typeface.BOLD);

		// Calculate the text bounds so that the grid can be calculated
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		tv.measure(widthSpec, heightSpec);
		int textHeight = tv.getMeasuredHeight();
		int logoHeight = ad.getLogoHeight();

		// Row height is icon plus label plus 25 px spacing, for example an icon of 200 and a label
		// of 100 give 325.
		int rowHeight = ad.getIconSize() + textHeight + 25;
		
		// Get the ActionBar height - this requires two declarations - two attrs
		TypedValue tv2 = new TypedValue();
		// Two attributes are read, the platform and the support action bar size; each falls back
		// to -1 when it does not resolve, and only the first is used below.
		int[] textSizeAttr = new int[] {android.R.attr.actionBarSize, R.attr.actionBarSize};
		TypedArray res = obtainStyledAttributes(tv2.data, textSizeAttr);
		float actionBarHeight = res.getDimension(0, -1);
		float suportActionBarHeight = res.getDimension(1, -1); 
		res.recycle();
		
		// At most 3 columns
		int iconsPerRow = screenWidth / 190;
		if (iconsPerRow > 3)
			iconsPerRow = 3;
		
		// Actual screen height (screenHeight) less padding at bottom; ActionBar; logo height
		int rowsPerPage = 0;
		// Example: height 1920, action bar 168, logo 200 and row height 325 give (1920 - 40 - 168
		// - 200) / 325 = 4, plus 1, so 5.
		rowsPerPage = (screenHeight - 40 - (int) actionBarHeight - logoHeight) / rowHeight + 1;

		ad.GOLog("adjustView: screenHeight=" + screenHeight + ", screenWidth=" + screenWidth + ", density=" + metrics.density + ", textHeight=" + textHeight + ", logoHeight=" + logoHeight
					+ ", rowHeight=" + rowHeight + ", iconSize=" + ad.getIconSize() + ",iconsPerRow=" + iconsPerRow + ", rowsPerPage=" + rowsPerPage);

		final ViewPager horizontalTop = findViewById(R.id.horizontalTop);

		// A configured background image is loaded asynchronously and applied with the configured
		// alpha when it arrives; failures leave the background unchanged.
		if (ad.getBackgroundImage().length() != 0)
		{
			ad.getImageLoader().get(ad.getBackgroundImage(), new ImageLoader.ImageListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
				}

				@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean arg1)
				{
					Bitmap icon = response.getBitmap();
					BitmapDrawable bd = new BitmapDrawable(getResources(), icon);
					bd.setAlpha(ad.getBackgroundAlpha());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						horizontalTop.setBackground(bd);
					else
						horizontalTop.setBackgroundDrawable(bd); // Or setBackground for newer devices
				}
			});
		}
		else
			horizontalTop.setBackgroundColor( Color.parseColor(ad.getBackgroundColor()));

		// This sets the title bar background color
		((View) getWindow().findViewById(android.R.id.title).getParent()).setBackgroundColor(Color.parseColor(ad.getIconColor()));

		// Without a button list the grid is not built and allPages stays empty.
		JSONArray buttons = ad.getButtons();

		if (buttons == null)
			return;

		// The first page starts with the logo or tagline block above the button rows.
		LinearLayout tmpLayout = new LinearLayout(this);
		tmpLayout.setLayoutParams( new android.view.ViewGroup.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT ));
		tmpLayout.setOrientation( LinearLayout.VERTICAL );
		tmpLayout.setGravity( Gravity.CENTER_HORIZONTAL );

		NetworkImageView logoView = new NetworkImageView(this);
		
		// Exceptions here, such as a malformed color string in Color.parseColor, are ignored, and
		// the logo may then be left partly set up or off the page.
		try
		{
			if (ad.getTagline().length() != 0)
			{
				// Fixed 300 px frame with the logo pinned to the top and the tagline text to the
				// bottom.
				FrameLayout taglineLayout = new FrameLayout(this);
				taglineLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
				
				FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				logoParams.setMargins(0, 0, 0, 20);
				logoParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				logoView.setLayoutParams(logoParams);
				logoView.setImageUrl(ad.getLogoFilename(), mImageLoader);
				logoView.setBackgroundColor(Color.parseColor(ad.getLogoBackgroundColorWithAlpha()));
				taglineLayout.addView( logoView );
				TextView taglineText = new TextView( MainGORequest.this );
				taglineText.setText( ad.getTagline() );
				taglineText.setTextColor(Color.parseColor(ad.getIconLabelTextColor()));
				FrameLayout.LayoutParams taglineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				taglineParams.gravity = Gravity.BOTTOM;
				taglineParams.setMargins(0, 0, 0, 20);
				taglineText.setLayoutParams( taglineParams );
				taglineText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
				taglineLayout.addView(taglineText);
				tmpLayout.addView(taglineLayout);				
			}
			else
			{
				logoView.setImageUrl(ad.getLogoFilename(), mImageLoader);

				// The logo is sized for a 2:1 box: a logoHeight of 200 gives newWidth 400; on a
				// 360 px screen the limit is 350, so xScale is 0.875, the height becomes 175 and
				// the width 350.
				int orgWidth = 160;
				int orgHeight = 80;

				int newWidth = (int) (orgWidth * ((float) logoHeight / orgHeight));

				int padding = 10;
				if (newWidth > (screenWidth - padding))
				{
					float xScale = (float) ((screenWidth - padding)) / newWidth;
					logoHeight *= xScale;
					newWidth = screenWidth - padding;
					ad.GOLog("adjustView: new logo width wider than screen. newWidth=" + newWidth + ", screenWidth=" + screenWidth + ", xScale=" + xScale + ", newHeight=" + logoHeight + ", newWidth=" + newWidth);
				}

				ad.GOLog("adjustView: orgWidth=" + orgWidth + ", orgHeight=" + orgHeight + ", logoHeight=" + logoHeight + ", newWidth=" + newWidth);

				logoView.setBackgroundColor(Color.parseColor(ad.getLogoBackgroundColorWithAlpha()));
				logoView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
				logoView.setLayoutParams( new FrameLayout.LayoutParams(newWidth, logoHeight) );
				logoView.setAdjustViewBounds( true );

				tmpLayout.addView( logoView );
			}
		}
		catch (Exception e)
		{
		}

		// Three quick taps on the logo open the access key dialog
		logoView.setOnTouchListener(new View.OnTouchListener()
		{
			// Per-listener state that persists across touches; numTaps counts presses that each
			// come within one second of the previous one.
			int numTaps = 0;
			long lastTime = 0;
			Dialog dl;
			EditText keyField;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					long thisTime = event.getEventTime();

					// A gap over 1000 ms resets the count, so taps at 0, 400 and 900 ms reach 3,
					// while a tap at 1500 ms after the last one starts again at 1.
					if ((thisTime - lastTime) > 1000)
					{
						numTaps = 0;
					}

					numTaps++;
					lastTime = thisTime;

					ad.GOLog("Main: Taps = " + numTaps);

					// Only the third tap opens the dialog; further quick taps give 4, 5 and so on
					// and do not reopen it until a gap over one second resets the count.
					if (numTaps == 3)
					{
						try
						{
							dl = new Dialog(MainGORequest.this);
							dl.setTitle("Enter Key");
							dl.setContentView(R.layout.key_dialog);
							keyField = dl.findViewById(R.id.keyfield);
							keyField.setText(ad.getAccessKey());
							Button ok = dl.findViewById(R.id.okButton);
							ok.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									ad.GOLog("Main: New key entered");
									// The new key takes effect by requesting the site again, which
									// ends in onSiteChanged or onSiteSelectError.
									ad.setAccessKey( keyField.getText().toString() );
									dl.dismiss();
									ad.getSiteForLocation();
								}
							});
							dl.show();
						}
						catch (Exception e)
						{
							ad.GOLog("Main: setOnTouchListener: Exception " + e.toString());
						}
					}
				}

				// Returning false leaves the event unconsumed, so other handling of the touch
				// continues.
				return false; // true to consume
			}
		});

		// Each row is as wide as the screen, and the cells inside share that width equally through
		// their weight of 1.
		LinearLayout tmpRow = new LinearLayout( this );
		tmpRow.setLayoutParams(new android.view.ViewGroup.LayoutParams( screenWidth, LayoutParams.WRAP_CONTENT ));
		tmpRow.setOrientation( LinearLayout.HORIZONTAL );
		
		// rowCount starts at 1 so that the logo block counts as a row on the first page, which
		// therefore holds rowsPerPage - 1 button rows; later pages start at 0 and hold rowsPerPage
		// rows.
		int rowCount = 1;
		int viewCount = 0;
		boolean needPaging = false;

		for (int i = 0; i < buttons.length(); i++)
		{
			LinearLayout tmpCell = new LinearLayout( this );
			LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f );
			cellParams.gravity = Gravity.CENTER_HORIZONTAL;
			tmpCell.setLayoutParams( cellParams );
			tmpCell.setOrientation( LinearLayout.VERTICAL );
			tmpCell.setPadding(10, 10, 10, 5);
			tmpCell.setGravity( Gravity.CENTER_HORIZONTAL );
			
			RelativeLayout tmpInner = new RelativeLayout( this );
			LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams( ad.getIconSize(), ad.getIconSize(), 1f );
			innerParams.gravity = Gravity.CENTER_HORIZONTAL;
			tmpInner.setLayoutParams( innerParams );
			tmpInner.setBackgroundResource(R.drawable.rounded_corner);
			// The rounded_corner background is expected to be a GradientDrawable; any other
			// drawable type makes this cast throw outside the try block.
			GradientDrawable sd = (GradientDrawable) tmpInner.getBackground();

			sd.setColor(Color.parseColor(ad.getIconColor()));
			
			NetworkImageView tmp = new NetworkImageView( this );
			tmp.setLayoutParams( new LinearLayout.LayoutParams( ad.getIconSize(), ad.getIconSize() ) );
			
			JSONObject button;
			
			try
			{
				button = buttons.getJSONObject(i);

				// getString throws JSONException when icon, text or action is missing, which skips
				// the rest of the cell setup.
				String actionIcon = button.getString("icon");
				tmp.setImageUrl(actionIcon, mImageLoader);

				tmpInner.setClickable(true);
				// The listener keeps only the index and looks the button up again at click time.
				tmpInner.setOnClickListener( new iconOnClickListener(i));
				// While pressed, the tile is held at 50% opacity by a zero-length animation with
				// fillAfter; release or cancel restores full opacity. Returning false lets the
				// click listener still fire.
				tmpInner.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						int action = event.getAction();
					    switch (action) 
					    {
					    	case MotionEvent.ACTION_DOWN: 
				    		{
					    		AlphaAnimation alpha = new AlphaAnimation(0.5f, 0.5f);
					    		alpha.setDuration(0); // Make animation instant
					    		alpha.setFillAfter(true); // Tell it to persist after the animation ends
					    		v.startAnimation(alpha);
					            break;
				    		}
					    		
				    		case MotionEvent.ACTION_MOVE: 
				    		{
				    			break;
				    		}
				    		
					    	case MotionEvent.ACTION_UP: 
					    	case MotionEvent.ACTION_CANCEL: 
					    	{
					    		AlphaAnimation alpha = new AlphaAnimation(1f, 1f);
					    		alpha.setDuration(0); // Make animation instant
					    		alpha.setFillAfter(true); // Tell it to persist after the animation ends
					    		v.startAnimation(alpha);
					    		break;
					    	}
					    }
					    
					    return false;
					}
				});
				
				tmpInner.addView( tmp );
				
				tmpCell.addView( tmpInner );
				
				TextView tv1 = new TextView(MainGORequest.this);
				tv1.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT,  LayoutParams.MATCH_PARENT ) );
				tv1.setPadding(10, 1, 10, 1);
				tv1.setGravity( Gravity.CENTER );
				tv1.setText(button.getString("text"));
				tv1.setLines(2);
				tv1.setTextColor(Color.parseColor(ad.getIconLabelTextColor()));
				tv1.setTypeface(null, Typeface.BOLD);

				tv1.setBackgroundResource(R.drawable.textrounded_corner);
				GradientDrawable bg = (GradientDrawable) tv1.getBackground();
				bg.setColor(Color.parseColor(ad.getIconLabelBackgroundColorWithAlpha()));
				
				tmpCell.addView( tv1 );
				
				if (button.getString("action").equals("track"))
				{
					// Badge size is one sixth of the icon plus 1, placed near the top-right: an
					// icon of 120 gives size 21 at x = 120 - 42 = 78, y = 21.
					int badgeSize = (ad.getIconSize() / 6) + 1;

					badge = new Badge(this, badgeSize);
					badge.setPosition( ad.getIconSize() - (badgeSize * 2) , badgeSize);
					tmpInner.addView( badge );

					// Shows the count of tracked issues whose status changed, as reported by
					// ExistingIssues.
					int trackCount = helper.statusChangedCount();
					badge.setCount(trackCount);
				}
			}
			catch (Exception e)
			{
			}

			// Break up rows and pages (avoiding partial rows) based on available screen height
			tmpRow.addView(tmpCell);
			// The cell is added even when its JSON failed, so a bad entry still takes a grid slot.
			viewCount++;
			
			// If iconsPerRow is 0, on a screen narrower than 190 px, this never matches and all
			// cells go into the single trailing row.
			if (viewCount == iconsPerRow)
			{
				tmpLayout.addView(tmpRow);
				tmpRow = new LinearLayout(MainGORequest.this);
				tmpRow.setLayoutParams(new android.view.ViewGroup.LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT));
				tmpRow.setOrientation(LinearLayout.HORIZONTAL);
				
				rowCount++; // Count newly finished row
				viewCount = 0;
	
				// With rowsPerPage 5 the first page closes after 4 button rows and each later page
				// after 5; needPaging records that more than one page exists.
				if (rowCount == rowsPerPage)
				{
					needPaging = true;
					allPages.add(tmpLayout); // close off this view of the onscreen panel for paging later
					tmpLayout = new LinearLayout(this);
					tmpLayout.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
					tmpLayout.setOrientation(LinearLayout.VERTICAL);
					rowCount = 0;
				}

				viewCount = 0;
			}
		}

		// A partly filled last row is flushed here, for example 7 buttons with 3 per row leave one
		// cell.
		if (viewCount > 0)
		{
			tmpLayout.addView(tmpRow);
			rowCount++;
		}

		// When the buttons exactly filled the last page, rowCount was reset to 0 and the empty
		// layout is not added; with no buttons at all the first page, holding only the logo, is
		// still added.
		if (rowCount > 0)
		{
			allPages.add(tmpLayout);
		}
		
		// Combined with getItemPosition returning POSITION_NONE, this makes the pager discard its
		// old pages and show the rebuilt list.
		theAdapter.notifyDataSetChanged();
		indicator.setSelectedColor( Color.parseColor(ad.getIconColor()));
		// The line indicator is hidden when everything fits on one page.
		indicator.setVisibility( needPaging == false ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Handles a tap on one button tile; buttonIndex is the position in the button list at the time
	 * the grid was built.
	 */
	private class iconOnClickListener implements View.OnClickListener
	{	int buttonIndex;

		public iconOnClickListener(int button)
		{
			buttonIndex = button;
		}

		@Override
		public void onClick(View v)
		{
			// The list is re-read at click time, so the tap acts on the current configuration at
			// that index.
			JSONArray buttons = ad.getButtons();

			JSONObject button;
			try
			{
				button = buttons.getJSONObject( buttonIndex );

				String action = button.getString( "action" );
				String text = button.getString( "text" );

				if (action.equals( "new" ))
				{
					// With GPS disabled the user only gets a warning, and the dialog's button just
					// closes it.
					if (allowNewButton == false)
					{
						// Prompt user to enable THE GPS
						new AlertDialog.Builder(MainGORequest.this)
							   .setTitle("Unable to Create a Request")
							   .setMessage("You must enable the GPS to create a request.")
							   .setCancelable(false)
							   .setNeutralButton("Close", new DialogInterface.OnClickListener()
							   {
								   public void onClick(DialogInterface dialog, int id)
								   {
								   }
							   })
							   .show();

						return;
					}
					
					// Check if we are ready to create an issue
					if (ad.getAllTopics() == null)
					{
						ad.GOLog("MainGORequest: onClick: new: no topics yet");
						return;
					}
						
					// Clears any previous topic choice so that IssuePicker starts fresh.
					ad.setTopic("");
	
					Intent intent = new Intent(MainGORequest.this, IssuePicker.class);
					startActivity( intent );
				}
				else if (action.equals( "track" ))
				{
					Intent intent = new Intent(MainGORequest.this, TrackIssues.class);
					startActivity( intent );
				}
				else
				{
					// Any action other than new or track is treated as a URL to show, with the
					// button text passed as the topic; the result comes back to onActivityResult
					// under VIEW_ISSUE.
					Intent intent = new Intent(MainGORequest.this, ViewIssue.class);
					intent.putExtra( "URL", action );
					intent.putExtra("topic", text);
					startActivityForResult(intent, VIEW_ISSUE);
				}
			}
			catch (Exception e)
			{
			}
		}
	};

	public void onClick(View v)
	{
	}

	@Override
	public void onAddressChanged(Address address)
	{	
	}

	/**
	 * Only changes the startup dialog text, and only while that dialog exists.
	 */
	@Override
	public void onAddressLookup(Location location)
	{	
		if (progressDialog != null)
			messageProgressDialog("Waiting for Location");
	}

	@Override
	public void onCityChanged(Address addr)
	{
		if (progressDialog != null)
			messageProgressDialog("Retrieving site information");
	}
	@Override
	public void onLocationChanged(Location loc)
	{
	}

	/**
	 * Always removes the startup dialog. In the foreground the message is shown and a fatal error
	 * closes the app when dismissed; in the background a fatal error closes it at once and a
	 * non-fatal one is dropped.
	 */
	@Override
	public void onSiteSelectError(String title, String msg, final boolean isFatal)
	{
		removeProgressDialog();
		
		if (isCurrentActivity == true)
		{
			new AlertDialog.Builder(this)
				   .setTitle(title)
				   .setMessage(msg)
				   .setCancelable(false)
				   .setNeutralButton("Close", new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int id)
					   {
						   if (isFatal == true)
							   finish();
					   }
				   })
				   .show();
		}
		else if (isFatal == true)
			finish();
	}

	/**
	 * Closes any picker already open under PICK_SITE before opening a new one, so only one is on
	 * top; the spinner is turned off because the user now has to choose.
	 */
	@Override
	public void onSiteSelectPickSite()
	{
		try
		{
			finishActivity( PICK_SITE );
		}
		catch (Exception e)
		{
		}

		removeProgressDialog();
		setProgressBarIndeterminateVisibility(false);
		Intent siteintent = new Intent(MainGORequest.this, PickSite.class);
		startActivityForResult(siteintent, PICK_SITE);
	}

	/**
	 * Closes an open picker and the startup indicators, then rebuilds the grid if this activity is
	 * in the foreground; otherwise the next onResume rebuilds it. A site message is shown only for
	 * a new site.
	 */
	@Override
	public void onSiteChanged(boolean newSite)
	{
		try
		{
			finishActivity( PICK_SITE );
		}
		catch (Exception e)
		{
		}

		removeProgressDialog();
		setProgressBarIndeterminateVisibility(false);

		// Reset view with new icon buttons when the site changes
		ad.GOLog("Main: onSiteChanged, calling adjustView");
		
		if (isCurrentActivity == true)
			adjustView();

		if (newSite == true && ad.getMessage().length() > 0)
		{
			new AlertDialog.Builder(this)
					.setMessage(ad.getMessage())
					.setNeutralButton("OK", new DialogInterface.OnClickListener()
					{
						 public void onClick(DialogInterface dialog, int id)
						 {
						 }
					})
					.show();
		}
	}

	/**
	 * Two-minute watchdog: if no GPS location has arrived by then, the failure is reported to the
	 * server and a dialog closes the app.
	 */
	private class NeverGPS extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			SystemClock.sleep( 120000 ); // Sleep for 2 minutes
			return null;
		}

		protected void onProgressUpdate(Void... progress)
		{
		}

		protected void onPostExecute(Void result)
		{
			// Check if we now have a GPS location
			if (ad.getGpsLocation() != null)
				return;

			ad.sendCrashToServer("NeverGPS: never received GPS location", "");
			
			new AlertDialog.Builder(MainGORequest.this)
				   .setTitle("Unable to Run Application")
				   .setMessage("This product requires the use of the GPS and we never received a GPS position.")
				   .setCancelable(false)
				   .setNeutralButton("Close", new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int id)
					   {
							finish();
					   }
				   })
				   .show();
		}
	}
	
	/**
	 * After 15 seconds without a GPS location, tries cached fixes from the passive, then GPS, then
	 * network providers and passes the first non-null one to the application object; the earlier
	 * returns stop the search once one is found.
	 */
	private class EnsureGPS extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			SystemClock.sleep( 15000 ); // Sleep for 15 seconds
			return null;
		}

		protected void onProgressUpdate(Void... progress)
		{   
		}

		protected void onPostExecute(Void result)
		{
			Location loc = null;
			
			// Check if we now have a GPS location
			if (ad.getGpsLocation() != null)
				return;
			
			LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE);

			if (locationManager != null)
			{
				try
				{
					loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

					if (loc != null)
					{
						ad.GOLog("EnsureGPS: calling onLocationChanged with Passive provider");
						ad.onLocationChanged( loc );
						return;
					}
				}
				catch (Exception e)
				{
					loc = null;
				}

				try
				{
					loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					
					if (loc != null)
					{
						ad.GOLog("EnsureGPS: calling onLocationChanged with GPS provider");
						ad.onLocationChanged( loc );
						return;
					}
				}
				catch (Exception e)
				{
					loc = null;
				}
				
				try
				{
					loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); // Use NETWORK if GPS not available
					
					if (loc != null)
					{
						ad.GOLog("EnsureGPS: calling onLocationChanged with Network provider");
						ad.onLocationChanged( loc );
					}
				}
				catch (Exception e)
				{
					loc = null;
				}
			}
		}
	}

	/**
	 * Serves the page layouts built by adjustView; each page object is the layout itself.
	 */
	private class IconPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return allPages.size();
		}
		
		@Override
		public Object instantiateItem(View mView, int position)
		{
			// The layouts come from allPages, so position must be below its current size, which
			// getCount reports.
			LinearLayout layout = allPages.get(position);
			
			((ViewPager)mView).addView(layout, 0);
			return layout;
		}
		
		@Override
		public void destroyItem(View mView, int position, Object object)
		{
			((ViewPager)mView).removeView((LinearLayout)object);
		}
		
		@Override
		public int getItemPosition (Object object)
		{
		    // POSITION_NONE makes every notifyDataSetChanged discard and re-create all pages,
		    // which is needed because adjustView replaces the layouts.
		    return POSITION_NONE;
		}
		
		@Override
		public boolean isViewFromObject(View mView, Object object)
		{
			// Identity comparison works because instantiateItem returns the same layout it adds.
			return mView == object;
		}
		
		@Override
		public void finishUpdate(ViewGroup mViewGroup) {}
		
		@Override
		public void startUpdate(ViewGroup mViewGroup) {}
		
		@Override
		public Parcelable saveState() {return null;}
		
		@Override
		public void restoreState(Parcelable bundle, ClassLoader classLoader) {}
	}
	
	/**
	 * A PICK_SITE result stops the next onResume from requesting the site again. A VIEW_ISSUE
	 * result of START_NEW_ISSUE opens NewIssue directly.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PICK_SITE)
			contactServerOnResume = false;

		if (requestCode == VIEW_ISSUE)
		{
			if (resultCode == START_NEW_ISSUE)
			{
				Intent intent = new Intent(MainGORequest.this, NewIssue.class);
				startActivity( intent);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
