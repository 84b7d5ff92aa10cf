/*
 * Wraps another TagProvider so that configuration changes go through the gateway redundancy
 * manager rather than straight to the wrapped provider. Each configuration method packs its
 * arguments into a ReflectiveInvokeMessage that names its underscore-prefixed twin, and passes it
 * to cluster. The listener registered in startup receives such messages and executes them against
 * this wrapper; the twin then applies the change to the wrapped provider. Reads, writes, browsing
 * and information calls go directly to the wrapped provider. The listener is registered in startup
 * and removed in shutdown.
 */
package com.garvozo.ignition.gateway.sqltags.providers;

import com.garvozo.ignition.common.messages.MessageReceiver;
import com.garvozo.ignition.common.messages.ReflectiveInvokeMessage;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProviderInformation;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.TagProvider;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.sqltags.model.WriteRequest;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.LogManager;

/**
 * <p> A wrapper that forwards all configuration operations to clustered instances of a Tag provider on redundant systems.</p>
 */
@SuppressWarnings("unused")
public class RedundantProviderWrapper implements TagProvider {
    /**
     * The wrapped provider that does the real work; every call ends up here.
     */
    TagProvider internal;
    ConfigRedundancyMessageListener cfgRedundancyListener;
    GatewayContext context;

    public RedundantProviderWrapper(GatewayContext context, TagProvider internal) {
        this.context = context;
        this.internal = internal;
        // The protocol comes from the wrapped provider's name, so a provider named "default" uses
        // "INTSTORE_CFG_default".
        cfgRedundancyListener = new ConfigRedundancyMessageListener(internal.getInformation().getName());
    }

    @Override
    public void startup(TagSubscriptionModel model) {
        // The wrapped provider is started before the receiver is registered, so an incoming
        // message finds a running provider.
        internal.startup(model);
        context.getRedundancyManager().addMessageReceiver(cfgRedundancyListener.getProtocol(), cfgRedundancyListener);
    }

    @Override
    public void shutdown() {
        // The steps are the reverse of startup: the receiver is removed first, so no message
        // reaches a provider that is shutting down.
        context.getRedundancyManager().removeMessageReceiver(cfgRedundancyListener.getProtocol(), cfgRedundancyListener);
        internal.shutdown();
    }

    protected void cluster(Serializable msg) throws Exception {
        // Sends the message under this wrapper's protocol, the same one the receiver was
        // registered with in startup, and lets any exception from the manager propagate.
        context.getRedundancyManager().executeTask(cfgRedundancyListener.getProtocol(), msg);
    }

    @Override
    public void addTags(TagPath parentFolder, List<TagNode> tags, TagManagerBase.CollisionPolicy policy)
            throws Exception {
        // The listed types must match the parameter types of _addTags exactly, using raw
        // List.class, for the reflective call to resolve the method.
        cluster(new ReflectiveInvokeMessage("_addTags")
                .types(TagPath.class, List.class, TagManagerBase.CollisionPolicy.class)
                .values(parentFolder, tags, policy));
    }

    /**
     * Target of the reflective message; it must stay public with this name and signature, because
     * addTags refers to it only by the string.
     */
    public void _addTags(TagPath parentFolder, List<TagNode> tags, TagManagerBase.CollisionPolicy policy)
            throws Exception {
        internal.addTags(parentFolder, tags, policy);
    }

    @Override
    public void editTags(List<TagPath> paths, TagDiff edit) throws Exception {
        cluster(new ReflectiveInvokeMessage("_editTags").types(List.class, TagDiff.class).values(paths, edit));
    }

    public void _editTags(List<TagPath> paths, TagDiff edit) throws Exception {
        internal.editTags(paths, edit);
    }

    @Override
    public void removeTags(List<TagPath> tagPaths) throws Exception {
        cluster(new ReflectiveInvokeMessage("_removeTags").types(List.class).values(tagPaths));
    }

    public void _removeTags(List<TagPath> tagPaths) throws Exception {
        internal.removeTags(tagPaths);
    }

    @Override
    public void addScanClasses(List<ScanClass> scanClasses) throws Exception {
        cluster(new ReflectiveInvokeMessage("_addScanClasses").types(List.class).values(scanClasses));
    }

    public void _addScanClasses(List<ScanClass> scanClasses) throws Exception {
        internal.addScanClasses(scanClasses);
    }

    @Override
    public void modifyScanClass(String scName, ScanClass newDefinition) throws Exception {
        cluster(new ReflectiveInvokeMessage("_modifyScanClass").types(String.class, ScanClass.class).values(scName, newDefinition));
    }

    public void _modifyScanClass(String scName, ScanClass newDefinition) throws Exception {
        internal.modifyScanClass(scName, newDefinition);
    }

    /**
     * Unlike the other configuration methods, a failure here is logged and swallowed because this
     * signature declares no checked exception; the caller gets no signal that the deletion failed.
     */
    @Override
    public void removeScanClasses(List<String> scanclassNames) {
        try {
            cluster(new ReflectiveInvokeMessage("_removeScanClasses").types(List.class).values(scanclassNames));
        } catch (Exception e) {
            LogManager.getLogger(getClass()).error("Error execution scan class deletion.", e);
        }
    }

    public void _removeScanClasses(List<String> scanclassNames) {
        internal.removeScanClasses(scanclassNames);
    }

    /**
     * Non-configuration calls skip clustering and answer from the wrapped provider.
     */
    @Override
    public List<Tag> browse(TagPath path) {
        return internal.browse(path);
    }

    @Override
    public Tag getTag(TagPath path) {
        return internal.getTag(path);
    }

    @Override
    public boolean isPublic() {
        return internal.isPublic();
    }

    @Override
    public TagProviderMeta getInformation() {
        return internal.getInformation();
    }

    @Override
    public TagProviderInformation getStatusInformation() {
        return internal.getStatusInformation();
    }

    @Override
    public TagDiagnostics getTagDiagnostics(TagPath path) {
        return internal.getTagDiagnostics(path);
    }

    @Override
    public List<QualifiedValue> read(List<TagPath> paths, AuthenticatedUser user, boolean isSystem) {
        return internal.read(paths, user, isSystem);
    }

    @Override
    public List<Quality> write(List<WriteRequest<TagPath>> requests, AuthenticatedUser user, boolean isSystem) {
        return internal.write(requests, user, isSystem);
    }

    @Override
    public List<ScanClass> getScanClasses() {
        return internal.getScanClasses();
    }

    @Override
    public List<BrowseElement> browseOPC(String driver, BrowseElement root) throws Exception {
        return internal.browseOPC(driver, root);
    }

    @Override
    public List<String> getDrivers() {
        return internal.getDrivers();
    }

    /**
     * Receives clustered configuration messages and runs them against the enclosing wrapper
     * instance.
     */
    protected class ConfigRedundancyMessageListener implements MessageReceiver {

        private String protocol;

        public ConfigRedundancyMessageListener(String name) {
            protocol = "INTSTORE_CFG_" + name;
        }

        public String getProtocol() {
            return protocol;
        }

        public Serializable receiveCall(Serializable msg) throws Exception {
            // Messages of any other type are ignored but still answered with TRUE.
            if (msg instanceof ReflectiveInvokeMessage) {
                ((ReflectiveInvokeMessage) msg).execute(RedundantProviderWrapper.this);
            }

            // TRUE is returned whatever the message was; an exception from execute propagates to
            // the caller instead.
            return Boolean.TRUE;
        }
    }
}
