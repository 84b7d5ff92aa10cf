package com.garvozo.ignition.gateway.tags.managed;

import com.garvozo.ignition.common.QualifiedPathTransform;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence;
import com.garvozo.ignition.common.util.Flags;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A provider must have a name, but we can configure a lot more.
 * @see ManagedTagProvider
 */
public class ManagedTagProviderConfiguration implements Serializable {

    private final String name;
    private final boolean allowTagCustomization;
    private final boolean allowTagDeletion;
    private final boolean persistTags;
    private final boolean allowDefaultWriteHandling;
    private final boolean synchronizeMemoryValues;
    private final boolean enableTagReferenceStore;
    private final long staleTimeout;
    private final Flags attributes;
    private final String mountPath;
    private final TagProviderValuePersistence valuePersistence;
    /**
     * Not final, but nothing in this class reassigns it after construction.
     */
    private HistoryAssociation historyAssociation;
    /**
     * A boxed Boolean, so a builder can set it to null.
     */
    private final Boolean preserveDbTimestamp;
    private final @Nullable QualityCode initialDbQuality;

    private ManagedTagProviderConfiguration(Builder builder) {
        this.name = builder.name;
        this.allowTagCustomization = builder.allowTagCustomization;
        this.allowTagDeletion = builder.allowTagDeletion;
        this.persistTags = builder.persistTags;
        this.allowDefaultWriteHandling = builder.allowDefaultWriteHandling;
        this.synchronizeMemoryValues = builder.synchronizeMemoryValues;
        this.enableTagReferenceStore = builder.enableTagReferenceStore;
        this.staleTimeout = builder.staleTimeout;
        this.attributes = builder.attributes;
        this.mountPath = builder.mountPath;
        this.valuePersistence = builder.valuePersistence;
        this.historyAssociation = builder.historyAssociation;
        this.preserveDbTimestamp = builder.preserveDbTimestamp;
        this.initialDbQuality = builder.initialDbQuality;
    }

    /**
     * Get the name assigned to this managed provider.
     *
     * @return the name of the provider
     */
    public String getName() {
        return name;
    }

    /**
     * A provider may allow customization of configuration for child tags
     *
     * @return true if users or code are permitted to alter properties of child tags
     */
    public boolean getAllowTagCustomization() {
        return allowTagCustomization;
    }

    /**
     * A provider may allow tags or folders to be deleted.
     *
     * @return true if users have the ability to remove tags and or folder nodes or code initiates a delete event
     */
    public boolean getAllowTagDeletion() {
        return allowTagDeletion;
    }

    /**
     * Remember if tag configuration or value we changed?
     *
     * @return true if tag folder structure and tag values are persisted.
     */
    public boolean getPersistTags() {
        return persistTags;
    }

    /**
     * Does this provider create a value store beyond the memory cache
     *
     * @return true if {@link TagProviderValuePersistence} is any option other than none.
     */
    public boolean canStoreValues() {
        return getValuePersistence() != TagProviderValuePersistence.None;
    }

    /**
     * @return The stale timeout in MS.
     */
    public long getStaleTimeoutMS() {
        return staleTimeout;
    }

    /**
     * Get the root node name. This is defaulted to an empty String, but can be modified.
     *
     * @return the root node name.
     */
    public String getMountPath() {
        return mountPath;
    }

    /**
     * Where is the value cache stored?
     *
     * @return the value storage strategy.
     */
    public TagProviderValuePersistence getValuePersistence() {
        return valuePersistence;
    }

    /**
     * @return the collection of attributes to tweak some behaviour of the tag provider.
     */
    public Flags getAttributes() {
        return attributes;
    }

    /**
     * Does the provider default to simple memory/database operations for writes
     *
     * @return if the provider will automatically perform memory or database writes.
     */
    public boolean getAllowDefaultWriteHandling() {
        return allowDefaultWriteHandling;
    }

    /**
     * If the system contains a pre-existing memory provider that stores the same path, should the start-up values be inherited.
     *
     * @return true if values should be copied from the memory provider
     */
    public boolean getSynchronizeMemoryValues() {
        return synchronizeMemoryValues;
    }

    /**
     * @return is this managed provider enabling the tag reference store
     */
    public boolean getEnableTagReferenceStore() {
        return enableTagReferenceStore;
    }

    /**
     * Do the values of the provider contain data types
     *
     * @return shorthand for {@code getAttributes().hasFlag(512)}
     */
    public boolean hasDataTypes() {
        // Must use the same flag value as Builder.hasDataTypes.
        return getAttributes().hasFlag(512);
    }

