/*
 * Holds short keys naming kinds of path component; QualifiedPathUtils uses them to look up a
 * QualifiedPath's Tag and Provider components.
 */
package com.garvozo.ignition.common;

public class WellKnownPathTypes {


    public static final String Machine = "mid";
    public static final String System = "sys";

    public static final String Tag = "tag";
    public static final String Alarm = "alm";
    public static final String Event = "evt";

    public static final String Provider = "prov";
    public static final String UserProfile = "usr-prov";
    public static final String User = "usr";

    public static final String Property = "prop";
}
