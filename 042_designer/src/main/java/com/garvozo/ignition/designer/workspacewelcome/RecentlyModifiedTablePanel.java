/*
 * Shows up to six of the project's most recently modified resources that match a filter, in a
 * three-column table of name, time and author, and opens one on a double-click. Only local
 * resources that are not folders are listed. The nested model holds the list and refills it
 * through loadMostRecent. That runs once at construction and again, through EDTUtil, whenever the
 * project reports matching resources created, deleted or modified. The panel listens to the model
 * and hides itself whenever the list is empty.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.text.WordUtils;
import org.jspecify.annotations.NonNull;

public class RecentlyModifiedTablePanel extends RoundRectPanel {

    public RecentlyModifiedTablePanel(
        DesignerContext context,
        ResourceType resourceType,
        String nounPlural,
        Consumer<ResourcePath> onOpen
    ) {
        // Turns the single resource type into a filter and delegates to the filter-based
        // constructor.
        this(context, resourceType.toFilter(), nounPlural, onOpen);
    }

    public RecentlyModifiedTablePanel(
        DesignerContext context,
        ResourceFilter resourceFilter,
        String nounPlural,
        Consumer<ResourcePath> onOpen
    ) {
        super(new MigLayout("ins 24px, gapy 24px"), 4);
        setBackground(IgnitionLookAndFeel.Colors.Base000);
        setForeground(IgnitionLookAndFeel.Colors.Base400);

        // requireNonNull makes construction fail at once with a NullPointerException when the
        // context has no open project.
        var model = new RecentlyModifiedModel(
            Objects.requireNonNull(context.getProject()),
            resourceFilter
        );

        JTable table = new JTable(model) {
            @Override
            public Component prepareRenderer(TableCellRenderer r, int rowIndex, int columnIndex) {
                JComponent c = (JComponent) super.prepareRenderer(r, rowIndex, columnIndex);
                // if we're not selected...
                if (!c.getBackground().equals(getSelectionBackground())) {
                    c.setBackground((rowIndex % 2 == 0)
                        ? IgnitionLookAndFeel.Colors.Base000
                        : IgnitionLookAndFeel.Colors.Base100);
                }
                return c;
            }
        };
        table.setPreferredScrollableViewportSize(new Dimension(100, 240));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setShowVerticalLines(false);
        table.setRowHeight(40);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setPreferredSize(new Dimension(100, 30));

        add(createTitle(nounPlural), "pushx, ax 50%, wrap");
        add(new JScrollPane(table), "push, grow");

        table.addMouseListener(new CommonMouseAdapter() {
            protected void onClick(MouseEvent event, Point point, int componentId) {
                if (event.getClickCount() == 2) {
                    // The selected view row is used directly as an index into model.resources.
                    // This holds because no row sorter is installed, so view and model rows are
                    // the same.
                    int row = table.getSelectedRow();
                    if (row >= 0) {
                        Resource resource = model.resources.get(row);

                        // The open callback runs only when ResourceWorkspace.shouldOpen accepts
                        // the path for this context.
                        if (ResourceWorkspace.shouldOpen(resource.getResourcePath(), context)) {
                            onOpen.accept(resource.getResourcePath());
                        }
                    }
                }
            }
        });

        // The first call sets visibility from the load done in the model's constructor. The
        // listener then re-checks after every fireTableDataChanged.
        setVisible(model.getRowCount() > 0);
        model.addTableModelListener(e -> setVisible(model.getRowCount() > 0));
    }


    private static class RecentlyModifiedModel extends AbstractTableModel {

        /**
         * getDateTimeInstance() uses the default style and locale for both date and time.
         */
        private final static DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance();

        /**
         * The listener's callbacks read this field when they fire, not when they are registered.
         * That is why it can be assigned after addResourceListener.
         */
        private final Runnable loadMostRecent;

        /**
         * Starts empty so getRowCount is zero before the first load. Each reload replaces the
         * whole list.
         */
        private List<Resource> resources = Collections.emptyList();

        RecentlyModifiedModel(DesignableProject project, ResourceFilter resourceFilter) {
            // in case new resources show up, and we aren't able to update (ie visible) just yet...
            project.addResourceListener(new ResourceListener() {
                @Override
                public void resourcesCreated(String projectName,
                                             List<ChangeOperation.CreateResourceOperation> createResourceOperations) {
                    // The reload is scheduled through EDTUtil.coalescingInvokeLater, with the
                    // value 100, rather than run directly in the callback.
                    EDTUtil.coalescingInvokeLater(loadMostRecent, 100);
                }

                @Override
                public void resourcesDeleted(String projectName,
                                             List<ChangeOperation.DeleteResourceOperation> deleteResourceOperations) {
                    EDTUtil.coalescingInvokeLater(loadMostRecent, 100);
                }

                @Override
                public void resourcesModified(String projectName,
                                              List<ChangeOperation.ModifyResourceOperation> modifyResourceOperations) {
                    EDTUtil.coalescingInvokeLater(loadMostRecent, 100);
                }

                @Override
                public @NonNull ResourceFilter getResourceFilter() {
                    // The same filter drives loading, so change notifications are limited to the
                    // kind of resources the table can show.
                    return resourceFilter;
                }
            });

            loadMostRecent = () -> {
                // Keeps matching, local, non-folder resources, sorts them newest first and caps
                // the result at six. For example, ten qualifying resources produce six rows, the
                // six most recent.
                resources = project.getResources().stream()
                    .filter(resourceFilter::apply)
                    .filter(resource -> !resource.isFolder())
                    .filter(resource -> project.isLocal(resource.getResourcePath()))
                    .sorted(ResourceUtil.SORT_BY_MOST_RECENT)
                    .limit(6)
                    .collect(Collectors.toList());

                // Notifies both the JTable and the panel's visibility listener.
                fireTableDataChanged();
            };

            // The first load runs synchronously so rows exist before the panel sets its initial
            // visibility.
            loadMostRecent.run();
        }

        @Override
        public String getColumnName(int col) {
            // Any index outside 0 to 2 gets a blank header.
            if (col == 0)
                return BundleUtil.i18n("Designer.WorkspaceWelcome.ResourceName");
            else if (col == 1)
                return BundleUtil.i18n("Designer.WorkspaceWelcome.LastModified");
            else if (col == 2)
                return BundleUtil.i18n("Designer.WorkspaceWelcome.ModifiedBy");
            else
                return "";
        }

        @Override
        public int getRowCount() {
            return resources.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Object getValueAt(int row, int col) {
            Resource resource = resources.get(row);
            // Looked up for each cell. When there is no modification record, columns 1 and 2 show
            // "unknown".
            Optional<LastModification> lastMod = LastModification.of(resource);

            // Singleton resources show their capitalized name. Other resources show their folder
            // path.
            if (col == 0)
                return resource.isSingletonResource()
                    ? WordUtils.capitalize(resource.getResourceName())
                    : resource.getFolderPath();
            else if (col == 1)
                return lastMod.map(LastModification::timestamp).map(DATE_FORMAT::format).orElse("unknown");
            else if (col == 2)
                return lastMod.map(LastModification::actor).orElse("unknown");
            else return null;
        }
    }


    /**
     * Fills the localized RecentlyModified text with the capitalized plural noun, so "views"
     * becomes "Views". It is protected so subclasses can replace the header.
     */
    protected JComponent createTitle(String nounPlural) {
        return WorkspaceWelcomePanel.newHeaderLabel(
            BundleUtil.i18n("Designer.WorkspaceWelcome.RecentlyModified", WordUtils.capitalize(nounPlural)));
    }

}
