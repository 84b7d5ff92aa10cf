/*
 * Builds the gateway configuration page: a sidebar menu of config tabs grouped by category, a
 * breadcrumb bar and one ConfigPanel in the content area. createItems and createCategories
 * assemble the tabs and categories from the platform edition, the edge plugins and the running
 * modules. The constructor matches a "path" parameter against those tabs to choose the panel, and
 * shows the overview when nothing matches. initConfigPage adds the panel, builds the menu from
 * that panel's menu location, then derives the breadcrumb from the menu's selection.
 * setConfigPanel later swaps panels in place and keeps the menu selection in step.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalPage;
import com.garvozo.ignition.gateway.alarming.config.GeneralSettingsPage;
import com.garvozo.ignition.gateway.alert.LegacyAlertConfigMenu;
import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZonesConfigPage;
import com.garvozo.ignition.gateway.gan.sync.EdgeSyncConfigPage;
import com.garvozo.ignition.gateway.gan.web.GanTabPage;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.smtp.SmtpSettingsPage;
import com.garvozo.ignition.gateway.sync.InternalDbSyncIdTracker;
import com.garvozo.ignition.gateway.sync.SyncManagerPage;
import com.garvozo.ignition.gateway.tasks.TaskPage;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfigPanelNavLink;
import com.garvozo.ignition.gateway.web.components.TrialBar;
import com.garvozo.ignition.gateway.web.components.TwoTierMenu;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumb;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumbModel;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.config.AlertNotificationPage;
import com.garvozo.ignition.gateway.web.pages.config.AlertStoragePage;
import com.garvozo.ignition.gateway.web.pages.config.AuditPage;
import com.garvozo.ignition.gateway.web.pages.config.BackupRestorePage;
import com.garvozo.ignition.gateway.web.pages.config.ConfigOverviewPage;
import com.garvozo.ignition.gateway.web.pages.config.EdgeAuditPage;
import com.garvozo.ignition.gateway.web.pages.config.GatewaySettingsPage;
import com.garvozo.ignition.gateway.web.pages.config.GeneralSecurityConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.IdpAdaptersConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.IgnitionExchangePage;
import com.garvozo.ignition.gateway.web.pages.config.ModulePage;
import com.garvozo.ignition.gateway.web.pages.config.OpcQuickClientPage;
import com.garvozo.ignition.gateway.web.pages.config.OpcServersPage;
import com.garvozo.ignition.gateway.web.pages.config.ProjectsPage;
import com.garvozo.ignition.gateway.web.pages.config.ReactLicensingPage;
import com.garvozo.ignition.gateway.web.pages.config.RedundancyPage;
import com.garvozo.ignition.gateway.web.pages.config.SecurityLevelsConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.TagHistoryProviderConfigPanel;
import com.garvozo.ignition.gateway.web.pages.config.TagProvidersPage;
import com.garvozo.ignition.gateway.web.pages.config.UserManagementPage;
import com.garvozo.ignition.gateway.web.pages.config.WebServerConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.databases.DatasourcesPage;
import com.garvozo.ignition.gateway.web.pages.config.databases.DriversTabPage;
import com.garvozo.ignition.gateway.web.pages.config.databases.StoreAndForwardSettingsPage;
import com.garvozo.ignition.gateway.web.pages.config.edge.EdgeAlarmJournalPage;
import com.garvozo.ignition.gateway.web.pages.config.gan.SecurityConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.schedule.ScheduleTabs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.protocol.https.RequireHttps;
import org.apache.wicket.request.mapper.parameter.PageParameters;

@RequireHttps
public class Config extends AuthenticatedPage implements IConfigPage {

    /**
     * Sidebar menu; it is null until initMenu runs, which is why setConfigPanel checks it before
     * updating the selection, and initBreadCrumbBar reads its selected category.
     */
    TwoTierMenu menu;

    /**
     * The panel currently shown; it is set in initConfigPage before the menu is built, because
     * initMenu reads its menu location, and setConfigPanel replaces it later.
     */
    private ConfigPanel contents;


    /**
     * @param params Page parameters for the new page
     */
    public Config(PageParameters params) {
        // Stays null unless the path parameter names an existing tab; a null value falls through
        // to the overview panel below.
        ConfigPanel configPanel = null;

        // The tab list is built once here and passed on, so the path lookup and the menu work from
        // the same list.
        List<IConfigTab> items = createItems(IgnitionGateway.get());

        if (params != null) {
            // Yields null when the parameter is absent, which skips the lookup.
            String pathStr = params.get("path").toString();
            if (pathStr != null) {
                // The path must have exactly two dot-separated parts, category then tab:
                // "security.users" gives catId "security" and itemId "users", while one part or
                // three parts ("a.b.c") leave configPanel null and the overview is shown.
                String[] path = pathStr.split("\\.");
                if (path.length == 2) {
                    String catId = path[0];
                    String itemId = path[1];

                    // Both parts are matched case-insensitively; if several tabs match, the first
                    // one in the sorted list wins.
                    Optional<IConfigTab> matchingItem = items.stream()
                            .filter(tab -> tab.getCategoryName().equalsIgnoreCase(catId) && tab.getTabName().equalsIgnoreCase(itemId))
                            .findFirst();

                    if (matchingItem.isPresent()) {
                        configPanel = matchingItem.get().getPanel(this);
                    }
                }
            }
        }

        if (configPanel == null) {
            configPanel = new ConfigOverviewPage();
        }

        initConfigPage(configPanel, items);
    }


    /**
     * Shows a given panel directly and skips the path lookup; the tab list is still built for the
     * menu.
     */
    public Config(ConfigPanel configPanel) {
        initConfigPage(configPanel, createItems(IgnitionGateway.get()));
    }


    /**
     * Order matters: contents must be set before initMenu, which reads its menu location, and
     * initMenu must run before initBreadCrumbBar, which reads the menu's selected category.
     */
    protected void initConfigPage(ConfigPanel configPanel, List<IConfigTab> items) {
        this.contents = configPanel;

        add(new TrialBar("demo", NavLocation.Config));
        add(contents);
        initMenu(items);
        initBreadCrumbBar(configPanel);
    }


    private void initBreadCrumbBar(ConfigPanel configPanel) {
        GatewayBreadCrumbModel breadCrumbModel = new GatewayBreadCrumbModel();

        String catName = menu.getSelectedCategory();
        // Upper-cases only the first letter, so "security" becomes "Security"; a one-character
        // name is left as it is.
        if (catName != null && catName.length() > 1) {
            catName = catName.substring(0, 1).toUpperCase() + catName.substring(1);
        }

        breadCrumbModel.addLink(catName, null);

        // Reading the title model can throw MissingResourceException when its bundle key is
        // missing; the exception is swallowed, so the breadcrumb keeps only the category crumb.
        try {
            if (configPanel.getTitleModel() != null)
                breadCrumbModel.addLink((String) configPanel.getTitleModel().getObject(), configPanel.getWebPage().getClass());
        } catch (MissingResourceException ignore) {
        }

        GatewayBreadCrumb breadCrumbBar = new GatewayBreadCrumb(getNavLocation(), breadCrumbModel);
        add(breadCrumbBar);
    }


    private void initMenu(List<IConfigTab> items) {
        List<ConfigCategory> categories = createCategories(IgnitionGateway.get());
        // Groups the tabs by category name and keeps their sorted order within each group; tabs
        // whose category is not in the category list never reach the menu.
        ImmutableListMultimap<String, IConfigTab> multimap = Multimaps.index(items, INamedTab::getCategoryName);

        menu = new TwoTierMenu("sidebar-nav", NavLocation.Config);

        // Pair of (category name, tab name) for the current panel, compared against each tab below
        // to mark the selected item.
        Pair<String, String> selectedPanel = contents.getMenuLocation();
        Locale locale = IgnitionSession.get().getLocale();

        for (ConfigCategory category : categories) {
            // The collection is empty when no tab has this category, so the group is still added
            // but holds no items.
            Collection<IConfigTab> tabs = multimap.get(category.getName());

            TwoTierMenu.MenuItemGroup group = new TwoTierMenu.MenuItemGroup(category.getName(),
                    BundleUtil.i18n(locale, category.getDisplayKey()));

            for (IConfigTab tab : tabs) {
                Pair<String, String> id = Pair.of(category.getName(), tab.getTabName());

                // Hidden tabs get no menu item, but they can still be marked as selected when the
                // current panel belongs to them.
                if (tab.isVisible()) {
                    group.addItem(tab.getTabName(), tab.getTitle().getObject(), tab.getSearchTerms());
                }
                if (id.equals(selectedPanel)) {
                    menu.setSelectedMenuItem(category.getName(), tab.getTabName());
                }
            }

            menu.addCategory(group);
        }

        add(menu);
    }


    /**
     * Returns the edge or the standard base categories. The edge sync category is added when any
     * of the enterprise, sync or EAM plugins is available, and categories from running module
     * hooks are added while the context is RUNNING. The result is sorted by ConfigCategory's
     * natural order, which sets the order of the menu groups.
     */
    public static List<ConfigCategory> createCategories(IgnitionGateway context) {
        List<ConfigCategory> categories = new ArrayList<>();

        if (PlatformEdition.isEdge()) {
            categories.addAll(ConfigCategory.EDGE_CATEGORIES);
            // This is the same plugin test that createItems applies to the edge sync tabs.
            if (EdgePlugin.ENTERPRISE.isAvailable(context) ||
                EdgePlugin.SYNC.isAvailable(context) ||
                EdgePlugin.EAM.isAvailable(context)) {
                categories.add(ConfigCategory.EDGE_SYNC_SVC);
            }
        } else {
            categories.addAll(ConfigCategory.STANDARD_CATEGORIES);
        }

        // Modules are read only while the context is RUNNING; a module that is not RUNNING, has no
        // hook or returns null categories is skipped.
        if (context.getState() == ContextState.RUNNING) {
            List<GatewayModule> modules = context.getModuleManager().getModules();
            modules.stream().filter(module -> module.getState() == ModuleState.RUNNING)
                    .filter(module -> module.getHook() != null)
                    .filter(module -> module.getHook().getConfigCategories() != null)
                    .map(GatewayModule::getHook)
                    .forEach(hook -> categories.addAll(hook.getConfigCategories()));
        }

        Collections.sort(categories);

        return categories;
    }


    @Override
    public void setConfigPanel(ConfigPanel page) {
        // The comparison is by identity: passing the panel that is already shown skips the
        // replacement but still updates the menu selection.
        if (contents != page) {
            // Swaps the old panel for the new one in the component tree, then records the new one
            // as contents.
            contents.replaceWith(page);
            contents = page;
        }

        if (menu != null) {
            Pair<String, String> location = page.getMenuLocation();
            menu.setSelectedMenuItem(location.getLeft(), location.getRight());
        }
    }


    public ConfigPanel getConfigPanel() {
        return contents;
    }


    protected NavLocation getNavLocation() {
        return NavLocation.Config;
    }


    /**
     * Builds a bookmarkable link to a new Config page whose "path" parameter holds the lower-cased
     * segments joined by dots: {"Security", "Users"} gives "security.users". A one-element path
     * gives a value with no dot, and the constructor resolves that value to the overview panel.
     */
    public Link createLink(String id, String[] path) {
        // A null or empty path is rejected with IllegalArgumentException.
        if (path == null || path.length == 0) {
            throw new IllegalArgumentException("Invalid path: " + Arrays.toString(path));
        }

        String param;
        if (path.length == 1) {
            param = path[0].toLowerCase();
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < path.length; i++) {
                sb.append(path[i].toLowerCase());
                if (i < path.length - 1) {
                    sb.append(".");
                }
            }
            param = sb.toString();
        }

        PageParameters params = new PageParameters();
        params.add("path", param);

        return new BookmarkablePageLink<String>(id, Config.class, params);
    }


    @Override
    public Link createLink(String id, Class<? extends ConfigPanel> clazz) {
        // Unlike the path overload, this overload and the two after it return a ConfigPanelNavLink
        // bound to this page instead of a bookmarkable URL.
        return new ConfigPanelNavLink(id, this, clazz);
    }


    public Link createLink(String id, ConfigPanel panel) {
        return new ConfigPanelNavLink(id, this, panel);
    }


    public Link createLink(String id, IConfigLinkHandler handler) {
        return new ConfigPanelNavLink(id, this, handler);
    }


    /**
     * Collects the common tabs, then the edge-only or the standard-only tabs, then panels from
     * running module hooks. The final sort reorders everything, so the insertion order here only
     * decides the order of tabs that compare as equal.
     */
    public static List<IConfigTab> createItems(IgnitionGateway context) {
        List<IConfigTab> tabs = new ArrayList<>();

        tabs.add(ConfigOverviewPage.MENU_ENTRY);
        tabs.add(BackupRestorePage.MENU_ENTRY);
        tabs.add(ReactLicensingPage.MENU_ENTRY);
        tabs.add(ModulePage.MENU_ENTRY);
        tabs.add(ProjectsPage.MENU_ENTRY);
        tabs.add(RedundancyPage.MENU_ENTRY);
        tabs.add(GatewaySettingsPage.MENU_ENTRY);
        tabs.add(IgnitionExchangePage.MENU_ENTRY);

        tabs.add(GeneralSecurityConfigPage.MENU_ENTRY);
        tabs.add(UserManagementPage.MENU_ENTRY);
        tabs.add(SecurityZonesConfigPage.MENU_ENTRY);
        tabs.add(SecurityConfigPage.MENU_ENTRY);
        tabs.add(SecurityLevelsConfigPage.MENU_ENTRY);
        tabs.add(IdpAdaptersConfigPage.MENU_ENTRY);
        tabs.add(GanTabPage.MENU_ENTRY);

        tabs.add(WebServerConfigPage.MENU_ENTRY);
        tabs.add(SmtpSettingsPage.MENU_ENTRY);
        tabs.add(OpcServersPage.MENU_ENTRY);
        tabs.add(OpcQuickClientPage.MENU_ENTRY);
        tabs.add(ScheduleTabs.MENU_ENTRY);

        if (PlatformEdition.isEdge()) {
            tabs.add(EdgeAlarmJournalPage.MENU_ENTRY);
            tabs.add(EdgeAuditPage.MENU_ENTRY);

            // Edge sync tabs need one of the enterprise, sync or EAM plugins; createCategories
            // uses the same test for the sync category.
            if (EdgePlugin.ENTERPRISE.isAvailable(context) ||
                EdgePlugin.SYNC.isAvailable(context) ||
                EdgePlugin.EAM.isAvailable(context)) {
                tabs.add(EdgeSyncConfigPage.MENU_ENTRY);
                tabs.add(SyncManagerPage.EDGE_MENU_ENTRY);
            }
        } else {
            tabs.add(TagProvidersPage.MENU_ENTRY);
            tabs.add(TagHistoryProviderConfigPanel.MENU_ENTRY);
            tabs.add(new TaskPage.TaskPageTab());
            // The standard sync manager tab appears only once InternalDbSyncIdTracker reports that
            // it has been initialized.
            if (InternalDbSyncIdTracker.hasBeenInitialized()) {
                tabs.add(SyncManagerPage.MENU_ENTRY);
            }
            tabs.add(AuditPage.MENU_ENTRY);

            tabs.add(DatasourcesPage.MENU_ENTRY);
            tabs.add(DriversTabPage.MENU_ENTRY);
            tabs.add(StoreAndForwardSettingsPage.MENU_ENTRY);

            tabs.add(GeneralSettingsPage.MENU_ENTRY);
            // Legacy alert tabs are built inline from a category, a tab name, a title bundle key
            // and the page class to show.
            tabs.add(new LegacyAlertConfigMenu(LegacyAlertConfigMenu.Category.Notification,
                    "alertnotification",
                    "Config.Alerting.NotificationProfiles.MenuTitle",
                    AlertNotificationPage.class));
            tabs.add(AlarmJournalPage.MENU_ENTRY);
            tabs.add(new LegacyAlertConfigMenu(LegacyAlertConfigMenu.Category.Storage,
                    "alertstorage",
                    "Config.Alerting.StorageProfiles.MenuTitle",
                    AlertStoragePage.class));
        }


        // Module panels are gathered under the same conditions that createCategories uses for
        // module categories.
        if (context.getState() == ContextState.RUNNING) {
            List<GatewayModule> modules = context.getModuleManager().getModules();
            modules.stream().filter(module -> module.getState() == ModuleState.RUNNING)
                    .filter(module -> module.getHook() != null)
                    .filter(module -> module.getHook().getConfigPanels() != null)
                    .map(GatewayModule::getHook)
                    .forEach(hook -> tabs.addAll(hook.getConfigPanels()));
        }

        // Overview first, the rest by tab name.
        tabs.sort(MENU_SORT);

        return tabs;
    }


    /**
     * Permissions are read from the gateway's system properties record on each call, through the
     * application's gateway context.
     */
    protected PermissionsConfig getRequiredPermissions() {
        GatewayContext gatewayContext = ((IgnitionWebApp) Application.get()).getContext();
        SystemPropertiesRecord systemPropertiesRecord = gatewayContext.getSystemProperties();

        return systemPropertiesRecord.getConfigPermissions();
    }


    @Override
    public void renderHead(IHeaderResponse response) {
        super.renderHead(response);

        response.render(JavaScriptHeaderItem.forReference(Status.IA_REACT_JS));
        response.render(JavaScriptHeaderItem.forScript(getGlobalsScript(), null));
    }

    private String getGlobalsScript() {
        // Produces one JavaScript assignment that sets the global __platform_edition to the
        // edition's toString value inside single quotes.
        return String.format("__platform_edition = '%s';", PlatformEdition.get().toString());
    }


    /**
     * Puts the overview entry ahead of every other tab and orders the rest by case-sensitive
     * String.compareTo on tab names, so upper-case names sort before lower-case ones. Two tabs
     * with the same name compare as 0, and List.sort is stable, so they keep their insertion
     * order.
     */
    private static final Comparator<INamedTab> MENU_SORT = (tab0, tab1) -> {
        // Checked first so that the overview compared with itself returns 0 rather than -1.
        if (tab0.equals(tab1)) {
            return 0;
        }

        if (tab0.equals(ConfigOverviewPage.MENU_ENTRY)) {
            return -1;
        }

        if (tab1.equals(ConfigOverviewPage.MENU_ENTRY)) {
            return 1;
        }

        return tab0.getTabName().compareTo(tab1.getTabName());
    };
}
