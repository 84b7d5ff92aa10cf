/*
 * Right-aligned row of OK, Cancel and Apply buttons wired to the two Runnables given at
 * construction. OK runs the apply step and then the cancel step, Cancel runs only the cancel step,
 * and Apply only the apply step. Subclasses can override the create methods to return null, which
 * leaves that button out, or override doApply and doCancel to change the behavior.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.Later;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class BottomButtonPanel extends JPanel {
	private final Runnable apply;
	private final Runnable cancel;
	
	private final JButton okButton;
	private final JButton applyButton;
	
	public BottomButtonPanel(Runnable apply, Runnable cancel) {
		super(new MigLayout("ins 16, ax trailing"));

		this.apply = apply;
		this.cancel = cancel;

		setBackground(IgnitionLookAndFeel.Colors.Base100);
		setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500));

		// The action fields are initialized right after the super constructor call and before this
		// body, so they already exist here. An overriding create method in a subclass does run
		// before that subclass's own fields are set.
		okButton = createOkButton();
		JButton cancelButton = createCancelButton();
		applyButton = createApplyButton();

		if (okButton != null) {
			add(okButton);
			// The OK button is made the panel's default button through Later.makeDefaultButton.
			Later.makeDefaultButton(okButton);
		}
		if (cancelButton != null) {
			add(cancelButton);
		}
		if (applyButton != null) {
			add(applyButton);
		}
	}
	
	protected JButton createOkButton() {
		return new JButton(okAction);
	}
	
	protected JButton createCancelButton() {
		return new JButton(cancelAction);
	}
	
	protected JButton createApplyButton() {
		return new JButton(applyAction);
	}
	
	protected void doApply() {
		apply.run();
	}
	
	protected void doCancel() {
		cancel.run();
	}
	
	protected final Action applyAction = new BaseAction("Actions.Apply") {
		public void actionPerformed(ActionEvent evt) {
			BottomButtonPanel.this.doApply();
		}
	};
	
	private final Action okAction = new BaseAction("Actions.OK") {
		public void actionPerformed(ActionEvent evt) {
			BottomButtonPanel.this.doApply();
			// Run doCancel after anything doApply has queued on the event queue.
			EventQueue.invokeLater(() -> BottomButtonPanel.this.doCancel());
		}
	};
	
	private final Action cancelAction = new BaseAction("Actions.Cancel") {
		public void actionPerformed(ActionEvent evt) {
			BottomButtonPanel.this.doCancel();
		}
	};
	
	public JButton getApplyButton() {
		return applyButton;
	}

	/**
	 * Cancel is left untouched, so it stays usable while OK and Apply are disabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (okButton != null) {
			okButton.setEnabled(enabled);
		}
		if (applyButton != null) {
			applyButton.setEnabled(enabled);
		}
	}
}
