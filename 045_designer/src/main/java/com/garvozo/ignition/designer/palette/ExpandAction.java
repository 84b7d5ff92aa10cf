/*
 * Expands every collapsed CollapsiblePane inside the given CollapsiblePanes container when the
 * action fires, and ignores children of any other type.
 */
package com.garvozo.ignition.designer.palette;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExpandAction extends AbstractAction {

	private final CollapsiblePanes panes;

	public ExpandAction(CollapsiblePanes panes) {
		super("Expand All", VectorIcons.get("expand-all"));
		this.panes = panes;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		for (int i = 0; i < panes.getComponentCount(); i++) {
			if (panes.getComponent(i) instanceof CollapsiblePane) {
				CollapsiblePane pane = (CollapsiblePane) panes.getComponent(i);
				if (!pane.isExpanded()) {
					pane.setSteps(1);
					// collapse(false) opens the pane, and the step count is set to 1 around it so
					// the change happens in a single step before being reset to 10.
					pane.collapse(false);
					pane.setSteps(10);
				}
			}
		}
	}
}
