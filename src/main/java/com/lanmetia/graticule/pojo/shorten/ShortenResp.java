/*
 * Tracker reply to a shorten request; url is used only when ok is true.
 */
package com.lanmetia.graticule.pojo.shorten;

public class ShortenResp {
    public boolean ok;
    public String url;
}
