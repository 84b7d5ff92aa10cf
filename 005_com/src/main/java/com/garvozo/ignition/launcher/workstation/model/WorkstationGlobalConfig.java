/*
 * Holds the workstation-wide settings added to the base global config: on-screen keyboard use, the
 * Linux sandbox mode and the URI schemes allowed to open on the host. The field initializers
 * supply defaults whenever the object is built through its no-arg constructor and the JSON omits a
 * key.
 */
package com.garvozo.ignition.launcher.workstation.model;

import com.google.gson.annotations.SerializedName;
import com.garvozo.ignition.launcher.common.config.base.BaseGlobalConfig;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public class WorkstationGlobalConfig extends BaseGlobalConfig {
    @SerializedName("javafx.virtual.keyboard")
    private boolean useOnScreenKeyboard = false;
    @SerializedName("linux.sandbox")
    private LinuxSandboxMode linuxSandbox = LinuxSandboxMode.BEST_EFFORT;
    @SerializedName("allow.uri.schemes")
    private Set<String> hostUriSchemes = Set.of("perspective", "vision", "designer");

    public boolean isUseOnScreenKeyboard() {
        return useOnScreenKeyboard;
    }

    public LinuxSandboxMode getLinuxSandbox() {
        return linuxSandbox;
    }

    public void setLinuxSandbox(LinuxSandboxMode linuxSandbox) {
        this.linuxSandbox = linuxSandbox;
    }

    public Set<String> getHostUriSchemes() {
        return Objects.requireNonNullElse(hostUriSchemes, Collections.emptySet());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        WorkstationGlobalConfig that = (WorkstationGlobalConfig) o;
        return useOnScreenKeyboard == that.useOnScreenKeyboard && linuxSandbox == that.linuxSandbox
            && Objects.equals(
            hostUriSchemes,
            that.hostUriSchemes
        );
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), useOnScreenKeyboard, linuxSandbox, hostUriSchemes);
    }

    /**
     * Serialized by constant name under linux.sandbox; BEST_EFFORT is the field default.
     */
    public enum LinuxSandboxMode {
        DISABLED,
        BEST_EFFORT,
        ENABLED
    }
}
