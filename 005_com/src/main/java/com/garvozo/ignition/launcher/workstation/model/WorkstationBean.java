/*
 * Holds the workstation launcher's application configs plus a device identifier, and delegates the
 * keyboard and Linux sandbox settings to the shared global config. Application names act as unique
 * keys when adding, and the identifier is created or repaired lazily when it is read.
 */
package com.garvozo.ignition.launcher.workstation.model;

import com.google.gson.annotations.SerializedName;
import com.garvozo.ignition.launcher.common.config.base.BaseLauncherConfig;
import com.garvozo.ignition.launcher.workstation.launch.WorkstationLauncher;

import java.util.Objects;
import java.util.UUID;

public class WorkstationBean extends BaseLauncherConfig<WorkstationApplicationBean, WorkstationGlobalConfig> {

    @SerializedName("device.identifier")
    private String uuid;

    public WorkstationBean(WorkstationGlobalConfig globalLaunchConfigBean) {
        super(globalLaunchConfigBean);
    }

    @Override
    public boolean addApplicationConfig(WorkstationApplicationBean applicationConfig) {
        if(getApplicationConfig(applicationConfig.getName()) == null) {
            return applicationLaunchConfigBeans.add(applicationConfig);
        }
        return false;
    }

    /**
     * Generates a random UUID when none is stored and replaces a stored value that does not parse
     * as a UUID. A read can therefore change the persisted field, and the returned text always
     * parses as a UUID.
     */
    public String getUuid() {
        if(this.uuid == null) {
            this.uuid = UUID.randomUUID().toString();
        } else {
            try {
                // check if existing one is valid
                UUID.fromString(this.uuid);
            } catch (IllegalArgumentException ex) {
                // generate a new identifier
                WorkstationLauncher.LOGGER.warnf("device identifier invalid. generating a new one.");
                this.uuid = UUID.randomUUID().toString();
            }
        }

        return uuid;
    }

    public boolean isUseVirtualKeyboard() {
        return globalLaunchConfigBean.isUseOnScreenKeyboard();
    }

    public WorkstationGlobalConfig.LinuxSandboxMode getLinuxSandbox() {
        return globalLaunchConfigBean.getLinuxSandbox();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        WorkstationBean that = (WorkstationBean) o;
        return Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), uuid);
    }
}
