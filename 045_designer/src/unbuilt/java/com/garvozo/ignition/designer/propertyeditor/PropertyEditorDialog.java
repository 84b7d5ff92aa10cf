/*
 * Implements the project-properties window, a lazily built frame that lists one page per
 * registered property editor panel. The constructor only records panel classes. lazyInit
 * instantiates them, works out each panel's inheritance state, wraps each in a PropertyEditorPage
 * and links pages into a category tree. It also subscribes to project resource changes. Only one
 * panel is "current" at a time: initPanel loads it from its singleton project resource unless it
 * holds unsaved edits, and listens to its "changed" property so its list entry repaints. Apply
 * first dry-commits every changed panel, then writes each changed panel back as a project
 * resource. resourceMap groups the panels that share a resource type.
 */
package com.garvozo.ignition.designer.propertyeditor;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveVectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.MultiLineTooltip;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.NamedManifest;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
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
import com.garvozo.ignition.gateway.project.ResourceFilter;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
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

/**
 * The main property editor window displays a category of property editors
 */
public class PropertyEditorDialog extends LazyFrame implements PropertyChangeListener {

    public static final String DOCKING_KEY = "ProjectProperties";

    private static final InteractiveVectorIcon ROLLBACK_ICON = VectorIcons.getInteractive("rollback");

    /**
     * Registration order here becomes the order of pages in the list. Classes added after lazyInit
     * has run are not shown.
     */
    private final List<Class<? extends AbstractPropertyEditorPanel>> pageClasses = new ArrayList<>();
    /**
     * Stays empty until lazyInit, so apply or close before then iterates nothing.
     */
    private       List<AbstractPropertyEditorPanel>                  pages       = Collections.emptyList();

    /**
     * Several panels may map to one resource type. Revert, override and resource-change events act
     * on every panel under that type. The map is null before lazyInit.
     */
    private Multimap<ResourceType, AbstractPropertyEditorPanel> resourceMap;

    private final DialogPane                 dialog;
    final         transient DesignerContext  context;
    protected     static    Logger           log = Logger.getLogger(PropertyEditorDialog.class);
    /**
     * The only panel whose "changed" events this frame receives; null once the window is closed.
     */
    private       AbstractPropertyEditorPanel currentPanel;

    public PropertyEditorDialog(DesignerContext context) {

        super(BundleUtil.get().getString("Designer.Panels.ProjectProps.Title"));

        setIconImage(IconUtil.getRootIconScaled("nav/preferences.png", 16).getImage());
        setName("property-editor-dialog");

        this.context = context;

        // Property Pages
        addPropertyEditor(ProjectCategory.class);
        addPropertyEditor(ProjectGlobalPropsPanel.class);
        addPropertyEditor(PermissionsPropsPanel.class);
        addPropertyEditor(DesignerGeneralPropsPanel.class);

        dialog = new DialogPane();
        setContentPane(dialog);
    }

    /**
     * Don't close until after successful apply.
     */
    protected void doOk() {
        // A failed apply leaves the window open with its edits.
        if (doApply())
            super.close();
    }

    protected boolean doApply() {

        // If any of the panels fail to dry-commit, we simply stop the apply process.

        for (AbstractPropertyEditorPanel panel : pages) {
            // Every changed panel is checked before anything is written, so one failing dry commit
            // means no resource is saved.
            if (panel.isChanged() && !panel.dryCommit()) {
                String panelTitle = BundleUtil.i18n(panel.getTitleKey());
                log.debug("Property editor panel: \"" + panelTitle + "\" failed dry commit.");
                return false;
            }
        }

        DesignableProject project = context.getProject();

        for (AbstractPropertyEditorPanel panel : pages) {

            String panelTitle = BundleUtil.i18n(panel.getTitleKey());

            // Only changed panels bound to a resource type with a type id are written. A changed
            // panel without one falls into the skip branch below and keeps its flag.
            if (panel.isChanged() && panel.getResourceType() != null && panel.getResourceType().getTypeId() != null) {
                try {
                    Object obj   = panel.commit();
                    byte[] bytes = panel.serialize(context, obj);

                    // The panel's committed value becomes the whole data of the singleton resource
                    // at the type's root path, in the panel's scope.
                    ProjectResource resource =
                            ProjectResource.newBuilder()
                                    .setProjectName(project.getName())
                                    .setResourcePath(panel.getResourceType().rootPath())
                                    .setApplicationScope(panel.getResourceScope())
                                    .putData(bytes)
                                    .build();

                    project.createOrModify(resource);
                    // Clearing the flag lets initPanel reload this panel from the project the next
                    // time it is shown.
                    panel.setChanged(false);
                    log.debug("Committed property editor panel: \"" + panelTitle + "\".");

                } catch (Exception ex) {
                    // The panel stays marked as changed and later panels are not committed. Panels
                    // already written in this loop stay written.
                    panel.setChanged(true);
                    ErrorUtil.showError("Error creating new project resource for \"" + panelTitle + "\"", ex);
                    return false;
                }
            }
            else {
                log.debug("Skipping non-changed property editor panel: \"" + panelTitle + "\".");
            }
        }

        return true;
    }

