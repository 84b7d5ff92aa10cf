/*
 * Shows one row per homepage panel in a gateway config screen, with checkboxes for "initially
 * expanded" and "visible" and up/down links to change the panels' order. Every action opens a
 * persistence session, gets that panel's settings record through findOrCreate, writes the change,
 * commits and closes the session. It then repaints the feedback area and the container over Ajax.
 * The list comes from PanelModel, which reloads it on each render, and rows are not reused, so
 * each row's captured index matches the current order.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.HomepagePanelSettingsRecord;
import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.FlowstyleMain;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class HomepagePanelsPage extends ConfigPanel {
    /**
     * Menu location returned by getMenuPath.
     */
    public static final String[] PATH = {"conf", "settings"};


    IConfigPage configPage;
    WebMarkupContainer container;
    ListView view;

    /**
     * Picks the true or false message suffix under the Config.System.HomepagePanels prefix and
     * formats it with the panel's title, looked up leniently from titleKey.
     */
    private void info(Boolean b, String trueString, String falseString, String titleKey) {
        String title = BundleUtil.get().getStringLenient(getLocale(), titleKey);
        if (b) {
            info(BundleUtil.get().getString(getLocale(), "Config.System.HomepagePanels." + trueString, title));
        } else {
            info(BundleUtil.get().getString(getLocale(), "Config.System.HomepagePanels." + falseString, title));
        }
    }

    public HomepagePanelsPage(final IConfigPage _configPage) {
        super(null);
        configPage = _configPage;

        // An output markup id is needed so that target.add(container) can replace the whole list
        // after an Ajax action.
        container = new WebMarkupContainer("container");
        container.setOutputMarkupId(true);
        add(container);

        view = new ListView<IHomepagePanelDescriptor>("panel", new PanelModel()) {
            @Override
            protected void populateItem(final ListItem<IHomepagePanelDescriptor> item) {
                /* We need to capture the state as-of when the listview was created, items get reordered by these actions. */
                final int idx = item.getIndex();

                // Name and title key are copied into finals so the anonymous handlers below can
                // use them after this row is built.
                final IHomepagePanelDescriptor desc = item.getModelObject();
                final String panelName = desc.getPanelName();
                final String titleKey = desc.getTitleResourceKey();
                item.add(new Label("name", new LenientResourceModel(desc.getTitleResourceKey())));

                // Starts from the descriptor's current value; onUpdate runs after Wicket has
                // pushed the submitted checkbox state into this model.
                item.add(new AjaxCheckBox("initExpanded", Model.of(desc.isInitiallyExpanded())) {
                    @Override
                    protected void onUpdate(final AjaxRequestTarget target) {
                        // The session is closed in finally even if findOrCreate throws for an
                        // unknown panel name.
                        final PersistenceSession session = SRContext.get().getPersistenceInterface().getSession();
                        try {
                            final HomepagePanelSettingsRecord record = findOrCreate(panelName, session);
                            Boolean b = (Boolean) getModelObject();
                            record.setBoolean(HomepagePanelSettingsRecord.InitExpanded, b);
                            session.commit();
                            HomepagePanelsPage.this.info(b, "SetInitExpanded", "SetInitCollapsed", titleKey);
                        } finally {
                            session.close();
                        }
                        // A null target means no Ajax request is present, so no partial repaint is
                        // attempted.
                        if (target != null) {
                            target.add(feedback);
                            target.add(container);
                        }
                    }
                });

                item.add(new AjaxCheckBox("enabled", Model.of(desc.isVisible())) {
                    @Override
                    protected void onUpdate(final AjaxRequestTarget target) {
                        final PersistenceSession session = SRContext.get().getPersistenceInterface().getSession();
                        try {
                            final HomepagePanelSettingsRecord record = findOrCreate(panelName, session);
                            Boolean b = (Boolean) getModelObject();
                            record.setBoolean(HomepagePanelSettingsRecord.Visible, b);
                            session.commit();
                            HomepagePanelsPage.this.info(b, "SetEnabled", "SetDisabled", titleKey);
                        } finally {
                            session.close();
                        }
                        if (target != null) {
                            target.add(feedback);
                            target.add(container);
                        }
                    }
                });

                item.add(new AjaxFallbackLink("up") {
                    @Override
                    public void onClick(final AjaxRequestTarget target) {
                        final PersistenceSession session = SRContext.get().getPersistenceInterface().getSession();
                        try {
                            // Uses the index captured at render time; the position in the freshly
                            // loaded list is assumed to be the one shown on screen.
                            reorder(idx, -1, session);
                            session.commit();
                        } finally {
                            session.close();
                        }
                        if (target != null) {
                            target.add(feedback);
                            target.add(container);
                        }
                    }

                    /* Hide the up action if we're already at the top */
                    @Override
                    public boolean isVisible() {
                        // The first row has index 0, so its up link is hidden and reorder never
                        // reads index -1.
                        return idx > 0;
                    }
                });

                item.add(new AjaxFallbackLink("down") {
                    @Override
                    public void onClick(final AjaxRequestTarget target) {
                        final PersistenceSession session = SRContext.get().getPersistenceInterface().getSession();
                        try {
                            reorder(idx, 1, session);
                            session.commit();
                        } finally {
                            session.close();
                        }
                        if (target != null) {
                            target.add(feedback);
                            target.add(container);
                        }
                    }

                    /* Hide the down action if we're already at the bottom */
                    @Override
                    public boolean isVisible() {
                        // The last row is hidden for the same reason, keeping listIndex+1 within
                        // the list.
                        return idx < (view.getList().size() - 1);
                    }
                });
            }
        };
        /* Items are not reused, so the links' positions are recomputed relative to their neighbors on each render. */
        view.setReuseItems(false);
        container.add(view);
    }

    /**
     * Moves the panel at listIndex one step past its neighbour by giving it an order number just
     * beyond that neighbour's. For example, with orders [10, 20, 30] and a move up from index 2,
     * next is index 1 (order 20), so the moved panel becomes 19. The sweep then checks index 0: 10
     * >= 20-2 is false, so it stops. The result sorts as 10, 19, 20.
     */
    private void reorder(int listIndex, int delta, PersistenceSession session) {
        List<IHomepagePanelDescriptor> list = FlowstyleMain.getHomepagePanels(session);

        // The neighbour being jumped past; its own order number is left unchanged.
        IHomepagePanelDescriptor next = list.get(listIndex+delta);

        HomepagePanelSettingsRecord record = findOrCreate(list.get(listIndex).getPanelName(), session);
        log().debug("Setting Homepage Panel " + record + " order=" + (next.getOrder()+delta));
        // next.getOrder()+delta puts the moved panel one step beyond the neighbour, on the side it
        // is moving toward.
        record.setInt(HomepagePanelSettingsRecord.Order, next.getOrder()+delta);
        /* Other entries may share nearby order numbers. Sweep further in the direction of the move and nudge
         * each entry that would still collide; stop at the first one that is already clear. */
        int i = 2;
        // Walks outward from listIndex in the direction of the move, two steps and more away,
        // until it runs off either end of the list.
        while (listIndex + delta*i >= 0  && listIndex + delta*i< list.size()) {
            IHomepagePanelDescriptor d = list.get(listIndex + delta*i);
            // With orders [19, 20, 30] and a move up from index 2, index 0 has 19 >= 20-2, so it
            // is nudged to 18. Without this step it would tie with the moved panel's new 19.
            if (!(
                // moving up && this descriptor's order is still >= than the one we just set
                    (delta < 0 && d.getOrder()  >= next.getOrder() + delta*i) ||
                    // moving down && the thing we're moving below is still <= current thing
                    (delta > 0 && d.getOrder()  <= next.getOrder() + delta*i)
            )) break;
            HomepagePanelSettingsRecord r = findOrCreate(d.getPanelName(), session);
            log().debug("Setting Homepage Panel " + r + " order=" + (next.getOrder()+delta*i));
            r.setInt(HomepagePanelSettingsRecord.Order, next.getOrder()+delta*i);
            i++;
        }
    }

    /**
     * Looks up the settings record by panel name. If none exists, a new record is created against
     * the session's data set and seeded with the registered descriptor's order, expanded flag and
     * visibility, so that a single setting change keeps the panel's other defaults. Callers commit
     * afterwards.
     */
    private HomepagePanelSettingsRecord findOrCreate(String panelName, PersistenceSession session) {
        HomepagePanelSettingsRecord record = session.find(HomepagePanelSettingsRecord.META, panelName);
        if (record == null) {
            record = SRContext.get().getPersistenceInterface().
                    createNew(HomepagePanelSettingsRecord.META, session.getDataSet());
            record.setString(HomepagePanelSettingsRecord.Name, panelName);
            // Defaults come from the registered descriptors in SRContext, not from the list that
            // reorder loads.
            List<IHomepagePanelDescriptor> panels = SRContext.get().getHomepagePanels();
            boolean foundIt = false;
            for (IHomepagePanelDescriptor desc : panels) {
                if (!panelName.equals(desc.getPanelName())) continue;

                record.setInt(HomepagePanelSettingsRecord.Order, desc.getOrder());
                record.setBoolean(HomepagePanelSettingsRecord.InitExpanded, desc.isInitiallyExpanded());
                record.setBoolean(HomepagePanelSettingsRecord.Visible, desc.isVisible());
                foundIt = true;
                break;
            }
            // A name that matches no registered panel aborts the whole action. The caller's
            // finally still closes the session, and nothing is committed.
            if (!foundIt) throw new IllegalArgumentException("Unable to find " + panelName);
            return record;
        }
        return record;
    }

    /**
     * Loads the panel list on demand and drops it on detach, so each render after a commit shows
     * the new order and settings.
     */
    private class PanelModel extends LoadableDetachableModel<List<IHomepagePanelDescriptor>> {
        @Override
        protected List<IHomepagePanelDescriptor> load() {
            return FlowstyleMain.getHomepagePanels();
        }
    }

    @Override
    public String[] getMenuPath() {
        return PATH;
    }
}
