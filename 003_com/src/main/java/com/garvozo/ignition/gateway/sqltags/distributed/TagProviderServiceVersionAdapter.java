/*
 * Adapts TagProviderService traffic between gateways on different service versions, with 4 as the
 * current one. Incoming calls and incoming return values pass through unchanged, so only outgoing
 * data is changed. Calls sent to a version below 2 lose the extra arguments of read and write.
 * Results returned to a version below 3 have DERIVED tag types turned into Custom and their
 * derive-related properties removed.
 */
package com.garvozo.ignition.gateway.sqltags.distributed;

import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.TagProviderMetaImpl;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.model.types.TagMeta;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.metro.api.versioning.AbstractServiceVersionAdapter;
import com.garvozo.metro.impl.services.ServiceInvocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Version adapter for TagProviderService.
 */
public class TagProviderServiceVersionAdapter extends AbstractServiceVersionAdapter {
    public static final int CURRENT_VERSION = 4;

    public TagProviderServiceVersionAdapter() {
    }

    /**
     * Incoming invocations are passed through unchanged.
     */
    protected ServiceInvocation adaptIncomingServiceInvocation(final int sourceVersion, final ServiceInvocation invocation) {
        return invocation;
    }

    /**
     * Incoming return values are passed through unchanged.
     */
    protected Object adaptIncomingServiceReturn(final int remoteVersion, final ServiceInvocation invocation, final Object result)
        throws Exception {

        return result;
    }


    /**
     * Mutates def in place. A DERIVED type becomes Custom, and the source path and both derive
     * expressions are removed. Both getTag results and every tag in a browse list pass through
     * here.
     */
    public static void cleanTagDefinitionPre3(TagDefinition def) {
        if (def.getType() == TagType.DERIVED) {
            def.setType(TagType.Custom);
        }

        def.remove(TagProp.SourceTagPath);
        def.remove(TagProp.DeriveExpressionGetter);
        def.remove(TagProp.DeriveExpressionSetter);
    }

    @Override
    protected ServiceInvocation adaptOutgoingServiceInvocation(int targetVersion, ServiceInvocation svc) {

        // Example: a version-1 call read(paths, user, true) has three arguments, so it is rebuilt
        // as read(paths) with only the first argument type and value kept. A one-argument call has
        // length 1 and is returned unchanged, as is every call for version 2 and above.
        if (targetVersion < 2) {
            String mn = svc.getMethodName();
            if (("write".equals(mn) || "read".equals(mn)) && svc.getArguments().length > 1) {

                final ServiceInvocation newSvc =
                    new ServiceInvocation(
                        svc.getServiceId(),
                        targetVersion,
                        svc.getMethodName(),
                        new Class<?>[] { svc.getArgTypes()[0] },
                        new Object[] { svc.getArguments()[0] },
                        svc.getAnnotations()
                    );
                return newSvc;
            }
        }
        return svc;
    }

    public Object adaptOutgoingServiceReturn(final int targetVersion, final ServiceInvocation invocationData, final Object result)
        throws Exception {
        // Null results return before the switch, so no cast below ever sees null.
        if (result == null) {
            return null;
        }

        final String m = invocationData.getMethodName();

        switch (m) {
            case "getInformation":
                return adaptReturn_getInformation((TagProviderMeta)result, targetVersion);
            case "browse":
                @SuppressWarnings("unchecked") final List<Tag> data = (List<Tag>)result;
                return adaptReturn_browse(data, targetVersion);
            case "getTag":
                final Tag t = (Tag)result;
                if (targetVersion < 3) {
                    // The cast assumes the tag is a TagDefinition, and another Tag implementation
                    // would throw ClassCastException here.
                    cleanTagDefinitionPre3((TagDefinition)t);
                }
                return t;
            // Methods not named above reach the caller unchanged at every version.
            default:
                return result;
        }
    }


    @SuppressWarnings("Duplicates")
    protected TagProviderMeta adaptReturn_getInformation(final TagProviderMeta data, final int target) {
        if (target < 3) {
            // Builds a new list instead of editing the one in data. For example, types [A,
            // DERIVED, B] become [A, Custom default meta, B], kept in order.
            final List<TagMeta> okTypes = new ArrayList<>();
            for (TagMeta tm : data.getTagTypes()) {
                TagMeta ok = tm;
                if (tm.getType().getCoreType() == TagType.DERIVED) {
                    ok = TagType.Custom.getDefaultMeta();
                }
                okTypes.add(ok);
            }

            // The original meta is left untouched; its name, description, flags and display path
            // are copied into a new object. The display path is set afterwards because the
            // constructor does not take it.
            final TagProviderMetaImpl newMeta = new TagProviderMetaImpl(
                data.getName(),
                data.getDescription(),
                okTypes,
                data.getFlags());
            newMeta.setDisplayPath(data.getDisplayPath());
            return newMeta;
        } else {
            return data;
        }
    }


    protected List<Tag> adaptReturn_browse(final List<Tag> data, final int target) {
        // Each tag is cleaned in place, so the same list is returned with its elements changed.
        if (target < 3) {
            for (Tag t : data) {
                cleanTagDefinitionPre3((TagDefinition)t);
            }
        }

        return data;
    }

}
