/*
 * Designer-specific launch settings for one gateway application: a fixed main class and window
 * mode, a 1024M heap default, default icons chosen by platform edition, and JVM arguments that
 * vary with the launcher API version. A transient project name feeds both the launch arguments and
 * equality.
 */
package com.garvozo.ignition.launcher.designer.config;

import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.model.Version;
import com.garvozo.ignition.launcher.common.utils.ImageUtil;
import com.garvozo.ignition.launcher.common.utils.OS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class DesignerApplicationBean extends ApplicationLaunchConfigBean {

    private static final String MAIN_CLASS = "com.garvozo.ignition.designer.DesignerStartupHook";

    // Transient, so it is not saved with the launch config.
    private transient String projectName;

    public DesignerApplicationBean(String name) {
        super(name);
    }

    public DesignerApplicationBean(String name, DesignerApplicationBean gatewayProjectInfo, GlobalLaunchConfigBean.ClientDefaults clientDefaults) {
        super(name, gatewayProjectInfo, clientDefaults);
    }

    @Override
    public String getMaxHeap() {
        String maxHeap = super.getMaxHeap();
        // A null or empty heap setting falls back to 1024M.
        return (maxHeap == null || "".equals(maxHeap)) ? "1024M" : maxHeap;
    }

    @Override
    public String getImagePath() {
        return getImageWith(ImageUtil.getPlatformExtension());
    }

    /**
     * Returns the png image for the designer configuration.
     *
     * @return Path of the png image.
     */
    public String getImagePathPortable() {
        return getImageWith(".png");
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    private String getImageWith(String extension) {
        String superImage = super.getImagePath();
        String platformEdition = getGatewayInfo().getPlatformEdition();

        // Only an empty path is replaced by an edition default, e.g. edition "Edge" with ".png"
        // gives "DesignerIcon_edge.png"; null or any set path is returned unchanged.
        if ("".equals(superImage)) {
            if ("edge".equalsIgnoreCase(platformEdition)) {
                return "DesignerIcon_edge" + extension;
            }
            else if ("maker".equalsIgnoreCase(platformEdition)) {
                return "DesignerIcon_maker" + extension;
            }
            else {
                return "DesignerIcon" + extension;
            }
        }

        return superImage;
    }

    @Override
    public String getMainClass() {
        return MAIN_CLASS;
    }

    @Override
    public String getWindowMode() {
        return "window";
    }

    @Override
    public List<String> getLaunchArguments(int launcherApiVersion) {
        List<String> params = new ArrayList<>();

        // API versions below 5 get the older scope property; from 5 on, a non-blank project name
        // is added, e.g. version 5 with project "Plant" yields -Dignition.scope=D and
        // -Dignition.designer.projectName=Plant.
        params.add(launcherApiVersion < 5 ? "-Djavaws.sr.scope=D" : "-Dignition.scope=D");
        if (projectName != null && !projectName.isBlank() && launcherApiVersion >= 5) {
            params.add("-Dignition.designer.projectName=" + projectName);
        }

        Optional<Version> version = getGatewayVersion();

        // The architecture override applies only on Apple Silicon, for API versions below 5, and
        // for gateway versions listed in MAC_ARM_ARCH_OVERRIDE.
        if (OS.isMacOSArm() && launcherApiVersion < 5 && version.isPresent() && MAC_ARM_ARCH_OVERRIDE.contains(version.get())) {
            params.add("-Dos.arch=x86_64");
        }

        // Callers receive a read-only list.
        return Collections.unmodifiableList(params);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison keeps subclass instances from being equal to this type.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DesignerApplicationBean that = (DesignerApplicationBean) o;
        // Beans that differ only in project name are unequal, even though projectName is not
        // saved.
        return Objects.equals(projectName, that.projectName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), projectName);
    }
}
