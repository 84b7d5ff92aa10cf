/*
 * Describes how one application is launched, stored under fixed JSON keys. Each getter resolves
 * its setting in the same order: the bean's own field first, then the same getter on the gateway
 * project info bean, then a built-in default. Because that bean is also of this type, the lookup
 * can walk a chain of beans. Most setters do nothing when the value already resolves to the one
 * given, so an inherited value is not copied into a local override; otherwise they store a
 * normalized value and call setLastUpdated. Subclasses supply the main class.
 */
package com.garvozo.ignition.launcher.common.config.java;

import com.google.gson.annotations.SerializedName;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.model.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

public abstract class ApplicationLaunchConfigBean extends BaseApplicationConfig {

    /**
     * These keys are public so other code can refer to settings by the same names that the
     * SerializedName annotations use in JSON.
     */
    public static final String WINDOW_MODE_KEY = "window.mode";
    public static final String TIMEOUT_KEY = "timeout";
    public static final String SCREEN_KEY = "screen";
    public static final String RETRIES_KEY = "retries";
    public static final String INIT_HEAP_KEY = "init.heap";
    public static final String MAX_HEAP_KEY = "max.heap";
    public static final String FALLBACK_KEY = "fallback.application";
    public static final String CUSTOM_JRE_PATH_KEY = "custom.jre.path";

    @SerializedName(WINDOW_MODE_KEY)
    private String windowMode;

    @SerializedName(TIMEOUT_KEY)
    private Integer timeout;

    @SerializedName(SCREEN_KEY)
    private Integer screen;

    @SerializedName(RETRIES_KEY)
    private Integer retries;

    @SerializedName(INIT_HEAP_KEY)
    private String initHeap;

    @SerializedName(MAX_HEAP_KEY)
    private String maxHeap;

    @SerializedName("sun.java2d.d3d")
    private Boolean sunJava2dD3d;

    @SerializedName("sun.java2d.noddraw")
    private Boolean sunJava2dNoDraw;

    @SerializedName("jvm.arguments")
    private List<String> jvmArguments;

    @SerializedName("client.tag.overrides")
    private Map<String, String> clientTagOverrides;

    /**
     * Only the name is serialized; the linked bean in fallbackApplication is transient, so after
     * loading it stays null until setFallbackApplication is called.
     */
    @SerializedName(FALLBACK_KEY)
    private String fallbackApplicationName = "";

    /**
     * Starts as false rather than null, so isUseCustomJre reaches the gateway project fallback
     * only if the field is null, for example when the defaults in the constructor supply null.
     */
    @SerializedName("use.custom.jre")
    private Boolean useCustomJre = false;

    @SerializedName(CUSTOM_JRE_PATH_KEY)
    private String customJrePath = "${JAVA_HOME}/bin/java";

    @SerializedName("signature.verification.suppress.legacy")
    private boolean suppressLegacyUnsigned = false;

    private transient ApplicationLaunchConfigBean fallbackApplication;

    /**
     * A fixed set of three parsed platform versions, left protected for subclasses to check
     * gateway versions against.
     */
    protected static final Set<Version> MAC_ARM_ARCH_OVERRIDE = Set.of(
            Version.parse("8.1.46"),
            Version.parse("8.1.47"),
            Version.parse("8.1.48")
    );

    public ApplicationLaunchConfigBean(String name) {
        super(name);
    }

    /**
     * Copies the client defaults into the local fields. Any non-null default therefore takes
     * precedence over the gateway project info in the getters for jvm arguments, tag overrides,
     * heap sizes, retries, timeout and custom JRE settings.
     */
    public ApplicationLaunchConfigBean(String name, ApplicationLaunchConfigBean gatewayProjectInfo, GlobalLaunchConfigBean.ClientDefaults defaults) {
        super(name, gatewayProjectInfo);
        this.gatewayProjectInfo = gatewayProjectInfo;
        jvmArguments = defaults.getJvmArguments();
        clientTagOverrides = defaults.getClientTagOverrides();
        initHeap = defaults.getInitHeap();
        maxHeap = defaults.getMaxHeap();
        retries = defaults.getRetries();
        timeout = defaults.getTimeout();
        useCustomJre = defaults.isUseCustomJre();
        customJrePath = defaults.getCustomJrePath();
    }

    @Override
    public void setGatewayInfo(GatewayInfoBean gatewayInfo) {

        if (gatewayInfo != null) {
            if (this.gatewayInfo == null) {
                this.gatewayInfo = gatewayInfo;
            } else {
                this.gatewayInfo.updateFrom(gatewayInfo);
            }
        }
    }

    public String getWindowMode() {
        if (windowMode != null) {
            return windowMode;
        }

        if (getGatewayProjectInfo() != null && getGatewayProjectInfo().getWindowMode() != null) {
            return getGatewayProjectInfo().getWindowMode();
        }

        return "window";
    }

