package com.garvozo.ignition.designer.concurrency;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SessionInfo;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.concurrency.ui.ConcurrencyUiManager;
import com.garvozo.ignition.designer.concurrency.ui.PendingUpdateState;
import com.garvozo.ignition.designer.event.NavTreePanelRefreshEvent;
import com.garvozo.ignition.designer.event.ResourceEditorEvent;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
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

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Responsible for managing concurrent editing of resources in the Designer. This includes:
 * <ul>
 *     <li>Managing "open" state and listening for editor change events to report to the Gateway</li>
 *     <li>Processing real-time resource status updates from the Gateway</li>
 *     <li>Monitoring potential project conflicts</li>
 * </ul>
 * This state is consumed and presented to the user by the {@link ConcurrencyUiManager}.
 */
public class DesignerResourceEditManager {

    private DesignerContext context; // this provides the UI event bus for resource updates
    private ConcurrencyUiManager uiManager;

    private SessionInfo sessionInfo;
    // any resources this Designer session has open
    private final Set<ResourcePath> openResources = ConcurrentHashMap.newKeySet();
    // information about any other Designer sessions as reported by the Gateway
    private final Map<String, ResourceSession> otherSessions = new HashMap<>();

    // encapsulates communication with the Gateway
    private GatewayMessenger gatewayMessenger;
    // stores pending IgnitionDesigner project update state
    private PendingUpdateState pendingUpdateState = new PendingUpdateState();
    // faster lookup of other sessions by resource after Gateway updates received
    private Multimap<ResourcePath, ResourceSession> sessionsByResources = HashMultimap.create();

    private LoggerEx log = LoggerEx.newBuilder().build(getClass().getSimpleName());


    /**
     * Determine if a designer tab should be opened for a resource.
     *
     * Usually the answer is yes without any problem, but if other designer sessions already have this resource open,
     * then we ask the user to confirm they want open, or cancel.
     *
     * @param parentComponent A component so that this in a modal dialog,
     *                        {@link IgnitionDesigner#getFrame()} if null
     * @param resourcePath The resource of the tab will be opened
     * @return true if the tab can be opened, do it!
     */
    public boolean confirmConcurrentEdit(@Nullable JComponent parentComponent, ResourcePath resourcePath) {
        // Starts at 0 so the method returns true when no other session has the resource and no
        // dialog is shown.
        int option = 0; // 0=> OPEN, 1=> CANCEL, -1 => CLOSED
        if (getSessionCount(resourcePath) > 0) {
            // Prepare the message
            Object[] options = {
                    BundleUtil.i18n("words.open"),
                    BundleUtil.i18n("words.cancel")
            };
            String message = BundleUtil.i18n("Concurrency.Resources.ConfirmationDialog.Message");
            String title = BundleUtil.i18n("Concurrency.Resources.ConfirmationDialog.Title");
            // Show the dialog
            option = JOptionPane.showOptionDialog(
                    parentComponent == null ? IgnitionDesigner.getFrame() : parentComponent,
                    message,
                    title,
                    JOptionPane.DEFAULT_OPTION, // optionType, ignored when options are provided
                    JOptionPane.WARNING_MESSAGE,
                    null, // icon
                    options,
                    options[0] // default (and recommended = first) option
            );
        }
        // Closing the dialog returns -1 and is treated like Cancel.
        return option == 0;
    }

    public void startup() {
        // These listeners are added only here and are never removed in shutdown.
        GatewayConnectionManager.getInstance().addPushNotificationListener(this::handleGatewayNotification);
        GatewayConnectionManager.getInstance().addPropertyChangeListener("sessionValid", this::handleSessionChange);
        // Session info is fetched off the calling thread; until it arrives sessionInfo is null and
        // no Gateway notifications are sent.
        CompletableFuture.runAsync(this::updateSessionInfo);
        gatewayMessenger = new GatewayMessenger();
        // Must run before setContext, which calls uiManager without a null check.
        uiManager = new ConcurrencyUiManager(this, pendingUpdateState);
    }

