/*
 * Shows a three-column table of the six most recently modified resources of one type that are
 * local to the open project, and a double-click opens one through the supplied callback. The
 * private model queries the project, sorts by recency and keeps the resulting list. A project
 * resource listener filtered to that type reloads the list on the event thread whenever resources
 * are created, deleted or modified. The model's change event then shows or hides the whole panel,
 * so it is visible only while at least one row exists.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.LastModification;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.gateway.project.ResourceFilter;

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

import javax.annotation.Nonnull;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.text.WordUtils;

@SuppressWarnings("Duplicates")
public class RecentlyModifiedTablePanel extends RoundRectPanel {

    public RecentlyModifiedTablePanel(
        DesignerContext context,
        ResourceType resourceType,
        String nounPlural,
        Consumer<ResourcePath> onOpen) {

        super(new MigLayout("ins 24px, gapy 24px"), 4);

        setBackground(IgnitionLookAndFeel.Colors.Base000);
        setForeground(IgnitionLookAndFeel.Colors.Base400);

        // requireNonNull makes construction fail at once with a NullPointerException when no
        // project is open.
        RecentlyModifiedModel model = new RecentlyModifiedModel(
                Objects.requireNonNull(context.getProject()),
                resourceType
        );

        JTable table = new JTable(model) {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                JComponent component = (JComponent) super.prepareRenderer(renderer, row, column);

                // Cells already painted with the selection colour are left alone. Only unselected
                // rows get the stripes: even rows Base000 and odd rows Base100, so row 3 is
                // Base100.
                if (!component.getBackground().equals(getSelectionBackground())) {
                    component.setBackground(row % 2 == 0 ?
                        IgnitionLookAndFeel.Colors.Base000 :
                        IgnitionLookAndFeel.Colors.Base100);
                }

                return component;
            }
        };
        // A height of 240 fits exactly six rows at the 40px row height set below, which is the
        // most rows the model keeps.
        table.setPreferredScrollableViewportSize(new Dimension(100, 240));
        // With single selection, getSelectedRow in the double-click handler refers to exactly one
        // resource.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setShowVerticalLines(false);
        table.setRowHeight(40);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setPreferredSize(new Dimension(100, 30));

        add(createTitle(nounPlural), "pushx, ax 50%, wrap");
        add(new JScrollPane(table), "push, grow");

        table.addMouseListener(new CommonMouseAdapter() {

            @Override
            protected void onClick(MouseEvent event, Point point, int modifiers) {
                if (event.getClickCount() == 2) {
                    // The view row indexes the model's list directly; no row sorter is installed
                    // on this table, so view order and model order match.
                    int row = table.getSelectedRow();
                    if (row >= 0) {
                        ProjectResource resource = model.resources.get(row);
                        onOpen.accept(resource.getResourcePath());
                    }
                }
            }
        });

        // Hides the panel from the start when the type has no local resources; the listener below
        // keeps this in step after every reload.
        setVisible(model.getRowCount() > 0);

        model.addTableModelListener(e -> {
            setVisible(model.getRowCount() > 0);
        });
    }

    /**
     * The plural noun is capitalised and passed as the argument of the RecentlyModified bundle
     * message, so "views" appears as "Views".
     */
    protected JComponent createTitle(String nounPlural) {
        return WorkspaceWelcomePanel.newHeaderLabel(
            BundleUtil.i18n(
                "Designer.WorkspaceWelcome.RecentlyModified",
                WordUtils.capitalize(nounPlural)
            )
        );
    }

    private static class RecentlyModifiedModel extends AbstractTableModel {

        /**
         * A single formatter in the platform's default date-time style, shared by all instances
         * and used from getValueAt.
         */
        private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance();

        /**
         * Each run replaces the whole resources list and fires a full data change, which repaints
         * the table and also drives the panel's visibility listener.
         */
        private final Runnable loadMostRecent;

        /**
         * Starts empty so the row count is zero until the first load replaces it.
         */
        private List<ProjectResource> resources = Collections.emptyList();

        RecentlyModifiedModel(DesignableProject project, ResourceType resourceType) {

            project.addProjectResourceListener(new ProjectResourceListener() {
                @Override
                public void resourcesCreated(
                    String projectName,
                    List<ChangeOperation.CreateResourceOperation> resources) {

                    // All three change kinds schedule the same full reload through
                    // EDTUtil.coalescingInvokeLater, instead of patching individual rows.
                    EDTUtil.coalescingInvokeLater(loadMostRecent);
                }

                @Override
                public void resourcesDeleted(
                    String projectName,
                    List<ChangeOperation.DeleteResourceOperation> signatures) {

                    EDTUtil.coalescingInvokeLater(loadMostRecent);
                }

                @Override
                public void resourcesModified(
                    String projectName,
                    List<ChangeOperation.ModifyResourceOperation> resources) {

                    EDTUtil.coalescingInvokeLater(loadMostRecent);
                }

                @Nonnull
                @Override
                public ResourceFilter getResourceFilter() {
                    // Limits the callbacks to resources of the panel's own type.
                    return ResourceFilter.newBuilder()
                        .addResourceType(resourceType)
                        .build();
                }
            });

            this.loadMostRecent = () -> {
                // Keeps only resources whose paths the project reports as local, orders them with
                // ResourceUtil.SORT_BY_MOST_RECENT and keeps the first six. Ten matching resources
                // therefore give six rows.
                resources = project
                    .getResourcesOfType(resourceType).stream()
                    .filter(resource -> project.isLocal(resource.getResourcePath()))
                    .sorted(ResourceUtil.SORT_BY_MOST_RECENT)
                    .limit(6L)
                    .collect(Collectors.toList());

                fireTableDataChanged();
            };

            // Runs once, synchronously, so the table has data before the panel sets its initial
            // visibility.
            loadMostRecent.run();

        }

        @Override
        public String getColumnName(int col) {
            if (col == 0) {
                return BundleUtil.i18n("Designer.WorkspaceWelcome.ResourceName");
            } else if (col == 1) {
                return BundleUtil.i18n("Designer.WorkspaceWelcome.LastModified");
            } else if (col == 2) {
                return BundleUtil.i18n("Designer.WorkspaceWelcome.ModifiedBy");
            } else {
                // Any column index past the third gets a blank header.
                return "";
            }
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
            ProjectResource resource = resources.get(row);
            // When this yields empty, both the timestamp and actor columns show "unknown".
            Optional<LastModification> lastMod = LastModification.of(resource);

            if (col == 0) {
                // The first column shows the resource's folder path, not just its name.
                return resource.getFolderPath();
            } else if (col == 1) {
                return lastMod.map(LastModification::getTimestamp).map(DATE_FORMAT::format).orElse("unknown");
            } else if (col == 2) {
                return lastMod.map(LastModification::getActor).orElse("unknown");
            } else {
                return null;
            }
        }
    }

}
