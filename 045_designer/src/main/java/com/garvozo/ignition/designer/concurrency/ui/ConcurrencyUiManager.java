/*
 * Shows and hides two status-bar displays, a project-update button and a concurrent-users button,
 * each wrapped in a FadeContainer. updateSessions and showProjectUpdate post themselves to the
 * Swing event thread when called from another thread. They then add or remove a wrapper through
 * setVisible, which works out an insertion index from layoutOrder. No display changes while
 * context is null, so setContext must come first. Switching context first removes both wrappers
 * from the old status bar. Overlap detection keeps only the resources that the current session and
 * at least one other session both have open.
 */
package com.garvozo.ignition.designer.concurrency.ui;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.concurrency.DesignerResourceEditManager;
import com.garvozo.ignition.designer.concurrency.ResourceSession;
import com.garvozo.ignition.designer.concurrency.ui.animation.FadeContainer;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.EventQueue;
import java.util.List;

import javax.swing.JComponent;

public class ConcurrencyUiManager {

    private final DesignerResourceEditManager editManager;

    private DesignerContext context;

    private ConcurrentUsersButton users;
    private UpdateAvailableButton update;

    private FadeContainer userWrapper;
    private FadeContainer updateWrapper;

    private List<JComponent> layoutOrder;

    public ConcurrencyUiManager(
        DesignerResourceEditManager editManager,
        PendingUpdateState updateState
    ) {
        this.editManager = editManager;

        // The lambda reads this.context when the button is clicked, so it uses whatever context is
        // set at that time, and it expects that context's frame to be an IgnitionDesigner.
        update = new UpdateAvailableButton(
            updateState,
            () -> ((IgnitionDesigner) this.context.getFrame()).updateProject()
        );
        users = new ConcurrentUsersButton();

        userWrapper = new FadeContainer(users);
        updateWrapper = new FadeContainer(update);

        // order of the displays in the status bar; keeps the 'update project' button left of the users button
        layoutOrder = List.of(updateWrapper, userWrapper);
    }

    public void setContext(DesignerContext ctx) {
        // The wrappers are removed from the old context's status bar before the field is replaced;
        // otherwise they would stay on the previous status bar.
        if (this.context != null) {
            hideAll();
        }

        // set the new context
        this.context = ctx;
        users.setContext(ctx);
    }

    public void updateSessions() {
        // Calls from other threads are posted to the event dispatch thread and return at once, so
        // Swing components are only touched on that thread.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(this::updateSessions);
            return;
        }

        if (context != null) {
            List<ResourceSession> sessions = editManager.getOtherSessions();
            if (!sessions.isEmpty()) {
                // Only the key set is passed, meaning the paths open both here and in at least one
                // other session.
                users.update(sessions, findOverlappingResources().keySet());
                setVisible(userWrapper, true);
            } else {
                setVisible(userWrapper, false);
            }
        }
    }

    private void setVisible(JComponent button, boolean visible) {
        if (context != null) {
            // A null parent means the wrapper is not in the status bar, so each wrapper is added
            // at most once and removed only when present.
            if (button.getParent() == null && visible) {
                // The index counts the wrappers earlier in layoutOrder that are already shown. For
                // example, showing userWrapper while updateWrapper is visible gives index 1, and
                // gives 0 when updateWrapper is hidden.
                int index = 0;
                for (JComponent b : layoutOrder) {
                    if (b == button) {
                        break;
                    }
                    if (b.getParent() != null) {
                        index++;
                    }
                }
                context.getStatusBar().addDisplay(button, index);
                return;
            }

            if (button.getParent() != null && !visible) {
                context.getStatusBar().removeDisplay(button);
            }
        }
    }

    private void hideAll() {
        if (context != null) {
            // removeDisplay is called on both wrappers, whether or not they are currently shown.
            layoutOrder.forEach(b -> context.getStatusBar().removeDisplay(b));
        }
    }

    public void showProjectUpdate(boolean show) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(() -> showProjectUpdate(show));
            return;
        }

        setVisible(updateWrapper, show);
        if (show) {
            update.animate();
        }
    }

    @SuppressWarnings("UnstableApiUsage")
    private Multimap<ResourcePath, ResourceSession> findOverlappingResources() {
        // A HashMultimap keeps one entry for each distinct path-session pair, so duplicates
        // collapse.
        Multimap<ResourcePath, ResourceSession> resourceToSession = HashMultimap.create();

        // The other sessions are read again here instead of being passed in from updateSessions.
        final List<ResourceSession> sessions = editManager.getOtherSessions();
        editManager
            .getCurrentResourceSession()
            .ifPresent(session -> {
                // populate the map with the current session's resources
                session.resources().forEach(path -> resourceToSession.put(path, session));

                // add the other sessions sharing those resources, then prune the ones with only 1 session
                sessions.forEach(s -> s.resources()
                    .stream()
                    .filter(resourceToSession::containsKey)
                    .forEach(r -> resourceToSession.put(r, s))
                );
                // Example: the current session has A and B open, and another session X has B and
                // C. The filter skips C, leaving A->{current} and B->{current, X}, and pruning
                // keeps only B. With no current session the map stays empty.
                resourceToSession.asMap().entrySet().removeIf(e -> e.getValue().size() < 2);
            });

        return resourceToSession;
    }

}
