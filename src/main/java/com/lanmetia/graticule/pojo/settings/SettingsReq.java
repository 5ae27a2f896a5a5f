/*
 * Unit choices and map zoom sent to the tracker under the installation id.
 */
package com.lanmetia.graticule.pojo.settings;

public class SettingsReq {
    public String uuid;
    public String altitude;
    public String accuracy;
    public String speed;
    public int zoom;
}
