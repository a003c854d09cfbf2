package com.torlafen.gorequest;

import static com.torlafen.gorequest.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does against a stand-in server already running, gives the GPS fix
 * named by -Dfix=lat,lng and prints what the main screen then shows. Not part of the test run:
 * mvn -q test -Dtest=StartOnHost -Dfix=30.5083,-97.6789
 */
@RunWith(RobolectricTestRunner.class)
public class StartOnHost {
    @Test
    public void start() throws Exception {
        String[] fix = System.getProperty("fix", "30.5083,-97.6789").split(",");
        deviceReady();
        MainGORequest main = Robolectric.buildActivity(MainGORequest.class).setup().get();
        fix(new double[] {Double.parseDouble(fix[0]), Double.parseDouble(fix[1])});
        waitFor(() -> app().getDidSite() || !dialogText().isEmpty());
        Thread.sleep(500);
        waitFor(() -> true);
        System.out.println("Title: " + main.getTitle() + " (" + app().getCityName() + ")");
        for (String text : texts(main.findViewById(R.id.horizontalTop))) {
            System.out.println("Shown: " + text.replace("\n", " / "));
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            System.out.println("Opened: " + next.getComponent().getShortClassName());
            for (GOSite site : app().getAllSites()) {
                System.out.println("Site to pick: " + site.name);
            }
        }
        System.out.println("Dialog: " + dialogText());
    }
}
