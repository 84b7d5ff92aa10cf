/*
 * Builds a Swing browser that lists a library's categories, shows thumbnails of the chosen
 * category's items and previews the selected item, with a search field above the thumbnails.
 * Choosing a category or typing search text starts a SwingWorker that fetches items off the event
 * thread. When the worker finishes, it fills the gallery model and selects the first item; the
 * thumbnail gallery and the preview panel both observe the shared selection model. The currentTask
 * field holds the newest worker, and a worker that finds it has been replaced drops its result.
 * Subclasses supply the preview panel and the category group names, and may add optional side
 * panels.
 */
package com.garvozo.ignition.designer.thumbnailbrowser;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.client.util.gui.SyntheticaSafeGroupList;
import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.list.GroupList;
import com.jidesoft.swing.JidePopupMenu;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractBrowsableGalleryPanel<T extends Browsable, C extends Category> extends JPanel {

    /**
     * Orientation values: TOP puts the preview above the categories in the left column, and BOTTOM
     * puts the preview below the categories and thumbnails. Any other value makes initLayout throw
     * IllegalArgumentException.
     */
    public static final int TOP = 1;
    public static final int BOTTOM = 2;

    private JPanel searchPanel;
    private SearchField searchField;


    private JComponent previewPanel;
    private JComponent bannerPanel;
    private JComponent categoryNorthPanel;
    private JComponent categorySouthPanel;

    private JPanel categoryPanel;
    private GroupList categoryList;

    protected ThumbnailGallery<T> thumbnailPanel;
    private JComponent thumbnailSouthPanel;

    /**
     * Overlay that stays visible while a load or search worker runs.
     */
    protected LoadingLabel loadingLabel = new LoadingLabel();

    // The most recently started load or search; only its results reach the gallery.
    private SwingWorker<List<T>, Void> currentTask;

    /**
     * Source of categories and items; its change events rebuild the category panel.
     */
    protected BrowsableLibrary<T, C> symbols;
    private GalleryModel<T> galleryModel;
    private BrowsableSelectionModel<T> selectionModel;
    private CategoryModel<C> categoryModel;

    private int orientation;
    /**
     * When true, searches filter every item by name on the client with the field's filter and keep
     * the field's context menu; when false, searching calls getSearchBrowsables with the raw text.
     */
    private boolean useSmartSearch = true;

    /**
     * The two zoom actions each set the zoom and swap their enabled states, so only the option not
     * in use can be clicked.
     */
    private Action smallIcons = new AbstractAction("small") {
        public void actionPerformed(ActionEvent e) {
            thumbnailPanel.setZoom(0.5f);
            largeIcons.setEnabled(true);
            smallIcons.setEnabled(false);
        }
    };

    private Action largeIcons = new AbstractAction("large") {
        public void actionPerformed(ActionEvent e) {
            thumbnailPanel.setZoom(1f);
            largeIcons.setEnabled(false);
            smallIcons.setEnabled(true);
        }
    };

    public AbstractBrowsableGalleryPanel(BrowsableLibrary<T, C> library,
                                         BrowsableTransferHandler<T> transferHandler) {
        this(library, transferHandler, true, TOP);
    }

    public AbstractBrowsableGalleryPanel(BrowsableLibrary<T, C> library,
                                         BrowsableTransferHandler<T> transferHandler,
                                         boolean useSmartSearch,
                                         int orientation) {

        super(null);

        this.useSmartSearch = useSmartSearch;
        this.orientation = orientation;

        // The models must exist before the components that wrap them are built. The selection
        // listener must be attached before the first category is selected, so that this selection
        // starts the first load.
        initModel(library);
        initComponents(transferHandler);
        initLayout();
        initEvents();

        showFirstCategoryBrowsables();

        // Leaves the same enabled state that the small action sets after it runs; the gallery's
        // zoom is not changed here.
        smallIcons.setEnabled(false);

    }

    /**
     * Called from initComponents while the superclass constructor runs, so field initializers of
     * the subclass have not run yet.
     */
    protected abstract JComponent createPreviewPanel(BrowsableSelectionModel<T> selectionModel);

    /**
     * These optional hooks may return null, in which case nothing is added for that slot.
     */
    protected JComponent createBannerPanel() {
        return null;
    }

    /**
     * Also called again on every updateCategoryPanel, and the result replaces the previous north
     * component.
     */
    protected JComponent createCategoryNorthPanel() {
        return null;
    }

    protected JComponent createCategorySouthPanel() {
        return null;
    }

    protected JComponent createThumbnailSouthPanel() {
        return null;
    }

    /**
     * Called at construction and again on each updateCategoryPanel.
     */
    protected abstract String[] getCategoryGroups();

    private void initModel(BrowsableLibrary<T, C> library) {
        this.symbols = library;

        galleryModel = new GalleryModel<T>();
        // The model keeps the list returned by getCategories itself rather than a copy.
        categoryModel = new CategoryModel<C>(getCategoryGroups(), symbols.getCategories());
        selectionModel = new BrowsableSelectionModel<T>();

        symbols.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateCategoryPanel();
            }
        });
    }

    private void initComponents(BrowsableTransferHandler<T> transferHandler) {
        searchField = new SearchField();

        searchPanel = new JPanel(new MigLayout("fillx, ins 0"));
        // "split 3" puts the small link, the slash and the large link in one cell, and "ax 100%"
        // pushes the search field to the right edge.
        searchPanel.add(new LinkButton(smallIcons), "split 3");
        searchPanel.add(new JLabel("/"));
        searchPanel.add(new LinkButton(largeIcons));
        searchPanel.add(searchField, "ax 100%");

        loadingLabel.setIcon(LoadingLabel.LOADING_GIF);
        loadingLabel.setBackground(LoadingLabel.SEMI_TRANSPARENT);
        loadingLabel.setFillBackground(true);
        loadingLabel.setVisible(false);

        previewPanel = createPreviewPanel(selectionModel);
        bannerPanel = createBannerPanel();

        categoryList = new SyntheticaSafeGroupList(categoryModel);
        categoryList.setGroupCellRenderer(new GroupCellRenderer());

        JPopupMenu popup = new JPopupMenu();
        // refreshCategories is a field initializer, so it runs before the constructor body and is
        // already set when it is added here.
        popup.add(refreshCategories);
        categoryList.setComponentPopupMenu(popup);

        categoryPanel = new JPanel(new BorderLayout());
        categoryPanel.add(new JScrollPane(categoryList), BorderLayout.CENTER);
        categoryNorthPanel = createCategoryNorthPanel();
        categorySouthPanel = createCategorySouthPanel();

        thumbnailPanel = new ThumbnailGallery<T>(galleryModel, selectionModel, transferHandler);
        thumbnailSouthPanel = createThumbnailSouthPanel();
    }


    private Action refreshCategories = new AbstractAction(BundleUtil.i18n("words.refresh")) {
        public void actionPerformed(ActionEvent e) {
            onRefresh();
        }
    };

    private void initLayout() {
        if (categoryNorthPanel != null) {
            categoryPanel.add(categoryNorthPanel, BorderLayout.NORTH);
        }

        if (categorySouthPanel != null) {
            categoryPanel.add(categorySouthPanel, BorderLayout.SOUTH);
        }

        JPanel right = new JPanel(new MigLayout("fill"));
        // the loading overlay covers the whole right-hand panel
        right.add(loadingLabel, "pos 0 0 100% 100%");
        right.add(searchPanel, "pushx, growx, wrap");
        right.add(new JScrollPane(thumbnailPanel), "push, grow");
        if (thumbnailSouthPanel != null) {
            right.add(thumbnailSouthPanel, "newline, pushx, growx");
        }

        JPanel left = new JPanel(new MigLayout("fill"));

        final JSplitPane main;
        // Divider locations are pixel offsets: 225 for the left split and the side-by-side split,
        // and 300 for the vertical split in BOTTOM mode.
        if( orientation == TOP) {
            JSplitPane leftSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, previewPanel, categoryPanel);
            leftSplit.setDividerLocation(225);

            left.add(leftSplit, "push,grow");

            main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
            main.setDividerLocation(225);
        } else if( orientation == BOTTOM) {
            left.add(categoryPanel, "push,grow");

            JSplitPane topSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
            topSplit.setDividerLocation(225);

            main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topSplit, previewPanel);
            main.setDividerLocation(300);
        }
        else
            throw new IllegalArgumentException("Unknown orientation: " + orientation);


        setLayout(new MigLayout("ins 0, fill"));
        // The optional banner spans the full width above the split panes.
        if (bannerPanel != null) {
            add(bannerPanel, "pushx, growx, wrap");
        }
        add(main, "push, grow");
    }

    private void initEvents() {
        categoryList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events are ignored, so a drag across the list loads only once. A null
                // selection or a group header row is not a Category, so it starts no load.
                if (!e.getValueIsAdjusting()) {
                    Object object = categoryList.getSelectedValue();
                    if (object instanceof Category) {
                        //noinspection unchecked
                        C selected = (C) object;
                        if (selected != null) {
                            setCategory(selected);
                        }
                    }
                }
            }
        });
    }

    protected void onRefresh() {
        updateCategoryPanel();
    }

    /**
     * Reloads categories and groups, then reselects the first category, which starts a load. The
     * hook panels are rebuilt each time, with the old ones removed first so each BorderLayout slot
     * holds only the new component. Because the panel may already be on screen, revalidate and
     * repaint are needed to show the change.
     */
    public void updateCategoryPanel() {
        categoryModel.setCategories(symbols.getCategories());
        categoryModel.setGroups(getCategoryGroups());
        showFirstCategoryBrowsables();

        if (categoryNorthPanel != null) {
            categoryPanel.remove(categoryNorthPanel);
        }

        if (categorySouthPanel != null) {
            categoryPanel.remove(categorySouthPanel);
        }

        categoryNorthPanel = createCategoryNorthPanel();
        categorySouthPanel = createCategorySouthPanel();

        if (categoryNorthPanel != null) {
            categoryPanel.add(categoryNorthPanel, BorderLayout.NORTH);
        }

        if (categorySouthPanel != null) {
            categoryPanel.add(categorySouthPanel, BorderLayout.SOUTH);
        }

        categoryPanel.revalidate();
        categoryPanel.repaint();
    }

    public void showFirstCategoryBrowsables() {
        C firstCategory = categoryModel.firstCategory();
        if (firstCategory != null) {
            // Clearing first makes a reselect of the already selected category still fire a
            // selection event and reload it. When there are no categories, nothing happens and the
            // gallery keeps its old items.
            categoryList.clearSelection();
            categoryList.setSelectedValue(firstCategory, true);
        }
    }

    private void setCategory(C category) {
        // Replacing currentTask makes any worker still running discard its result when it
        // finishes.
        currentTask = new GetBrowsablesTask(category);
        currentTask.execute();
    }

    /**
     * The constructor runs on the caller's thread to show the overlay and clear the search text;
     * doInBackground runs on a worker thread, and done runs on the event thread.
     */
    private class GetBrowsablesTask extends SwingWorker<List<T>, Void> {

        private final C category;

        public GetBrowsablesTask(C category) {
            this.category = category;

            loadingLabel.setVisible(true);
            // clearing the search text must not trigger a new search
            searchField.inhibit = true;
            searchField.setText("");
            searchField.inhibit = false;
        }

        @Override
        protected List<T> doInBackground() throws Exception {
            return symbols.getBrowsables(category);
        }

        @Override
        protected void done() {
            // For example, if the user picks category A and then B, and A finishes later,
            // currentTask is B, so A returns here. The overlay then stays up until B finishes.
            if (currentTask != this) {
                return;
            }
            try {
                setBrowsables(get());
            } catch (Exception ex) {
                // get() wraps a failure from the library in an ExecutionException. The error is
                // shown, the gallery keeps its previous items, and the finally block still hides
                // the overlay.
                ErrorUtil.showError(ex);
            } finally {
                loadingLabel.setVisible(false);
            }
        }
    }

    /**
     * The gallery is updated before the selection changes, and the first item becomes selected, or
     * null when the list is empty. The list must not be null, because isEmpty is called on it.
     */
    protected void setBrowsables(List<T> browsables) {
        galleryModel.setBrowsables(browsables);
        if (browsables.isEmpty()) {
            selectionModel.setSelected(null);
        } else {
            selectionModel.setSelected(browsables.get(0));
        }
    }

    private class SearchField extends QuickFilterField {

        /**
         * While true, applyFilter ignores text changes; it is set around setText calls made by the
         * code itself.
         */
        boolean inhibit = false;

        public SearchField() {
            setHintText(BundleUtil.get().getString("words.search"));
        }

        @Override
        protected JidePopupMenu createContextMenu() {
            // The inherited context menu is offered only when smart search is on.
            return useSmartSearch ? super.createContextMenu() : null;
        }

        private class SearchTask extends SwingWorker<List<T>, Void> {

            private final String filterText;
            private final Filter<String> filter;

            public SearchTask(String filterText, Filter<String> filter) {
                this.filterText = filterText;
                this.filter = filter;

                loadingLabel.setVisible(true);
                // Text changes that arrive while a search runs start a newer search, and this
                // one's results are then discarded.
            }

            @Override
            protected List<T> doInBackground() throws Exception {
                // Smart search scans getAllBrowsables and keeps each item whose name the filter
                // does not filter out. This work runs on the worker thread.
                if (useSmartSearch) {
                    List<T> matching = new ArrayList<T>();
                    for (T s : symbols.getAllBrowsables()) {
                        if (!filter.isValueFiltered(s.getName())) {
                            matching.add(s);
                        }
                    }
                    return matching;
                } else {
                    return symbols.getSearchBrowsables(filterText);
                }
            }

            @Override
            protected void done() {
                // The same rule as in GetBrowsablesTask applies: only the newest task may update
                // the gallery.
                if (currentTask != this) {
                    return;
                }
                try {
                    setBrowsables(get());
                    inhibit = false;
                } catch (Exception ex) {
                    ErrorUtil.showError(ex);
                } finally {
                    loadingLabel.setVisible(false);
                    inhibit = false;
                }
            }
        }

        @Override
        public void applyFilter(String filterText) {
            if (inhibit) {
                return;
            }

            // Blank text (null, empty or whitespace) returns to category browsing; for example, "
            // " reloads the category, while "pump" starts a search. Because a search cleared the
            // category selection, the selected value is usually null here, so the first category
            // is shown.
            if (StringUtils.isBlank(filterText)) {
                C category = (C) categoryList.getSelectedValue();
                if (category == null) {
                    showFirstCategoryBrowsables();
                } else {
                    // setCategory clears the search text with inhibit set, so it does not call
                    // back into this method.
                    setCategory(category);
                }
            } else {
                // This fires the selection listener, but the selected value is then null, so no
                // category load starts to compete with the search.
                categoryList.clearSelection();
                loadingLabel.setVisible(true);
                currentTask = new SearchTask(filterText, getFilter());
                currentTask.execute();
            }
        }
    }

    /**
     * Draws group header rows as bold dark text on a light blue-gray background, or on the list's
     * selection background when selected, with a partial gray line border and inner padding.
     */
    private static class GroupCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            label.setBackground(isSelected ? list.getSelectionBackground() : new Color(221, 231, 238));
            label.setForeground(new Color(0, 21, 110));
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            label.setBorder(BorderFactory.createCompoundBorder(
                    new PartialLineBorder(Color.LIGHT_GRAY, 1, 2),
                    BorderFactory.createEmptyBorder(2, 6, 2, 2)));
            return label;
        }
    }
}
