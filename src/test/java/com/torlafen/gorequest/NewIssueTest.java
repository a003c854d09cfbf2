/*
 * Robolectric tests that walk the new-issue flow end to end: choosing a group and topic, the
 * comment and contact screens, the additional-info form, camera and gallery photos, typed and
 * dragged locations, the agency boundary, the disclaimer, and submission both accepted and
 * refused. Each test starts from setUp, which empties the site server's store, readies location
 * and background threads through Host, and runs the main screen with a Round Rock fix until the
 * city is known. Tests then read and write the application object's shared state, follow the
 * intents one screen starts, and inspect the JSON store the server wrote.
 */
package com.torlafen.gorequest;

import static com.torlafen.gorequest.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.libraries.maps.CameraUpdateFactory;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

import stubserver.SiteServer;

/** Choose an issue type, fill the new issue form, submit it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class NewIssueTest {
    private SiteServer server;
    private MainGORequest main;

    /**
     * Order matters: the store must be empty and the device ready before startAt, and the wait for
     * the city name makes sure the site reply has been applied. Marking the disclaimer as shown
     * keeps its dialog from being read as the answer in later dialog checks; disclaimerIsShownOnce
     * turns it back off.
     */
    @Before
    public void setUp() throws Exception {
        server = server();
        deviceReady();
        main = startAt(ROUND_ROCK);
        waitFor(() -> app().getCityName().equals("City of Round Rock"));
        app().setDisplayedDisclaimer(true);
    }

    /**
     * Takes the intent the source screen started most recently, checks it targets the expected
     * class, then builds that screen from the same intent through create, start and resume, so the
     * screen sees the extras a real launch would carry.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The topic is set before the screen is built, and the picklists must have arrived so the form
     * is built with them. The wait on supportMap ensures the map callback has run, because several
     * tests work on issue.supportMap directly.
     */
    private NewIssue newIssue(String topic) throws Exception {
        app().setTopic(topic);
        waitFor(() -> !app().isWaitingForPicklists());
        NewIssue issue = Robolectric.buildActivity(NewIssue.class).setup().get();
        waitFor(() -> issue.supportMap != null);
        return issue;
    }

    /**
     * The toolbar menu can be filled after setup, so this runs the looper until the item with that
     * id exists.
     */
    private static Menu menu(Activity activity, int id) throws Exception {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        waitFor(() -> menu.findItem(id) != null);
        return menu;
    }

    @Test
    public void newButtonLeadsThroughGroupAndTopicToTheForm() throws Exception {
        clickButton(main, "New Issue");
        IssuePicker groups = started(main, IssuePicker.class);
        ListView groupList = groups.findViewById(R.id.list);
        // Item 1 is checked by its text; item 0 is the group clicked next.
        assertEquals("Parks and Walls", groupList.getAdapter().getItem(1));
        shadowOf(groupList).performItemClick(0);
        TopicPicker topics = started(groups, TopicPicker.class);
        ListView topicList = topics.findViewById(R.id.list);
        assertEquals(2, topicList.getAdapter().getCount());
        // The topic order in the list is not relied on: the index of Pothole is found first, then
        // clicked.
        int pothole = ((JSONObject) topicList.getAdapter().getItem(0)).getString("topic").equals("Pothole") ? 0 : 1;
        shadowOf(topicList).performItemClick(pothole);
        started(topics, NewIssue.class);
        assertEquals("Pothole", app().getTopic());

        // the recent topic is offered in the group list's menu
        app().setTopic("Graffiti");
        IssuePicker again = Robolectric.buildActivity(IssuePicker.class).setup().get();
        // With a topic already chosen, the picker starts the next screen at once; that intent is
        // consumed so the later check sees only the one caused by the menu choice.
        shadowOf(again).getNextStartedActivity(); // the group of the topic already chosen
        Menu menu = menu(again, 100);
        assertEquals("Graffiti", menu.findItem(100).getTitle().toString());
        // Item 100 carries the topic just set and item 101 the earlier one, so choosing 101 brings
        // back Pothole and opens the form.
        again.onOptionsItemSelected(menu.findItem(101));
        assertEquals("Pothole", app().getTopic());
        assertEquals(NewIssue.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchShowsTheServersMatches() throws Exception {
        // TopicPicker fills its list from the server's answer to the query, so the test waits
        // until exactly one match has arrived.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "light");
        TopicPicker topics = Robolectric.buildActivity(TopicPicker.class, search).setup().get();
        ListView list = topics.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Streetlight Out", ((JSONObject) list.getAdapter().getItem(0)).getString("topic"));
    }

    @Test
    public void commentsAndContactAreSavedBack() throws Exception {
        NewIssue issue = newIssue("Pothole");
        issue.findViewById(R.id.commentButton).performClick();
        ActivityController<Comments> comments = Robolectric.buildActivity(Comments.class, shadowOf(issue).getNextStartedActivity()).setup();
        ((EditText) comments.get().findViewById(R.id.commentField)).setText("Deep hole near the curb");
        // Both screens save on pause, so pausing is what moves the typed text into the application
        // object.
        comments.pause();
        assertEquals("Deep hole near the curb", app().getDescription());

        // Each pair is typed input and the stored form: seven digits gain a dash, ten digits gain
        // parentheses and a dash, and five digits are kept as typed.
        String[][] phones = {{"5551234", "555-1234"}, {"555 123 4567", "(555) 123-4567"}, {"12345", "12345"}};
        for (String[] phone : phones) {
            ActivityController<Contact> contact = Robolectric.buildActivity(Contact.class).setup();
            ((EditText) contact.get().findViewById(R.id.nameField)).setText("Pat Doe");
            ((EditText) contact.get().findViewById(R.id.phoneField)).setText(phone[0]);
            contact.pause();
            assertEquals(phone[1], app().getLastPhone());
        }
        // Request code 2 is the one the form treats as a return from Contact; the button then
        // shows the name and the last phone saved, 12345.
        issue.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals("Name: Pat Doe, Phone: 12345", ((TextView) issue.findViewById(R.id.contactButton)).getText().toString());
    }

    private static ViewGroup fields(ActivityController<AdditionalInfo> info) {
        // The form rows live two levels under the additionalextra container; children alternate
        // label and field, so field k sits at index 2k+1.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) info.get().findViewById(R.id.additionalextra)).getChildAt(0)).getChildAt(0);
    }

    private static <T> T picker(ActivityController<AdditionalInfo> info, String tag) {
        // The cast is unchecked; callers name the listener type they need.
        return (T) info.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void additionalInfoShowsEveryTypeAndSavesTheValues() throws Exception {
        newIssue("Pothole");
        ActivityController<AdditionalInfo> info = Robolectric.buildActivity(AdditionalInfo.class).setup();
        ViewGroup fields = fields(info);
        // label and field for Size, Lanes, Depth, SeenDate, SeenTime
        assertEquals(10, fields.getChildCount());
        assertEquals("Size (approximate) *", ((TextView) fields.getChildAt(0)).getText().toString());
        Spinner size = (Spinner) fields.getChildAt(1);
        assertEquals(4, size.getAdapter().getCount());
        // Index 2 of the four Size entries is the value checked after pause, Medium.
        size.setSelection(2);
        ListView lanes = (ListView) fields.getChildAt(3);
        lanes.setItemChecked(0, true);
        // Checked items 0 and 2 are saved joined by a bar, Left lane|Shoulder.
        lanes.setItemChecked(2, true);
        ((EditText) fields.getChildAt(5)).setText("4");

        fields.getChildAt(7).performClick();
        waitFor(() -> info.get().getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        DialogFragment date = (DialogFragment) info.get().getSupportFragmentManager().findFragmentByTag("datePicker");
        ((DatePickerDialog.OnDateSetListener) date).onDateSet(null, 2026, 11, 18);
        fields.getChildAt(9).performClick();
        waitFor(() -> info.get().getSupportFragmentManager().findFragmentByTag("timePicker") != null);
        DialogFragment time = (DialogFragment) info.get().getSupportFragmentManager().findFragmentByTag("timePicker");
        ((TimePickerDialog.OnTimeSetListener) time).onTimeSet(null, 15, 5);
        assertEquals("12/18/2026", ((TextView) fields.getChildAt(7)).getText().toString());
        // 15:05 in 24-hour time is shown as 3:05 PM.
        assertEquals("3:05 PM", ((TextView) fields.getChildAt(9)).getText().toString());

        // the pickers open on the values the fields hold
        DatePickerDialog dateDialog = (DatePickerDialog) date.onCreateDialog(null);
        assertEquals(2026, dateDialog.getDatePicker().getYear());
        assertEquals(11, dateDialog.getDatePicker().getMonth());
        assertEquals(18, dateDialog.getDatePicker().getDayOfMonth());
        assertEquals(15, shadowOf((TimePickerDialog) time.onCreateDialog(null)).getHourOfDay());

        info.pause();
        assertEquals("Medium", app().getAdditionalField("Size"));
        assertEquals("Left lane|Shoulder", app().getAdditionalField("Lanes"));
        assertEquals("4", app().getAdditionalField("Depth"));
        assertEquals("12/18/2026", app().getAdditionalField("SeenDate"));
        assertEquals("3:05 PM", app().getAdditionalField("SeenTime"));

        // back on the screen the fields are built again: the new ones are read back
        for (String depth : new String[] {"5", "6", "7"}) {
            info.resume();
            ((EditText) fields(info).getChildAt(5)).setText(depth);
            info.pause();
            assertEquals(depth, app().getAdditionalField("Depth"));
        }

        // a picker still open when the screen is made again fills the new field
        info.resume();
        fields(info).getChildAt(7).performClick();
        waitFor(() -> picker(info, "datePicker") != null);
        // After recreate the fragment manager restores the open picker, and its callback must
        // write into the newly built date field; month 0 gives 01/02/2027.
        info.recreate();
        DatePickerDialog.OnDateSetListener restoredDate = picker(info, "datePicker");
        restoredDate.onDateSet(null, 2027, 0, 2);
        assertEquals("01/02/2027", ((TextView) fields(info).getChildAt(7)).getText().toString());
        // and after the process was ended with the screen in the background
        fields(info).getChildAt(9).performClick();
        waitFor(() -> picker(info, "timePicker") != null);
        Bundle saved = new Bundle();
        // Saving state and destroying the screen imitates the process being ended while in the
        // background.
        info.pause().saveInstanceState(saved).stop().destroy();
        // Clearing the static field imitates the fresh process, where static values from before
        // would be gone and only the saved bundle remains.
        ReflectionHelpers.setStaticField(AdditionalInfo.class, "curField", null);
        ActivityController<AdditionalInfo> again = Robolectric.buildActivity(AdditionalInfo.class).setup(saved);
        TimePickerDialog.OnTimeSetListener restoredTime = picker(again, "timePicker");
        restoredTime.onTimeSet(null, 9, 30);
        assertEquals("9:30 AM", ((TextView) fields(again).getChildAt(9)).getText().toString());
    }

    static byte[] jpeg() throws Exception {
        // A black 640 by 480 image encoded with the desktop JVM's ImageIO; 640 is the width the
        // camera test expects back.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private File photoFile() {
        return new File(app().getAppDirectory(), "gorequestimage.jpg");
    }

    /** The camera app: writes a JPEG where EXTRA_OUTPUT points and answers OK. */
    static void takePhoto(NewIssue issue) throws Exception {
        issue.findViewById(R.id.photoButton).performClick();
        clickDialog(Dialog.BUTTON_POSITIVE);
        Intent camera = shadowOf(issue).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.torlafen.gorequest.provider", out.getAuthority());
        Files.write(new File(issue.ad.getAppDirectory(), "gorequestimage.jpg").toPath(), jpeg());
        shadowOf(issue).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void cameraPhotoIsTaken() throws Exception {
        NewIssue issue = newIssue("Pothole");
        takePhoto(issue);
        assertTrue(app().isHasPhoto());
        assertEquals(640, app().getPhotoOrgWidth());
        // A bitmap background shows the form turned the saved photo into its button image.
        assertTrue(issue.findViewById(R.id.photoButton).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
    }

    /** The device's gallery: one picture at a file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; it must be set before
         * the query runs.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void pickFromGallery(NewIssue issue, String latitude, String longitude) throws Exception {
        File picture = new File(app().getCacheDir(), "picked.jpg");
        Files.write(picture.toPath(), jpeg());
        // GPS values are written as EXIF rationals of degrees, minutes and seconds; refs N and W
        // make the longitude negative, as it is for Texas.
        ExifInterface exif = new ExifInterface(picture.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        Gallery.path = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery");

        // The permission is granted so the gallery pick is not stopped by a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        issue.findViewById(R.id.photoButton).performClick();
        // The negative button of the photo choice dialog chooses the gallery.
        clickDialog(Dialog.BUTTON_NEGATIVE);
        Intent pick = shadowOf(issue).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned URI uses the gallery authority, so the app's lookup reaches the Gallery
        // provider and finds the picture's path.
        shadowOf(issue).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
    }

    @Test
    public void galleryPhotoLocationIsUsedInsideTheBoundaryOnly() throws Exception {
        NewIssue issue = newIssue("Pothole");
        pickFromGallery(issue, "30/1,16/1,1200/100", "97/1,38/1,6000/100"); // 30.2667 N: Austin, outside
        // The photo is still kept even though its location is refused.
        assertEquals("The photo you selected was taken outside the limits of the agency so we are unable to set the issue location to that of the photo.", dialogText());
        assertTrue(app().isHasPhoto());

        // 30 + 31/60 + 1.2/3600 is 30.5170 and 97 + 39/60 + 21.6/3600 is 97.6560, inside the
        // boundary, so the photo's location replaces the issue location.
        pickFromGallery(issue, "30/1,31/1,120/100", "97/1,39/1,2160/100"); // 30.5170 N, 97.6560 W
        waitFor(() -> app().getIssueAddress().equals("1400 E Palm Valley Blvd, Round Rock"));
        assertTrue(app().isLocationOverridden());
        assertEquals(30.517, app().getIssueLocation().getLatitude(), 0.001);
    }

    private void typeAddress(NewIssue issue, String address) throws Exception {
        Menu menu = menu(issue, R.id.ADDRESS_ID);
        issue.onOptionsItemSelected(menu.findItem(R.id.ADDRESS_ID));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's custom view holds the input as its first child.
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        input.setText(address);
        clickDialog(Dialog.BUTTON_POSITIVE);
        // The lookup runs as a task on the held background executor, so it only runs when the test
        // releases it here.
        background.runAll();
    }

    @Test
    public void typedAddressIsLookedUpOnTheDeviceOrTheServer() throws Exception {
        Address palmValley = new Address(Locale.US);
        palmValley.setAddressLine(0, "1400 E Palm Valley Blvd");
        palmValley.setLatitude(30.5170);
        palmValley.setLongitude(-97.6560);
        // DeviceGeocoder matches by prefix, so the typed text below is found on the device.
        DeviceGeocoder.known.add(palmValley);
        NewIssue issue = newIssue("Pothole");
        typeAddress(issue, "1400 E Palm Valley Blvd");
        waitFor(() -> app().getIssueAddress().equals("1400 E Palm Valley Blvd"));
        assertEquals(30.517, app().getIssueLocation().getLatitude(), 0.001);

        typeAddress(issue, "9 Nowhere Lane");
        // No known address begins the query, so the app reports it with a toast.
        waitFor(() -> "Address not found".equals(ShadowToast.getTextOfLatestToast()));

        // with geocodeMethod 1 the site's server looks it up
        app().setGeocodeMethod(1);
        typeAddress(issue, "221 E Main St");
        waitFor(() -> app().getIssueAddress().equals("221 E Main St"));
    }

    @Test
    public void draggingTheMapMovesTheIssueLocation() throws Exception {
        NewIssue issue = newIssue("Pothole");
        GoogleMap map = issue.supportMap;
        // A gesture start followed by camera idle is what the app treats as a user drag; a camera
        // move without the gesture start would not be taken as one.
        map.onCameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(30.5170, -97.6560)));
        map.onCameraIdleListener.onCameraIdle();
        waitFor(() -> app().getIssueAddress().equals("1400 E Palm Valley Blvd, Round Rock"));
        assertTrue(app().isLocationOverridden());

        // a drag outside the boundary goes back to the issue location
        map.onCameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(AUSTIN[0], AUSTIN[1])));
        map.onCameraIdleListener.onCameraIdle();
        waitFor(() -> dialogText().equals("The location you specified is outside the agency limits."));
        // After the refused drag the camera is back on the last accepted location, 30.517.
        assertEquals(30.517, issue.supportMap.getCameraPosition().target.latitude, 0.001);

        // a server lookup that cannot reach the server is tried three times, then given up
        app().setGeocodeMethod(1);
        // Port 1 on the local host accepts no connection, so every server lookup fails.
        app().setBaseURL("http://127.0.0.1:1/");
        map.onCameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(ROUND_ROCK[0], ROUND_ROCK[1])));
        map.onCameraIdleListener.onCameraIdle();
        // Splitting with limit -1 keeps a trailing empty piece, so pieces minus one counts every
        // occurrence, even one at the very end of the log.
        waitFor(() -> app().getLogStr().split("geocodeServer: error", -1).length - 1 == 3);
        // Waiting and running the looper again gives a fourth attempt the chance to appear; the
        // count staying at 3 shows the retries stop.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(3, app().getLogStr().split("geocodeServer: error", -1).length - 1);
    }

    @Test
    public void mapShowsBoundarySameRequestsAndWarnsOutside() throws Exception {
        // locationCoord lists longitude before latitude, so the marker is expected at latitude
        // 30.5083.
        JSONObject store = new JSONObject().put("cases", new JSONArray().put(new JSONObject().put("site", "roundrock").put("displayId", "900")
                .put("topic", "Pothole").put("status", "Open").put("location", "221 E Main St").put("locationCoord", "-97.6789,30.5083,5,1")));
        server.writeStore(store);
        NewIssue issue = newIssue("Pothole");
        waitFor(() -> issue.supportMap.markers.size() == 1);
        assertEquals("221 E Main St", issue.supportMap.markers.get(0).snippet);
        assertEquals(30.5083, issue.supportMap.markers.get(0).position.latitude, 1e-6);
        // The click listener returns true, taking the click itself, and shows the marker's info
        // window.
        assertTrue(issue.supportMap.onMarkerClickListener.onMarkerClick(issue.supportMap.markers.get(0)));
        assertTrue(issue.supportMap.markers.get(0).infoWindowShown);
        assertEquals(2, issue.supportMap.polygons.size());
        // The boundary is drawn as two polygons, the first with one hole cut out.
        assertEquals(1, issue.supportMap.polygons.get(0).holes.size());

        // A new fix outside the boundary while the form is open triggers the warning.
        fix(AUSTIN);
        waitFor(() -> dialogText().startsWith("You are currently outside the agency limits."));
    }

    @Test
    public void disclaimerIsShownOnce() throws Exception {
        app().setDisplayedDisclaimer(false);
        newIssue("Graffiti");
        assertEquals("Do not use this app for emergencies.\nCall 911.", dialogText());
        // The neutral button dismisses the disclaimer and records it as shown, so the second form
        // shows no dialog.
        clickDialog(Dialog.BUTTON_NEUTRAL);
        newIssue("Graffiti");
        assertEquals("", dialogText());
    }

    private void submit(NewIssue issue) throws Exception {
        issue.findViewById(R.id.submitButton).performClick();
        // Waits for a dialog whose text does not start with Welcome, so a welcome dialog is not
        // taken for the submission's answer.
        waitFor(() -> !dialogText().isEmpty() && !dialogText().startsWith("Welcome"));
    }

    @Test
    public void missingFieldsAndTheBoundaryStopTheSubmission() throws Exception {
        NewIssue issue = newIssue("Pothole");
        app().setTopic("");
        app().setIssueAddress("");
        submit(issue);
        // Each missing item is one paragraph, separated by a blank line; with a topic and an
        // address blank, the comment rule and the type rule are listed.
        assertEquals("Fields Required: You must enter a comment if you do not add a photo\n\nYou must select an issue type", dialogText());
        clickDialog(Dialog.BUTTON_NEUTRAL);

        app().setTopic("Pothole");
        submit(issue);
        // With the topic set, the form also requires its Size field, whose label ends in an
        // asterisk.
        assertEquals("Fields Required: Location not specified. Please wait a bit longer for an accurate GPS location or manually enter your location"
                + "\n\nYou must enter a comment if you do not add a photo\n\nYou must select an item for the field: Size (approximate)", dialogText());
        clickDialog(Dialog.BUTTON_NEUTRAL);

        fix(AUSTIN);
        waitFor(() -> app().getIssueLocation().getLatitude() < 30.3);
        // This dismisses the warning the out-of-boundary fix raised, so submit waits for a new
        // dialog.
        clickDialog(Dialog.BUTTON_NEUTRAL);
        submit(issue);
        assertTrue(dialogText().startsWith("Fields Required: You are currently outside the agency limits."));
    }

    @Test
    public void aGoodIssueIsPostedStoredAndConfirmed() throws Exception {
        NewIssue issue = newIssue("Pothole");
        app().setDescription("Deep hole");
        app().setAdditionalField("Size", "Large");
        takePhoto(issue);
        // Submission waits for an address because the posted location is checked against it.
        waitFor(() -> app().getIssueAddress().length() > 0);
        submit(issue);
        assertEquals("Issue Submitted: Your issue number is 1001", dialogText());

        JSONObject posted = server.readStore().getJSONArray("cases").getJSONObject(0);
        assertEquals("Pothole", posted.getString("topic"));
        assertEquals("Deep hole", posted.getJSONObject("fields").getString("description"));
        assertEquals("Large", posted.getJSONObject("fields").getString("Size"));
        // The stored location joins the street address with the city name.
        assertEquals("221 E Main St, Round Rock", posted.getString("location"));
        // The server saves the uploaded photo under its own folder and records the relative name.
        assertTrue(new File("target/stub-server", posted.getString("photo")).length() > 0);

        Cursor stored = new ExistingIssues(app()).getAll();
        assertTrue(stored.moveToFirst());
        assertEquals("1001", stored.getString(stored.getColumnIndex("displayid")));
        assertTrue(new File(app().getFilesDir(), stored.getString(stored.getColumnIndex("thumbnail"))).exists());
        // After a successful submission the photo flag is cleared for the next issue.
        assertFalse(app().isHasPhoto());

        clickDialog(Dialog.BUTTON_NEUTRAL);
        // Closing the confirmation returns to the main screen.
        assertEquals(MainGORequest.class.getName(), shadowOf(issue).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedIssueShowsTheSubmissionError() throws Exception {
        NewIssue issue = newIssue("Graffiti");
        // The form opened with a valid topic, then the topic is swapped for one the server
        // rejects, so the refusal comes from the server rather than the form's own checks.
        app().setTopic("Abandoned Car"); // a topic the site no longer has
        app().setDescription("Blue car");
        submit(issue);
        assertEquals("Issue Submission Error: Your issue could not be submitted. \nUnknown issue type: Abandoned Car", dialogText());
        assertNotNull(server.readStore().getJSONArray("cases"));
        // The store still holds a cases array but nothing was added to it.
        assertEquals(0, server.readStore().getJSONArray("cases").length());
    }
}