    protected void doCancel() {
        super.close();
    }

    @Override
    public void lazyInit() {

        // Holds the same instances as pages, in registration order; it feeds the page list.
        List<AbstractPropertyEditorPanel> sortedPages = new ArrayList<>(pageClasses.size());
        pages = new ArrayList<>(pageClasses.size());
        resourceMap = HashMultimap.create();

        for (Class<? extends AbstractPropertyEditorPanel> clazz : pageClasses) {
            AbstractPropertyEditorPanel page;

            try {
                try {
                    Constructor<? extends AbstractPropertyEditorPanel> ctor =
                            clazz.getConstructor(DesignerContext.class);
                    // A constructor taking the DesignerContext is preferred. A class without one
                    // falls back to its no-argument constructor.
                    page = ctor.newInstance(context);
                } catch (NoSuchMethodException ex) {
                    page = clazz.getConstructor().newInstance();
                }
            } catch (Exception ex) {
                // A class that cannot be built is logged and skipped, so there can be fewer pages
                // than registered classes.
                log.error("Error creating dialog editor page.", ex);
                continue;
            }

            // State is set before the page is wrapped, because PropertyEditorPage reads it to
            // decide what to show.
            updateState(page);
            pages.add(page);
            resourceMap.put(page.getResourceType(), page);
            sortedPages.add(page);
        }

        PageList pageList = new PageList();

        for (AbstractPropertyEditorPanel page : sortedPages) {

            // The OVERRIDDEN action is the revert action and the INHERITED action is the override
            // action, matching the page's (revert, override) parameters.
            pageList.append(new PropertyEditorPage(page,
                    createAction(page, State.OVERRIDDEN),
                    createAction(page, State.INHERITED)));
        }

        // Link each page to the page of its parent category
        for (int i = 0; i < pageList.getPageCount(); i++) {
            PropertyEditorPage page           = (PropertyEditorPage) pageList.getPage(i);
            // For example, category "project.general" looks for the page whose category is
            // "project"; a category without a dot gets no parent.
            String             parentCategory = getParentCategory(page.getCategory());

            if (parentCategory != null) {
                // Every page is compared against every other, so linking takes quadratic time in
                // the page count.
                for (int c = 0; c < pageList.getPageCount(); c++) {
                    PropertyEditorPage p = (PropertyEditorPage) pageList.getPage(c);

                    if (parentCategory.equals(p.getCategory())) {
                        page.setParentPage(p);
                    }
                }
            }
        }

        // Update banners after the parent pages are set
        for (int i = 0; i < pageList.getPageCount(); i++) {
            PropertyEditorPage page = (PropertyEditorPage) pageList.getPage(i);
            page.updateBanner();
        }

        dialog.setPageList(pageList);
        dialog.initComponents();
        // Making OK the root pane's default button lets Enter run OK.
        dialog.getOkButton().setDefaultCapable(true);
        getRootPane().setDefaultButton(dialog.getOkButton());

        // From here on, project resource changes refresh the state of the panels bound to the
        // changed types.
        context.getProject().addProjectResourceListener(new PropertyUpdateListener());
    }

    @Override
    protected Component getCenteringParent() {
        return context.getFrame();
    }

    @Override
    protected void notifyOpened() {
        AbstractDialogPage page = dialog.getCurrentPage();
        if (page != null) {
            initPanel(((PropertyEditorPage) page).getPropertyEditorPanel());
        }
    }

