/*
 * Shows a redundant gateway's cluster status and offers two peer actions: a failover or
 * responsibility request, and a forced configuration sync. Each action sits behind a confirmation
 * panel. Every label reads the RedundancyManager through a LoadableDetachableModel, so a fresh
 * value is computed on each render, and a two-second Ajax timer re-renders the whole panel so
 * labels and the links' enabled and visible states refresh. Pending requests are tracked only as a
 * timestamp and a flag stored in the Wicket session by the confirmed tasks.
 * isFailoverRequestPending and isSyncRequestPending read these back to disable links and swap
 * label text until the state moves on or a timeout passes. The panel hides itself when the node's
 * role is Independent.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Date;

import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.time.Duration;

/**
 * Component that can be displayed when the gateway is configured as part of a redundant cluster. It displays
 * the status of the cluster, the status of the connection to a peer, and provides options to perform cluster tasks.
 */
public class RedundantStatusPanel extends Panel {
    /**
     * Session attribute key for the time the last failover request was confirmed; nothing in this
     * class removes it, so it stops counting only through the timeout comparison.
     */
    private static final String SA_RESPONSIBILITY_REQ_TS = "responsibilityReqTS";
    /**
     * Session attribute key for whether that request asked the peer for Active (true) or Cold
     * (false).
     */
    private static final String SA_RESPONSIBILITY_REQ_TOACTIVE = "responsibilityReqToActive";
    /**
     * A failover request counts as pending for at most 30000 ms after it was stored.
     */
    private static final int RESPONSIBILITY_REQ_TIMEOUT_MS = 30 * 1000;
    /**
     * Upper bound of 60000 ms on how long a sync request can count as pending.
     */
    private static final int SYNC_REQ_TIMEOUT_MS = 60 * 1000;
    private static final String SA_SYNC_REQ_TS = "syncReqTS";