    public @Nullable HistoryAssociation getHistorianAssociation() {
        return historyAssociation;
    }

    public Boolean getPreserveDbTimestamp() {
        return preserveDbTimestamp;
    }

    public @Nullable QualityCode getInitialDbQuality() {
        return initialDbQuality;
    }

    public EditRights getEditRights() {
        // Only customization and deletion rights come from this configuration; the other two
        // rights are always false.
        return  EditRights.create(false, getAllowTagCustomization(), false, getAllowTagDeletion());
    }

    public Builder toBuilder() {
        // The builder copies this configuration's Flags, so setAttribute on it leaves this object
        // unchanged.
        return new Builder( this );
    }

    /**
     * Create a default builder for this configuration
     *
     * @return a new builder instance with the provider name.
     */
    public static Builder builder(String name) {
        return new Builder( name );
    }

    public static class Builder {
        private final String name;
        private boolean allowTagCustomization = true;
        private boolean allowTagDeletion = false;
        private boolean persistTags = false;
        private boolean allowDefaultWriteHandling = false;
        private boolean synchronizeMemoryValues = false;
        private boolean enableTagReferenceStore = false;
        private long staleTimeout = 0;
        /**
         * Each builder starts with its own Flags; setAttribute mutates it in place.
         */
        private Flags attributes = new Flags();
        private String mountPath = "";
        /**
         * Values are stored in the database unless another persistence is chosen.
         */
        private TagProviderValuePersistence valuePersistence = TagProviderValuePersistence.Database;

        private HistoryAssociation historyAssociation;

        private Boolean preserveDbTimestamp = false;

        private QualityCode initialDbQuality = null;

        public Builder(String name) {
            this.name = name;
        }

        public Builder(ManagedTagProviderConfiguration config) {
            name = config.name;
            allowTagCustomization = config.allowTagCustomization;
            allowTagDeletion = config.allowTagDeletion;
            persistTags = config.persistTags;
            allowDefaultWriteHandling = config.allowDefaultWriteHandling;
            synchronizeMemoryValues = config.synchronizeMemoryValues;
            staleTimeout = config.staleTimeout;
            // Copied, so setting a flag here leaves the source configuration unchanged.
            attributes = config.attributes.clone();
            mountPath = config.mountPath;
            valuePersistence = config.valuePersistence;
            historyAssociation = config.historyAssociation;
            enableTagReferenceStore = config.enableTagReferenceStore;
            preserveDbTimestamp = config.preserveDbTimestamp;
            initialDbQuality = config.initialDbQuality;
        }

        /**
         * A provider may allow customization of configuration for child tags
         *
         * @param allow true if users or code are permitted to alter properties of child tags
         */
        public Builder allowTagCustomization(boolean allow) {
            this.allowTagCustomization = allow;
            return this;
        }

        /**
         * A provider may allow tags or folders to be deleted.
         *
         * @param allow true if users have the ability to remove tags and or folder nodes or code initiates a delete event
         */
        public Builder allowTagDeletion(boolean allow) {
            this.allowTagDeletion = allow;
            return this;
        }

        /**
         * Remember if tag configuration or value we changed?
         *
         * @param allow true if tag folder structure and tag values are persisted.
         */
        public Builder persistTags(boolean allow) {
            this.persistTags = allow;
            return this;
        }

        /**
         * Does the provider default to simple memory/database operations for writes
         *
         * @param allow if the provider will automatically perform memory or database writes.
         */
        public Builder allowDefaultWriteHandling(boolean allow) {
            this.allowDefaultWriteHandling = allow;
            return this;
        }

        /**
         * If the system contains a pre-existing memory provider that stores the same path, should the start-up values be inherited.
         *
         * @param allow true if values should be copied from the memory provider
         */
        public Builder synchronizeMemoryValues(boolean allow) {
            this.synchronizeMemoryValues = allow;
            return this;
        }

        /**
         * @param enable is this managed provider enabling the tag reference store
         */
        public Builder enableTagReferenceStore(boolean enable) {
            this.enableTagReferenceStore = enable;
            return this;
        }

        /**
         * @param timeout The stale timeout in MS. Default is 0.
         */
        public Builder staleTimeout(long timeout) {
            this.staleTimeout = timeout;
            return this;
        }

        /**
         * Set or clear the specified attribute flag.
         *
         * @param value true to set the flag, false to clear it
         */
        public Builder setAttribute(int flag, boolean value) {
            // Mutates the shared Flags instance, which may also belong to an existing
            // configuration built from this builder.
            attributes.setFlag(flag, value);
            return this;
        }

