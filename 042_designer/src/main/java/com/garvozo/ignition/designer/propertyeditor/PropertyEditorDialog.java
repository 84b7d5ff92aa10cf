/*
 * Runs the designer's project properties window, which shows one editor page for each registered
 * panel class in a list-based multi-page dialog. Panel classes are registered first, and lazyInit
 * builds instances of them by reflection. It nests the pages by dotted category and then
 * subscribes to project resource changes. Selecting a page calls initPanel, which works out
 * whether the panel's singleton resource is standalone, inherited or overridden, and loads it from
 * the project while the panel is clean. Apply does a dry commit of every changed panel before
 * writing any of them as a resource. The pages list, the type-to-panel resourceMap and
 * currentPanel are shared by the apply, selection, context-menu and resource-listener paths.
 */
package com.garvozo.ignition.designer.propertyeditor;

import static com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel.State.INHERITED;
import static com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel.State.STANDALONE;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveVectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.MultiLineTooltip;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.gui.AbstractListDialogPage;
import com.garvozo.ignition.designer.gui.AbstractListMultiPageDialogPane;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.LazyFrame;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel.State;
import com.garvozo.ignition.designer.propertyeditor.frameworkprops.DesignerGeneralPropsPanel;
import com.garvozo.ignition.designer.propertyeditor.frameworkprops.PermissionsPropsPanel;
import com.garvozo.ignition.designer.propertyeditor.frameworkprops.ProjectCategory;
import com.garvozo.ignition.designer.propertyeditor.frameworkprops.ProjectGlobalPropsPanel;
import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.PageList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Frame whose content is the DialogPane; as a PropertyChangeListener it receives the "changed"
 * events of whichever panel is current, so the matching list row can be redrawn.
 */
public class PropertyEditorDialog extends LazyFrame implements PropertyChangeListener {

    public static final String DOCKING_KEY = "ProjectProperties";
    /**
     * Icon for the revert action shown on overridden pages.
     */
    private static final InteractiveVectorIcon ROLLBACK_ICON = VectorIcons.getInteractive("rollback");

    /**
     * Registered panel classes in registration order; lazyInit reads this list once, so the page
     * list follows this order and later registrations are not instantiated by that pass.
     */
    private final List<Class<? extends AbstractPropertyEditorPanel>> pageClasses = new ArrayList<>();
    /**
     * Empty until lazyInit runs, so doApply and notifyClosed loop over nothing before the window
     * is first built.
     */
    private List<AbstractPropertyEditorPanel> pages = Collections.emptyList();
    /**
     * Built in lazyInit; Guava's HashMultimap lets several panels share one resource type and also
     * accepts a null type key, so panels without a resource type still get an entry.
     */
    private Multimap<ResourceType, AbstractPropertyEditorPanel> resourceMap;

    private final DialogPane dialog;
    final transient DesignerContext context;

    protected static Logger log = Logger.getLogger(PropertyEditorDialog.class);

    /**
     * The panel that currently has this dialog attached as its "changed" listener; initPanel swaps
     * it and notifyClosed resets it to null.
     */
    private AbstractPropertyEditorPanel currentPanel;

    /**
     * Only records the four built-in panel classes and creates the pane; no panel is instantiated
     * until lazyInit.
     */
    public PropertyEditorDialog(DesignerContext context) {
        super(BundleUtil.get().getString("Designer.Panels.ProjectProps.Title"));

        setIconImage(IconUtil.getRootIconScaled("nav/preferences.png", 16).getImage());
        setName("property-editor-dialog");

        this.context = context;

        // Registration order here becomes the order of the pages in the list.
        addPropertyEditor(ProjectCategory.class);
        addPropertyEditor(ProjectGlobalPropsPanel.class);
        addPropertyEditor(PermissionsPropsPanel.class);
        addPropertyEditor(DesignerGeneralPropsPanel.class);

        dialog = new DialogPane();
        setContentPane(dialog);
    }

    /**
     * The window closes only when every changed panel saved; on failure it stays open with the
     * edits still pending.
     */
    protected void doOk() {
        if (doApply()) {
            super.close();
        }
    }

