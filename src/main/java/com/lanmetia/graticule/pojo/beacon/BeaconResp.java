/*
 * Tracker reply to a beacon post; a null reply or ok false counts as refused.
 */
package com.lanmetia.graticule.pojo.beacon;

public class BeaconResp {
    public boolean ok;
}
