/*
 * Builds the fixed list of quick-task links shown on the configuration overview, each pairing an
 * overview category, a localized label and the menu location of a configuration page. The list is
 * built once, on the first call to getActionLinks, by initLinks, and kept in a static field. Every
 * instance of the contributor therefore returns the same immutable list, and the labels keep the
 * text resolved at that first call. Links appear in the order of the add calls, grouped by
 * category.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalPage;
import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZonesConfigPage;
import com.garvozo.ignition.gateway.gan.web.GanTabPage;
import com.garvozo.ignition.gateway.smtp.SmtpSettingsPage;
import com.garvozo.ignition.gateway.web.pages.config.AuditPage;
import com.garvozo.ignition.gateway.web.pages.config.BackupRestorePage;
import com.garvozo.ignition.gateway.web.pages.config.GatewaySettingsPage;
import com.garvozo.ignition.gateway.web.pages.config.GeneralSecurityConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.ModulePage;
import com.garvozo.ignition.gateway.web.pages.config.OpcQuickClientPage;
import com.garvozo.ignition.gateway.web.pages.config.OpcServersPage;
import com.garvozo.ignition.gateway.web.pages.config.ProjectsPage;
import com.garvozo.ignition.gateway.web.pages.config.ReactLicensingPage;
import com.garvozo.ignition.gateway.web.pages.config.RedundancyPage;
import com.garvozo.ignition.gateway.web.pages.config.TagHistoryProviderConfigPanel;
import com.garvozo.ignition.gateway.web.pages.config.TagProvidersPage;
import com.garvozo.ignition.gateway.web.pages.config.UserManagementPage;
import com.garvozo.ignition.gateway.web.pages.config.WebServerConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.databases.DatasourcesPage;
import com.garvozo.ignition.gateway.web.pages.config.gan.SecurityConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.CommonTaskLink;
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewCategory;
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewContributor;
import com.garvozo.ignition.gateway.web.pages.config.schedule.ScheduleTabs;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Contributor for Platform configuration overview.
 */
public class PlatformConfigContributor implements ConfigOverviewContributor {

    /**
     * Shared by all instances. It is null until the first getActionLinks call fills it, and then
     * holds a 23-entry ImmutableList that is never replaced.
     */
    private static Iterable<CommonTaskLink> links;


    @Override
    public Iterable<CommonTaskLink> getActionLinks() {
        // The null check makes initialization lazy: page menu locations and bundle strings are
        // read only when the overview first asks for links, and later calls return the cached list
        // directly.
        if (links == null) {
            initLinks();
        }
        // The same list object is returned each time; because it is an ImmutableList, callers
        // cannot add or remove links through it.
        return links;
    }

