/*
 * Builds the public tracking link from the installation id and the text that shares it.
 * getShareText asks the tracker's shorten endpoint for a short link, falls back to the long link
 * on any failure, and caches the text together with whether it holds a short link. Because of the
 * network call it must run off the main thread.
 */
package com.lanmetia.graticule.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanmetia.graticule.R;
import com.lanmetia.graticule.pojo.shorten.ShortenReq;
import com.lanmetia.graticule.pojo.shorten.ShortenResp;
import com.lanmetia.graticule.service.HttpJsonClient;

import java.io.IOException;

/** The tracking link and the text that shares it. */
public final class ShareText {

    public static String buildTrackingLink(Context context) {
        // The link changes whenever the installation id is reset.
        return "https://tracker.example/g/" + InstallationId.getInstallationId(context, false);
    }

    /** The cached text unless reset or none; else the tracker's short link, or the long one. */
    public static String getShareText(Context context, boolean reset) {
        SharedPreferences preferences = AppUtils.getPreferences(context);
        String text = preferences.getString("pref_share_text", null);
        // A cached text is returned even if the id has changed since; only reset true rebuilds it.
        if (!reset && null != text) {
            return text;
        }

        ShortenReq req = new ShortenReq();
        req.uuid = InstallationId.getInstallationId(context, false);
        req.url = buildTrackingLink(context);
        // The link starts as the long URL, so every failure path leaves the long link in place.
        String link = req.url;
        try {
            HttpJsonClient httpClient = new HttpJsonClient("https://tracker.example/g/api/v1/shorten", 10L, 10L, 10L);
            ShortenResp resp = new Gson().fromJson(httpClient.post(new Gson().toJson(req)), ShortenResp.class);
            // ok false or a null url keeps the long link.
            if (null != resp && resp.ok && null != resp.url) {
                link = resp.url;
            }
        } catch (IOException | JsonParseException e) {
            // the long link is shared instead
        }

        text = context.getString(R.string.share_text, link);
        // pref_share_short_url is true only when the returned link differs from the long one. A
        // failed result is cached too, so later calls without reset keep the long link.
        preferences.edit().putString("pref_share_text", text).putBoolean("pref_share_short_url", !link.equals(req.url)).commit();
        return text;
    }
}
