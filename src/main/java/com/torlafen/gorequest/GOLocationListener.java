/*
 * Callbacks for location events: a new Location, city or address changes, site picking, site
 * errors, site changes and lookups.
 */
package com.torlafen.gorequest;

import android.location.Address;
import android.location.Location;

public interface GOLocationListener {
    void onLocationChanged(Location loc);
    void onCityChanged(Address address);
    void onAddressChanged(Address address);
    void onSiteSelectPickSite();
    void onSiteSelectError(String title, String msg, boolean fatal);
    void onSiteChanged(boolean newSite);
    void onAddressLookup(Location loc);
}
