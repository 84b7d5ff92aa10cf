/*
 * A two-stage window for exporting: stage 0 moves items between an available list and a selected
 * list, stage 1 takes a target file path, and Next on the last stage has the handler write the
 * selected objects into an XML serializer, which is then saved to that file. The handler supplies
 * the title, instructions, warning, extension and file description, and it decides whether the
 * export proceeds. The two list models are built with this wizard as their
 * DoubleSidedListSelectionModel, and getAllItems and getSelectedItems expose the live lists.
 * Actions must exist before components, and setStage must follow both, because it uses header,
 * mainPanel and stages. The static runImport methods run the reverse path: pick a file, let the
 * handler prepare a deserializer, deserialize, show warnings, then pass the result to
 * onImportDone.
 */
package com.garvozo.ignition.designer.gui.import_export;

import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.FancyHeaderPanel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.border.PartialEtchedBorder;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.gui.AvailableItemsListModel;
import com.garvozo.ignition.designer.gui.DoubleSidedListSelectionModel;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.SelectedItemsListModel;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * A generic export wizard for something that can be selected by name.
 */
@Deprecated
public class ExportWizard<T> extends JFrame implements DoubleSidedListSelectionModel {
    // The range of stages to display.
    private int minStage = 0;
    /**
     * doNext treats stage == maxStage as the export step, and doBack stops at minStage.
     */
    private int maxStage = 1;

    private final static int STAGE_OBJECT_SELECTION = 0;
    private final static int STAGE_FILE_SELECTION = 1;

    DesignerContext context;
    ImportExportHandler<T> handler;
    List<T> possibleObjects;
    List<T> selectedObjects;
    ListCellRenderer renderer;
    AvailableItemsListModel availableLM;
    SelectedItemsListModel selectedLM;
    String itemNames;
    String[] instructions;
    /**
     * Index 0 holds the extension without a leading dot, since callers prepend "."; index 1 holds
     * the localized file description.
     */
    String[] extension;

    Action cancelAction, nextAction, backAction;

    JList selectedList, availableList;
    JTextField fileText;
    FancyHeaderPanel header;
    JPanel mainPanel;
    Component[] stages = new Component[2];
    /**
     * -1 means no stage is shown yet, so the first setStage call has nothing to remove.
     */
    int stage = -1;

