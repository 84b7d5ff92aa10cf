/*
 * Hosts standalone design panels. Status text goes to an optional label, and every container
 * shares one item delegate. Each new panel gets a resource path numbered from a counter. The
 * selection popup lists the selected components' class names, and painting draws a red diagonal
 * over each panel.
 */
package com.garvozo.ignition.designer.designable.standalone;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IGridSettings;

import java.awt.Color;
import java.awt.Graphics;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * DesignableWorkspace subclass for hosting StandalonePanels.
 *
 */
public class StandaloneWorkspace extends AbstractDesignableWorkspace
{
	private long newPanelId = 0L; //ever-increasing ID given to new StandalonePanels

	private JLabel status;

	private IGridSettings gridSettings;

	private DesignableDelegate delegate;

	public StandaloneWorkspace(JLabel status, IGridSettings gridSettings)
	{
		// Created once here and returned by getItemDelegate for every container, so all panels use
		// the same instance.
		delegate = new StandaloneDelegate();
		this.status = status;
		this.gridSettings = gridSettings;
	}

	@Override
	protected void setStatusMessage(String message)
	{
		if (status != null)
		{
			status.setText(message == null ? "" : message);
		}
	}

	@Override
	protected String getTabToolTip(DesignableContainer container)
	{
		return null;
	}

	public IGridSettings getGridSettings()
	{
		return gridSettings;
	}

	void addNewPanel()
	{
		// The post-increment uses the current value, so the first panel is "Resource#0" and the
		// next is "Resource#1". The counter is never reset, so paths stay distinct within this
		// workspace.
		open(new StandalonePanel(StandaloneDesigner.RESOURCE_TYPE.subPath("Resource#" + newPanelId++)));
	}

	@Override
	public DesignableDelegate getItemDelegate(DesignableContainer container)
	{
		return delegate;
	}

	@Override
	public JPopupMenu getSelectionPopupMenu(List<JComponent> item)
	{
		// A null selection gives no menu, while an empty list still gives a menu holding only the
		// header item.
		if (item != null)
		{
			JPopupMenu menu = new JPopupMenu();
			menu.add(new JMenuItem("You click on a:"));
			for (JComponent component : item)
			{
				menu.add(new JMenuItem(component.getClass().getSimpleName()));
			}

			return menu;
		}
		else
		{
			return null;
		}
	}

	@Override
	public void onEditorPaint(DesignPanel panel, Graphics g)
	{
		g.setColor(Color.RED);
		g.drawLine(0, 0, panel.getWidth(), panel.getHeight());
	}
}
