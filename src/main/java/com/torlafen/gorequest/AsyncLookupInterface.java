/*
 * Receives a geocode result: an Address, or null when the lookup fails.
 */
package com.torlafen.gorequest;

import android.location.Address;

interface AsyncLookupInterface {
    public void updateAddress(Address adr);
}
