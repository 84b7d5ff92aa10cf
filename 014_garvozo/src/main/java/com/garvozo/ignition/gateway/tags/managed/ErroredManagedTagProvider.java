/*
 * Placeholder for a managed tag provider that could not be created. It keeps only the name,
 * reports that it is not running and has a null configuration, and ignores every setup, startup,
 * update, configure, remove, handler and shutdown call. getProvider is the one method that reports
 * the failure, by throwing.
 */
package com.garvozo.ignition.gateway.tags.managed;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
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
    public String getName() {
        return name;
    }

    @Override
    public ManagedTagProviderConfiguration getConfiguration() {
        // No configuration exists for a failed provider, so callers get null here and must handle
        // it.
        return null;
    }

    /**
     * There is no provider behind a managed provider that failed to be created.
     */
    @Override
    public GatewayTagProvider getProvider() {
        // The message carries the provider name so the failed provider can be identified.
        throw new IllegalStateException("The managed tag provider '" + name + "' failed to be created.");
    }

    @Override
    public void startup() throws Exception {

    }

    @Override
    public void setup(TagSubscriptionModel subModel, boolean isNew) throws Exception {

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

    @Override
    public void setDeletionHandler(DeletionHandler handler) {

    }

    @Override
    public void shutdown(boolean delete) {

    }
}
