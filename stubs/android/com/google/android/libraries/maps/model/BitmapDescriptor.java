// Stand-in for the Google Maps SDK for Android (com.google.android.libraries.maps), which no
// package registry serves. It is a renderer: nothing is drawn here. It keeps only what the app
// sets and reads.
package com.google.android.libraries.maps.model;

/** A marker image, here only its hue. */
public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
