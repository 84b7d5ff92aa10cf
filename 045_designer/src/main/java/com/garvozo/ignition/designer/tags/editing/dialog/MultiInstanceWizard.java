/*
 * Builds a Swing window that creates a batch of UDT instance tag configurations under one target
 * folder. The constructor starts an asynchronous read of the provider's type manifest to fill the
 * type combo box. Each newly selected type triggers a second read of that type's parameter model,
 * which becomes the rows of the parameter table. Each row holds a pattern that PatternCompiler
 * expands into one value per instance, and generateNames expands the base name and name pattern
 * the same way. Preview and OK both run checkValidity first: preview fills a read-only table from
 * the names and values that generateTags turns into configurations, and OK saves them with a
 * rename collision policy.
 */
package com.garvozo.ignition.designer.tags.editing.dialog;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.InlineTipLabel;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.browsing.ParameterModel;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.gui.BrandedFrame;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.borders.EditorBorder;
import com.jidesoft.dialog.BannerPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class MultiInstanceWizard extends BrandedFrame {
    private static final String TAG_NAME_PARAM = "_name_";
    /**
     * Keys for the two cards of the content CardLayout, swapped by previewAction and backAction.
     */
    private static final String CREATE_PANEL = "_create_";
    private static final String PREVIEW_PANEL = "_preview_";

    private DesignerContext context;
    private TagPath targetLocation;

    JTable propTable;
    JTable previewTable;
    WizardTableModel model;
    JTextField tagName;
    JTextField tagNamePattern;
    JTextField tagCountBox;
    JLabel tagCountLabel;

    JPanel content;
    JComboBox<String> typeSelector;

    /**
     * Set by open() so that pack and centering happen only on the first showing.
     */
    boolean didInit = false;
    String previewText;
    String returnText;

    /**
     * Holds the window currently open; open(DesignerContext, TagPath) reuses it, and the
     * windowClosed listener clears it once the frame is disposed.
     */
    static MultiInstanceWizard CURRENT_DIALOG = null;

    //internal settings
    private TagPath curType = null;
    /**
     * Provider of the last type whose parameter model was requested, alongside curType, the last
     * requested type path; the combo box listener passes it back into updateSelectedType, and it
     * stays empty until updateTypes selects a first type.
     */
    private String currentProvider = "";

    /**
     * Open the dialog.  Only one is allowed per designer.
     */
    public static void open(DesignerContext context, TagPath targetLocation) {
        try {
            // A second call only re-shows the existing window, which keeps the target location it
            // was first opened with.
            if (CURRENT_DIALOG != null) {
                CURRENT_DIALOG.setVisible(true);
                CURRENT_DIALOG.toFront();
            } else {
                MultiInstanceWizard dialog = new MultiInstanceWizard(context, targetLocation);
                dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                dialog.open();
                // Stored only after open() returns, so an exception while showing leaves the field
                // null and the next call builds a fresh window.
                CURRENT_DIALOG = dialog;
            }
        } catch (Exception e) {
            // Failures are printed rather than reported to the user, and no window is registered.
            e.printStackTrace();
        }
    }

    protected void open() {
        if (!didInit) {
            pack();
            CommonUI.centerComponent(this);
            didInit = true;
        }
        setVisible(true);
        // Queued behind the events already pending, so the restore from iconified and the raise to
        // the front run after setVisible has been processed.
        EventQueue.invokeLater(() -> {
            if ((this.getState() & Frame.ICONIFIED) != 0) {
                this.setState(Frame.NORMAL);
            }
            this.toFront();
        });
    }

    /**
     * Builds the components, then starts the asynchronous type load for the target's provider; the
     * type list and parameter table stay empty until those reads complete.
     */
    public MultiInstanceWizard(final DesignerContext context, final TagPath targetLocation) {
        this.context = context;
        this.targetLocation = targetLocation;

        setPreferredSize(new Dimension(550, 550));
        initComponents();
        updateProvider(targetLocation.getSource());

        // Clearing the shared field on close lets the next open() build a new window; both buttons
        // and the window's close operation dispose the frame, which is what fires windowClosed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                CURRENT_DIALOG = null;
            }
        });
    }

    /**
     * Lays out a banner, a two-card center (create form and preview table) and a button row;
     * previewAction is usable here because field initializers run before the constructor body
     * calls this method.
     */
    protected void initComponents() {
        setLayout(new BorderLayout());

        BannerPanel banner = new BannerPanel(BundleUtil.get().getStringLenient("UDTInstanceWizard.Title"));

        banner.setForeground(BundleUtil.get().getColor("HeaderPanel.Foreground", Color.WHITE));
        banner.setGradientPaint(
                BundleUtil.get().getColor("HeaderPanel.LeftColor", Color.RED),
                BundleUtil.get().getColor("HeaderPanel.RightColor", Color.GREEN),
                false
        );

        Border beveledBorder = BorderFactory.createBevelBorder(
                BevelBorder.LOWERED, Color.white, Color.darkGray, Color.darkGray, Color.gray);

        banner.setBorder(beveledBorder);

        add(banner, BorderLayout.NORTH);

        typeSelector = new JComboBox<>();
        typeSelector.setEditable(false);
        // The listener reads currentProvider rather than the target's source, and it may fire for
        // both deselection and selection; updateSelectedType drops repeats of the current type.
        typeSelector.addItemListener(e -> updateSelectedType(currentProvider,(String)typeSelector.getSelectedItem()));
        propTable = new JTable();

        content = new JPanel(new CardLayout());

        JPanel createPanel = new JPanel(new MigLayout("fill,wrap 1"));

        JPanel step1Panel = new JPanel(new MigLayout("fill","[fill,grow]"));
        step1Panel.add(typeSelector);
        step1Panel.setBorder(new EditorBorder("UDTInstanceWizard.Steps.Step1Title"));
        createPanel.add(step1Panel,"align 50%,growx,pushx");

        JPanel step2Panel = new JPanel(new MigLayout("fill"));

        JPanel namePanel = new JPanel(new MigLayout("fill,ins 0"));
        EditorBorder nameBorder = new EditorBorder("UDTInstanceWizard.Labels.BaseName");
        tagName = new JTextField();
        tagName.setColumns(15);
        // Every edit re-checks whether the base name is a comma list, which disables the name
        // pattern field.
        tagName.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                refreshNamePatternEnabled();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                refreshNamePatternEnabled();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refreshNamePatternEnabled();
            }
        });

        namePanel.setBorder(nameBorder);
        namePanel.add(tagName, "growx, pushx");

        EditorBorder namePatternBorder = new EditorBorder("UDTInstanceWizard.Labels.NamePattern");
        JPanel namePatternPanel = new JPanel(new MigLayout("fill,ins 0"));
        tagNamePattern = new JTextField();
        tagNamePattern.setColumns(15);
        namePatternPanel.setBorder(namePatternBorder);
        namePatternPanel.add(tagNamePattern, "growx,pushx");

        step2Panel.add(namePanel, "grow 50,push 50,split 2");
        step2Panel.add(namePatternPanel, "grow 50, push 50,wrap");

        JPanel paramPanel = new JPanel(new MigLayout("fill, ins 0"));
        paramPanel.add(new JScrollPane(propTable), "grow,push");
        paramPanel.setBorder(new EditorBorder("UDTInstanceWizard.Labels.ParamPatterns"));
        step2Panel.add(paramPanel, "grow,push,wrap");
        step2Panel.setBorder(new EditorBorder("UDTInstanceWizard.Steps.Step2Title"));

        JLabel tagCountTitle = new LocalizedLabel("UDTInstanceWizard.TagCountToCreateLabel");
        tagCountLabel = new JLabel();
        tagCountBox = new JTextField();
        tagCountBox.setColumns(5);
        // Starts at one; this box is only consulted while no parameter pattern yields more than
        // one value (see updateTagCount).
        tagCountBox.setText("1");
        step2Panel.add(tagCountTitle, "split 3");
        step2Panel.add(tagCountLabel, "align leading");
        step2Panel.add(tagCountBox, "align leading");

        createPanel.add(step2Panel,"grow,push,wrap");

        InlineTipLabel tip = new InlineTipLabel(
                BundleUtil.get().getStringLenient("UDTInstanceWizard.PatternHelp")
        );

        createPanel.add(tip,"hidemode 3,alignx 50%");

        content.add(createPanel,CREATE_PANEL);

        JPanel previewPanel = new JPanel(new MigLayout("fill"));

        // Preview rows are display only; values are changed through the parameter table on the
        // create card.
        previewTable = new JTable() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        previewPanel.add(new JScrollPane(previewTable), "grow,push");

        content.add(previewPanel,PREVIEW_PANEL);

        add(content, BorderLayout.CENTER);

        BaseAction cancelAction = new BaseAction("Actions.Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        };
        JButton cancel = new JButton(cancelAction);

        BaseAction okAction = new BaseAction("Actions.OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // If validation fails nothing is saved and the window stays open with the error
                // shown.
                if (checkValidity()) {
                    doCommit();
                    setVisible(false);
                    dispose();
                }
            }
        };

        JButton ok = new JButton(okAction);

        // This one button toggles between Preview and Back by swapping its action.
        JButton preview = new JButton(previewAction);

        JPanel buttonPanel = new JPanel(new MigLayout("", "[pref]push[pref][pref]"));
        buttonPanel.add(preview, "cell 0 0");
        buttonPanel.add(ok, "cell 1 0");
        buttonPanel.add(cancel, "cell 2 0");
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Returns to the create card and puts the preview action back on the button that fired,
     * relying on the event source being that button.
     */
    BaseAction backAction = new BaseAction("Actions.Back") {
        @Override
        public void actionPerformed(ActionEvent e) {
            JButton b = (JButton)e.getSource();
            ((CardLayout)content.getLayout()).show(content,CREATE_PANEL);
            b.setAction(previewAction);
        }
    };

    BaseAction previewAction = new BaseAction("Actions.Preview") {
        @Override
        public void actionPerformed(ActionEvent e) {
            JButton b = (JButton)e.getSource();
            // Validation first commits any active cell edit and rejects a non-numeric count, so
            // refreshPreview can parse the count box directly.
            if (checkValidity()) {
                refreshPreview();
                ((CardLayout)content.getLayout()).show(content,PREVIEW_PANEL);
                b.setAction(backAction);
            }
        }
    };

    //Update the Provider
    protected void updateProvider(String provider) {
        // Stays disabled until the manifest read completes and updateTypes re-enables it.
        typeSelector.setEnabled(false);
        // Reads the TypeManifest property of the provider's _types_ folder; the callback casts the
        // first result's value to a list of type path strings.
        ClientProgressManager.getInstance().run(
                context.getTagManager().readAsync(
                        Collections.singletonList(
                                new BasicTagPath(
                                        provider,
                                        Collections.singletonList("_types_"),
                                        RuntimeTagProps.TypeManifest
                                )
                        )
                ),
                v -> updateTypes(provider,(List<String>)v.get(0).getValue()),
                this
        );
    }

    //Update the list of possible types
    protected void updateTypes(String provider, List<String> types) {
        // A null list leaves an empty model, so no type is selected and checkValidity refuses to
        // continue.
        typeSelector.setModel(types == null ?
                new DefaultComboBoxModel<>() :
                new DefaultComboBoxModel<>(types.toArray(new String[types.size()]))
        );
        typeSelector.setEnabled(true);
        // A DefaultComboBoxModel built from a non-empty array selects its first item, so the first
        // type's parameters load without user action.
        updateSelectedType(provider,(String)typeSelector.getSelectedItem());
    }

    //Update the UI with the selected Type Definition.
    protected void updateSelectedType(String provider, String type) {
        // Blank text maps to null, which the overload below ignores; any other text is parsed and
        // turned into a type path.
        updateSelectedType(
                provider,
                StringUtils.isBlank(type) ? null : TagConstants.makeTypePath(TagPathParser.parseSafe(type))
        );
    }

    //Handle a selection/precessing of the type definition.
    protected void updateSelectedType(String provider, TagPath type) {
        // Skipping an unchanged type avoids reloading the parameter model, which would replace the
        // table and drop patterns already typed in.
        if ((type == null) || (targetLocation == null) || (TypeUtilities.equals(curType, type))) {
            return;
        }

        // curType is recorded before the read finishes, so a repeat request for the same type made
        // while the first is pending is dropped.
        curType = type;
        currentProvider = provider;
        // Builds the path provider plus type with its property replaced by FullParameterModel;
        // modelLoadResult receives the read's values.
        TagPath parameterPath = new PropertyAlteredTagPath(
                BasicTagPath.append(
                        new BasicTagPath(provider),
                        type
                ),
                RuntimeTagProps.FullParameterModel
        );
        context.getProgressManager().run(
                context.getTagManager().readAsync(Collections.singletonList(parameterPath)),
                this::modelLoadResult,
                this
        );
    }

    //The result of the type definition,
    protected void modelLoadResult(List<QualifiedValue> results) {
        // A missing or empty result list, or a value whose quality is not good, leaves the
        // previous table in place and reports the error.
        QualifiedValue mQv = results == null || results.isEmpty() ? null : results.get(0);
        if (mQv == null || mQv.getQuality().isNotGood()) {
            ErrorUtil.showError("Could not load parameter model.");
            return;
        }

        ParameterModel m = (ParameterModel)mQv.getValue();
        // Column 1 reports ParameterEntry as its class, so this editor handles the pattern column;
        // the fresh model replaces any patterns entered for the previous type.
        propTable.setDefaultEditor(ParameterEntry.class, new ParameterEditor());
        propTable.setModel(new WizardTableModel(m));
        updateTagCount();
    }

    //Generate the names we will want from the base name and pattern.
    //If base name has comma separated values, the pattern does not matter.
    protected String[] generateNames(int cnt) {
        // Examples: base Tank with no pattern and cnt 3 gives Tank1, Tank2, Tank3; pattern 01-03
        // with cnt 3 gives Tank01 to Tank03; base A,B,C with cnt 2 gives A and B.
        String base = tagName.getText();
        String[] ret = new String[cnt];
        Object[] patternVal = null;
        // Only a comma after the first character switches to list mode, the same test that
        // refreshNamePatternEnabled and checkValidity use.
        if (base.indexOf(',') > 0) {
            patternVal = base.split(",");
            // The last list entry becomes the base for any names needed beyond the list's length.
            base = (String)patternVal[patternVal.length - 1];
            for (int i = 0; i < cnt && i < patternVal.length; i++) {
                ret[i] = (String)patternVal[i];
            }
        } else {
            String pattern = tagNamePattern.getText();
            if (!StringUtils.isBlank(pattern)) {
                try {
                    // Callers run checkValidity first, which rejects a bad pattern; if parsing
                    // still fails here, patternVal stays null and every name comes from the
                    // numbering loop below.
                    patternVal = PatternCompiler.compile(pattern);
                } catch (ParseException e) {
                    //no-op
                }
            }

            //At this point we have the patterns as values, so generate them.
            if (patternVal != null) {
                for (int i = 0; i < cnt && i < patternVal.length; i++) {
                    // Values are appended as text, so Integer values from an unpadded range and
                    // padded strings format the same way.
                    ret[i] = String.format("%s%s",base,patternVal[i]);
                }
            }
        }

        //If there are any more tagnames to generate, just put them after the last one
        // the pattern ended on.
        int remaining = cnt - (patternVal == null ? 0 : patternVal.length);
        // remaining, computed above, is zero or negative when the values already cover cnt, and
        // the fill loop below then does nothing.
        int baseInt = 1;
        Integer patternLen = 0;
        try {
            // Worked case: pattern 01-03 with cnt 5 leaves remaining 2; if the last value 03
            // converts to 3, baseInt is 4 and patternLen is 2 because 03 is longer than 4, so the
            // fill yields Tank04 and Tank05.
            Object lastPattern = (patternVal != null && patternVal.length > 0)
                    ? patternVal[patternVal.length - 1] : null;
            baseInt =
                    (lastPattern != null) ? TypeUtilities.toInteger(lastPattern) + 1 : 1;
            // With no pattern, lastPattern is null and this line throws, which the catch swallows,
            // leaving baseInt 1 and patternLen 0; a last value of 09 gives no padding because 10
            // is as long as 09.
            patternLen =
                    lastPattern.toString().length() - Integer.valueOf(baseInt).toString().length() > 0
                            ? lastPattern.toString().length() : 0;
        } catch (Exception e) {
            //no-op
        }

        for (int i = 0; i < remaining; i++) {
            // Indexes from the first unfilled slot, cnt - remaining, so names continue directly
            // after the pattern's values.
            ret[cnt - remaining + i] = patternLen > 0 ? String.format("%s%0"+patternLen.toString()+"d",base,baseInt + i)
                     : String.format("%s%d",base,baseInt + i);
        }

        return ret;
    }

    /**
     * The count comes from the longest parameter pattern; above one it is fixed and shown as a
     * label, otherwise the user types it into the box.
     */
    protected void updateTagCount() {
        Integer cnt = ((WizardTableModel)propTable.getModel()).getTagCount();
        tagCountBox.setVisible(cnt <= 1);
        tagCountLabel.setVisible(cnt > 1);
        tagCountLabel.setText(cnt.toString());
    }

    //Check to see if we can proceed.
    protected boolean checkValidity() {
        // Stopping an active edit pushes the typed pattern through ParameterEditor into the model,
        // so validation and generation see it.
        TableCellEditor editor = propTable.getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }

        //If the data type is not selected, let the user know.
        if (typeSelector.getSelectedIndex() < 0) {
            ErrorUtil.showError(BundleUtil.get().getStringLenient("UDTInstanceWizard.Errors.DataTypeNotSelected"));
            return false;
        }

        // The base name is checked only when it is non-blank and not a comma list; list entries
        // are not checked here.
        if (!StringUtils.isBlank(tagName.getText()) && tagName.getText().indexOf(',') <= 0 &&
                !TagUtilities.isValidName(tagName.getText())) {
            ErrorUtil.showError(
                    BundleUtil.get().getStringLenient(
                            "Designer.Messages.InvalidTagName",
                            tagName.getText())
            );
            return false;
        }

        //Make sure our pattern is valid.
        try {
            if (!StringUtils.isBlank(tagNamePattern.getText())) {
                PatternCompiler.compile(tagNamePattern.getText());
            }
        } catch (ParseException pe) {
            ErrorUtil.showWarning(pe.getLocalizedMessage());
            return false;
        }

        //Make sure the number is valid
        if (tagCountBox.isVisible()) {
            // The box is checked only while visible, because otherwise the count comes from the
            // parameter patterns.
            try {
                Integer.parseInt(tagCountBox.getText());
            } catch (NumberFormatException nfe) {
                ErrorUtil.showError(
                        BundleUtil.get().getStringLenient("UDTInstanceWizard.Errors.InvalidNumberOfTags")
                );
                return false;
            }
        }

        return true;
    }

    //Generate the tags in the wizard so we can add them.
    protected List<TagConfiguration> generateTags() {
        List<TagConfiguration> ret = new ArrayList<>();
        WizardTableModel model = (WizardTableModel) propTable.getModel();
        List<ParameterEntry> params = model.getParameters();
        // Uses the same rule as refreshPreview, so the preview lists exactly the instances that
        // are saved.
        int size = tagCountBox.isVisible() ? Integer.parseInt(tagCountBox.getText()) : model.getTagCount();
        String name = tagName.getText();

        String[] tagNames = generateNames(size);
        for (int i = 0; i < size; i++) {
            // Each instance is a new configuration named by generateNames under the target folder,
            // typed as a UDT instance of the selected type.
            TagConfiguration newInstance = BasicTagConfiguration.createNew(
                    targetLocation.getChildPath(tagNames[i]),
                        new BasicBoundPropertySet(
                                new PropertyValue<>(WellKnownTagProps.TagType, TagObjectType.UdtInstance)
                        )
            );
            newInstance.set(WellKnownTagProps.TypeId, typeSelector.getSelectedItem().toString());
            Map<TagPath,BoundPropertySet> memberProps = new HashMap<>();
            BoundPropertySet rootPs = new BasicBoundPropertySet();
            ret.add(newInstance);
            BoundPropertySet targetPs;
            // Parameters with no member path go on the instance itself; member parameters are
            // grouped per member path, so each member gets one edit child.
            for (ParameterEntry e : params) {
                TagPath mem = e.getMemberId();
                if (mem == null) {
                    targetPs = rootPs;
                } else  {
                    targetPs = memberProps.computeIfAbsent(mem, k -> new BasicBoundPropertySet());
                }
                // Shorter patterns repeat their last value for later instances; a null value, from
                // a row whose pattern was never set, leaves that parameter unset.
                Object pVal = e.getValueFor(i);
                if (pVal != null) {
                    PropertyUtils.setPotentialParameterBoundValue(targetPs, e.getProperty(), e.getValueFor(i));
                }
            }
            // The Parameters property is set only when at least one root value exists.
            if (rootPs.getCount() > 0) {
                newInstance.set(WellKnownTagProps.Parameters, rootPs);
            }


            // A member whose rows all had null values still gets a child carrying an empty
            // parameter set, because computeIfAbsent created it before the null check.
            if (memberProps.size() > 0) {
                for (Map.Entry<TagPath, BoundPropertySet> e : memberProps.entrySet()) {
                    newInstance.addChild(BasicTagConfiguration.createEdit(
                            e.getKey(),new BasicBoundPropertySet(
                                    new PropertyValue<>(WellKnownTagProps.Parameters, e.getValue())
                            )));
                }
            }
        }
        return ret;
    }

    //Save the tags back to the tag provider
    protected void doCommit() {
        List<TagConfiguration> tags = generateTags();
        // Names that already exist are left to the save under CollisionPolicy.Rename; the
        // completion callback does nothing.
        if (tags != null && !tags.isEmpty()) {
            //Let the save routine handle name collisions.
            context.getProgressManager().run(
                    context.getTagManager().saveTagConfigsAsync(tags, CollisionPolicy.Rename, SecurityContext.emptyContext()),
                    r-> {},
                    this
            );
        }
    }

    /**
     * Rebuilds the preview model from scratch: the first column holds the generated names and each
     * further column one parameter's value per instance, using the same getValueFor lookup as
     * generateTags.
     */
    protected void refreshPreview() {
        DefaultTableModel model = new DefaultTableModel();
        WizardTableModel wizModel = (WizardTableModel)propTable.getModel();

        int size = tagCountBox.isVisible() ? Integer.parseInt(tagCountBox.getText()) :
                wizModel.getTagCount();
        List<ParameterEntry> params = wizModel.getParameters();
        String[] names = generateNames(size);
        model.addColumn(BundleUtil.get().getStringLenient("UDTInstanceWizard.Columns.TagName"));
        for (ParameterEntry p : params) {
            model.addColumn(p.getName());
        }
        for (int i = 0; i < size; i++) {
            Object[] vals = new Object[params.size() + 1];
            vals[0] = names[i];
            for (int p = 0; p < params.size(); p++) {
                vals[p + 1] = params.get(p).getValueFor(i);
            }
            model.addRow(vals);
        }
        previewTable.setModel(model);
    }

    protected void refreshNamePatternEnabled() {
        // The pattern applies only to a plain base name, so it is disabled while the base is a
        // comma list.
        tagNamePattern.setEnabled(tagName.getText().indexOf(',') <= 0);
    }

    /**
     * Table model with one row per parameter: the root parameters first, then each member's in
     * getMembers order. Column 1 holds the whole ParameterEntry, so an edit replaces the entry
     * rather than a string.
     */
    protected class WizardTableModel extends AbstractTableModel {
        ParameterModel paramModel;
        List<ParameterEntry> values = new ArrayList<>();

        public WizardTableModel(ParameterModel paramModel) {
            this.paramModel = paramModel;
            if (paramModel != null) {
                // Rows from get(null) carry a null member path, which generateTags treats as the
                // instance's own parameters.
                addValues(null,paramModel.get(null));
                for (TagPath p : paramModel.getMembers()) {
                    addValues(p,paramModel.get(p));
                }
            }
        }

        protected String getParameterName(TagPath memberPath, Property<?> param) {
            if (memberPath == null) {
                return param.getName();
            } else {
                // Member parameters are named by the member path extended with the parameter name,
                // so equal names on different members remain distinct rows.
                return memberPath.getChildPath(param.getName()).toStringPartial();
            }
        }

        protected void addValues(TagPath memPath, BoundPropertySet props) {
            if (props != null) {
                for (Property<?> p : props.getProperties()) {
                    values.add(new ParameterEntry(getParameterName(memPath,p),memPath,p));
                }
            }
        }

        public List<ParameterEntry> getParameters() { return values; }

        /**
         * Returns the largest value count among the rows, or 0 when no row has compiled values.
         */
        public int getTagCount() {
            int val = 0;
            for (ParameterEntry e : values) {
                if (e.getSize() > val) {
                    val = e.getSize();
                }
            }
            return val;
        }

        @Override
        public int getRowCount() {
            return values.size();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0: return String.class;
                case 1: return ParameterEntry.class;
                case 2: return Integer.class;
            }
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0: return BundleUtil.get().getStringLenient("UDTInstanceWizard.Columns.Parameter");
                case 1: return BundleUtil.get().getStringLenient("UDTInstanceWizard.Columns.Pattern");
                case 2: return BundleUtil.get().getStringLenient("UDTInstanceWizard.Columns.Size");
            }
            return "Unknown";
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            ParameterEntry e = values.get(rowIndex);
            switch (columnIndex) {
                case 0: return e.getName();
                case 1: return e;
                case 2: return e.getSize();
            }
            return null;
        }


        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 1;
        }

        /**
         * Set a value in the table
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Only the pattern column accepts values; the incoming entry comes from
            // ParameterEditor.getCellEditorValue.
            if (columnIndex == 1 && rowIndex >= 0) {
                values.set(rowIndex, (ParameterEntry)aValue);
                this.fireTableRowsUpdated(rowIndex,rowIndex);
                // Calls the wizard's updateTagCount, because the new pattern may change the
                // longest count.
                updateTagCount();
            }
        }
    }

    /**
     * Pairs a parameter's identity (display name, member path, property) with its pattern text and
     * compiled values; there are no setters, so an edit produces a new entry.
     */
    protected class ParameterEntry {
        private String displayName;
        private TagPath memId;
        private String pattern;
        private Object[] values;
        private Property<?> prop;

        /**
         * Copies the identity of prev and replaces pattern and values; a null prev gives an entry
         * with no name, member or property.
         */
        public ParameterEntry(ParameterEntry prev, String pattern, Object[] values) {
            this.memId = (prev == null) ? null : prev.memId;
            this.prop = (prev == null) ? null : prev.prop;
            this.displayName = (prev == null) ? null : prev.displayName;
            this.pattern = pattern;
            this.values = values;
        }

        public ParameterEntry(String displayName, TagPath memberId, Property<?> prop) {
            this.displayName = displayName;
            this.memId = memberId;
            this.prop = prop;
        }

        public TagPath getMemberId() {
            return memId;
        }

        public String getPattern() { return pattern; }

        public Property<?> getProperty() { return prop; }

        public int getSize() {
            return values == null ? 0 : values.length;
        }

        public String getName() {
            return displayName;
        }

        @Override
        public String toString() {
            // Returning the pattern lets the table's default renderer show it as the cell text.
            return pattern;
        }

        public Object getValueFor(int pos) {
            // Without compiled values the raw pattern, possibly null, is used for every instance;
            // past the end the last value repeats, so values [1,2] give 2 for position 3.
            if (values == null || values.length == 0) return pattern;
            return pos < values.length ? values[pos] : values[values.length - 1];
        }
    }

    /**
     * Converts Multi instance parameter syntax to values that are used for the parameters.
     */
    protected static class PatternCompiler {
        /**
         * Splits on commas and expands each part in order, so 1-3,x*2 yields 1, 2, 3, x, x.
         */
        public static Object[] compile(String pattern) throws ParseException {
            List<Object> ret = new ArrayList<>();
            String[] parts = pattern.split(",");
            for (String p : parts) {
                parsePart(p,ret);
            }
            return ret.toArray();
        }

        protected static void parsePart(String part, List<Object> ret) throws ParseException {
            // A dash or star counts only after the first character, so -5 or *3 stays a literal
            // part.
            if (part.indexOf('-') > 0) {
                parseRange(part,ret);
            } else if (part.indexOf('*') > 0) {
                parseMultiply(part,ret);
            } else {
                ret.add(part);
            }
        }

        /**
         * Parses start-end with an optional /step, so 1-10/3 gives 1, 4, 7, 10.
         */
        protected static void parseRange(String part, List<Object> ret) throws ParseException {
            int ndx = part.indexOf('-');
            String left = part.substring(0,ndx);
            String right = part.substring(ndx +1);
            String step = null;

            int stepNdx = right.indexOf('/');
            if (stepNdx > 0) {
                String tmpRight = right.substring(0,stepNdx);
                step = right.substring(stepNdx + 1);
                right = tmpRight;
            }

            try {
                int ileft = Integer.parseInt(left);
                int iright = Integer.parseInt(right);
                int istep = step == null ? 1 : Integer.parseInt(step);
                if (istep <= 0) {
                    throw new NumberFormatException(step);
                }
                // Padding is decided by the start text alone: 001-010 gives the strings 001 to
                // 010, while 1-10 gives Integer values.
                Integer lenDiff =
                        left.length() - Integer.valueOf(ileft).toString().length() > 0 ? left.length() : 0;

                // A step of zero or a negative step is reported as an invalid range. If the start is
                // greater than the end, no values are added.
                for (int i = ileft; i <= iright; i += istep) {
                    if (lenDiff > 0) {
                        ret.add(String.format("%0"+lenDiff.toString() + "d",i));
                    } else {
                        ret.add(i);
                    }
                }
            } catch (NumberFormatException e) {
                // Any unparsable number or a step of zero or less becomes a ParseException
                // carrying the localized message with the offending part.
                throw new ParseException(
                        BundleUtil.get().getStringLenient(
                                "UDTInstanceWizard.Errors.InvalidRangePattern",
                                part
                        )
                );
            }

        }

        /**
         * Parses text*count into count copies of text, so A*3 gives A, A, A; a count of zero or
         * less adds nothing.
         */
        protected static void parseMultiply(String part, List<Object> ret) throws ParseException {
            int ndx = part.indexOf('*');
            String left = part.substring(0,ndx);
            String right = part.substring(ndx+1);
            try {
                int cnt = Integer.parseInt(right);
                for (int i = 0; i < cnt; i++) {
                    ret.add(left);
                }
            } catch (NumberFormatException e) {
                throw new ParseException(
                     BundleUtil.get().getStringLenient(
                             "UDTInstanceWizard.Errors.InvalidRepeatPattern",
                             part
                     )
                );
            }
        }
    }

    /**
     * Thrown by PatternCompiler; the constructor argument becomes the message that callers show.
     */
    protected static class ParseException extends Exception {
        public ParseException(String key) {
            super(key);
        }
    }

    /**
     * Handle the editing of the parameter patterns and handle converting them to values.
     */
    protected class ParameterEditor extends DefaultCellEditor {
        /**
         * The entry being edited, kept so that a failed parse can return it unchanged and a
         * successful one can copy its identity.
         */
        ParameterEntry current;

        public ParameterEditor() {
            // A plain text field edits the pattern string, with its border removed so it fits the
            // cell.
            super(new JTextField());
            ((JTextField)getComponent()).setBorder(null);
        }

        @Override
        public Object getCellEditorValue() {
            // On a parse error the warning is shown and the old entry is returned, so the row
            // keeps its previous pattern.
            String pattern = (String)super.getCellEditorValue();
            try {
                Object[] vals = PatternCompiler.compile(pattern);
                return new ParameterEntry(current,pattern,vals);
            } catch (ParseException pe) {
                ErrorUtil.showWarning(pe.getLocalizedMessage());
                return current;
            }
        }

        @Override
        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column
        ) {
            // The cell value is the whole ParameterEntry; only its pattern text goes into the text
            // field.
            current = (ParameterEntry)value;
            return super.getTableCellEditorComponent(
                    table,current == null ? null : current.getPattern(),isSelected,row,column
            );
        }
    }

}
