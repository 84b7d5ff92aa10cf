package com.garvozo.ignition.designer.sqltags.editor.editors;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.sqltags.editor.ExpandablesIntelliHints;
import com.garvozo.ignition.designer.sqltags.editor.TagEditController;
import com.garvozo.ignition.designer.sqltags.editor.borders.EditorBorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * Base of the classic tag editor's property editors: one editing component (from
 * {@link #initMainComponent()}) with an optional label before it and small accessory buttons
 * after it, and a line for an error message below.
 * <p>
 * An editor is given each edited tag through {@link #init(TagEditController)}, reports each change
 * of its value to its change listeners, says whether its value was changed
 * ({@link #isValueModified()}) and whether the value is acceptable ({@link #checkCurrentEdit()}),
 * and writes it to the tag on {@link #commit()}.
 * <p>
 * When several tags are edited at once, a check box before the editor says whether this property
 * is to be written to all of them; it is ticked when the value is edited. When the tag inherits
 * its configuration and the editor supports overriding, an override box before the editor says
 * whether the tag overrides the inherited value: the editor is only editable while it does, and
 * clearing the box drops the override.
 */
public abstract class AbstractTagPropEditor extends JPanel {

    /**
     * No accessory buttons.
     */
    public static final List<JComponent> NO_ACC_BTNS = Collections.emptyList();

    protected TagEditController tag;

    /**
     * Ticked when this property is to be written to every tag of a multi-tag edit.
     */
    protected JCheckBox multiBox;

    protected OverrideControl overrideControl;

    /**
     * Set when the editor may not be used for the current tag.
     */
    protected boolean disabled = false;

    private final String labelKey;
    private JLabel label;
    private JComponent mainComponent;
    private final JPanel accessoryPanel = new JPanel(new MigLayout("ins 0, gap 2"));
    private List<JComponent> accessoryItems = new ArrayList<>();
    private final JLabel errorLabel = new JLabel();
    private boolean fill = false;
    private boolean expandablesEnabled = false;
    private ExpandablesIntelliHints expandablesHints;
    /**
     * Set while init loads a tag, so change events fired during loading do not tick the multi-edit
     * box.
     */
    private boolean initializing = false;
    private final EventListenerList changeListeners = new EventListenerList();

    protected AbstractTagPropEditor() {
        this(null);
    }

    /**
     * @param labelKey bundle key of the label shown before the editing component, or null for none
     */
    protected AbstractTagPropEditor(String labelKey) {
        super(new MigLayout("ins 0, hidemode 3, fillx"));
        this.labelKey = labelKey;

        multiBox = new JCheckBox();
        multiBox.setToolTipText(BundleUtil.get().getStringLenient("TagEditor.MultiEdit.Tooltip"));
        multiBox.setVisible(false);

        overrideControl = new OverrideControl();
        overrideControl.setVisible(false);
        overrideControl.addActionListener(e -> onOverrideToggled());

        errorLabel.setForeground(IgnitionLookAndFeel.Colors.IconNegative);
        errorLabel.setVisible(false);
    }

    /**
     * Builds the editor; subclasses call it from their constructors, once the state that
     * {@link #initMainComponent()} needs is set.
     */
    protected void initComponents() {
        // Clearing first lets initComponents run again without adding the components twice.
        removeAll();
        mainComponent = initMainComponent();
        List<JComponent> buttons = initButtons();
        // The list is copied, so it may be the unmodifiable NO_ACC_BTNS; null means no buttons.
        accessoryItems = buttons == null ? new ArrayList<>() : new ArrayList<>(buttons);

        // Row order is multi box, override box, label, editing component, then accessories, which
        // end the row; the error line spans the full width below.
        add(multiBox);
        add(overrideControl);
        if (labelKey != null) {
            label = new JLabel(BundleUtil.get().getStringLenient(labelKey));
            add(label);
        }
        add(mainComponent, fill ? "grow, push" : "growx, pushx");
        add(accessoryPanel, "wrap");
        // Runs after the accessory panel is added; it fills the panel and hides it when there are
        // no items.
        refreshAccessories();
        add(errorLabel, "span, growx");
    }

    /**
     * The component that edits the value.
     */
    protected abstract JComponent initMainComponent();

    /**
     * The accessory buttons shown after the editing component; none by default.
     */
    protected List<JComponent> initButtons() {
        return NO_ACC_BTNS;
    }

    public List<JComponent> getAccessoryComponents() {
        return Collections.unmodifiableList(accessoryItems);
    }

    public void setAccessoryItems(List<JComponent> items) {
        accessoryItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        refreshAccessories();
    }

    private void refreshAccessories() {
        accessoryPanel.removeAll();
        for (JComponent item : accessoryItems) {
            // Items follow the editor's current enabled state.
            item.setEnabled(isEnabled());
            accessoryPanel.add(item);
        }
        accessoryPanel.setVisible(!accessoryItems.isEmpty());
        revalidate();
        repaint();
    }

    /**
     * Puts a titled border, from the bundle key, around the editor; a null key leaves the border.
     */
    public void setBorderText(String borderKey) {
        if (borderKey != null) {
            setBorder(new EditorBorder(borderKey, this));
        }
    }

    /**
     * Whether the editing component takes the height available, not only the width.
     */
    public void setFill(boolean fill) {
        this.fill = fill;
        // Before initComponents, or when the component sits elsewhere, only the flag is kept;
        // initComponents reads it when adding the component.
        if (mainComponent != null && mainComponent.getParent() == this && getLayout() instanceof MigLayout layout) {
            layout.setComponentConstraints(mainComponent, fill ? "grow, push" : "growx, pushx");
            revalidate();
        }
    }

    /**
     * Offers the tag's "{parameter}" references while typing in the editor's text component
     * ({@link #getExpandablesTarget()}), when the edited tag has parameters.
     */
    public void enableExpandables() {
        expandablesEnabled = true;
        JTextComponent target = getExpandablesTarget();
        // Hints are made once. Without a target the flag still stays set, so init tries again on
        // every tag.
        if (target != null && expandablesHints == null) {
            expandablesHints = new ExpandablesIntelliHints(target) {
                @Override
                protected String[] getCurrentOptions() {
                    // Read on each request, so the hints follow the tag last given to init; no tag
                    // gives no options.
                    return tag == null ? null : tag.getExpandibles();
                }
            };
        }
    }

    /**
     * The text component that references are offered in; none by default.
     */
    protected JTextComponent getExpandablesTarget() {
        return null;
    }

    /**
     * Shows the editor for the tag. Subclasses load the tag's value after calling this.
     */
    public void init(TagEditController tag) {
        initializing = true;
        try {
            this.tag = tag;
            clearError();

            boolean multi = tag != null && tag.isMulti();
            multiBox.setVisible(multi);
            // Each tag load starts with the property not chosen for writing.
            multiBox.setSelected(false);

            boolean overridable = tag != null && tag.isInherited() && supportsValueOverride();
            overrideControl.setVisible(overridable);
            // Ticked only when the box is shown and the tag already overrides the property.
            overrideControl.setSelected(overridable && isValueOverridden());

            // Clears a previous disabled state and recomputes enabling from the override box just
            // set.
            setDisabled(false);
            if (expandablesEnabled && expandablesHints == null) {
                enableExpandables();
            }
        } finally {
            initializing = false;
        }
    }

    /**
     * Writes the editor's value to the tag.
     */
    public abstract void commit();

    /**
     * Whether the value differs from the tag's.
     */
    public abstract boolean isValueModified();

    /**
     * Whether there is something to write: in a multi-tag edit, whether the property was chosen
     * for writing; otherwise whether the value was changed.
     */
    public boolean isModified() {
        if (tag != null && tag.isMulti()) {
            // In a multi-tag edit only the box decides, even if the value equals the loaded one.
            return multiBox.isSelected();
        }
        return isValueModified();
    }

    /**
     * Whether the current value may be written; an invalid value shows its reason below the
     * editor.
     */
    public boolean isEditValid() {
        // An unmodified value is never checked, so it cannot block writing.
        if (!isModified()) {
            clearError();
            return true;
        }
        try {
            checkCurrentEdit();
            clearError();
            return true;
        } catch (InvalidEditException e) {
            showError(e.getMessage());
            return false;
        }
    }

    /**
     * Throws when the current value may not be written; accepts anything by default.
     */
    protected void checkCurrentEdit() throws InvalidEditException {
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        // Without an override box the editor counts as overriding; with one, only a ticked box
        // allows editing.
        boolean overriding = !overrideControl.isVisible() || overrideControl.isSelected();
        setEnabled(!disabled && overriding);
        // The boxes stay usable while the editor is locked by an unticked override box, so the
        // override can still be taken.
        overrideControl.setEnabled(!disabled);
        multiBox.setEnabled(!disabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (label != null) {
            label.setEnabled(enabled);
        }
        if (mainComponent != null) {
            mainComponent.setEnabled(enabled);
        }
        for (JComponent item : accessoryItems) {
            item.setEnabled(enabled);
        }
        repaint();
    }

    /**
     * Whether the editor offers overriding an inherited value.
     */
    protected boolean supportsValueOverride() {
        return true;
    }

    /**
     * Whether the tag overrides the inherited value of this property.
     */
    protected boolean isValueOverridden() {
        return false;
    }

    /**
     * Drops the tag's override of this property, so it takes the inherited value again.
     */
    protected void revertOverride() {
    }

    private void onOverrideToggled() {
        if (tag == null) {
            return;
        }
        // Clearing drops the override and reloads the tag through init, the subclass's if
        // overridden, which shows the inherited value and locks the editor. Ticking only unlocks
        // it; the value stays until edited.
        if (!overrideControl.isSelected()) {
            revertOverride();
            init(tag);
        } else {
            setEnabled(!disabled);
            fireStateChanged();
        }
    }

    public TagEditController getTagController() {
        return tag;
    }

    protected void showError(String message) {
        // A null message shows an empty error line.
        errorLabel.setText(message == null ? "" : message);
        errorLabel.setVisible(true);
        revalidate();
    }

    protected void clearError() {
        // Revalidates only when the label actually changes.
        if (errorLabel.isVisible()) {
            errorLabel.setText("");
            errorLabel.setVisible(false);
            revalidate();
        }
    }

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(ChangeListener.class, l);
    }

    /**
     * Tells the listeners that the value changed. In a multi-tag edit, an edit of the value (not
     * the loading of a tag) chooses the property for writing.
     */
    protected void fireStateChanged() {
        // Only a real edit ticks the box: never during init, never while the value equals the
        // tag's, and never unticks it.
        if (!initializing && tag != null && tag.isMulti() && !multiBox.isSelected() && isValueModified()) {
            multiBox.setSelected(true);
        }
        ChangeEvent e = new ChangeEvent(this);
        // getListeners returns a copy, so listeners added or removed while notifying do not affect
        // this round.
        for (ChangeListener l : changeListeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }
}
