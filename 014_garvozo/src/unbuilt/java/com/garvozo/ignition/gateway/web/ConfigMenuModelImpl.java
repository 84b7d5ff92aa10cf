/*
 * Builds the fixed gateway configuration menu once, in the constructor, by passing nodes to the
 * inherited addConfigMenuNode. Each group starts with a top-level label node that carries a sort
 * position. The label is followed by link nodes, each naming a path key, a display key for the
 * localized title, and the page class to open, all attached under the label's one-element path.
 * Two private helpers wrap node construction, so the constructor reads as a list of groups.
 */
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.alarming.config.GeneralSettingsPage;
import com.garvozo.ignition.gateway.alarming.config.JournalSettingsPage;
import com.garvozo.ignition.gateway.alert.LegacyAlertConfigMenu;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.LabelConfigMenuNode;
import com.garvozo.ignition.gateway.web.components.LinkConfigMenuNode;
import com.garvozo.ignition.gateway.web.models.ConfigMenuModel;
import com.garvozo.ignition.gateway.web.pages.config.AlertNotificationPage;
import com.garvozo.ignition.gateway.web.pages.config.AlertStoragePage;
import com.garvozo.ignition.gateway.web.pages.config.AuditPage;
import com.garvozo.ignition.gateway.web.pages.config.BackupRestorePage;
import com.garvozo.ignition.gateway.web.pages.config.GatewaySettingsPage;
import com.garvozo.ignition.gateway.web.pages.config.LicensingPage;
import com.garvozo.ignition.gateway.web.pages.config.ModulePage;
import com.garvozo.ignition.gateway.web.pages.config.OPCQuickClientPage;
import com.garvozo.ignition.gateway.web.pages.config.OPCServersPage;
import com.garvozo.ignition.gateway.web.pages.config.ProjectsPage;
import com.garvozo.ignition.gateway.web.pages.config.RedundancyPage;
import com.garvozo.ignition.gateway.web.pages.config.SQLTagProvidersPage;
import com.garvozo.ignition.gateway.web.pages.config.SystemStatus;
import com.garvozo.ignition.gateway.web.pages.config.TagHistoryProviderConfigPanel;
import com.garvozo.ignition.gateway.web.pages.config.UserManagementPage;
import com.garvozo.ignition.gateway.web.pages.config.databases.DatasourcesPage;
import com.garvozo.ignition.gateway.web.pages.config.databases.DriversTabPage;
import com.garvozo.ignition.gateway.web.pages.config.databases.StoreAndForwardTabs;
import com.garvozo.ignition.gateway.web.pages.config.schedule.ScheduleTabs;
import com.garvozo.ignition.gateway.web.pages.config.systemconsole.Console;

/**
 * <p>Implementation of a model for the config menu structure. This will
 * return a static tree of menu items representing the current structure of
 * all the available preferences panels.
 * <p>TODO: Make this dynamic. (That is, don't hard code the menu structure.)
 */
