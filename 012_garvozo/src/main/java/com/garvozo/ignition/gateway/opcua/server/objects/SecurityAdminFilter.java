package com.garvozo.ignition.gateway.opcua.server.objects;

import java.util.Collections;
import java.util.List;

import org.eclipse.milo.opcua.sdk.server.Session;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilter;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.NodeIds;

/**
 * Filter attribute access to add attributes dynamically based on user roles.
 * Pass through for all other attributes of the node.
 */
public class SecurityAdminFilter implements AttributeFilter {
    /**
     * Executable is always reported true so the method stays callable in principle; only
     * UserExecutable varies with the caller's roles.
     */
    public Object getAttribute(AttributeFilterContext ctx, AttributeId attributeId) {
        Object o;
        switch (attributeId) {
            case Executable:
                o = true;
                break;
            // Note: This executable setting is only a 1st line of defense from showing the user the option.
            //       It's still possible for the client to call the method regardless of this setting.
            case UserExecutable:
                // A missing session or a session without role ids counts as an empty role list, so
                // the attribute becomes false rather than failing.
                o = ctx.getSession()
                    .flatMap(Session::getRoleIds)
                    .orElse(Collections.emptyList())
                    .contains(NodeIds.WellKnownRole_SecurityAdmin);
                break;
            default:
                // Every other attribute passes through unchanged from the rest of the filter
                // chain.
                o = ctx.getAttribute(attributeId);
                break;
        }
        return o;
    }
}
