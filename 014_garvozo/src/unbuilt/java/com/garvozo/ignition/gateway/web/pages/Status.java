/*
 * Builds the gateway status page: a two-tier sidebar menu whose items are status tabs grouped by
 * category, plus a content area showing the selected tab's panel. The constructor reads an
 * optional "tab" parameter of the form "category.item", then initMenu gathers tabs (built-in,
 * edition-dependent, one hidden, and those contributed by running modules), sorts them and hands
 * them to buildMenu. buildMenu picks the panel matching the requested selection, or else the first
 * tab found. The menu and content container must exist before initMenu runs, because buildMenu
 * adds to both. renderHead then publishes the React script, version globals and the parsed
 * selection for the client side.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.components.TrialBar;
import com.garvozo.ignition.gateway.web.components.TwoTierMenu;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumb;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumbModel;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.status.StatusCategories;
import com.garvozo.ignition.gateway.web.util.DevJavaScriptResourceReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.ResourceReference;
import org.json.JSONException;
import org.json.JSONObject;

public class Status extends AuthenticatedPage implements StatusCategories {
    /**
     * Name of the hidden internal database tab; the parameter "sys.internaldb" selects it even
     * though it is never listed.
     */
    static final String INTERNAL_DB_PAGE_NAME = "internaldb";

    public static final ResourceReference IA_REACT_JS = new DevJavaScriptResourceReference(
        ReactComponent.class, "Platform/gateway-api", "js/IgnitionReact.js"
    );

    /**
     * buildMenu sets the selected item here, and the breadcrumb later reads the selected category
     * back from it.
     */
    protected final TwoTierMenu menu;
    /**
     * Holds the selected tab's panel; the markup id is written out so the content area can be
     * addressed in the rendered page.
     */
    private final WebMarkupContainer container;
    /**
     * Set by buildMenu to the chosen tab's panel; stays null only when no tab at all falls under a
     * known category.
     */
    private WebMarkupContainer child;

    // Default is Systems Overview tab
    private Pair<String, String> menuLocation = Pair.of("sys", "overview");

    /**
     * Static, so every page instance shares it and each call to createCategories replaces it;
     * getSelectedCategoryName reads whatever the last call stored.
     */
    private static List<Category> categories;

    /**
     * The value must be "category.item" for the constructor to honour it, for example
     * tabParam("diag.logviewer").
     */
    public static PageParameters tabParam(String tab) {
        return new PageParameters().add("tab", tab);
    }

    public Status() {
        this(null);
    }

    public Status(PageParameters params) {

        if (params != null) {
            // isNotBlank rejects null, empty and whitespace-only values, so those leave the
            // default selection.
            String tabName = params.get("tab").toString();

            if (StringUtils.isNotBlank(tabName)) {
                if (tabName.contains(".")) {
                    // split drops empty tokens, so "diag.logviewer" gives ("diag", "logviewer")
                    // while ".overview" yields one part and "a.b.c" three, and both are ignored.
                    String[] parts = StringUtils.split(tabName, '.');
                    if (parts.length == 2) {
                        menuLocation = Pair.of(parts[0], parts[1]);
                    }
                }
            }
        }

        menu = new TwoTierMenu("sidebar-nav", NavLocation.Status);
        add(menu);

        container = new WebMarkupContainer("contents");
        container.setOutputMarkupId(true);
        add(container);

        // Must run after menu and container are created, since buildMenu adds the selected panel
        // to the container and selects the item in the menu.
        initMenu(menuLocation);

        add(new TrialBar("demo", NavLocation.Status));

        container.add(child);

        GatewayBreadCrumbModel breadCrumbModel = new GatewayBreadCrumbModel();
        // Turns the selected category id into its display name for the breadcrumb, or an empty
        // link label if the id is unknown.
        breadCrumbModel.addLink(getSelectedCategoryName());
        add(new GatewayBreadCrumb(getNavLocation(), breadCrumbModel));
    }

    /**
     * Tabs come from the running gateway singleton; the categories passed in decide which tab
     * groups appear and in what order.
     */
    protected void initMenu(Pair<String, String> initialSelection) {
        List<INamedTab> tabs = createItems(IgnitionGateway.get());
        buildMenu(createCategories(), tabs, initialSelection);
    }

    /**
     * The list order here is the order of groups in the sidebar; the ids must match the category
     * names the tabs report.
     */
    public static List<Category> createCategories() {
        categories = new ArrayList<>();
        categories.add(new Category("sys", Model.of("Systems")));
        categories.add(new Category("con", Model.of("Connections")));
        categories.add(new Category("diag", Model.of("Diagnostics")));
        categories.add(new Category("other", Model.of("Other")));

        return categories;
    }

    private String getSelectedCategoryName() {
        String catKey = menu.getSelectedCategory();

        for (Category c : categories) {
            if (c.id.equals(catKey)) {
                return c.name.getObject();
            }
        }

        return "";
    }

    /**
     * Multimaps.index keeps each tab's order within its category, so the MENU_SORT order carries
     * into every group; tabs whose category is not in the list never reach the menu.
     */
    protected void buildMenu(List<Category> categories, Iterable<INamedTab> allTabs,
                             Pair<String, String> initialPanel) {

        // Guava's index rejects null keys, so a tab reporting a null category name makes this
        // throw.
        ImmutableListMultimap<String, INamedTab> multimap = Multimaps.index(allTabs,
            new Function<INamedTab, String>() {
                public String apply(INamedTab o) {
                    return o.getCategoryName();
                }
            }
        );

        Category defaultCategory = null;
        INamedTab defaultTab = null;

        for (Category category : categories) {
            Collection<INamedTab> tabs = multimap.get(category.id);

            // Categories without tabs get no menu group at all.
            if (!tabs.isEmpty()) {
                TwoTierMenu.MenuItemGroup group = new TwoTierMenu.MenuItemGroup(category.id, category.name.getObject());

                for (INamedTab tab : tabs) {

                    // The default is the first tab of the first non-empty category, hidden tabs
                    // included; with the built-in tabs that is the overview tab under "sys".
                    if (defaultTab == null) {
                        defaultTab = tab;
                        defaultCategory = category;
                    }

                    Pair<String, String> id = Pair.of(category.id, tab.getTabName());

                    // hidden tabs (such as internaldb) stay selectable but are not listed
                    if (tab.isVisible()) {
                        group.addItem(tab.getTabName(), tab.getTitle().getObject(), tab.getSearchTerms());
                    }

                    // Matches on both category id and tab name, so "con.overview" selects nothing
                    // because the overview tab is filed under "sys".
                    if (id.equals(initialPanel)) {
                        child = tab.getPanel("child");
                        container.add(child);
                        menu.setSelectedMenuItem(category.id, tab.getTabName());
                    }
                }

                menu.addCategory(group);
            }
        }

        // Falls back to the default when the requested pair matched no tab; if there were no tabs
        // at all, child is left null.
        if (child == null && defaultTab != null) {
            child = defaultTab.getPanel("child");
            container.add(child);
            menu.setSelectedMenuItem(defaultCategory.id, defaultTab.getTabName());
        }
    }

    /**
     * Pairs the short id used in tab parameters and tab categories with the model for its display
     * name.
     */
    public static class Category implements Serializable {

        public final String id;
        public final IModel<String> name;

        public Category(String id, IModel<String> name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public IModel<String> getName() {
            return name;
        }
    }

    // sys
    static final PlatformStatusTab OVERVIEW_TAB = PlatformStatusTab
        .builder()
        .name("overview")
        .category("sys")
        .i18n("Status.Overview.Title")
        .library("systems_overview")
        .terms("overview", "architecture", "redundancy", "gateway network", "environment", "java version",
            "process id", "pid", "disk space", "nic")
        .build();

    /**
     * MENU_SORT compares against this tab and the overview tab by equality to keep both at the top
     * of the list.
     */
    static final PlatformStatusTab PERFORMANCE_TAB = PlatformStatusTab
        .builder()
        .name("performance")
        .category("sys")
        .i18n("Status.Performance.SystemPerformance.Title")
        .library("system_performance")
        .terms("cpu", "memory", "threads", "system response", "recent slow events")
        .build();

    static final PlatformStatusTab REDUNDANCY_TAB = PlatformStatusTab
        .builder()
        .name("redundancy")
        .category("sys")
        .i18n("Status.Redundancy.Title")
        .library("redundancy")
        .terms("master", "peer")
        .build();

    static final PlatformStatusTab MODULES_TAB = PlatformStatusTab
        .builder()
        .name("modules")
        .category("sys")
        .i18n("Status.Module.Title")
        .library("modules")
        .terms("License Key")
        .build();

    static final PlatformStatusTab GATEWAY_SCRIPTS_TAB = PlatformStatusTab
        .builder()
        .name("gateway-scripts")
        .category("sys")
        .i18n("Status.Scripts.Title")
        .library("gateway_scripts")
        .terms("timer", "tag change", "message handler", "startup", "shutdown")
        .build();

    // con
    static final PlatformStatusTab DATABASES_TAB = PlatformStatusTab
        .builder()
        .name("databases")
        .category("con")
        .i18n("Status.Database.Title")
        .library("database_connectivity")
        .terms("db", "throughput", "driver", "jdbc", "queries")
        .build();

    static final PlatformStatusTab DESIGNERS_TAB = PlatformStatusTab
        .builder()
        .name("designers")
        .category("con")
        .i18n("Status.Designers.Title")
        .library("designer_sessions")
        .terms("sessions", "locks")
        .build();

    static final PlatformStatusTab GAN_TAB = PlatformStatusTab
        .builder()
        .name("gan")
        .category("con")
        .i18n("Status.GAN.Title")
        .library("gan_connectivity")
        .terms("redundancy", "ping")
        .build();

    static final PlatformStatusTab OPC_TAB = PlatformStatusTab
        .builder()
        .name("opc")
        .category("con")
        .i18n("Status.OPC.Title")
        .library("opc_connections")
        .terms("uptime")
        .build();

    /**
     * Its tab name is "history", so it is selected with "con.history".
     */
    static final PlatformStatusTab SF_TAB = PlatformStatusTab
        .builder()
        .name("history")
        .category("con")
        .i18n("Status.History.Title")
        .library("store_forward_connectivity")
        .terms("db", "database", "cache", "buffer", "quarantined")
        .build();

    // diag
    static final PlatformStatusTab THREADS_TAB = PlatformStatusTab
        .builder()
        .name("threadviewer")
        .category("diag")
        .i18n("Status.ThreadView.Title")
        .library("threadviewer")
        .terms("thread dump", "blocked", "deadlock")
        .build();

    static final PlatformStatusTab LOGVIEWER_TAB = PlatformStatusTab
        .builder()
        .name("logviewer")
        .category("diag")
        .i18n("Status.Logs.Title")
        .library("logviewer")
        .terms("stack trace", "logger")
        .build();

    static final PlatformStatusTab EXECUTION_TAB = PlatformStatusTab
        .builder()
        .name("execution")
        .category("diag")
        .i18n("Status.Execution.Title")
        .library("execution")
        .terms("executor", "shared")
        .build();

    /**
     * Filed under "sys", so it appears in the Systems group even though it is declared among the
     * diagnostics tabs.
     */
    static final PlatformStatusTab TAGS_TAB = PlatformStatusTab
        .builder()
        .name("tags")
        .category("sys")
        .i18n("Status.SQLTags.Title")
        .library("tags")
        .terms("realtime providers", "historical providers", "scan classes")
        .build();

    static final PlatformStatusTab RUNNING_SCRIPT_TAB = PlatformStatusTab
        .builder()
        .name("running-scripts")
        .category("diag")
        .i18n("Status.RunningScripts.Title")
        .library("scripting")
        .terms("running", "scripts")
        .build();

    /**
     * The insertion order here does not matter for display because the whole list is sorted with
     * MENU_SORT before returning.
     */
    public static List<INamedTab> createItems(IgnitionGateway context) {
        List<INamedTab> tabs = new ArrayList<>();
        tabs.add(OVERVIEW_TAB);
        tabs.add(PERFORMANCE_TAB);
        tabs.add(REDUNDANCY_TAB);
        tabs.add(MODULES_TAB);
        tabs.add(TAGS_TAB);

        tabs.add(DESIGNERS_TAB);
        tabs.add(OPC_TAB);
        tabs.add(SF_TAB);

        tabs.add(THREADS_TAB);
        tabs.add(LOGVIEWER_TAB);
        tabs.add(EXECUTION_TAB);

        // On the Edge edition the two script tabs appear only when the compute plugin is
        // available, and the database tab never does.
        if (!PlatformEdition.isEdge() || EdgePlugin.COMPUTE.isAvailable(context)) {
            tabs.add(GATEWAY_SCRIPTS_TAB);
            tabs.add(RUNNING_SCRIPT_TAB);
        }
        if (!PlatformEdition.isEdge()) {
            tabs.add(DATABASES_TAB);
        }
        tabs.add(GAN_TAB);

        // hidden internal database tab
        tabs.add(new PlatformStatusTab(INTERNAL_DB_PAGE_NAME, "sys", "", "internal_db") {
            @Override
            public boolean isVisible() {
                return false;
            }
        });

        // Module tabs are gathered only while the gateway is running, and only from running
        // modules with a hook; null lists and null entries are skipped.
        if (context.getState() == ContextState.RUNNING) {
            List<GatewayModule> modules = context.getModuleManager().getModules();
            for (GatewayModule module : modules) {  // Allow running modules to contribute status tabs
                if (module.getHook() != null && module.getState() == ModuleState.RUNNING) {
                    List<? extends INamedTab> statusTabs = module.getHook().getStatusPanels();
                    if (statusTabs != null) {
                        statusTabs.stream().filter(Objects::nonNull).forEach(tabs::add);
                    }
                }
            }
        }

        // Sorting the module tabs with the built-ins puts each category's tabs in name order, for
        // example "designers", "gan", "history", "opc" under "con".
        tabs.sort(MENU_SORT);

        return tabs;
    }

    /**
     * Returns the permissions required to access the status pages, as set in the system properties.
     * @return PermissionsConfig object specific to this page.
     */
    @Override
    protected PermissionsConfig getRequiredPermissions() {
        // Read from the gateway's system properties on each call rather than fixed in the page.
        GatewayContext gatewayContext = ((IgnitionWebApp)Application.get()).getContext();
        SystemPropertiesRecord systemPropertiesRecord = gatewayContext.getSystemProperties();
        return systemPropertiesRecord.getStatusPagePermissions();
    }

    @Override
    protected NavLocation getNavLocation() {
        return NavLocation.Status;
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        super.renderHead(response);
        response.render(JavaScriptHeaderItem.forReference(IA_REACT_JS));
        // Passing null as the id leaves Wicket to render the script without a custom id.
        response.render(JavaScriptHeaderItem.forScript(getGlobalsScript(), null));

        JSONObject locationObject = new JSONObject();
        // A JSONException here is ignored, leaving whatever keys were already set in the object.
        try {
            locationObject.put("category", menuLocation.getLeft());
            locationObject.put("item", menuLocation.getRight());
        } catch (JSONException e) { /* swallow this */ }

        // Renders an assignment without a declaration keyword, such as
        // __menu_selection={"category":"sys","item":"overview"}, so the value lands in the page's
        // global scope.
        String menuSelection = String.format("__menu_selection=%s", locationObject);
        response.render(JavaScriptHeaderItem.forScript(menuSelection, null));
    }


    /**
     * Creates some JS statements that provide global JS vars needed by other Components.
     * @return the new script statements.
     */
    private String getGlobalsScript() {
        StringBuilder globals = new StringBuilder();
        // Each value becomes a single-quoted JavaScript string assigned to a global, for example
        // __java_ver = 'vendor version';.
        globals.append(String.format("__ignition_ver = '%s';", getIgnitionVersion()));
        globals.append(String.format("__java_ver = '%s';", getJavaVersion()));
        return globals.toString();
    }


    private String getIgnitionVersion() {
        return IgnitionGateway.get().getVersion().getVerboseString();
    }


    private String getJavaVersion() {
        // Joins the JVM vendor and version with one space.
        return String.format("%s %s", System.getProperty("java.vendor"), System.getProperty("java.version"));
    }


    /**
     * Force ordering of menu items
     */
    private static final Comparator<INamedTab> MENU_SORT = (tab1, tab2) -> {

        // Overview sorts before everything, performance before everything else, the rest by tab
        // name; for example overview against tags gives -1 and tags against performance gives 1.
        if (tab1.equals(tab2)) {
            return 0;
        } else if (tab1.equals(OVERVIEW_TAB)) {
            return -1;
        } else if (tab2.equals(OVERVIEW_TAB)) {
            return 1;
        } else if (tab1.equals(PERFORMANCE_TAB)) {
            return -1;
        } else if (tab2.equals(PERFORMANCE_TAB)) {
            return 1;
        } else {
            // Tabs with the same name in different categories compare as 0, and List.sort is
            // stable, so they keep their insertion order.
            return tab1.getTabName().compareTo(tab2.getTabName()); // just go by name...
        }
    };
}
