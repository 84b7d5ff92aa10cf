/*
 * Holds the fields of a device connection message, plus a Gson type token for deserializing it.
 */
package com.garvozo.ignition.launcher.workstation.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class DeviceConnectData {

    public String type;
    public String deviceId;
    public int versionCode;
    public String challenge;

    public static final Type TYPE_TOKEN = new TypeToken<DeviceConnectData>() {}.getType();
}
