/*
 * Receives the Address that AsyncReverseLookup builds once a lookup succeeds.
 */
package com.torlafen.gorequest;

import android.location.Address;

public interface AsyncReverseLookupInterface {
    void updateLocation(Address ret);
}
