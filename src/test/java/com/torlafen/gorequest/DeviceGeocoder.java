/*
 * A Robolectric shadow replacing Geocoder's name lookup for tests. It answers from a static list
 * that tests fill, and its resetter empties that list between tests so entries do not leak from
 * one test to the next.
 */
package com.torlafen.gorequest;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/** The device's geocoder: answers the addresses a test puts in. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * Shared by every Geocoder instance; tests add addresses before the code under test looks them
     * up.
     */
    static final List<Address> known = new ArrayList<Address>();

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        for (Address a : known) {
            // A known address matches when the query begins with its first line, so "1400 E Palm
            // Valley Blvd, TX" finds "1400 E Palm Valley Blvd"; every match is returned, in the
            // order it was added.
            if (locationName.startsWith(a.getAddressLine(0))) {
                found.add(a);
            }
        }
        return found;
    }

    /**
     * Robolectric calls this after each test.
     */
    @Resetter
    public static void reset() {
        known.clear();
    }
}
