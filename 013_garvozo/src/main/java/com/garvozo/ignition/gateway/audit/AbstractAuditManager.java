/*
 * Implements the shared audit-manager lifecycle and resolves who and where an audit comes from.
 * setup stores the gateway context, updates the persistent schema for audit records and audit
 * profile records, and registers the store-and-forward flavor. startup registers a network intent
 * and the remote AuditService, queues a delayed "gateway startup" audit and adds a hook that
 * audits "gateway shutdown". setup must run before the other methods, because they read the
 * context field it sets. getAuditContext checks the per-thread context first, then a route
 * session, then a client request session, and returns empty otherwise.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.remote.AuditService;
import com.garvozo.ignition.gateway.audit.storeforward.PersistentAuditRecord;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.Route;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.web.session.WebUiSession;

import jakarta.servlet.ServletRequest;

import java.util.Date;
import java.util.Optional;

public abstract class AbstractAuditManager implements AuditManager {
  /**
   * Registered with the store-and-forward manager during setup.
   */
  private static final PersistentFlavor<?> SYSTEM_DATA_FLAVOR = PersistentAuditRecord.FLAVOR;
  /**
   * Holds one context per thread. A context set without a matching clearAuditContext stays on that
   * thread, and getAuditContext returns it for any later work on that thread.
   */
  private static final ThreadLocal<AuditContext> AUDIT_CONTEXT_THREAD_LOCAL = new ThreadLocal<>();

  /**
   * Null until setup runs, so startup, shutdown and audit all depend on setup having been called
   * first.
   */
  protected IgnitionGateway context;

  public void setup(IgnitionGateway context) throws Exception {
    this.context = context;

    // The schema is updated for both record types before any profile can read or write them.
    context.getSchemaUpdater()
        .updatePersistentRecords(
            new RecordMeta[] {
              com.garvozo.ignition.gateway.audit.records.PersistentAuditRecord.META,
              AuditProfileRecord.META
            });

    context.getStoreAndForwardManager().registerDataFlavor(SYSTEM_DATA_FLAVOR);
  }

  public void startup() throws Exception {

    // Registered here and unregistered in shutdown, so the gateway network accepts audit storage
    // requests only while the manager is running.
    context.getGatewayNetworkManager().registerIntent(new AuditStorageIntent(context));

    context.getGatewayNetworkManager()
        .getServiceManager()
        .registerService(AuditService.class, new AuditServiceImpl(context));

    // log our startup audit record
    context.getExecutionManager().executeOnce(() -> audit("gateway startup"), 5_000L);

    // add a shutdown hook for shutdown audit record
    context.getShutdownManager().addShutdownHook(new ShutdownHook());
  }

  public void shutdown() {
    // Unregisters the intent by a fixed string id, not by the instance that startup registered.
    context.getGatewayNetworkManager().unregisterIntent("AUDIT_STORE|2");

    context.getGatewayNetworkManager().getServiceManager().unregisterService(AuditService.class);
  }

  /**
   * Silently drops the event when getGatewayAuditProfile returns null. Otherwise it stamps the
   * record with the path "sys"/system name, originating context 1, GOOD status and the current
   * time.
   */
  protected void audit(String event) {
    AuditProfile gatewayAuditProfile = getGatewayAuditProfile();
    if (gatewayAuditProfile != null) {
      String systemName = context.getSystemPropertiesManager().getSystemName();
      gatewayAuditProfile.audit(
          new AuditRecordBuilder()
              .setAction(event)
              .setOriginatingSystem(QualifiedPath.of("sys", systemName).toString())
              .setOriginatingContext(1)
              .setStatusCode(AuditStatus.GOOD.getRawValue())
              .setTimestamp(new Date())
              .build());
    }
  }

  @Override
  public void setAuditContext(AuditContext auditContext) {
    // Takes precedence over every other source in getAuditContext until it is cleared on this
    // thread.
    AUDIT_CONTEXT_THREAD_LOCAL.set(auditContext);
  }

  @Override
  public void clearAuditContext() {
    AUDIT_CONTEXT_THREAD_LOCAL.remove();
  }

  /**
   * Takes the host from the current servlet request, or "unknown" when there is none. Takes the
   * actor from the authenticated web user, or "unauthenticated". The scope is fixed at 1.
   */
  private AuditContext getAuditContext(
      WebUiSession session, AuditContext.Builder auditContextBuilder) {
    var host =
        context
            .getWebResourceManager()
            .getServletRequest()
            .map(ServletRequest::getRemoteHost)
            .orElse("unknown");
    return auditContextBuilder
        .setActor(
            session
                .getUserContext()
                .getWebAuthUser()
                .map(WebAuthUser::getUserName)
                .orElse("unauthenticated"))
        .setHost(host)
        .setScope(1)
        .build();
  }

  /**
   * Resolution order: the thread-local context, then Route.CURRENT_SESSION, then ClientReqSession,
   * then empty. The builder is prefilled with the system path, GOOD status and the current time
   * for the two session cases.
   */
  @Override
  public Optional<AuditContext> getAuditContext() {

    var threadLocal = AUDIT_CONTEXT_THREAD_LOCAL.get();
    if (threadLocal != null) {
      return Optional.of(threadLocal);
    }

    // no ThreadLocal set, so begin attempting to build it

    var auditContextBuilder =
        new AuditContext.Builder()
            .setPath(QualifiedPath.of("sys", context.getSystemPropertiesManager().getSystemName()))
            .setStatusCode(AuditStatus.GOOD.getRawValue())
            .setTimestamp(new Date());

    // check if we're in a Route context
    var routeSession = Route.CURRENT_SESSION.get();
    // A route session wins over a client request session when both are present.
    if (routeSession != null) {
      AuditContext auditContext = getAuditContext(routeSession, auditContextBuilder);
      return Optional.of(auditContext);
    }

    // check if ClientReqSession is set
    if (ClientReqSession.exists()) {
      // The actor and host come from the session attributes "userName" and "remoteHost", cast to
      // String. The scope comes from the session itself.
      ClientReqSession session = ClientReqSession.get();
      return Optional.of(
          auditContextBuilder
              .setActor((String) session.getAttribute("userName"))
              .setHost((String) session.getAttribute("remoteHost"))
              .setScope(session.getScope())
              .build());
    }

    // we don't know who this is from, so just send back an empty optional
    return Optional.empty();
  }

  /**
   * Runs as a gateway shutdown hook thread, so the shutdown audit goes through the same
   * null-profile check as every other audit.
   */
  protected class ShutdownHook extends Thread {
    ShutdownHook() {
      super("gateway-audit-manager-shutdown-hook");
    }

    @Override
    public void run() {
      audit("gateway shutdown");
    }
  }
}
