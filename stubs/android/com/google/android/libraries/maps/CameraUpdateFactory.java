// Stand-in for the Google Maps SDK for Android (com.google.android.libraries.maps), which no
// package registry serves. It is a renderer: nothing is drawn here. It keeps only what the app
// sets and reads.
package com.google.android.libraries.maps;

import com.google.android.libraries.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng);
    }
}