    // receives concurrency updates from the Gateway
    private void handleGatewayNotification(PushNotification notification) {
        // Any other message type is ignored.
        if ("designer-concurrency-project-update".equals(notification.getMessageType())) {
            handleProjectUpdateAvailable((DesignerProjectUpdate) notification.getMessage());
        } else if ("designer-concurrency-resource-update".equals(notification.getMessageType())) {
            List<ResourceSession> sessions = toSessionList(notification.getMessage());
            handleUpdate(sessions);
        } else if ("designer-concurrency-remove".equals(notification.getMessageType())) {
            handleRemove((Set<String>) notification.getMessage());
        } else if ("designer-concurrency-sync".equals(notification.getMessageType())) {
            List<ResourceSession> sessions = toSessionList(notification.getMessage());
            handleSync(sessions);
        }
    }

    private void handleSessionChange(PropertyChangeEvent e) {
        if (Boolean.TRUE.equals(e.getNewValue())) {
            // Runs on reconnect: session info is fetched first because syncWithGateway does
            // nothing while sessionInfo is null.
            updateSessionInfo();
            syncWithGateway();
        } else if (Boolean.FALSE.equals(e.getNewValue())) {
            // Clearing sessionInfo stops Gateway notifications and makes getCurrentResourceSession
            // empty until the session is valid again.
            sessionInfo = null;
        }
    }

    private void handleUpdate(List<ResourceSession> sessionList) {
        log.debugf("Performing resource updates for Designer sessions: %s", sessionList);
        // Entries for this Designer's own session are skipped; if session info is not yet known,
        // nothing is filtered.
        String thisSession = getCurrentSessionInfo().map(SessionInfo::getId).orElse(null);
        sessionList.stream()
            .filter(s -> !Objects.equals(thisSession, s.getId()))
            .forEach(s -> otherSessions.put(s.getId(), s));
        // The lookup is rebuilt from scratch after each change rather than patched in place.
        sessionsByResources = getAllOtherResources(); // update faster lookup
        updateTreePanel();
        uiManager.updateSessions();
    }

    private void updateTreePanel() {
        if (context != null) {
            context.getUIEventBus().post(new NavTreePanelRefreshEvent(node -> node instanceof AbstractResourceNavTreeNode));
        }
    }

    private void handleRemove(Set<String> sessionIds) {
        log.debugf("Removing Designer resource sessions: %s", sessionIds);
        sessionIds.forEach(otherSessions::remove);
        sessionsByResources = getAllOtherResources(); // update faster lookup
        updateTreePanel();
        uiManager.updateSessions();
    }

    private void handleSync(List<ResourceSession> sessions) {
        log.debugf("Syncing Designer sessions...", sessions.size());
        // A sync replaces all known sessions, so entries the Gateway no longer reports are dropped
        // before the update is applied.
        otherSessions.clear();
        handleUpdate(sessions);
    }

    private void handleProjectUpdateAvailable(DesignerProjectUpdate update) {
        pendingUpdateState.update(update);
        uiManager.showProjectUpdate(true);
    }

