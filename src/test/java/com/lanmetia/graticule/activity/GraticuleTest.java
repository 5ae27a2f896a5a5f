/*
 * Robolectric tests that drive the main screen, BeaconService, settings sync, share text and unit
 * formatting against a TrackerServer started fresh for each test. The screen is opened through
 * open, which keeps the controller for the view helpers and for After. Work on background threads
 * is awaited with waitFor, which polls while running the main looper, so results posted back reach
 * the views.
 */
package com.lanmetia.graticule.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.Settings;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.karumi.dexter.DexterActivity;
import com.lanmetia.graticule.R;
import com.lanmetia.graticule.service.BeaconService;
import com.lanmetia.graticule.settings.SettingsSyncTask;
import com.lanmetia.graticule.state.ErrorState;
import com.lanmetia.graticule.util.AppUtils;
import com.lanmetia.graticule.util.InstallationId;
import com.lanmetia.graticule.util.ShareText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import tracker.TrackerServer;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraticuleTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);
    private TrackerServer tracker;
    private ActivityController<ControlActivity> screen;

    @Before
    public void startTracker() throws Exception {
        // The property must be set before any client is built, because HttpJsonClient reads it
        // only in its constructor.
        tracker = TrackerServer.start(0);
        System.setProperty("tracker.url", tracker.url());
        // ErrorState statics outlive a test in the same JVM; tests that wait on statusText clear
        // it themselves.
        ErrorState.tracking = false;
        ErrorState.lastBeaconTime = 0;
    }

    @After
    public void stop() {
        if (null != screen) {
            screen.pause();
        }
        tracker.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 100 times, 50 ms apart (about five seconds), running queued main-thread work
        // after each sleep; the final assert turns a timeout into a failure.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.call());
    }

    private ControlActivity open(Intent intent) {
        screen = Robolectric.buildActivity(ControlActivity.class, intent).setup();
        return screen.get();
    }

    private ToggleButton toggle() {
        return screen.get().findViewById(R.id.toggleStartStop);
    }

    private String row(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private MenuItem item(int id) {
        return ((Toolbar) screen.get().findViewById(R.id.action_bar)).getMenu().findItem(id);
    }

    private AlertDialog select(int id) {
        // Calls the handler directly and returns the newest dialog shown so far, which for an item
        // that opens no dialog is an older one or null.
        screen.get().onOptionsItemSelected(item(id));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private DexterActivity toggleOn() {
        // The toggle is expected to launch DexterActivity; setting it up runs its onCreate, and
        // tests feed results to the returned instance.
        toggle().performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
    }

    private void fix(double latitude) {
        // Each fix has altitude 10 m, accuracy 5 m and speed 2 m/s, so fixes differ only in
        // latitude; it reaches listeners registered with this LocationManager.
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setAltitude(10);
        location.setAccuracy(5);
        location.setSpeed(2);
        shadowOf(locations).simulateLocation(location);
    }

    private ServiceController<BeaconService> track() {
        // Granting fine location first lets the permission request succeed at once. Robolectric
        // only records the service start, so creating it here runs onCreate, which registers for
        // updates.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        open(null);
        toggleOn();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(BeaconService.class, intent).create();
    }

    private void sync(boolean force) throws Exception {
        // get blocks until the task's background work ends, and idling then runs what it queued on
        // the main looper.
        new SettingsSyncTask(app, force).execute().get();
        idle();
    }

    private android.content.SharedPreferences preferences() {
        return AppUtils.getPreferences(app);
    }

    private String id() {
        return InstallationId.getInstallationId(app, false);
    }

    @Test
    public void opensFromLauncherWithToggleRowsAndMenu() {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertFalse(toggle().isChecked());
        // With no permission yet, every row but status shows its bare label, because PropertyView
        // adds ": value" only on setValue.
        assertEquals("Latitude Longitude Altitude Accuracy Speed Provider Last beacon Status: no location permission",
                String.join(" ", row(R.id.latitude), row(R.id.longitude), row(R.id.altitude), row(R.id.accuracy),
                        row(R.id.speed), row(R.id.provider), row(R.id.lastBeacon), row(R.id.status)));
        for (int id : new int[] {R.id.action_share, R.id.action_openMyTrackingLink, R.id.action_resetTrackingLink, R.id.action_settings}) {
            assertNotNull(item(id));
        }
    }

    @Test
    public void startTrackingPostsEachFixAndShowsTheLatest() throws Exception {
        track();
        fix(52.1);
        fix(52.2);
        // The wait passes once the latitude row shows the second fix with six decimals and the
        // status reads beacon sent.
        waitFor(() -> row(R.id.latitude).equals("Latitude: 52.200000") && row(R.id.status).equals("Status: beacon sent"));
        assertEquals(52.2, tracker.beacons.get(id()).get("lat").getAsDouble(), 0);
        // With the default units: altitude 10 shows as 10.0 m, accuracy 5 as 5.0 m, speed 2 m/s ×
        // 3.6 = 7.2 km/h, and the provider is gps.
        assertEquals("Altitude: 10.0 m Accuracy: 5.0 m Speed: 7.2 km/h Provider: gps",
                String.join(" ", row(R.id.altitude), row(R.id.accuracy), row(R.id.speed), row(R.id.provider)));
        assertNotEquals("Last beacon", row(R.id.lastBeacon));
    }

    @Test
    public void failedBeaconThenStopShowsLastBeaconDate() throws Exception {
        track();
        fix(52.1);
        waitFor(() -> ErrorState.lastBeaconTime > 0);
        // An empty reply makes Gson return null, which BeaconService treats as refused, so
        // lastBeaconTime keeps the first success.
        tracker.reply = "";
        fix(52.2);
        waitFor(() -> "failed to send beacon".equals(ErrorState.statusText));
        // Clearing statusText stops the earlier failure from passing the next wait; with the
        // tracker stopped, the post fails inside OkHttp instead.
        ErrorState.statusText = null;
        tracker.stop();
        fix(52.2);
        waitFor(() -> "failed to send beacon".equals(ErrorState.statusText) && null != ErrorState.errorDetail);
        // Stopping is expected to show stopped, and the last beacon row shows the last success as
        // an absolute date and time.
        toggle().performClick();
        assertEquals("Status: stopped", row(R.id.status));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals("Last beacon: " + DateFormat.getDateTimeInstance().format(new Date(ErrorState.lastBeaconTime)), row(R.id.lastBeacon));
    }

    @Test
    public void serviceMovesToggle() throws Exception {
        ServiceController<BeaconService> service = track();
        // Turning the provider off is expected to clear the toggle, while BeaconService only sets
        // stopRequested and leaves tracking true.
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, false);
        waitFor(() -> !toggle().isChecked());
        // Because tracking is still true, the toggle is expected to be on again after resume.
        screen.pause().resume();
        assertTrue(toggle().isChecked());
        // onDestroy sets tracking false and broadcasts stop, so the toggle clears.
        service.destroy();
        waitFor(() -> !toggle().isChecked());
        assertFalse(ErrorState.tracking);
    }

    @Test
    public void rationaleReattachesCancelEndsOkRequestsDenialStartsNothing() {
        // A rationale makes the request show a dialog before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        open(null);
        DexterActivity dexter = toggleOn();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Recreating the screen is expected to show a new dialog for the same pending request.
        screen.recreate();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dexter.isFinishing());
        screen.pause().resume();
        dexter = toggleOn();
        // The positive button requests fine location only; the result code -1 is
        // PackageManager.PERMISSION_DENIED.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, shadowOf(dexter).getLastRequestedPermission().requestedPermissions);
        dexter.onRequestPermissionsResult(42, new String[] {ACCESS_FINE_LOCATION}, new int[] {-1});
        screen.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(toggle().isChecked());
        assertEquals("Status: no location permission", row(R.id.status));
    }

    @Test
    public void disabledProviderShowsDialogAndStartsNothing() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // With the provider already off, the toggle shows a dialog naming the provider and starts
        // no service; its positive button opens the location settings.
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, false);
        open(null);
        toggleOn();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The location provider gps is disabled.", shadowOf(dialog).getMessage());
        assertFalse(toggle().isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void shareIntentHoldsShortLink() throws Exception {
        ControlActivity activity = open(null);
        Intent[] shared = new Intent[1];
        // The field is replaced by a provider that records the intent, and pause then resume is
        // expected to set a fresh share intent.
        activity.shareActionProvider = new ShareActionProvider(activity) {
            @Override
            public void setShareIntent(Intent shareIntent) {
                shared[0] = shareIntent;
            }
        };
        screen.pause().resume();
        waitFor(() -> null != shared[0]);
        String text = shared[0].getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(Intent.ACTION_SEND, shared[0].getAction());
        // The text ends with the short link, and the part after the last /s/ is the tracker key,
        // which must map back to the long link.
        assertEquals(ShareText.buildTrackingLink(app), tracker.shortLinks.get(text.substring(text.lastIndexOf("/s/") + 3)));
    }

    @Test
    public void openMyTrackingLinkViewsIt() {
        open(null);
        click(select(R.id.action_openMyTrackingLink), AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ShareText.buildTrackingLink(app), view.getDataString());
    }

    @Test
    public void resetGivesNewIdAndLinkOrFailsafe() throws Exception {
        open(null);
        String oldId = id();
        // Reset is expected to create a new id, post settings under it and toast a short link.
        click(select(R.id.action_resetTrackingLink), AlertDialog.BUTTON_POSITIVE);
        assertNotEquals(oldId, id());
        waitFor(() -> tracker.settings.containsKey(id()) && "New tracking link ready to share".equals(ShadowToast.getTextOfLatestToast()));
        // With the tracker stopped, shortening fails, so the cached text holds the long link.
        tracker.stop();
        click(select(R.id.action_resetTrackingLink), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "New long tracking link ready".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(preferences().getString("pref_share_text", "").contains(ShareText.buildTrackingLink(app)));
    }

    @Test
    public void settingsScreenPostsChanges() throws Exception {
        open(null);
        select(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((ListPreference) settings.findPreference("pref_speed_unit")).setValue("mph");
        // The change reaches the settings screen's listener, which starts a forced sync, so the
        // tracker should receive speed mph.
        waitFor(() -> tracker.settings.containsKey(id()));
        assertEquals("mph", tracker.settings.get(id()).get("speed").getAsString());
    }

    @Test
    public void settingsSyncPostsOnceUnlessForcedAndRetriesAfterFailures() throws Exception {
        sync(false);
        // The defaults m, m, kmh and 15 appear in SettingsReq field order; remove also empties the
        // map for the next check.
        assertEquals("{\"uuid\":\"" + id() + "\",\"altitude\":\"m\",\"accuracy\":\"m\",\"speed\":\"kmh\",\"zoom\":15}",
                tracker.settings.remove(id()).toString());
        // After a success settings_sent is set, so the unforced sync posts nothing and only the
        // forced one posts again.
        assertTrue(preferences().getBoolean("settings_sent", false));
        sync(false);
        assertTrue(tracker.settings.isEmpty());
        sync(true);
        assertTrue(tracker.settings.containsKey(id()));
        // Clearing the preferences drops settings_sent and the installation id; the empty reply
        // and the non-JSON reply must then fail without throwing out of the task.
        preferences().edit().clear().commit();
        tracker.reply = "";
        sync(false);
        tracker.reply = "<html>";
        sync(false);
        ErrorState.statusText = null;
        tracker.stop();
        sync(false);
        assertEquals("failed to send settings", ErrorState.statusText);
        // A null active network makes canSendBeacons false, and after all these failures
        // settings_sent is still expected to be unset.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        sync(false);
        assertEquals("no data connection available", ErrorState.statusText);
        assertFalse(preferences().getBoolean("settings_sent", false));
    }

    private String units(String altitude, String accuracy, String speed) {
        preferences().edit().putString("pref_altitude_unit", altitude).putString("pref_accuracy_unit", accuracy).putString("pref_speed_unit", speed).commit();
        return AppUtils.formatAltitude(10, app) + " " + AppUtils.formatAccuracy(10, app) + " " + AppUtils.formatSpeed(10, app);
    }

    @Test
    public void formatsInChosenUnits() {
        // 10 / 0.3048 = 32.81 gives 32.8 ft, and 10 × 3600 / 1609.344 = 22.37 gives 22.4 mph.
        assertEquals("10.0 m 32.8 ft 22.4 mph", units("m", "ft", "mph"));
        assertEquals("32.8 ft 10.0 m 10.0 m/s", units("ft", "m", "ms"));
    }
}
