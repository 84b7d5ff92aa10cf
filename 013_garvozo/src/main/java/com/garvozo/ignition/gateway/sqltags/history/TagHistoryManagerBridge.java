/*
 * Implements TagHistoryManager by forwarding each call to a delegate supplied by the module
 * services manager, and returns errors or empty results while no delegate is present. setup must
 * run first: it stores the context and subscribes this object, after which serviceReady fills in
 * the delegate and serviceShutdown clears it. shutdown unsubscribes through the stored context.
 * Each query method checks the delegate once and then either forwards the call or uses its
 * fallback. The fallback differs by method: an empty list, an errored status, null, an error sent
 * to the writer, an exception, bad-quality values or an error browse result.
 */
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.services.ModuleServiceConsumer;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A stand-in for the real TagHistoryManager that delegates to the Historian Core module's implementation while it is available.
 */
public class TagHistoryManagerBridge implements TagHistoryManager, ModuleServiceConsumer {
    private static final LoggerEx LOGGER = LoggerEx.newBuilder()
            .build("tags.history.gw_module_bridge");
    
    private static final String INSTALL_MESSAGE = "Historian Core module not installed.";
    /**
     * One shared status, built once because it holds only the fixed message, is returned for every
     * provider while no delegate exists.
     */
    private static final ProfileStatus INSTALL_STATUS = new ProfileStatus(
            ProfileStatus.State.Errored, LocalizedString.createRaw(INSTALL_MESSAGE)
    );
    
    private GatewayContext context;
    /**
     * Null until serviceReady sees a TagHistoryManager service, and null again after
     * serviceShutdown; every forwarding method reads it.
     */
    private TagHistoryManager delegate;

    public void setup(GatewayContext context) {
        this.context = context;
        
        // Get notified when a real implementation is registered or unregistered.
        context.getModuleServicesManager().subscribe(TagHistoryManager.class, this);
        
        LOGGER.debugf("History bridge started.");
    }

    /**
     * Delegate calls through bridge to historian core
     * @return if core is installed, and if it is, if the module is licensed to store history
     */
    @Override
    public boolean isLicensedForStorage() {
        // The short-circuit avoids dereferencing a missing delegate and reports false in that
        // case.
        return delegate != null && delegate.isLicensedForStorage();
    }

    public void startup() {

    }

    public void shutdown() {
        // Uses the context stored by setup, so calling shutdown before setup throws
        // NullPointerException.
        context.getModuleServicesManager().unsubscribe(TagHistoryManager.class, this);

        LOGGER.debugf("History bridge shutdown.");
    }

    /**
     * Notified by the module services manager when a service has been registered/unregistered based on a `subscribe`
     * call in {@link TagHistoryManagerBridge#setup(GatewayContext)}.
     */
    @Override
    public void serviceReady(Class<?> serviceClass) {
        // isAssignableFrom accepts the interface itself or any subtype; the delegate is then
        // fetched from the manager by the interface type, not by serviceClass.
        if (TagHistoryManager.class.isAssignableFrom(serviceClass)) {
            delegate = context.getModuleServicesManager().getService(TagHistoryManager.class);
            
            LOGGER.infof("Historian Core module bridge successfully registered.");
        }
    }

    @Override
    public void serviceShutdown(Class<?> serviceClass) {
        // Once cleared, later calls take the fallback branches until serviceReady runs again.
        delegate = null;
                    
        LOGGER.warnf("Historian Core module bridge unregistered.");
    }


    @Override
    public List<String> getTagHistoryProviders() {
        return (delegate == null) ? Collections.emptyList() : delegate.getTagHistoryProviders();
    }

    @Override
    public @Nullable ProfileStatus getStatus(String provider) {
        return (delegate == null) ? INSTALL_STATUS : delegate.getStatus(provider);
    }

    @Override
    public @Nullable TagHistoryQueryInterface getQueryInterface(String provider) {
        // Callers must handle null here, both when no delegate exists and when the delegate itself
        // returns null.
        return (delegate == null) ? null : delegate.getQueryInterface(provider);
    }

    @Override
    public void queryHistory(TagHistoryQueryParams query, StreamingDatasetWriter writer) {
        if (delegate == null) {
            // The failure goes to the writer instead of being thrown, so the call returns normally
            // and whoever reads the writer sees the error.
            writer.finishWithError(new Exception(INSTALL_MESSAGE));
        }
        else {
            delegate.queryHistory(query, writer);
        }
    }
    @Override
    public TimelineSet queryHistoryDensity(List<QualifiedPath> qpaths, Date start, Date end) throws Exception {
        if (delegate == null) {
            // Unlike queryHistory, density queries with no delegate fail by throwing.
            throw new UnsupportedOperationException(INSTALL_MESSAGE);
        }
        else {
            return delegate.queryHistoryDensity(qpaths, start, end);
        }
    }

    @Override
    public void queryHistoryDensity(StreamingDatasetWriter writer, List<? extends Path> path, Date start, Date end) throws Exception {
        if (delegate == null) {
            throw new UnsupportedOperationException(INSTALL_MESSAGE);
        }
        else {
            delegate.queryHistoryDensity(writer, path, start, end);
        }
    }

    @Override
    public List<Annotation> queryAnnotations(List<? extends Path> path, Date start, Date end, TypeFilter filter) {
        if (delegate == null) {
            throw new UnsupportedOperationException(INSTALL_MESSAGE);
        }
        else {
            return delegate.queryAnnotations(path, start, end, filter);
        }
    }

    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        if (delegate == null) {
            // One bad-quality entry per annotation keeps the result aligned with the input; for
            // example, three annotations yield three identical entries with a null value and
            // Bad_Unauthorized quality. The list from Collections.nCopies cannot be modified.
            return Collections.nCopies(
                    annotations.size(),
                    new BasicQualifiedValue(null,
                            QualityCode.Bad_Unauthorized.derive(INSTALL_MESSAGE)
                    )
            );
        }
        else {
            return delegate.storeAnnotations(annotations);
        }
    }

    @Override
    public Results<Result> browseHistoricalTags(QualifiedPath root, BrowseFilter filter) {
        if (delegate == null) {
            // With no delegate, browsing returns an error-quality result set instead of throwing.
            return Results.error(QualityCode.Bad_Unauthorized.derive(INSTALL_MESSAGE));
        }
        else {
            return delegate.browseHistoricalTags(root, filter);
        }
    }
}
