/*
 * Drives the main tracking screen: a start/stop toggle, live readouts of the latest beacon, and a
 * share action carrying the tracking link. Starting and stopping always go through startTracking
 * and stopTracking, whether triggered by the toggle, by the "toggle_from_service" local broadcast,
 * by the poller or by onResume restoring the state held in the static ErrorState. When not yet
 * tracking, startTracking requests fine-location permission through Dexter, and a() starts
 * BeaconService once the location provider is enabled. A StatusPoller thread copies ErrorState
 * into the views once a second on the UI thread while the screen is visible, and share text and
 * settings uploads run on AsyncTasks.
 */
package com.lanmetia.graticule.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanmetia.graticule.R;
import com.lanmetia.graticule.pojo.beacon.Beacon;
import com.lanmetia.graticule.service.BeaconService;
import com.lanmetia.graticule.settings.SettingsSyncTask;
import com.lanmetia.graticule.state.ErrorState;
import com.lanmetia.graticule.util.AppUtils;
import com.lanmetia.graticule.util.InstallationId;
import com.lanmetia.graticule.util.ShareText;
import com.lanmetia.graticule.view.PropertyView;
import com.karumi.dexter.DexterActivity;
import com.karumi.dexter.e;
import com.karumi.dexter.f;
import com.karumi.dexter.g;
import com.karumi.dexter.h;
import com.karumi.dexter.j;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

public class ControlActivity extends AppCompatActivity implements com.karumi.dexter.a.b.a_2 {

    private ToggleButton toggleButton;

    private PropertyView latitudeView;
    private PropertyView longitudeView;
    private PropertyView altitudeView;
    private PropertyView accuracyView;
    private PropertyView speedView;
    private PropertyView providerView;
    private PropertyView lastBeaconView;
    private PropertyView statusView;

    /**
     * Registered in onResume and unregistered in onPause, so these broadcasts only reach the
     * screen while it is in the foreground. The "action" extra is compared case-insensitively, and
     * values other than start or stop are ignored.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            AppUtils.init();

            String action = intent.getStringExtra("action");
            if (action.equalsIgnoreCase("start")) {
                startTracking();
            } else if (action.equalsIgnoreCase("stop")) {
                stopTracking();
            }
        }
    };

    /**
     * Null whenever no poller has been started or it was stopped; startStatusPoller and
     * stopStatusPoller check it to keep a single thread.
     */
    private StatusPoller statusPoller;

    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists.
     */
    ShareActionProvider shareActionProvider;

