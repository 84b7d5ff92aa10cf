/*
 * Adapts calls and results of the alarm query provider service for peers running older service
 * versions, where 5 is current. Outgoing invocations are checked in order: shelving calls to
 * version 0 targets are dropped with an error, query calls to targets below 3 are wrapped in a
 * codec that serializes property conditions by version, and getShelvedPaths calls to targets below
 * 5 lose their ShelvedFilter argument. Query results sent to targets below 4 are wrapped in an
 * extended document codec. Incoming invocations and incoming returns pass through unchanged.
 */
package com.garvozo.ignition.gateway.alarming.distributed.server;

import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.ShelvedFilter;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2VersionAdapter;
import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.api.codecs.CodecAdaptation;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.api.versioning.AbstractServiceVersionAdapter;
import com.garvozo.metro.impl.services.ServiceInvocation;

import org.apache.commons.lang3.ArrayUtils;

public class AlarmQueryProviderServiceVersionAdapter extends AbstractServiceVersionAdapter {

    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass().getSimpleName());

    private static final MessageCodec SUB_PROP_CODEC =
            new TagProviderService2VersionAdapter.SubPropertyConditionSerializationCodec(args -> {
                if (args.length > 0 && args[0] instanceof AlarmFilter) {
                    PropertyCondition props = ((AlarmFilter) args[0]).getConditionFor(AlarmFilter.PROPS);
                    if (props != null)
                        return props.getVersion();
                }
                return null;
            });

    private static final MessageCodec EXT_DOC_CODEC = new TagProviderService2VersionAdapter.ExtendedDocumentCodec();

    public static final int CURRENT_VERSION = 5;


    @Override
    protected Object adaptOutgoingServiceInvocation(int targetVersion, ServiceInvocation data) {
        if (shouldReject(targetVersion, data)) {
            logger.error(String.format("Target gateway does not support remote shelving operation '%s'.", data.getMethodName()));
            // Returns null in place of an invocation, and logs an error naming the method.
            return null;
        }
        if (targetVersion < 3 && "query".equals(data.getMethodName())) {
            // The codec is registered on every such call before its id is placed in the wrapper.
            MessageCodecFactory.get().registerCodec(SUB_PROP_CODEC);
            return new CodecAdaptation(SUB_PROP_CODEC.getId(), "_js_", data);
        }
        else if (targetVersion < 5 && "getShelvedPaths".equals(data.getMethodName())) {
            return removeShelvedFilterFromInvocation(data);
        }
        return data;
    }

    @Override
    protected ServiceInvocation adaptIncomingServiceInvocation(int sourceVersion, ServiceInvocation invocation) {
        return invocation;
    }

    @Override
    protected Object adaptIncomingServiceReturn(int remoteVersion, ServiceInvocation invocation, Object result) {
        return result;
    }

    @Override
    public Object adaptOutgoingServiceReturn(int targetVersion, ServiceInvocation invocationData, Object result) {
        if (targetVersion < 4 && "query".equals(invocationData.getMethodName())) {
            MessageCodecFactory.get().registerCodec(EXT_DOC_CODEC);
            return new CodecAdaptation(EXT_DOC_CODEC.getId(), "_js_", result);
        }
        return result;
    }

    private boolean shouldReject(int targetVersion, ServiceInvocation data) {
        String name = data.getMethodName();
        // Only targets below version 1 are rejected, for example version 0 calling "shelve"; every
        // other method passes.
        return targetVersion < 1 && ("shelve".equals(name) || "getShelvedPaths".equals(name));
    }

    // Drops the ShelvedFilter argument so older targets receive the unfiltered call
    private static ServiceInvocation removeShelvedFilterFromInvocation(ServiceInvocation serviceInvocation) {
        Class<?>[] argTypes = serviceInvocation.getArgTypes();
        int shelvedFilterIndex = -1;
        // Finds the first argument type assignable to ShelvedFilter; a call without one, such as
        // the no-argument getShelvedPaths, keeps index -1.
        for (int i = 0; i < argTypes.length; i++) {
            if (ShelvedFilter.class.isAssignableFrom(argTypes[i])) {
                shelvedFilterIndex = i;
                break;
            }
        }
        if (shelvedFilterIndex >= 0) {
            // The same index is removed from both the type and value arrays so the two stay
            // aligned position by position.
            return serviceInvocation.modifyArguments(
                ArrayUtils.remove(serviceInvocation.getArgTypes(), shelvedFilterIndex),
                ArrayUtils.remove(serviceInvocation.getArguments(), shelvedFilterIndex));
        }
        return serviceInvocation;
    }
}
