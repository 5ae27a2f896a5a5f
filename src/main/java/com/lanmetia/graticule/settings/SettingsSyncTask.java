/*
 * Uploads the installation id, display units and zoom level to the settings endpoint as JSON and
 * records success in preferences. doInBackground runs the request off the UI thread, and
 * onPostExecute sets "settings_sent" to true only when the server answered ok, so later non-forced
 * runs skip the upload while force sends anyway. Failures are reported through
 * ErrorState.statusText and ErrorState.errorDetail rather than thrown.
 */
package com.lanmetia.graticule.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanmetia.graticule.pojo.settings.SettingsReq;
import com.lanmetia.graticule.pojo.settings.SettingsResp;
import com.lanmetia.graticule.service.HttpJsonClient;
import com.lanmetia.graticule.state.ErrorState;
import com.lanmetia.graticule.util.AppUtils;
import com.lanmetia.graticule.util.InstallationId;

import java.io.IOException;

public final class SettingsSyncTask extends AsyncTask<Object, Object, Boolean> {

    private final Context context;
    private final boolean force;

    public SettingsSyncTask(final Context context, final boolean force) {
        this.context = context;
        this.force = force;
    }

    @Override
    protected Boolean doInBackground(final Object... objects) {
        AppUtils.init();
        return sendSettings(context);
    }

    @Override
    protected void onPostExecute(final Boolean sent) {
        AppUtils.init();

        // A false result leaves settings_sent unchanged, so the next non-forced run tries again.
        if (sent) {
            SharedPreferences.Editor editor = AppUtils.getPreferences(context).edit();
            editor.putBoolean("settings_sent", true);
            editor.commit();
        }
    }

    /**
     * Returns true only when a request was made and the reply parsed to a SettingsResp with ok
     * set; skipped, refused and failed cases all fall through to false.
     */
    private boolean sendSettings(final Context context) {
        boolean sent = AppUtils.getPreferences(context).getBoolean("settings_sent", false);

        try {
            // send settings at first launch
            if (force || !sent) {
                // When AppUtils.canSendBeacons is false, no request is made and the status reports
                // no data connection.
                if (AppUtils.canSendBeacons(context)) {
                    HttpJsonClient httpClient = new HttpJsonClient("https://tracker.example/g/api/v1/settings",
                            10L,
                            10L,
                            10L);

                    SettingsReq req = new SettingsReq();
                    req.uuid = InstallationId.getInstallationId(context, false);
                    req.altitude = AppUtils.getAltitudeUnit(context);
                    req.accuracy = AppUtils.getAccuracyUnit(context);
                    req.speed = AppUtils.getSpeedUnit(context);
                    req.zoom = AppUtils.getZoomLevel(context);

                    final String reqJson = new Gson().toJson(req);


                    String respJson = httpClient.post(reqJson);

                    // Gson returns null for an empty reply, which the null check below turns into
                    // false.
                    SettingsResp resp = new Gson().fromJson(respJson, SettingsResp.class);

                    return null != resp && resp.ok;
                } else {
                    ErrorState.statusText = "no data connection available";
                }
            }
        } catch (IOException | JsonParseException e) {
            // A failed request or an unreadable reply is reported through ErrorState and counts as
            // not sent.
            ErrorState.errorDetail = e.getMessage();
            ErrorState.statusText = "failed to send settings";
        }

        return false;
    }
}
