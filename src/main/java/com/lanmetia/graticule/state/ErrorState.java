package com.lanmetia.graticule.state;

import com.lanmetia.graticule.pojo.beacon.Beacon;

/** Shared by the screen's threads, the service and the tasks. */
public final class ErrorState {
    public static volatile boolean tracking;
    public static volatile boolean stopRequested;
    public static volatile Beacon beacon;
    public static volatile long lastBeaconTime;
    public static volatile String statusText;
    public static volatile String errorDetail;
}