    @SuppressWarnings({"UnusedDeclaration"})
    public ExportWizard(DesignerContext context,
                        List<T> objects,
                        ImportExportHandler<T> handler) {
        this(context, objects, handler, new DefaultListCellRenderer());
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public ExportWizard(DesignerContext context,
                        List<T> objects,
                        List<T> selection,
                        ImportExportHandler<T> handler) {
        this(context, objects, selection, handler, new DefaultListCellRenderer());
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public ExportWizard(DesignerContext context,
                        List<T> objects,
                        List<T> selection,
                        ImportExportHandler<T> handler,
                        ListCellRenderer renderer) {
        // The delegated constructor already ran setStage with an empty selection, which disabled
        // Next. Calling setStage again after the preselection is added re-enables Next when that
        // selection is non-empty.
        this(context, objects, handler, renderer);
        selectedObjects.addAll(selection);
        selectedLM.update();
        availableLM.update();
        setStage(STAGE_OBJECT_SELECTION);
    }

    public ExportWizard(DesignerContext context,
                        List<T> objects,
                        ImportExportHandler<T> handler,
                        ListCellRenderer renderer) {
        this.context = context;

        // Handler strings are looked up in the bundle, so make sure the handler correctly externalizes these strings!
        itemNames = BundleUtil.get().getStringLenient(handler.getItemName());
        setTitle("Export " + itemNames);
        setIconImage(IconUtil.getIcon("export1", IconUtil.S_16).getImage());

        possibleObjects = objects;
        this.handler = handler;
        this.renderer = renderer;
        selectedObjects = new ArrayList<>();

        instructions = new String[2];
        // Null handler strings fall back to built-in English text, while non-null ones are looked
        // up in the bundle.
        if (handler.getObjectSelectionInstructions() == null)
            instructions[STAGE_OBJECT_SELECTION] = "Choose the " + itemNames.toLowerCase() + " to export.";
        else
            instructions[STAGE_OBJECT_SELECTION] = BundleUtil.get().getStringLenient(handler.getObjectSelectionInstructions());

        if (handler.getFileSelectionInstructions() == null)
            instructions[STAGE_FILE_SELECTION] = "Choose a destination for the export file.";
        else
            instructions[STAGE_FILE_SELECTION] = BundleUtil.get().getStringLenient(handler.getFileSelectionInstructions());

        extension = new String[2];
        extension[0] = handler.getExtension();
        extension[1] = BundleUtil.get().getStringLenient(handler.getFileDescription());

        // Actions are built first because initComponents wraps them in buttons.
        initActions();
        initComponents();

        setStage(STAGE_OBJECT_SELECTION);

        setSize(600, 400);
        setLocation(200, 200);
    }

    protected void initActions() {
        cancelAction = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        };
        nextAction = new AbstractAction("Next") {
            public void actionPerformed(ActionEvent e) {
                doNext();
            }
        };
        backAction = new AbstractAction("Back") {
            public void actionPerformed(ActionEvent e) {
                doBack();
            }
        };
    }

    protected void initComponents() {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(new JButton(backAction));
        JButton nextButton = new JButton(nextAction);
        buttonPanel.add(nextButton);
        buttonPanel.add(new JButton(cancelAction));
        // Enter triggers Next, so on the last stage it starts the export.
        getRootPane().setDefaultButton(nextButton);

        buttonPanel.setBorder(new PartialEtchedBorder());

        JPanel stage1Panel = initStage1();
        stages[STAGE_OBJECT_SELECTION] = stage1Panel;

        Box stage2 = initStage2();
        stages[STAGE_FILE_SELECTION] = stage2;

        header = new FancyHeaderPanel("", IconUtil.getIcon("export1", IconUtil.S_24));

        mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(header, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
    }

    private JPanel initStage1() {
        // Columns are a 2px gap, the available list, the arrow buttons, a 2px gap and the selected
        // list. sg g1 keeps the two list columns the same width. The arrows sit in rows 2 and 3,
        // between the growing rows 1 and 4, so they stay vertically centred beside the lists.
        JPanel stage1 = new JPanel(new MigLayout("fill",
            "[2px!][grow,fill,sg g1][][2px!][grow,fill,sg g1]",
            "[][grow,fill][][][grow,fill]"));
        availableLM = new AvailableItemsListModel(this);
        selectedLM = new SelectedItemsListModel(this);

        availableList = new JList(availableLM);
        selectedList = new JList(selectedLM);
        availableList.setCellRenderer(renderer);
        selectedList.setCellRenderer(renderer);

        JScrollPane availSP = new JScrollPane(availableList);
        JScrollPane selSP = new JScrollPane(selectedList);

        JButton rightB = new JButton(IconUtil.getIcon("arrow_right_green", IconUtil.S_32));
        JButton leftB = new JButton(IconUtil.getIcon("arrow_left_green", IconUtil.S_32));

        leftB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                doLeft();
            }
        });

