/*
 * Passes every AuditManager call on to the manager given to it and returns that manager's result
 * without change. A subclass can override single methods and still inherit the forwarding for the
 * rest.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class DelegatingAuditManager implements AuditManager {

    /**
     * Fixed at construction. The constructor does not check it for null, so a null value would
     * only fail at the first forwarded call.
     */
    private final AuditManager delegate;

    public DelegatingAuditManager(AuditManager delegate) {
        this.delegate = delegate;
    }

    @Nullable
    @Override
    public AuditProfile getProfile(String profileName) throws Exception {
        return delegate.getProfile(profileName);
    }

    @Nullable
    @Override
    public AuditProfile getProfileForProject(String projectName) {
        return delegate.getProfileForProject(projectName);
    }

    @Nullable
    @Override
    public AuditProfile getGatewayAuditProfile() {
        return delegate.getGatewayAuditProfile();
    }

    @Override
    public Optional<AuditContext> getAuditContext() {
        return delegate.getAuditContext();
    }

    @Override
    public void setAuditContext(AuditContext auditContext) {
        delegate.setAuditContext(auditContext);
    }

    @Override
    public void clearAuditContext() {
        delegate.clearAuditContext();
    }

    @Override
    public List<String> getAvailableAuditProfiles() {
        return delegate.getAvailableAuditProfiles();
    }

    /**
     * Forwards the ExtensionPointManager methods too, so the extension point is the same as the
     * delegate's.
     */
    @Override
    public ResourceType getExtensionPointResourceType() {
        return delegate.getExtensionPointResourceType();
    }

    @Override
    public ExtensionPointCollection<AuditProfileType<?>> getExtensionPointCollection() {
        return delegate.getExtensionPointCollection();
    }
}
