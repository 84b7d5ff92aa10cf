package com.garvozo.ignition.designer.concurrency;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.PushNotificationListener;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ConcurrencySessionInfo;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.rpc.PushNotificationDeserializer;
import com.garvozo.ignition.common.rpc.impl.DesignerConcurrencyRpc;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.concurrency.ui.ConcurrencyUiManager;
import com.garvozo.ignition.designer.concurrency.ui.PendingUpdateState;
import com.garvozo.ignition.designer.event.NavTreePanelRefreshEvent;
import com.garvozo.ignition.designer.event.ResourceEditorEvent;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.jspecify.annotations.Nullable;

/**
 * Designer/Vision windows concurrency handling.
 *
 * <p>
 * When a resource is opened in an editor this class notifies the Gateway. This way when
 * another user opens the same resource they will know other users are making edits to it.
 *
 * <p>
 * When other users save their edits, we inform the client of changes.
 */
public class DesignerResourceEditManager {

    private DesignerContext context;
    private ConcurrencyUiManager uiManager;
    private ConcurrencySessionInfo sessionInfo;

    /**
     * Concurrent set, because editor events and debounced sends read it on different threads. The
     * sends copy it before use.
     */
    private final Set<ResourcePath> openResources = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by session id. It never holds this Designer's own session, which handleUpdate filters
     * out.
     */
    private final Map<String, ResourceSession> otherSessions = new HashMap<>();
    private GatewayMessenger gatewayMessenger;
    private final PendingUpdateState pendingUpdateState = new PendingUpdateState();
    /**
     * Rebuilt as a whole from otherSessions after each change instead of being edited in place.
     * Readers see the previous or the new map, never a half-built one.
     */
    private Multimap<ResourcePath, ResourceSession> sessionsByResources = HashMultimap.create();

    private final DesignerConcurrencyRpc rpc = GatewayConnection.getRpcInterface(
        ProtoRpcSerializer.DEFAULT_INSTANCE,
        "ignition",
        DesignerConcurrencyRpc.class
    );

    private final LoggerEx log = LoggerEx.newBuilder().build(getClass().getSimpleName());

    /**
     * Determine whether or not to allow the user to edit the given resource concurrently.
     *
     * @param parentComponent UI component that called this method. Used for modal dialog. Can be null.
     * @param resourcePath resource requesting to open. Used to query open sessions.
     *
     * @return true if the resource can be edited.
     */
    public boolean confirmConcurrentEdit(@Nullable JComponent parentComponent, ResourcePath resourcePath) {
        int option = JOptionPane.OK_OPTION;

        // The dialog appears only when another session has this resource open. Otherwise OK is
        // returned without prompting.
        if (getSessionCount(resourcePath) > 0) {
            Object[] options = new Object[] {
                BundleUtil.i18n("words.open"),
                BundleUtil.i18n("words.cancel")
            };

            String message = BundleUtil.i18n("Concurrency.Resources.ConfirmationDialog.Message");
            String title = BundleUtil.i18n("Concurrency.Resources.ConfirmationDialog.Title");

            option = JOptionPane.showOptionDialog(parentComponent == null ? IgnitionDesigner.getFrame() : parentComponent,
                message,
                title,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[0]
            );
        }

        // Closing the dialog or choosing the second option counts as a refusal. Only the first
        // option, index 0, equals OK_OPTION.
        return option == JOptionPane.OK_OPTION;
    }

    public void startup() {
        // Listeners are registered before the session info is fetched, so early pushes are not
        // lost.
        handleGatewayNotifications();
        GatewayConnectionManager.getInstance()
            .addPropertyChangeListener("sessionValid", this::handleSessionChange);

        // The session id is fetched off the calling thread. Until it arrives, sessionInfo is null,
        // updates are not sent, and our own session is not filtered out.
        CompletableFuture.runAsync(this::updateSessionInfo);
        gatewayMessenger = new GatewayMessenger();
        // Created last, yet pushes may already arrive, and the handlers call uiManager.
        uiManager = new ConcurrencyUiManager(this, pendingUpdateState);
    }

