/*
 * Builds a tabbed configuration panel for one distribution email profile. It has a groups tab and
 * a contacts tab, and both panels share one ProfileModel. The header shows a localized subtitle
 * containing the profile name, and the menu location comes from the parent panel. ProfileModel
 * keeps only the profile id between requests. On each load it fetches the profile again from the
 * alert notification manager and refreshes it.
 */
package com.garvozo.ignition.gateway.alert.notification.web;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alert.notification.DistributionEmailAlertNotificationProfile;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.TabbedConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class DistroGroupConfigPanel extends TabbedConfigPanel {

    IConfigPage configPage;
    ConfigPanel parentPanel;
    /**
     * Captured once at construction, so the header keeps this name even if the profile is renamed
     * later.
     */
    String profileName;

    public DistroGroupConfigPanel(IConfigPage configPage, ConfigPanel parentPanel, DistributionEmailAlertNotificationProfile profile) {
        super("Config.Alerting.DistroGroup.ManageTitle");
        this.configPage = configPage;
        this.parentPanel = parentPanel;
        profileName = profile.getName();

        // One shared model means both tabs work on the same loaded profile within a request.
        IModel<DistributionEmailAlertNotificationProfile> model = new ProfileModel(profile);

        addTab(new AbstractNamedTab("groups", "Config.Alerting.DistroGroup.GroupsTab") {
            public Panel getPanel(String panelId) {
                return new GroupsPanel(panelId, model);
            }
        });

        addTab(new AbstractNamedTab("contacts", "Config.Alerting.DistroGroup.ContactsTab") {
            public Panel getPanel(String panelId) {
                return new ContactsPanel(panelId, model);
            }
        });
    }

    protected Component createHeader(String id) {
        return new Label(id, new AbstractReadOnlyModel<String>() {
            public String getObject() {
                // Looked up on every render using the component's locale, with profileName as the
                // message argument.
                return BundleUtil.get().getString(getLocale(), "Config.Alerting.DistroGroup.ManageSubTitle", profileName);
            }
        }).add(new AttributeModifier("style", "margin-bottom:1em;"));
    }

    public Pair<String, String> getMenuLocation() {
        return parentPanel.getMenuLocation();
    }

    /**
     * The profile passed to super serves the first request without calling load. After detach,
     * only the id is kept and the profile is fetched again.
     */
    private static class ProfileModel extends LoadableDetachableModel<DistributionEmailAlertNotificationProfile> {
        long id;

        public ProfileModel(DistributionEmailAlertNotificationProfile profile) {
            super(profile);
            id = profile.getProfileId();
        }

        @Override
        protected DistributionEmailAlertNotificationProfile load() {
            ((IgnitionWebApp) Application.get()).getContext();
            try {
                // The cast, the lookup and refreshNow all sit inside the try. Any failure,
                // including a profile of another type, is reported to the session and the model
                // yields null.
                DistributionEmailAlertNotificationProfile profile = (DistributionEmailAlertNotificationProfile) IgnitionGateway.get().getAlertNotificationManager().getProfile(id);
                profile.refreshNow();
                return profile;
            } catch (Exception ex) {
                IgnitionSession.get().error(ex);
                return null;
            }
        }
    }
}
