/*
 * Builds the dialog's top bar as a three-slot panel and supplies factory methods for the buttons
 * placed in those slots. The import button opens a file chooser and loads the chosen file on a
 * SwingWorker. It then passes the result to the caller's consumer on the event thread, or shows an
 * error dialog if loading or the consumer fails. The new-project and back buttons only forward
 * clicks when a callback is given.
 */
package com.garvozo.ignition.designer.gui.opencreate;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.gui.AntialiasButton;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.SvgIconUtil;
import com.garvozo.ignition.designer.gui.import_export.ProjectImporter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

public class NavBar extends JPanel {


    NavBar(@Nullable JComponent left, @Nullable JComponent center, @Nullable JComponent right) {
        // Uses 8px insets top and bottom with none at the sides. The two outer columns take 20%
        // each, the middle column grows and centers, and every gap is 24px.
        super(new MigLayout("ins 8 0 8 0, fillx, ay top", "24[20%]24[grow,fill,center]24[20%]24", "[50px]"));

        setPreferredSize(new Dimension(900, 48));
        setBackground(IgnitionLookAndFeel.Colors.Base000);

        // Empty JLabels fill missing slots so the three-column layout keeps its shape.
        add(left == null ? new JLabel() : left, "align left");
        add(center == null ? new JLabel() : center, "align center");
        add(right == null ? new JLabel() : right, "align right");
    }

    static AntialiasButton newProjectButton(Runnable actionEventRunnable) {
        AntialiasButton newProject = new AntialiasButton(
            BundleUtil.i18n("ProjectDialog.NewProject"),
            SvgIconUtil.getIcon("add", 12, 12)) {

            // Reports itself as the default button no matter what the root pane's default button
            // is.
            @Override
            public boolean isDefaultButton() {
                return true;
            }
        };
        newProject.setName("ProjectDialog.NavBar.NewProject");
        newProject.setOpaque(false);
        newProject.setMnemonic('N');
        newProject.setPreferredSize(new Dimension(115, 32));
        // A null runnable leaves the button with no action listener.
        if (actionEventRunnable != null) {
            newProject.addActionListener(e -> actionEventRunnable.run());
        }
        return newProject;
    }

    static AntialiasButton importProjectButton(Consumer<ProjectImport> projectImportConsumer) {
        AntialiasButton importProject = new AntialiasButton(
            BundleUtil.i18n("ProjectDialog.ImportProject"),
            SvgIconUtil.getIcon("import", 12, 12));
        importProject.setIconTextGap(7);
        importProject.setName("ProjectDialog.NavBar.ImportProject");
        importProject.setOpaque(false);
        importProject.setMnemonic('I');
        importProject.setPreferredSize(new Dimension(168, 32));
        importProject.addActionListener(e -> {
            JFileChooser chooser = ClientFileUtilities.getChooser(
                JFileChooser.FILES_ONLY,
                BundleUtil.i18n("Importer.FileFormat.Type.Description"),
                new String[]{"zip", "proj"});
            // Only one file can be picked, and only through the zip/proj filter, because the
            // catch-all filter is turned off.
            chooser.setMultiSelectionEnabled(false);
            chooser.setAcceptAllFileFilterUsed(false);
            // Blocks until the user closes the dialog; nothing is imported unless they approve a
            // file.
            int ret = chooser.showOpenDialog(null);
            if (ret == JFileChooser.APPROVE_OPTION) {
                // The import runs in doInBackground, off the event thread. done() then runs on the
                // event thread, where get() rethrows any import failure so the catch below can
                // report it.
                new SwingWorker<ProjectImport, Void>() {
                    @Override
                    protected ProjectImport doInBackground() {
                        return ProjectImporter.importProjectAndGet(chooser.getSelectedFile());
                    }

                    @Override
                    protected void done() {
                        try {
                            projectImportConsumer.accept(get());
                        } catch (Exception e) {
                            ErrorUtil.showError(BundleUtil.i18n("Importer.NotImported.Message"), e);
                        }
                    }
                }.execute();
            }
            CommonUI.centerComponent(chooser);
        });
        return importProject;
    }

    static AntialiasButton backButton(Consumer<ActionEvent> actionEventConsumer) {
        AntialiasButton backButton = new AntialiasButton(
            BundleUtil.i18n("ProjectDialog.BackButton"),
            SvgIconUtil.getIcon("back", 12, 12));
        backButton.setIconTextGap(7);
        CommonUI.setupCancelButton(backButton);
        backButton.setName("ProjectDialog.NavBar.BackButton");
        backButton.setOpaque(false);
        backButton.setPreferredSize(new Dimension(115, 32));
        if (actionEventConsumer != null) {
            // The method reference adapts the consumer into an ActionListener that receives each
            // click event.
            backButton.addActionListener(actionEventConsumer::accept);
        }
        return backButton;
    }
}
