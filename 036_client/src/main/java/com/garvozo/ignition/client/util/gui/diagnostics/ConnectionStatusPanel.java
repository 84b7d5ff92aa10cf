/*
 * Shows the client's gateway connection state in a Swing panel. It has one row for the master or
 * independent gateway and, once a redundant role is reported, a second row for the backup. Each
 * row has a status icon, localized text, a clickable gateway address and optional extra
 * information, and ping-time charts can be added. As a ConnectionStatusListener, updateStatus,
 * updateNodeRole and updatePingTime each queue their work on the Swing event thread, and nodeRole
 * and the *Added flags change only inside those queued runnables. updateNodeRole decides whether
 * the backup row and chart are attached, and updateStatus sends each status to the master or
 * backup row by node role.
 */
package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.ConnectionStatusListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.util.LoggerEx;
import com.jidesoft.swing.MultilineLabel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.data.general.SeriesException;
import org.jfree.data.time.Millisecond;

public class ConnectionStatusPanel extends JPanel implements ConnectionStatusListener {
	private static final long serialVersionUID = 1L;

	public static final NumberFormat FORMAT_MILLIS = NumberFormat.getNumberInstance(Locale.getDefault());
	public static final LoggerEx logger = LoggerEx.newBuilder().build(ConnectionStatusPanel.class.getSimpleName());

	public static final Color URL_BASE_COLOR = Color.decode("#363682");  // A darker blue
	public static final Color URL_ROLLOVER_COLOR = Color.decode("#F68B29");
	
	/**
	 * Icons shared by both rows: check for connected or available, warning for connecting or
	 * degraded states, and error for unknown or unavailable states.
	 */
	private ImageIcon connectedIcon;
	private ImageIcon connectWarningIcon;
	private ImageIcon connectFailIcon;

	// Master GUI items
	private JPanel masterConnectPanel;
	private JLabel masterConnectIconLbl;
	private JLabel masterConnectTextLbl;
	private JPanel masterSpan;
	private UrlLabel masterUrl;
	private MultilineLabel masterInfoLbl;
	/**
	 * Set when updateStatus attaches masterInfoLbl for additional info, and cleared when it
	 * removes the label. It starts false even though the constructor already places the label.
	 */
	private boolean masterErrorAdded = false;
	
	// Backup GUI (optional) items
	private JPanel backupConnectPanel;
	/**
	 * Tracks whether backupConnectPanel, and the backup chart if any, is currently a child of this
	 * panel, so updateNodeRole adds or removes them only once per role change.
	 */
	private boolean backupConnectPanelAdded = false;
	private JLabel backupConnectIconLbl;
	private JLabel backupConnectTextLbl;
	private JPanel backupSpan;
	private UrlLabel backupUrl;
	private MultilineLabel backupInfoLbl;
	/**
	 * Same guard as masterErrorAdded, but for backupInfoLbl inside backupConnectPanel.
	 */
	private boolean backupErrorAdded = false;
	
	// Ping Time Charts
	private DynamicTimeSeriesChart masterPingTime;
	/**
	 * The ChartBorder wrappers are what actually go into the layout. Charts and borders stay null
	 * when the panel is built without ping charts, and updateNodeRole and updatePingTime check for
	 * that.
	 */
	private DynamicTimeSeriesChart.ChartBorder masterPingBorder;
	private DynamicTimeSeriesChart backupPingTime;
	private DynamicTimeSeriesChart.ChartBorder backupPingBorder;
	
	/**
	 * Last role applied by updateNodeRole. It stays empty until the first queued update runs.
	 */
	private String nodeRole = "";
	/**
	 * Set once in the constructor. In updateStatus, a connected backup node is shown as not
	 * available when running in the Designer.
	 */
	private boolean isDesigner = false;
	
