/*
 * Builds the System Console configuration panel as a set of named tabs. Each tab returns its panel
 * from getPanel for the id the tab container passes in. The static MENU_ENTRY holds the console's
 * menu category, title key and search terms. Both this panel and InternalDBInterface report their
 * menu location from it. The config page given to the constructor is kept so the "adv" tab can
 * swap that page's panel for the database viewer.
 */
package com.garvozo.ignition.gateway.web.pages.config.systemconsole;

import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.components.TabbedConfigPanel;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * The System Console provides a collection of system level tools, including the Log Viewer
 * and log level control.
 */
public class Console extends TabbedConfigPanel {
	
    /**
     * Menu registration built once when the class loads: category, entry name, title message key,
     * target page class, and the terms the menu search can match.
     */
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
		.category(ConfigCategory.SYSTEM)
		.name("console")
		.i18n("Config.System.Console.MenuTitle")
		.page(Console.class)
		.terms("logs", "log levels", "threads", "heap memory", "memory pool", "thread dump")
		.build();
	
	/**
	 * Kept only so the "adv" tab can pass it to InternalDBInterfaceTab, whose link replaces this
	 * page's panel.
	 */
	private IConfigPage configPage;
	
	public Console(IConfigPage configPage) {
        super("Config.System.Console.PanelTitle");

        this.configPage = configPage;
        
        // The first argument is the tab's name and the second is the message key for its title;
        // the other tabs below follow the same pattern.
        addTab(new AbstractNamedTab("logs", "Config.System.Console.LogViewer.Title") {
            @Override
            public Panel getPanel(String panelId) {
                return new LogViewer2(panelId);
            }
        });
        
        addTab(new AbstractNamedTab("levels", "Config.System.Console.LogLevelEditor.Title") {
            @Override
            public Panel getPanel(String panelId) {
                return new LogLevelEditor2(panelId);
            }
        });
        
        addTab(new AbstractNamedTab("threads", "Config.System.Console.ThreadViewer.Title") {
        	@Override
        	public Panel getPanel(String panelId) {
        		return new ThreadViewer(panelId);
        	}
        });
        
        addTab(new AbstractNamedTab("memory", "Config.System.Console.MemoryDashboard.Title") {
            @Override
            public Panel getPanel(String panelId) {
                return new MemoryDashboard(panelId);
            }
        });
        
        addTab(new AbstractNamedTab("execution-stats", "Config.System.Console.ExecutionStats.Title") {
        	@Override
        	public Panel getPanel(String panelId) {
        		return new ExecutionStats(panelId);
        	}
        });
        
        addTab(new AbstractNamedTab("adv", "Config.System.Console.Adv.Title") {
        	@Override
        	public Panel getPanel(String panelId) {
        		// Console.this reaches the enclosing panel's field from inside the anonymous tab
        		// class.
        		return new InternalDBInterfaceTab(panelId, Console.this.configPage);
        	}
        });
    }
	
	@Override
	public Pair<String, String> getMenuLocation() {
		// Delegates to the shared menu entry so every panel using MENU_ENTRY reports the same
		// location.
		return MENU_ENTRY.getMenuLocation();
	}
}
