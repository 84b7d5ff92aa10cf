package com.garvozo.ignition.common;

public class WellKnownPathTypes {

    /*
        These paths do not represent url schemes or valid paths directly. These represent the path abbreviations
        to use in one way or the other in various aspects of the system.  In most cases this is used internally to
        the system.
     */

    public static final String Machine = "mid";
    public static final String System = "sys";
    public static final String Tag = "tag";
    public static final String Alarm = "alm";
    public static final String Event = "evt";
    public static final String Provider = "prov";
    public static final String HistoryProvider = "histprov";
    public static final String Driver = "drv";
    public static final String UserProfile = "usr-prov";
    public static final String User = "usr";
    public static final String Property = "prop";
    public static final String Source = "source";
    public static final String Project = "project";

    /**
     * Constants only; the private constructor keeps the class from being instantiated.
     */
    private WellKnownPathTypes() {
    }
}
