/*
 * Keeps the app-wide state for filing issues against a site chosen from the device's location, and
 * runs the network exchanges that fill that state. At start it installs a crash reporter, restores
 * settings, branding and cached topics from SharedPreferences, and takes the Firebase token as the
 * device id; saveData writes the same keys back once a site URL is known. GPS fixes come in
 * through onLocationChanged and are reverse geocoded. When the geocoded city differs from the site
 * city, getSiteForLocation asks the server for a site, and restResponse merges the JSON reply into
 * topics, colors, buttons and stored request statuses. Registered GOLocationListener objects hear
 * of each step, and the topic helpers read allTopics for the current topic to build labels,
 * required-field messages and pick-list requests.
 */
package com.torlafen.gorequest;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own GPS listener, reverse-lookup callback and REST callback, so raw fixes,
 * geocoded addresses and site replies all arrive at this one object and update the same fields.
 */
public class GORequestApp extends Application implements LocationListener, AsyncReverseLookupInterface, RestClientInterface {
    private static String UTF8 = "UTF-8";
    private static final String PROJECT_NUMBER = "YOUR_PROJECT_NUMBER";
    private static String PREF_NAME = "PREFS";
    /**
     * Each constant names the SharedPreferences key for the field declared beside it on the same
     * line. topicHash goes out as the hash parameter of every site request.
     */
    private static final String TOPIC_HASH = "topicHash";  private String topicHash;
    private static final String BASE_URL = "baseURL"; private String baseURL;
    private static final String ACCESS_KEY = "accessKey"; private String accessKey;
    private static final String CITY_NAME = "cityName"; private String cityName;
    private static final String TOPIC_ROW = "topicRow"; private int topicRow;
    private static final String TOPIC = "topic";  private String topic;
    private static final String LAST_TOPICS = "lastTopics"; private LastTopics lastTopics;
    private static final String CURRENT_SITE = "currentSite"; private String currentSite;
    private static final String LOGO_FILENAME = "logoFilename"; private String logoFilename;
    private static final String TAGLINE = "tagline"; private String tagline;
    private static final String SITE_INFORMATION = "siteInformation"; private String siteInformation;
    /**
     * Server-supplied JSON object, kept as received from the reply's "grayout" key; an empty
     * object stands in when nothing parses.
     */
    private static final String GRAYOUT = "grayout"; private JSONObject grayout;
    private static final String LAST_EMAIL = "lastEmail"; private String lastEmail;
    private static final String LAST_PHONE = "lastPhone"; private String lastPhone;
    private static final String LAST_NAME = "lastName"; private String lastName;
    private static final String LAST_DESCRIPTION = "lastDescription"; private String description;
    private static final String MESSAGE = "message"; private String message = "";
    private static final String DISCLAIMER = "disclaimer"; private String disclaimer;
    private static final String SEND_LOGS = "sendLogs"; private boolean sendLogs;
    private boolean rememberTopic;
    /**
     * Rolling text log filled by GOLog. It is persisted under LOG_STR and sent with every crash
     * report.
     */
    private static final String LOG_STR = "logStr"; private StringBuilder logStr;
    /**
     * Limit used by onLocationChanged to allow a reverse lookup and by restResponse to drop an
     * inaccurate issue location. initData replaces this initializer with the stored value.
     */
    private static final String MINIMUM_GPS_ACCURACY = "minimumGPSAccuracy"; private int minimumGPSAccuracy = 1500;
    private static final String LOCK_GPS_ACCURACY = "lockGPSAccuracy"; private int lockGPSAccuracy = 0;
    private static final String GEOCODE_METHOD = "geocodeMethod"; private int geocodeMethod = 0;
    private static final String ICON_COLOR = "iconColor"; private String iconColor;
    private static final String ICON_LABEL_TEXT_COLOR = "iconLabelTextColor"; private String iconLabelTextColor;
    private static final String ICON_LABEL_BACKGROUND_COLOR = "iconLabelBackgroundColor"; private String iconLabelBackgroundColor;
    private static final String ICON_LABEL_BACKGROUND_ALPHA = "iconLabelBackgroundAlpha"; private int iconLabelBackgroundAlpha;
    private static final String LOGO_BACKGROUND_COLOR = "logoBackgroundColor"; private String logoBackgroundColor;
    private static final String LOGO_BACKGROUND_ALPHA = "logoBackgroundAlpha"; private int logoBackgroundAlpha;
    private static final String BUTTON_COLOR = "buttonColor"; private String buttonColor;
    private static final String BUTTON_BORDER_COLOR = "buttonBorderColor"; private String buttonBorderColor;
    private static final String BUTTON_TEXT_COLOR = "buttonTextColorColor"; private String buttonTextColor;
    private static final String BACKGROUND_COLOR = "backgroundColor"; private String backgroundColor;
    private static final String BACKGROUND_IMAGE = "backgroundImage"; private String backgroundImage;
    private static final String BACKGROUND_ALPHA = "backgroundAlpha"; private int backgroundAlpha;
    /**
     * Maps each topic name to an object whose "p" array lists its parameters. Each parameter has
     * keys o (name), l (label), r (1 when required), d (kind of input, which picks the wording in
     * requiredFieldsNotEntered) and p (pick-list name).
     */
    private static final String ALL_TOPICS = "allTopics"; private JSONObject allTopics;
    private static final String BUTTONS = "buttons"; private JSONArray buttons;
    /**
     * Cache of loaded pick lists, keyed by pick-list name. It is serialized with ObjectSerializer,
     * and restResponse empties it whenever new topics arrive.
     */
    private static final String PICK_LISTS = "pickLists"; private Map<String, ArrayList<String>> pickLists;
    /**
     * Values entered for topic parameters, keyed by parameter name. Unknown names are added with
     * an empty value by getAdditionalField and checkTopicForAdditionalFields.
     */
    private static final String ADDITIONAL_FIELDS = "additionalFields"; private Map<String, String> additionalFields;
    private static final String DEFAULT_LOCATION = "defaultLocation"; private String defaultLocation;
    private static final String REGISTRATION_ID = "registrationId"; private String registrationId;
    private static final String REGISTRATION_VER = "registrationVer"; private String registrationVer;
    /**
     * Topic group names. They are stored as one string joined with "|", so a group name must not
     * itself contain "|".
     */
    private static final String ALL_GROUPS = "allGroups"; private String[] allGroups;
    private static final String DISABLE_FENCE = "disablefence"; private boolean disableFence;
    private static final String LAST_SITES = "lastSites"; private LastSites lastSites;
    private static final String REMEMBER_TOPIC = "rememberTopic";

    static boolean dumpedAllProviders;
    private String oldRegistrationId;
    private boolean hasGroups;
    /**
     * Pixel sizes for icons and the logo. initData computes them from the display density, and
     * they go out with each site request.
     */
    private int iconSize;
    private int logoHeight;
    private String appDirectory;
    private boolean mainRunning;
    private String geocodeKey = "";
    private int debugVersion;
    private String deviceId;
    private String appVersion;
    private String appName;
    private boolean displayedDisclaimer;
    private boolean locationOverridden;
    /**
     * Comes from a string resource at start. When it is non-empty, a change of city never leads to
     * choosing a new site, and the value is sent as onlySite.
     */
    private String onlySite;
    /**
     * The issue screen, told through onAdditionalInfoReady when a pick-list reply has been stored.
     */
    private NewIssue newIssueActivity;
    private String realPhone = "";
    /**
     * Local store of submitted requests. getSiteForLocation reads it, and restResponse writes the
     * statuses the server returns.
     */
    private ExistingIssues helper = null;

    /**
     * Latest raw fix and its geocoded parts. onLocationChanged and updateLocation fill these.
     */
    private Location gpsLocation = null;
    private String gpsLongLat = "";
    private String gpsAddress = "";
    private String gpsCity = "";
    private String gpsCounty = "";
    private String gpsState = "";

    /**
     * Location parts used to choose a site. updateLocation copies the city, county and state here
     * only when the geocoded city differs from the current site city.
     */
    private Location siteLocation = null;
    private String siteAddress = "";
    private String siteCity = "";
    private String siteCounty = "";
    private String siteState = "";
    private long siteTime = 0;

    /**
     * Location attached to the issue being filed. restResponse clears it when its accuracy is
     * worse than minimumGPSAccuracy.
     */
    private Location issueLocation = null;
    private String issueAddress = "";

    private boolean hasPhoto;
    private int photoOrgWidth;
    private int photoOrgHeight;
    private int photoExifOrientation;
    private int photoButtonSampleSize;
    private String videoFileName = "";

    /**
     * Site choices from the latest reply, or null when the reply carried none.
     */
    private GOSite[] multipleSites;
    /**
     * Set once any site reply has arrived. While it is false, a failed reverse lookup is reported
     * to listeners as a network error.
     */
    private boolean didSite;
    private int gpsLocked = 0;
    private static String initialDebugMsg = "Debug 1-";
    private boolean outputLog = false;
    /**
     * Raised when a pick-list request is sent and lowered when its reply has been stored.
     */
    private boolean waitingForPicklists;

    @Override
    public final void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // crashURL must be set before the handler is built, because the handler waits on requests
        // to this URL and sendCrashToServer posts to it.
        crashURL = getString(R.string.crashURL);
        // The handler gets no local path, so crashes are only posted to crashURL. Its constructor
        // reads the current default handler before this call replaces it, so that handler still
        // runs afterwards.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(null, crashURL));
        try {
            // Logcat output is on only for debuggable builds. Any failure reading the package
            // flags leaves it off.
            outputLog = (getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ex) {}
        helper = new ExistingIssues(this);
        // initData must run before any GOLog call outside it, because it creates the logStr buffer
        // that GOLog appends to.
        initData();
        GOLog("In APP onCreate");
    }