    private void handleGatewayNotifications() {
        GatewayConnectionManager.getInstance().addPushNotificationListener(
            PushNotificationListener.of(
                "ignition",
                "designer-concurrency-project-update",
                this::handleProjectUpdateAvailable
            ),
            PushNotificationDeserializer.fromString(json -> DesignerConcurrencyMessage.GSON.fromJson(json, DesignerProjectUpdate.class))
        );

        // A parse error becomes an empty list, so a bad message adds nothing and is never thrown.
        PushNotificationDeserializer<List<ResourceSession>> jsonStringDeser = PushNotificationDeserializer.fromString(json -> toSessionList(JsonParser.parseString(json).getAsJsonObject()));
        GatewayConnectionManager.getInstance()
            .addPushNotificationListener(
                PushNotificationListener.of(
                    "ignition",
                    "designer-concurrency-resource-update",
                    this::handleUpdate
                ),
                jsonStringDeser
            );

        GatewayConnectionManager.getInstance()
            .addPushNotificationListener(
                PushNotificationListener.of(
                    "ignition",
                    "designer-concurrency-sync",
                    this::handleSync
                ),
                jsonStringDeser
            );

        GatewayConnectionManager.getInstance()
            .addPushNotificationListener(
                PushNotificationListener.of(
                    "ignition",
                    "designer-concurrency-remove",
                    this::handleRemove
                ),
                ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationDeserializer()
            );
    }


    private void handleSessionChange(PropertyChangeEvent e) {
        // On reconnect the id is fetched again and the full state is pushed. On disconnect the
        // info is cleared, which stops all outgoing updates.
        if (Boolean.TRUE.equals(e.getNewValue())) {
            updateSessionInfo();
            syncWithGateway();
        } else if (Boolean.FALSE.equals(e.getNewValue())) {
            sessionInfo = null;
        }
    }

    /**
     * Handle an incoming message from the Gateway indicating a resource has been updated with a new session.
     *
     * @param sessionList list of new sessions to add.
     */
    private void handleUpdate(List<ResourceSession> sessionList) {
        log.debugf("Performing resource updates for Designer sessions: ", sessionList);
        // If our session is still unknown, thisSession is null and no entry is filtered out.
        String thisSession = getCurrentSessionInfo().map(ConcurrencySessionInfo::id)
            .orElse(null);

        // Entries replace sessions with the same id, so each message holds the complete resource
        // set of each session it lists.
        sessionList.stream().filter(s -> !Objects.equals(thisSession, s.getId())).forEach(s -> otherSessions
            .put(s.getId(), s));

        sessionsByResources = getAllOtherResources();
        updateTreePanel();
        uiManager.updateSessions();
    }

    // when we have a complete update to both open resources and sessions we refresh all of navtree
    private void updateTreePanel() {
        if (context != null) {
            context.getUIEventBus()
                .post(new NavTreePanelRefreshEvent(node -> node instanceof AbstractResourceNavTreeNode));
        }
    }

    /**
     * A session has requested a disconnect from the Gateway and we need to remove all associated resources.
     *
     * @param sessionIds set of sessions to remove from the list of active resources.
     */
    private void handleRemove(Set<String> sessionIds) {
        log.debugf("Removing Designer resource sessions: ", sessionIds);
        sessionIds.forEach(otherSessions::remove);
        sessionsByResources = getAllOtherResources();
        updateTreePanel();
        uiManager.updateSessions();
    }

    /**
     * Handle an incoming sync packet from the gateway.
     *
     * @param sessions list of sessions to sync with
     */
    private void handleSync(List<ResourceSession> sessions) {
        log.debugf("Syncing Designer sessions...", sessions.size());
        // A sync is a full snapshot, so sessions missing from it are dropped before it is merged.
        otherSessions.clear();
        handleUpdate(sessions);
    }

    private void handleProjectUpdateAvailable(DesignerProjectUpdate update) {
        pendingUpdateState.update(update);
        uiManager.showProjectUpdate(true);
    }

    // send message to the Gateway indicating the resources being edited
    @Subscribe
    public void onEditorChange(ResourceEditorEvent evt) {
        log.debugf("Received editor change event: %s -> %s", evt.getType(), evt.getPath());
        if (ResourceEditorEvent.Type.OPENED.equals(evt.getType())) {
            // The gateway is notified only when the set actually changes, so repeat OPENED or
            // CLOSED events are ignored.
            if (openResources.add(evt.getPath())) {
                maybeNotifyGateway();
            }
        } else if (ResourceEditorEvent.Type.CLOSED.equals(evt.getType())) {
            if (openResources.remove(evt.getPath())) {
                maybeNotifyGateway();
            }
        }
    }

    private void maybeNotifyGateway() {
        getCurrentSessionInfo().ifPresent(i -> {
            gatewayMessenger.notifyGateway();
        });
    }

    /**
     * The designer context for a given frame. We need access to the current project.
     *
     * @param context context from a Designer frame.
     */
    public void setContext(DesignerContext context) {
        // Switching frames first unregisters the old context's listeners and cancels pending
        // sends. This requires startup to have run, because gatewayMessenger must exist.
        if (this.context != null) {
            shutdown();
        }

        // A null context is allowed. It detaches the manager, and later sends are skipped.
        this.context = context;
        if (context != null) {
            context.getProject().addResourceListener(pendingUpdateState);
            context.getUIEventBus().register(this);
        }
        pendingUpdateState.setContext(context);
        uiManager.setContext(context);
    }

