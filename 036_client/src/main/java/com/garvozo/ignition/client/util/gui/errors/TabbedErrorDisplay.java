/*
 * Shows an error in a tabbed pane with a message tab, a details tab, and a report tab added on
 * demand. setError pushes the error into both fixed panels, drops any open report tab and decides
 * whether the details tab can be opened. When a reporting service is given, the details panel
 * receives an action that calls doReport. That adds the report form as tab index 2; the form
 * collects the error text, stack trace, memory figures, system properties and the user's input,
 * sends them through the service, and then closes its tab via reportDone. updateText re-reads tab
 * titles and form labels from the localization manager.
 */
package com.garvozo.ignition.client.util.gui.errors;

import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.plaf.synth.SynthTabbedPaneUI;

import net.miginfocom.swing.MigLayout;

public class TabbedErrorDisplay extends JTabbedPane {
	MessagePanel messagePanel;
	StacktracePanel stacktracePanel;
	/**
	 * Null when no reporting is offered; in that case the details panel gets a null send action.
	 */
	private transient ErrorUtil.ErrorReportingService reportingService;
	/**
	 * Last error passed to setError; doReport builds the report form from it and does nothing
	 * while it is null.
	 */
	private transient DisplayableError error;

	public TabbedErrorDisplay(Icon messageStyle, ErrorUtil.ErrorReportingService reportingService) {
		this.reportingService = reportingService;

		// Stays null without a reporting service, so no send action reaches the details panel.
		Action send = null;
		if (reportingService != null) {
			send = new AbstractAction(BundleUtil.get().getString("ErrorPanel.SendErrorButton.Text").toLowerCase()) {
				public void actionPerformed(ActionEvent e) {
					doReport();
				}
			};
			send.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getString("ErrorPanel.SendErrorButton.Tooltip"));
		}

		messagePanel = new MessagePanel(messageStyle);
		stacktracePanel = new StacktracePanel(send);

		// The custom UI returns zero content border insets, so tab contents sit flush against the
		// pane edge.
		setUI(new SynthTabbedPaneUI() {
			private final Insets borderInsets = new Insets(0, 0, 0, 0);

			@Override
			protected Insets getContentBorderInsets(int tabPlacement) {
				return borderInsets;
			}
		});

