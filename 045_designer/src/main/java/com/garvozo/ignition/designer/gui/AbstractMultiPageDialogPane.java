/*
 * Builds a JIDE multi-page dialog pane whose OK, Apply and Cancel buttons route to the abstract
 * doApply and doClose hooks that subclasses implement. The pages constructor sets the page list
 * and then builds the components. initComponents styles the content, index and button panels. It
 * then replaces the library's Cancel and Apply buttons with new buttons bound to the same actions.
 * OK runs doApply and closes only when it returns true.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.MultiplePageDialogPane;
import com.jidesoft.dialog.PageList;
import com.jidesoft.swing.JideButton;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;

public abstract class AbstractMultiPageDialogPane extends MultiplePageDialogPane {
	protected AbstractMultiPageDialogPane(int style) {
		super(style);
	}
	
	protected AbstractMultiPageDialogPane(int style, PageList pages) {
		super(style);
		setPageList(pages);
		// The page list is set before this call; the style-only constructor does not call
		// initComponents at all.
		initComponents();
	}
	
	public void initComponents() {
		super.initComponents();

		this.getContentPanel().setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500));
		// Some styles have no index panel, so the null check is needed.
		if(getIndexPanel() != null)
			this.getIndexPanel().setBackground(Color.WHITE);
		
		getButtonPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		AbstractAction okAction = new BaseAction("Actions.OK") {
			public void actionPerformed(ActionEvent e) {
				doOk();
			}
		};
		AbstractAction applyAction = new BaseAction("Actions.Apply") {
			public void actionPerformed(ActionEvent e) {
				doApply();
			}
		};
		AbstractAction cancelAction = new BaseAction("Actions.Cancel") {
			public void actionPerformed(ActionEvent e) {
				doClose();
			}
		};

		

		
		setOKAction(okAction);
		setDefaultAction(okAction);
		setDefaultCancelAction(cancelAction);
		setCancelAction(cancelAction);
		
		getApplyButton().setAction(applyAction);
		
		ButtonPanel buttonPanel = getButtonPanel();
		// The library's buttons are removed and new JButtons on the same actions are inserted at
		// indices 1 and 2 of the panel.
		buttonPanel.removeButton(getCancelButton());
		buttonPanel.removeButton(getApplyButton());
		
		JButton cancelButton = new JButton(cancelAction);	
		JButton applyButton = new JButton(applyAction);
		
		buttonPanel.add(applyButton,1);
		buttonPanel.addButton(cancelButton,2);
	}
	
	
	protected void doOk() {
		// Returning false from doApply keeps the dialog open.
		if(doApply()){
			doClose();
		}
	}
	
	protected abstract boolean doApply();
	
	protected abstract void doClose();
	
	
	protected JideButton createIconButton(String title, Icon icon) {
		JideButton btn = super.createIconButton(title, icon);
		// Icon buttons do not take keyboard focus when clicked.
		btn.setFocusable(false);
		return btn;
	}
	
}
