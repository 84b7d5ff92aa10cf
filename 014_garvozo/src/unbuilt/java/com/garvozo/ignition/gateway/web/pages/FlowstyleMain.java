/*
 * Builds the gateway home page from Wicket components: a breadcrumb, a React container that loads
 * the homepage script, a trial bar, a banner and a feedback panel. Two of these components are
 * adjusted by platform edition. Access is gated by permissions read from the gateway's system
 * properties each time they are requested. The nested descriptor wraps a homepage panel descriptor
 * and overrides its order, initial expansion and visibility with a persisted settings record when
 * one is supplied, passing every other call through unchanged.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.HomepagePanelSettingsRecord;
import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.components.HomepageBanner;
import com.garvozo.ignition.gateway.web.components.MultiLineFeedbackPanel;
import com.garvozo.ignition.gateway.web.components.TrialBar;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumb;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumbModel;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;

import org.apache.wicket.Application;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public class FlowstyleMain extends AuthenticatedPage {
    public FlowstyleMain() {
        String homepageUrl = "/res/sys/js/homepage/homepage.js";
        String homepageName = "homepage";

        // Add homepage breadcrumb
        GatewayBreadCrumbModel breadcrumbModel = new GatewayBreadCrumbModel();
        breadcrumbModel.addLink("Get Started");
        GatewayBreadCrumb bcmp = new GatewayBreadCrumb(getNavLocation(), breadcrumbModel);
        // On the maker edition the breadcrumb's class attribute is set to a separate style name.
        if (PlatformEdition.isMaker())
            bcmp.add(new AttributeModifier("class", new Model("maker-homepage-breadcrumb")));
        add(bcmp);

        ReactComponent elm = new ReactComponent("react-container", homepageUrl, homepageName) {
            @Override
            protected String getElementScript() {
                // Returns a jQuery expression as a string, not an element: it selects the first
                // DOM node with id homepanels, overriding the component's default element script.
                return "$('#homepanels').get(0)";
            }
        };

        add(elm);

        add(new TrialBar("demo", NavLocation.Home));

        HomepageBanner banner = new HomepageBanner("homepage-banner");
        add(banner);

        add(new MultiLineFeedbackPanel("feedback") {
            @Override
            public boolean isVisible() {
                // Evaluated each time Wicket checks visibility, so the feedback panel stays hidden
                // on the edge edition.
                return !PlatformEdition.isEdge();
            }
        });
    }

    @Override
    protected PermissionsConfig getRequiredPermissions() {
        // Reads the current system properties record through the application's gateway context on
        // every call instead of caching it.
        GatewayContext gatewayContext = ((IgnitionWebApp) Application.get()).getContext();
        SystemPropertiesRecord systemPropertiesRecord = gatewayContext.getSystemProperties();
        return systemPropertiesRecord.getHomePagePermissions();
    }

    @Override
    protected NavLocation getNavLocation() {
        return NavLocation.Home;
    }

    public static class AmmendedPanelDescriptor implements IHomepagePanelDescriptor {
        IHomepagePanelDescriptor descriptor;
        HomepagePanelSettingsRecord record;

        public AmmendedPanelDescriptor(IHomepagePanelDescriptor descriptor, HomepagePanelSettingsRecord record) {
            super();
            this.descriptor = descriptor;
            this.record = record;
        }

        public AmmendedPanelDescriptor(IHomepagePanelDescriptor descriptor, PersistenceSession session) {
            // Looks up the settings record keyed by the panel name; if the session returns null,
            // the wrapper falls back to the descriptor for every overridable value.
            this(descriptor, session.find(HomepagePanelSettingsRecord.META, descriptor.getPanelName()));
        }


        @Override
        public int getOrder() {
            // A record, when present, wins for order even if its values match the defaults; for
            // example, a descriptor order of 10 with a stored order of 3 reports 3.
            return record == null ? descriptor.getOrder() : record.getIntObj(HomepagePanelSettingsRecord.Order);
        }

        @Override
        public String getPanelName() {
            return descriptor.getPanelName();
        }


        @Override
        public String getTitleResourceKey() {
            return descriptor.getTitleResourceKey();
        }

        @Override
        public boolean isInitiallyExpanded() {
            return record == null ? descriptor.isInitiallyExpanded() : record.getBoolean(HomepagePanelSettingsRecord.InitExpanded);
        }

        @Override
        public boolean isVisible() {
            return record == null ? descriptor.isVisible() : record.getBoolean(HomepagePanelSettingsRecord.Visible);
        }

        @Override
        public Panel newPanel(String panelId) {
            return descriptor.newPanel(panelId);
        }

        @Override
        public String getHelpResourceKey() {
            return descriptor.getHelpResourceKey();
        }

        @Override
        public String getHelpTopicId() {
            return descriptor.getHelpTopicId();
        }

        @Override
        public Iterable<String> getSearchableItems() {
            return descriptor.getSearchableItems();
        }
    }

}
