/*
 * Provides a white, line-bordered panel for an empty workspace, plus a helper that renders an
 * Action as an entry. In that entry, the action's small icon sits on the left across two rows,
 * beside a link button for the action above a label with its short description.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.util.gui.LinkButton;

import java.awt.Color;
import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

public class BlankWorkspacePanel extends JPanel {

	public BlankWorkspacePanel(LayoutManager layout) {
		super(layout);
		setBackground(Color.WHITE);
		setBorder(new LineBorder(new Color(98,95,89)));
	}

	public static JComponent createWorkspaceActionPanel(Action action) {
		JPanel panel = new JPanel(new MigLayout("ins 0"));
		panel.setOpaque(false);
		
		LinkButton lb = new LinkButton(action);
		// The icon is cleared on the link because the separate label on the left shows it.
		lb.setIcon(null);
		lb.setFont(new Font("Dialog", Font.PLAIN, 14));
		
		// The casts assume SMALL_ICON is an Icon and SHORT_DESCRIPTION is a String; an absent
		// value gives an empty label.
		JLabel newScriptLogo = new JLabel((Icon)action.getValue(Action.SMALL_ICON));
		JLabel desc = new JLabel((String)action.getValue(Action.SHORT_DESCRIPTION));
		
		panel.add(newScriptLogo, "spany 2, gapright 7px");
		panel.add(lb, "wrap");
		panel.add(desc);
		
		return panel;
	}
}
