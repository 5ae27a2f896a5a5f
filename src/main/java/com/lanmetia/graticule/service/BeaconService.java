/*
 * While running, the service gets every fix from the provider chosen in preferences, turns each
 * one into a Beacon carrying the installation id, and posts it as JSON through HttpJsonClient on a
 * background thread. Each step writes its outcome into the ErrorState statics, which the screen
 * reads from other threads. Start and stop are announced by the local broadcast
 * toggle_from_service with action start or stop. onCreate must run before onDestroy, because it
 * creates locationManager.
 */
package com.lanmetia.graticule.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanmetia.graticule.pojo.beacon.Beacon;
import com.lanmetia.graticule.pojo.beacon.BeaconResp;
import com.lanmetia.graticule.state.ErrorState;
import com.lanmetia.graticule.util.AppUtils;
import com.lanmetia.graticule.util.InstallationId;

import java.io.IOException;

/** Posts each location fix to the tracker as a beacon; the outcome goes to ErrorState. */
public class BeaconService extends Service implements LocationListener {

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // tracking stays true until onDestroy; a disabled provider only sets stopRequested.
        ErrorState.tracking = true;
        ErrorState.statusText = "waiting for location";
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A minimum of 0 ms and 0 m delivers every fix. The callbacks arrive on the looper of the
        // thread that calls this, which is the main thread here.
        locationManager.requestLocationUpdates(AppUtils.getProvider(this), 0L, 0f, this);
        sendToggle("start");
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        ErrorState.tracking = false;
        sendToggle("stop");
        super.onDestroy();
    }

    private void sendToggle(String action) {
        Intent intent = new Intent("toggle_from_service");
        intent.putExtra("action", action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onLocationChanged(Location location) {
        final Beacon beacon = new Beacon();
        beacon.uuid = InstallationId.getInstallationId(this, false);
        beacon.lat = location.getLatitude();
        beacon.lon = location.getLongitude();
        beacon.alt = location.getAltitude();
        beacon.acc = location.getAccuracy();
        beacon.spd = location.getSpeed();
        beacon.prov = location.getProvider();
        // The fix is stored before the connectivity check, so the latest position shows even when
        // nothing is sent.
        ErrorState.beacon = beacon;

        if (!AppUtils.canSendBeacons(this)) {
            ErrorState.statusText = "no data connection available";
            return;
        }
        // AsyncTask.execute uses the serial executor, so posts run one at a time in the order the
        // fixes came, and off the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                sendBeacon(beacon);
            }
        });
    }

    private void sendBeacon(Beacon beacon) {
        try {
            // A new client for each post means a tracker.url set later still applies; each timeout
            // is 10 seconds.
            HttpJsonClient httpClient = new HttpJsonClient("https://tracker.example/g/api/v1/beacon", 10L, 10L, 10L);
            BeaconResp resp = new Gson().fromJson(httpClient.post(new Gson().toJson(beacon)), BeaconResp.class);
            // Gson gives null for an empty body, so an empty reply and ok false both end in the
            // failure branch.
            if (null == resp || !resp.ok) {
                throw new IOException("beacon refused");
            }
            ErrorState.lastBeaconTime = System.currentTimeMillis();
            ErrorState.statusText = "beacon sent";
        } catch (IOException | JsonParseException e) {
            // lastBeaconTime is left alone here, so it keeps the time of the last success.
            ErrorState.errorDetail = e.getMessage();
            ErrorState.statusText = "failed to send beacon";
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only a flag: location updates keep arriving until the service is destroyed.
        ErrorState.stopRequested = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
