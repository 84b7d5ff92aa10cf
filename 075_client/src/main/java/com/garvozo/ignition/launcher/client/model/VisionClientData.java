/*
 * Describes one Vision client's launch settings as nullable accessors and turns them into a
 * VisionClientApplicationBean. The no-argument toApplicationBean checks the gateway address and
 * builds the GatewayInfoBean. It then hands off to the overload, which checks the project name,
 * builds the bean and copies each optional setting. The two static helpers let implementations,
 * such as the shortcut record, skip absent values in the same way.
 */
package com.garvozo.ignition.launcher.client.model;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public interface VisionClientData {

    String gatewayAddress();

    String backupGatewayAddress();

    String projectName();

    String title();

    String imagePath();

    String description();

    String initHeapSize();

    String maxHeapSize();

    String launchMode();

    Boolean hidden();

    Integer screenIndex();

    Boolean enableDirect3d();

    Boolean disableDirectDraw();

    /**
     * Throws PatternConformanceException("gatewayAddress") before anything is built if
     * GatewayAddress.canParse rejects the address. The backup address is never parsed here. When
     * it is non-null it becomes a one-element redundant backup list; when it is null the backups
     * stay as the GatewayInfoBean constructor left them.
     */
    default VisionClientApplicationBean toApplicationBean() throws StringUtils.PatternConformanceException {

        String backupAddress = backupGatewayAddress();
        String gatewayAddress = gatewayAddress();

        if (!GatewayAddress.canParse(gatewayAddress)) {
            throw new StringUtils.PatternConformanceException("gatewayAddress");
        }

        GatewayInfoBean gatewayInfoBean = new GatewayInfoBean(gatewayAddress);
        setIfNonNull(backupAddress, address -> gatewayInfoBean.setRedundantBackups(List.of(address)));

        return toApplicationBean(gatewayInfoBean);
    }

    /**
     * A null or empty project name throws PatternConformanceException("projectName"). The title
     * falls back to the project name, so a null title with project "Main" yields a bean named
     * "Main". Each optional setter below runs only for a non-null value, so a missing field keeps
     * the bean's own default.
     */
    default VisionClientApplicationBean toApplicationBean(GatewayInfoBean gatewayInfoBean)
            throws StringUtils.PatternConformanceException {
        String projectName = projectName();
        if (projectName == null || projectName.isEmpty()) {
            throw new StringUtils.PatternConformanceException("projectName");
        }
        VisionClientApplicationBean app = new VisionClientApplicationBean(
                Objects.requireNonNullElse(title(), projectName),
                projectName);
        app.setGatewayInfo(gatewayInfoBean);

        setIfNonNull(description(), app::setDescription);
        setIfNonNull(hidden(), app::setHidden);
        setIfNonNull(screenIndex(), app::setScreen);
        setIfNonNull(launchMode(), app::setWindowMode);
        setIfNonNull(enableDirect3d(), app::setSunJava2dD3d);
        setIfNonNull(disableDirectDraw(), app::setSunJava2dNoDraw);
        // An empty image path is treated like null and leaves the bean's image path untouched.
        setIfNonNullAndNotEmpty(imagePath(), app::setImagePath);
        // Only a non-null result from StringUtils.testWord is applied to the heap settings.
        setIfNonNull(StringUtils.testWord(initHeapSize()), app::setInitHeap);
        setIfNonNull(StringUtils.testWord(maxHeapSize()), app::setMaxHeap);

        return app;
    }

    static <T> void setIfNonNull(T value, Consumer<T> setter) {
        if (value != null) {
            setter.accept(value);
        }
    }

    static void setIfNonNullAndNotEmpty(String value, Consumer<String> setter) {
        if (value != null && !value.isEmpty()) {
            setter.accept(value);
        }
    }

}
