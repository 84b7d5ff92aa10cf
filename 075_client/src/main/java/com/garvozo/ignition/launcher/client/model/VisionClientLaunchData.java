/*
 * Plain record holding every VisionClientData field. SET_TYPE gives Gson the generic type for
 * reading or writing a Set of these records, which a Class object alone cannot express.
 */
package com.garvozo.ignition.launcher.client.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Set;

public record VisionClientLaunchData(
        String gatewayAddress,
        String backupGatewayAddress,
        String projectName,
        String imagePath,
        String title,
        String description,
        String initHeapSize,
        String maxHeapSize,
        String launchMode,
        Boolean hidden,
        Integer screenIndex,
        Boolean enableDirect3d,
        Boolean disableDirectDraw) implements VisionClientData {

    public static final Type SET_TYPE =
            new TypeToken<Set<VisionClientLaunchData>>(){}.getType();
}
