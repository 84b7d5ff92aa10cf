/*
 * Collapses every expanded CollapsiblePane inside the given CollapsiblePanes container when the
 * action fires, and skips any other child component.
 */
package com.garvozo.ignition.designer.palette;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CollapseAction extends AbstractAction {

	private final CollapsiblePanes panes;

	public CollapseAction(CollapsiblePanes panes) {
		super("Collapse All", VectorIcons.get("collapse-all"));
		this.panes = panes;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		for (int i = 0; i < panes.getComponentCount(); i++) {
			if (panes.getComponent(i) instanceof CollapsiblePane) {
				CollapsiblePane pane = (CollapsiblePane) panes.getComponent(i);
				if (pane.isExpanded()) {
					// The step count drops to one so each pane closes at once instead of
					// animating, and is then set back to 10.
					pane.setSteps(1);
					pane.collapse(true);
					pane.setSteps(10);
				}
			}
		}
	}
}