        /**
         * Set or clear the data types attribute flag.
         *
         * @param value enable the setting.
         */
        public Builder hasDataTypes(boolean value) {
            // Must use the same flag value that hasDataTypes() on the configuration checks.
            attributes.setFlag(512, value);
            return this;
        }

        /**
         * Set or clear the backfill attribute flag.
         *
         * @param allow enable the setting that supports adding older tag values.
         */
        public Builder allowBackfill(boolean allow) {
            attributes.setFlag(2048, allow);
            return this;
        }

        /**
         * The root path of the mounted folder
         */
        public Builder mountPath(String path) {
            this.mountPath = path;
            return this;
        }

        /**
         * How are values stored for this provider
         */
        public Builder valuePersistence(TagProviderValuePersistence persistence) {
            this.valuePersistence = persistence;
            return this;
        }

        /**
         * Associate this provider with a history provider.
         *
         * @param providerName the history provider name.
         * @param pathAdapter transforms a {@link com.garvozo.ignition.common.QualifiedPath};
         *                    if <code>null</code>, paths are left unchanged.
         */
        public Builder historyAssociation(String providerName, QualifiedPathTransform pathAdapter) {
            // Replaces any association set earlier; a null transform becomes identity.
            this.historyAssociation = new HistoryAssociation( providerName, pathAdapter );
            return this;
        }

        /**
         * @param preserveDbTimestamp set the value.
         */
        public Builder preserveDbTimestamp(Boolean preserveDbTimestamp) {
            this.preserveDbTimestamp = preserveDbTimestamp;
            return this;
        }

        /**
         * The quality to use for values written to the database, may be <code>null</code>.
         */
        public Builder initialDbQuality(QualityCode initialDbQuality) {
            this.initialDbQuality = initialDbQuality;
            return this;
        }

        /**
         * Create a new instance of a configuration
         *
         * @return a new instance of a {@link ManagedTagProviderConfiguration}
         */
        public ManagedTagProviderConfiguration build() {
            return new ManagedTagProviderConfiguration( this );
        }
    }

    @Override
    public String toString() {
        return "ManagedTagProviderConfiguration{" +
            "name='" + name + '\'' +
            ", allowTagCustomization=" + allowTagCustomization +
            ", allowTagDeletion=" + allowTagDeletion +
            ", persistTags=" + persistTags +
            ", allowDefaultWriteHandling=" + allowDefaultWriteHandling +
            ", synchronizeMemoryValues=" + synchronizeMemoryValues +
            ", enableTagReferenceStore=" + enableTagReferenceStore +
            ", staleTimeout=" + staleTimeout +
            ", attributes=" + attributes +
            ", mountPath='" + mountPath + '\'' +
            ", valuePersistence=" + valuePersistence +
            ", preserveDbTimestamp=" + preserveDbTimestamp +
            ", initialDbQuality=" + initialDbQuality +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ManagedTagProviderConfiguration that = (ManagedTagProviderConfiguration) o;
        // synchronizeMemoryValues, enableTagReferenceStore and historyAssociation are not
        // compared, so configurations differing only in those are equal.
        return allowTagCustomization == that.allowTagCustomization &&
            allowTagDeletion == that.allowTagDeletion &&
            persistTags == that.persistTags &&
            staleTimeout == that.staleTimeout &&
            allowDefaultWriteHandling == that.allowDefaultWriteHandling &&
            Objects.equals( name, that.name ) &&
            Objects.equals( attributes, that.attributes ) &&
            Objects.equals( mountPath, that.mountPath ) &&
            valuePersistence == that.valuePersistence &&
            Objects.equals( preserveDbTimestamp, that.preserveDbTimestamp ) &&
            Objects.equals( initialDbQuality, that.initialDbQuality );
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, keeping the two consistent.
        return Objects.hash( name, allowTagCustomization, allowTagDeletion, persistTags,
            staleTimeout, allowDefaultWriteHandling, attributes, mountPath,
            valuePersistence, preserveDbTimestamp, initialDbQuality );
    }

    public static class HistoryAssociation {
        String provider;
        QualifiedPathTransform transform;

        public HistoryAssociation(String provider, QualifiedPathTransform transform) {
            this.provider = provider;
            // A null transform becomes the identity, so getPathTransform never returns null.
            this.transform = transform == null ? p -> p : transform;
        }

        public String getProvider() {
            return provider;
        }

        public QualifiedPathTransform getPathTransform() {
            return transform;
        }
    }
}