    /**
     * The early return compares against the resolved value, including the inherited one.
     * "Windowed" and "Full Screen" map to "window" and "fullscreen" in any case; any other
     * non-null text becomes "window"; null clears the local override. For example, "FULL SCREEN"
     * stores "fullscreen", but "Windowed" when the resolved mode is already "window" still stores
     * "window", because the exact-match check fails first.
     */
    public void setWindowMode(String windowMode) {

        if (getWindowMode().equals(windowMode)) {
            return;
        }

        if ("window".equalsIgnoreCase(windowMode) || "Windowed".equalsIgnoreCase(windowMode)) {
            this.windowMode = "window";
        } else if ("fullscreen".equalsIgnoreCase(windowMode) || "Full Screen".equalsIgnoreCase(windowMode)) {
            this.windowMode = "fullscreen";
        } else if (windowMode == null) {
            this.windowMode = null;
        } else {
            this.windowMode = "window";
        }

        setLastUpdated();
    }

    public Integer getTimeout() {
        if (timeout != null) {
            return this.timeout;
        }

        if (getGatewayProjectInfo() != null && getGatewayProjectInfo().getTimeout() != null) {
            return getGatewayProjectInfo().getTimeout();
        }

        return 30;
    }

    public void setTimeout(int timeout) {
        // The Integer from getTimeout is unboxed here, so this compares numbers; setting the
        // inherited value keeps the field null and the bean keeps following the project.
        if (getTimeout() == timeout) {
            return;
        }

        this.timeout = timeout;

        setLastUpdated();
    }

    public Integer getScreen() {
        if (screen != null) {
            return screen;
        }

        if (getGatewayProjectInfo() != null && getGatewayProjectInfo().getScreen() != null) {
            return getGatewayProjectInfo().getScreen();
        }

        return 0;
    }

    public void setScreen(int screen) {

        if (getScreen() == screen) {
            return;
        }

        this.screen = screen;

        setLastUpdated();
    }

    public Integer getRetries() {
        if (retries != null) {
            return retries;
        }

        if (getGatewayProjectInfo() != null && getGatewayProjectInfo().getRetries() != null) {
            return getGatewayProjectInfo().getRetries();
        }

        // A value of -1 is used when neither this bean nor the project sets retries.
        return -1;
    }

    public void setRetries(int retries) {

        if (getRetries() == retries) {
            return;
        }

        this.retries = retries;

        setLastUpdated();
    }

    public Boolean getSunJava2dD3d() {
        if (sunJava2dD3d != null) {
            return sunJava2dD3d;
        }

        if (getGatewayProjectInfo() != null && getGatewayProjectInfo().getSunJava2dD3d() != null) {
            return getGatewayProjectInfo().getSunJava2dD3d();
        }

        return false;
    }

    public void setSunJava2dD3d(boolean sunJava2dD3d) {

        if (getSunJava2dD3d() == sunJava2dD3d) {
            return;
        }

        this.sunJava2dD3d = sunJava2dD3d;

        setLastUpdated();
    }

    public Boolean getSunJava2dNoDraw() {
        if (sunJava2dNoDraw != null) {
            return sunJava2dNoDraw;
        }

        if (getGatewayProjectInfo() != null && getGatewayProjectInfo().getSunJava2dNoDraw() != null) {
            return getGatewayProjectInfo().getSunJava2dNoDraw();
        }

        return false;
    }

    public void setSunJava2dNoDraw(boolean sunJava2dNoDraw) {

        if (getSunJava2dNoDraw() == sunJava2dNoDraw) {
            return;
        }

        this.sunJava2dNoDraw = sunJava2dNoDraw;

        setLastUpdated();
    }

    /**
     * Null leaves the value unchanged; any non-null value is stored and marks the bean updated,
     * even if the value is the same.
     */
    public void setUseCustomJre(Boolean useCustomJre) {
        if (useCustomJre != null) {
            this.useCustomJre = useCustomJre;

            setLastUpdated();
        }
    }

    public Boolean isUseCustomJre() {
        if (useCustomJre != null) {
            return useCustomJre;
        }

        if (getGatewayProjectInfo() != null && getGatewayProjectInfo().isUseCustomJre() != null) {
            return getGatewayProjectInfo().isUseCustomJre();
        }

        return false;
    }

    public void setCustomJrePath(String customJrePath) {
        if (customJrePath != null) {
            this.customJrePath = customJrePath;

            setLastUpdated();
        }
    }

    public String getCustomJrePath() {
        if (customJrePath != null) {
            return customJrePath;
        }

        // Returned as written, with the ${JAVA_HOME} placeholder not expanded here.
        return "${JAVA_HOME}/bin/java";
    }

