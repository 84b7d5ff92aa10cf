/*
 * Builds the General tab of the tag editor: a banner on top and a scrolling single-column stack of
 * section panels below it. The constructor first computes two data-type option arrays, then asks
 * the overridable factory methods for panels in order (general, the OPC panel if enabled, then any
 * extras). Each panel is added to the viewport, and the property editors of each TagEditingPanel
 * are gathered into the inherited allFields collection. init hands the controller to every
 * TagEditingPanel before calling the superclass init. The OPC panel hides itself unless the tag is
 * an OPC tag.
 */
package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedEnumListCellRenderer;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedListCellRenderer;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;
import com.garvozo.ignition.designer.sqltags.editor.editors.AbstractTagPropEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.EditableStringDropdownEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.FixedDropdownEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.InvalidEditException;
import com.garvozo.ignition.designer.sqltags.editor.editors.StringPropEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.TagValueEditor;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceSelectionFactory;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class GeneralCategory extends AbstractTagEditingCategory {

    List<JComponent> panels;
    JPanel viewPortPanel;
    /**
     * Every DataType except Text, ByteArray and Document; offered as data type choices when the
     * edited tag is a Client tag.
     */
    DataType[] dataTypesWithDataset;
    /**
     * Every DataType except Text, ByteArray and DataSet; offered for all other tags and also the
     * base list for the OPC source data type dropdown.
     */
    DataType[] dataTypesWithoutDataset;
    protected DesignerContext context;
    protected TagReferenceSelectionFactory refFactory;

    public GeneralCategory(DesignerContext context, TagReferenceSelectionFactory refFactory) {
        this(context, refFactory, IconUtil.S_32);
    }

    public GeneralCategory(DesignerContext context, TagReferenceSelectionFactory refFactory, IconUtil.Size iconSize) {
        super("TagEditor.General.TileName", VectorIcons.getInteractive("settings"));
        this.context = context;
        this.refFactory = refFactory;

        setName("TagEditor-GeneralCategory");
        // Both arrays must be filled before createEditingPanels runs, because BasicOPCPanel copies
        // dataTypesWithoutDataset inside its constructor.
        dataTypesWithDataset = EnumSet.complementOf(EnumSet.of(DataType.Text, DataType.ByteArray, DataType.Document)).toArray(new DataType[0]);
        dataTypesWithoutDataset = EnumSet.complementOf(EnumSet.of(DataType.Text, DataType.ByteArray, DataType.DataSet)).toArray(new DataType[0]);

        // Panels are built before viewPortPanel exists, so addPanels has to wait until the
        // viewport is created below.
        panels = createEditingPanels();

        setLayout(new BorderLayout());
        add(createBanner("TagEditor.General.Title"), BorderLayout.NORTH);

        // "hidemode 3" lets an invisible panel, such as the hidden OPC panel, take no space at
        // all; "wrap 1" stacks the panels in one column.
        viewPortPanel = new JPanel(new MigLayout("ins 16, hidemode 3, wrap 1", "fill, grow"));
        JScrollPane scrollPane = new JScrollPane(viewPortPanel);
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);
        addPanels(panels);
    }

    /**
     * Adds each panel to the viewport in list order. Only TagEditingPanel instances contribute
     * editors to allFields; a null or empty editor collection is skipped, and other components are
     * shown without editors.
     */
    protected void addPanels(List<JComponent> panels) {
        for (JComponent panel : panels) {
            viewPortPanel.add(panel);
            if (panel instanceof TagEditingPanel) {
                Collection<AbstractTagPropEditor> col = ((TagEditingPanel) panel).getPropertyEditors();
                if (col != null && col.size() > 0) {
                    allFields.addAll(col);
                }
            }
        }

    }

    /**
     * The list order is the display order: general, OPC, then additional panels. A null panel from
     * a factory method is dropped, and a null or empty additional list adds nothing.
     */
    protected List<JComponent> createEditingPanels() {
        List<JComponent> ret = new ArrayList<>();
        JComponent panel = createGeneralPanel();
        if (panel != null) {
            ret.add(panel);
        }

        if (showOPCPanel()) {
            panel = createOPCPanel();
            if (panel != null) {
                ret.add(panel);
            }
        }

        List<JComponent> addPanels = createAdditionalPanels();

        if (addPanels != null && addPanels.size() > 0) {
            ret.addAll(addPanels);
        }
        return ret;
    }

    @Override
    public void init(TagEditController tag) {
        for (JComponent panel : panels) {
            if (panel instanceof TagEditingPanel) {
                ((TagEditingPanel) panel).init(tag);
            }
        }
        super.init(tag);
    }


    protected JComponent createGeneralPanel() {
        return new BasicGeneralPanel();
    }

    protected JComponent createOPCPanel() {
        return new BasicOPCPanel();
    }

    /**
     * Use this to add additional panels, by default, it returns an empty list.
     *
     * @return a list of panels to add below the OPC Panel
     */
    protected List<JComponent> createAdditionalPanels() {
        return new ArrayList<>();
    }

    /**
     * When a subclass returns false, createOPCPanel is never called and the category has no OPC
     * section.
     */
    protected boolean showOPCPanel() {
        return true;
    }

    @Override
    public boolean isRelevantFor(TagEditController tag) {
        // The General tab is shown for every tag.
        return true;
    }

    /**
     * When false, BasicGeneralPanel leaves out the Enabled and Access Rights dropdowns.
     */
    protected boolean showSQLTagProperties() {
        return true;
    }

    /**
     * Holds the name, value and data type editors, plus the Enabled and Access Rights editors if
     * showSQLTagProperties allows them. It uses a three-column layout in which name and value each
     * span a full row, and data type, enabled and access rights share the row after them.
     */
    protected class BasicGeneralPanel extends JPanel implements TagEditingPanel {

        TagEditController currentController;
        FixedDropdownEditor<DataType> datatypeField;
        List<AbstractTagPropEditor> editors;

        public BasicGeneralPanel() {
            setLayout(new MigLayout("fill", "[fill][fill][fill]"));
            setName("TagEditor-GeneralProperties");
            editors = new ArrayList<>();

            // The name editor validates text and writes it to the controller as it is typed, and
            // it works on trimmed text throughout.
            StringPropEditor nameField = new StringPropEditor(TagProp.Name) {
                @Override
                public void init(TagEditController tag) {
                    super.init(tag);
                    // The name stays read-only when several tags are edited together or when
                    // editing flag 2048 is not set.
                    if (tag.isMulti() || !tag.getEditingFlags().hasFlag(2048)) {
                        setDisabled(true);
                    }
                }

                @Override
                protected void checkCurrentEdit() throws InvalidEditException {
                    // Validation and the write both use the trimmed value, so "  Pump1 " is
                    // checked and stored as "Pump1".
                    if (!TagUtilities.isValidName(getValue())) {
                        throw new InvalidEditException("Invalid tag name.");
                    }

                    getTagController().set(TagProp.Name, getValue());
                }

                @Override
                protected boolean supportsValueOverride() {
                    return false;
                }

                @Override
                protected void onTextValueEdited() {
                    // Each keystroke pushes the name to the controller. A rejected name shows an
                    // inline error instead of throwing, and the superclass handler runs in either
                    // case.
                    if (editEnabled && getTagController() != null) {
                        try {
                            getTagController().set(TagProp.Name, getValue());
                            clearError();
                        }
                        catch (InvalidEditException e) {
                            showError(e.getMessage());
                        }
                    }
                    super.onTextValueEdited();
                }

                @Override
                public String getValue() {
                    // For example, " Tank " becomes "Tank" for checking, live edits and commit.
                    return super.getValue().trim();
                }
            };
            nameField.setName("sqltags-general-name");

            editors.add(nameField);
            add(nameField, "span 3, grow, wrap");

            // Starts with every DataType value, but init narrows the options to one of the two
            // filtered arrays before the superclass init runs.
            datatypeField = new FixedDropdownEditor<DataType>("SQLTag.Prop.DataType", DataType.values(), TagProp.DataType) {
                @Override
                public void init(TagEditController tag) {
                    // A null controller gets the list without DataSet.
                    if (tag != null && tag.getType() == TagType.Client) {
                        setOptions(dataTypesWithDataset);
                    } else
                        setOptions(dataTypesWithoutDataset);
                    super.init(tag);
                }

                @Override
                public void commit() {
                    DataType v = getValue();
                    // Picking DateTime swaps the format string for a date pattern only if the tag
                    // still has the default format. A custom format is kept: for example,
                    // "#,##0.00" stays, while the default becomes "yyyy-MM-dd h:mm:ss aa".
                    if (v == DataType.DateTime) {
                        // Replace the default format string with a date format
                        if (TagProp.FormatString.getDefaultValue().equals(getTagController().getOrDefault(TagProp.FormatString))) {
                            getTagController().set(TagProp.FormatString, "yyyy-MM-dd h:mm:ss aa");
                        }
                    }
                    // The format string is written before the data type, and reset follows the
                    // write.
                    getTagController().set(TagProp.DataType, v);
                    reset();
                }
            };
            datatypeField.setName("sqltags-general-datatype");

            datatypeField.setRenderer(new LocalizedEnumListCellRenderer("enums.DataType"));

            // Pushes each dropdown selection to the controller immediately, but only while
            // currentController is non-null.
            datatypeField.addItemListener(e -> {
                if (currentController != null) {
                    currentController.set(TagProp.DataType, datatypeField.getValue());
                }
            });

            // The value editor is given the data type dropdown it belongs with. It is placed
            // before the data type field so that it takes its own full-width row.
            TagValueEditor valueField = new TagValueEditor("SQLTag.Prop.Value", datatypeField);
            valueField.setName("sqltags-general-value");
            editors.add(valueField);

            add(valueField, "span 3, grow, hidemode 3, wrap");

            editors.add(datatypeField);
            add(datatypeField);

            if (showSQLTagProperties()) {
                FixedDropdownEditor<Boolean> enabledField =
                        new FixedDropdownEditor<Boolean>("SQLTag.Prop.Enabled", new Boolean[]{true, false}, TagProp.Enabled);
                enabledField.setName("sqltags-general-enabled");
                // Maps true to the "yes" key and false to the "no" key in the "words" bundle.
                enabledField.setRenderer(new LocalizedListCellRenderer("words") {
                    protected String getKeyNameForValue(Object value) {
                        return (boolean) value ? "yes" : "no";
                    }
                });
                editors.add(enabledField);
                add(enabledField);


                FixedDropdownEditor<AccessRightsType> accessField = new FixedDropdownEditor<>("SQLTag.Prop.AccessRights",
                        AccessRightsType.values(), TagProp.AccessRights);
                accessField.setName("sqltags-general-accessrights");
                accessField.setRenderer(new LocalizedEnumListCellRenderer("sqltags.enums.AccessRightsType"));
                editors.add(accessField);
                add(accessField);
            }

            setBorder(new CategorySectionBorder("TagEditor.General.GeneralProps.BorderTitle"));
        }

        @Override
        public Collection<AbstractTagPropEditor> getPropertyEditors() {
            return editors;
        }

        @Override
        public void init(TagEditController controller) {
            if (controller != null && controller.getType() == TagType.Client) {
                datatypeField.setOptions(dataTypesWithDataset);
            } else
                datatypeField.setOptions(dataTypesWithoutDataset);

        }
    }


    /**
     * Shows the OPC server, item path and source data type editors, plus a chooser button placed
     * next to the server field.
     */
    protected class BasicOPCPanel extends JPanel implements TagEditingPanel {
        protected EditableStringDropdownEditor opcserverField;
        protected StringPropEditor opcpathField;
        protected FixedDropdownEditor<DataType> opcTypeField;
        ChooseOPCButton chooseOPCButton;


        public BasicOPCPanel() {
            setName("TagEditor-OPCProperties");
            setLayout(new MigLayout("fill"));
            // createOPCServerOptions is overridable and runs during construction, so an override
            // must not rely on subclass fields set later.
            opcserverField = new EditableStringDropdownEditor(TagProp.OPCServer, createOPCServerOptions());
            opcserverField.setName("sqltags-opc-server");

            opcpathField = new StringPropEditor(TagProp.OPCItemPath);
            opcpathField.setName("sqltags-opc-path");
            opcpathField.enableExpandables();

            // Flatten the chooser button's styling
            chooseOPCButton = createOPCChooserButton();
            chooseOPCButton.setBorderPainted(false);
            chooseOPCButton.setMargin(new Insets(0, 0, 0, 0));
            chooseOPCButton.setName("sqltags-opc-chooseopcbutton");

            // Same styling for the server field's own accessory button
            List<JComponent> items = opcserverField.getAccessoryComponents();
            // Only the first accessory is restyled, and only when it is a JButton.
            if (!items.isEmpty() && items.get(0) instanceof JButton) {
                JButton button = (JButton) items.get(0);
                button.setBorderPainted(false);
                button.setMargin(new Insets(0, 0, 0, 0));
            }


            // A new list is built so the chooser button sits after the server field's existing
            // accessories.
            List<JComponent> accessoryItems = new ArrayList<>(items);
            accessoryItems.add(chooseOPCButton);
            opcserverField.setAccessoryItems(accessoryItems);


            add(opcserverField, "pushx, growx, wrap");

            add(opcpathField, "pushx, growx, wrap");

            // Leading null entry lets the source data type be cleared
            DataType[] options = new DataType[dataTypesWithoutDataset.length + 1];
            System.arraycopy(dataTypesWithoutDataset, 0, options, 1, dataTypesWithoutDataset.length);

            opcTypeField = new FixedDropdownEditor<DataType>("TagEditor.General.OPCProps.OPCDataTypeTitle", options, TagProp.SourceDataType) {

                @Override
                protected void checkCurrentEdit() throws InvalidEditException {

                }

                @Override
                public void commit() {
                    DataType v = getValue();
                    // Choosing null removes SourceDataType from the tag instead of storing a null
                    // value.
                    if (v == null) {
                        getTagController().remove(TagProp.SourceDataType);
                    } else {
                        getTagController().set(TagProp.SourceDataType, v);
                    }
                    reset();
                }
            };
            opcTypeField.setName("sqltags-opc-datatype");
            opcTypeField.setRenderer(new LocalizedEnumListCellRenderer("sqltags.enums.friendly.DataType"));
            add(opcTypeField);

            setBorder(new CategorySectionBorder("TagEditor.General.OPCProps.BorderTitle"));

            // This replaces the name set at the start of the constructor, so the panel's final
            // name is "TagEditor-OPCPanel".
            setName("TagEditor-OPCPanel");
        }

        protected ChooseOPCButton createOPCChooserButton() {
            return new ChooseOPCButton(context, opcserverField, opcpathField);
        }

        protected EditableStringDropdownEditor.OPCServers createOPCServerOptions() {
            return new EditableStringDropdownEditor.OPCServers();
        }


        @Override
        public Collection<AbstractTagPropEditor> getPropertyEditors() {
            // Returns exactly the three property editors; the chooser button is not included.
            return Arrays.asList(opcserverField, opcpathField, opcTypeField);
        }

        @Override
        public void init(TagEditController controller) {
            // The controller must be non-null here. Only the server and path editors have their
            // enabled state toggled; the source data type dropdown keeps its state.
            boolean isOPC =  controller.getType() == TagType.OPC;
            setVisible(isOPC);
            opcserverField.setEnabled(isOPC);
            opcpathField.setEnabled(isOPC);
        }
    }
}