    private void updateSessionInfo() {
        try {
            sessionInfo = rpc.currentSessionInfo();
            // If the call returns null, this line throws, and the catch below logs the error.
            log.debugf("Updated session info with ID %s", sessionInfo.id());
        } catch (Exception e) {
            log.error("Error retrieving session info: ", e);
        }
    }

    private void syncWithGateway() {
        getCurrentResourceSession().ifPresent(s -> {
            try {
                JsonObject json = DesignerConcurrencyMessage.fromResources(List.of(s));
                rpc.syncConcurrencyState("designer-concurrency-sync", json);
                // Both the RPC and any error run on the thread that raised the session event.
                log.debugf("Sent SYNC request to the Gateway", sessionInfo.id());
            } catch (Exception e) {
                log.error("Error retrieving syncing to Gateway: ", e);
            }
        });
    }

    private List<ResourceSession> toSessionList(JsonObject json) {
        try {
            return DesignerConcurrencyMessage.toResources(json);
        } catch (Exception e) {
            log.error("Error de-serializing concurrency message: ", e);
            return Collections.emptyList();
        }
    }

    /**
     * Session caches are left as they are. Only local open-resource tracking and the pending send
     * are reset.
     */
    public void shutdown() {
        gatewayMessenger.cancel();
        openResources.clear();
        if (context != null) {
            context.getUIEventBus().unregister(this);
            context.getProject().removeResourceListener(pendingUpdateState);
        }
    }

    public List<ResourceSession> getOtherSessions() {
        return new ArrayList<>(otherSessions.values());
    }

    public Optional<ConcurrencySessionInfo> getCurrentSessionInfo() {
        return Optional.ofNullable(sessionInfo);
    }

    public Optional<ResourceSession> getCurrentResourceSession() {
        return getCurrentSessionInfo().map(info -> new ResourceSession(info, new HashSet<>(openResources)));
    }

    // update cache with most up-to-date summary of which sessions have which resources open
    private Multimap<ResourcePath, ResourceSession> getAllOtherResources() {
        Multimap<ResourcePath, ResourceSession> resourceToSession = HashMultimap.create();
        List<ResourceSession> sessions = getOtherSessions();
        sessions.
            forEach(session -> session.resources().forEach(path -> resourceToSession.put(path, session)));

        return resourceToSession;
    }

    public int getSessionCount(ResourcePath path) {
        return sessionsByResources
            .get(path)
            .size();
    }

    public String getFirstUser(ResourcePath path) {
        // Multimap order is unspecified, so which user is "first" is arbitrary. An empty string
        // means no other user has the resource open.
        List<ResourceSession> sessions = new ArrayList<>(sessionsByResources.get(path));
        return !sessions.isEmpty() ? sessions.get(0).sessionInfo().username() : "";
    }

    public boolean hasConflict(ResourcePath path) {
        return pendingUpdateState.isConflict(path);
    }

    public void onDesignerUpdateComplete() {
        pendingUpdateState.clear();
        uiManager.showProjectUpdate(false);
    }

    public void closeSession(String currentProject) {
        try {
            rpc.closeSession(currentProject);
        } catch (Exception e) {
            // Wrapped unchecked, so a failed close reaches the caller.
            throw new RuntimeException(e);
        }
    }

    // used to prevent spamming the gateway - since updates can often happen in rapid succession
    // this class will sleep for a given amount of time
    private class GatewayMessenger {

        /**
         * When the timer fires the Gateway is notified.
         */
        private final Timer debouncer = new Timer(5_000, e -> sendResources());

        GatewayMessenger() {
            debouncer.setRepeats(false);
        }

        void notifyGateway() {
            cancel();
            // Each call restarts the full delay, so a steady stream of edits holds off sending
            // until it pauses.
            debouncer.start();
        }

        // perform the actual gateway notification of our open resources
        private void sendResources() {
            if (context != null) {
                // The snapshot of open resources is taken here, when the timer fires, so the send
                // reflects the latest set and not the one at scheduling time.
                getCurrentResourceSession().ifPresent(s -> {
                    log.debugf("Notifying gateway of %d open resources", s.resources().size());
                    context.getExecutionManager().executeOnce(() -> {
                        try {
                            JsonObject json = DesignerConcurrencyMessage.fromResources(List.of(s));
                            rpc.syncConcurrencyState("designer-concurrency-resource-update", json);
                        } catch (Exception e) {
                            log.error("Error updating Gateway with open resources: ", e);
                        }
                    });
                });
            }
        }

        /**
         * This is called when the resource has been changed again before enough time has passed and before a
         * gateway notification has occurred.
         */
        void cancel() {
            if (debouncer.isRunning()) {
                debouncer.stop();
            }
        }

    }

}
