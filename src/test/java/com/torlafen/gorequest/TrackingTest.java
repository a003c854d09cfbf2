/*
 * Exercises issue tracking under Robolectric against the SiteServer. It covers the saved issue
 * list, changed statuses and the badge that counts them, TrackIssues rows and the ViewIssue pages
 * they open, push notifications, token changes, crash reports from uncaught exceptions, and the
 * VideoRecorder screen. setUp stores issue 1001 as Open on the device while the server's store
 * lists it as In Progress, so a start at ROUND_ROCK finds one changed status. Tests insert rows
 * into ExistingIssues and check statusChangedCount as screens are opened, tapped or deleted. Each
 * screen is built from the exact Intent the previous one started.
 */
package com.torlafen.gorequest;

import static com.torlafen.gorequest.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubserver.SiteServer;

/** Track issues, ViewIssue, push messages, crash reports, the video screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private SiteServer server;
    /**
     * Device-side issue store opened on the application context; tests insert rows into it
     * directly to set up the saved list.
     */
    private ExistingIssues issues;

    @Before
    public void setUp() throws Exception {
        server = server();
        deviceReady();
        issues = new ExistingIssues(app());
        // Arguments in order: display id, case URL, site, status, topic, date, location, and
        // thumbnail file name, which is empty here for no thumbnail.
        issues.insert("1001", "http://127.0.0.1:8765/sites/roundrock/case/1001", "roundrock", "Open", "Pothole", "12/18/26", "221 E Main St, Round Rock", "");
        // The server has the same site and displayId with status In Progress, against Open on the
        // device. This mismatch is what makes statusChangedCount 1 once the main screen starts.
        server.writeStore(new JSONObject().put("cases", new JSONArray().put(new JSONObject().put("site", "roundrock").put("displayId", "1001")
                .put("topic", "Pothole").put("status", "In Progress").put("location", "221 E Main St, Round Rock"))));
    }

    @Test
    public void changedStatusesAreBoldCountedOpenedAndDeleted() throws Exception {
        MainGORequest main = startAt(ROUND_ROCK);
        assertEquals(1, issues.statusChangedCount());
        // The badge sits in the top pager and is visible while a changed status is counted.
        Badge badge = find((ViewGroup) main.findViewById(R.id.horizontalTop), Badge.class);
        assertEquals(View.VISIBLE, badge.getVisibility());

        // a later issue with a thumbnail, listed first
        java.nio.file.Files.write(new File(app().getFilesDir(), "thumb1002.jpg").toPath(), NewIssueTest.jpeg());
        // The thumbnail file is written into the files directory before the row that names it is
        // inserted.
        issues.insert("1002", "http://127.0.0.1:8765/sites/roundrock/case/1002", "roundrock", "Open", "Graffiti", "12/18/26", "", "thumb1002.jpg");

        ((View) badge.getParent()).performClick();
        // Clicking the badge's parent is the tap that opens the tracking list.
        Intent track = shadowOf(main).getNextStartedActivity();
        TrackIssues list = Robolectric.buildActivity(TrackIssues.class, track).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        // Row 0 is 1002, built fresh and given a drawable from its thumbnail. That same view is
        // then passed as the recycled view for row 1, so the next check proves recycling clears
        // the image left by 1002.
        View recycled = rows.getAdapter().getView(0, null, rows);
        assertNotNull(((ImageView) recycled.findViewById(R.id.icon)).getDrawable());
        // 1001 has no thumbnail: the row view it gets shows none
        View row = rows.getAdapter().getView(1, recycled, rows);
        assertNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        TextView status = row.findViewById(R.id.rowStatus);
        assertEquals("In Progress", status.getText().toString());
        // Bold marks the issue whose status differs from the one last seen.
        assertEquals(Typeface.DEFAULT_BOLD, status.getTypeface());

        shadowOf(rows).performItemClick(1);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewIssue.class.getName(), view.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/sites/roundrock/case/1001", view.getStringExtra("URL"));
        // Opening the issue from the list clears its changed flag, so the count drops from 1 to 0.
        assertEquals(0, issues.statusChangedCount());
        ViewIssue page = Robolectric.buildActivity(ViewIssue.class, view).setup().get();
        assertEquals("Pothole", page.getTitle().toString());
        // ViewIssue loads the URL extra it was given, the page of case 1001.
        assertEquals(view.getStringExtra("URL"), shadowOf((WebView) page.findViewById(R.id.webkit)).getLastLoadedUrl());

        // Context menu info for position 1, as a long press on that row would give it.
        AdapterView.AdapterContextMenuInfo longPressed = new AdapterView.AdapterContextMenuInfo(row, 1, rows.getAdapter().getItemId(1));
        // Item id Menu.FIRST + 1 is the delete choice. getMenuInfo is overridden so the handler
        // can find which row was pressed.
        RoboMenuItem delete = new RoboMenuItem(Menu.FIRST + 1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return longPressed;
            }
        };
        list.onContextItemSelected(delete);
        // Delete asks for confirmation. The positive button confirms it, leaving one of the two
        // rows.
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void customButtonPageCanStartANewIssueOfItsTopic() throws Exception {
        MainGORequest main = startAt(ROUND_ROCK);
        clickButton(main, "Pothole");
        // The custom page is started for a result, which is how it reports back that a new issue
        // was asked for.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<ViewIssue> controller = Robolectric.buildActivity(ViewIssue.class, open);
        // The calling activity is set before setup, as it would be for a page started for a
        // result.
        shadowOf(controller.get()).setCallingActivity(main.getComponentName());
        ViewIssue page = controller.setup().get();
        assertEquals("Pothole", page.getTitle().toString());
        assertEquals("http://127.0.0.1:8765/sites/roundrock/page/pothole", shadowOf((WebView) page.findViewById(R.id.webkit)).getLastLoadedUrl());

        Menu menu = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
        // The page's menu is filled after setup; the test waits until it holds its single item.
        waitFor(() -> menu.size() == 1);
        assertEquals("New Issue", menu.getItem(0).getTitle().toString());
        page.onOptionsItemSelected(menu.getItem(0));
        // Choosing New Issue sets the app's current topic to the page's topic.
        assertEquals("Pothole", app().getTopic());
        // The page's result code is handed back to the main screen by hand, and the main screen
        // then starts NewIssue.
        shadowOf(main).receiveResult(open, shadowOf(page).getResultCode(), null);
        assertEquals(NewIssue.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push message as the device hands it on; the user then taps its notification. */
    private Intent push(MyFirebaseMessagingService service, Bundle message) throws Exception {
        // Each push gets a message id built from its tag. For example, tag "status" gives
        // "mstatus", and a push with no tag gives "mnull".
        message.putString("google.message_id", "m" + message.getString("tag"));
        service.onMessageReceived(new RemoteMessage(message));
        // Notifications are keyed by request number followed by tag. A plain push has neither, so
        // it is found under "nullnull".
        return tap(message.getString("requestNum") + message.getString("tag"));
    }

    /** Taps the notification of that request number and push tag ("null" where a push has none). */
    private Intent tap(String key) throws Exception {
        // Looks the notification up by that key and the service's NOTIFICATION_ID; a missing one
        // fails here.
        Notification n = shadowOf(notifications()).getNotification(key, MyFirebaseMessagingService.NOTIFICATION_ID);
        assertNotNull(n);
        // Sending the content PendingIntent plays the user's tap, and the saved Intent is the
        // screen it opens.
        n.contentIntent.send();
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagesPostNotificationsThatOpenTheRightScreen() throws Exception {
        startAt(ROUND_ROCK);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        Bundle plain = new Bundle();
        // The gcm.n keys make this a notification-style message in Firebase's bundle format. With
        // no tag or request number, its tap opens the main screen.
        plain.putString("gcm.n.e", "1");
        plain.putString("gcm.n.body", "Main St closed on Sunday");
        Intent main = push(service, plain);
        assertEquals(MainGORequest.class.getName(), main.getComponent().getClassName());

        // a page and two status pushes, none tapped yet: each notification opens its own screen
        Bundle notify = new Bundle();
        notify.putString("tag", "notify");
        notify.putString("url", "http://127.0.0.1:8765/sites/roundrock/page/pothole");
        // A notify push carries a page URL, and tapping it opens ViewIssue on that URL.
        service.onMessageReceived(new RemoteMessage(notify));
        Bundle status = new Bundle();
        status.putString("tag", "status");
        status.putString("site", "roundrock");
        status.putString("requestNum", "1001");
        status.putString("status", "In Progress");
        service.onMessageReceived(new RemoteMessage(status));
        // Issue 1002 is inserted after the first status push but before its own push, so that push
        // finds a stored issue.
        issues.insert("1002", "http://127.0.0.1:8765/sites/roundrock/case/1002", "roundrock", "Open", "Graffiti", "12/18/26", "", "");
        // A copy of the status push, so only the request number and status differ.
        Bundle second = new Bundle(status);
        second.putString("requestNum", "1002");
        second.putString("status", "Closed");
        service.onMessageReceived(new RemoteMessage(second));
        // Each notification is fetched by its own key, proving that none of the three replaced
        // another.
        assertEquals("http://127.0.0.1:8765/sites/roundrock/case/1001", tap("1001status").getStringExtra("URL"));
        Intent stored = tap("1002status");
        assertEquals(ViewIssue.class.getName(), stored.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/sites/roundrock/case/1002", stored.getStringExtra("URL"));
        Intent page = tap("nullnotify");
        assertEquals(ViewIssue.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/sites/roundrock/page/pothole", page.getStringExtra("URL"));
        // Both 1001 and 1002 are now marked as changed.
        assertEquals(2, issues.statusChangedCount());
        Robolectric.buildActivity(ViewIssue.class, stored).setup();
        // Opening the page for 1002 clears only its own flag, leaving 1.
        assertEquals(1, issues.statusChangedCount());

        status.putString("requestNum", "7777");
        // A status push for a request number the device does not hold opens the tracking list
        // instead of an issue page.
        assertEquals(TrackIssues.class.getName(), push(service, status).getComponent().getClassName());
        waitFor(() -> true);
    }

    @Test
    public void newTokenIsStoredAndItsChangeReported() throws Exception {
        // The stored token is written before onCreate, so the app starts with token-1 as its
        // previous id.
        app().getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                .putString("registrationId", "token-1").putString("registrationVer", "4.8.0").commit();
        app().onCreate(); // the app starting with a token stored before
        // onNewToken stores token-2 at once. The change is reported to the server afterwards, and
        // once that is done the old id catches up to token-2.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        assertEquals("token-2", app().getRegistrationId());
        waitFor(() -> app().getOldRegistrationId().equals("token-2"));
        // The server records the change as an old and new pair.
        JSONObject change = server.readStore().getJSONArray("tokenChanges").getJSONObject(0);
        assertEquals("token-1", change.getString("old"));
        assertEquals("token-2", change.getString("new"));
    }

    @Test
    public void uncaughtExceptionIsReportedWithTheLog() throws Exception {
        // the device's own handler ends the process: the report must be on the server by then
        boolean[] reportedFirst = {false};
        // The default handler is saved so it can be restored. The test's own handler plays the
        // device's and records whether the report had already reached the server when it ran.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                reportedFirst[0] = server.readStore().toString().contains("boom in the background");
            } catch (Exception ex) {
                // Wrapped in AssertionError because the lambda cannot throw checked exceptions.
                throw new AssertionError(ex);
            }
        });
        app().onCreate(); // the app puts its handler in front of the device's
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in the background");
        });
        crashing.start();
        // join returns only after the crashing thread has run its uncaught-exception handlers and
        // ended.
        crashing.join();
        // Restored before any assertion, so a failure cannot leave the test's handler in place for
        // later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertTrue(reportedFirst[0]);
        JSONObject crash = server.readStore().getJSONArray("crashes").getJSONObject(0);
        assertTrue(crash.getString("stacktrace").startsWith("java.lang.IllegalStateException: boom in the background"));
        // The crash is sent together with the app's log, which holds the application's onCreate
        // entry.
        assertTrue(crash.getString("log").contains("In APP onCreate"));
    }

    @Test
    public void videoRecorderRecordsIntoTheAppsVideoFile() throws Exception {
        // Registers a QUALITY_LOW profile for camera 0 and a back-facing camera 0 for the recorder
        // to find.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(30, 1, 2, 2, 300000, 15, 176, 144, 2, 12000, 8000, 1));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        File video = new File(app().getCacheDir(), "issue.mp4");
        // The recorder writes to the path set on the app, here a file in the cache directory.
        app().setVideoFileName(video.getPath());
        ActivityController<VideoRecorder> controller = Robolectric.buildActivity(VideoRecorder.class).setup();
        VideoRecorder recorder = controller.get();
        SurfaceView preview = (SurfaceView) ((FrameLayout) recorder.findViewById(R.id.camera_preview)).getChildAt(0);
        // The surface is announced by calling each registered callback by hand, which starts the
        // preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera is a private field, so it is read by reflection.
        Camera camera = ReflectionHelpers.getField(recorder, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        Button capture = recorder.findViewById(R.id.button_capture);
        capture.performClick();
        assertEquals("Stop", capture.getText().toString());
        // isRecording may be set after the click returns, so the test waits for it.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(recorder, "isRecording"));

        // leaving the screen while recording, then coming back: the camera is open again and shown
        controller.pause().resume();
        // Pausing stopped the recording, so the button reads Capture again.
        assertEquals("Capture", capture.getText().toString());
        Camera reopened = ReflectionHelpers.getField(recorder, "mCamera");
        // The first camera was released on pause, and resume opened a new one.
        assertTrue(shadowOf(camera).isReleased());
        // The new camera shows nothing until the surface is announced again.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(shadowOf(reopened).isPreviewing());
        capture.performClick();
        waitFor(() -> ReflectionHelpers.<Boolean>getField(recorder, "isRecording"));
        MediaRecorder media = ReflectionHelpers.getField(recorder, "mMediaRecorder");
        // The recorder uses the reopened camera and writes to the app's video file.
        assertEquals(reopened, shadowOf(media).getCamera());
        assertEquals(video.getPath(), shadowOf(media).getOutputPath());
        capture.performClick();
        assertEquals("Capture", capture.getText().toString());
        // The third click stops the recording and releases the recorder.
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, shadowOf(media).getState());
    }
}
