package com.garvozo.ignition.launcher.common.config.java;

import com.google.gson.annotations.SerializedName;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseGlobalConfig;
import com.garvozo.ignition.launcher.common.signverify.SignatureVerifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Global settings of the launchers of Java clients (Vision client, Designer): the common launcher
 * settings, the defaults a newly added application starts from, and how strictly the downloaded
 * client jar's signature is checked.
 */
public class GlobalLaunchConfigBean extends BaseGlobalConfig {

    /**
     * The serialized names are the JSON keys; renaming one stops existing configs from reading
     * that setting.
     */
    @SerializedName("client.defaults")
    private ClientDefaults clientDefaults = new ClientDefaults();

    @SerializedName("signature.verification.strength")
    private SignatureVerifier.Strength signVerifyStrength = SignatureVerifier.DEFAULT_STRENGTH;

    @SerializedName("auto.exit.on.launch")
    private boolean autoExitOnLaunch = false;

    /**
     * The gateway named by a legacy launch.xml that this config was converted from.
     */
    @SerializedName("first.start.gateway")
    private GatewayInfoBean firstStartGateway;

    /**
     * Gson leaves the field null when the JSON lacks it, so a fresh default set is made then.
     */
    public ClientDefaults getClientDefaults() {
        if (clientDefaults == null) {
            clientDefaults = new ClientDefaults();
        }
        return clientDefaults;
    }

    public SignatureVerifier.Strength getSignVerifyStrength() {
        // A null field reads as DEFAULT_STRENGTH, so callers never see a null strength.
        return Objects.requireNonNullElse(signVerifyStrength, SignatureVerifier.DEFAULT_STRENGTH);
    }

    /**
     * @return whether the launcher closes once it has started a client
     */
    public boolean isAutoExitOnLaunch() {
        return autoExitOnLaunch;
    }

    public void setAutoExitOnLaunch(boolean autoExitOnLaunch) {
        this.autoExitOnLaunch = autoExitOnLaunch;
    }

    public GatewayInfoBean getFirstStartGateway() {
        return firstStartGateway;
    }

    public void setFirstStartGateway(GatewayInfoBean firstStartGateway) {
        this.firstStartGateway = firstStartGateway;
    }

    /**
     * A JVM argument that every new client gets (a legacy launch.xml's client JVM arguments).
     */
    public void addJvmArgument(String jvmArgument) {
        // Goes through getClientDefaults, so a missing defaults object is created before the
        // argument is added.
        getClientDefaults().addJvmArgument(jvmArgument);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        GlobalLaunchConfigBean that = (GlobalLaunchConfigBean) o;
        // Compares through the getters, so a null field equals its default value; hashCode uses
        // the same getters, so equal beans hash equally.
        return Objects.equals(getClientDefaults(), that.getClientDefaults())
            && getSignVerifyStrength() == that.getSignVerifyStrength()
            && autoExitOnLaunch == that.autoExitOnLaunch
            && Objects.equals(firstStartGateway, that.firstStartGateway);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getClientDefaults(), getSignVerifyStrength(), autoExitOnLaunch, firstStartGateway);
    }

    /**
     * The settings a newly added application starts with; each application can change its own
     * copy afterwards. Unset heap sizes leave the choice to the client's own defaults.
     */
    public static class ClientDefaults {

        /**
         * The keys are shared with ApplicationLaunchConfigBean, so a default and an application's
         * own setting use the same JSON name.
         */
        @SerializedName(ApplicationLaunchConfigBean.TIMEOUT_KEY)
        private int timeout = 30;

        @SerializedName(ApplicationLaunchConfigBean.RETRIES_KEY)
        private int retries = -1;

        @SerializedName(ApplicationLaunchConfigBean.INIT_HEAP_KEY)
        private String initHeap = "";

        @SerializedName(ApplicationLaunchConfigBean.MAX_HEAP_KEY)
        private String maxHeap = "";

        @SerializedName("jvm.arguments")
        private List<String> jvmArguments = new ArrayList<>();

        @SerializedName("client.tag.overrides")
        private Map<String, String> clientTagOverrides = new HashMap<>();

        @SerializedName("use.custom.jre")
        private boolean useCustomJre = false;

        /**
         * The string holds ${JAVA_HOME} literally; nothing here expands it.
         */
        @SerializedName(ApplicationLaunchConfigBean.CUSTOM_JRE_PATH_KEY)
        private String customJrePath = "${JAVA_HOME}/bin/java";

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public int getRetries() {
            return retries;
        }

        public void setRetries(int retries) {
            this.retries = retries;
        }

        public String getInitHeap() {
            return initHeap;
        }

        public void setInitHeap(String initHeap) {
            this.initHeap = initHeap;
        }

        public String getMaxHeap() {
            return maxHeap;
        }

        public void setMaxHeap(String maxHeap) {
            this.maxHeap = maxHeap;
        }

        /**
         * Each call gives a new list, so an application made from the defaults does not share
         * (and change) the defaults' list.
         */
        public List<String> getJvmArguments() {
            return jvmArguments == null ? new ArrayList<>() : new ArrayList<>(jvmArguments);
        }

        public void setJvmArguments(List<String> jvmArguments) {
            // Copies the list, so the caller's later changes do not reach the defaults; a null
            // list throws NullPointerException.
            this.jvmArguments = new ArrayList<>(jvmArguments);
        }

        public void addJvmArgument(String jvmArgument) {
            // The list can be null when it was read from JSON.
            if (jvmArguments == null) {
                jvmArguments = new ArrayList<>();
            }
            // Duplicates are dropped: adding an argument twice keeps one entry, in first-added
            // order.
            if (!jvmArguments.contains(jvmArgument)) {
                jvmArguments.add(jvmArgument);
            }
        }

        /**
         * Each call gives a new map, for the same reason as {@link #getJvmArguments()}.
         */
        public Map<String, String> getClientTagOverrides() {
            return clientTagOverrides == null ? new HashMap<>() : new HashMap<>(clientTagOverrides);
        }

        public void setClientTagOverrides(Map<String, String> clientTagOverrides) {
            // Copies the map, so the caller's later changes do not reach the defaults; a null map
            // throws NullPointerException.
            this.clientTagOverrides = new HashMap<>(clientTagOverrides);
        }

        public void addClientTagOverride(String clientTag, String value) {
            if (clientTagOverrides == null) {
                clientTagOverrides = new HashMap<>();
            }
            // A later value for the same tag replaces the earlier one.
            clientTagOverrides.put(clientTag, value);
        }

        public boolean isUseCustomJre() {
            return useCustomJre;
        }

        public String getCustomJrePath() {
            return customJrePath;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ClientDefaults that = (ClientDefaults) o;
            return timeout == that.timeout && retries == that.retries && useCustomJre == that.useCustomJre
                && Objects.equals(initHeap, that.initHeap) && Objects.equals(maxHeap, that.maxHeap)
                && Objects.equals(jvmArguments, that.jvmArguments)
                && Objects.equals(clientTagOverrides, that.clientTagOverrides)
                && Objects.equals(customJrePath, that.customJrePath);
        }

        @Override
        public int hashCode() {
            return Objects.hash(timeout, retries, initHeap, maxHeap, jvmArguments, clientTagOverrides, useCustomJre,
                customJrePath);
        }
    }
}