    /**
     * Builds all child components once; configPage receives a ConfirmationPanel when a link is
     * clicked, and owner is passed through to it unchanged.
     */
    public RedundantStatusPanel(final IConfigPage configPage, final ConfigPanel owner, String id) {
        super(id);
        // Needed so the Ajax timer's target.add can locate and replace this panel's markup by its
        // id.
        setOutputMarkupId(true);

        // Composes three localized parts into the Status.Cluster.StatusMessage pattern: Master or
        // Backup from isMaster, Active or NonActive from isActive, and the lower-cased project
        // state name.
        Label desc = new Label("label", new LoadableDetachableModel<String>() {
            @Override
            protected String load() {
                RedundancyManager cluster = IgnitionGateway.get().getRedundancyManager();
                return BundleUtil.get().getString(getLocale(), "Status.Cluster.StatusMessage",
                        BundleUtil.get().getString(getLocale(), "Status.Cluster.State." + (cluster.isMaster() ? "Master" : "Backup")),
                        BundleUtil.get().getString(getLocale(), "Status.Cluster.State." + (cluster.isActive() ? "Active" : "NonActive")),
                        cluster.getCurrentState().getProjState().toString(getLocale()).toLowerCase(getLocale()));
            }
        });
        // The message is written without HTML escaping, so markup in the bundle strings is
        // rendered as markup.
        desc.setEscapeModelStrings(false);
        add(desc);

        Label peerStatus = new Label("peerstatus", new LoadableDetachableModel<String>() {
            @Override
            protected String load() {
                RedundancyManager cluster = IgnitionGateway.get().getRedundancyManager();
                String connectedStatus;
                // When connected, the peer id is inserted into the ConnectedTo text; either result
                // is then wrapped by the outer Status.Cluster.PeerState pattern.
                if (cluster.getPeerConnectionStatus().isConnected()) {
                    connectedStatus = BundleUtil.get().getString("Status.Cluster.PeerState.ConnectedTo",
                            cluster.getPeerConnectionStatus().getPeerId());
                } else {
                    connectedStatus = BundleUtil.get().getString("Status.Cluster.PeerState.NotConnected");
                }

                return BundleUtil.get().getString(getLocale(), "Status.Cluster.PeerState", connectedStatus);
            }
        });
        peerStatus.setEscapeModelStrings(false);
        add(peerStatus);

        Link<String> resetLink = new Link<String>("request-responsibility") {
            @Override
            public void onClick() {
                // Clicking only swaps in a confirmation panel; the session markers and the peer
                // request are set in the task handed to it, not here.
                configPage.setConfigPanel(new ConfirmationPanel(configPage, owner, new IConfirmedTask() {
                    @Override
                    public Class<? extends Page> execute(Component owner) throws Exception {
                        RedundancyManager rm = getRedundancyManager();
                        // Asks the peer to match our current level: Active if we are Active,
                        // otherwise Cold, so any level other than Active leads to a Cold request.
                        ActivityLevel toRequest = rm.getCurrentState().getActivityLevel() == ActivityLevel.Active
                                ? ActivityLevel.Active
                                : ActivityLevel.Cold;
                        // remember the request in the session so the link is disabled while it is pending
                        getSession().setAttribute(SA_RESPONSIBILITY_REQ_TS, new Date());
                        // The direction is stored so isFailoverRequestPending can tell when our
                        // own level has moved away from what it was at request time.
                        getSession().setAttribute(SA_RESPONSIBILITY_REQ_TOACTIVE,
                                toRequest == ActivityLevel.Active);
                        // If this call throws, the markers set above remain, so the link stays
                        // disabled and the label reads FailoverRequestInProgress until our level
                        // changes or 30 s pass.
                        rm.requestPeerActivityLevel(toRequest);
                        return null;
                    }
                }, new LenientResourceModel("Cluster.RequestFailover.Confirm.Title"),
                        new LenientResourceModel("Cluster.RequestFailover.Confirm.Message")));
            }

            @Override
            public boolean isEnabled() {
                // Passes our current activity level so the pending check can compare it with the
                // direction stored at request time.
                return !isFailoverRequestPending(getRedundancyManager().getCurrentState().getActivityLevel());
            }

            @Override
            public boolean isVisible() {
                RedundancyManager rm = getRedundancyManager();
                // Hidden without a peer connection and also while a sync is pending, so a failover
                // cannot be requested during a sync.
                return rm.getPeerConnectionStatus().isConnected() && !isSyncRequestPending();
            }
        };
        add(resetLink);
        Label failoverLabel = new Label("failoverlabel", new LoadableDetachableModel<String>() {
            @Override
            protected String load() {
                RedundancyManager rm = IgnitionGateway.get().getRedundancyManager();
                String key = "";
                // A pending request wins; otherwise the text depends on role and level: Master and
                // Active gives RequestFailover, Master and not Active gives RequestResponsibility,
                // any other role and Active gives RequestMasterResponsibility, and any other role
                // and not Active gives RequestFailover.
                if (isFailoverRequestPending(rm.getCurrentState().getActivityLevel())) {
                    key = "Status.Cluster.State.FailoverRequestInProgress";
                } else if (rm.getCurrentState().getRole() == NodeRole.Master) {
                    key = rm.getCurrentState().getActivityLevel() == ActivityLevel.Active
                        ? "Status.Cluster.State.RequestFailover"
                        : "Status.Cluster.State.RequestResponsibility";
                } else {
                    key = rm.getCurrentState().getActivityLevel() == ActivityLevel.Active
                        ? "Status.Cluster.State.RequestMasterResponsibility"
                        : "Status.Cluster.State.RequestFailover";
                }
                return BundleUtil.get().getString(getLocale(), key);
            }
        });
        resetLink.add(failoverLabel);

        Link<String> syncLink = new Link<String>("request-sync") {
            @Override
            public void onClick() {
                configPage.setConfigPanel(new ConfirmationPanel(configPage, owner, new IConfirmedTask() {
                    @Override
                    public Class<? extends Page> execute(Component owner) throws Exception {
                        // The timestamp is stored before forceConfigurationSync, so even if that
                        // call throws, isSyncRequestPending reports pending for at least the first
                        // 5 s.
                        getSession().setAttribute(SA_SYNC_REQ_TS, new Date());
                        getRedundancyManager().forceConfigurationSync();
                        return null;
                    }
                }, new LenientResourceModel("Cluster.RequestSync.Confirm.Title"),
                        new LenientResourceModel("Cluster.RequestSync.Confirm.Message")));
            }

            @Override
            public boolean isVisible() {
                RedundancyManager rm = getRedundancyManager();
                // Shown whenever a peer is connected; unlike the failover link, it stays visible
                // while a sync is pending and is only disabled, with its label switched to
                // SyncInProgress.
                return rm.getPeerConnectionStatus().isConnected();
            }

            @Override
            public boolean isEnabled() {
                return !isSyncRequestPending();
            }
        };
        add(syncLink);
        Label syncLabel = new Label("synclabel", new LoadableDetachableModel<String>() {
            @Override
            protected String load() {
                String key = "";
                if (isSyncRequestPending()) {
                    key = "Status.Cluster.State.SyncInProgress";
                } else {
                    key = "Status.Cluster.State.RequestSync";
                }
                return BundleUtil.get().getString(getLocale(), key);
            }
        });
        syncLink.add(syncLabel);

        // Because the models are detachable, each re-render recomputes every label and link state
        // from the manager.
        add(new AbstractAjaxTimerBehavior(Duration.seconds(2)) {
            @Override
            protected void onTimer(AjaxRequestTarget target) {
                // re-render the whole panel on every tick
                target.add(RedundantStatusPanel.this);
            }
        });
    }

