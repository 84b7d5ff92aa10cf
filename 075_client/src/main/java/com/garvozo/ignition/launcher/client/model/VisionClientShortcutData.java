/*
 * Vision client settings for a desktop shortcut, which add client tag overrides and JVM arguments
 * to the shared fields. from() reads an existing application bean into this record. The overridden
 * toApplicationBean goes the other way, reusing the interface conversion and then copying the
 * extra fields.
 */
package com.garvozo.ignition.launcher.client.model;

import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.StringUtils;

import java.util.List;
import java.util.Map;

public record VisionClientShortcutData(
        String title,
        String gatewayAddress,
        String backupGatewayAddress,
        String projectName,
        String imagePath,
        String initHeapSize,
        String maxHeapSize,
        String launchMode,
        Integer screenIndex,
        Boolean enableDirect3d,
        Boolean disableDirectDraw,
        Map<String, String> clientTagOverrides,
        List<String> jvmArguments) implements VisionClientData {

    @Override
    public String description() {
        // Always null, so the shared conversion never sets a description from a shortcut.
        return null;
    }

    @Override
    public Boolean hidden() {
        // Always FALSE, so every bean built from a shortcut gets setHidden(false) and is never
        // hidden.
        return Boolean.FALSE;
    }

    /**
     * The base conversion runs first, including its project-name check. Afterwards the name is set
     * again from the title when that is non-null, and tag overrides and JVM arguments are set only
     * when non-null.
     */
    @Override
    public VisionClientApplicationBean toApplicationBean(GatewayInfoBean gatewayInfoBean)
                throws StringUtils.PatternConformanceException {

        VisionClientApplicationBean applicationBean = VisionClientData.super.toApplicationBean(gatewayInfoBean);

        VisionClientData.setIfNonNull(title, applicationBean::setName);
        VisionClientData.setIfNonNull(clientTagOverrides, applicationBean::setClientTagOverrides);
        VisionClientData.setIfNonNull(jvmArguments, applicationBean::setJvmArguments);

        return applicationBean;
    }

    /**
     * Only the first redundant backup is kept. A null or empty backup list gives a null backup
     * address. The description and hidden flag are not read from the bean.
     */
    public static VisionClientShortcutData from(VisionClientApplicationBean applicationBean) {

        List<String> backupAddresses = applicationBean.getGatewayInfo().getRedundantBackups();
        String backupAddress = null;
        if (backupAddresses != null && !backupAddresses.isEmpty()) {
            backupAddress = backupAddresses.get(0);
        }

        return new VisionClientShortcutData(applicationBean.getName(), applicationBean.getGatewayAddress(), backupAddress,
                applicationBean.getProject(), applicationBean.getImagePath(),
                applicationBean.getInitHeap(), applicationBean.getMaxHeap(), applicationBean.getWindowMode(),
                applicationBean.getScreen(), applicationBean.getSunJava2dD3d(), applicationBean.getSunJava2dNoDraw(),
                applicationBean.getClientTagOverrides(), applicationBean.getJvmArguments());
    }
}