    /**
     * For example, an inheritance structure of size 1 gives STANDALONE. With size greater than 1,
     * a singleton resource that exists and is local gives OVERRIDDEN, or STANDALONE on the Edge
     * edition. A null type, a missing resource or a non-local resource gives INHERITED.
     */
    private void updateState(AbstractPropertyEditorPanel panel) {

        DesignableProject project = context.getProject();
        assert project != null;

        State state;

        if (project.getProjectInheritanceStructure().size() > 1) {
            // Each missing step leaves the Optional empty, and orElse(false) then treats it as not
            // local.
            if ((boolean) Optional.ofNullable(panel.getResourceType())
                    .flatMap(project::getSingletonResource)
                    .map(ProjectResource::getResourcePath)
                    .map(project::isLocal)
                    .orElse(false)) {

                if (PlatformEdition.isEdge()) {
                    state = State.STANDALONE;

                }
                else {
                    state = State.OVERRIDDEN;
                }
            }
            else {
                state = State.INHERITED;
            }
        }
        else {
            state = State.STANDALONE;
        }

        panel.setState(state);
    }

    @Nullable
    private Action createAction(AbstractPropertyEditorPanel panel, State state) {
        switch (state) {
            case OVERRIDDEN:
                return BaseAction.create(
                        "Actions.RevertPropertySingleton",
                        ROLLBACK_ICON,
                        () -> {
                            Boolean confirm = ErrorUtil.showConfirm(
                                    this,
                                    BundleUtil.i18n("Actions.RevertPropertySingleton.Confirm"),
                                    BundleUtil.i18n("words.confirm"),
                                    new Object[] {
                                            BundleUtil.i18n("words.discard"),
                                            BundleUtil.i18n("words.cancel")
                                    },
                                    true);

                            // Boolean.TRUE.equals treats a null answer from the dialog the same as
                            // cancel.
                            if (Boolean.TRUE.equals(confirm)) {

                                panel.revert(context);

                                // Revert discards unsaved edits on every panel that shares this
                                // resource type, so initPanel will reload them.
                                resourceMap.get(panel.getResourceType())
                                        .forEach(p -> p.setChanged(false));

                                // The shown page is closed first, so that initPanel reloads it.
                                if (currentPanel == panel) {
                                    // initPanel on the panel that is already current only
                                    // refreshes its state, so the panel is first closed to force a
                                    // reload from the project.
                                    initPanel(null);
                                }
                                initPanel(panel);

                            }
                        });
            // The OVERRIDDEN case returns, so control never falls through into this case.
            case INHERITED:
                return BaseAction.create(
                        "Actions.OverridePropertySingleton",
                        State.OVERRIDDEN.getIcon(),
                        () -> {
                            panel.override(context);
                            // Each panel of the type is passed through initPanel in turn to
                            // refresh its state and data. The last one iterated ends up as the
                            // current panel.
                            resourceMap.get(panel.getResourceType()).forEach(this::initPanel);
                        });
            default:
                return null;
        }
    }

    /**
     * The category loses its last dotted segment, so "a.b.c" gives "a.b" and "a" gives null.
     */
    private static String getParentCategory(String category) {
        if (category.indexOf('.') != -1) {
            return category.substring(0, category.lastIndexOf('.'));
        }
        return null;
    }

    public void addPropertyEditor(Class<? extends AbstractPropertyEditorPanel> pageClass) {
        pageClasses.add(pageClass);
    }

    @Override
    protected void notifyClosed() {
        // Ensure that changed property pages don't persist after the dialog is dismissed
        for (AbstractPropertyEditorPanel page : pages) {
            // Clearing the flags means each panel reloads from the project on the next open, so
            // edits that were not applied are dropped.
            page.setChanged(false);
        }
        // Detaches the "changed" listener from the current panel and tells it that it was closed.
        initPanel(null);
    }