    /**
     * Reads every page's menu location first, then assembles the links category by category: 6
     * PLATFORM, 4 NETWORKING, 6 SECURITY, 2 CONNECTIONS, 2 SYSTEMS and 3 DATA_ACQUISITION, 23 in
     * all. The result is assigned to links only after build() returns. If reading a location or
     * label throws, links stays null and the next getActionLinks call runs this again.
     */
    private static void initLinks() {
        // Each Pair is the menu location that a page's MENU_ENTRY reports; a link reaches its page
        // only through this pair, not through the page class.
        Pair<String, String> settingsPage = GatewaySettingsPage.MENU_ENTRY.getMenuLocation();
        Pair<String, String> redundancyPage = RedundancyPage.MENU_ENTRY.getMenuLocation();
        Pair<String, String> modulesPage = ModulePage.MENU_ENTRY.getMenuLocation();
        Pair<String, String> projectsPage = ProjectsPage.MENU_ENTRY.getMenuLocation();
        Pair<String, String> licensingPage = ReactLicensingPage.MENU_ENTRY.getMenuLocation();
        Pair<String, String> backupPage = BackupRestorePage.MENU_ENTRY.getMenuLocation();
        Pair<String, String> emailSettingsPage = SmtpSettingsPage.MENU_ENTRY.getMenuLocation();
        // This location is reused for two NETWORKING links, the Ssl label and the Connections
        // label.
        Pair<String, String> gatewayNetworkPage = GanTabPage.MENU_ENTRY.getMenuLocation();

        Pair<String, String> webServerPage = WebServerConfigPage.MENU_ENTRY.getMenuLocation();
        Pair<String, String> generalSecurityPage = GeneralSecurityConfigPage.MENU_ENTRY.getMenuLocation();
        // User management backs both the User and the Role links under SECURITY, so those two
        // labels open the same location.
        Pair<String, String> userPage = UserManagementPage.MENU_ENTRY.getMenuLocation();
        Pair<String, String> auditPage = AuditPage.MENU_ENTRY.getMenuLocation();
        Pair<String, String> secZonePage = SecurityZonesConfigPage.MENU_ENTRY.getMenuLocation();
        Pair<String, String> ganSecPage = SecurityConfigPage.MENU_ENTRY.getMenuLocation();

        Pair<String, String> dbConnectionsPage = DatasourcesPage.MENU_ENTRY.getMenuLocation();

        Pair<String, String> journalPage = AlarmJournalPage.MENU_ENTRY.getMenuLocation();
        // The schedule location comes from ScheduleTabs, which is the same source
        // BasicScheduleEditor uses for its own menu location, so the overview link and the editor
        // share one entry.
        Pair<String, String> schedulePage = ScheduleTabs.MENU_ENTRY.getMenuLocation();

        Pair<String, String> realtimePage = TagProvidersPage.MENU_ENTRY.getMenuLocation();
        Pair<String, String> historicalPage = TagHistoryProviderConfigPanel.MENU_ENTRY.getMenuLocation();

        // Of the two OPC locations, the servers page is linked under CONNECTIONS and the quick
        // client under DATA_ACQUISITION.
        Pair<String, String> opcConnectionsPage = OpcServersPage.MENU_ENTRY.getMenuLocation();
        Pair<String, String> quickClientPage = OpcQuickClientPage.MENU_ENTRY.getMenuLocation();

        // Each BundleUtil.i18n call passes an empty argument array, so the label is the bundle
        // text for its key with no format arguments. Keys follow a
        // Config.Overview.<Section>.<Item> pattern, but the section does not always match the
        // category: Alarming.Journal and Alarming.Schedule are filed under SYSTEMS, and
        // Opc.QuickClient under DATA_ACQUISITION.
        links = ImmutableList.<CommonTaskLink>builder()
            .add(new CommonTaskLink(ConfigOverviewCategory.PLATFORM,
                BundleUtil.i18n("Config.Overview.System.Name", new Object[0]),
                settingsPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.PLATFORM,
                BundleUtil.i18n("Config.Overview.System.Redundancy", new Object[0]),
                redundancyPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.PLATFORM,
                BundleUtil.i18n("Config.Overview.System.Module", new Object[0]),
                modulesPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.PLATFORM,
                BundleUtil.i18n("Config.Overview.System.Project", new Object[0]),
                projectsPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.PLATFORM,
                BundleUtil.i18n("Config.Overview.System.License", new Object[0]),
                licensingPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.PLATFORM,
                BundleUtil.i18n("Config.Overview.System.Backup", new Object[0]),
                backupPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.NETWORKING,
                BundleUtil.i18n("Config.Overview.Networking.WebServer", new Object[0]),
                webServerPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.NETWORKING,
                BundleUtil.i18n("Config.Overview.Networking.Ssl", new Object[0]),
                gatewayNetworkPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.NETWORKING,
                BundleUtil.i18n("Config.Overview.Networking.Smtp", new Object[0]),
                emailSettingsPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.NETWORKING,
                BundleUtil.i18n("Config.Overview.Networking.Connections", new Object[0]),
                gatewayNetworkPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.SECURITY,
                BundleUtil.i18n("Config.Overview.Security.General", new Object[0]),
                generalSecurityPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.SECURITY,
                BundleUtil.i18n("Config.Overview.Security.User", new Object[0]),
                userPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.SECURITY,
                BundleUtil.i18n("Config.Overview.Security.Role", new Object[0]),
                userPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.SECURITY,
                BundleUtil.i18n("Config.Overview.Security.AuditProfile", new Object[0]),
                auditPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.SECURITY,
                BundleUtil.i18n("Config.Overview.Security.Zone", new Object[0]),
                secZonePage))
            .add(new CommonTaskLink(ConfigOverviewCategory.SECURITY,
                BundleUtil.i18n("Config.Overview.Security.Policy", new Object[0]),
                ganSecPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.CONNECTIONS,
                BundleUtil.i18n("Config.Overview.Connections.Database", new Object[0]),
                dbConnectionsPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.CONNECTIONS,
                BundleUtil.i18n("Config.Overview.Connections.OPC", new Object[0]),
                opcConnectionsPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.SYSTEMS,
                BundleUtil.i18n("Config.Overview.Alarming.Journal", new Object[0]),
                journalPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.SYSTEMS,
                BundleUtil.i18n("Config.Overview.Alarming.Schedule", new Object[0]),
                schedulePage))
            .add(new CommonTaskLink(ConfigOverviewCategory.DATA_ACQUISITION,
                BundleUtil.i18n("Config.Overview.Tags.Realtime", new Object[0]),
                realtimePage))
            .add(new CommonTaskLink(ConfigOverviewCategory.DATA_ACQUISITION,
                BundleUtil.i18n("Config.Overview.Tags.Historical", new Object[0]),
                historicalPage))
            .add(new CommonTaskLink(ConfigOverviewCategory.DATA_ACQUISITION,
                BundleUtil.i18n("Config.Overview.Opc.QuickClient", new Object[0]),
                quickClientPage))
            .build();
    }

}