    /**
     * Apply all changes to the project resource.
     *
     * @return True if there were no problems saving the data.
     */
    protected boolean doApply() {

        // First pass validates every changed panel with dryCommit, so one invalid panel stops the
        // apply before any resource is written; for example, with three changed panels where the
        // second fails, nothing is saved.
        for (var panel : pages) {
            if (panel.isChanged() && !panel.dryCommit()) {
                String panelTitle = BundleUtil.i18n(panel.getTitleKey());
                log.debug("Property editor panel: \"" + panelTitle + "\" failed dry commit.");
                return false;
            }
        }

        // Every resource built below is placed in this project's collection, named from getName.
        DesignableProject project = context.getProject();

        for (var panel : pages) {
            String panelTitle = BundleUtil.i18n(panel.getTitleKey());

            // Panels with no resource type or no type id are never written, and their changed flag
            // is left as it was.
            if (!panel.isChanged() || panel.getResourceType() == null || panel.getResourceType().typeId() == null) {
                log.debug("Skipping non-changed property editor panel: \"" + panelTitle + "\".");
                continue;
            }

            try {

                // commit yields the panel's model object, serialize turns it into bytes, and those
                // bytes become the data of a resource at the type's root path in the panel's
                // scope.
                Object obj = panel.commit();
                byte[] bytes = panel.serialize(context, obj);

                Resource resource = Resource.newBuilder()
                    .setResourceCollectionName(project.getName())
                    .setResourcePath(panel.getResourceType().rootPath())
                    .setApplicationScope(panel.getResourceScope())
                    .putData(bytes)
                    .build();

                project.createOrModify(resource);
                // The changed flag is cleared only after createOrModify returned without throwing.
                panel.setChanged(false);

                log.debug("Committed property editor panel: \"" + panelTitle + "\".");

                // resource changes can update inherited or groups-limited views of other resources, refresh all
                for (var otherPage : pages) {
                    // The panel just saved is excluded; any other panel whose upstream filter
                    // accepts the new resource is told, because it may show inherited or
                    // group-limited views of it.
                    if ((otherPage != panel) && otherPage.getUpstreamResourceFilter().apply(resource)) {
                        otherPage.notifyUpstreamResourceChanged();
                    }
                }
            }
            catch (Exception ex) {
                // The failed panel stays marked changed so its edits survive; panels committed
                // earlier in this loop stay saved, and the later ones are not attempted.
                panel.setChanged(true);
                ErrorUtil.showError("Error creating new project resource for \"" + panelTitle + "\"", ex);
                return false;
            }
        }

        return true;
    }

    /**
     * Closes without committing anything.
     */
    protected void doCancel() {
        super.close();
    }

    @Override
    public void lazyInit() {
        // sortedPages and pages receive the same panels in the same order; only sortedPages is
        // used to build the PageList.
        List<AbstractPropertyEditorPanel> sortedPages = new ArrayList<>(pageClasses.size());
        pages = new ArrayList<>(pageClasses.size());
        resourceMap = HashMultimap.create();

        for (Class<? extends AbstractPropertyEditorPanel> clazz : pageClasses) {

            AbstractPropertyEditorPanel page;

            try {

                try {
                    // Prefers a constructor taking DesignerContext and falls back to a no-argument
                    // one; any other failure, including having neither, is logged and the class is
                    // skipped, so there can be fewer pages than registered classes.
                    Constructor<? extends AbstractPropertyEditorPanel> ctor = clazz.getConstructor(DesignerContext.class);
                    page = ctor.newInstance(context);
                } catch (NoSuchMethodException ex) {
                    //Handle zero-arg constructors
                    page = clazz.getConstructor().newInstance();
                }

            } catch (Exception ex) {
                log.error("Error creating dialog editor page.", ex);
                continue;
            }

            // State is set before the page wrappers are built, so their icons and actions start
            // from the right state.
            updateState(page);

            pages.add(page);

            // Used later by the revert and override actions and by PropertyUpdateListener to find
            // every panel of a changed type.
            resourceMap.put(page.getResourceType(), page);

            sortedPages.add(page);
        }

        PageList pageList = new PageList();
        for (AbstractPropertyEditorPanel page : sortedPages) {
            // Both actions are created up front; createAction returns a non-null action for each
            // of these two states.
            PropertyEditorPage pep = new PropertyEditorPage(page,
                createAction(page, State.OVERRIDDEN),
                createAction(page, State.INHERITED)
            );
            pageList.append(pep);
        }

        // Links each page to the page whose category equals its category minus the last dotted
        // segment; for example, "a.b.c" looks for "a.b", and a category with no dot has no parent.
        for (int i = 0; i < pageList.getPageCount(); i++) {
            PropertyEditorPage page = (PropertyEditorPage) pageList.getPage(i);
            String parentCategory = getParentCategory(page.getCategory());
            if (parentCategory != null) {
                for (int c = 0; c < pageList.getPageCount(); c++) {
                    PropertyEditorPage p = (PropertyEditorPage) pageList.getPage(c);
                    if (parentCategory.equals(p.getCategory())) {
                        page.setParentPage(p);
                    }
                }
            }
        }

        // Update each page's banner.
        for (int i = 0; i < pageList.getPageCount(); i++) {
            // Runs only after every parent link above is in place.
            PropertyEditorPage page = (PropertyEditorPage) pageList.getPage(i);
            page.updateBanner();
        }

        // The page list has to be in place before initComponents builds the pane from it.
        dialog.setPageList(pageList);
        dialog.initComponents();
        dialog.getOkButton().setDefaultCapable(true);
        // Makes OK the default button, so Enter in the window triggers it.
        getRootPane().setDefaultButton(dialog.getOkButton());

        // register for resource updates
        // must happen AFTER we've populated resourceMap!
        context.getProject().addResourceListener(new PropertyUpdateListener());
    }

