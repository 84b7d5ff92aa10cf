/*
 * Multi-page dialog pane whose navigator is a single-selection JList of AbstractListDialogPage
 * entries. createIndexPanel wraps the inherited index panel in a padded frame with an optional
 * bold header. createList installs a selection model that refuses group and disabled pages, and
 * createContentPanel opens on the first selectable page. The cell renderer shows each page's title
 * and an icon variant for its state, and styles group headers and changed or disabled pages
 * differently.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveVectorIcon;
import com.jidesoft.dialog.PageList;
import com.jidesoft.swing.JideScrollPane;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Subclass of AbstractMultiPageDialogPane that uses a JList instead of a
 * JTree for the page navigator.
 *
 */
public abstract class AbstractListMultiPageDialogPane extends AbstractMultiPageDialogPane {
	
	/**
	 * Derived once, at class load, from the look and feel's Label.font: bold for group headers,
	 * plain for normal pages, italic for pages reporting isChanged().
	 */
	private static final Font HEADER_FONT;
	private static final Font NORMAL_FONT; 
	private static final Font CHANGED_FONT; 

	static {
		HEADER_FONT = UIManager.getFont("Label.font").deriveFont(Font.BOLD);
		NORMAL_FONT = UIManager.getFont("Label.font");
		CHANGED_FONT = UIManager.getFont("Label.font").deriveFont(Font.ITALIC);
	}
	
	protected JList list;
	
	protected AbstractListMultiPageDialogPane() {
		super(2);
	}
	
	protected AbstractListMultiPageDialogPane(PageList pages) {
		super(2, pages);
	}
	
	/**
	 * A null title means no header label is added above the list.
	 */
	protected String getHeaderTitle() {
		return null;
	}

	public JComponent createIndexPanel() {
		JComponent indexPanel = super.createIndexPanel();
		
		JPanel panelWrapper = new JPanel();
		panelWrapper.setLayout(new BoxLayout(panelWrapper, BoxLayout.Y_AXIS));
		// The 16-pixel border in the panel's background color acts as padding around the
		// navigator.
		panelWrapper.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base400, 16));


		JPanel contentPanel = new JPanel(new MigLayout("ins 0"));
		contentPanel.setBackground(IgnitionLookAndFeel.Colors.Base400);

		String title = getHeaderTitle();
		if (title != null) {
			JLabel header = new JLabel(title);
			header.setFont(HEADER_FONT);
			contentPanel.add(header, "pushx, growx, wrap");
		}

		// Only direct children are examined, so a JideScrollPane nested deeper inside the index
		// panel keeps its own border.
		for (Component c : indexPanel.getComponents()) {
			if (c instanceof JideScrollPane scrollPane) {
				scrollPane.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base700, 1));
				Component comp = scrollPane.getViewport().getView();
				if (comp instanceof JList<?> list) {
					// The scroll pane draws the border, so the list itself has none.
					list.setBorder(null);
				}
			}
		}

		// Minimum width 150, preferred width the panel's preferred size plus 30, growing in both
		// directions.
		contentPanel.add(indexPanel,"w 150:pref + 30, push, grow");
		panelWrapper.add(contentPanel);


		return panelWrapper;
	}
	
	
	protected ListCellRenderer createListCellRenderer() {
		return new CellRenderer();
	}

	public JComponent createContentPanel() {
		JComponent c = super.createContentPanel();
		// Opens the dialog on the first page that is neither a group nor disabled.
		setCurrentPage(getPageList().getPage(getFirstPageIndex()));
		return c;
	}
	
	protected JList createList(DefaultListModel model) {
		JList list = super.createList(model);
		list.setSelectionModel(new PageSelectionModel(getPageList()));
		// Keeps the list in a field so getModel() can reach it; until this runs getModel() returns
		// null.
		return this.list = list;
	}
	
	/**
	 * Returns 0 when no page qualifies, so that page is shown even if it is a group or disabled.
	 * With pages [group, disabled page, enabled page] the result is 2.
	 */
	private int getFirstPageIndex() {
		PageList list = getPageList();
		
		for (int i = 0; i < list.getSize(); i++) {
			// Every page is cast to AbstractListDialogPage, so any other page type throws
			// ClassCastException here.
			AbstractListDialogPage page = (AbstractListDialogPage) list.getPage(i);
			if (!page.isGroup() && page.isPageEnabled()) {
				return i;
			}
		}
		return 0;
	}
	
	public DefaultListModel<AbstractListDialogPage> getModel() {
		return (list != null) ? (DefaultListModel)list.getModel() : null;
	}
	
	private static class PageSelectionModel extends DefaultListSelectionModel {
		PageList pages;
		
		public PageSelectionModel(PageList pages) {
			this.pages = pages;
		}
		
		@Override
		public int getSelectionMode() {
			// Reports single selection no matter what mode was set on the model.
			return SINGLE_SELECTION;
			
		}
		
		@Override
		public void setSelectionInterval(int index0, int index1) {
			// Only index0 is looked at and index1 is ignored, so a range request selects one row.
			// A group or disabled target reselects the anchor row, leaving the previous choice in
			// place.
			AbstractListDialogPage page = (AbstractListDialogPage) pages.getPage(index0);
			if (page.isGroup() || !page.isPageEnabled()) {
				int index = getAnchorSelectionIndex();
				super.setSelectionInterval(index, index);
			}
			else {
				super.setSelectionInterval(index0, index0);
			}
		}
	}
	
	private static class CellRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label =
				(JLabel) super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);
			
			// Values that are not AbstractListDialogPage keep the default rendering.
			if (value instanceof AbstractListDialogPage page) {
				label.setText(page.getTitle());
			
				Icon icon = page.getIcon();
				// The inner icon is taken out of an InteractiveVectorIcon before a state variant
				// is derived from it.
				if (icon instanceof InteractiveVectorIcon) {
					icon = ((InteractiveVectorIcon)icon).getIcon();
				}
				// Selection wins over the disabled state, which wins over focus, so a selected
				// disabled page shows the selected icon.
				if (isSelected) {
					icon = IconUtil.getSelected(icon);
				}
				else if (!page.isPageEnabled()) {
					icon = IconUtil.getDisabled(icon);
				}
				else if (cellHasFocus) {
					icon = IconUtil.getFocused(icon);
				}
				label.setIcon(icon);
				label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
					
				if (page.isGroup()) {
					label.setFont(HEADER_FONT);
					label.setBackground(IgnitionLookAndFeel.Colors.Base300);
				}
				else {
					label.setFont((page.isChanged()) ? CHANGED_FONT : NORMAL_FONT);
					if (!page.isPageEnabled()) {
						label.setBackground(IgnitionLookAndFeel.Colors.DisabledBackground);
						label.setForeground(IgnitionLookAndFeel.Colors.DisabledForeground);
					}
				}
			}
			
			return label;
		}
		
	}
}
