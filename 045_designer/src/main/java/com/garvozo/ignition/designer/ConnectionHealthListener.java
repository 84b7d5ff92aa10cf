/*
 * Tracks whether the gateway link is usable and tells the user when that changes. propertyChange
 * reads two flags from the connection and passes their combination to setConnectionOk.
 * setConnectionOk acts only on a change: it updates the status bar and shows a short popup near
 * the frame's bottom-right corner. Pressing the "lost" popup opens a reconnect dialog, built on
 * first use and reused after that. After a recovery, a background thread closes the dialog two
 * seconds later if the link is still up. Dialog and flag changes lock on this listener.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.util.gui.ReconnectPanel;
import com.garvozo.ignition.client.util.gui.diagnostics.ConnectionStatusPanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.StatusBar;
import com.jidesoft.alert.Alert;
import com.jidesoft.animation.CustomAnimation;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ConnectionHealthListener implements PropertyChangeListener {

	/**
	 * Starts true, so the first popup appears only when the link goes down.
	 */
	boolean connectionOk = true;
	JFrame parent;
	StatusBar status;

	ConnectionStatusPanel statusPanel;
	ReconnectPanel reconnectPanel;

	/**
	 * Null until first shown; closeDialog disposes it and resets it to null, so the next show
	 * builds a new dialog around the same reconnectPanel.
	 */
	JDialog reconnectDialog;
		
	private MouseListener showDialogAdapter = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			showReconnectDialog();
		}
	};

	public synchronized void showReconnectDialog() {
		if (reconnectDialog != null) {
			reconnectDialog.setVisible(true);
		} else {
			// Non-modal, so the user can keep working in the frame, for example to export a
			// backup.
			reconnectDialog = new JDialog(parent,false);
			reconnectDialog.setResizable(false);
			reconnectDialog.setContentPane(reconnectPanel);
			reconnectDialog.pack();
			CommonUI.centerComponent(reconnectDialog,parent);
			reconnectDialog.setVisible(true);
		}
	}
	
	/**
	 * The panel is built once here; the close button only hides and disposes the dialog and leaves
	 * the panel for reuse.
	 */
	public ConnectionHealthListener(IgnitionDesigner parent, StatusBar statusBar) {
		this.parent = parent;
		status = statusBar;
		
		JButton exportBackup = new JButton(parent.getExportAction());
		JButton close = new JButton(BundleUtil.get().getString("words.close"));
		close.setIcon(IconUtil.getIcon("id_card_delete"));
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				closeDialog();
			}
		});
		
		reconnectPanel = new ReconnectPanel(new JButton[]{exportBackup, close });
	}
	
	synchronized void closeDialog() {
		if(reconnectDialog != null) {
			reconnectDialog.setVisible(false);
			reconnectDialog.dispose();
			reconnectDialog = null;
		}
	}
	
	public boolean isConnectionOk() {
		return connectionOk;
	}

	public synchronized void setConnectionOk(boolean newValue) {
		// Repeated events with the same value do nothing, so no duplicate popups appear.
		if( newValue != connectionOk ) {
			status.setConnectionValid(newValue);
			connectionOk = newValue;
			// DROP A TOAST!
			Alert alert = new Alert();
			if( ! connectionOk ) {
				alert.setContentPane(createDownNotification());
			} else {
				alert.setContentPane(createUpNotification());
			}
			alert.setTimeout(4000);
			
			CustomAnimation showAnim = new CustomAnimation(0, 100, 20, 25);
			showAnim.setDirection(1);
			alert.setShowAnimation(showAnim);
			
			CustomAnimation hideAnim = new CustomAnimation(1, 100, 20, 25);
			hideAnim.setDirection(1);
			alert.setHideAnimation(hideAnim);
			
			if (!newValue) {
				// Only the "lost" popup reacts to a press, by opening the reconnect dialog.
				alert.addMouseListener(showDialogAdapter);
			}
			
			Dimension alertSize = alert.getContentPane().getPreferredSize();
			// With a 1000x700 frame, a status bar 25 high and a 200x50 popup, p is (790, 615) in
			// frame coordinates: 10 pixels in from the right and 10 above the status bar.
			Point p = new Point( parent.getWidth() - alertSize.width - 10, parent.getHeight() - status.getHeight() - alertSize.height - 10);
			
			// place the alert near the bottom right of the frame, in screen space.
			SwingUtilities.convertPointToScreen(p, parent);
			
			// If the frame is not displayable, no popup is shown, but the status bar and the
			// delayed close still run.
			if( parent.isDisplayable() ) {
				alert.showPopup(p.x, p.y, parent);
			}
			
			if( newValue ) {
				// close the reconnect dialog shortly after the connection comes back.
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(2000);
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									// Uses the same lock as setConnectionOk. The check is repeated
									// because the link may have dropped again during the
									// two-second wait.
									synchronized(ConnectionHealthListener.this) {
										// check to be sure the connection is *STILL* up.
										if( connectionOk ) {
											reconnectPanel.clear();
											closeDialog();
										}
									}
								}
							});
						} catch(InterruptedException ie) {}
					}
				}).start();
			}
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Both flags are read again from the source, so the state is OK only if the connection is
		// up and the session is valid. The source must be a GatewayConnection, or the cast fails.
		if (evt.getPropertyName().equals("connectionUp")
			   || evt.getPropertyName().equals("sessionValid")) {

			GatewayConnection con = (GatewayConnection)evt.getSource();
			setConnectionOk(con.isConnectionUp() && con.isSessionValid());
	   } 
	}

	
	private JPanel createDownNotification() {
		JPanel panel = new JPanel(new MigLayout("gap 6px 6px","[][fill]","[]"));
		
		JLabel icon = new JLabel(IconUtil.getIcon("server_warning", IconUtil.S_32));
		JLabel title = new JLabel(BundleUtil.get().getString("DesignerGatewayConnection.ConnectionLost"));
		// The hand cursor shows that this popup can be pressed.
		title.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		panel.add(icon,"cell 0 0");
		panel.add(title,"cell 1 0");
		return panel;
	}
	
	private JPanel createUpNotification() {
		JPanel panel = new JPanel(new MigLayout("gap 6px 6px","[][fill]","[]"));
		
		JLabel icon = new JLabel(IconUtil.getIcon("server_ok", IconUtil.S_32));
		JLabel title = new JLabel(BundleUtil.get().getString("DesignerGatewayConnection.ConnectionRestored"));
		panel.add(icon,"cell 0 0");
		panel.add(title,"cell 1 0");
		return panel;
	}
}
