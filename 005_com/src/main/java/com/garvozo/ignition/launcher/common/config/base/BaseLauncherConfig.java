/*
 * Holds the serialized launcher settings (a version number, one global config and a list of
 * per-application configs) and keeps a JavaFX observable copy of the application list in step with
 * the serialized list. Adding, removing or replacing applications through this class updates both
 * lists, and readOnlyAppList exposes the observable copy without write access. The transient
 * fields (data directory, targeted override application, observable lists) stay out of JSON. Both
 * observable lists are rebuilt lazily from the serialized list when they are found null.
 * upgradeToV1 migrates version-less data.
 */
package com.garvozo.ignition.launcher.common.config.base;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public abstract class BaseLauncherConfig<T extends BaseApplicationConfig, U extends BaseGlobalConfig> implements UpgradeSupport {

    @SerializedName("version")
    protected Integer version;

    @SerializedName("global")
    protected U globalLaunchConfigBean;

    @SerializedName("applications")
    protected List<T> applicationLaunchConfigBeans;

    /**
     * Transient, so it is not written to JSON; equals, hashCode and toString still include it.
     */
    protected transient String dataDir;

    protected transient T overrideTargetedApplication;

    /**
     * The observable list is a separate list from applicationLaunchConfigBeans, so the two match
     * only while changes go through this class's add, remove and set methods.
     */
    private transient ObservableList<T> apps = FXCollections.observableArrayList();
    private transient ObservableList<T> readOnly = FXCollections.unmodifiableObservableList(apps);

    public BaseLauncherConfig(U globalLaunchConfigBean) {
        this.globalLaunchConfigBean = globalLaunchConfigBean;
        this.applicationLaunchConfigBeans = new ArrayList<>();
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public String getDataDir() {
        return dataDir;
    }

    /**
     * With incrementName, the suffix is always built from the original name, so the counter rises
     * until the name is free. For example, "Main" with "Main" and "Main (1)" already present
     * becomes "Main (2)". The bean is added to the observable list before the abstract overload
     * runs, whatever that overload returns.
     */
    public boolean addApplicationConfig(T applicationLaunchConfigBean, boolean incrementName) {
        if (incrementName) {
            int count = 0;
            String name = applicationLaunchConfigBean.getName();
            while (getApplicationConfigBeans().stream().anyMatch(app -> app.getName().equals(applicationLaunchConfigBean.getName()))) {
                count++;
                applicationLaunchConfigBean.setName(name + " (" + count + ")");
            }
        }
        apps().add(applicationLaunchConfigBean);
        return addApplicationConfig(applicationLaunchConfigBean);
    }

    public abstract boolean addApplicationConfig(T applicationLaunchConfigBean);

    /**
     * Removes from both lists, but only the serialized list's result is returned.
     */
    public boolean removeApplicationConfig(T application) {
        apps().remove(application);
        return applicationLaunchConfigBeans.remove(application);
    }

    /**
     * Exact, case-sensitive match; the first hit wins and null means no match.
     */
    public T getApplicationConfig(String name) {
        return applicationLaunchConfigBeans.stream()
                .filter(app -> app.getName().equals(name))
                .findFirst().orElse(null);
    }

    public List<T> getApplicationConfigBeans() {
        return applicationLaunchConfigBeans;
    }

    /**
     * The observable list gets a copy of the elements, while the given list itself becomes the
     * serialized list.
     */
    public void setApplicationLaunchConfigBeans(List<T> applicationLaunchConfigBeans) {
        apps().clear();
        apps().addAll(applicationLaunchConfigBeans);
        this.applicationLaunchConfigBeans = applicationLaunchConfigBeans;
    }

    /**
     * Seeds a new observable list from the serialized list when the field is null, so later reads
     * see the stored applications.
     */
    private ObservableList<T> apps() {
        if (apps == null) {
            apps = FXCollections.observableArrayList(applicationLaunchConfigBeans);
        }
        return apps;
    }

    /**
     * Wraps apps(), so adds and removes made through this class show up in the returned view and
     * reach its listeners.
     */
    public ObservableList<T> readOnlyAppList() {
        if (readOnly == null) {
            readOnly = FXCollections.unmodifiableObservableList(apps());
        }
        return readOnly;
    }

    public U getGlobalLaunchConfigBean() {
        return globalLaunchConfigBean;
    }

    public void setGlobalLaunchConfigBean(U globalLaunchConfigBean) {
        this.globalLaunchConfigBean = globalLaunchConfigBean;
    }

    public T getOverrideTargetedApplication() {
        return overrideTargetedApplication;
    }

    public void setOverrideTargetedApplication(T overrideTargetedApplication) {
        this.overrideTargetedApplication = overrideTargetedApplication;
    }


    @Override
    public void upgradeToV1() {
        // The version guard makes the step run at most once, so calling upgradeAll again leaves
        // the global config as it is.
        if (this.version == null || this.version < 1) {
            this.version = 1;
            this.globalLaunchConfigBean.upgradeToV1();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseLauncherConfig<?, ?> that = (BaseLauncherConfig<?, ?>) o;
        return Objects.equals(globalLaunchConfigBean, that.globalLaunchConfigBean) &&
                Objects.equals(applicationLaunchConfigBeans, that.applicationLaunchConfigBeans) &&
                Objects.equals(dataDir, that.dataDir)
                && Objects.equals(overrideTargetedApplication, that.overrideTargetedApplication);
    }

    @Override
    public int hashCode() {
        return Objects.hash(globalLaunchConfigBean, applicationLaunchConfigBeans, dataDir, overrideTargetedApplication);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", BaseLauncherConfig.class.getSimpleName() + "[", "]")
                .add("globalLaunchConfigBean=" + globalLaunchConfigBean)
                .add("applicationLaunchConfigBeans=" + applicationLaunchConfigBeans)
                .add("dataDir='" + dataDir + "'")
                .add("overrideTargetedApplication='" + overrideTargetedApplication + "'")
                .toString();
    }
}
