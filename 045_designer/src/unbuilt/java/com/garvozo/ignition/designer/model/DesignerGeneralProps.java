/*
 * Plain bean holding the designer's general preference values, with defaults set in the field
 * initializers. It also holds a ResourceType constant built from two fixed strings.
 */
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.project.resource.ResourceType;

public class DesignerGeneralProps {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "designer-properties");

    /**
     * Package-private fields, so code in the same package can read and set them without the
     * accessors.
     */
    boolean showTipOfTheDay = true;
    int gatewayCommMode = 2;  //Defines defaults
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
}
