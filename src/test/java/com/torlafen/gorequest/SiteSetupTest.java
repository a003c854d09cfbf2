package com.torlafen.gorequest;

import static com.torlafen.gorequest.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SiteSetupTest {
    @Before
    public void setUp() throws Exception {
        server();
        deviceReady();
    }

    @Test
    public void gpsFixInTheUsLoadsTheSiteAndBuildsTheButtonGrid() throws Exception {
        ActivityController<MainGORequest> main = Robolectric.buildActivity(MainGORequest.class).setup();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(progress).getMessage().toString().contains("Waiting for GPS"));

        fix(ROUND_ROCK);
        waitFor(() -> app().getCityName().equals("City of Round Rock"));
        assertTrue(!progress.isShowing());
        View pager = main.get().findViewById(R.id.horizontalTop);
        assertTrue(texts(pager).containsAll(java.util.Arrays.asList("New Issue", "Track Issues", "Pothole", "City of Round Rock\nReport it, we fix it")));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.pageIndicator).getVisibility());
    }
}
