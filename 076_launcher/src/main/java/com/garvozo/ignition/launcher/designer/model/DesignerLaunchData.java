/*
 * Converts Designer launch settings between this flat record and a DesignerApplicationBean, in
 * both directions. The no-argument toDesignerApplicationBean checks the gateway address with
 * GatewayAddress.canParse, wraps it in a GatewayInfoBean and delegates to the one-argument
 * overload. from() fills the record from the bean's getters. Only non-null record fields are
 * pushed into the bean, so a null field leaves whatever the bean's constructor set.
 */
package com.garvozo.ignition.launcher.designer.model;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.StringUtils;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;

import java.net.URI;
import java.util.List;
import java.util.function.Consumer;

public record DesignerLaunchData(
        String gatewayAddress,
        String imagePath,
        String initHeapSize,
        String maxHeapSize,
        Boolean enableDirect3d,
        Boolean disableDirectDraw,
        List<String> jvmArguments
        ) {

    public DesignerApplicationBean toDesignerApplicationBean()
            throws StringUtils.PatternConformanceException {

        // An address that canParse rejects never reaches the bean constructor; it is reported as a
        // PatternConformanceException naming the gatewayAddress field.
        if (GatewayAddress.canParse(gatewayAddress)) {
            return toDesignerApplicationBean(new GatewayInfoBean(gatewayAddress));
        } else {
            throw new StringUtils.PatternConformanceException("gatewayAddress");
        }

    }

    public DesignerApplicationBean toDesignerApplicationBean(GatewayInfoBean gatewayInfoBean)
            throws StringUtils.PatternConformanceException {

        DesignerApplicationBean app;
        try {
            // URI.create throws IllegalArgumentException on malformed syntax; it is rethrown as
            // the same checked exception, so callers handle a single failure type.
            app = new DesignerApplicationBean(URI.create(gatewayAddress).getHost());
        } catch (IllegalArgumentException e) {
            throw new StringUtils.PatternConformanceException("gatewayAddress");
        }

        setIfNonNull(gatewayInfoBean, app::setGatewayInfo);
        setIfNonNull(imagePath, app::setImagePath);
        // The heap strings pass through StringUtils.testWord first; a null result leaves the
        // bean's heap setting untouched.
        setIfNonNull(StringUtils.testWord(initHeapSize), app::setInitHeap);
        setIfNonNull(StringUtils.testWord(maxHeapSize), app::setMaxHeap);
        setIfNonNull(enableDirect3d, app::setSunJava2dD3d);
        setIfNonNull(disableDirectDraw, app::setSunJava2dNoDraw);
        setIfNonNull(jvmArguments, app::setJvmArguments);
        return app;
    }

    public static DesignerLaunchData from(DesignerApplicationBean applicationBean) {
        return new DesignerLaunchData(
                applicationBean.getGatewayAddress(),
                applicationBean.getImagePathPortable(),
                applicationBean.getInitHeap(),
                applicationBean.getMaxHeap(),
                applicationBean.getSunJava2dD3d(),
                applicationBean.getSunJava2dNoDraw(),
                applicationBean.getJvmArguments()
        );
    }

    /**
     * Skips the setter entirely for null, so absent values never overwrite bean defaults.
     */
    private static <T> void setIfNonNull(T value, Consumer<T> setter) {
        if (value != null) setter.accept(value);
    }

}
