/*
 * Tracker reply to a settings post, carrying only its success flag.
 */
package com.lanmetia.graticule.pojo.settings;

public class SettingsResp {
    public boolean ok;
}
