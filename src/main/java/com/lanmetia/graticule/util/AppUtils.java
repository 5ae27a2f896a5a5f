/*
 * Static helpers for the screen, the service and the tasks. They format altitude, accuracy and
 * speed, given in metric, in the units chosen in the default shared preferences; read those
 * preferences with their defaults; check provider state and connectivity; and build a dialog that
 * leads to the location settings. Preferences are read on every call, so a changed unit shows at
 * the next format.
 */
package com.lanmetia.graticule.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.lanmetia.graticule.R;

import java.text.DecimalFormat;
import java.util.Locale;

/** Formats, units and preferences. */
public final class AppUtils {

    /**
     * Stays null until init runs; the pattern gives six decimals, for example 52.2 becomes
     * 52.200000.
     */
    public static DecimalFormat coordinateFormat;

    public static synchronized void init() {
        // The null check under synchronized keeps the first instance when init is called
        // repeatedly.
        if (null == coordinateFormat) {
            coordinateFormat = new DecimalFormat("0.000000");
        }
    }

    public static String formatAltitude(double metres, Context context) {
        return formatDistance(metres, getAltitudeUnit(context));
    }

    public static String formatAccuracy(double metres, Context context) {
        return formatDistance(metres, getAccuracyUnit(context));
    }

    private static String formatDistance(double metres, String unit) {
        // Any unit other than ft, including unknown values, gives metres. For example, 10 m /
        // 0.3048 = 32.81, shown as 32.8 ft.
        return "ft".equals(unit) ? format(metres / 0.3048, "ft") : format(metres, "m");
    }

    private static String format(double value, String unit) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and the value
        // is rounded to one decimal.
        return String.format(Locale.US, "%.1f %s", value, unit);
    }

    public static String formatSpeed(double metresPerSecond, Context context) {
        String unit = getSpeedUnit(context);
        if ("mph".equals(unit)) {
            // 10 m/s × 3600 / 1609.344 = 22.37, shown as 22.4 mph.
            return format(metresPerSecond * 3600 / 1609.344, "mph");
        } else if ("ms".equals(unit)) {
            return format(metresPerSecond, "m/s");
        }
        // The default kmh, and any other value, lands here: 2 m/s × 3.6 = 7.2 km/h.
        return format(metresPerSecond * 3.6, "km/h");
    }

    public static String formatTimeAgo(long time) {
        // Relative to now, with seconds as the finest unit.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
    }

    public static String getProvider(Context context) {
        // Defaults to GPS when unset; the value goes straight to LocationManager, so it must be a
        // provider name.
        return getPreferences(context).getString("pref_provider", LocationManager.GPS_PROVIDER);
    }

    public static boolean isProviderEnabled(String provider, Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(provider);
    }

    public static AlertDialog createLocationDisabledDialog(String provider, final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.location_disabled_message, provider))
                .setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .create();
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean canSendBeacons(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null network info, when no network is active, and a network that is not yet connected
        // both give false.
        return null != networkInfo && networkInfo.isConnected();
    }

    public static String getAltitudeUnit(Context context) {
        // The unit defaults are the same strings that formatDistance and formatSpeed compare
        // against.
        return getPreferences(context).getString("pref_altitude_unit", "m");
    }

    public static String getAccuracyUnit(Context context) {
        return getPreferences(context).getString("pref_accuracy_unit", "m");
    }

    public static String getSpeedUnit(Context context) {
        return getPreferences(context).getString("pref_speed_unit", "kmh");
    }

    public static int getZoomLevel(Context context) {
        // The zoom is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getPreferences(context).getString("pref_zoom", "15"));
    }
}
