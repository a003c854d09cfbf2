// Stand-in for the Google Maps SDK for Android (com.google.android.libraries.maps), which no
// package registry serves. It is a renderer: nothing is drawn here. It keeps only what the app
// sets and reads.
package com.google.android.libraries.maps;

import com.google.android.libraries.maps.model.CameraPosition;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.android.libraries.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera target, the markers and polygons added, and the listeners set. The host (a
 * person's gestures, here the tests) calls the listeners.
 */
public class GoogleMap {
    private LatLng target = new LatLng(0, 0);
    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<PolygonOptions> polygons = new ArrayList<PolygonOptions>();
    public OnCameraIdleListener onCameraIdleListener;
    public OnCameraMoveStartedListener onCameraMoveStartedListener;
    public OnMarkerClickListener onMarkerClickListener;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
    }

    public void animateCamera(CameraUpdate update) {
        target = update.target;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
    }

    public void clear() {
        markers.clear();
        polygons.clear();
    }
}
