/*
 * Drives start-up and site choice under Robolectric against the SiteServer: a GPS fix leads to a
 * site, whose reply fills the app's city name, buttons and topics, and the main screen builds its
 * button pages from them. Other tests cover a refused permission or disabled GPS, a fix outside
 * the US, a site that cannot be served, a reply with neither a site nor a site list, picking among
 * several sites in PickSite, entering an access key, and the Information screen. Results that
 * arrive later are polled with waitFor before they are checked.
 */
package com.torlafen.gorequest;

import static com.torlafen.gorequest.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubserver.SiteServer;

/** Start and site by GPS, several sites, the access key, the Information screen. */
@RunWith(RobolectricTestRunner.class)
public class SiteSetupTest {
    /**
     * Server handle for the current test; crashes() reads the reports posted to its store.
     */
    private SiteServer server;

    /**
     * Runs before every test: the server handle is taken first, then deviceReady() prepares the
     * device the activities start on.
     */
    @Before
    public void setUp() throws Exception {
        server = server();
        deviceReady();
    }

    /**
     * Takes the next activity the given one started, checks that it is PickSite, and builds
     * PickSite from that same Intent so its extras reach the new screen. getNextStartedActivity
     * also removes that Intent, so a later call sees the activity started after it.
     */
    private PickSite openPickSite(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(PickSite.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PickSite.class, intent).setup().get();
    }