    public String getInitHeap() {
        // An empty string counts as unset, just like null, and falls through to the project value
        // or "64M".
        if (initHeap != null && !"".equals(initHeap)) {
            return initHeap;
        }

        if (getGatewayProjectInfo() != null && getGatewayProjectInfo().getInitHeap() != null) {
            return getGatewayProjectInfo().getInitHeap();
        }

        return "64M";
    }

    /**
     * Empty input is stored as null so the getter goes back to inheriting. Unlike the numeric
     * setters, this always calls setLastUpdated.
     */
    public void setInitHeap(String initHeap) {

        if (initHeap == null || "".equals(initHeap)) {
            this.initHeap = null;
        } else {
            this.initHeap = initHeap;
        }

        setLastUpdated();
    }

    public String getMaxHeap() {
        if (maxHeap != null && !"".equals(maxHeap)) {
            return maxHeap;
        }

        if (getGatewayProjectInfo() != null && getGatewayProjectInfo().getMaxHeap() != null) {
            return getGatewayProjectInfo().getMaxHeap();
        }

        return "256M";
    }

    /**
     * Returns only the local value, which is null when the heap size is inherited or defaulted;
     * callers can use it to tell an override from the resolved value.
     */
    public String getMaxHeapDirect() {
        return this.maxHeap;
    }

    public String getInitHeapDirect() {
        return this.initHeap;
    }

    public void setMaxHeap(String maxHeap) {

        if (maxHeap == null || "".equals(maxHeap)) {
            this.maxHeap = null;
        } else {
            this.maxHeap = maxHeap;
        }

        setLastUpdated();
    }

    public List<String> getJvmArguments() {
        // An empty local list counts as unset, so the project's list is returned instead.
        // Whichever list is found is returned as is, not copied.
        if (jvmArguments != null && !jvmArguments.isEmpty()) {
            return this.jvmArguments;
        }

        if (getGatewayProjectInfo() != null && getGatewayProjectInfo().getJvmArguments() != null) {
            return getGatewayProjectInfo().getJvmArguments();
        }

        return Collections.emptyList();
    }

    public void setJvmArguments(List<String> jvmArguments) {

        // Skipped when the given list equals the resolved list, including order and count; a null
        // argument list clears the local value.
        if (getJvmArguments().equals(jvmArguments)) {
            return;
        }

        setLastUpdated();
        this.jvmArguments = jvmArguments;
    }

    public void addJvmArg(String arg) {

        if (jvmArguments == null) {
            jvmArguments = new ArrayList<>();
        }

        setLastUpdated();
        jvmArguments.add(arg);
    }

    /**
     * Each semicolon-separated part becomes a system property argument; "a=1;b=2" adds "-Da=1" and
     * "-Db=2". Unlike addJvmArg, this does not call setLastUpdated.
     */
    public void addOverrideJvmArg(String arg) {

        if (jvmArguments == null) {
            jvmArguments = new ArrayList<>();
        }

        Arrays.asList(arg.split(";")).forEach(arg_ -> jvmArguments.add("-D" + arg_));
    }

    abstract public String getMainClass();

    public Map<String, String> getClientTagOverrides() {

        // Unlike jvm arguments, an empty local map still counts as set and hides the project's
        // overrides.
        if (clientTagOverrides != null) {
            return clientTagOverrides;
        }

        if (getGatewayProjectInfo() != null && getGatewayProjectInfo().getClientTagOverrides() != null) {
            return getGatewayProjectInfo().getClientTagOverrides();
        }

        return Collections.emptyMap();
    }

    public void setClientTagOverrides(Map<String, String> clientTagOverrides) {

        if (getClientTagOverrides().equals(clientTagOverrides)) {
            return;
        }

        // Null clears an existing local map in place rather than dropping it, so the empty map
        // then hides the project's overrides in the getter.
        if (clientTagOverrides == null) {
            if (this.clientTagOverrides != null) {
                this.clientTagOverrides.clear();
            }
        } else {
            this.clientTagOverrides = clientTagOverrides;
        }

        setLastUpdated();
    }

    public boolean isSuppressLegacyUnsigned() {
        return suppressLegacyUnsigned;
    }

    /**
     * This setting has no project fallback and calls setLastUpdated only when the value actually
     * changes.
     */
    public void setSuppressLegacyUnsigned(boolean suppressLegacyUnsigned) {
        if (this.suppressLegacyUnsigned != suppressLegacyUnsigned) {
            this.suppressLegacyUnsigned = suppressLegacyUnsigned;
            setLastUpdated();
        }
    }

