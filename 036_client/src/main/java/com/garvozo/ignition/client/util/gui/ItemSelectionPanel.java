/*
 * Shows a column of item labels on the left and, to its right, a holder for the panel built for
 * the selected item. Pressing a label calls setSelectedItem, which unmarks the old label, marks
 * the new one, asks the panel maker for the item's panel, places it in the holder and fires a
 * selectedItem property change. The panel maker must be set before any non-null item is selected.
 * Items are matched by equals, and when items repeat the first matching label is used.
 * createHolderPanel and configureItemLabel are hooks for subclasses.
 */
package com.garvozo.ignition.client.util.gui;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors;
import com.garvozo.ignition.client.util.HoverTracker;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

/**
 * A panel for selecting an object from a list, with a 'panel' that comes up showing that item to the right (generated
 * from a panel-maker that you provide).
 *
 * @param <I> Item Type.
 * @param <P> The Panel Type. Could be JPanel or any other JComponent.
 */
@SuppressWarnings("serial")
public class ItemSelectionPanel<I,P extends JComponent> extends JPanel {

    private final HolderPanel<P> holder;
	protected final JPanel left;
	private final List<ItemLabel> itemLabels;
	private Function<I,P> panelMaker;

	protected @Nullable I selected = null;


	/**
	 * Instantiates the item selection panel. To use, you use the public methods for adding 'items', and a panel-maker
	 * function.
	 */
    public ItemSelectionPanel() {
        super(new MigLayout("ins 0, gap 0"));

        holder = createHolderPanel();
        itemLabels = new LinkedList<>();

        left = new JPanel(new MigLayout("ins 16px 8px 16px 0, wrap 1, gap 0"));
        left.setBackground(Colors.Base500);

        add(left, "pushy, growy");
		add(holder, "pushx, grow");
	}

	@Nullable
	public P getSelectedPanel() { return holder.getComponent(); }

	private Optional<ItemLabel> findItemLabel(I item) {
		// An item that was never added finds no label, so no label is marked, though its panel is
		// still shown.
		return itemLabels.stream().filter(label -> label.item.equals(item)).findFirst();
	}

	/**
	 * Display the panel for the incoming item in the holder.
	 *
	 * @param newItem the incoming item.
	 */
	public void setSelectedItem(I newItem) {
		I oldItem = selected;
		if (oldItem != null) {
			findItemLabel(oldItem).ifPresent(label -> label.setSelected(false));
		}
		selected = newItem;
		P newPanel = null;
		if (newItem != null) {
			findItemLabel(newItem).ifPresent(label -> label.setSelected(true));
			// With a null item the holder is cleared instead and the panel maker is not called.
			newPanel = panelMaker.apply(newItem);
		}
		holder.setComponent(newPanel);
		// Component.firePropertyChange sends nothing when old and new are equal and non-null, so
		// reselecting an item is silent to listeners even though its panel is requested again.
		firePropertyChange("selectedItem", oldItem, newItem);
	}

	public I getSelectedItem() {
		return selected;
	}

	public void addItemHeader(JComponent header) {
		left.add(header, "gapbottom 8px");
	}

	public void addItem(I item) {
		ItemLabel itemLabel = new ItemLabel(item);
		left.add(itemLabel, "height 40px, pushx, growx");
		itemLabels.add(itemLabel);
	}

	public void addItemFooter(JComponent footer) {
		left.add(footer, "gapright 8px, pushy, ay 100%");
	}

	public void setPanelMaker(Function<I,P> panelMaker, boolean cache) {
    	if (!cache) {
    		this.panelMaker = panelMaker;
		} else {
			LoadingCache<I, P> loadingCache = CacheBuilder.newBuilder().build(new CacheLoader<I, P>() {
				@Override
				public P load(I key) {
					return panelMaker.apply(key);
				}
			});
			// The cache is unbounded and keyed by item, so each item's panel is built once and
			// reused on later selections; a Guava loading cache rejects a null result, so in this
			// mode the maker must not return null.
			this.panelMaker = loadingCache::getUnchecked;
		}
	}


	protected HolderPanel<P> createHolderPanel() {
		return new HolderPanel<>();
	}

	protected void configureItemLabel(I item, JLabel label) {
		label.setText(item.toString());
	}

	protected class ItemLabel extends JLabel {

		final I item;
		boolean selected = false;

		public ItemLabel(I item) {
			this.item = item;

			setOpaque(true);
			setBackground(Colors.Base400);
			setBorder(ITEM_UNSELECTED_BORDER);

			configureItemLabel(item, this);

			Listen.toPress(this, () -> setSelectedItem(this.item));
			new HoverTracker(this,
					() -> { if (!selected) setBackground(Colors.Base100); },
					() -> setBackground(selected ? Colors.Base100 : Colors.Base400));
		}

		/**
		 * Keeps the flag, background and border in step; the hover callbacks read the flag to
		 * decide the background.
		 */
		void setSelected(boolean selected) {
			this.selected = selected;
			setBackground(selected ? Colors.Base100 : Colors.Base400);
			setBorder(selected ? ITEM_SELECTED_BORDER : ITEM_UNSELECTED_BORDER);
		}
	}


	/**
	 * Both borders take 6 pixels on the left and 1 on the right (3 + 3 versus 6 + 0), so selecting
	 * a label changes its colours without shifting its text.
	 */
	private static final Border ITEM_SELECTED_BORDER = IgnitionSwingUtilities.compoundBorder(
			new MatteBorder(0, 3, 0, 0, Colors.Primary),
			new MatteBorder(0, 3, 0, 1, Colors.Base100));

	private static final Border ITEM_UNSELECTED_BORDER =
			IgnitionSwingUtilities.compoundBorder(new EmptyBorder(0, 6, 0, 0), new MatteBorder(0, 0, 0, 1, Colors.Base500));
}
