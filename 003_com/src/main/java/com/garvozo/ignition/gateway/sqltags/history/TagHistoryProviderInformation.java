/*
 * Carries descriptive details about one history provider: a name, a ProfileStatus held in its own
 * field, and extra properties such as whether storage is allowed. It can be built directly from a
 * name or assembled step by step through the nested Builder.
 */
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.sqltags.model.BasicInformation;
import com.garvozo.ignition.gateway.model.ProfileStatus;

public class TagHistoryProviderInformation extends BasicInformation {

    public static final String KEY_STATUS = "Status.SQLTags.History.ProviderInfo.Status";
    public static final String KEY_ALLOWS_STORAGE = "Status.SQLTags.History.ProviderInfo.AllowsStorage";
    public static final String KEY_STORAGE_METRIC = "Status.SQLTags.History.ProviderInfo.StorageMetric";
    public static final String KEY_QUERY_METRIC = "Status.SQLTags.History.ProviderInfo.QueryMetric";

    private ProfileStatus status;

    /**
     * Starts with a null name; only the Builder uses this, and its name() call sets the name
     * afterwards.
     */
    private TagHistoryProviderInformation() {
        super(null);
    }

    public TagHistoryProviderInformation(final String name) {
        super(name);
    }

    public ProfileStatus getStatus() {
        return status;
    }

    public void setStatus(final ProfileStatus status) {
        this.status = status;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Every setter call mutates this single instance, and build() returns that same object, so
         * further Builder calls after build() still change it.
         */
        private TagHistoryProviderInformation ret = new TagHistoryProviderInformation();

        public Builder name(final String name) {
            ret.setName(name);
            return this;
        }

        public Builder status(final ProfileStatus status) {
            ret.setStatus(status);
            return this;
        }

        public Builder allowsStorage(final boolean val) {
            // The flag goes into the properties map under the key "allowsStorage", wrapped as a
            // NamedValue named with KEY_ALLOWS_STORAGE.
            ret.getProperties().put("allowsStorage", NamedValue.of(KEY_ALLOWS_STORAGE, val));
            return this;
        }

        public TagHistoryProviderInformation build() {
            return ret;
        }
    }
}