    /**
     * Does nothing while the menu has not been created; onCreateOptionsMenu calls refreshShareLink
     * once the provider exists, so the text is rebuilt then.
     */
    private synchronized void updateShareIntent(String shareText) {
        if (null != shareActionProvider) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * With force false the task only contacts the server while no upload has succeeded yet; force
     * true sends regardless (see SettingsSyncTask.sendSettings).
     */
    private void sendSettings(boolean force) {
        SettingsSyncTask settingsSyncTask = new SettingsSyncTask(getApplicationContext(), force);
        settingsSyncTask.execute();
    }

    /**
     * Builds the share text off the UI thread and installs it on the share action in
     * onPostExecute; reset is passed to ShareText.getShareText and also decides whether a toast
     * reports the outcome.
     */
    private final class ShareLinkTask extends AsyncTask<Object, Object, String> {
        private boolean reset;

        public ShareLinkTask(boolean reset) {
            this.reset = reset;
        }

        @Override
        protected String doInBackground(final Object... objects) {
            AppUtils.init();
            return ShareText.getShareText(getApplicationContext(), reset);
        }

        @Override
        protected void onPostExecute(final String shareText) {
            updateShareIntent(shareText);

            if (reset) {
                int toastString;
                // The reset flow removes pref_share_short_url before starting this task, so it
                // reads true here only if it was written again in the meantime; true selects the
                // success toast, false the failsafe one.
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_share_short_url", false)) {
                    toastString = R.string.resetTrackingLinkToastSuccess;
                } else {
                    toastString = R.string.resetTrackingLinkToastFailsafe;
                }
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(toastString), Toast.LENGTH_LONG).show();
            }
        }
    }

    void refreshShareLink(boolean reset) {
        ShareLinkTask shareLinkTask = new ShareLinkTask(reset);
        shareLinkTask.execute();
    }

    /**
     * Runs until interrupted, waking every 1000 ms. Views are touched only inside runOnUiThread
     * because this is a plain background thread.
     */
    private final class StatusPoller extends Thread {

        @Override
        public void run() {
            AppUtils.init();

            while (true) {
                AppUtils.init();

                // No refresh while not tracking, so the views keep their last values.
                if (ErrorState.tracking) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateStatus();

                            Beacon b = ErrorState.beacon;
                            if (b != null) {
                                latitudeView.setValue(AppUtils.coordinateFormat.format(b.lat));
                                longitudeView.setValue(AppUtils.coordinateFormat.format(b.lon));
                                altitudeView.setValue(AppUtils.formatAltitude(b.alt, getApplicationContext()));
                                accuracyView.setValue(AppUtils.formatAccuracy(b.acc, getApplicationContext()));
                                speedView.setValue(AppUtils.formatSpeed(b.spd, getApplicationContext()));
                                providerView.setValue(b.prov);

                                // A lastBeaconTime of zero or less is skipped, leaving the field
                                // unchanged.
                                if (ErrorState.lastBeaconTime > 0) {
                                    lastBeaconView.setValue(AppUtils.formatTimeAgo(ErrorState.lastBeaconTime));
                                }
                            }
                        }
                    });
                }

                // The flag is cleared right after posting, so one stop request leads to one
                // stopTracking call; the posted runnable runs later on the UI thread.
                if (ErrorState.stopRequested) {
                    AppUtils.init();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopTracking();
                        }
                    });

                    ErrorState.stopRequested = false;
                }

                // The interrupt from stopStatusPoller ends the loop here: if the thread is
                // sleeping, sleep throws at once; if it is mid-pass, the pending interrupt makes
                // the next sleep throw.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Repeated calls from startTracking and a() reuse the thread that is already running.
     */
    private void startStatusPoller() {
        AppUtils.init();

        if (null == statusPoller) {
            statusPoller = new StatusPoller();
            statusPoller.start();
        }
    }

    private void stopStatusPoller() {
        AppUtils.init();

        // Clearing the field lets the next startStatusPoller create a fresh thread, since an
        // interrupted Thread cannot be started again.
        if (null != statusPoller && statusPoller.isAlive()) {
            statusPoller.interrupt();
            statusPoller = null;

            // Once polling stops, the relative time-ago text would no longer update, so it is
            // replaced with an absolute date and time in the locale's format.
            if (ErrorState.lastBeaconTime > 0) {
                String lastBeaconDatetime = DateFormat.getDateTimeInstance().format(new Date(ErrorState.lastBeaconTime));
                lastBeaconView.setValue(lastBeaconDatetime);
            }
        }
    }

    /**
     * Also called from onResume when ErrorState.tracking is true; the permission request below is
     * then skipped and only the toggle, status and poller are restored.
     */
    private void startTracking() {
        AppUtils.init();

        toggleButton.setChecked(true);

        startStatusPoller();

        // Cleared before the poller's next pass so a leftover stop request does not immediately
        // undo this start.
        ErrorState.stopRequested = false;
        updateStatus();

        // Non-forced, so it reaches the server only until one upload has succeeded.
        sendSettings(false);

        // not tracking yet: request the location permission first
        if (!ErrorState.tracking) {
            // Mirrors Dexter's permission request: it throws IllegalStateException if another
            // request is still flagged, records fine location as the requested permission, passes
            // this activity to a new g, and launches DexterActivity.
            com.karumi.dexter.b.a();
            com.karumi.dexter.c dexter = com.karumi.dexter.b.a;
            e baseListener = new e();
            g activityListener = new g(this);
            Set<String> permissions = Collections.singleton(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (dexter.d.getAndSet(true)) {
                throw new IllegalStateException("Only one Dexter request at a time is allowed");
            }
            com.karumi.dexter.c.d(permissions);
            dexter.b.clear();
            dexter.b.addAll(permissions);
            h permissionStates = dexter.c;
            permissionStates.a.clear();
            permissionStates.b.clear();
            dexter.g = new f(activityListener, baseListener);
            Context dexterContext = dexter.a;
            Intent dexterIntent = new Intent(dexterContext, DexterActivity.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called on a context
            // that is not an activity.
            dexterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dexter.a.startActivity(dexterIntent);
        }
    }

    /**
     * The status message separates a missing fine-location permission from a normal stop.
     */
    private void stopTracking() {
        AppUtils.init();

        String statusText;
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            statusText = getString(R.string.no_location_permission);
        } else {
            statusText = getString(R.string.statusBeaconStopped);
        }

        ErrorState.statusText = statusText;
        updateStatus();

        toggleButton.setChecked(false);

        stopStatusPoller();

        // The service is stopped only when ErrorState reports tracking; otherwise only the UI is
        // reset.
        if (ErrorState.tracking) {
            Intent i = new Intent(getApplicationContext(), BeaconService.class);
            stopService(i);
        }
    }

    /**
     * ErrorState.statusText is also written by SettingsSyncTask, so the view shows whichever value
     * was written last.
     */
    private void updateStatus() {
        statusView.setValue(ErrorState.statusText);
    }

    /**
     * Checks that the provider returned by AppUtils.getProvider is enabled. If not, it shows the
     * location-disabled dialog and unchecks the toggle without starting anything; if so, it starts
     * BeaconService and the status poller.
     */
    @Override
    public void a() {
        AppUtils.init();

        String locationProvider = AppUtils.getProvider(getApplicationContext());

        if (!AppUtils.isProviderEnabled(locationProvider, getApplicationContext())) {
            AppUtils.createLocationDisabledDialog(locationProvider, this).show();
            toggleButton.setChecked(false);
        } else {
            Intent i = new Intent(getApplicationContext(), BeaconService.class);
            startService(i);

            startStatusPoller();
        }
    }

    /**
     * Explains why the location permission is needed. Cancel calls token.b(), and OK calls
     * token.a().
     */
    @Override
    public void a(final j token) {
        AppUtils.init();

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(R.string.grant_permission_dialog_title)
                .setMessage(R.string.grant_permission_dialog_message)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        token.b();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        token.a();
                    }
                });

        // AlertDialog.Builder.setOnDismissListener exists only from API 17, so older versions call
        // token only from the buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    token.b();
                }
            });
        }

        b.show();
    }

    /**
     * Leaves the UI unchanged, so the toggle keeps whatever state it has.
     */
    @Override
    public void b() {
        AppUtils.init();

        // do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The false argument applies the XML defaults only if they have never been applied, so
        // values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        setContentView(R.layout.control);

        toggleButton = findViewById(R.id.toggleStartStop);

        latitudeView = findViewById(R.id.latitude);
        longitudeView = findViewById(R.id.longitude);
        altitudeView = findViewById(R.id.altitude);
        accuracyView = findViewById(R.id.accuracy);
        speedView = findViewById(R.id.speed);
        providerView = findViewById(R.id.provider);

        lastBeaconView = findViewById(R.id.lastBeacon);
        statusView = findViewById(R.id.status);

        {
            // reattach this activity to a permission request that is still pending
            com.karumi.dexter.b.a();
            com.karumi.dexter.c dexter = com.karumi.dexter.b.a;
            e baseListener = new e();
            g activityListener = new g(this);
            // dexter.b holds the permissions added in startTracking; while it is non-empty, a new
            // f built around this instance replaces the one created by the earlier instance.
            if (!dexter.b.isEmpty()) {
                dexter.g = new f(activityListener, baseListener);
                if (!dexter.e.get()) {
                    dexter.a(dexter.f);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // reference statically created view in xml
        getMenuInflater().inflate(R.menu.control_activity_actions, menu);

        // locate MenuItem with ShareActionProvider
        MenuItem shareItem = menu.findItem(R.id.action_share);

        // hold a reference to the ShareActionProvider, so we can send the share intent
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

        // The first refresh happens here as well as in onResume because only from this point is
        // shareActionProvider set, and updateShareIntent drops the text while it is null.
        refreshShareLink(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_openMyTrackingLink: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.prompt_open_tracking_link)).setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The link is built at click time, so it reflects the installation
                                // id current then.
                                Uri uriUrl = Uri.parse(ShareText.buildTrackingLink(ControlActivity.this));
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                startActivity(launchBrowser);
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
            case R.id.action_resetTrackingLink: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.confirmResetTrackingLink)).setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Toast.makeText(ControlActivity.this, getString(R.string.resetTrackingLinkToast), Toast.LENGTH_SHORT).show();
                                // Called with true, where SettingsSyncTask passes false; the
                                // cached share text and short URL are then removed so they are
                                // rebuilt.
                                InstallationId.getInstallationId(ControlActivity.this, true);

                                SharedPreferences.Editor editor = AppUtils.getPreferences(ControlActivity.this).edit();
                                editor.remove("pref_share_text");
                                editor.remove("pref_share_short_url");
                                editor.commit();

                                // Clearing the share intent keeps the old link from being shared
                                // while the ShareLinkTask below rebuilds it.
                                shareActionProvider.setShareIntent(null);
                                refreshShareLink(true);
                                // Forced so settings are sent again even though settings_sent may
                                // already be true.
                                sendSettings(true);
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
            case R.id.action_settings: {
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stops the poller so no background thread updates the views while the screen is hidden;
     * onResume restarts it through startTracking.
     */
    @Override
    protected void onPause() {
        AppUtils.init();

        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);

        stopStatusPoller();
    }

    @Override
    protected void onResume() {
        AppUtils.init();

        super.onResume();
        // Only local broadcasts with this action reach actionReceiver; the start or stop choice
        // travels in the "action" extra.
        IntentFilter actionFilter = new IntentFilter("toggle_from_service");
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, actionFilter);

        // Brings the toggle, status and poller in line with the tracking state in ErrorState,
        // which may have changed while paused.
        if (ErrorState.tracking) {
            startTracking();
        } else {
            stopTracking();
        }

        refreshShareLink(false);
    }

    /**
     * Android flips the ToggleButton before calling this click handler, so isChecked() already
     * gives the requested state.
     */
    public void onToggleClicked(View buttonView) {
        if (toggleButton.isChecked()) {
            startTracking();
        } else {
            stopTracking();
        }
    }

}
