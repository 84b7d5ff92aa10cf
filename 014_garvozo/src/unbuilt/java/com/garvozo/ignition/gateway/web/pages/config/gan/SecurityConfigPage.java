/*
 * Lists every security zone with whether it has a gateway network security policy, and lets the
 * user edit, clear or reorder those policies. A LoadableDetachableModel rebuilds the row list from
 * persistence when it is next read after a detach: zones with a policy come first, in priority
 * order, followed by zones without one, sorted by name. A ListView renders the rows, and
 * createActions attaches edit, delete and up/down links to each row. Move links call
 * modifyPriority, which rewrites priorities through moveUp and then detaches the model so the next
 * render reloads. Every action first checks isMaster, which is read once from the redundancy
 * manager when the panel is built.
 */
package com.garvozo.ignition.gateway.web.pages.config.gan;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZoneRecord;
import com.garvozo.ignition.gateway.gan.security.config.SecurityEntityZonePolicy;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.TipLabel;
import com.garvozo.ignition.gateway.web.components.actions.AbstractLinkAction;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

import fenmevik.dataset.SQuery;

public class SecurityConfigPage extends ConfigPanel {

    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
        .category(ConfigCategory.SECURITY)
        .name("gan_security")
        .i18n("securitysettings.title")
        .page(SecurityConfigPage.class)
        .terms("security", "gateway network", "distributed", "services", "policy", "policies")
        .build();

    /**
     * Passed to each action so the panels they open stay within the same configuration page.
     */
    protected IConfigPage configPage;
    /**
     * Snapshot of the redundancy role taken in the constructor; it is not refreshed while this
     * panel instance lives.
     */
    private boolean isMaster;