    public void addClientTagOverride(String clientTagName, String clientTagOverride) {

        // The bean is marked updated, and the local map is created, before the null check. A call
        // with a null name or value therefore still leaves an empty local map that hides the
        // project's overrides.
        setLastUpdated();

        if (clientTagOverrides == null) {
            clientTagOverrides = new HashMap<>();
        }

        if (clientTagName == null || clientTagOverride == null) {
            return;
        }

        clientTagOverrides.put(clientTagName, clientTagOverride);
    }

    @Override
    public ApplicationLaunchConfigBean getGatewayProjectInfo() {
        return (ApplicationLaunchConfigBean) gatewayProjectInfo;
    }

    /**
     * Keeps the transient bean and its serialized name in step; null resets the name to an empty
     * string.
     */
    public void setFallbackApplication(ApplicationLaunchConfigBean fallbackApplication) {
        if (fallbackApplication == null) {
            this.fallbackApplication = null;
            this.fallbackApplicationName = "";
        } else {
            this.fallbackApplication = fallbackApplication;
            this.fallbackApplicationName = fallbackApplication.getName();
        }
    }

    public ApplicationLaunchConfigBean getFallbackApplication() {
        return fallbackApplication;
    }

    /**
     * Returns an empty string when the JSON contained null, so callers never get null.
     */
    public String getFallbackApplicationName() {
        return fallbackApplicationName != null ? fallbackApplicationName : "";
    }

    /**
     * The base version returns no arguments, whatever launcherApiVersion is.
     */
    public List<String> getLaunchArguments(int launcherApiVersion) {
        return Collections.emptyList();
    }

    /**
     * Empty when there is no gateway info, the platform version is null or blank, or Version.parse
     * throws anything, since every Throwable is caught.
     */
    protected Optional<Version> getGatewayVersion() {
        GatewayInfoBean gatewayInfoBean = getGatewayInfo();
        if (gatewayInfoBean == null) {
            return Optional.empty();
        } else {
            String version = gatewayInfoBean.getPlatformVersion();
            if (version == null || version.isBlank()) {
                return Optional.empty();
            } else {
                try {
                    return Optional.of(Version.parse(version));
                } catch (Throwable e) {
                    return Optional.empty();
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        ApplicationLaunchConfigBean that = (ApplicationLaunchConfigBean) o;
        return Objects.equals(windowMode, that.windowMode) &&
                Objects.equals(timeout, that.timeout) &&
                Objects.equals(screen, that.screen) &&
                Objects.equals(retries, that.retries) &&
                Objects.equals(initHeap, that.initHeap) &&
                Objects.equals(maxHeap, that.maxHeap) &&
                Objects.equals(sunJava2dD3d, that.sunJava2dD3d) &&
                Objects.equals(sunJava2dNoDraw, that.sunJava2dNoDraw) &&
                Objects.equals(jvmArguments, that.jvmArguments) &&
                Objects.equals(clientTagOverrides, that.clientTagOverrides) &&
                Objects.equals(fallbackApplicationName, that.fallbackApplicationName) &&
                Objects.equals(useCustomJre, that.useCustomJre) &&
                Objects.equals(customJrePath, that.customJrePath) &&
                Objects.equals(gatewayProjectInfo, that.gatewayProjectInfo) &&
                suppressLegacyUnsigned == that.suppressLegacyUnsigned;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), windowMode, timeout, screen, retries, initHeap, maxHeap,
                sunJava2dD3d, sunJava2dNoDraw, jvmArguments, clientTagOverrides, fallbackApplicationName,
                useCustomJre, customJrePath, gatewayProjectInfo, suppressLegacyUnsigned);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", ApplicationLaunchConfigBean.class.getSimpleName() + "[", "]")
                .add("windowMode='" + windowMode + "'")
                .add("timeout=" + timeout)
                .add("screen=" + screen)
                .add("retries=" + retries)
                .add("initHeap='" + initHeap + "'")
                .add("maxHeap='" + maxHeap + "'")
                .add("sunJava2dD3d=" + sunJava2dD3d)
                .add("sunJava2dNoDraw=" + sunJava2dNoDraw)
                .add("jvmArguments=" + jvmArguments)
                .add("clientTagOverrides=" + clientTagOverrides)
                .add("fallbackApplicationName='" + fallbackApplicationName + "'")
                .add("useCustomJre=" + useCustomJre)
                .add("customJrePath='" + customJrePath + "'")
                .add("fallbackApplication=" + fallbackApplication)
                .add("gatewayProjectInfo=" + gatewayProjectInfo)
                .add("name='" + name + "'")
                .add("description='" + description + "'")
                .add("gatewayInfo=" + gatewayInfo)
                .add("imagePath='" + imagePath + "'")
                .add("gatewayProjectInfo=" + gatewayProjectInfo)
                .add("suppressLegacyUnsigned=" + suppressLegacyUnsigned)
                .toString();
    }
}