    private void initData() {
        // Turns off HTTP keep-alive for URLConnection-based traffic in this process.
        System.setProperty("http.keepAlive", "false");
        appName = getString(R.string.app_name);
        didSite = false;
        sendLogs = false;
        logStr = new StringBuilder(initialDebugMsg);
        debugVersion = 0;
        onlySite = getString(R.string.onlySite);
        displayedDisclaimer = false;
        locationOverridden = false;
        // These start empty so that any key missing from preferences still leaves a non-null
        // string. The preference reads below then overwrite most of them.
        tagline=""; description=""; lastEmail=""; lastPhone=""; lastName=""; topic=""; oldRegistrationId="";
        deviceId="noinit";
        lastTopics = new LastTopics();
        pickLists = new HashMap<String, ArrayList<String>>();
        additionalFields = new HashMap<String, String>();
        // The preferences object is kept in a field because saveData edits the same file.
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // When you add a variable, add it to the init and it's saveData method!
        topicHash = prefs.getString(TOPIC_HASH,"");
        baseURL = prefs.getString(BASE_URL,"");
        logoFilename = prefs.getString(LOGO_FILENAME,"");
        tagline = prefs.getString(TAGLINE,"");
        cityName = prefs.getString(CITY_NAME,"");
        lastEmail = prefs.getString(LAST_EMAIL,"");
        lastPhone = prefs.getString(LAST_PHONE,"");
        description = prefs.getString(LAST_DESCRIPTION,"");
        lastName = prefs.getString(LAST_NAME,"");
        siteInformation = prefs.getString(SITE_INFORMATION,"");
        accessKey = prefs.getString(ACCESS_KEY,"");
        topicRow = prefs.getInt(TOPIC_ROW,0);
        topic = prefs.getString(TOPIC,"");
        rememberTopic = prefs.getBoolean(REMEMBER_TOPIC,false);
        disclaimer = prefs.getString(DISCLAIMER,"");
        message = prefs.getString(MESSAGE,"");
        lockGPSAccuracy = prefs.getInt(LOCK_GPS_ACCURACY, 1500);
        minimumGPSAccuracy = prefs.getInt(MINIMUM_GPS_ACCURACY, 0);
        geocodeMethod = prefs.getInt(GEOCODE_METHOD, 0);
        sendLogs = prefs.getBoolean(SEND_LOGS,false);
        // The saved log is appended after the "Debug 1-" prefix, so the log carries over across
        // restarts.
        logStr.append(prefs.getString(LOG_STR,""));
        iconColor = prefs.getString(ICON_COLOR, "#007e7a");
        iconLabelTextColor = prefs.getString(ICON_LABEL_TEXT_COLOR, "#007e7a");
        iconLabelBackgroundColor = prefs.getString(ICON_LABEL_BACKGROUND_COLOR, "#000000");
        iconLabelBackgroundAlpha = prefs.getInt(ICON_LABEL_BACKGROUND_ALPHA, 255);
        logoBackgroundColor = prefs.getString(LOGO_BACKGROUND_COLOR, "#000000");
        logoBackgroundAlpha = prefs.getInt(LOGO_BACKGROUND_ALPHA, 0);
        buttonColor = prefs.getString(BUTTON_COLOR, "#c8e2e2");
        buttonBorderColor = prefs.getString(BUTTON_BORDER_COLOR, "#007e7a");
        buttonTextColor = prefs.getString(BUTTON_TEXT_COLOR, "#007e7a");
        backgroundColor = prefs.getString(BACKGROUND_COLOR, "#ffffff");
        backgroundImage = prefs.getString(BACKGROUND_IMAGE,"");
        backgroundAlpha = prefs.getInt(BACKGROUND_ALPHA, 255);
        defaultLocation = prefs.getString(DEFAULT_LOCATION,"");
        // Both ids start equal, so setRegistrationId reports a token change only when the new
        // token differs from the stored one.
        registrationId = oldRegistrationId = prefs.getString(REGISTRATION_ID,"");
        registrationVer = prefs.getString(REGISTRATION_VER,"");
        String bt = prefs.getString(BUTTONS,"");
        try {
            // A missing or corrupt buttons string leaves an empty array, which saveData can still
            // serialize.
            buttons = new JSONArray(bt);
        } catch (Exception ex) {
            buttons = new JSONArray();
        }

        try {
            //noinspection unchecked
            pickLists = (Map<String, ArrayList<String>>) ObjectSerializer.deserialize(prefs.getString(PICK_LISTS, ObjectSerializer.serialize(new HashMap<String, ArrayList<String>>())));
        } catch (Exception ex) {}

        try {
            String addFields = prefs.getString(ADDITIONAL_FIELDS, "");
            // With no stored fields map, the hash is blanked, so the next site request carries an
            // empty hash parameter.
            if (addFields.length() == 0) {
                topicHash=""; // Force reload
            } else {
                //noinspection unchecked
                additionalFields = (Map<String, String>) ObjectSerializer.deserialize(addFields);
            }
        } catch (Exception ex) {}
        String groups = prefs.getString(ALL_GROUPS, "");
        // Splits on "|", reversing the join in saveData: "Roads|Parks" gives two groups, and an
        // empty string gives none.
        if (groups.length()>0)
            allGroups = groups.split("\\|");
        else
            allGroups = new String[0];
        hasGroups = (allGroups.length>0);

        String at = prefs.getString(ALL_TOPICS,"");
        try {
            // If the stored topics do not parse, allTopics stays null and the hash is blanked as
            // well.
            allTopics = new JSONObject(at);
        } catch (Exception ex) {
            topicHash="";
        }
        String lt = prefs.getString(LAST_TOPICS,"");
        try {
            JSONArray arr = new JSONArray(lt);
            // If parsing fails, the empty LastTopics made at the start of initData is kept.
            lastTopics= new LastTopics(arr);
        } catch (Exception ex) {}

        currentSite = prefs.getString(CURRENT_SITE,"");
        String gr = prefs.getString(GRAYOUT,"");
        try {
            grayout = new JSONObject(gr);
        } catch (Exception ex) {
            grayout = new JSONObject();
        }
        disableFence = prefs.getBoolean(DISABLE_FENCE, false);

        String ls = prefs.getString(LAST_SITES,"");
        try {
            JSONArray arr = new JSONArray(ls);
            lastSites = new LastSites(arr);
        } catch (Exception ex) {
            lastSites = new LastSites();
        }

        try {
            appVersion = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
             GOLog("Package Manager exception " + e.toString());
            appVersion = "";
        }
        // When the stored registration version differs from the running app version, the id is
        // cleared and the earlier id is kept in oldRegistrationId. A following setRegistrationId
        // can then report the change. On a first install registrationVer is empty, so there is no
        // earlier id to report.
        if (!appVersion.equals(registrationVer)) {
            if (!registrationVer.equals("")) {
                oldRegistrationId = registrationId;
            }
            registrationId = "";  // will force refresh
        }

        // getToken returns null while no token exists yet. In that case deviceId stays "noinit"
        // and registrationId may stay empty.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            setRegistrationId(token);
        }