    @Override
    protected Component getCenteringParent() {
        // The window is centred over the designer's main frame.
        return context.getFrame();
    }

    @Override
    protected void notifyOpened() {
        // When the window opens, the selected page's panel is attached and loaded; after
        // notifyClosed has reset currentPanel to null, this re-attaches the listener.
        AbstractDialogPage page = dialog.getCurrentPage();
        if (page != null) {
            initPanel(((PropertyEditorPage) page).getPropertyEditorPanel());
        }
    }

    /**
     * With only one project in the inheritance structure the state is STANDALONE. Otherwise a
     * panel whose singleton resource sits at a path local to this project is OVERRIDDEN, or
     * STANDALONE on Edge. Anything else is INHERITED, including a null type or no resource; for
     * example, a structure of two projects with the resource found only in the parent gives
     * INHERITED.
     */
    private void updateState(AbstractPropertyEditorPanel panel) {
        DesignableProject project = context.getProject();
        assert (project != null);

        AbstractPropertyEditorPanel.State state;
        // has parents?
        if (project.getInheritanceStructure().size() > 1) {
            // Each step can come up empty (no type, no resource), and orElse(false) sends those
            // cases to INHERITED.
            if (Optional.ofNullable(panel.getResourceType())
                .flatMap(project::getSingletonResource)
                .map(Resource::getResourcePath)
                .map(project::isLocal)
                .orElse(false)
            ) {
                if (PlatformEdition.isEdge()) {
                    state = STANDALONE;  // not actually inherited, there is only one set of properties!
                } else {
                    state = AbstractPropertyEditorPanel.State.OVERRIDDEN;
                }
            } else {
                state = AbstractPropertyEditorPanel.State.INHERITED;
            }
        } else {
            state = AbstractPropertyEditorPanel.State.STANDALONE;
        }
        panel.setState(state);
    }

    /**
     * Returns a revert action for OVERRIDDEN, an override action for INHERITED, and null for every
     * other state, which leaves the context menu empty.
     */
    private @Nullable Action createAction(AbstractPropertyEditorPanel panel, State state) {
        return switch (state) {
            case OVERRIDDEN -> BaseAction.create(
                "Actions.RevertPropertySingleton",
                ROLLBACK_ICON,
                () -> {
                    // confirm
                    Boolean confirm = ErrorUtil.showConfirm(
                        this,
                        BundleUtil.i18n("Actions.RevertPropertySingleton.Confirm"),
                        BundleUtil.i18n("words.confirm"),
                        new Object[]{
                            BundleUtil.i18n("words.discard"),
                            BundleUtil.i18n("words.cancel")},
                        true
                    );
                    // Boolean.TRUE.equals also covers a null result, as when the confirmation is
                    // dismissed without a choice.
                    if (Boolean.TRUE.equals(confirm)) {
                        panel.revert(context);
                        // Clears the changed flag on every panel sharing this resource type, since
                        // they all edit the same reverted resource; initPanel then recomputes the
                        // state, and when the panel is already current it only recomputes the
                        // state.
                        resourceMap.get(panel.getResourceType()).forEach(p -> p.setChanged(false));
                        initPanel(panel);
                    }
                }
            );
            case INHERITED -> BaseAction.create(
                "Actions.OverridePropertySingleton",
                State.OVERRIDDEN.getIcon(),
                () -> {
                    // After override, each panel of the same type is passed through initPanel so
                    // its state is recomputed.
                    panel.override(context);
                    resourceMap.get(panel.getResourceType()).forEach(this::initPanel);
                }
            );

            default -> null;
        };
    }

