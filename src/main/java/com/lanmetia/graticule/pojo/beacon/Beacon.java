package com.lanmetia.graticule.pojo.beacon;

/** One location fix, posted with the installation id. */
public class Beacon {
    public String uuid;
    public double lat;
    public double lon;
    public double alt;
    public double acc;
    public double spd;
    public String prov;
}
