/*
 * Mutable bean of designer preferences whose fields start at their defaults and change only
 * through plain setters with no validation. RESOURCE_TYPE is the resource type constant tied to
 * this bean.
 */
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.event.TimeZoneChangeEvent;

import org.jspecify.annotations.Nullable;

/**
 * Storage bean for general designer properties.
 */
public class DesignerGeneralProps {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "designer-properties");

    /**
     * The fields are package-private, so code in the same package can read or set them without the
     * accessors.
     */
    boolean showTipOfTheDay = true;
    int gatewayCommMode = 2;
    /**
     * Starts as the unset sentinel rather than a real zone id; setTimeZoneId accepts any string,
     * including null, so the getter may return null.
     */
    String timeZoneId = TimeZoneChangeEvent.UNSET_TIMEZONE_ID; // default timezone
    boolean onlyShowDefaultDatasource = true;

    public boolean isShowTipOfTheDay() {
        return showTipOfTheDay;
    }

    public void setShowTipOfTheDay(boolean showTipOfTheDay) {
        this.showTipOfTheDay = showTipOfTheDay;
    }

    public int getGatewayCommMode() {
        return gatewayCommMode;
    }

    public void setGatewayCommMode(int gatewayCommMode) {
        this.gatewayCommMode = gatewayCommMode;
    }

    public boolean isOnlyShowDefaultDatasource() {
        return onlyShowDefaultDatasource;
    }

    public void setOnlyShowDefaultDatasource(boolean onlyShowDefaultDatasource) {
        this.onlyShowDefaultDatasource = onlyShowDefaultDatasource;
    }

    public void setTimeZoneId(String timezoneId) {
        this.timeZoneId = timezoneId;
    }

    public @Nullable String getTimeZoneId() {
        return this.timeZoneId;
    }
}