        try {
            // The geocoding key is read from the manifest meta-data entry "googlegeocodekey".
            geocodeKey = getBaseContext().getPackageManager().getApplicationInfo(getBaseContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("googlegeocodekey");
        } catch (PackageManager.NameNotFoundException e) {
            GOLog("Package Manager getting geocodeKey exception " + e.toString());
            geocodeKey="";
        }

// For photos
        try {
            // getExternalFilesDir can return null when external storage is unavailable. toString
            // then throws, the outer catch logs it, and appDirectory stays unset.
            setAppDirectory(getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
            File f = new File(getAppDirectory());

            try {
                // mkdirs also returns false when the folder already exists, so its result is not
                // checked.
                f.mkdirs();
            }
            catch (SecurityException ex) {
                 GOLog("Unable to create directory of photos: " + ex.toString() + ", directory: " + getAppDirectory());
            }
        } catch (Exception ex) {
            GOLog("Unable to set up external file for camera");
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getMetrics(metrics);
        // At density 2.0 the icon size is 128 px and the logo height is (int)266.6 = 266 px.
        iconSize = (int)(64 * metrics.density);  // 64 dp in pixels
        logoHeight = (int)(133.3f * metrics.density);

    }

    @Override
    public void onTerminate() {
         GOLog("In App onTerminate");
        // Persists state through done() on the way out.
        done();
        super.onTerminate();
    }

    /**
     * Public so that activities can persist state at their own lifecycle points.
     */
    public void done() {
         GOLog("In application done");
        saveData();
    }

    /**
     * Every request in this class goes through the one shared NetworkRequestQueue instance.
     */
    public void addToRequestQueue(Request request) {
        NetworkRequestQueue.getInstance(this).getRequestQueue().add(request);
    }
    public ImageLoader getImageLoader() {
        return NetworkRequestQueue.getInstance(this).getImageLoader();
    }

// Local DB
    private SharedPreferences prefs;
    public void saveData() {
        // baseURL is empty until a site reply supplies "url", so nothing is written over stored
        // values before the first site is known.
        if (baseURL.length()==0) return; // Don't save during startup or load!

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TOPIC_HASH,topicHash);
        editor.putString(BASE_URL,baseURL);
        editor.putString(LOGO_FILENAME,logoFilename);
        editor.putString(TAGLINE,tagline);
        editor.putString(CITY_NAME,cityName);
        editor.putString(LAST_EMAIL,lastEmail);
        editor.putString(LAST_PHONE,lastPhone);
        editor.putString(LAST_NAME,lastName);
        editor.putString(LAST_DESCRIPTION,description);
        editor.putString(SITE_INFORMATION,siteInformation);
        editor.putString(ACCESS_KEY,accessKey);
        editor.putInt(TOPIC_ROW,topicRow);
        editor.putBoolean(REMEMBER_TOPIC,rememberTopic);
        editor.putInt(TOPIC_ROW,topicRow);
        editor.putString(TOPIC,topic);
        try {
            // The map is cast to Serializable for ObjectSerializer. If serialization fails, the
            // earlier stored value is left in place.
            editor.putString(PICK_LISTS, ObjectSerializer.serialize((Serializable) pickLists));
        } catch (Exception ex) {}
        try {
            editor.putString(ADDITIONAL_FIELDS, ObjectSerializer.serialize((Serializable) additionalFields));
        } catch (Exception ex) {}
        editor.putString(DISCLAIMER,disclaimer);
        editor.putString(MESSAGE,message);
        editor.putInt(LOCK_GPS_ACCURACY,lockGPSAccuracy);
        editor.putInt(GEOCODE_METHOD,geocodeMethod);
        editor.putInt(MINIMUM_GPS_ACCURACY, minimumGPSAccuracy);
        editor.putBoolean(SEND_LOGS,sendLogs);
        editor.putString(LOG_STR,logStr.toString());
        editor.putString(ICON_COLOR, iconColor);
        editor.putString(ICON_LABEL_TEXT_COLOR, iconLabelTextColor);
        editor.putString(ICON_LABEL_BACKGROUND_COLOR, iconLabelBackgroundColor);
        editor.putInt(ICON_LABEL_BACKGROUND_ALPHA, iconLabelBackgroundAlpha);
        editor.putString(LOGO_BACKGROUND_COLOR, logoBackgroundColor);
        editor.putInt(LOGO_BACKGROUND_ALPHA, logoBackgroundAlpha);
        editor.putString(BUTTON_COLOR, buttonColor);
        editor.putString(BUTTON_BORDER_COLOR, buttonBorderColor);
        editor.putString(BUTTON_TEXT_COLOR, buttonTextColor);
        editor.putString(BACKGROUND_COLOR, backgroundColor);
        editor.putString(BACKGROUND_IMAGE,backgroundImage);
        editor.putInt(BACKGROUND_ALPHA, backgroundAlpha);
        editor.putString(DEFAULT_LOCATION,defaultLocation);
        editor.putString(BUTTONS,buttons.toString());
        editor.putString(REGISTRATION_ID,registrationId);
        editor.putString(REGISTRATION_VER,registrationVer);
        // Joins the groups with "|" so that initData can split them again: ["Roads","Parks"]
        // becomes "Roads|Parks".
        String groups = "";
        if (allGroups.length > 0) {
            StringBuffer joined = new StringBuffer();
            joined.append(allGroups[0]);
            for (int x = 1; x < allGroups.length; x++) {
                joined.append("|");
                joined.append(allGroups[x]);
            }
            groups = joined.toString();
        }
        editor.putString(ALL_GROUPS, groups);
        // allTopics is null when nothing valid was stored and no topics have arrived yet, so the
        // key is then left as it was.
        if (allTopics != null) editor.putString(ALL_TOPICS,allTopics.toString());
        editor.putString(LAST_TOPICS,lastTopics.toString());
        editor.putString(CURRENT_SITE,currentSite);
        editor.putString(GRAYOUT,grayout.toString());
        editor.putBoolean(DISABLE_FENCE,disableFence);
        editor.putString(LAST_SITES,lastSites.toString());

        // apply updates the in-memory preferences at once and writes the file in the background.
        editor.apply();
    }

    /**
     * Reports an uncaught exception by file, by upload, or both, depending on which of localPath
     * and url are non-null. It then passes the exception on to the handler that was the default
     * when this one was built.
     */
    public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
       private Thread.UncaughtExceptionHandler defaultUEH;
       private String localPath;
       private String url;

       public CustomExceptionHandler(String localPath, String url) {
         this.localPath = localPath;
         this.url = url;
         // Captured at construction, before this object is installed, so it refers to the handler
         // in place before.
         this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
       }

       /**
        * Writes or sends the stack trace, then hands the crash to the handler that was set before,
        * so the normal crash handling still runs. That handler ends the process, so it is called
        * once the report has gone out (10 seconds at most).
        */
       public void uncaughtException(Thread t, Throwable e) {
         // Month.day.year hour:minute:second on a 12-hour clock with no AM/PM marker. The same
         // text names the stack-trace file.
         final String CrashDumpTimeFormat = "MM.dd.yyyy hh:mm:ss";
         final StringWriter result = new StringWriter();
         SimpleDateFormat fmt = new SimpleDateFormat(CrashDumpTimeFormat);
         String timestamp = fmt.format(new Date());
         final PrintWriter printWriter = new PrintWriter(result);
         e.printStackTrace(printWriter);
         String stacktrace = result.toString();
         printWriter.close();
         String filename = timestamp + ".stacktrace";

         // Skipped when no local path is given, as in onCreate.
         if (localPath != null) {
           writeToFile(stacktrace, filename);
         }
         if (url != null) {
           // Counted down once by the queue listener, so the thread can wait for the upload before
           // the default handler runs.
           final CountDownLatch sent = new CountDownLatch(1);
           RequestQueue.RequestEventListener onSent = new RequestQueue.RequestEventListener() {
             @Override
             public void onRequestEvent(Request<?> request, int event) {
               // Any request to crashURL that finishes network dispatch releases the latch,
               // whether or not it succeeded.
               if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED && request.getUrl().equals(crashURL)) {
                 sent.countDown();
               }
             }
           };
           RequestQueue queue = NetworkRequestQueue.getInstance(GORequestApp.this).getRequestQueue();
           queue.addRequestEventListener(onSent);
           sendCrashToServer(stacktrace, filename);
           try {
             // The wait lasts at most 10 seconds. An interrupt ends it early and the crash
             // handling simply carries on.
             sent.await(10, TimeUnit.SECONDS);
           } catch (InterruptedException ex) {
           }
           // Removed so the listener does not stay on the shared queue after this crash has been
           // handled.
           queue.removeRequestEventListener(onSent);
         }
         defaultUEH.uncaughtException(t, e);
       }

