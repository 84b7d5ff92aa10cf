package com.garvozo.ignition.gateway.tags.managed;

import com.garvozo.ignition.common.util.Flags;

import java.io.Serializable;
import java.util.Objects;

/**
 * Configuration information for a managed tag provider.
 */
public class ProviderConfiguration implements Serializable {
    /**
     * Fields are compared as a whole by equals and hashCode, so any new field must be added to
     * both.
     */
    private String name = null;
    private boolean allowTagCustomization = true;
    private boolean allowTagDeletion = false;
    private boolean persistTags = false;
    private boolean persistValues = false;
    private boolean allowDefaultWriteHandling = false;
    /**
     * Milliseconds; 0 means the value never goes stale.
     */
    private long staleTimeout = 0;
    /**
     * Mutable and shared by reference through getAttributes, so callers who change it also change
     * this configuration's equality.
     */
    private Flags attributes = new Flags();
    /**
     * Empty by default, meaning no mount path has been set.
     */
    private String mountPath = "";

    public ProviderConfiguration(String name) {
        this.name = name;
    }

    /**
     * @return The name of the provider.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the provider.
     * @param name The provider name.
     * @return This object.
     */
    public ProviderConfiguration setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Determine if the provider allows tag properties to be modified by the user, such as through the Designer
     * or Vision Tag Browser.
     * @return True if tag customization should be allowed.
     */
    public boolean getAllowTagCustomization() {
        return allowTagCustomization;
    }

    /**
     * Determine if the provider allows tags to be deleted by the user.
     * @return True if tags may be deleted by the user.
     */
    public boolean getAllowTagDeletion() {
        return allowTagDeletion;
    }

    /**
     * Determine if the provider persists tag configuration.
     * @return True if the tag is configuration is persisted.
     */
    public boolean getPersistTags() {
        return persistTags;
    }

    /**
     * Determine if the provider persists tag values between restarts.
     * @return True if tag values are persisted.
     */
    public boolean getPersistValues() {
        return persistValues;
    }

    /**
     * Provide a timeout period for values. After this timeout period is reached, the value in the tag
     * will change to Stale. A timeout of 0 indicates that the value may always remain in its current
     * state.
     * @return The time in milliseconds before the tag value will go stale.
     */
    public long getStaleTimeoutMS() {
        return staleTimeout;
    }

    /**
     * Returns a path on the gateway host that will contain the configuration for the tag provider, if the
     * provider supports this feature.
     * @return A path on the gateway host where the configuration will be stored.
     */
    public String getMountPath() {
        return mountPath;
    }

    /**
     * Returns a flags object with additional configuration information.
     *
     * @return Additional configuration information.
     */
    public Flags getAttributes() {
        return attributes;
    }

    /**
     * Returns true to instruct the TagManager to handle writes as a default action if the provider does not
     * register a write handler for the tags managed by this provider.
     *
     * @return true to instruct the TagManager to handle writes as a default action if the provider does not
     * register a write handler for the tags managed by this provider.
     */
    public boolean getAllowDefaultWriteHandling() {
        return allowDefaultWriteHandling;
    }

    /**
     * Check if the tag provider maintains its own data types.
     * @return True if this provider maintains its own data types.
     */
    public boolean hasDataTypes() {
        // attribute flag 512 marks a provider with its own data types
        return getAttributes().hasFlag(512);
    }

    /**
     * Determines whether or not the provider allows the user to modify tag properties. When false, the provider
     * is typically maintaining configuration out of band, such as files on the local or remote machine.
     * @param value True if tag properties may be modified.
     * @return This object.
     */
    public ProviderConfiguration setAllowTagCustomization(boolean value) {
        allowTagCustomization = value;
        return this;
    }

    /**
     * Determines whether or not the provider allows the user to delete tags.
     * @param value True if tag deletion should be allowed.
     * @return This object.
     */
    public ProviderConfiguration setAllowTagDeletion(boolean value) {
        allowTagDeletion = value;
        return this;
    }

    /**
     * Determines whether or not the provider persists tag configuration. A provider needing this option will create
     * its own configuration store, typically an XML, database or other configuration file.
     * @param value True if tag configuration should be persisted.
     * @return This object.
     */
    public ProviderConfiguration setPersistTags(boolean value) {
        persistTags = value;
        return this;
    }

    /**
     * Determines whether or not the provider persists tag values between restarts. A provider needing this option will
     * be responsible for creating the configuration store, typically as an XML or database configuration file.
     * @param value True if tag values should be persisted.
     * @return This object.
     */
    public ProviderConfiguration setPersistValues(boolean value) {
        persistValues = value;
        return this;
    }

    /**
     * Provide a timeout period for values. After this timeout period is reached, the value in the tag
     * will change to Stale. A timeout of 0 indicates that the value may always remain in its current
     * state.
     * @param value The time in milliseconds before the tag value will go stale.
     * @return This object.
     */
    public ProviderConfiguration setStaleTimeoutMS(long value) {
        staleTimeout = value;
        return this;
    }

    /**
     * Allows flags to be set that dictate additional configuration, none of which are usually applicable to the
     * provider.
     * @param flag The flag to set or clear.
     * @param value The value of the flag.
     * @return This object.
     */
    public ProviderConfiguration setAttribute(int flag, boolean value) {
        // Changing attributes after the configuration has been used as a key changes its hashCode.
        attributes.setFlag(flag, value);
        return this;
    }

    /**
     * Allows a provider to configure a path on the gateway host for its configuration.
     * @param value A path to a file or directory where the configuration can be stored.
     * @return This object.
     */
    public ProviderConfiguration setMountPath(String value) {
        mountPath = value;
        return this;
    }

    /**
     * Instructs the TagManager that the provider will be maintaining its own tag data types.
     * @param value True if the provider will maintain its own tag data types.
     * @return This object.
     */
    public ProviderConfiguration setHasDataTypes(boolean value) {
        // Writes the same attribute flag that hasDataTypes reads, so the two always agree.
        getAttributes().setFlag(512, value);
        return this;
    }

    /**
     * Set to true to instruct the TagManager to handle writes as a default action if the provider does not
     * register a write handler for the tags managed by this provider. If this value is true, the TagManager
     * will provide fallback write handling actions to the provider, but the provider can still intercept
     * and override any write operations on a tag by tag basis. By default, the TagManager will not provide
     * any write handling and will leave it up to the provider to implement.
     *
     * @param value True to instruct the TagManager to provide fallback write handling to the provider.
     * @return This object.
     */
    public ProviderConfiguration setAllowDefaultWriteHandling(boolean value) {
        this.allowDefaultWriteHandling = value;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Compares exact classes, so a subclass instance is never equal to a base instance.
        if (o == null || getClass() != o.getClass()) return false;

        ProviderConfiguration that = (ProviderConfiguration) o;

        return allowTagCustomization == that.allowTagCustomization
            && allowTagDeletion == that.allowTagDeletion
            && persistTags == that.persistTags
            && persistValues == that.persistValues
            && staleTimeout == that.staleTimeout
            && allowDefaultWriteHandling == that.allowDefaultWriteHandling
            && Objects.equals(name, that.name)
            && Objects.equals(attributes, that.attributes)
            && Objects.equals(mountPath, that.mountPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, allowTagCustomization, allowTagDeletion, persistTags, persistValues, staleTimeout, allowDefaultWriteHandling, attributes, mountPath);
    }
}
