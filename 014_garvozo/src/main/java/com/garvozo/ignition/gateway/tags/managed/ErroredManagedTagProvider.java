package com.garvozo.ignition.gateway.tags.managed;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;

import java.util.Date;

public class ErroredManagedTagProvider implements ManagedTagProviderInternal {

    String name;

    public ErroredManagedTagProvider(String name) {
        this.name = name;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public ProviderConfiguration getConfiguration() {
        // Callers must handle null here, because this provider has no configuration.
        return null;
    }

    @Override
    public void startup() throws Exception {

    }

    @Override
    public void setup(TagSubscriptionModel subModel) throws Exception {

    }

    @Override
    public void updateValue(String path, Object value, QualityCode quality, Date timestamp) {

    }

    @Override
    public void configureTag(String path, BoundPropertySet config) {

    }

    @Override
    public void removeTag(String path) {

    }

    @Override
    public void registerWriteHandler(String path, WriteHandler handler) {

    }

    public void setDeletionHandler(DeletionHandler handler) {

    }

    @Override
    public void shutdown(boolean delete) {

    }
}
