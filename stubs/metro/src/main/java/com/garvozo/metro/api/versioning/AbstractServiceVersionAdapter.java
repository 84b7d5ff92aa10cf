// Stands in for com.garvozo.metro.api.versioning.AbstractServiceVersionAdapter of the gateway network library.
package com.garvozo.metro.api.versioning;

import com.garvozo.metro.impl.services.ServiceInvocation;

/**
 * A version adapter for services: calls arrive as {@link ServiceInvocation}s, and return values are
 * adapted along with the invocation they answer. Every step passes through unchanged unless a
 * subclass overrides it.
 */
public abstract class AbstractServiceVersionAdapter implements VersionAdapter {

    @Override
    public Object adaptIncomingInvocation(int sourceVersion, Object data) {
        return data instanceof ServiceInvocation invocation ? adaptIncomingServiceInvocation(sourceVersion, invocation) : data;
    }

    @Override
    public Object adaptOutgoingInvocation(int targetVersion, Object data) {
        return data instanceof ServiceInvocation invocation ? adaptOutgoingServiceInvocation(targetVersion, invocation) : data;
    }

    protected ServiceInvocation adaptIncomingServiceInvocation(int sourceVersion, ServiceInvocation invocation) {
        return invocation;
    }

    /**
     * The invocation to send, possibly wrapped for another codec, or null when the target version
     * has no such call.
     */
    protected Object adaptOutgoingServiceInvocation(int targetVersion, ServiceInvocation invocation) {
        return invocation;
    }

    protected Object adaptIncomingServiceReturn(int remoteVersion, ServiceInvocation invocation, Object result)
        throws Exception {
        return result;
    }

    public Object adaptOutgoingServiceReturn(int targetVersion, ServiceInvocation invocation, Object result)
        throws Exception {
        return result;
    }
}