    /**
     * A fix at ROUND_ROCK, while the progress dialog waits for GPS, must load exactly one site,
     * fill the button grid, and come back from saved data on a second start.
     */
    @Test
    public void gpsFixInTheUsLoadsTheSiteAndBuildsTheButtonGrid() throws Exception {
        ActivityController<MainGORequest> main = Robolectric.buildActivity(MainGORequest.class).setup();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog appears during setup(), before any fix, so it is the latest dialog
        // at this point.
        assertTrue(shadowOf(progress).getMessage().toString().contains("Waiting for GPS"));

        app().addLocationNotification(main.get()); // one listener per class: a second one is dropped
        fix(ROUND_ROCK);
        waitFor(() -> app().getCityName().equals("City of Round Rock"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences. For example, one occurrence gives two pieces, and 2 - 1 = 1. That
        // proves the extra addLocationNotification call did not add a second listener.
        assertEquals(1, app().getLogStr().split("calling onSiteChanged for MainGORequest", -1).length - 1);
        assertEquals("http://127.0.0.1:8765/icons/new.png", app().getButtons().getJSONObject(0).getString("icon"));
        // Loading the site must dismiss the GPS progress dialog.
        assertFalse(progress.isShowing());
        assertEquals("Welcome to City of Round Rock", dialogText());
        View pager = main.get().findViewById(R.id.horizontalTop);
        // A logo title and its tagline come back as one text joined by a newline.
        assertTrue(texts(pager).containsAll(Arrays.asList("New Issue", "Track Issues", "Pothole", "City of Round Rock\nReport it, we fix it")));
        // three buttons below the logo do not fit one page of the default screen
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.pageIndicator).getVisibility());

        // a second start reads what saveData stored
        main.pause().stop().destroy();
        // A new GORequestApp plays a second start of the process. Application.attach is not
        // public, so it is called by reflection, giving the new app the same base context and so
        // the same stored preferences.
        GORequestApp second = new GORequestApp();
        ReflectionHelpers.callInstanceMethod(android.app.Application.class, second, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, app().getBaseContext()));
        second.onCreate();
        assertEquals("City of Round Rock", second.getCityName());
        assertEquals(app().getBaseURL(), second.getBaseURL());
        assertEquals(app().getTopicHash(), second.getTopicHash());
        // The same three buttons as before: New Issue, Track Issues and Pothole.
        assertEquals(3, second.getButtons().length());
        assertTrue(second.getAllTopics().has("Pothole"));
    }

    @Test
    public void withoutLocationPermissionOrGpsTheAppExplainsAndCloses() throws Exception {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainGORequest main = Robolectric.buildActivity(MainGORequest.class).setup().get();
        // Without the permission, the activity must ask for exactly fine location.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // The denial is delivered by calling the result callback directly, with request code 1.
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(dialogText().startsWith("Location Permission Required: This application requires access to your location"));

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission now granted, only the disabled GPS provider is left to stop the
        // second start.
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(MainGORequest.class).setup();
        // Index size - 2 is the dialog shown just before the last one. With shown dialogs [...,
        // gps, progress], it picks gps.
        Dialog gps = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2); // the progress dialog follows it
        assertEquals("This product requires the use of the GPS.  You must enable the GPS.", ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aFixOutsideTheUsEndsTheApp() throws Exception {
        MainGORequest main = startAt(TORONTO);
        assertEquals("Unable to Run Application: This product is only for use in the United States.", dialogText());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // Finishing may follow the click later, so the test polls isFinishing instead of checking
        // it once.
        waitFor(main::isFinishing);
    }

    @Test
    public void aSiteThatCannotBeServedShowsItsMessage() throws Exception {
        startAt(SPRINGFIELD);
        assertEquals("City is Not Available: Springfield does not take requests through this app yet.", dialogText());
    }

    @Test
    public void aReplyWithNoSiteAndNoListIsReported() throws Exception {
        Robolectric.buildActivity(MainGORequest.class).setup();
        // An empty object is the reply shape with neither a site count nor a site list.
        app().restResponse(new JSONObject());
        assertEquals("Unable to Run Application: Network must be enabled to use this product", dialogText());
        // The crash report reaches the server after the dialog, so the test waits until the store
        // holds exactly one.
        waitFor(() -> crashes().length() == 1);
        // The stacktrace field carries the app's own description of the bad reply, not a Java
        // trace.
        assertEquals("restResponse, no count and no sites", crashes().getJSONObject(0).getString("stacktrace"));
    }

    /**
     * Reads the server store anew on each call, so waitFor sees reports as they land. getJSONArray
     * throws if the store has no crashes key.
     */
    private JSONArray crashes() throws Exception {
        return server.readStore().getJSONArray("crashes");
    }

    @Test
    public void movingToACityWithSeveralSitesOpensTheListToPickFrom() throws Exception {
        MainGORequest main = startAt(ROUND_ROCK);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is filled after setup, so the test waits for the site item before
        // checking it.
        waitFor(() -> menu.findItem(R.id.SITE_ID) != null);
        // With a single known site, the site-list item stays hidden.
        assertFalse(menu.findItem(R.id.SITE_ID).isVisible());

        // Moving to AUSTIN, a place with several sites, makes the app open PickSite by itself.
        fix(AUSTIN);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        PickSite pick = openPickSite(main);
        ListView list = pick.getListView();
        // the sites of the new place beside the one known
        assertEquals(Arrays.asList("City of Austin", "City of Round Rock", "Travis County"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1), list.getAdapter().getItem(2)));
        // Position 2 is Travis County, and picking it closes the picker.
        shadowOf(list).performItemClick(2);
        assertTrue(pick.isFinishing());
        // the menu offers the site list once more than one site is known
        waitFor(() -> app().getCityName().equals("Travis County") && menu.findItem(R.id.SITE_ID).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.SITE_ID));
        assertEquals(2, openPickSite(main).getListView().getAdapter().getCount());
    }

    @Test
    public void noSitesShowsTheNoSitesText() {
        // Built with no Intent and no known sites, PickSite shows its empty text. The list is
        // INVISIBLE, which keeps its layout space, rather than GONE.
        PickSite pick = Robolectric.buildActivity(PickSite.class).setup().get();
        assertEquals(View.VISIBLE, pick.findViewById(R.id.sitenone).getVisibility());
        assertEquals(View.INVISIBLE, pick.getListView().getVisibility());
    }

    /**
     * Fills the key field of the latest dialog and presses OK. It must run right after the taps
     * that open the key dialog, so that no other dialog has become the latest.
     */
    private void enterKey(String key) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.keyfield)).setText(key);
        dialog.findViewById(R.id.okButton).performClick();
    }

    @Test
    public void accessKeyFromPickSiteBringsItsSite() throws Exception {
        PickSite pick = openPickSite(startAt(AUSTIN));
        // Three taps on the PickSite label open the key dialog.
        taps(pick.findViewById(R.id.label), 3);
        enterKey("demo-key");
        waitFor(() -> app().getCityName().equals("Demo Town"));
        // The app keeps the entered key as its access key.
        assertEquals("demo-key", app().getAccessKey());
    }

    @Test
    public void accessKeyFromTheMainLogo() throws Exception {
        MainGORequest main = startAt(ROUND_ROCK);
        taps(find(main.allPages.get(0), NetworkImageView.class), 3); // the logo tops the first page
        enterKey("demo-key");
        waitFor(() -> app().getCityName().equals("Demo Town"));
    }

    @Test
    public void informationShowsTheSitePageAndSendsTheLog() throws Exception {
        MainGORequest main = startAt(ROUND_ROCK);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        waitFor(() -> menu.findItem(R.id.INFORMATION_ID) != null);
        main.onOptionsItemSelected(menu.findItem(R.id.INFORMATION_ID));
        // The Information screen is built from the Intent the menu item started, so the title and
        // page travel as they do in the app.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Information info = Robolectric.buildActivity(Information.class, intent).setup().get();
        assertEquals("City of Round Rock", info.getTitle().toString());
        WebView web = info.findViewById(R.id.webkit);
        // the page as the site sent it, with its '#' colour, not read as percent-encoded data
        assertEquals(app().getSiteInformation(), shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The version text is read from the app, with a "Version: " prefix.
        assertEquals("Version: 4.8.0.0", ((TextView) info.findViewById(R.id.ver)).getText().toString());

        // Two taps on the footer send the debug log. The toast confirms at once, while the report
        // reaches the server later, hence the waitFor.
        taps(info.findViewById(R.id.footer), 2);
        assertEquals("Debug Information sent", ShadowToast.getTextOfLatestToast());
        waitFor(() -> crashes().length() == 1);
        // The report carries the session log, which includes the main activity's onCreate entry.
        assertTrue(crashes().getJSONObject(0).getString("log").contains("Main: onCreate"));
    }
}
