/*
 * Builds the panel that fills a diagnostics popup window: six tab objects go into a tabbed pane
 * above a right-aligned Close button. A popup trigger on the tabbed pane opens a menu with one
 * check item per tab, all ticked at first. Ticking an item rebuilds the pane in fixed order and
 * selects that tab; unticking removes the tab by its title. setVisible tells every tab it opened,
 * and Close tells every tab it closed and then closes the parent window.
 */
package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.util.gui.PopupWindowContents;
import com.garvozo.ignition.client.util.gui.PopupWindowParent;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public class DiagnosticsDialog extends JPanel implements PopupWindowContents, ActionListener, MouseListener{

	public static final String TITLE = BundleUtil.get().getString("DiagnosticsDialog.Title");

	private static final Color backColor = IgnitionLookAndFeel.Colors.Base100;
	private JButton okButton;
	private ClientContext context;
	private PopupWindowParent parent;
	/**
	 * All six tab objects in display order, shown or hidden; used only for the open and close
	 * notifications.
	 */
	List<AbstractTabOption> tabs;


	//the tabbed pane
	private JTabbedPane tabbedPane;
	private JPopupMenu popupMenu;

	//all of the options
	private PerformanceTab performanceTab;
	private ConsoleTab consoleTab;
	private LoggingLevelsTab loggingLevelsTab;
	private ThreadViewerTab threadViewerTab;
	private LogViewerTab logViewerTab;
	private ConnectionStatusTab connectionStatusTab;
	/**
	 * Each item's ticked state mirrors whether its tab is in the pane, and addAllTabs reads these
	 * states.
	 */
	private JCheckBoxMenuItem performanceTabItem;
	private JCheckBoxMenuItem consoleTabItem;
	private JCheckBoxMenuItem logViewerTabItem;
	private JCheckBoxMenuItem logLevelTabItem;
	private JCheckBoxMenuItem threadViewerTabItem;
	private JCheckBoxMenuItem connectionStatusTabItem;

	/**
	 * The constructor registers this panel as the parent's contents, creates the tabs list, which
	 * initLayout fills, and only then builds the layout.
	 */
	public DiagnosticsDialog(ClientContext context, PopupWindowParent popupParent){
		super(new BorderLayout());
		this.context = context;
		this.parent = popupParent;
		this.parent.setContents(this);
		tabs = new LinkedList<AbstractTabOption>();
		setBackground(backColor);
		initLayout();

		//set parent stuff
		popupParent.setTitle(TITLE);
		// Assumes the parent returns a non-null component, or this line throws a
		// NullPointerException; the window is sized to 900 by 650 pixels.
		popupParent.getComponent().setSize(new Dimension(900, 650));
		popupParent.center();

	}

	/**
	 * Called once from the constructor; context must already be set, because PerformanceTab
	 * receives it.
	 */
	protected void initLayout(){

		okButton = new JButton(BundleUtil.get().getStringLenient("words.close"));
		okButton.setMnemonic('o');
		okButton.addActionListener(this);
		okButton.setFont(okButton.getFont().deriveFont(Font.BOLD));

		tabbedPane = new JTabbedPane();
        tabbedPane.addMouseListener(this);

		//create the top panels
		JPanel performancePnl = new JPanel();
		performancePnl.setBackground(backColor);
		JPanel tagErrorPnl = new JPanel();
		tagErrorPnl.setBackground(backColor);


		//initialize the tabs
		performanceTab = new PerformanceTab(context);
		consoleTab = new ConsoleTab();
		loggingLevelsTab = new LoggingLevelsTab();
		threadViewerTab = new ThreadViewerTab();
		logViewerTab = new LogViewerTab();
		connectionStatusTab = new ConnectionStatusTab();

		// The list order matches the order of the tabs in the pane and of the menu items, so
		// notifications reach the tabs in display order.
		tabs.add(performanceTab);
		tabs.add(consoleTab);
		tabs.add(logViewerTab);
		tabs.add(loggingLevelsTab);
		tabs.add(threadViewerTab);
		tabs.add(connectionStatusTab);

		// The tabs are added directly because addAllTabs reads the check items, which are still
		// null at this point.
		addPerformanceTab();
		addConsoleTab();
		addLogViewerTab();
		addLoggingLevelsTab();
		addThreadViewerTab();
		addConnectionStatusTab();

		// create the bottom panel
		JPanel bottomPnl = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5,5 ));

		bottomPnl.add(okButton);

		JPanel topPnl = new JPanel(new BorderLayout());
		topPnl.setBorder(BorderFactory.createEmptyBorder(10,5,0,5));
		topPnl.setBackground(backColor);
		topPnl.add(tabbedPane, BorderLayout.CENTER);

		//add the panels
		add(topPnl,BorderLayout.CENTER);
		add(bottomPnl, BorderLayout.SOUTH);

        // Build popup menu...
        popupMenu = new JPopupMenu();

        //popup menu options
        performanceTabItem = new JCheckBoxMenuItem(BundleUtil.get().getStringLenient("Diagnostics.Performance.Title"),
                                 PerformanceTab.SMALL_ICON, true);
        performanceTabItem.addActionListener(this);

        consoleTabItem = new JCheckBoxMenuItem(BundleUtil.get().getStringLenient("Diagnostics.Console.Title"),
                                 ConsoleTab.SMALL_ICON, true);
        consoleTabItem.addActionListener(this);

        logViewerTabItem = new JCheckBoxMenuItem(BundleUtil.get().getStringLenient("Diagnostics.LogViewer.Title"),
                                 LogViewerTab.smallIcon, true);
        logViewerTabItem.addActionListener(this);

        logLevelTabItem = new JCheckBoxMenuItem(BundleUtil.get().getStringLenient("Diagnostics.LoggingLevels.Title"),
                                 LoggingLevelsTab.smallIcon, true);
        logLevelTabItem.addActionListener(this);
        
        threadViewerTabItem = new JCheckBoxMenuItem(BundleUtil.get().getStringLenient("Diagnostics.ThreadViewer.Title"),
                                 ThreadViewerTab.SMALL_ICON, true);
        threadViewerTabItem.addActionListener(this);

        connectionStatusTabItem = new JCheckBoxMenuItem(BundleUtil.get().getStringLenient("Diagnostics.ConnectionStatus.Title"),
                                 ConnectionStatusTab.smallIcon, true);
        connectionStatusTabItem.addActionListener(this);

        popupMenu.add(performanceTabItem);
        popupMenu.add(consoleTabItem);
        popupMenu.add(logViewerTabItem);
        popupMenu.add(logLevelTabItem);
        popupMenu.add(threadViewerTabItem);
        popupMenu.add(connectionStatusTabItem);
	}

    /**
     * Each add method appends its tab at the end of the pane, so the caller's call order sets the
     * tab positions.
     */
    private void addLogViewerTab(){
		tabbedPane.addTab(logViewerTab.getTabName(),logViewerTab.getTabSmallIcon(),logViewerTab.getTabContent());
	}

    private void addThreadViewerTab(){
		tabbedPane.addTab(threadViewerTab.getTabName(),threadViewerTab.getTabSmallIcon(),threadViewerTab.getTabContent());
	}

	private void addLoggingLevelsTab(){
		tabbedPane.addTab(loggingLevelsTab.getTabName(),loggingLevelsTab.getTabSmallIcon(),loggingLevelsTab.getTabContent());
	}

	private void addConsoleTab(){
		tabbedPane.addTab(consoleTab.getTabName(), consoleTab.getTabSmallIcon(), consoleTab.getTabContent());
	}

	private void addPerformanceTab(){
		tabbedPane.addTab(performanceTab.getTabName(),performanceTab.getTabSmallIcon(),performanceTab.getTabContent());
	}

	private void addConnectionStatusTab(){
		tabbedPane.addTab(connectionStatusTab.getTabName(),connectionStatusTab.getTabSmallIcon(),connectionStatusTab.getTabContent());
	}

	/**
	 * The tabs are rebuilt from scratch so that a re-enabled tab regains its fixed slot. Example:
	 * with Console unticked the pane is Performance, Log Viewer, Logging Levels, and so on;
	 * ticking Console rebuilds it as Performance, Console, Log Viewer, and so on.
	 */
	private void addAllTabs(){
		tabbedPane.removeAll();

		// re-add our tabs in the proper order
		if(performanceTabItem.isSelected())
			addPerformanceTab();
		if(consoleTabItem.isSelected())
			addConsoleTab();
		if(logViewerTabItem.isSelected())
			addLogViewerTab();
		if(logLevelTabItem.isSelected())
			addLoggingLevelsTab();
		if(threadViewerTabItem.isSelected())
			addThreadViewerTab();
		if(connectionStatusTabItem.isSelected())
			addConnectionStatusTab();
	}

	/**
	 * notifyOpened goes to every tab, hidden ones included, and the loop runs whether visible is
	 * true or false.
	 */
	public void setVisible(boolean visible){
		super.setVisible(visible);

        for (AbstractTabOption tab : tabs) {
            tab.notifyOpened();
        }
	}

	/**
	 * Events are matched on the source by identity; the sources are distinct, so at most one
	 * branch handles an event. Close notifies the tabs before the parent closes the window.
	 */
	public void actionPerformed(ActionEvent evt) {

		Object source = evt.getSource();
		if (source == okButton) {
			notifyClosed();
			parent.close();
		}

        if (source == performanceTabItem) {
            if (performanceTabItem.isSelected()){
                addAllTabs();
                // Selection relies on getTabContent returning the same component that addAllTabs
                // placed in the pane; JTabbedPane rejects a component it does not hold.
                tabbedPane.setSelectedComponent(performanceTab.getTabContent());
            }
            else{
				// A tab is in the pane while its item is ticked, so the title lookup finds it;
				// indexOfTab returns the first tab with that title.
				tabbedPane.remove(tabbedPane.indexOfTab(performanceTab.getTabName()));
			}
        }
        if (source == consoleTabItem) {
            if (consoleTabItem.isSelected()){
                addAllTabs();
                tabbedPane.setSelectedComponent(consoleTab.getTabContent());
            }
            else{
				tabbedPane.remove(tabbedPane.indexOfTab(consoleTab.getTabName()));
			}
        }
        if (source == logViewerTabItem) {
            if (logViewerTabItem.isSelected()){
                addAllTabs();
                tabbedPane.setSelectedComponent(logViewerTab.getTabContent());
			}
            else{
				tabbedPane.remove(tabbedPane.indexOfTab(logViewerTab.getTabName()));
			}
        }
        if (source == logLevelTabItem) {
            if (logLevelTabItem.isSelected()){
                addAllTabs();
                tabbedPane.setSelectedComponent(loggingLevelsTab.getTabContent());
			}
            else{
				tabbedPane.remove(tabbedPane.indexOfTab(loggingLevelsTab.getTabName()));
			}
        }
        if (source == threadViewerTabItem) {
            if (threadViewerTabItem.isSelected()){
                addAllTabs();
                tabbedPane.setSelectedComponent(threadViewerTab.getTabContent());
			}
            else{
				tabbedPane.remove(tabbedPane.indexOfTab(threadViewerTab.getTabName()));
			}
        }
        if (source == connectionStatusTabItem) {
            if (connectionStatusTabItem.isSelected()){
                addAllTabs();
                tabbedPane.setSelectedComponent(connectionStatusTab.getTabContent());
			}
            else{
				tabbedPane.remove(tabbedPane.indexOfTab(connectionStatusTab.getTabName()));
			}
        }
	}
	

	/**
	 * Notifies every tab in the list, including tabs that are not currently shown.
	 */
	public void notifyClosed(){
        for (AbstractTabOption tab : tabs) {
            tab.notifyClosed();
        }
	}

	public JComponent getComponent() {
		return this;
	}

    public PopupWindowParent getWindowParent(){
        return parent;
    }

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {

	}

	/**
	 * Press and release both check for the trigger, because the platform decides which of the two
	 * carries the popup trigger.
	 */
	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

    private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            // The listener is registered only on the tabbed pane, so the menu opens at the click
            // point in the pane's coordinates.
            popupMenu.show((Component) e.getSource(),e.getX(), e.getY());
        }
    }
}