	/**
	 * Builds the JPanel that shows the gateway connection status.
	 * @param showPingCharts <tt>true</tt> if ping time charts should be shown
	 * by this panel; <tt>false</tt> for plain status updates.
	 */
	public ConnectionStatusPanel(final boolean showPingCharts) {
		// fillx lets the chart borders, added with growx, stretch across the panel width.
		setLayout(new MigLayout("fillx"));
		
		connectedIcon = new ImageIcon(getClass().getResource("/images/check_16.png"));
		connectWarningIcon = new ImageIcon(getClass().getResource("/images/warning_16.png"));
		connectFailIcon = new ImageIcon(getClass().getResource("/images/error_16.png"));
		
		// Build panel for master's status
		masterConnectPanel = new JPanel(new MigLayout("insets 5"));
		// The master row is attached at once, while the backup row waits until updateNodeRole
		// reports a redundant role.
		add(masterConnectPanel, "wrap");
		
		masterConnectIconLbl = new JLabel(connectFailIcon);
		masterConnectPanel.add(masterConnectIconLbl);
		
		// Each row starts with the error icon and the unknown-status text, with the row name
		// passed to the format, until the first updateStatus replaces them.
		masterConnectTextLbl = new JLabel(String.format(
						ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.ConnectionUnknown"),"Master"));
		masterConnectPanel.add(masterConnectTextLbl);
		
		// A 1x12 pixel gray bar between the status text and the gateway address, shown only while
		// the row has a gateway.
		masterSpan = new JPanel();
		masterSpan.setBackground(Color.GRAY);
		masterSpan.setVisible(false);
		masterConnectPanel.add(masterSpan,"w 1!, h 12!");
		
		masterUrl = new UrlLabel();
		
		masterConnectPanel.add(masterUrl, "gapleft 5, wrap");

		masterInfoLbl = new MultilineLabel();
		masterInfoLbl.setLineWrap(true);

		// Column 1 of the second grid row, under the status text, spanning three cells at a fixed
		// 500 px width so long messages wrap.
		masterConnectPanel.add(masterInfoLbl, "w 500!, cell 1 1, span 3");

		// Build panel for optional backup's status
		backupConnectPanel = new JPanel(new MigLayout("insets 5"));
		backupConnectIconLbl = new JLabel(connectFailIcon);
		backupConnectPanel.add(backupConnectIconLbl);

		backupConnectTextLbl = new JLabel(String.format(
				ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.ConnectionUnknown"),"Backup"));
		backupConnectPanel.add(backupConnectTextLbl);
		backupSpan = new JPanel();
		backupSpan.setBackground(Color.GRAY);
		backupSpan.setVisible(false);
		backupConnectPanel.add(backupSpan,"w 1!, h 12!");
		backupUrl = new UrlLabel();
		backupConnectPanel.add(backupUrl, "gapleft 5, wrap");

		// Not attached here; updateStatus adds it to the backup row only when additional info
		// arrives.
		backupInfoLbl = new MultilineLabel();

		// The ping time charts with their annotations
		if (showPingCharts) {
			masterPingTime = new DynamicTimeSeriesChart(
					ClientLocalizationManager.get().getStringForBundleKey("words.date"),
					ClientLocalizationManager.get().getStringForBundleKey("Diagnostics.ConnectionStatus.PingTime.RangeLabel"),
					70);
			masterPingTime.addTimeSeries("Series1", Millisecond.class, 200, true);

			String masterChartLbl = null; 
			// this.nodeRole still holds its empty initial value here, so the master chart always
			// starts with the Independent title; updateNodeRole retitles it later.
			if ("".equals(this.nodeRole)) { 
				masterChartLbl = ClientLocalizationManager.get().getStringForBundleKey("Diagnostics.ConnectionStatus.PingTime.ChartTitle.Independent");
			} else {
				masterChartLbl = ClientLocalizationManager.get().getStringForBundleKey("Diagnostics.ConnectionStatus.PingTime.ChartTitle.Master");
			} 
			
			masterPingBorder = masterPingTime.new ChartBorder(masterChartLbl, masterPingTime);

			add(masterPingBorder, "wrap, growx");
			
			backupPingTime = new DynamicTimeSeriesChart(
					ClientLocalizationManager.get().getStringForBundleKey("words.date"),
					ClientLocalizationManager.get().getStringForBundleKey("Diagnostics.ConnectionStatus.PingTime.RangeLabel"),
					70);
			backupPingTime.addTimeSeries("Series1", Millisecond.class, 200, true);
			String backupChartLbl = ClientLocalizationManager.get().getStringForBundleKey("Diagnostics.ConnectionStatus.PingTime.ChartTitle.Backup");
			// The backup chart is built but not added; updateNodeRole attaches it together with
			// the backup row.
			backupPingBorder = backupPingTime.new ChartBorder(backupChartLbl, backupPingTime);
		}
		
		// Display the starting gateway node role 
		String nodeRole = GatewayConnectionManager.getInstance().getGatewayNodeRole();
		// This local shadows the field. updateNodeRole only queues its work, so the starting role
		// and any backup row take effect after the constructor returns, on the event thread.
		updateNodeRole(nodeRole);
		
		isDesigner = (ApplicationScope.isDesigner(ApplicationScope.getGlobalScope()));
		
		validate();
	}
	
	@Override
	public void updateStatus(final GatewayInterface gateway, final String nodeRole, 
			final int connectionStatus, final String projectState, final String additionalInfo) {
		// Everything below runs on the event thread because it changes Swing components and the
		// row flags.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				if (gateway != null) {
					logger.trace(String.format("Running updateStatus() for Gateway '%s', node role '%s', connection status '%s', project state '%s', and with additional info '%s'", gateway.getGatewayAddress().getAddress(), nodeRole, AbstractGatewayConnection.LOGGER_STATUS_LOOKUP.get(connectionStatus), projectState, additionalInfo));
				}

				ImageIcon newIcon = null;
				String newText = null;
				// Pick a message template and icon per status code: 0 connecting (warning), -1
				// unknown (error), 1 connected, 3 and 4 available depending on project state, 5
				// warning, 2 not available (error).
				switch(connectionStatus) {

					case 0:
						newText = ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.Connecting");
						newIcon = connectWarningIcon;
						break;
						
					case -1:
						newText = ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.ConnectionUnknown");
						newIcon = connectFailIcon;
						break;
						
					case 1:
						// A connected master, or a backup outside the Designer, shows the
						// redundant text with the role filled in. A backup in the Designer is
						// shown as not available with the error icon, and any other role counts as
						// independent.
						if ((AbstractGatewayConnection.REDUNDANT_MASTER.equals(nodeRole)) || 
								(AbstractGatewayConnection.REDUNDANT_BACKUP.equals(nodeRole) && !isDesigner)) {
							// Obtain and format this text to include the redundant node's state.
							newText = ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.Connected.Redundant");
							newText = String.format(newText, nodeRole);
							newIcon = connectedIcon;
						} else if (AbstractGatewayConnection.REDUNDANT_BACKUP.equals(nodeRole) && isDesigner){	
							

							// Obtain and format this text to include the redundant node's state.
							newText = ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.NotAvailable.Redundant.Designer");
							newText = String.format(newText, nodeRole);
							newIcon = connectFailIcon;
						} else {
							// Independent mode
							// Display the default generic text
							newText = ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.Connected.Independent");
							newIcon = connectedIcon;
						}
						break;
						
					case 3:
					case 4:
						// Get the i18n word for project state of Good.
						String goodState = ClientLocalizationManager.get().getStringForBundleKey("enums.redundancy.projectstate.good");
						// projectState is compared with the localized word for good, so it must
						// arrive in that same localized form. Any other value gives the warning
						// icon and a message naming the role and the state.
						if (goodState.equals(projectState)) {
							// Connected and in good state 
							newText = ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.Available");
							newIcon = connectedIcon;
						} else {
							// Connected but not in good state, so warn user
							// Obtain and format this text to include the redundant node's state.
							newText = ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.AvailableNotGood");
							newText = String.format(newText, nodeRole, projectState);
							newIcon = connectWarningIcon;
						}
						break;
						
					case 5:
						// Both branches use the same key and the warning icon; only the redundant
						// branch fills in the role here.
						if ((AbstractGatewayConnection.REDUNDANT_MASTER.equals(nodeRole)) || 
								(AbstractGatewayConnection.REDUNDANT_BACKUP.equals(nodeRole))) {
							newText = ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.Warning.Redundant");
							newText = String.format(newText, nodeRole);
							newIcon = connectWarningIcon;
						} else {
							// Independent mode
							// Display the default generic text
							newText = ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.Warning.Redundant");
							newIcon = connectWarningIcon;
						}
						break;
						
					case 2:
						// Only the message differs between redundant and independent roles; the
						// icon is the error icon either way.
						if ((AbstractGatewayConnection.REDUNDANT_MASTER.equals(nodeRole)) || 
								(AbstractGatewayConnection.REDUNDANT_BACKUP.equals(nodeRole))) {
							
							newText = ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.NotAvailable.Redundant");
							
						} else {
							newText = ClientLocalizationManager.get().getStringForBundleKey("ConnectionStatus.NotAvailable.Independent");
							
						}
						newIcon = connectFailIcon;
						break;
						
					default:
						logger.debugf("Received unknown connection status %s in updateStatus", connectionStatus);
						break;
				}

				// Update appropriate panel (either master or backup)
				if (AbstractGatewayConnection.REDUNDANT_MASTER.equals(nodeRole)) {
					newText = String.format(newText, AbstractGatewayConnection.REDUNDANT_MASTER);
					masterConnectTextLbl.setText(newText);
					masterUrl.setGateway(gateway);
					masterConnectIconLbl.setIcon(newIcon);
					// The separator bar is shown only when an address is shown next to it.
					if (gateway == null) {
						masterSpan.setVisible(false);
					} else {
						masterSpan.setVisible(true);
					}
					
					// Non-null additional info shows the label, attaching it once behind the flag.
					// Null clears and detaches it, so an empty string still keeps the label while
					// null removes it.
					if (additionalInfo != null) {
						masterInfoLbl.setText(additionalInfo);
						if (!masterErrorAdded) {
							masterConnectPanel.add(masterInfoLbl, "w 500!, cell 1 1, span 3");
							masterErrorAdded = true;
						}
					} else {
						masterInfoLbl.setText("");
						masterConnectPanel.remove(masterInfoLbl);
						masterErrorAdded = false;
					}
				} else if (AbstractGatewayConnection.REDUNDANT_BACKUP.equals(nodeRole)) {
					newText = String.format(newText, AbstractGatewayConnection.REDUNDANT_BACKUP);
					backupConnectTextLbl.setText(newText);
					backupUrl.setGateway(gateway);
					backupConnectIconLbl.setIcon(newIcon);
					if (gateway == null) {
						backupSpan.setVisible(false);
					} else {
						backupSpan.setVisible(true);
					}

					if (additionalInfo != null) {
						backupInfoLbl.setText(additionalInfo);
						if (!backupErrorAdded) {
							backupConnectPanel.add(backupInfoLbl, "w 500!, cell 1 3, span 3");
							backupErrorAdded = true;
						}
					} else {
						backupInfoLbl.setText("");
						backupConnectPanel.remove(backupInfoLbl);
						backupErrorAdded = false;
					}

				} else {
					// For an independent gateway, any placeholder left in the text is filled with
					// an empty string.
					newText = String.format(newText, "");
					masterConnectTextLbl.setText(newText);
					masterUrl.setGateway(gateway);
					masterConnectIconLbl.setIcon(newIcon);
					if (gateway == null) {
						masterSpan.setVisible(false);
					} else {
						masterSpan.setVisible(true);
					}

					if (additionalInfo != null) {
						masterInfoLbl.setText(additionalInfo);
						if (!masterErrorAdded) {
							masterConnectPanel.add(masterInfoLbl, "w 500!, cell 1 1, span 3");
							masterErrorAdded = true;
						}
					} else {
						masterInfoLbl.setText("");
						masterConnectPanel.remove(masterInfoLbl);
						masterErrorAdded = false;
					}
				}

				// revalidate lays out the added or removed info label. Packing the enclosing
				// dialog, if any, resizes it to the new preferred size.
				revalidate();

				// Resize the enclosing dialog, if there is one
				JDialog d = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, ConnectionStatusPanel.this);
				if (d != null) {
					d.pack();
				}
			}
		});
		
	}

	@Override
	public void updateNodeRole(final String newRole) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				logger.debug(String.format("Running updateNodeRole() for new node role '%s', old role was '%s'", newRole, nodeRole));
				try {
					// Either redundant role means a gateway pair: the master chart gets the master
					// title and the backup row is attached. The flag makes repeated redundant
					// updates do nothing.
					if ((AbstractGatewayConnection.REDUNDANT_MASTER.equals(newRole)) ||
							(AbstractGatewayConnection.REDUNDANT_BACKUP.equals(newRole))) {
						
						// Update the master chart border title if available
						if (masterPingBorder != null) {
							masterPingBorder.setTitle(ClientLocalizationManager.get().getStringForBundleKey("Diagnostics.ConnectionStatus.PingTime.ChartTitle.Master"));
						}
						
						// Add backup connection info, if it isn't already available
						if (!backupConnectPanelAdded) {
							// Appended after the master row and master chart, so the backup row
							// and its chart appear below them.
							add(backupConnectPanel, "wrap");
							if (backupPingBorder != null) {
								add(backupPingBorder, "wrap, growx");
							}
							backupConnectPanelAdded = true;
							validate();
						}
					} else {
						// Independent mode
						// Update the master chart border title if available
						if (masterPingBorder != null) {
							masterPingBorder.setTitle(ClientLocalizationManager.get().getStringForBundleKey("Diagnostics.ConnectionStatus.PingTime.ChartTitle.Independent"));
						}
						
						// Remove backup connection info, if it is here
						if (backupConnectPanelAdded) {
							remove(backupConnectPanel);
							if (backupPingBorder != null) {
								remove(backupPingBorder);
							}
							backupConnectPanelAdded = false;
							validate();
						}
					}
	
					// Update the variable with the new role
					nodeRole = newRole;
				} catch (Exception e) {
					logger.debug("General exception thrown when running updateNodeRole()",e);
				}
			}
		});
	}

	@Override
	public void updatePingTime(final String nodeRole, final Double pingTime)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Both charts exist only when built with showPingCharts; otherwise samples are
					// ignored.
					if ((masterPingTime != null) && (backupPingTime != null))
					{
						// Backup samples go to the backup chart; every other role, null included,
						// goes to the master chart.
						if (AbstractGatewayConnection.REDUNDANT_BACKUP.equals(nodeRole))
						{
							try
							{
								// new Millisecond() stamps the sample with the current time. A
								// SeriesException for an already published point is logged at
								// trace level and that sample is dropped.
								backupPingTime.addValueToSeries("Series1", pingTime, new Millisecond());
							}
							catch (SeriesException se)
							{
								logger.trace("Backup: Caught SeriesException due to attempting to " + "update a previously published datapoint", se);
							}
						}
						else
						{
							try
							{
								masterPingTime.addValueToSeries("Series1", pingTime, new Millisecond());
							}
							catch (SeriesException se)
							{
								logger.trace("Master or Independent: Caught SeriesException due to " + "attempting to update a previously published datapoint", se);
							}
						}
					}
				}
				catch (Exception e)
				{
					logger.debug("General exception thrown in updatePingTime()", e);
				}
			}
		});
	}
	
	/**
	 * A bold, link-colored label with a hand cursor that shows a gateway's address. It keeps the
	 * gateway so UrlMouseAction can open the same address in a browser.
	 */
	private class UrlLabel extends JLabel {
		private static final long serialVersionUID = 1L;
		
		private GatewayInterface gateway;
		
		public UrlLabel()
		{
			init();			
		}

		/**
		 * Sets the gateway but not the text; the address appears only after setGateway.
		 */
		public UrlLabel(GatewayInterface gateway)
		{
			this.gateway = gateway;
			init();
		}
		
		private void init()
		{
			this.addMouseListener(new UrlMouseAction());
			this.setForeground(URL_BASE_COLOR);
			this.setFont(new Font(getFont().getFontName(), Font.BOLD, getFont().getSize()));
			this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			setToolTipText(ClientLocalizationManager.get().getStringForBundleKey("Diagnostics.ConnectionStatus.GatewayURL.Tooltip"));

		}

		public GatewayInterface getGateway()
		{
			return gateway;
		}

		public void setGateway(GatewayInterface gateway)
		{
			this.gateway = gateway;
			// Calls the private overload below, not JLabel.setText(String), so the text always
			// matches the stored gateway; null empties the label.
			setText(gateway);
		}

		private void setText(GatewayInterface gateway)
		{
			if (gateway != null) {
				// The address is rendered using the gateway's SSL flag, the same string
				// mouseClicked turns into a URI.
				this.setText(this.gateway.getGatewayAddress().toString(gateway.isSSL()));
			} else {
				this.setText("");
			}
		}
	}
	 
	/**
	 * One listener per UrlLabel, created in init. Each handler casts the event source to UrlLabel,
	 * so it must be registered only on UrlLabels.
	 */
	private class UrlMouseAction extends MouseAdapter {
		
		@Override
		public void mouseEntered(MouseEvent e) {
			UrlLabel theLabel = (UrlLabel) e.getComponent();
			// Rollover switches to the highlight color, and mouseExited restores the base color.
			theLabel.setForeground(URL_ROLLOVER_COLOR);
			theLabel.repaint();
		}

		@Override
		public void mouseExited(MouseEvent e) {
			UrlLabel theLabel = (UrlLabel) e.getComponent();
			theLabel.setForeground(URL_BASE_COLOR);
			theLabel.repaint();
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			UrlLabel clickedLabel = (UrlLabel) e.getComponent();
			// Clicking does nothing without a gateway, or when the platform lacks desktop support
			// or the browse action.
			if (clickedLabel.getGateway() != null && Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.BROWSE)) {
					try {
						GatewayInterface gateway = clickedLabel.getGateway();
						String url = gateway.getGatewayAddress().toString(gateway.isSSL());
						// A malformed address or a failed browser launch is only logged as an
						// error; the user sees no message.
						desktop.browse(new URI(url));
					} catch (IOException ioe) {
						logger.error("IOException when trying to open browser for Gateway connection", ioe);
					} catch (URISyntaxException use) {
						logger.error("URISyntaxException when trying to open browser for Gateway connection", use);
					}
				}
			}
		}
	}
}