    /**
     * This listens to ResourceEditorEvents (see {@link ResourceEditorEvent})
     * posted to the DesignerContext's UI event bus, tracking which resources are open in this Designer.
     * <p>
     * We also notify the Gateway any time a resource is opened or closed.
     */
    @Subscribe
    public void onEditorChange(ResourceEditorEvent evt) {
        log.debugf("Received editor change event: %s -> %s", evt.getType(), evt.getPath());
        if (ResourceEditorEvent.Type.OPENED.equals(evt.getType())) {
            // Gateway notification happens only when the open set really changes, so duplicate
            // OPENED or CLOSED events send nothing.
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
        getCurrentSessionInfo().ifPresent(i -> gatewayMessenger.notifyGateway());
    }

    public void setContext(DesignerContext context) {
        // Switching contexts first detaches from the old one so listeners are not registered
        // twice.
        if (this.context != null) {
            shutdown();
        }

        this.context = context;

        if (context != null) {
            context.getProject().addProjectResourceListener(pendingUpdateState);
            context.getUIEventBus().register(this);
        }

        // Called with null as well, which passes the cleared context down to the update state and
        // UI manager.
        pendingUpdateState.setContext(context);
        uiManager.setContext(context);
    }

    private void updateSessionInfo() {
        try {
            sessionInfo = (SessionInfo) GatewayConnectionManager.getInstance()
                    .getGatewayInterface()
                    .invoke("GetSessionInfo.currentSession");

            // On failure sessionInfo keeps its old value and the error is only logged.
            log.debugf("Updated session info with ID %s", sessionInfo.getId());
        } catch (Exception e) {
            log.error("Error retrieving session info: ", e);
        }
    }

    private void syncWithGateway() {
        getCurrentResourceSession().ifPresent(s -> {
            try {
                // The sync request sends this session with its open resources; the Gateway's reply
                // arrives later as a sync push message.
                String json = DesignerConcurrencyMessage.fromResources(List.of(s));
                GatewayConnectionManager.getInstance()
                    .getGatewayInterface()
                    .invoke("DesignerConcurrency.postToGateway", "designer-concurrency-sync", json);

                log.debugf("Sent SYNC request to the Gateaway", sessionInfo.getId());
            } catch (Exception e) {
                log.error("Error retrieving syncing to Gateway: ", e);
            }
        });
    }

    // deserializes a concurrency message into resource sessions
    private List<ResourceSession> toSessionList(Object message) {
        try {
            // Any deserialization error yields an empty list; for a sync message that clears every
            // known other session.
            return DesignerConcurrencyMessage.toResources(String.valueOf(message));
        } catch (Exception e) {
            log.error("Error de-serializing concurrency message: ", e);
            return Collections.emptyList();
        }
    }

    public void shutdown() {
        // Fails if startup has not run, since gatewayMessenger is only created there.
        gatewayMessenger.cancel();
        openResources.clear();
        if (context != null) {
            context.getUIEventBus().unregister(this);
            context.getProject().removeProjectResourceListener(pendingUpdateState);
        }
    }


    /********************************  External API  ********************************/

    public List<ResourceSession> getOtherSessions() {
        // A copy, so callers can hold the list while updates replace the map's contents.
        return new ArrayList<>(otherSessions.values());
    }

    public Optional<SessionInfo> getCurrentSessionInfo() {
        return Optional.ofNullable(sessionInfo);
    }

    public Optional<ResourceSession> getCurrentResourceSession() {
        return sessionInfo == null ? Optional.empty()
            : Optional.of(new ResourceSession(sessionInfo, new HashSet<>(openResources)));
    }

    private Multimap<ResourcePath, ResourceSession> getAllOtherResources() {
        Multimap<ResourcePath, ResourceSession> resourceToSession = HashMultimap.create();

        List<ResourceSession> sessions = getOtherSessions();
        sessions.forEach(session -> session.getResources().forEach(path -> resourceToSession.put(path, session)));
        return resourceToSession;
    }

    public int getSessionCount(ResourcePath path) {
        // Multimap get never returns null, so an unknown path gives 0.
        return sessionsByResources.get(path).size();
    }

    public String getFirstUser(ResourcePath path) {
        List<ResourceSession> sessions = new ArrayList<>(sessionsByResources.get(path));
        // An empty string is returned when no other session has the path; with several sessions,
        // which user comes first is not defined by the HashMultimap.
        return !sessions.isEmpty() ? sessions.get(0).getSessionInfo().getUsername() : "";
    }

    public boolean hasConflict(ResourcePath path) {
        return pendingUpdateState.isConflict(path);
    }

    public void onDesignerUpdateComplete() {
        pendingUpdateState.clear();
        uiManager.showProjectUpdate(false);
    }



    // Debounces rapid resource open/close updates to the Gateway
    private class GatewayMessenger {
        /**
         * Waits 5000 ms after the last open or close event, then sends one update; each new event
         * restarts the wait.
         */
        private Timer debouncer = new Timer(5000, e -> sendResources());

        {
            debouncer.setRepeats(false);
        }

        void notifyGateway() {
            cancel();
            debouncer.start();
        }

        private void sendResources() {
            if (context != null) {
                getCurrentResourceSession().ifPresent( s -> {
                    log.debugf("Notifying gateway of %d open resources", s.getResources().size());
                    // The Gateway call runs on the execution manager, not on the Swing timer
                    // thread.
                    context.getExecutionManager().executeOnce(() -> {
                        try {
                            // Sends only this session with its open resources captured when the
                            // timer fired.
                            String json = DesignerConcurrencyMessage.fromResources(List.of(s));
                            GatewayConnectionManager.getInstance()
                                .getGatewayInterface()
                                .invoke("DesignerConcurrency.postToGateway", "designer-concurrency-resource-update", json);
                        } catch (Exception e) {
                            log.error("Error updating Gateway with open resources: ", e);
                        }
                    });
                });
            }
        }

        void cancel() {
            if (debouncer.isRunning()) {
                debouncer.stop();
            }
        }
    }
}
