/*
 * Keeps one random UUID per installation under installation_id, creating and storing it on the
 * first call or on reset and otherwise returning the stored one.
 */
package com.lanmetia.graticule.util;

import android.content.Context;

import java.util.UUID;

/** A random id for this installation, kept in the preferences. */
public final class InstallationId {

    public static synchronized String getInstallationId(Context context, boolean reset) {
        String id = AppUtils.getPreferences(context).getString("installation_id", null);
        // synchronized stops two threads from each creating a different id, and commit writes
        // before the id is returned.
        if (reset || null == id) {
            id = UUID.randomUUID().toString();
            AppUtils.getPreferences(context).edit().putString("installation_id", id).commit();
        }
        return id;
    }
}