    public SecurityConfigPage(IConfigPage configPage) {
        super("securitysettings.title");
        this.configPage = configPage;
        setOutputMarkupId(true);

        IgnitionWebApp app = (IgnitionWebApp) Application.get();
        isMaster = app.getContext().getRedundancyManager().isMaster();

        setDefaultModel(new LoadableDetachableModel<List<SecurityZoneRow>>() {
            @Override
            protected List<SecurityZoneRow> load() {
                IgnitionGateway.get().getGatewayNetworkSecurityManager();
                // Maps zone id to name, and Collectors.toMap would throw IllegalStateException on
                // a duplicate id. Entries are removed below as policies claim them, so what
                // remains are zones with no policy.
                Map<Long, String> zones = IgnitionGateway.get().getPersistenceInterface().query(new SQuery<>(SecurityZoneRecord.META))
                    .stream().collect(Collectors.toMap(SecurityZoneRecord::getId, SecurityZoneRecord::getName));

                // Sorted by highest priority first, with ties broken by ascending zone id. This
                // order is the row order, and modifyPriority and moveUp treat a row's index as its
                // rank.
                List<SecurityEntityZonePolicy> defined = IgnitionGateway.get().getPersistenceInterface().query(new SQuery<>(SecurityEntityZonePolicy.META).descending(SecurityEntityZonePolicy.Priority).ascending(SecurityEntityZonePolicy.ZoneId));
                List<SecurityZoneRow> model = new ArrayList<>();
                for (SecurityEntityZonePolicy p : defined) {
                    // remove both fetches the name and marks the zone as claimed. A policy whose
                    // zone no longer exists, or a second policy for a zone already claimed, yields
                    // null and is skipped.
                    String name = zones.remove(p.getZoneId());
                    if (name != null) {
                        model.add(new SecurityZoneRow(name, p.getZoneId(), true, p.getPriority()));
                    }
                }

                if (zones.size() > 0) {
                    List<String> leftovers = new ArrayList<>(zones.values());
                    Collections.sort(leftovers);
                    for (String z : leftovers) {
                        // Zones without a policy get zoneId 0 and priority 0 and follow all policy
                        // rows, sorted by name: for example, zones B and A with no policy are
                        // appended as A, then B.
                        model.add(new SecurityZoneRow(z, 0L, false, 0));
                    }
                }

                return model;
            }
        });

        initComponents();
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

    protected void initComponents() {
        add(new TipLabel("tip", "Config.Gan.Security.Tip"));

        WebMarkupContainer table = new WebMarkupContainer("table");
        IModel<List<SecurityZoneRow>> model = (IModel<List<SecurityZoneRow>>) getDefaultModel();

        ListView<SecurityZoneRow> rows = new ListView<SecurityZoneRow>("rows", model) {
            @Override
            protected void populateItem(ListItem<SecurityZoneRow> item) {
                SecurityZoneRow row = item.getModelObject();

                item.add(new Label("zoneName", Model.of(row.getZoneName())));
                item.add(new Label("policyDefined", Model.of(row.getPolicyDefined())));

                RepeatingView actions = new RepeatingView("record-instance-action");

                // The whole list is passed so createActions can check the next row when deciding
                // whether to offer a down link.
                createActions(actions, row, item.getIndex(), model.getObject());

                item.add(actions);
            }

            @Override
            public boolean isVisible() {
                // Hidden when the list is empty; noRows uses the opposite test, so exactly one of
                // the two is shown.
                List<?> list = (List<?>) getDefaultModelObject();
                return list != null && list.size() > 0;
            }
        };
        WebMarkupContainer noRows = new WebMarkupContainer("norows", model) {
            @Override
            public boolean isVisible() {
                List<?> list = (List<?>) getDefaultModelObject();
                return list == null || list.size() == 0;
            }
        };
        Label noRowsLabel = new Label("norows-cell", Model.of("No Security Zones defined"));
        noRowsLabel.add(new AttributeModifier("colspan", "2"));
        noRows.add(noRowsLabel);

        // Added empty; no table-level actions are created here.
        RepeatingView recordActionsContainer = new RepeatingView("record-action");

        table.add(rows);
        table.add(noRows);
        add(table);
        add(recordActionsContainer);
    }

    /**
     * Every row gets an edit link, and only rows with a policy get delete and move links. Up is
     * offered everywhere except index 0, and down only when the next row also has a policy, so a
     * policy row never swaps with a zone that has none. For example, rows [P1, P2, Z] give P1 a
     * down link and P2 only an up link.
     */
    protected void createActions(RepeatingView view, SecurityZoneRow row, int index, List<SecurityZoneRow> model) {
        view.add(new EditAction(view.newChildId(), configPage, this, row.getZoneName()));
        if(row.getPolicyDefined()) {
            view.add(new DeleteAction(view.newChildId(), configPage, this, row.getZoneName()));
            if (index > 0) {
                view.add(new MoveActionFragment(view.newChildId(), index, true));
            }
            if (index < (model.size() - 1) && model.get(index + 1).getPolicyDefined()) {
                view.add(new MoveActionFragment(view.newChildId(), index, false));
            }
        }
    }

    /**
     * Rechecks the same bounds as createActions, because the index was captured when the link was
     * rendered and the list may have changed since. Both directions go through moveUp, with the
     * lower row as target and the row above it as other: moving index 2 up and moving index 1 down
     * both call moveUp(model, 2, 1).
     */
    protected void modifyPriority(int index, boolean up) {
        LoadableDetachableModel<List<SecurityZoneRow>> m = (LoadableDetachableModel<List<SecurityZoneRow>>) getDefaultModel();
        List<SecurityZoneRow> model = m.getObject();

        if (index >= model.size()) {
            // just in case we went stale
            return;
        }
        if(up) {
            if (index == 0) {
                // already at the top
                return;
            }
        } else {
            if (index == (model.size() - 1) || !model.get(index + 1).getPolicyDefined()) {
                // already at the bottom
                return;
            }
        }

        int target = index;
        int other = index + (up ? -1 : 1);

        if (up) {
            moveUp(model, target, other);
        } else {
            moveUp(model, other, target);
        }
        // Drops the cached list so the next render reloads the rows in their new priority order.
        m.detach();
    }

    /**
     * Puts row target directly above row other by giving target other's priority plus one, then
     * giving each row above, from target - 2 up to index 0, one more than the last. Every caller
     * passes other = target - 1. Example: with priorities [5, 4, 3], moveUp(model, 2, 1) sets row
     * 2 to 5 and row 0 to 6 and leaves row 1 at 4, so the order becomes row 0, row 2, row 1.
     */
    protected void moveUp(List<SecurityZoneRow> model, int target, int other) {
        PersistenceSession session = IgnitionGateway.get().getPersistenceInterface().getSession();
        List<SecurityEntityZonePolicy> modified = new ArrayList<>();
        try {
            SecurityZoneRow tR = model.get(target);
            SecurityZoneRow oR = model.get(other);
            SecurityEntityZonePolicy targetRec = (SecurityEntityZonePolicy)session.find(SecurityEntityZonePolicy.META, tR.getZoneId());
            SecurityEntityZonePolicy otherRec = (SecurityEntityZonePolicy)session.find(SecurityEntityZonePolicy.META, oR.getZoneId());

            int prio = otherRec.getPriority() + 1;
            targetRec.setPriority(prio);
            modified.add(targetRec);
            // Rows above other are raised so that none of them ends up at or below target's new
            // priority; a row whose policy is not found is skipped.
            for(int r = target - 2; r >= 0; r--) {
                prio++;
                SecurityEntityZonePolicy rw = (SecurityEntityZonePolicy)session.find(SecurityEntityZonePolicy.META, model.get(r).getZoneId());
                if(rw != null) {
                    rw.setPriority(prio);
                    modified.add(rw);
                }
            }
            // All priority changes are committed together. If any earlier step throws, the finally
            // block still closes the session and the exception propagates, so no notifications are
            // sent.
            session.commitAndDetachDataSet();
        } finally {
            // Errors while closing are swallowed so they do not hide an exception thrown in the
            // try block.
            try { session.close(); session = null; } catch (Exception e) { }
        }

        // Update notifications are sent only after a successful commit, one per modified record. A
        // failure is logged and ends the loop, so later records are not notified.
        try {
            for(SecurityEntityZonePolicy zpr : modified) {
                IgnitionGateway.get().getPersistenceInterface().notifyRecordUpdated(zpr);
            }
        } catch (Exception e) {
            log().error("Error notifying record change.", e);
        }

    }

    /**
     * One table row, serializable because it is held in a Wicket model; zoneId is 0 for zones
     * without a policy.
     */
    protected static class SecurityZoneRow implements Serializable {

        private String name;
        private Long zoneId;
        private boolean policyDefined;
        private int priority;

        public SecurityZoneRow(String name, Long zoneId, boolean policyDefined, int priority) {
            this.name = name;
            this.zoneId = zoneId;
            this.policyDefined = policyDefined;
            this.priority = priority;
        }

        public String getZoneName() {
            return name;
        }

        public boolean getPolicyDefined() {
            return policyDefined;
        }

        public Long getZoneId() {
            return zoneId;
        }
    }

    protected class EditAction extends AbstractLinkAction {

        private String zone;

        public EditAction(String id, IConfigPage configPage, ConfigPanel parentPanel, String zone) {
            super(id, configPage, parentPanel);
            this.zone = zone;
        }

        /**
         * On a non-master gateway, this posts an error to the session and returns a new
         * SecurityConfigPage instead of the policy editor.
         */
        public ConfigPanel getPanel() {
            if(isMaster) {
                return new SecurityPolicyConfigPage(getConfigPage(), getParentPanel(), zone);
            } else {
                IgnitionSession.get().error(BundleUtil.get().getString("Config.Gan.Security.ZonePolicy.NotMasterGatewayError"));
                return new SecurityConfigPage(configPage);
            }
        }

        public IModel getLabel() {
            return new LenientResourceModel("words.edit");
        }

        protected String getCssClass() {
            return "edit";
        }
    }

    protected class DeleteAction extends AbstractLinkAction implements IConfirmedTask {

        private String zone;

        public DeleteAction(String id, IConfigPage configPage, ConfigPanel parentPanel, String zone) {
            super(id, configPage, parentPanel);
            this.zone = zone;
        }

        /**
         * On the master, this passes itself as the IConfirmedTask to a ConfirmationPanel with a
         * fixed English title and message; elsewhere it posts the same error as EditAction.
         */
        public ConfigPanel getPanel() {
            if(isMaster) {
                String title = "Remove policy definition?";
                String message = "Please confirm that you would like to remove the policy definition for this security zone.";
                return new ConfirmationPanel(configPage, parentPanel, this, title, message);
            } else {
                IgnitionSession.get().error(BundleUtil.get().getString("Config.Gan.Security.ZonePolicy.NotMasterGatewayError"));
                return new SecurityConfigPage(configPage);
            }
        }

        public IModel getLabel() {
            return new LenientResourceModel("Config.Gan.Security.ClearPolicyAction");
        }

        protected String getCssClass() {
            return "delete";
        }

        /**
         * Deletes the zone's policy by zone name, reports success with the name in quotes, and
         * returns no page class.
         */
        public Class<? extends Page> execute(Component owner) throws Exception {
            IgnitionGateway.get().getGatewayNetworkSecurityManager().deleteZonePolicy(zone);
            IgnitionSession.get().info(BundleUtil.get().getString(getLocale(), "Config.Gan.Security.ZonePolicy.ClearSuccess", "\"" + zone + "\""));
            return null;
        }
    }

    protected class MoveActionFragment extends Fragment {

        public MoveActionFragment(String id, int index, boolean up) {
            super(id, "move-link-fragment", SecurityConfigPage.this);

            add(new MoveAction("move-link", index, up));
        }
    }

    /**
     * The link's model holds the row index captured at render time, and modifyPriority guards
     * against that index being stale.
     */
    protected class MoveAction extends Link<Integer> {

        private boolean up;

        public MoveAction(String id, Integer index, boolean up) {
            super(id, Model.of(index));
            add(new Label("title", new LenientResourceModel("Config.Gan.Security." + (up ? "MoveUp" : "MoveDown"))));
            this.up = up;
        }

        @Override
        public void onClick() {
            // Only the master may reorder; on any other gateway the click just posts an error and
            // leaves priorities unchanged.
            if(isMaster) {
                modifyPriority(getModelObject(), up);
            } else {
                IgnitionSession.get().error(BundleUtil.get().getString("Config.Gan.Security.ZonePolicy.NotMasterGatewayError"));
            }
        }
    }
}