    /**
     * Examples: "a.b.c" gives "a.b", "general" gives null, which lazyInit treats as a top-level
     * page.
     */
    private static String getParentCategory(String category) {
        if (category.indexOf('.') != -1) {
            return category.substring(0, category.lastIndexOf('.'));
        } else {
            return null;
        }
    }

    /**
     * Takes effect only if called before lazyInit, which reads the registered classes once.
     */
    public void addPropertyEditor(Class<? extends AbstractPropertyEditorPanel> pageClass) {
        pageClasses.add(pageClass);
    }

    @Override
    protected void notifyClosed() {
        // Clearing every changed flag means the next time a panel is shown initPanel reloads it
        // from the project instead of keeping unsaved edits.
        for (AbstractPropertyEditorPanel panel : pages) {
            panel.setChanged(false);
        }

        // Detaches the listener from the current panel and calls its notifyClosed.
        initPanel(null);
    }


    private void initPanel(AbstractPropertyEditorPanel panel) {
        // Re-selecting the current panel only refreshes its state; returning here also keeps a
        // second "changed" listener from being added.
        if (currentPanel == panel) {
            updateState(panel);
            return;
        }

        // The previous panel stops reporting to this dialog and is told it was closed before the
        // new one is attached.
        if (currentPanel != null) {
            currentPanel.removePropertyChangeListener("changed", this);
            currentPanel.notifyClosed();
        }

        if (panel != null) {
            updateState(panel);

            panel.addPropertyChangeListener("changed", this);

            if ((panel.getResourceType() != null) &&
                // should have a storage ID, but may be empty to override this function
                (panel.getResourceType().typeId() != null) &&
                // as this was just newly constructed, we only need load from the model
                !panel.isChanged()) {

                // Each step can end empty: no resource, no data, or zero-length data all give
                // null, and a deserialize exception shows an error and also gives null, so
                // initProps then receives null.
                Object obj = context.getProject()
                    .getSingletonResource(panel.getResourceType())
                    .flatMap(Resource::getData)
                    .filter(ImmutableBytes::hasBytes)
                    .map(data -> {
                        try {
                            return panel.deserialize(context, data.getBytes());
                        } catch (Exception ex) {
                            ErrorUtil.showError("Error deserializing property resource.", ex);
                            return null;
                        }
                    })
                    .orElse(null);

                panel.initProps(obj);
                // Marks the freshly loaded panel clean so it counts as unchanged for apply.
                panel.setChanged(false);
            }
        }
        currentPanel = panel;
        // Restores OK as the default button after the panel switch.
        getRootPane().setDefaultButton(dialog.getOkButton());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (dialog != null) {
            // Only the current panel is registered for "changed", so the source is that panel; its
            // enclosing PropertyEditorPage is found by walking the Swing hierarchy.
            AbstractPropertyEditorPanel panel = (AbstractPropertyEditorPanel) evt.getSource();
            PropertyEditorPage page = (PropertyEditorPage) SwingUtilities.getAncestorOfClass(PropertyEditorPage.class, panel);
            DefaultListModel<AbstractListDialogPage> m = dialog.getModel();
            if (m != null) {
                int index = findPageIndex(m, page);
                if (index >= 0) {
                    // Setting the same page at the same index fires a list change, so the row is
                    // rendered again with its updated changed marker.
                    m.set(index, page); //update page in list to reflect change to its panel (saved/"dirty")
                }
            } else {
                log.warn("Unknown tree model: " + m);
            }
        }
    }