    /**
     * Switching panels detaches the listener from the old panel and attaches it to the new one.
     * The new panel's data is loaded only if it has a typed resource and no unsaved edits. Passing
     * null just closes the current panel. Passing the current panel again only refreshes its
     * state.
     */
    private void initPanel(AbstractPropertyEditorPanel panel) {

        if (currentPanel == panel) {
            updateState(panel);
            return;
        }

        if (currentPanel != null) {
            currentPanel.removePropertyChangeListener("changed", this);
            currentPanel.notifyClosed();
        }

        if (panel != null) {
            updateState(panel);
            panel.addPropertyChangeListener("changed", this);

            if ((panel.getResourceType() != null) && (panel.getResourceType().getTypeId() != null) && (!panel
                    .isChanged())) {

                // Both a missing resource and a deserialize failure end as null, since a mapping
                // function that returns null leaves the Optional empty. The panel then starts from
                // initProps(null).
                Object obj =
                        context.getProject().getSingletonResource(panel.getResourceType())
                                .map(ProjectResource::getData)
                                .map(data -> {

                                    try {
                                        return panel.deserialize(context, data);
                                    } catch (Exception ex) {
                                        ErrorUtil.showError("Error deserializing property resource.", ex);
                                        return null;
                                    }

                                })
                                .orElse(null);

                panel.initProps(obj);
                // Values just loaded from the project count as unedited.
                panel.setChanged(false);
            }
        }

        currentPanel = panel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (dialog == null)
            return;

        AbstractPropertyEditorPanel panel = (AbstractPropertyEditorPanel) evt.getSource();
        PropertyEditorPage     page  =
                (PropertyEditorPage) SwingUtilities.getAncestorOfClass(PropertyEditorPage.class, panel);
        DefaultListModel<AbstractListDialogPage> m = dialog.getModel();

        if (m != null) {
            int index = findPageIndex(m, page);
            // A panel outside any page in the list gives -1 and nothing is redrawn.
            if (index >= 0) {
                m.set(index, page);
            }
        }
        else {
            log.warn("Unknown tree model: " + m);
        }
    }

