/*
 * Describes one Vision client, meaning a project on a gateway, as the launcher stores and starts
 * it. Its serialized fields add only the project name to the inherited settings. It supplies the
 * client's main class, a default icon and the JVM system properties that select the project. A
 * transient hidden flag controls whether the client shows in the client list. The flag is never
 * saved, but it still counts in `equals` and `hashCode`.
 */
package com.garvozo.ignition.launcher.client.config;

import com.google.gson.annotations.SerializedName;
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

public class VisionClientApplicationBean extends ApplicationLaunchConfigBean {

    private static final String MAIN_CLASS = "com.garvozo.factorypmi.application.runtime.ClientLaunchHook";

    @SerializedName("project")
    private String project;

    //flag for (un)hiding the project in the Vision client list; not serialized
    private transient boolean hidden;

    /**
     * Sets only the name and project. Every other setting keeps the parent's initial value.
     */
    public VisionClientApplicationBean(String name, String project) {
        super(name);
        this.project = project;
    }

    public VisionClientApplicationBean(String name,
                                       String project,
                                       VisionClientApplicationBean gatewayProjectInfo,
                                       GlobalLaunchConfigBean.ClientDefaults defaults) {
        // Besides passing it to the parent, the gateway project info is stored in the inherited
        // field. `getGatewayProjectInfo` casts that field back to this type.
        super(name, gatewayProjectInfo, defaults);
        this.gatewayProjectInfo = gatewayProjectInfo;
        this.project = project;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    /**
     * An empty inherited path is replaced by a built-in icon name plus the platform extension. For
     * example, a gateway whose edition is "EDGE" in any case yields "VisionIcon_edge" plus the
     * extension. Any other edition yields "VisionIcon" plus the extension.
     */
    @Override
    public String getImagePath() {
        String superImage = super.getImagePath();
        String extension = ImageUtil.getPlatformExtension();

        if ("".equals(superImage)) {
            if ("edge".equalsIgnoreCase(getGatewayInfo().getPlatformEdition())) {
                return "VisionIcon_edge" + extension;
            } else {
                return "VisionIcon" + extension;
            }
        } else {
            return superImage;
        }
    }

    /**
     * Returns the stored path as is, without the default-icon fallback of `getImagePath`.
     */
    public String getImagePathDirect() {
        return imagePath;
    }

    @Override
    public String getMainClass() {
        return MAIN_CLASS;
    }

    @Override
    public VisionClientApplicationBean getGatewayProjectInfo() {
        return (VisionClientApplicationBean) gatewayProjectInfo;
    }

    @Override
    public VisionClientApplicationBean getFallbackApplication() {
        return (VisionClientApplicationBean) super.getFallbackApplication();
    }

    @Override
    public String toString() {
        return "VisionClientInfoBean [\n" +
            " name=" + getName() + "\n" +
            " project=" + project + "\n" +
            " description=" + getDescription() + "\n" +
            " mainClass=" + getMainClass() + "\n" +
            " windowMode=" + getWindowMode() + "\n" +
            " timeout=" + getTimeout() + "\n" +
            " screen=" + getScreen() + "\n" +
            " retries=" + getRetries() + "\n" +
            " initHeap=" + getInitHeap() + "\n" +
            " maxHeap=" + getMaxHeap() + "\n" +
            " sunJava2dD3d=" + getSunJava2dD3d() + "\n" +
            " sunJava2dNoDraw=" + getSunJava2dNoDraw() + "\n" +
            " jvmArguments=" + getJvmArguments() + "\n" +
            " clientTagOverrides=" + getClientTagOverrides() + "\n" +
            " gatewayInfo=" + getGatewayInfo().toString().replaceAll(" ", "  ") + "\n" +
            "]\n";
    }

    /**
     * Equality needs the exact same class, so subclasses never equal this type. It also needs
     * equal inherited state, project and hidden flag, so toggling hidden changes both equality and
     * hash.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}
        if (!super.equals(o)) {return false;}
        VisionClientApplicationBean that = (VisionClientApplicationBean) o;
        return hidden == that.hidden && Objects.equals(project, that.project);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), project, hidden);
    }

    @SuppressWarnings("DuplicatedCode")
    @Override
    public List<String> getLaunchArguments(final int launcherApiVersion) {
        final List<String> params = new ArrayList<>();

        // Launcher API versions below 5 get the `javaws.sr` properties. Version 5 and above get
        // the `ignition` properties, so a project "Plant" at version 5 yields "-Dignition.scope=C"
        // and "-Dignition.project=Plant".
        if (launcherApiVersion < 5) {
            params.add("-Djavaws.sr.scope=C");
            params.add("-Djavaws.sr.project=" + project);
            final Optional<Version> version = getGatewayVersion();
            // On an ARM Mac, "-Dos.arch=x86_64" is added only when the gateway version is known
            // and listed in `MAC_ARM_ARCH_OVERRIDE`. An unknown version adds nothing.
            if (OS.isMacOSArm() && version.isPresent()) {
                if (MAC_ARM_ARCH_OVERRIDE.contains(version.get())) {
                    params.add("-Dos.arch=x86_64");
                }
            }
        } else {
            params.add("-Dignition.scope=C");
            params.add("-Dignition.project=" + project);
        }


        // The wrapper makes the result read-only, so callers must copy it before adding arguments.
        return Collections.unmodifiableList(params);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
