/*
 * Turns designer concurrency RPC calls into events on the gateway context's event bus, taking the
 * caller's session or project from RpcDelegate rather than from parameters. Sync and update
 * messages carry JSON that is parsed into resource sessions, close posts a destroy event for the
 * caller's public id, and the session-info call reports details read from session attributes.
 */
package com.garvozo.ignition.gateway.rpc.impl;

import com.garvozo.ignition.common.ConcurrencySessionInfo;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.rpc.impl.DesignerConcurrencyRpc;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.concurrency.DesignerConcurrencyMessage;
import com.garvozo.ignition.designer.concurrency.ResourceSession;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.event.DesignerResourceSessionEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

import java.util.List;

public class DesignerConcurrencyRpcImpl implements DesignerConcurrencyRpc {

  private final GatewayContext context;

  private static final LoggerEx log = LoggerEx.newBuilder().build("DesignerConcurrency");

  public DesignerConcurrencyRpcImpl(GatewayContext context) {
    this.context = context;
  }

  public void syncConcurrencyState(String messageType, JsonObject json) {
    List<ResourceSession> resourceSessions = DesignerConcurrencyMessage.toResources(json);

    // A sync is posted even when the JSON held no resources, with a null current resource; only
    // the first parsed resource is ever forwarded.
    if ("designer-concurrency-sync".equals(messageType)) {
      ClientReqSession session = RpcDelegate.session();
      ResourceSession currentResources = resourceSessions.isEmpty() ? null : resourceSessions.get(0);
      context.getEventBus().post(new DesignerResourceSessionEvent.SyncEvent(session, currentResources));
    } else if ("designer-concurrency-resource-update".equals(messageType) && !resourceSessions.isEmpty()) {
      String projectName = RpcDelegate.projectName();
      // An update needs at least one resource, and the project comes from the RPC call context,
      // not from the message.
      context.getEventBus().post(new DesignerResourceSessionEvent.UpdateEvent(projectName, resourceSessions.get(0)));
    } else {
      // Reached for unknown message types and for updates with no resources; nothing is posted in
      // either case.
      log.debug("No resource session found on Gateway post");
    }
  }

  public void closeSession(String projectName) {
    ClientReqSession gwSession = RpcDelegate.session();
    String publicId = gwSession.getPublicId();
    // The destroy event is keyed by project and the calling session's public id, so it targets the
    // caller's own entry.
    context.getEventBus().post(new DesignerResourceSessionEvent.DestroyEvent(projectName, publicId));
  }

  public ConcurrencySessionInfo currentSessionInfo() {
    ClientReqSession session = RpcDelegate.session();
    // The id is the hex of the session id's hashCode, not the id itself; the string attributes
    // come back null when unset.
    return new ConcurrencySessionInfo(
        HexUtils.toHexString(session.getId().hashCode()),
        (String) session.getAttribute("remoteAddr"),
        (String) session.getAttribute("remoteHost"),
        (String) session.getAttribute("userName"),
        session.getCreationTime()
    );
  }

}
