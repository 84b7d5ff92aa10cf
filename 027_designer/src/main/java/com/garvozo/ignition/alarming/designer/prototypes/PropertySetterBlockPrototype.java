/*
 * Supplies the designer side of a pipeline block that sets a property: its icons, its searchable
 * properties, a preview label and an editing panel. The preview label reads PROPERTY_ID from the
 * observable block and is refreshed by a listener each time that property changes. The editor
 * panel loads the property id, expression and scope from the block. It writes the property id back
 * on every text change, but writes the expression and scope only when commitEdit is called. The
 * expression editor offers a menu of basic alarm properties, both as a context menu and as a
 * toolbar popup.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.garvozo.ignition.alarming.common.pipelines.PropertySetterBlockProperties;
import com.garvozo.ignition.alarming.designer.api.AbstractBlockPrototype;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockEditor;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedEnumListCellRenderer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmBasedFunctionFactory;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.designer.gui.AbstractPropertyMenuCustomizer;
import com.garvozo.ignition.designer.gui.CustomMenu;
import com.garvozo.ignition.designer.gui.CustomMenuPopupAction;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;
import com.jidesoft.swing.JideMenu;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Prototype for the propertysetter block
 */
public class PropertySetterBlockPrototype extends AbstractBlockPrototype implements PropertySetterBlockProperties {
    private static final Icon ICON = SvgIconUtil.getIcon(PropertySetterBlockPrototype.class, "set-prop", 32, 32);
    private static final Icon SMALL_ICON = VectorIcons.get("set-prop");

    /**
     * Filled once in the constructor with PROPERTY_ID and EXPRESSION, then handed out read-only by
     * getSearchableProperties.
     */
    Collection<Property<?>> searchable = new ArrayList<>();