    /**
     * Matches by identity, and returns -1 when the page is not in the model.
     */
    private static int findPageIndex(DefaultListModel<AbstractListDialogPage> listModel, PropertyEditorPage page) {
        for (int i = 0; i < listModel.getSize(); i++) {
            PropertyEditorPage current = (PropertyEditorPage) listModel.get(i);
            if (current == page) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bridges the list-based multi-page pane to this dialog: page selection, apply and close are
     * forwarded to the outer methods.
     */
    private class DialogPane extends AbstractListMultiPageDialogPane {

        DialogPane() {
            setPreferredSize(new Dimension(750, 550));
        }

        @Override
        protected void setCurrentPage(AbstractDialogPage currentPage, Object source) {
            // The pane switches first, then the new page's panel is attached and loaded.
            super.setCurrentPage(currentPage, source);
            if (currentPage != null) {
                AbstractPropertyEditorPanel panel = ((PropertyEditorPage) currentPage).getPropertyEditorPanel();
                initPanel(panel);
            }
        }

        @Override
        protected boolean doApply() {
            return PropertyEditorDialog.this.doApply();
        }

        @Override
        protected void doClose() {
            PropertyEditorDialog.this.doCancel();
        }

        @Override
        protected ListCellRenderer createListCellRenderer() {
            // Wraps the default renderer: group pages keep its plain label, other pages are
            // wrapped in a PageItem with a state icon, and values that are not pages use
            // DefaultListCellRenderer.
            final ListCellRenderer existing = super.createListCellRenderer();
            return new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(
                    JList<?> list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus
                ) {
                    if (value instanceof PropertyEditorPage page) {
                        JLabel label = (JLabel) existing.getListCellRendererComponent(
                            list,
                            value,
                            index,
                            isSelected,
                            cellHasFocus
                        );
                        if (page.isGroup()) {
                            return label;
                        }
                        return new PageItem(label, page, isSelected);
                    } else {
                        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    }
                }
            };
        }

        @Override
        protected JList createList(DefaultListModel defaultListModel) {
            final JList list = super.createList(defaultListModel);
            JPopupMenu menu = new JPopupMenu() {
                @Override
                public void show(Component invoker, int x, int y) {
                    // A right-click on a row selects that row first; off any row (-1) the previous
                    // selection is kept.
                    int row = list.locationToIndex(new Point(x, y));
                    if (row != -1) {
                        list.setSelectedIndex(row);
                    }

                    // The menu is rebuilt on every show, because the available action depends on
                    // the selected page's current state.
                    removeAll();
                    JMenuItem menuItem = getMenuItem((PropertyEditorPage) list.getSelectedValue());
                    if (menuItem != null) {
                        add(menuItem);
                    }

                    super.show(invoker, x, y);
                }
            };
            list.setComponentPopupMenu(menu);

            return list;
        }

        /**
         * A STANDALONE panel gets no action, so null is returned and the menu has no item.
         */
        private @Nullable JMenuItem getMenuItem(PropertyEditorPage page) {
            AbstractPropertyEditorPanel panel = page.getPropertyEditorPanel();
            return Optional
                .ofNullable(createAction(panel, panel.getState()))
                .map(JMenuItem::new)
                .orElse(null);
        }

    }

    /**
     * List row made of the page label plus an icon for its inheritance state, with a tooltip
     * listing where the resource is defined.
     */
    private class PageItem extends JPanel {
        private final PropertyEditorPage page;

        private PageItem(JLabel label, PropertyEditorPage page, boolean selected) {
            // Zero insets, so the row fills the cell like the plain label would.
            super(new MigLayout("ins 0"));
            this.page = page;

            setName(page.getCategory());
            setBackground(label.getBackground());

            // The label takes the spare width, pushing the state icon to the trailing edge.
            add(label, "grow 10, push");

            AbstractPropertyEditorPanel panel = page.getPropertyEditorPanel();
            InteractiveVectorIcon icon = panel.getState().getIcon();
            // Inherited, unselected rows are shown in a muted colour.
            if ((panel.getState() == INHERITED) && !selected) {
                label.setForeground(IgnitionLookAndFeel.Colors.Base800);
            }
            JLabel iconLabel;
            // Selected rows use the icon's selected variant, inherited rows its disabled variant,
            // and others the normal icon; a state without an icon gets an empty label.
            if (icon != null) {
                if (selected) {
                    iconLabel = new JLabel(icon.getSelected());
                } else if (panel.getState() == INHERITED) {
                    iconLabel = new JLabel(icon.getDisabled());
                } else {
                    iconLabel = new JLabel(icon);
                }
            } else {
                iconLabel = new JLabel();
            }

            add(iconLabel);

            setToolTipText(getTooltip());

        }

        @Override
        public JToolTip createToolTip() {
            // Uses the multi-line tooltip component for the HTML lines built by getTooltip.
            return new MultiLineTooltip(this);
        }

        private String getTooltip() {
            DesignableProject project = context.getProject();
            assert (project != null);

            // Example: a chain of "<b>Base</b> <i>(definition)</i>" and "<b>Mid</b>
            // <i>(inherited)</i>" gives "<html>Inherited from: <br><b>Base</b> <i>(definition)</i>
            // > <br><b>Mid</b> <i>(inherited)</i>".
            List<String> chain = getInheritanceChain(page.getPropertyEditorPanel().getResourceType());
            if (chain.isEmpty()) {
                return "Defined locally";
            }

            return chain
                .stream()
                .collect(Collectors.joining(" > <br>", "<html>Inherited from: <br>", ""));

        }

        /**
         * Walks the structure from its last entry to its first, adding entries from the defining
         * project onward; the defining one is tagged "(definition)" and the rest "(inherited)".
         * For [Child, Mid, Base] with Base defining, it builds Base, Mid, Child, then drops Child.
         * If Child defines it, the result is empty.
         */
        private @NonNull List<String> getInheritanceChain(ResourceType type) {
            DesignableProject project = context.getProject();
            assert (project != null);

            String definingProject = project.getSingletonResource(type)
                .map(Resource::getResourcePath)
                .map(project::getDefiningProject)
                .orElse(null);

            List<NamedManifest> structure = project.getInheritanceStructure();
            // With no resource found, a lone project gives an empty chain; otherwise the last
            // entry in the structure is taken as the defining project.
            if (definingProject == null) {
                if (structure.size() == 1) {
                    return List.of();
                } else {
                    definingProject = structure.get(structure.size() - 1).name();
                }
            }

            List<String> ret = new ArrayList<>();

            boolean match = false;
            String suffix = " <i>(inherited)</i>";
            for (int i = structure.size() - 1; i >= 0; i--) {
                NamedManifest namedManifest = structure.get(i);
                String parentName = namedManifest.name();
                if (!match && parentName.equals(definingProject)) {
                    match = true;
                    suffix = " <i>(definition)</i>";
                }
                if (match) {
                    ret.add("<b>" + parentName + "</b>" + suffix);
                    // Only the first matched entry gets "(definition)"; the suffix is reset so
                    // every later entry reads "(inherited)".
                    suffix = " <i>(inherited)</i>";
                }
            }
            ret.remove(ret.size() - 1); // remove the current project from the top of the inheritance list.
            return ret;
        }
    }

    /**
     * Keeps the panels' inheritance states in step with project resource events of the types they
     * edit.
     */
    private class PropertyUpdateListener implements ResourceListener {

        /*------------------------------------------------------------------------*
         * Event Handling                                                         *
         *------------------------------------------------------------------------*/

        @Override
        public void resourcesCreated(
            String projectName,
            List<ChangeOperation.CreateResourceOperation> resources
        ) {
            // Create, modify and delete events all go through onChange.
            onChange(resources);
        }

        @Override
        public void resourcesModified(
            String projectName,
            List<ChangeOperation.ModifyResourceOperation> resources
        ) {
            onChange(resources);
        }

        @Override
        public void resourcesDeleted(
            String projectName,
            List<ChangeOperation.DeleteResourceOperation> signatures
        ) {
            onChange(signatures);
        }

        protected void onChange(List<? extends ChangeOperation.ResourceChangeOperation> resources) {

            // Any create, modify or delete of a watched type refreshes the state of every panel of
            // that type; each panel reloads from the project when it is next shown. A panel with
            // unsaved edits keeps them, because initPanel only reloads clean panels.
            for (ChangeOperation.ResourceChangeOperation operation : resources) {
                // assume that everything changed
                final Collection<AbstractPropertyEditorPanel> panels =
                    resourceMap.get(operation.getResourceId().getResourceType());

                // Guava's multimap get gives an empty collection for a type with no panels, so
                // such operations do nothing.
                for (var panel : panels) {
                    updateState(panel);
                }
            }
        }

        /**
         * Built from resourceMap's keys, so only types that some panel registered are watched;
         * this is why lazyInit fills the map before adding the listener.
         */
        @Override
        public @NonNull ResourceFilter getResourceFilter() {
            // watch every resource type that any registered panel supports.
            return ResourceFilter.newBuilder().addResourceTypes(resourceMap.keySet()).build();
        }
    }
}