		// Tab order is fixed with message at index 0 and details at 1; the other methods address
		// tabs by these indices.
		addTab(BundleUtil.get().getString("ErrorDisplay.Message"), messagePanel);
		addTab(BundleUtil.get().getString("ErrorDisplay.Details"), stacktracePanel);

	}

	public void setError(DisplayableError error) {
		this.error = error;
		messagePanel.setError(error);
		stacktracePanel.setError(error);
		// Removes a report form left from an earlier error, so it cannot send stale data.
		reportDone();
		setSelectedIndex(0);
		// Details stay disabled when there is no error or the error carries no exception.
		setEnabledAt(1, (error != null) && (error.getException() != null));
	}

	public void doReport() {
		if (error == null) {
			return;
		}
		// Only one report tab exists at a time; a second call just reselects it and keeps the
		// form's current input.
		if (getTabCount() < 3) {
			addTab(ClientLocalizationManager.get().getString(BundleUtil.get().getString("ErrorDisplay.Report")),
			       new ErrorReportPanel(error));
		}

		setSelectedIndex(2);
	}

	protected void reportDone() {
		// Removes only index 2, the report tab, leaving the message and details tabs in place.
		if (getTabCount() > 2) {
			removeTabAt(2);
		}
	}

	/**
	 * Form for reporting one error; its texts are captured once at construction, so a later
	 * setError does not change what it sends.
	 */
	private class ErrorReportPanel extends JPanel implements ActionListener {
		String message;
		String details;
		String sysProps;
		JButton sendButton;
		JButton cancelButton;
		JTextArea userDescription;
		JTextField userName;
		JTextField userContact;
		JLabel descriptionTipLabel;
		JLabel contactTipLabel;
		JLabel nameLabel;
		JLabel emailLabel;

		ErrorReportPanel(DisplayableError err) {
			if (err != null) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				// Without an exception the details string stays empty.
				if (err.getException() != null) {
					err.getException().printStackTrace(printWriter);
				}
				try {
					printWriter.close();
					stringWriter.close();
				} catch (IOException ignored) {
				}
				message = err.getMessage();
				details = stringWriter.toString();
			} else {
				message = "null error";
				details = "null error";
			}

			StringBuilder sb = new StringBuilder();

			// Byte counts are converted to megabytes with two decimals, e.g. 268435456 bytes
			// becomes 256.00.
			Runtime rt = Runtime.getRuntime();
			sb.append("fpmi.client.memory.used=").append(String.format("%.2f", rt.totalMemory() / (1024.0 * 1024.0)))
			  .append("\n");
			sb.append("fpmi.client.memory.max=").append(String.format("%.2f", rt.maxMemory() / (1024.0 * 1024.0)))
			  .append("\n");

			// propNames is already set here because field initializers run before the constructor
			// body, wherever the field is written; missing properties are written as the text
			// null.
			for (String propName : propNames) {
				String prop = System.getProperty(propName);
				sb.append(propName).append("=").append(prop == null ? "null" : prop).append("\n");
			}
			sysProps = sb.toString();
			initComponents();
		}

		private final String[] propNames =
				{"fpmi.client.type",
				 "fpmi.client.version",
				 "java.vm.version",
				 "java.vm.vendor",
				 "java.vm.name",
				 "user.country",
				 "os.name",
				 "os.arch",
				 "sun.os.patch.level",
				 "os.version",
				 "java.specification.version",
				 "user.language"};

		protected void initComponents() {

			userDescription = new JTextArea(5, 3);
			userName = new JTextField(10);
			userContact = new JTextField(10);
			userDescription.setLineWrap(true);
			userDescription.setWrapStyleWord(true);

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			sendButton = new JButton(BundleUtil.get().getString("ErrorPanel.SendReportButton.Text"));
			cancelButton = new JButton(BundleUtil.get().getString("ErrorPanel.Cancel.Text"));
			sendButton.addActionListener(this);
			cancelButton.addActionListener(this);
			buttonPanel.add(sendButton);
			buttonPanel.add(cancelButton);

			descriptionTipLabel = new JLabel(BundleUtil.get().getString("ErrorPanel.SendForm.PleaseDescribeError"));
			contactTipLabel = new JLabel(BundleUtil.get().getString("ErrorPanel.SendForm.ContactInfo"));
			nameLabel = new JLabel(BundleUtil.get().getString("ErrorPanel.SendForm.YourName"));
			emailLabel = new JLabel(BundleUtil.get().getString("ErrorPanel.SendForm.Email"));

			// Three columns: a fixed 4-pixel indent, a label column, and a growing field column;
			// "skip" moves the field labels into the second column.
			setLayout(new MigLayout("fill", "[4px!][][grow,fill]"));

			add(descriptionTipLabel, "spanx 3, wrap r");
			add(new JScrollPane(userDescription), "skip, spanx 3, grow, push, wrap u");

			add(contactTipLabel, "spanx 3, wrap r");
			add(nameLabel, "skip");
			add(userName, "growx, pushx, wrap r");
			add(emailLabel, "skip");
			add(userContact, "growx, pushx, wrap u");

			add(sendButton, "spanx 3, ax 50%, split");
			add(cancelButton);
		}


		public void actionPerformed(ActionEvent e) {
			// Any other source is the send button.
			if (e.getSource() == cancelButton) {
				reportDone();
			} else {
				// The wait cursor and disabled button mark the send in progress and block a second
				// click; the send itself runs in a later event-queue task.
				sendButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				sendButton.setEnabled(false);
				EventQueue.invokeLater(() -> {
					try {
						reportingService.reportError(message, details, sysProps, userDescription.getText(),
						                             userName.getText(), userContact.getText());
						ClientLocalizationManager lm = ClientLocalizationManager.get();
						ErrorUtil.showInfo(TabbedErrorDisplay.this,
						                   lm.getString(BundleUtil.get().getString("ErrorPanel.SendReport.Success.Message")),
						                   lm.getString(BundleUtil.get().getString("ErrorPanel.SendReport.Success.Title")));
					} catch (Exception e1) {
						// After a failure the error is shown and the steps below still run, so the
						// button is restored and the tab closed either way.
						ErrorUtil.showError(e1);
					}
					sendButton.setCursor(Cursor.getDefaultCursor());
					sendButton.setEnabled(true);
					reportDone();
				});
			}
		}

		/**
		 * Re-reads every form text; called from the outer updateText for each open report tab.
		 */
		public void updateText() {
			ClientLocalizationManager lm = ClientLocalizationManager.get();

			sendButton.setText(lm.getString(BundleUtil.get().getString("ErrorPanel.SendReportButton.Text")));
			cancelButton.setText(lm.getString(BundleUtil.get().getString("ErrorPanel.Cancel.Text")));

			descriptionTipLabel.setText(lm.getString(BundleUtil
					                                         .get()
					                                         .getString("ErrorPanel.SendForm.PleaseDescribeError")));
			contactTipLabel.setText(lm.getString(BundleUtil.get().getString("ErrorPanel.SendForm.ContactInfo")));
			nameLabel.setText(lm.getString(BundleUtil.get().getString("ErrorPanel.SendForm.YourName")));
			emailLabel.setText(lm.getString(BundleUtil.get().getString("ErrorPanel.SendForm.Email")));
		}
	}

	public void updateText() {
		ClientLocalizationManager lm = ClientLocalizationManager.get();
		// Without a localization manager the titles are left unchanged.
		if (lm != null) {
			setTitleAt(0, lm.getString(BundleUtil.get().getString("ErrorDisplay.Message")));
			setTitleAt(1, lm.getString(BundleUtil.get().getString("ErrorDisplay.Details")));

			// Index 2 and beyond can only hold the report tab, so each gets the report title and
			// its form is relabeled.
			for (int i = 2; i < getTabCount(); i++) {
				setTitleAt(i, lm.getString(BundleUtil.get().getString("ErrorDisplay.Report")));
				Component c = getComponentAt(i);
				if (c instanceof ErrorReportPanel) {
					ErrorReportPanel panel = (ErrorReportPanel) c;
					panel.updateText();
				}
			}
		}
	}

	public void showStackTraceControls() {
		stacktracePanel.showControls();
	}

	public void hideStackTraceControls() {
		stacktracePanel.hideControls();
	}
}
