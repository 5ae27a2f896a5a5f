/*
 * Asks the tracker to shorten url for the given installation id.
 */
package com.lanmetia.graticule.pojo.shorten;

public class ShortenReq {
    public String uuid;
    public String url;
}
