// Stand-in for the Google Maps SDK for Android (com.google.android.libraries.maps), which no
// package registry serves. It is a renderer: nothing is drawn here. It keeps only what the app
// sets and reads.
package com.google.android.libraries.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An outline with holes, and the colours and width it would be drawn with. */
public final class PolygonOptions {
    public final List<LatLng> points = new ArrayList<LatLng>();
    public final List<List<LatLng>> holes = new ArrayList<List<LatLng>>();
    public int fillColor;
    public int strokeColor;
    public float strokeWidth;

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<LatLng>();
        for (LatLng point : points) {
            hole.add(point);
        }
        holes.add(hole);
        return this;
    }
}