public class ConfigMenuModelImpl extends ConfigMenuModel
{	
	/**
	 * Groups are added in a fixed order: System, Configuration, Security, Database, Alarming,
	 * Tags, OPC. Only labels receive a position; the links under a label go in the order they are
	 * added here.
	 */
	public ConfigMenuModelImpl()
	{
		// Running position for group labels; after the increments below, the groups get 100, 200,
		// 250, 300, 400, 500 and 600 in turn.
		int pos = 100;
		
		//System Menu
		String[] system = new String[]{"system"};
		// The links below all name this label's key, "system", as their parent path.
		addLabelNode(system, "Config.System.MenuTitle", pos);
		addLinkNode(system, "Status", "Config.System.Status.MenuTitle", SystemStatus.class);
		addLinkNode(system, "Licensing", "Config.System.Licensing.MenuTitle", LicensingPage.class);
		addLinkNode(system, "Backup", "Config.System.Backup.MenuTitle", BackupRestorePage.class);		
		addLinkNode(system, "Console", "Config.System.Console.MenuTitle", Console.class);

		//Configuration
		pos+=100;
		String[] configuration = new String[]{"conf"};
		addLabelNode(configuration, "Config.Conf.MenuTitle", pos);
		addLinkNode(configuration, "projects", "Config.Project.Manage.MenuTitle", ProjectsPage.class);
		addLinkNode(configuration, "modules", "Config.Modules.Manage.MenuTitle", ModulePage.class);
		addLinkNode(configuration, "settings", "Config.Conf.GWSettings.MenuTitle", GatewaySettingsPage.class);
		addLinkNode(configuration, "clustering", "Config.Cluster.MenuTitle", RedundancyPage.class);		
		
		//Security
		pos+=50;
		// Security and Database step by 50 instead of 100, so Configuration, Security and Database
		// sit at 200, 250 and 300.
		String[] security = new String[]{"security"};
		addLabelNode(security, "Config.Security.MenuTitle", pos);
		addLinkNode(security, "auth", "Config.Authentication.Profiles.MenuTitle", UserManagementPage.class);
		addLinkNode(security, "audit", "Config.Audit.Profiles.MenuTitle", AuditPage.class);
	
		//Database
		pos+=50;
		String[] database = new String[]{"database"};
		addLabelNode(database, "Config.Database.MenuTitle", pos);
		addLinkNode(database, "connections", "Config.Database.Connections.MenuTitle", DatasourcesPage.class);
		addLinkNode(database, "drivers", "Config.Database.DriversTab.MenuTitle", DriversTabPage.class);
		addLinkNode(database, "sandf", "Config.History.StoreAndForwardSettings.MenuTitle", StoreAndForwardTabs.class);
	
		//Alerting
		pos+=100;
		String[] alarming = new String[]{"alarming"};
		addLabelNode(alarming, "Config.Alarming.MenuTitle", pos);
		addLinkNode(alarming, "general", "Config.Alarming.General.MenuTitle", GeneralSettingsPage.class);
		// The notification and storage profile entries are built directly as LegacyAlertConfigMenu
		// nodes rather than through addLinkNode. Each takes a category, a plain title, a display
		// key and a page class, and they are interleaved with the ordinary links in the order
		// written.
		addConfigMenuNode(alarming, new LegacyAlertConfigMenu(LegacyAlertConfigMenu.Category.Notification, 
				"Notification Profiles", "Config.Alerting.NotificationProfiles.MenuTitle", 
				AlertNotificationPage.class));
		addLinkNode(alarming, "journal", "Config.Alarming.Journal.MenuTitle", JournalSettingsPage.class);
		addLinkNode(alarming, "schedule", "Config.Alarming.Schedule.MenuTitle", ScheduleTabs.class);
		addConfigMenuNode(alarming, new LegacyAlertConfigMenu(LegacyAlertConfigMenu.Category.Storage, 
				"Storage Profiles", "Config.Alerting.StorageProfiles.MenuTitle", 
				AlertStoragePage.class));
		
		//SQLTags
		pos+=100;
		String[] sqltags = new String[]{"tags"};
		addLabelNode(sqltags, "Config.SQLTags.MenuTitle", pos);
		addLinkNode(sqltags, "Realtime", "Config.SQLTags.Realtime.MenuTitle", SQLTagProvidersPage.class);
		addLinkNode(sqltags, "History", "Config.SQLTags.History.MenuTitle", TagHistoryProviderConfigPanel.class);
		
		//OPC
		pos+=100;
		String[] opc = new String[]{"opc"};
		addLabelNode(opc, "Config.OPC.MenuTitle", pos);
		// The "connections" key also appears under "database"; the two links sit under different
		// parent paths.
		addLinkNode(opc, "connections", "Config.OPC.Servers.MenuTitle", OPCServersPage.class);
		addLinkNode(opc, "quickclient", "Config.OPC.Client.MenuTitle", OPCQuickClientPage.class);
	}

	/**
	 * Creates a group heading from path[0] only; any further path elements are ignored. The
	 * position is set on the node before it is handed to the model with a null parent path.
	 */
	private void addLabelNode(String[] path, String displayKey, int position)
	{
		LabelConfigMenuNode node = new LabelConfigMenuNode(path[0], displayKey);
		node.setPosition(position);
		addConfigMenuNode(null, node);
	}
	
	/**
	 * Wraps a link to panelClass under pathToParent. pathKey becomes the node's own key and
	 * displayKey its localized title; no position is set.
	 */
	private void addLinkNode(String[] pathToParent, String pathKey, String displayKey, 
			Class<? extends ConfigPanel> panelClass)
	{	
		LinkConfigMenuNode node = new LinkConfigMenuNode(pathKey, displayKey, panelClass);
		addConfigMenuNode(pathToParent, node);
	}
}
