/*
 * Adjusts alarm query provider service calls between gateways on different service versions,
 * blocking shelving calls to targets below version 1 and passing everything else through
 * unchanged.
 */
package com.garvozo.ignition.gateway.alarming.distributed.server;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.versioning.AbstractServiceVersionAdapter;
import com.garvozo.metro.impl.services.ServiceInvocation;

public class AlarmQueryProviderServiceVersionAdapter extends AbstractServiceVersionAdapter
{
    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass().getSimpleName());

    public static final int CURRENT_VERSION = 2;

    @Override
    protected ServiceInvocation adaptOutgoingServiceInvocation(int targetVersion, ServiceInvocation data)
    {
        // Example: target version 0 with method shelve makes maybeReject return false, so the call
        // is logged as unsupported and null is returned; target version 2 with the same method
        // returns the invocation unchanged.
        if (maybeReject(targetVersion, data)) return data;

        logger.error(String.format("Target gateway does not support remote shelving operation '%s'.",
            data.getMethodName()));

        return null;
    }

    protected ServiceInvocation adaptIncomingServiceInvocation(int sourceVersion, ServiceInvocation invocation)
    {
        // Incoming invocations and outgoing return values pass through without changes.
        return invocation;
    }

    protected Object adaptIncomingServiceReturn(int remoteVersion, ServiceInvocation invocation, Object result)
        throws Exception
    {
        maybeReject(remoteVersion, invocation);
        return result;
    }

    public Object adaptOutgoingServiceReturn(int targetVersion, ServiceInvocation invocationData, Object result)
        throws Exception
    {
        return result;
    }


    // Returns false when the target version cannot handle shelving operations.
    private boolean maybeReject(int targetVersion, ServiceInvocation data)
    {
        String name = data.getMethodName();

        if (targetVersion < 1 && ("shelve".equals(name) || "getShelvedPaths".equals(name)))
            return false;

        return true;
    }
}