    /**
     * Returns true only when both session attributes exist, the request is younger than 30000 ms,
     * and whether we are Active still equals the stored flag.
     */
    protected boolean isFailoverRequestPending(ActivityLevel ourCurrent) {
        // a failover request made recently counts as pending while our activity level hasn't changed yet
        Date reqTime = (Date)getSession().getAttribute(SA_RESPONSIBILITY_REQ_TS);
        Boolean otherToActive = (Boolean)getSession().getAttribute(SA_RESPONSIBILITY_REQ_TOACTIVE);
        if (reqTime != null && otherToActive != null && System.currentTimeMillis() - reqTime.getTime() < RESPONSIBILITY_REQ_TIMEOUT_MS) {
            // Example: we were Active and asked the peer for Active (flag true); this stays true
            // while we remain Active and turns false once we leave Active. If we were Cold (flag
            // false), it stays true until we become Active.
            return (ourCurrent == ActivityLevel.Active) == otherToActive;
        }
        return false;
    }

    /**
     * A sync counts as pending if it was requested less than 60000 ms ago and either the peer
     * reports its project state as OutOfDate or fewer than 5000 ms have passed.
     */
    protected boolean isSyncRequestPending() {
        Date reqTime = (Date)getSession().getAttribute(SA_SYNC_REQ_TS);
        PeerStatus pcs = getRedundancyManager().getPeerConnectionStatus();
        // A null peer status gives a null project state, which leaves only the 5000 ms window.
        ProjectState ps = pcs == null ? null : pcs.getProjectState();
        // Example: 3 s after the request it is pending whatever the peer reports; at 20 s it is
        // pending only while the peer is OutOfDate; at 61 s it is not pending.
        return reqTime != null && System.currentTimeMillis() - reqTime.getTime() < SYNC_REQ_TIMEOUT_MS
                && (ps == ProjectState.OutOfDate || System.currentTimeMillis() - reqTime.getTime() < 5000);
    }

    @Override
    public boolean isVisible() {
        // Hiding the panel for Independent also hides its links and labels, since Wicket renders
        // children only inside a visible parent.
        RedundancyState state = getRedundancyManager().getCurrentState();
        return state.getRole() != NodeRole.Independent;
    }

    /**
     * Looked up from the gateway on every call rather than held in a field, so the panel keeps no
     * reference to the manager between requests.
     */
    public RedundancyManager getRedundancyManager() {
        return IgnitionGateway.get().getRedundancyManager();
    }
}