    /**
     * Pages are matched by identity; the result is -1 when absent.
     */
    private static int findPageIndex(final DefaultListModel<AbstractListDialogPage> listModel,
                                     final PropertyEditorPage page) {

        for (int i = 0; i < listModel.getSize(); i++) {
            PropertyEditorPage current = (PropertyEditorPage) listModel.get(i);
            if (current == page) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Connects the JIDE list-style pane to the outer frame: selecting a page makes its panel
     * current, Apply runs the outer doApply, and Close closes the frame.
     */
    private class DialogPane extends AbstractListMultiPageDialogPane {

        DialogPane() {
            setPreferredSize(new Dimension(750, 550));
        }

        @Override
        protected void setCurrentPage(AbstractDialogPage currentPage, Object source) {
            super.setCurrentPage(currentPage, source);
            if (currentPage != null) {
                AbstractPropertyEditorPanel panel = ((PropertyEditorPage) currentPage).getPropertyEditorPanel();
                PropertyEditorDialog.this.initPanel(panel);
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
        @SuppressWarnings("unchecked")
        protected ListCellRenderer createListCellRenderer() {
            ListCellRenderer existing = super.createListCellRenderer();
            return new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus) {
                    if (value instanceof PropertyEditorPage) {
                        PropertyEditorPage page  = (PropertyEditorPage) value;
                        JLabel             label = (JLabel) existing.getListCellRendererComponent(list, value,
                                index,
                                isSelected, cellHasFocus);

                        if (page.isGroup()) {
                            return label;
                        }
                        else {
                            return new PageItem(label, page, isSelected);
                        }
                    }
                    else {
                        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    }
                }
            };
        }

        @Override
        protected JList createList(DefaultListModel defaultListModel) {
            JList list = super.createList(defaultListModel);

            //noinspection serial
            JPopupMenu menu = new JPopupMenu() {
                @Override
                public void show(Component invoker, int x, int y) {
                    int row = list.locationToIndex(new Point(x, y));
                    if (row != -1)
                        list.setSelectedIndex(row);

                    removeAll();
                    JMenuItem menuItem = DialogPane.this.getMenuItem((PropertyEditorPage) list.getSelectedValue());
                    if (menuItem != null)
                        add(menuItem);

                    super.show(invoker, x, y);
                }
            };
            list.setComponentPopupMenu(menu);

            return list;
        }

        @Nullable
        private JMenuItem getMenuItem(PropertyEditorPage page) {
            AbstractPropertyEditorPanel panel = page.getPropertyEditorPanel();
            // A fresh action is built each time from the panel's current state.
            return Optional.ofNullable(createAction(panel, panel.getState()))
                    .map(JMenuItem::new)
                    .orElse(null);
        }
    }

    /**
     * A list row made of the page label and an icon for the panel's state. Unselected inherited
     * pages get grey text and the disabled icon variant, and selected rows use the selected
     * variant. The tooltip lists where the resource is inherited from.
     */
    private class PageItem extends JPanel {

        private final PropertyEditorPage page;

        private PageItem(JLabel label, PropertyEditorPage page, boolean selected) {
            super(new MigLayout("ins 0"));

            this.page = page;

            setBackground(label.getBackground());

            add(label, "grow 10, push");

            AbstractPropertyEditorPanel panel = page.getPropertyEditorPanel();

            InteractiveVectorIcon icon = panel.getState().getIcon();

            if ((panel.getState() == State.INHERITED) && !selected) {
                label.setForeground(IgnitionLookAndFeel.Colors.Base800);
            }

            JLabel iconLabel;

            if (icon != null) {
                if (selected) {
                    iconLabel = new JLabel(icon.getSelected());
                }
                else if (panel.getState() == State.INHERITED) {
                    iconLabel = new JLabel(icon.getDisabled());
                }
                else {
                    iconLabel = new JLabel(icon);
                }
            }
            else {
                iconLabel = new JLabel();
            }

            add(iconLabel);

            setToolTipText(getTooltip());
        }

        @Override
        public JToolTip createToolTip() {
            return new MultiLineTooltip(this);
        }

        private String getTooltip() {
            DesignableProject project = context.getProject();
            assert project != null;

            List<String> chain = getInheritanceChain(page.getPropertyEditorPanel().getResourceType());

            // An empty chain means no other project in the inheritance structure supplies this
            // resource.
            if (chain.isEmpty()) {
                return "Defined locally";
            }

            // Entries are joined with " > " and a line break under a "Inherited from:" heading,
            // and the tooltip renders them as HTML.
            return chain.stream()
                    .collect(Collectors.joining(" > <br>",
                            "<html>Inherited from: <br>", ""));
        }

        @Nonnull
        private List<String> getInheritanceChain(ResourceType type) {
            DesignableProject project = context.getProject();
            assert project != null;

            String definingProject = project.getSingletonResource(type)
                    .map(ProjectResource::getResourcePath)
                    .map(project::getDefiningProject)
                    .orElse(null);

            List<NamedManifest> structure = project.getProjectInheritanceStructure();

            if (definingProject == null) {
                if (structure.size() == 1) {
                    return List.of();
                }
                else {
                    // When no defining project is found, the resource is attributed to the last
                    // entry of the structure.
                    definingProject = structure.get(structure.size() - 1).getName();
                }
            }

            List<String> ret = new ArrayList<>();

            boolean match  = false;
            String  suffix = " <i>(inherited)</i>";

            for (int i = structure.size() - 1; i >= 0; i--) {
                NamedManifest namedManifest = structure.get(i);
                String        parentName    = namedManifest.getName();
                if (!match && parentName.equals(definingProject)) {
                    match = true;
                    suffix = " <i>(definition)</i>";
                }

                if (match) {
                    ret.add("<b>" + parentName + "</b>" + suffix);
                    suffix = " <i>(inherited)</i>";
                }
            }

            // Removes the entry collected last, the one at index 0 of the structure.
            ret.remove(ret.size() - 1);

            return ret;
        }
    }

    private class PropertyUpdateListener implements ProjectResourceListener {

        @Override
        public void resourcesCreated(final String projectName, final List<ChangeOperation.CreateResourceOperation> resources) {
            onChange(resources);
        }

        @Override
        public void resourcesModified(final String projectName,
                                      final List<ChangeOperation.ModifyResourceOperation> resources) {
            onChange(resources);
        }

        @Override
        public void resourcesDeleted(final String projectName, final List<ChangeOperation.DeleteResourceOperation> signatures) {
            onChange(signatures);
        }

        /**
         * Every panel bound to the changed resource's type has its state refreshed; each panel
         * reloads when it is next shown, and panels with unsaved edits keep their values because
         * initPanel skips reloading them.
         */
        protected void onChange(final List<? extends ChangeOperation.ResourceChangeOperation> resources) {

            // A type that no panel uses gives an empty collection from the multimap, so the
            // operation is ignored.
            for (ChangeOperation.ResourceChangeOperation operation : resources) {
                Collection<AbstractPropertyEditorPanel> panels = resourceMap.get(operation.getResourceId()
                        .getResourceType());

                for (final AbstractPropertyEditorPanel panel : panels) {
                    updateState(panel);
                }
            }
        }

        @Nonnull
        @Override
        public ResourceFilter getResourceFilter() {
            // Only the resource types of the panels present when this is called are subscribed to.
            return ResourceFilter.newBuilder()
                    .addResourceTypes(resourceMap.keySet())
                    .build();
        }
    }
}
