/*
 * Wraps another AuditManager and forwards every method it declares to it unchanged, returning the
 * delegate's results and letting its exceptions through. It keeps no state beyond the delegate, so
 * a subclass can override single calls while the rest keep forwarding.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.gateway.model.ExtensionPointType;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public class DelegatingAuditManager implements AuditManager {
    /**
     * The constructor does not check this for null, so a null delegate only shows up as a
     * NullPointerException on the first forwarded call.
     */
    private final AuditManager delegate;

    public DelegatingAuditManager(AuditManager delegate) {
        this.delegate = delegate;
    }

    @Nullable
    @Override
    public AuditProfile getProfile(String name) throws Exception {
        return delegate.getProfile(name);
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

    /**
     * The context set here lives in the delegate, so it can be read or cleared through either
     * object.
     */
    @Override
    public void setAuditContext(AuditContext auditContext) {
        delegate.setAuditContext(auditContext);
    }

    @Override
    public void clearAuditContext() {
        delegate.clearAuditContext();
    }

    @Override
    public void addAuditProfileType(AuditProfileType type) throws Exception {
        delegate.addAuditProfileType(type);
    }

    @Override
    public List<String> getAvailableAuditProfiles() {
        return delegate.getAvailableAuditProfiles();
    }

    @Nullable
    @Override
    public ExtensionPointType getExtensionPoint(String typeId) {
        return delegate.getExtensionPoint(typeId);
    }

    @Override
    public List<? extends ExtensionPointType> getExtensionPoints() {
        return delegate.getExtensionPoints();
    }
}
