/*
 * Turns designer concurrency messages into DesignerResourceSessionEvent posts on the gateway event
 * bus. postToGateway parses the JSON into resource sessions and, depending on the message type,
 * posts either an update tied to the project name or a sync tied to the caller's session.
 * closeSession posts a destroy event built from a project name and the caller's public session id.
 * Where a GWSession is needed, the HTTP session is cast to it.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.concurrency.DesignerConcurrencyMessage;
import com.garvozo.ignition.designer.concurrency.ResourceSession;
import com.garvozo.ignition.gateway.event.DesignerResourceSessionEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.List;

import javax.servlet.http.HttpSession;

public class DesignerConcurrency extends AbstractGatewayFunction {
    /**
     * The logger is named after the runtime class's simple name.
     */
    private final LoggerEx log = LogUtil.getLogger(getClass().getSimpleName());

    @GatewayFunction
    public void postToGateway(GatewayContext context, HttpSession session, String projectName,
            String messageType, String json) {
        List<ResourceSession> resourceSessions = DesignerConcurrencyMessage.toResources(json);
        // Only the first parsed resource session is posted, and any further entries are not used.
        // An empty parse result logs a warning and posts nothing.
        if (!resourceSessions.isEmpty()) {
            // Message types other than these two post no event and log nothing.
            if ("designer-concurrency-resource-update".equals(messageType)) {
                context.getEventBus().post(DesignerResourceSessionEvent.update(projectName, resourceSessions.get(0)));
            } else if ("designer-concurrency-sync".equals(messageType)) {
                context.getEventBus()
                    .post(DesignerResourceSessionEvent.sync((GWSession) session, resourceSessions.get(0)));
            }
        } else {
            log.warn("No resource session found on Gateway post");
        }
    }

    @GatewayFunction
    public void closeSession(GatewayContext context, HttpSession session, String projectName,
            String projectToClose) {
        GWSession gwSession = (GWSession) session;
        // The destroy event uses projectToClose, not the projectName argument.
        context.getEventBus().post(DesignerResourceSessionEvent.destroy(projectToClose, gwSession.getPublicId()));
    }
}