        rightB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                doRight();
            }
        });

        // spanx 2 covers the gap and the list column, and skip leaves the arrow column empty in
        // the header row.
        stage1.add(new HeaderLabel("Available " + itemNames), "spanx 2");
        stage1.add(new HeaderLabel("Selected " + itemNames), "skip, spanx 2, wrap");
        // Each list spans rows 1 through 4 so it fills the height beside the arrow buttons.
        stage1.add(availSP, "skip,spany 4");
        stage1.add(selSP, "skip 2,spany 4");
        stage1.add(rightB, "cell 2 2");
        stage1.add(leftB, "cell 2 3");

        JPanel stage1Panel = new JPanel(new BorderLayout());
        stage1Panel.add(stage1, BorderLayout.CENTER);

        // If there's a warning for this handler, add it in at the top.
        if (handler.getObjectSelectionWarning() != null) {
            JLabel warnLabel = new JLabel(BundleUtil.get().getStringLenient(handler.getObjectSelectionWarning()),
                IconUtil.getIcon("warning", IconUtil.S_24), SwingConstants.LEFT);
            warnLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
            warnLabel.setIconTextGap(15);
            stage1Panel.add(warnLabel, BorderLayout.NORTH);
        }

        return stage1Panel;
    }

    private Box initStage2() {
        Box stage2 = Box.createVerticalBox();
        JLabel fileLabel = new JLabel("Export to file:");
        fileLabel.setAlignmentX(0.5f);

        Box filePanel = Box.createHorizontalBox();
        filePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        filePanel.setAlignmentX(0.5f);

        fileText = new JTextField(35);
        fileText.setMaximumSize(new Dimension(Integer.MAX_VALUE, fileText.getPreferredSize().height));
        JButton fileBrowse = new JButton(IconUtil.getIcon("folder_view", IconUtil.S_16));
        fileBrowse.setMargin(new Insets(2, 3, 2, 3));
        fileBrowse.setToolTipText("Browse for location.");
        fileBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                doBrowse();
            }
        });

        filePanel.add(Box.createHorizontalStrut(5));
        filePanel.add(fileText);
        filePanel.add(Box.createHorizontalStrut(3));
        filePanel.add(fileBrowse);
        filePanel.add(Box.createHorizontalStrut(5));

        stage2.add(Box.createVerticalGlue());
        stage2.add(fileLabel);
        stage2.add(Box.createVerticalStrut(5));
        stage2.add(filePanel);
        stage2.add(Box.createVerticalGlue());

        return stage2;
    }

    protected void doBrowse() {
        JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.SAVE_DIALOG,
            extension[1],
            new String[] { extension[0] });
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int ret = chooser.showSaveDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            fileText.setText(chooser.getSelectedFile().getPath());
            // This check is case-sensitive. With extension "proj", choosing "out" gives
            // "out.proj", but "out.PROJ" becomes "out.PROJ.proj".
            if (!fileText.getText().endsWith("." + extension[0]))
                fileText.setText(fileText.getText() + "." + extension[0]);
        }
    }

    protected void doNext() {
        if (stage < maxStage) {
            setStage(stage + 1);
        } else if (stage == maxStage && selectedObjects.size() > 0) {
            String filename = fileText.getText();
            // This comparison ignores case, so "a.PROJ" is kept as typed when the extension is
            // "proj".
            if (!filename.toLowerCase().endsWith("." + handler.getExtension().toLowerCase()))
                filename = filename + "." + handler.getExtension();
            File outFile = new File(filename);

            // created records whether the file was absent beforehand, so the error handlers delete
            // only a file this call could have made, never one that already existed.
            boolean created = !outFile.exists();
            try {
                // Next and Cancel are disabled during the export so it cannot be started twice or
                // cancelled midway; finally re-enables them on every exit path.
                nextAction.setEnabled(false);
                cancelAction.setEnabled(false);

                XMLSerializer serializer = context.createSerializer();
                // The root attributes record the item kind and count, e.g. "3" for three selected
                // objects.
                serializer.addRootAttribute("export.contents", itemNames);
                serializer.addRootAttribute("export.itemcount", Integer.toString(selectedObjects.size()));

                // Ask the handler if it wants to proceed.
                if (handler.onExport(serializer, selectedObjects)) {
                    if (!outFile.exists()) {
                        outFile.createNewFile();
                    } else {
                        Boolean overwrite = ErrorUtil.showConfirm(this,
                            "<HTML><P>Are you sure you want to overwrite the file:<P>'" + outFile.getPath() + "'?",
                            "Overwrite?");
                        // A null or negative answer returns with the window still open, and
                        // finally re-enables the buttons.
                        if (!Boolean.TRUE.equals(overwrite))
                            return;
                    }

                    // The stream overload encodes with the declared charset and closes the stream.
                    serializer.serializeXML(new FileOutputStream(outFile), "UTF-8");
                    ErrorUtil.showInfo(this, "Successfully exported " + selectedObjects.size() + " " + itemNames + ".", "Success");
                }
                setVisible(false);
                dispose();
            } catch (IOException e) {
                ErrorUtil.showError("I/O error while exporting.", "I/O Error", e);
                if (created)
                    outFile.delete();
            } catch (SerializationException e) {
                ErrorUtil.showError("Serialization error while exporting.", "Serialization Error", e);
                if (created)
                    outFile.delete();
            } finally {
                nextAction.setEnabled(true);
                cancelAction.setEnabled(true);
            }
        }
    }

    protected void doCancel() {
        setVisible(false);
        dispose();
    }

    protected void doBack() {
        if (stage > minStage) {
            setStage(stage - 1);
        }
    }

    /**
     * Works only on stage 0. The selected indices are walked from highest to lowest, and each
     * element is removed from selectedObjects by equality, which drops its first matching
     * occurrence.
     */
    protected void doLeft() {
        if (stage == STAGE_OBJECT_SELECTION) {
            int[] sels = selectedList.getSelectedIndices();
            if (sels.length > 0) {
                int max = Integer.MIN_VALUE;
                for (int cnt = (sels.length - 1); cnt >= 0; cnt--) {
                    Object o = selectedList.getModel().getElementAt(sels[cnt]);
                    selectedObjects.remove(o);
                    if (sels[cnt] > max)
                        max = sels[cnt];
                }
                availableLM.update();
                selectedLM.update();
                // If the highest removed index is now past the end, the old selection is cleared.
                // Example: with 5 items, removing indices 3 and 4 leaves size 3, and max 4 >= 3
                // clears it.
                if (max >= selectedLM.getSize())
                    selectedList.clearSelection();

                // Update the nav buttons if we're in the export selection
                nextAction.setEnabled(stage < maxStage && selectedObjects.size() > 0);
            }
        }
    }

    protected void doRight() {
        if (stage == STAGE_OBJECT_SELECTION) {
            int[] sels = availableList.getSelectedIndices();
            if (sels.length > 0) {
                int max = Integer.MIN_VALUE;
                for (int cnt = (sels.length - 1); cnt >= 0; cnt--) {
                    // The values are appended to selectedObjects in reverse index order, so
                    // selecting indices 1 and 3 adds item 3 first.
                    T o = (T) availableList.getModel().getElementAt(sels[cnt]);
                    selectedObjects.add(o);
                    if (sels[cnt] > max)
                        max = sels[cnt];
                }
                availableLM.update();
                selectedLM.update();
                if (max >= availableLM.getSize())
                    availableList.clearSelection();

                // Update the nav buttons if we're in the export selection
                nextAction.setEnabled(stage < maxStage && selectedObjects.size() > 0);
            }
        }
    }

    /**
     * Swaps the centre component from the previous stage to the new one and refreshes the header
     * text and the navigation actions. index must be 0 or 1 because it indexes instructions and
     * stages.
     */
    protected void setStage(int index) {
        int lastStage = stage;
        stage = index;

        if (lastStage >= minStage) {
            mainPanel.remove(stages[lastStage]);
        }

        header.getLabel().setText(instructions[index]);
        mainPanel.add(stages[index], BorderLayout.CENTER);

        backAction.setEnabled(index > minStage);

        // On the last stage Next becomes Export and is always enabled, while doNext itself still
        // refuses an empty selection.
        if (stage == maxStage) {
            nextAction.putValue(Action.NAME, "Export");
            nextAction.setEnabled(true);
        } else {
            nextAction.putValue(Action.NAME, "Next");
            nextAction.setEnabled(selectedObjects.size() > 0);
        }

        // The centre component is replaced after the window may already be showing, so layout and
        // painting must be redone.
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    public List<T> getAllItems() {
        return possibleObjects;
    }

    public List<T> getSelectedItems() {
        return selectedObjects;
    }

    @SuppressWarnings({"unchecked"})
    public static void runImport(DesignerContext context, ImportExportHandler handler) {
        JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.OPEN_DIALOG,
            BundleUtil.get().getStringLenient(handler.getFileDescription()),
            new String[] { handler.getExtension() });
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int ret = chooser.showOpenDialog(IgnitionDesigner.getFrame());
        if (ret == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            runImport(context, handler, f);
        }
    }

    @SuppressWarnings({"unchecked"})
    public static void runImport(DesignerContext context, ImportExportHandler handler, File file) {
        try {
            XMLDeserializer deserializer = context.createDeserializer();
            handler.onBeforeImport(deserializer);
            DeserializationContext dc = deserializer.deserialize(new FileInputStream(file));
            if (dc.getWarnings() != null) {
                for (SerializationException ex : dc.getWarnings())
                    ErrorUtil.showError("Non-fatal warning encountered during deserialization", ex);
            }
            handler.onImportDone(dc);
        } catch (Exception e) {
            ErrorUtil.showError("Error during import.", e);
        }
    }

    public FancyHeaderPanel getHeader() {
        return header;
    }
}
