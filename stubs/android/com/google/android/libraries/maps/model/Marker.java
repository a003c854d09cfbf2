// Stand-in for the Google Maps SDK for Android (com.google.android.libraries.maps), which no
// package registry serves. It is a renderer: nothing is drawn here. It keeps only what the app
// sets and reads.
package com.google.android.libraries.maps.model;

/** A marker on the map; its info window shows the title and snippet. */
public final class Marker {
    public final LatLng position;
    public final String title;
    public final String snippet;
    public boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
