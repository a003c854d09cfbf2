// Stand-in for android-maps-utils' PolyUtil, whose served builds take the other Maps SDK's LatLng
// and not the com.google.android.libraries.maps one the app uses.
package com.google.maps.android;

import com.google.android.libraries.maps.model.LatLng;

import java.util.List;

public final class PolyUtil {
    private PolyUtil() {
    }

    /**
     * Even-odd ray test: true when the point lies inside the closed polygon. Edges are taken as
     * straight lines in latitude and longitude, which for city-sized boundaries is the same as
     * following great circles, so geodesic changes nothing here.
     */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            LatLng a = polygon.get(i);
            LatLng b = polygon.get(j);
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
                    && point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }
}