    public PropertySetterBlockPrototype() {
        super("com.garvozo.propertySetterBlockFactory", "alarm.PipelineBlocks.PropertySetter.Name");

        searchable.add(PROPERTY_ID);
        searchable.add(EXPRESSION);
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public Icon getSmallIcon() {
        return SMALL_ICON;
    }

    @Override
    public JComponent createEditingUI(DesignerContext context, PropertySet block) {
        return new PropertySetterBlockEditor(context, block);
    }

    @Override
    public Collection<Property<?>> getSearchableProperties(PropertySet block) {
        // The block argument is not consulted, so every block reports the same two properties.
        return Collections.unmodifiableCollection(searchable);
    }

    @Override
    public boolean isPreviewPanelSupported() {
        return true;
    }

    @Override
    public void initPreviewPanel(ObservablePropertySet block, JPanel panel) {
        final JLabel property = new JLabel();
        panel.add(property);
        // The label text is set before the listener is registered, so it is correct even if
        // PROPERTY_ID never changes afterwards.
        updatePropertyLabel(block, property);

        // Only PROPERTY_ID refreshes the preview; changes to EXPRESSION or SCOPE do not appear in
        // it.
        block.addPropertyChangeListener(PROPERTY_ID, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updatePropertyLabel(block, property);
            }
        });
    }

    private void updatePropertyLabel(ObservablePropertySet block, JLabel label) {
        String property = block.get(PROPERTY_ID);
        // Blank covers null, empty and whitespace-only values, so "  " shows the warning icon and
        // the no-property text; otherwise the icon is cleared so an earlier warning does not
        // remain.
        if (StringUtils.isBlank(property)) {
            label.setIcon(IgnitionLookAndFeel.StatusIcons.WarningIcon);
            label.setText(BundleUtil.get().getString("alarm.PropertySetterBlock.NoProperty"));
        } else {
            label.setIcon(null);
            label.setText(BundleUtil.i18n("alarm.PropertySetterBlock.PropertyDisplay", property));
        }
    }

    /**
     * Editing panel for one block: the property id text field writes through at once, while the
     * expression editor and scope combo are only read in commitEdit.
     */
    private class PropertySetterBlockEditor extends JPanel implements PipelineBlockEditor {
        PropertySet block;

        JTextField propertyId;
        ExpressionEditor expression;
        JComboBox scope;


        public PropertySetterBlockEditor(DesignerContext context, PropertySet block) {
            super(new MigLayout("fill, ins 2px"));
            this.block = block;

            propertyId = new JTextField();
            expression = new ExpressionEditor(new AlarmBasedFunctionFactory(context.getExpressionFunctionFactory()), ExpressionEditor.Mode.Expression);

            // setup alarm property menu item
            JideMenu.PopupMenuCustomizer menu = new AbstractPropertyMenuCustomizer(
                new ExpressionEditorContextMenu.CodeEditorItemReferenceSelectionHandler(expression.getCodeEditor())
            ) {
                @Override
                protected Collection<Property<?>> getProperties() {
                    // A fresh list is built on each call, so the shared BASIC_BINDABLE_PROPS
                    // collection itself is never handed to the menu.
                    List<Property<?>> ret = new ArrayList<>(CommonAlarmProperties.BASIC_BINDABLE_PROPS);

                    return ret;
                }
            };

            // show the property menu in context
            expression.addContextMenu(new CustomMenu("TagEditor.Alarming.AlarmPropReference.Name", VectorIcons.get("property"), menu));
            // The same customizer backs both the context menu and the toolbar popup, so both list
            // the same alarm properties and insert into the same code editor.
            expression.addToolbarAction(new CustomMenuPopupAction("TagEditor.Alarming.AlarmPropReference", VectorIcons.get("property"), menu));

            // defaultString turns a null stored id into an empty string for the text field.
            this.propertyId.setText(StringUtils.defaultString(this.block.getOrDefault(PropertySetterBlockProperties.PROPERTY_ID)));
            this.expression.setExpression(this.block.getOrDefault(PropertySetterBlockProperties.EXPRESSION));

            setBorder(new CategorySectionBorder("alarm.PropertySetterBlock.Header"));

            add(HeaderLabel.forKey("alarm.PropertySetterBlock.PropertyId"), "wrap");
            add(this.propertyId, "pushx, growx, gapleft 1mm, wrap");

            add(HeaderLabel.forKey("alarm.PropertySetterBlock.Scope"), "wrap");
            scope = new JComboBox(PropertySetterBlockProperties.PropertyScope.values());
            scope.setEditable(false);
            scope.setRenderer(new LocalizedEnumListCellRenderer("alarm.PropertySetterBlock.Scope"));
            // Starts on the stored scope, or on the property's default when none is stored.
            scope.setSelectedItem(block.getOrDefault(PropertySetterBlockProperties.SCOPE));
            add(scope, "pushx, growx, wrap");

            add(HeaderLabel.forKey("alarm.PropertySetterBlock.PropertyValue"), "wrap");
            add(expression, "push,grow,gapleft 1mm");

            // Each insert or removal in the field writes the whole current text to PROPERTY_ID at
            // once. Typing "ab", for example, writes "a" and then "ab".
            this.propertyId.getDocument().addDocumentListener(new CatchAllListener() {
                @Override
                protected void onChange() {
                    PropertySetterBlockEditor.this.block.set(
                        PropertySetterBlockProperties.PROPERTY_ID,
                        PropertySetterBlockEditor.this.propertyId.getText());
                }
            });
        }

        @Override
        public void commitEdit() {
            block.set(PropertySetterBlockProperties.EXPRESSION, expression.getExpression());
            PropertySetterBlockProperties.PropertyScope s = (PropertySetterBlockProperties.PropertyScope) scope.getSelectedItem();
            // A null combo selection is stored as Local rather than left unset.
            block.set(PropertySetterBlockProperties.SCOPE, s == null ? PropertySetterBlockProperties.PropertyScope.Local : s);


        }
    }
}