       private void writeToFile(String stacktrace, String filename) {
         try {
           // Writes to localPath/<timestamp>.stacktrace. Any failure is only printed.
           BufferedWriter bos = new BufferedWriter(new FileWriter(localPath + "/" + filename));
           bos.write(stacktrace);
           bos.flush();
           bos.close();
         } catch (Exception exc) {
           exc.printStackTrace();
         }
       }
     }

    // Useful things for activities
    // Rotate images
    public Bitmap rotateBitmap (Bitmap source, int exif_orientation) {
        int degree = 0;
        switch (exif_orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degree=90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degree=180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degree=270; break;
            // Only the three pure rotations turn the image. Mirrored orientations, undefined and
            // normal all leave it as it is.
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
            default: degree=0;
        }

        if (degree != 0) {
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                // For 90 or 270 degrees the result has width and height swapped. The source bitmap
                // is not recycled here.
                source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
            } catch (Exception ex) {
                // On failure the unrotated source is returned.
                GOLog("GORequestApp: rotateBitmap: exception: "+ex.toString());
            }
        }
        return source;  // Original or rotated
    }

    @Override
    public void GOLog(String message) {
        final String GOLogTimeFormat = "MM.dd.yyyy hh:mm:ss";
        SimpleDateFormat fmt = new SimpleDateFormat(GOLogTimeFormat, Locale.US);
        String timestamp = fmt.format(new Date());

        logStr.append(timestamp + " - " + message + "\n");
        // Keeps the log bounded: at 30,050 characters the oldest 10,000 are cut, leaving 20,050.
        if (logStr.length() > 30000) {
            logStr.delete(0,10000);
        }

        if (outputLog) {
            Log.d("GORequest", message);
        }
    }

    public void resetGOLog() {
        // Replaces the whole log, including anything restored from preferences, with a marked
        // fresh start.
        logStr = new StringBuilder(initialDebugMsg + " recreated - ");
    }

    public void setLastEmail(String email) {
        lastEmail = email;
    }

    public String getLastEmail() {
        return lastEmail;
    }

    public void setDidSite(boolean x) {
        didSite = x;
    }

    public boolean getDidSite() {
        return didSite;
    }

    public Location getGpsLocation() {
        return gpsLocation;
    }

    public void setGpsLocation(Location gpsLocation) {
        this.gpsLocation = gpsLocation;
    }

    public String getGpsLongLat() {
        return gpsLongLat;
    }

    public void setGpsLongLat(String gpsLongLat) {
        // A null value becomes an empty string, so URL building and comparisons can call string
        // methods without checks. The other address setters follow the same rule.
        if (gpsLongLat == null) {
            this.gpsLongLat = "";
        } else {
            this.gpsLongLat = gpsLongLat;
        }
    }

    public String getGpsAddress() {
        return gpsAddress;
    }

    public void setGpsAddress(String gpsAddress) {
        if (gpsAddress == null) {
            this.gpsAddress = "";
        } else {
            this.gpsAddress = gpsAddress;
        }
    }

    public String getGpsCity() {
        return gpsCity;
    }

    public void setGpsCity(String gpsCity) {
        if (gpsCity == null) {
            this.gpsCity = "";
        } else {
            this.gpsCity = gpsCity;
        }
    }

    public String getGpsCounty() {
        return gpsCounty;
    }

    public void setGpsCounty(String gpsCounty) {
        if (gpsCounty == null) {
            this.gpsCounty = "";
        } else {
            this.gpsCounty = gpsCounty;
        }
    }

    public String getGpsState() {
        return gpsState;
    }

    public void setGpsState(String gpsState) {
        if (gpsState == null) {
            this.gpsState = "";
        } else {
            this.gpsState = gpsState;
        }
    }

    public Location getSiteLocation() {
        return siteLocation;
    }

    public void setSiteLocation(Location siteLocation) {
        this.siteLocation = siteLocation;
    }

    public String getSiteAddress() {
        return siteAddress;
    }

    public void setSiteAddress(String siteAddress) {
        if (siteAddress == null) {
            this.siteAddress = "";
        } else {
            this.siteAddress = siteAddress;
        }
    }

    public String getSiteCity() {
        return siteCity;
    }

    public void setSiteCity(String siteCity) {
        if (siteCity == null) {
            this.siteCity = "";
        } else {
            this.siteCity = siteCity;
        }
    }

    public String getSiteCounty() {
        return siteCounty;
    }

    public void setSiteCounty(String siteCounty) {
        if (siteCounty == null) {
            this.siteCounty = "";
        } else {
            this.siteCounty = siteCounty;
        }
    }

    public String getSiteState() {
        return siteState;
    }

    public void setSiteState(String siteState) {
        if (siteState == null) {
            this.siteState = "";
        } else {
            this.siteState = siteState;
        }
    }

    public Location getIssueLocation() {
        return issueLocation;
    }

    public void setIssueLocation(Location issueLocation) {
        this.issueLocation = issueLocation;
    }

    public String getIssueAddress() {
         return issueAddress;
    }

    public void setIssueAddress(String issueAddress) {
        if (issueAddress == null) {
            this.issueAddress = "";
        } else {
            this.issueAddress = issueAddress;
        }
    }

    /**
     * Listeners told of fixes, addresses, site changes and errors, in the order they were added.
     */
    private ArrayList<GOLocationListener> locationNotifications = new ArrayList<GOLocationListener>();
    /**
     * Reference count of screens needing GPS. Updates run while the count is above zero.
     */
    private int locationUpdateCount = 0;

    public void addLocationNotification(GOLocationListener nm) {
        for (int x = 0; x < locationNotifications.size(); x++) {
            // Duplicates are detected by simple class name, so a second instance of an already
            // registered class is ignored and logged.
            if (nm.getClass().getSimpleName().equals(locationNotifications.get(x).getClass().getSimpleName())) {
                GOLog("App: addLocationNotification: ERROR: class " + nm.getClass().getSimpleName() + " already present");
                return;
            }
        }
        locationNotifications.add(nm);
        GOLog("App: addLocationNotification - " + nm.getClass().getSimpleName() + ", #" + locationNotifications.size());
    }

    /**
     * Counting calls: the first request starts GPS, and the release that brings the count to zero
     * stops it. A release never takes the count below zero, but it still calls stopLocation when
     * the count is already zero.
     */
    public void requireLocationUpdate(boolean need) {
        if (need) {
            locationUpdateCount++;
            if (locationUpdateCount == 1) {
                startLocation();
            }
        } else {
            if (locationUpdateCount > 0) {
                locationUpdateCount--;
            }
            if (locationUpdateCount == 0) {
                stopLocation();
            }
        }
        GOLog("App: requireLocationUpdate: need:" + need + ", count:" + locationUpdateCount);
    }

    public void removeLocationNotification(GOLocationListener nm) {
        // Removes by equals, so the same instance that was added must be passed.
        locationNotifications.remove(nm);
        GOLog("App: removeLocationNotification - " + nm.getClass().getSimpleName() + ", #" + locationNotifications.size());
    }

    /**
     * Restarts updates only if some screen still needs them, for example after GPS has been turned
     * back on.
     */
    public void checkForLocation() {
        if (locationUpdateCount > 0) {
// just turn on location again
            startLocation();
        }
    }

    /**
     * Fetched once, on the first startLocation call.
     */
    private LocationManager lm;

    private void startLocation() {
         GOLog("App: startLocation");
        if (lm == null) {
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // Only the GPS provider is used. When it is disabled, no updates are requested and nothing
        // retries until checkForLocation or the next first request.
        if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                // Asks for fixes at most every 5000 ms and only after 5 m of movement, delivered
                // to this object's onLocationChanged.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, this);
            } catch (SecurityException ex) {
                GOLog("startLocation: Unable to request location updates");
            }
        } else {
             GOLog("App: startLocation: no location manager. exiting");
        }
    }

    private void stopLocation() {
        if (lm != null) {
             GOLog("App: stopLocation");
             // Removes every update request this object registered.
             lm.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        GOLog("App: onLocationChanged: " + (loc != null ? loc : null));
        if (loc != null) {
            // The previous fix is kept so the distance moved can decide whether a new reverse
            // lookup is needed.
            Location oldLocation = gpsLocation;
            setGpsLocation(loc);
            // Stored as longitude,latitude,accuracy,1 with US number formatting, for example
            // "-77.036500,38.897700,12.000000,1". This string is sent as locationCoord.
            setGpsLongLat(String.format(Locale.US,"%f,%f,%f,%d",loc.getLongitude(),loc.getLatitude(),loc.getAccuracy(),1));
            // Every fix reaches every listener, even when no reverse lookup follows.
            for (int x=0; x < locationNotifications.size(); x++) {
                 GOLog("App: onLocationChanged: calling onLocationChanged for " + locationNotifications.get(x).getClass().getSimpleName());
                locationNotifications.get(x).onLocationChanged(loc);
            }

            // The first fix always triggers a lookup. After that, a fix must be more than 5 m from
            // the previous one and more accurate than minimumGPSAccuracy: moving 8 m with 20 m
            // accuracy against a limit of 1500 qualifies, while moving 3 m does not.
            if (oldLocation == null || ( loc.distanceTo(oldLocation) > 5.0 && loc.getAccuracy()<minimumGPSAccuracy) )  // Let's not "flash" if my distance is small - say 5 meters.
            {
                if (oldLocation != null)
                     GOLog("App: OnLocationChanged: Distance from last geocode = " + loc.distanceTo(oldLocation));
                for (int x=0; x < locationNotifications.size(); x++) {
                     GOLog("App: onLocationChanged: calling onAddressLookup for " + locationNotifications.get(x).getClass().getSimpleName());
                    locationNotifications.get(x).onAddressLookup(loc);
                }
// Send location to reverse lookup
                new AsyncReverseLookup(getBaseContext(), this, this, loc);
            }
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
        GOLog("App: onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        GOLog("App: onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void updateLocation(Address address) {  // updateLocation from AsyncReverseLookupInterface
        // A null address means the lookup failed. Listeners get a fatal network error only if no
        // site reply has arrived yet.
        if (address == null) {
            if (!didSite) {
                for (int z = 0; z < locationNotifications.size(); z++) {
                    GOLog("App: updateLocation: calling onSiteSelectError for " + locationNotifications.get(z).getClass().getSimpleName());
                    locationNotifications.get(z).onSiteSelectError(
                            "Unable to Run Application",
                            "Network must be enabled to use this product",
                            true);
                }
            }

            GOLog("App: updateLocation: Address null, returning");
            return;
        }
        // Builds "first address line, locality": for example "100 Main St" and "Springfield" give
        // "100 Main St, Springfield". Without a first line the street is empty, and with a null
        // locality the text ends in ", ".
        String fullStreet = address.getLocality() == null ? "" : address.getLocality();
        if (address.getAddressLine(0) != null) {
            fullStreet = address.getAddressLine(0) + ", " + fullStreet;
        } else {
            fullStreet = "";
        }
        setGpsAddress(fullStreet);

         GOLog("Main: updateLocation: fullStreet: " + fullStreet);

        setGpsCity(address.getLocality());
        setGpsCounty(address.getSubAdminArea());
        setGpsState(address.getAdminArea());

        // Every listener hears of each new address before any site decision is made.
        for (int z = 0; z < locationNotifications.size(); z++) {
             GOLog("App: updateLocation: calling onAddressChanged for " + locationNotifications.get(z).getClass().getSimpleName());
            locationNotifications.get(z).onAddressChanged(address);
        }

        // The site request runs only when the geocoded city differs from the current site city, so
        // staying within one city causes no network call.
        if (!getSiteCity().equals(getGpsCity())) {
            for (int z = 0; z < locationNotifications.size(); z++) {
                 GOLog("App: updateLocation: calling onCityChanged for " + locationNotifications.get(z).getClass().getSimpleName());
                locationNotifications.get(z).onCityChanged(address);
            }

            // The site fields are updated before the onlySite and country checks, so they follow
            // the device even when no new site is requested.
            setSiteCity(address.getLocality());
            setSiteCounty(address.getSubAdminArea());
            setSiteState(address.getAdminArea());
            String cc = (address.getCountryCode() == null) ? "" : address.getCountryCode();
             GOLog("App: updateLocation: Reverse Geocode back with " + address.toString() + " -- city " + getSiteCity() + "," + getSiteCounty() + " " + getSiteState() + "," + cc);
// if the onlySite is set, do not change it
            if (getOnlySite().length()>0) {
                return;
            }
            // Any non-empty country code other than "US" clears the site fields and reports a
            // fatal error. An empty code is let through.
            if (!cc.equals("US") && !cc.equals("")) {
                setSiteCity("");
                setSiteCounty("");
                setSiteState("");
                for (int z = 0; z < locationNotifications.size(); z++) {
                     GOLog("App: updateLocation: calling onSiteSelectError for " + locationNotifications.get(z).getClass().getSimpleName());
                    locationNotifications.get(z).onSiteSelectError(
                        "Unable to Run Application",
                        "This product is only for use in the United States.",
                        true);
                }
                return;
            }
// getSiteForLocation Network call
            getSiteForLocation();
        }
    }

// Get site for location
    public void getSiteForLocation() {
        getSiteForLocation("");
    }
    /**
     * Builds the siteForLocation GET with device, location and key details plus the user's open
     * requests. The reply goes to restResponse.
     */
    public void getSiteForLocation(String selectSite) {
        // An empty choice falls back to the current site, so a refresh keeps asking about the same
        // site.
        if (selectSite.equals("") && !currentSite.equals("")) {
            selectSite = currentSite;
        }
        // Records when the site request started.
        setSiteTime(System.currentTimeMillis());
        String url = "";
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            w.getDefaultDisplay().getMetrics(metrics);
            // Most values are URL-encoded. locationCoord, onlySite, selectSite and hash are
            // inserted as they are.
            url = String.format(Locale.US,"%s?cmd=siteForLocation&ver=%s&currentProcess=Android&osVer=%s&phoneModel=%s&manufacturer=%s&carrier=%s&screen=%s&mobileDebugVersion=%d&deviceId=%s&city=%s&county=%s&state=%s&locationCoord=%s&curCity=%s&onlySite=%s&selectSite=%s&hash=%s&key=%s&iconSize=%d&logoHeight=%d",
                    getString(R.string.getSiteURL),
                    getAppVersion(),
                    URLEncoder.encode(Build.VERSION.RELEASE, UTF8),
                    URLEncoder.encode(Build.MODEL, UTF8),
                    URLEncoder.encode(Build.MANUFACTURER, UTF8),
                    URLEncoder.encode(Build.BRAND, UTF8),
                    URLEncoder.encode(metrics.toString()),
                    getDebugVersion(),
                    URLEncoder.encode(getAppDeviceId(), UTF8),
                    URLEncoder.encode(getSiteCity(), UTF8),
                    URLEncoder.encode(getSiteCounty(), UTF8),
                    URLEncoder.encode(getSiteState(), UTF8),
                    getGpsLongLat(),
                    URLEncoder.encode(getCityName(), UTF8),
                    getOnlySite(),
                    selectSite,
                    getTopicHash(),
                    URLEncoder.encode(getAccessKey(),UTF8),
                    iconSize,
                    logoHeight);

            Cursor c = helper.getAll();
            // Closed requests are skipped and do not count, so up to 100 open requests are listed
            // as requests[<local id>][site] and requests[<local id>][id].
            int INCOUNT = 100;  // at most this many open requests are sent
            int count=0;
            for(c.moveToFirst(); !c.isAfterLast() && count<INCOUNT; c.moveToNext()) {
                String status = helper.getStatus(c);
                if (status.startsWith("Closed")) {
                    continue;
                }
                count++;
                long key = helper.getId(c);
                url += "&requests[" + key + "][site]=" + URLEncoder.encode(helper.getSite(c), UTF8);
                url += "&requests[" + key + "][id]=" + URLEncoder.encode(helper.getDisplayId(c), UTF8);
            }
            // The cursor is closed before the request is queued.
            c.close();

             GOLog("App: getSiteForLocation: sending URL " + url);
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Request sJsonObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {  // Response from WebService
                restResponse(jsonObj);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {  // Error
                 // A network error is only logged; listeners are not told.
                 GOLog("App: getSiteForLocation: error:" + error.toString());
            }
        });
        addToRequestQueue(sJsonObjRequest);
    }

    @Override
    public void restResponse(JSONObject jsonObj) {
        GOLog("App: restResponse: Returned: " + jsonObj.toString());
        String errorMsg = "";
        String msg = "";
        // Set even for error replies, so later reverse-lookup failures no longer raise the network
        // error.
        setDidSite(true);  // We got some sort of reply at least
        // Set topic parms, topic row/info
        try {
            // The listener error here is non-fatal (last argument false), and nothing else in the
            // reply is applied.
            errorMsg = jsonObj.getString("errorMsg");  // error - no logo, url, etc.
            for (int z = 0; z < locationNotifications.size(); z++) {
                 GOLog("App: restResponse: calling onSiteSelectError for " + locationNotifications.get(z).getClass().getSimpleName());
                locationNotifications.get(z).onSiteSelectError(
                    "City is Not Available",
                    errorMsg,
                    false);
            }
            return;
        } catch (org.json.JSONException ex) {
            try {
                // Each entry needs both name and site. A malformed or missing array makes
                // multipleSites null.
                JSONArray multipleSites = jsonObj.getJSONArray("multipleSites");
                GOSite[] mSites = new GOSite[multipleSites.length()];
                for (int i = 0; i < multipleSites.length(); i++) { // Walk array
                    JSONObject jo = multipleSites.getJSONObject(i);
                    String name = jo.getString("name");
                    String site = jo.getString("site");
                    mSites[i] = new GOSite(name, site);
                }
                setMultipleSites(mSites);
            } catch (org.json.JSONException ex1) {
                setMultipleSites(null);
            }
        }
// Post error-on-server processing
        int count=0;
        try {
            // A reply without count is not a full site description.
            count = jsonObj.getInt("count");  // Any topics passed back?
        } catch (org.json.JSONException ex1) {
            if (getMultipleSites() == null) {
                // With neither count nor site choices the reply cannot be used: it is posted to
                // the crash URL and listeners get a fatal error.
                sendCrashToServer("restResponse, no count and no sites", jsonObj.toString());
                for (int z = 0; z < locationNotifications.size(); z++) {
                     GOLog("App: restResponse: calling onSiteSelectError need network for " + locationNotifications.get(z).getClass().getSimpleName());
                    locationNotifications.get(z).onSiteSelectError(
                            "Unable to Run Application",
                            "Network must be enabled to use this product",
                            true);
                }
                return;
            }
            // See if a site was returned
            for (int z = 0; z < locationNotifications.size(); z++) {
                 GOLog("App: restResponse: calling onSiteSelectPickSite for " + locationNotifications.get(z).getClass().getSimpleName());
                locationNotifications.get(z).onSiteSelectPickSite();
            }
            return;
        }
        // A count of 0 leaves the stored topics, hash and groups as they were and goes on to apply
        // the remaining settings.
        if (count>0) {
// Got some topics, store them
            try {
                allTopics = jsonObj.getJSONObject("topics");
                String h = jsonObj.getString("topicHash");
                JSONArray g = jsonObj.getJSONArray("topicGroups");
                String[] tg = new String[g.length()];
                for (int i = 0; i < g.length(); i++) { // Walk array
                    tg[i] = g.getString(i);
                }

                setTopicHash(h);
                setAllGroups(tg);
                hasGroups = (tg.length>0);
                setAllTopics(allTopics);
                // New topics invalidate cached pick lists and entered field values. The topic is
                // cleared through setTopic(""), which skips the field check.
                pickLists = new HashMap<String, ArrayList<String>>();
                additionalFields = new HashMap<String, String>();
                setTopicRow(0);
                setTopic(""); // So user has to select a topic
            } catch (org.json.JSONException ex) {
                msg = "Main: restResponse: Unable to fetch topicParms, exception - " + ex.toString();
                 GOLog(msg);
                return;
            }
        }

        // Post no-error processing
        try { setMinimumGPSAccuracy(jsonObj.getInt("minimumGPSAccuracy")); } catch (org.json.JSONException ex) {}
        try { setLockGPSAccuracy(jsonObj.getInt("lockGPSAccuracy")); } catch (org.json.JSONException ex) {}
        try { setGeocodeMethod(jsonObj.getInt("geocodeMethod")); } catch (org.json.JSONException ex) {}
        // A "|" in server text marks a line break.
        try { setDisclaimer(jsonObj.getString("disclaimer").replace("|","\n")); } catch (org.json.JSONException ex) {}
        try { setMessage(jsonObj.getString("message").replace("|","\n")); } catch (org.json.JSONException ex) {}
        try { grayout = jsonObj.getJSONObject("grayout"); } catch (org.json.JSONException ex) {}
        try { disableFence = jsonObj.getBoolean("disableFence"); } catch (org.json.JSONException ex) {}

        // Colors come without "#", so it is added here: "007e7a" becomes "#007e7a".
        try { setIconColor("#"+jsonObj.getString("iconColor")); } catch (org.json.JSONException ex) {}
        try { setIconLabelTextColor("#"+jsonObj.getString("iconLabelTextColor")); } catch (org.json.JSONException ex) {}
        try { setIconLabelBackgroundColor("#"+jsonObj.getString("iconLabelBackgroundColor")); } catch (org.json.JSONException ex) {}
        try { setIconLabelBackgroundAlpha(jsonObj.getInt("iconLabelBackgroundAlpha")); } catch (org.json.JSONException ex) {}
        try { setLogoBackgroundColor("#"+jsonObj.getString("logoBackgroundColor")); } catch (org.json.JSONException ex) {}
        try { setLogoBackgroundAlpha(jsonObj.getInt("logoBackgroundAlpha")); } catch (org.json.JSONException ex) {}
        try { setButtonColor("#"+jsonObj.getString("buttonColor")); } catch (org.json.JSONException ex) {}
        try { setButtonBorderColor("#"+jsonObj.getString("buttonBorderColor")); } catch (org.json.JSONException ex) {}
        try { setButtonTextColor("#"+jsonObj.getString("buttonTextColor")); } catch (org.json.JSONException ex) {}
        try { setBackgroundAlpha(jsonObj.getInt("backgroundAlpha")); } catch (org.json.JSONException ex) {}
        // A non-empty backgroundImage replaces the image, and an empty one changes nothing. Only
        // when the key is absent does backgroundColor apply and the image get cleared.
        try { String b =jsonObj.getString("backgroundImage"); if (!b.equals("")) setBackgroundImage(b);  } catch (org.json.JSONException ex) {
            try { setBackgroundColor("#"+jsonObj.getString("backgroundColor"));  setBackgroundImage(""); } catch (org.json.JSONException ex2) {}
        }
        try {
            JSONArray b = jsonObj.getJSONArray("buttons");
            for (int c = 0; c < b.length(); c++) {
                JSONObject jb = b.getJSONObject(c);
                // Each button's icon name is turned into a full URL by putting the iconURL
                // resource in front. If any button lacks an icon, the whole buttons update is
                // skipped.
                jb.put("icon", getString(R.string.iconURL) + jb.getString("icon"));
            }
            setButtons(b);
        } catch (org.json.JSONException ex) {}
        try { setDefaultLocation(jsonObj.getString("defaultLocation")); } catch (org.json.JSONException ex) {}

        try {
            // The URL is set first, so a reply with "url" but no "site" changes baseURL and keeps
            // the old currentSite.
            setBaseURL(jsonObj.getString("url"));
            currentSite = jsonObj.getString("site");
        } catch (org.json.JSONException ex) {}

        try { setLogoFilename(jsonObj.getString("logo")); } catch (org.json.JSONException ex) {}
        try { setTagline(jsonObj.getString("tagline").replace("|","\n")); } catch (org.json.JSONException ex) {}
        try { setSiteInformation(jsonObj.getString("siteInformation")); } catch (org.json.JSONException ex) {}
        String oldCityName = getCityName();
        try {
            setCityName(jsonObj.getString("name"));
            // Only a named reply is added to the recent sites.
            lastSites.add(cityName, currentSite);
        } catch (org.json.JSONException ex) {}
        try { setSendLogs(jsonObj.getInt("sendLogs") == 1); } catch (org.json.JSONException ex) {}
// Update local DB
        try {
            JSONArray reqArray = jsonObj.getJSONArray("requests");
            for (int i = 0; i < reqArray.length(); i++) { // Walk array
                JSONObject job = reqArray.getJSONObject(i);
                // Updates the status of each matching stored request, keyed by site and server id.
                helper.updateStatus(job.getString("site"), job.getString("id"),job.getString("status"));
            }
        } catch (org.json.JSONException ex) {}

        // An issue location less accurate than the current limit is dropped so that the user has
        // to locate again.
        if (getIssueLocation() != null && getIssueLocation().getAccuracy()>getMinimumGPSAccuracy()) {
            setIssueLocation(null);
            setIssueAddress("");
        }

        // A change of city name resets the disclaimer flag and the recent topics, which belong to
        // the old site.
        if (!getCityName().equals(oldCityName)) {  // Clean up last topics
            setDisplayedDisclaimer(false);
            lastTopics.clear();
        }
        for (int z = 0; z < locationNotifications.size(); z++) {
              GOLog("App: restResponse: calling onSiteChanged for " + locationNotifications.get(z).getClass().getSimpleName());
            // Listeners learn whether the site name changed.
            locationNotifications.get(z).onSiteChanged(!getCityName().equals(oldCityName));
        }
    }

    public boolean isLocationOverridden() {
        return locationOverridden;
    }

    public void setLocationOverridden(boolean locationOverridden) {
        this.locationOverridden = locationOverridden;
    }

    public String getTopicHash() {
        return topicHash;
    }

    public void setTopicHash(String topicHash) {
        this.topicHash = topicHash;
    }

    public int getTopicRow() {
        return topicRow;
    }

    public void setTopicRow(int topicRow) {
        this.topicRow = topicRow;
    }

    public void setLastTopic(String lastTopic) {
        lastTopics.add(lastTopic);
    }
    public ArrayList<String> getLastTopics() {
        // The recent lists are kept in LastTopics and LastSites objects, which are also what gets
        // persisted.
        return lastTopics.getList();
    }
    public void setLastSite(String name, String site) {
        lastSites.add(name, site);
    }
    public ArrayList<GOSite> getLastSites() {
        return lastSites.getList();
    }
    public JSONObject getGrayout() {
        return grayout;
    }
    public boolean isDisableFence() {
        return disableFence;
    }
    public void setDisableFence(boolean disableFence) {
        this.disableFence = disableFence;
    }

    public boolean isRememberTopic() {
        return rememberTopic;
    }

    public void setRememberTopic(boolean rememberTopic) {
        this.rememberTopic = rememberTopic;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public String getAccessKey() {
        return accessKey;
    }
    public String getGeocodeKey() {
        return geocodeKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getOnlySite() {
        return onlySite;
    }

    public void setOnlySite(String onlySite) {
        this.onlySite = onlySite;
    }

    public boolean isSendLogs() {
        return sendLogs;
    }

    public void setSendLogs(boolean sendLogs) {
        this.sendLogs = sendLogs;
    }

    public String getLogStr() {
        return logStr.toString();
    }

    public int getDebugVersion() {
        return debugVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppName() {
        return appName;
    }

    public int getIconSize() {
        return iconSize;
    }

    public int getLogoHeight() {
        return logoHeight;
    }

    public void setDebugVersion(int debugVersion) {
        this.debugVersion = debugVersion;
    }

    /** The id sent to the servers as deviceId: the push token (Context.getDeviceId is another id). */
    public String getAppDeviceId() {
        return deviceId;
    }

    public String getSiteInformation() {
        return siteInformation;
    }

    public void setSiteInformation(String siteInformation) {
        this.siteInformation = siteInformation;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public boolean isDisplayedDisclaimer() {
        return displayedDisclaimer;
    }

    public void setDisplayedDisclaimer(boolean displayedDisclaimer) {
        this.displayedDisclaimer = displayedDisclaimer;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getMinimumGPSAccuracy() {
        return minimumGPSAccuracy;
    }

    public void setMinimumGPSAccuracy(int minimumGPSAccuracy) {
        this.minimumGPSAccuracy = minimumGPSAccuracy;
    }

    public int getLockGPSAccuracy() {
        return lockGPSAccuracy;
    }

    public void setLockGPSAccuracy(int lockGPSAccuracy) {
        this.lockGPSAccuracy = lockGPSAccuracy;
    }

    public int getGeocodeMethod() {
        return geocodeMethod;
    }

    public void setGeocodeMethod(int geocodeMethod) {
        this.geocodeMethod = geocodeMethod;
    }

    public int getGPSLocked() {
        return gpsLocked;
    }

    public void setGPSLocked(int gpsLocked) {
        this.gpsLocked = gpsLocked;
    }

    public String getLastPhone() {
        return lastPhone;
    }

    public void setLastPhone(String lastPhone) {
        if (lastPhone == null) {
            this.lastPhone = "";
        } else {
            // Only 7 or 10 digits get formatted: "555 1234" becomes "555-1234" and "2025550143"
            // becomes "(202) 555-0143". Other lengths keep the input as typed.
            String digits = lastPhone.replaceAll("[^0-9]", "");
            if (digits.length() == 7) {
                lastPhone = digits.substring(0, 3) + "-" + digits.substring(3, 7);
            } else if (digits.length() == 10) {
                lastPhone = "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6, 10);
            }
            this.lastPhone = lastPhone;
        }
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMultipleSites(GOSite[] sites) {
        this.multipleSites = sites;
    }

    public GOSite[] getMultipleSites() {
        return multipleSites;
    }

    public void setAllGroups(String[] allGroups) {
        this.allGroups = allGroups;
    }

    public String[] getAllGroups() {
        return allGroups;
    }

    /**
     * Kept in step with allGroups by initData and restResponse; setAllGroups alone does not update
     * it.
     */
    public boolean hasTopicGroups()  {
        return hasGroups;
    }


    public void setAllTopics(JSONObject allTopics) {
        this.allTopics = allTopics;
    }

    public JSONObject getAllTopics() {
        return this.allTopics;
    }


    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    public String getIconLabelTextColor() {
        return iconLabelTextColor;
    }

    public void setIconLabelTextColor(String iconLabelTextColor) {
        this.iconLabelTextColor = iconLabelTextColor;
    }

    public String getIconLabelBackgroundColor() {
        return iconLabelBackgroundColor;
    }
    /**
     * Puts the alpha in front as two hex digits for an #AARRGGBB string. An alpha of 10 with
     * "#000000" gives "#0a000000", and 255 gives "#ff000000". Alpha is expected in 0..255 and the
     * color in "#RRGGBB" form.
     */
    public String getIconLabelBackgroundColorWithAlpha() {
        String cColor = Integer.toHexString(iconLabelBackgroundAlpha);
        if (cColor.length() < 2) {
            cColor = "0"+cColor;
        }
        return "#"+cColor+iconLabelBackgroundColor.substring(1);
    }

    public void setIconLabelBackgroundColor(String iconLabelBackgroundColor) {
        this.iconLabelBackgroundColor = iconLabelBackgroundColor;
    }

    public int getIconLabelBackgroundAlpha() {
        return iconLabelBackgroundAlpha;
    }

    public void setIconLabelBackgroundAlpha(int iconLabelBackgroundAlpha) {
        this.iconLabelBackgroundAlpha = iconLabelBackgroundAlpha;
    }

    public String getLogoBackgroundColor() {
        return logoBackgroundColor;
    }
    /**
     * Same layout as the icon label version: alpha 0 with "#000000" gives "#00000000".
     */
    public String getLogoBackgroundColorWithAlpha() {
        String cColor = Integer.toHexString(logoBackgroundAlpha);
        if (cColor.length() < 2) {
            cColor = "0"+cColor;
        }
        return "#"+cColor+logoBackgroundColor.substring(1);
    }

    public void setLogoBackgroundColor(String logoBackgroundColor) {
        this.logoBackgroundColor = logoBackgroundColor;
    }

    public int getLogoBackgroundAlpha() {
        return logoBackgroundAlpha;
    }

    public void setLogoBackgroundAlpha(int logoBackgroundAlpha) {
        this.logoBackgroundAlpha = logoBackgroundAlpha;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
    }

    public String getButtonBorderColor() {
        return buttonBorderColor;
    }

    public void setButtonBorderColor(String buttonBorderColor) {
        this.buttonBorderColor = buttonBorderColor;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Gives the view a transparent rounded box with a 2 px border. The border takes the button
     * border color when pressed or focused and light gray otherwise. States are matched in the
     * order added, so the empty state set must come last as the fallback.
     */
    public void setBorderColor(View v) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0x00ffffff);
        drawable.setCornerRadius(5);
        // Color.parseColor throws on text it cannot read, so the stored border color must look
        // like "#007e7a".
        drawable.setStroke(2, Color.parseColor(getButtonBorderColor()));

        GradientDrawable dNormal = new GradientDrawable();
        dNormal.setColor(0x00ffffff);
        dNormal.setCornerRadius(5);
        dNormal.setStroke(2, Color.parseColor("#d0d0d0"));

        StateListDrawable d = new StateListDrawable();
        d.addState(new int[] {android.R.attr.state_pressed}, drawable);
        d.addState(new int[] {android.R.attr.state_focused}, drawable);
        d.addState(new int[] {}, dNormal);  // Else
        v.setBackgroundDrawable(d);
    }

    public void setTitleColor(AppCompatActivity a) {
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public JSONArray getButtons() {
        return buttons;
    }

    public void setButtons(JSONArray buttons) {
        this.buttons = buttons;
    }

    public String getDefaultLocation() {
        return defaultLocation;
    }

    public void setDefaultLocation(String defaultLocation) {
        this.defaultLocation = defaultLocation;
    }


// Services
    public String getRegistrationId() {
        return registrationId;
    }

    /**
     * The token doubles as deviceId, and registrationVer records the app version it belongs to.
     * When it differs from a non-empty earlier id, a changetoken request reports old and new ids.
     * Only a successful reply moves oldRegistrationId forward, so a failed report is sent again
     * the next time this setter runs.
     */
    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
        this.deviceId = registrationId;

        registrationVer = getAppVersion();

        if (!registrationId.equals(oldRegistrationId) && !oldRegistrationId.equals("")) {
            try {
                String url = String.format("%s?cmd=changetoken&&ver=%s&currentProcess=Android&osVer=%s&deviceId=%s&old=%s&new=%s",
                        getString(R.string.getSiteURL),
                        getAppVersion(),
                        URLEncoder.encode(Build.VERSION.RELEASE, UTF8),
                        URLEncoder.encode(getAppDeviceId(), UTF8),
                        URLEncoder.encode(oldRegistrationId, UTF8),
                        URLEncoder.encode(registrationId, UTF8));
                 GOLog("App: setRegistrationId: sending URL " + url);
                Request sJsonObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {  // Response from WebService
                        oldRegistrationId = GORequestApp.this.registrationId;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {  // Error
                        GOLog("App: setRegistrationId: error:" + error.toString());
                    }
                });
                addToRequestQueue(sJsonObjRequest);
            } catch (java.io.UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public String getOldRegistrationId() {
        return oldRegistrationId;
    }

    /**
     * Throws when no topics are loaded or the current topic has no entry or no "p" array.
     */
    public JSONArray getAdditionalParameters() throws Exception {
        return allTopics.getJSONObject(getTopic()).getJSONArray("p");
    }

    /**
     * These six parameter names are handled by the contact form, description and location, not by
     * the additional-field screen.
     */
    public boolean isSpecialParm(String o) {
        if (o.equals("Message")
            || o.equals("FirstName")
            || o.equals("LastName")
            || o.equals("Email")
            || o.equals("Phone")
            || o.equals("Location")
                )
            return true;

        return false;
    }

    /**
     * Looks only at the current topic and is true when at least one of its parameters is not
     * special. Any missing topic or malformed entry gives false.
     */
    public boolean topicHasParms() {
        int nonSpecialParmCount=0;
        try {
            JSONArray p = allTopics.getJSONObject(topic).getJSONArray("p");
            if (p == null) return false;  // No additional parms for this topic
            for (int y = 0; y < p.length(); y++) {
                JSONObject op = p.getJSONObject(y);
                String o = op.getString("o");  // parameter name
                if (!isSpecialParm(o)) {
                    nonSpecialParmCount++;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return nonSpecialParmCount>0;
    }

    /**
     * Builds a short summary for topic t from its first non-special parameter. The label is cut at
     * a "(" beyond position 0, ", ..." is added when more such parameters exist, and " *" is added
     * when one of them is required. With labels "Color" and "Size", and one required, it gives
     * "Color, ... *".
     */
    public String getTopicAdditionalLabel(String t) {
       if (!topicHasParms())  return "";
       JSONArray p=null;
       try {
           p = allTopics.getJSONObject(t).getJSONArray("p");
       } catch (Exception ex) {
       }
       if (p == null) return "";
       StringBuilder l = new StringBuilder("");
       for (int y = 0; y < p.length(); y++) {
          try {
              JSONObject op = p.getJSONObject(y);
              String o = op.getString("o");  // parameter name
              if (!isSpecialParm(o)) {
                 if (l.length() > 0) {
                    l.append(", ...");
                    break;
                 }
                 l.append(op.optString("l", ""));
                 int idx = l.indexOf("(");
                 if (idx>0) {
                     l.setLength(idx);
                 }
              }
          } catch (Exception ex) {
          }
       }
       if (topicHasAdditionalRequiredFields(t)) {
           l.append(" *");
       }
       return l.toString();
    }

    /**
     * Returns the label of the named parameter of the current topic, or empty when the topic or
     * parameter is not found.
     */
    public String getAdditionalFieldLabel(String o) {
        JSONArray p = null;
        try {
            p = allTopics.getJSONObject(topic).getJSONArray("p");
        } catch (Exception ex) {
        }
        if (p == null) return "";
        for (int y = 0; y < p.length(); y++) {
            try {
                JSONObject op = p.getJSONObject(y);
                String o_ = op.getString("o");  // parameter name
                if (o_.equals(o)) {
                    return op.optString("l", "");
                }
            }
            catch (Exception ex) {}
        }
        return "";
    }

    /**
     * True when the current topic lists a Location parameter, whether or not it is required.
     */
    public boolean topicHasLocation() {
        JSONArray p = null;
        try {
            p = allTopics.getJSONObject(topic).getJSONArray("p");
        } catch (Exception ex) { }
        if (p != null) {
            for (int y = 0; y < p.length(); y++) {
                try {
                    JSONObject op = p.getJSONObject(y);
                    String o = op.getString("o");  // parameter name
                    if (o.equals("Location")) return true;
                } catch (Exception ex) {
                }
            }
        }
        return false;
    }


    /**
     * A parameter counts as required only when its "r" is exactly 1. Unknown topics or names give
     * false.
     */
    public boolean getAdditionalFieldRequired(String o) {
        JSONArray p = null;
        try {
            p = allTopics.getJSONObject(topic).getJSONArray("p");
        } catch (Exception ex) {
        }
        if (p==null)  return false;
        for (int y = 0; y < p.length(); y++) {
            try {
                JSONObject op = p.getJSONObject(y);
                String o_ = op.getString("o");  // parameter name
                if (o_.equals(o)) {
                    return op.optInt("r", 0) == 1;
                }
            } catch (Exception ex) {}
        }
        return false;

    }

    /**
     * True when topic t has a required parameter that is not special. The early check of
     * topicHasParms uses the current topic.
     */
    public boolean topicHasAdditionalRequiredFields(String t) {
        JSONArray p;
        if (!topicHasParms()) return false;
        p = null;
        try {
            p = allTopics.getJSONObject(t).getJSONArray("p");
        } catch (Exception ex) { }
        if (p==null) return false;
        for (int y = 0; y < p.length(); y++) {
            try {
                JSONObject op = p.getJSONObject(y);
                String o = op.getString("o");  // parameter name
                if (!isSpecialParm(o)) {
                    if (op.optInt("r",0)==1) return true;
                }
            } catch (Exception ex) {}
        }
        return false;
    }

    /**
     * Merges recent sites with the reply's site choices, skipping any whose name is already
     * present, and sorts by name with case-sensitive String.compareTo. The list is a new copy, so
     * callers may change it.
     */
    public ArrayList<GOSite> getAllSites() {
// Last sites and multiple sites
        ArrayList<GOSite> sites = new ArrayList<GOSite>(lastSites.getList());
        if (multipleSites != null) {
            for (int z = 0; z < multipleSites.length; z++) {
                GOSite site = multipleSites[z];
                boolean found = false;
                for (int z2 = 0; z2 < sites.size(); z2++) {
                    if (sites.get(z2).name.equals(site.name)) { found=true; break; }
                }
                if (!found) sites.add(new GOSite(site.name, site.site));
            }
        }

        Collections.sort(sites, new Comparator<GOSite>() {
           @Override
            public int compare(final GOSite object1, final GOSite object2) {
               return object1.name.compareTo(object2.name);
           }
        });
        return sites;

    }

    /**
     * Counts after merging, so two recent sites are enough even without site choices.
     */
    boolean hasMultipleSites() {
        ArrayList<GOSite> sites = getAllSites();
        return (sites.size()>1);
    }

    /**
     * Gathers every problem as a message and returns them joined by blank lines, or empty when the
     * issue can be sent. The TreeSet drops duplicates, so FirstName and LastName both required
     * give one name message, and it orders the messages alphabetically.
     */
    public String requiredFieldsNotEntered()  {
         StringBuilder msg = new StringBuilder("");
        final Set<String> ve = new TreeSet<>();
        if (getTopic().length()==0) {
            ve.add("You must select an issue type");
        }
        // Location is checked here against the issue address, which is why the parameter loop
        // skips it.
        if (getAdditionalFieldRequired("Location") && getIssueAddress().length()==0) {
            if (getOnlySite().length() !=0) {
                ve.add("Location not specified. Please select a location.");
            } else {
                ve.add("Location not specified. Please wait a bit longer for an accurate GPS location or manually enter your location");
            }
        }
        if (!isHasPhoto() && getDescription().length() == 0)
            ve.add("You must enter a comment if you do not add a photo");
        if (getTopic().equals("Other") && getDescription().length()==0)
            ve.add("You must enter a comment");
 // Do a pass through additional fields for errors
        JSONArray p = null;
        try {
            p = allTopics.getJSONObject(getTopic()).getJSONArray("p");
        } catch (Exception ex) { }
        if (p != null) {
            for (int y = 0; y < p.length(); y++) {
                try {
                    JSONObject op = p.getJSONObject(y);
                    if (op.optInt("r",0)==1) {
                        String o = op.getString("o");  // parameter name
                        if (o.equals("Location")) continue;
                        if (o.equals("FirstName") || o.equals("LastName")) {
                             if (getLastName().length()==0) ve.add("You must enter your name on the contact form for this topic");
                        } else if (o.equals("Email")) {
                             if (getLastEmail().length()==0) ve.add("You must enter an email address for this topic");
                        } else if (o.equals("Phone")) {
                            if (getLastPhone().length()==0) ve.add("You must enter a phone number for this topic");
                        } else {
                            // A value counts as entered unless it is empty or the "(Please
                            // Select)" placeholder.
                            if (getAdditionalField(o).length()>0 && !getAdditionalField(o).equals("(Please Select)")) {
                                continue;
                            }
                            String l = op.optString("l","");
                            // Colons are removed so that "Depth:" reads as "Depth" in the message.
                            l = l.replace(":","");
                            if (l.length()==0) ve.add("You must enter a required field");
                            else {
                                int d = op.optInt("d", 0);
                                // d selects the wording: 0 asks to enter text, 1 to pick one item,
                                // any other value to pick at least one.
                                switch (d) {
                                    case 0: ve.add("You must enter the field: " + l); break;
                                    case 1: ve.add("You must select an item for the field: " + l); break;
                                    default: ve.add("You must select at least one item for the field: " + l); break;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {}
            }
        }
        for (String e : ve) {
            if (msg.length()>0) msg.append("\n\n");
            msg.append(e);
        }
        return msg.toString();
    }

    /**
     * Returns null when the list has not been loaded yet, which callers must tell apart from an
     * empty list.
     */
    public String[] getPickList(String p) {
        ArrayList<String> x = pickLists.get(p);
        if (x == null) return null;
        return x.toArray(new String[]{});
    }

    public Map<String, String> getAllAdditionalFields() {
        return additionalFields;
    }
    /**
     * Reading an unknown name stores an empty value, so the map grows and that entry is saved with
     * the rest.
     */
    public String getAdditionalField(String o) {
        if (!additionalFields.containsKey(o))
            additionalFields.put(o, "");
        return additionalFields.get(o);
    }

    public void setAdditionalField(String o, String v) {
        additionalFields.put(o, v);
    }

    /**
     * Prepares the current topic: every parameter, special ones included, gets an empty value if
     * it has none. The pick lists named by non-special parameters and not yet cached are then
     * fetched in one request.
     */
    public void checkTopicForAdditionalFields() {
        JSONArray p;
        // Set up request for pick lists, update field data
        if (!topicHasParms()) {
            return;
        }
        p = null;
        try {
            p = allTopics.getJSONObject(topic).getJSONArray("p");
        } catch (Exception ex) {
        }
        if (p == null) {
            return; // No additional parms for this topic
        }
        final Set<String> pls = new TreeSet<>();
        for (int y = 0; y < p.length(); y++) {
            try {
                JSONObject op = p.getJSONObject(y);
                String o = op.getString("o");  // parameter name
                if (!additionalFields.containsKey(o)) additionalFields.put(o, "");
                // optString returns an empty string when "p" is absent, so parameters without a
                // list are skipped.
                String plist = op.optString("p");
                if (!isSpecialParm(op.getString("o"))) {
                    if (plist.length()>0 && !pickLists.containsKey(plist)) {
                        pls.add(plist);
                    }
                }
            } catch (Exception ex) {
            }
        }
        if (!pls.isEmpty()) {
             new PickListServerHelper(pls);
        }
    }

    /**
     * Fetches, in one request, those of the given pick lists that are not cached yet.
     */
    public void needPickLists(String[] pls) {
        final Set<String> needSet = new TreeSet<>();
        for (int i = 0;i<pls.length; i++) {
            if (!pickLists.containsKey(pls[i])) needSet.add(pls[i]);
        }
        if (!needSet.isEmpty()) {
                new PickListServerHelper(needSet);
        }
    }


    /**
     * Sends a single pick-list request as soon as it is built and stores the reply in the shared
     * pickLists map.
     */
    private class PickListServerHelper implements RestClientInterface {
        public PickListServerHelper(final Set<String> plsIn) {
            // Lists the names as name[]=X&name[]=Y after an empty location, against the current
            // baseURL.
            StringBuilder url = new StringBuilder(getBaseURL()+"?cmd=picklist&location=");
            try {
                for (String pl : plsIn) {
                    url.append("&name[]=");
                    url.append(URLEncoder.encode(pl, "UTF-8"));
                }
            } catch (java.io.UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Raised before queuing so that screens can show a waiting state until the reply is
            // handled.
            setWaitingForPicklists(true);
            Request sJsonObjRequest = new JsonObjectRequest(Request.Method.GET, url.toString(), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObj) {  // Response from WebService
                    restResponse(jsonObj);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {  // Error
                    GOLog("App: PickListServerHelper: error:" + error.toString());
                }
            });
            addToRequestQueue(sJsonObjRequest);
        }

        /**
         * Every key whose value is an array becomes a pick list under that key, replacing any
         * earlier one. Other keys are skipped one by one.
         */
        @Override
        public void restResponse(JSONObject jsonObj) {
            String key;
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext() ) {
                key = keys.next();
                try {
                    JSONArray r = jsonObj.getJSONArray(key);
                    ArrayList<String> pL = new ArrayList<String>(r.length());
                    for (int l = 0; l < r.length(); l++)
                        pL.add(r.getString(l));
                    pickLists.put(key, pL);
                } catch (Exception ex) {}
            }
            setWaitingForPicklists(false);
            // The issue screen, if one is registered, is told that the field data is ready.
            NewIssue newIssue = getNewIssueActivity();
            if (newIssue!=null)
                newIssue.onAdditionalInfoReady();
        }

        @Override
        public void GOLog(String msg) {
            GORequestApp.this.GOLog(msg);
        }

    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public String getTagline() {
        return tagline;
    }

    public void setLogoFilename(String logoFilename) {
        this.logoFilename = logoFilename;
    }

    public String getLogoFilename() {
        return logoFilename;
    }

    public void setDescription(String d) {
        description = d;
    }

    public String getDescription() {
        return description;
    }


    /**
     * A non-empty topic prepares its additional fields and is recorded among the recent topics. An
     * empty topic only clears the field.
     */
    public void setTopic(String topic) {
        this.topic = topic;
        if (!topic.equals("")) {
            checkTopicForAdditionalFields();
            this.setLastTopic(topic);
        }
    }

    public String getTopic() {
        return topic;
    }

    public void setAppDirectory(String s) {
        appDirectory = s;
    }
    public String getAppDirectory() {
        return appDirectory;
    }

    public void setMainRunning(boolean b) {
        mainRunning = b;
    }

    public boolean isMainRunning() {
        return mainRunning;
    }

    private String crashURL;
    /**
     * Queues a multipart POST to crashURL. Its replies and errors are ignored, and it is the
     * request the crash handler waits for.
     */
    public void sendCrashToServer(final String stacktrace, final String filename) {
        VolleyMultipartRequest crashRequest = new VolleyMultipartRequest(Request.Method.POST, crashURL,
            new Response.Listener<NetworkResponse>() {
                @Override
                public void onResponse(NetworkResponse response) {}
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

            // Volley calls this when the body is built, so the time and log reflect the moment of
            // sending, not of the call.
            @Override
            protected Map<String, String> getParams() {
                final String CrashDumpTimeFormat = "MM.dd.yyyy hh:mm:ss";
                SimpleDateFormat fmt = new SimpleDateFormat(CrashDumpTimeFormat, Locale.US);
                String timestamp = fmt.format(new Date());

                // Pass data back to server
                Map<String, String> params = new HashMap<String, String>();
                params.put("time", timestamp);
                params.put("filename", filename);
                params.put("onlysite", onlySite);
                params.put("build version", Build.VERSION.RELEASE);
                params.put("build model", Build.MODEL);
                params.put("build manufacturer", Build.MANUFACTURER);
                params.put("build brand", Build.BRAND);
                params.put("device id", getAppDeviceId());
                params.put("email", getLastEmail());
                params.put("app version", getAppVersion());
                params.put("debug version", String.valueOf(getDebugVersion()));
                params.put("stacktrace", stacktrace);
                params.put("log", logStr.toString());
                return params;
            }
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                return params;
            }
        };
        addToRequestQueue(crashRequest);
    }

    public void setRealPhone(String phone) {
        if (phone == null) {
            this.realPhone = "";
        } else {
            this.realPhone = phone;
        }
    }

    public String getRealPhone() {
        return this.realPhone;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }
    public boolean isHasPhoto() {
        return this.hasPhoto;
    }

    public void setPhotoOrgWidth(int photoOrgWidth) {
        this.photoOrgWidth = photoOrgWidth;
    }
    public int getPhotoOrgWidth() {
        return this.photoOrgWidth;
    }

    public void setPhotoOrgHeight(int photoOrgHeight) {
        this.photoOrgHeight = photoOrgHeight;
    }
    public int getPhotoOrgHeight() {
        return this.photoOrgHeight;
    }

    public void setPhotoExifOrientation(int photoExifOrientation) {
        this.photoExifOrientation = photoExifOrientation;
    }
    public int getPhotoExifOrientation() {
        return this.photoExifOrientation;
    }

    public void setPhotoButtonSampleSize(int photoButtonSampleSize) {
        this.photoButtonSampleSize = photoButtonSampleSize;
    }

    public int getPhotoButtonSampleSize() {
        return this.photoButtonSampleSize;
    }

    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }

    public String getVideoFileName() {
        return this.videoFileName;
    }

    /**
     * Set to the current time at the start of each site request.
     */
    public void setSiteTime(long time) {
        siteTime = time;
    }
    public long getSiteTime() {
        return siteTime;
    }

    public boolean isWaitingForPicklists() {
        return waitingForPicklists;
    }

    public void setWaitingForPicklists(boolean waitingForPicklists) {
        this.waitingForPicklists = waitingForPicklists;
    }

    public NewIssue getNewIssueActivity() {
        return this.newIssueActivity;
    }

    /**
     * The screen registered here is the one PickListServerHelper notifies.
     */
    public void setNewIssueActivity(NewIssue newIssueActivity) {
        this.newIssueActivity = newIssueActivity;
    }
}
