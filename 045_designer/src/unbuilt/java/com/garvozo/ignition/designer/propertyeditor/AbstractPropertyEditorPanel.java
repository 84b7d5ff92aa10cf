/*
 * Base Swing panel for editing one singleton project resource in the designer. Subclasses build
 * their controls and pass them to listenTo, which attaches one lazily created listener; any edit
 * then sets the changed flag and fires a "changed" property event. The javadoc contract is
 * initProps to fill the UI, dryCommit to validate and commit to build the model object. revert
 * deletes the project's singleton resource of getResourceType(). override copies an existing one
 * into this project, or builds a new one from default values through initProps(null), commit and
 * serialize. State and its listeners track whether the resource is standalone, inherited or
 * overridden.
 */
package com.garvozo.ignition.designer.propertyeditor;

import com.garvozo.ignition.client.icons.InteractiveVectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.Scrollable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * <p>
 * AbstractPropertyEditorPanel is a scrollable panel with additional methods to support
 * creating resources.
 * </p>
 */
public abstract class AbstractPropertyEditorPanel extends JPanel implements Scrollable {

    /**
     * Callbacks registered with addStateChangeListener; setState calls each one with the new
     * state, in the order they were added.
     */
    interface StateListener {
        void onStateChanged(State state);
    }

    /**
     * STANDALONE carries a null icon, so callers of getIcon must handle null.
     */
    public enum State {
        STANDALONE(null),
        INHERITED(VectorIcons.getInteractive("resource-inherited")),
        OVERRIDDEN(VectorIcons.getInteractive("resource-overridden"));

        private final InteractiveVectorIcon icon;

        State(InteractiveVectorIcon icon) {
            this.icon = icon;
        }

        @Nullable
        public InteractiveVectorIcon getIcon() {
            return icon;
        }
    }

    /**
     * Matches the literal text "Panel"; getResourceName removes every match from the class's
     * simple name.
     */
    private static final Pattern PANEL = Pattern.compile("Panel");

    /**
     * Dirty flag that ComponentChangeListener sets to true; it goes back to false only through
     * setChanged.
     */
    protected boolean changed = false;
    protected State state = State.STANDALONE;

    /**
     * Created on first use by getListener, and one instance is shared by every control passed to
     * listenTo.
     */
    private transient ComponentChangeListener compChangeListener;
    /**
     * There is no duplicate check, so a listener added twice is notified twice.
     */
    private final List<StateListener> listeners = new ArrayList<>();

    /**
     * A null layout means absolute positioning, so subclasses using this constructor must place
     * their components themselves.
     */
    protected AbstractPropertyEditorPanel() {
        super(null);
    }

    protected AbstractPropertyEditorPanel(LayoutManager l) {
        super(l);
    }

    public void setChanged(boolean b) {
        boolean oldValue = changed;
        changed = b;
        // Component.firePropertyChange skips equal boolean values, so only real transitions are
        // heard. For example, after the first keystroke sets true, later keystrokes fire nothing.
        firePropertyChange("changed", oldValue, b);
    }

    protected ComponentChangeListener getListener() {
        if (compChangeListener == null) {
            compChangeListener = new ComponentChangeListener();
        }
        return compChangeListener;
    }

    /**
     * Item events fire on selection changes; a single change can deliver both a deselect and a
     * select, but only the first one changes the flag.
     */
    protected void listenTo(JComboBox<?>... comboBoxes) {
        for (JComboBox<?> comboBox : comboBoxes) {
            comboBox.addItemListener(getListener());
        }
    }

    protected void listenTo(AbstractProfileOptionDropdown... profileDropdowns) {
        for (AbstractProfileOptionDropdown dropdown : profileDropdowns) {
            dropdown.addItemListener(getListener());
        }
    }

    protected void listenTo(AbstractButton... buttons) {
        for (AbstractButton button : buttons) {
            button.addItemListener(getListener());
        }
    }

    protected void listenTo(JTextComponent... textComps) {
        for (JTextComponent textComponent : textComps) {
            // The listener goes on the current Document, so this must be called after any
            // setDocument, or later edits go unnoticed.
            textComponent.getDocument().addDocumentListener(getListener());
        }
    }

    protected void listenTo(JSpinner... spinners) {
        for (JSpinner spinner : spinners) {
            // The listener is attached to the model, not the spinner, so replacing the model
            // afterwards drops it. The slider overload below works the same way.
            spinner.getModel().addChangeListener(getListener());
        }
    }

    protected void listenTo(JSlider... sliders) {
        for (JSlider slider : sliders) {
            slider.getModel().addChangeListener(getListener());
        }
    }

    public abstract String getCategory();

    public abstract String getTitleKey();

    public String getResourceName() {
        // For example, a class named DatabasePanel yields "Database"; every occurrence is removed,
        // not just a trailing one.
        return PANEL.matcher(getClass().getSimpleName()).replaceAll("");
    }

    /**
     * Initializes the panel's ui using the given data model. This method is also responsible for adding all the required
     * data binding to the UI components. If data is {@code null}, default values must be used instead.
     */
    public abstract void initProps(Object data);

    /**
     * Notify the panel that the enclosing dialog has been closed.
     */
    public void notifyClosed() {
    }

    /**
     * Tells whether the ui contents are different from last time data was synced.
     */
    public boolean isChanged() {
        return changed;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        // Listeners are notified even when the new state equals the old one.
        listeners.forEach(l -> l.onStateChanged(state));
    }

    public void addStateChangeListener(StateListener listener) {
        listeners.add(listener);
    }

    /**
     * Checks whether the contents of the ui can be committed.
     * <p>
     * In the case of an invalid state, panels must report a user-friendly message and return {@code false}. If an
     * unexpected runtime error occurs, do not catch the exception, pass it up the stack.
     */
    public boolean dryCommit() {
        // By default every UI state is accepted; subclasses override this to validate.
        return true;
    }

    /**
     * <p>
     * Updates the data model to match the contents of the ui, returns the freshly built model.
     * </p>
     *
     * @return the freshly built model.
     */
    public abstract Object commit();

    /**
     * If no singleton of getResourceType() exists, nothing happens. A ResourceNotFoundException
     * raised during deletion is shown to the user, not thrown. The assert is checked only when
     * assertions are enabled.
     */
    public void revert(DesignerContext context) {
        DesignableProject project = context.getProject();
        assert(project != null);

        project.getSingletonResource(getResourceType()).ifPresent(existing -> {
            try {
                project.deleteResource(existing.getResourcePath());
            } catch (ResourceNotFoundException e) {
                ErrorUtil.showError(String.format("Unable to revert changes to singleton resource '%s'", getResourceName()), e);
            }
        });
    }

    public void override(DesignerContext context) {
        DesignableProject project = context.getProject();
        assert(project != null);

        // An existing singleton is copied with this project's name and restricted cleared, which
        // makes it this project's own resource.
        ProjectResource resource = project.getSingletonResource(getResourceType())
            .map(existing -> existing.copy(b -> b.setProjectName(project.getName()).setRestricted(false)))
            .orElseGet(() -> {
                // Resetting the controls to defaults also discards whatever the user had entered,
                // so commit returns the default model.
                initProps(null);    // initialize controls to defaults
                Object object = commit();

                try {
                    // The new resource sits at the type's root path, uses the scope from
                    // getResourceScope, and holds the bytes from serialize.
                    return ProjectResource.newBuilder()
                        .setProjectName(project.getName())
                        .setResourcePath(getResourceType().rootPath())
                        .setApplicationScope(getResourceScope())
                        .putData(this.serialize(context, object))
                        .build();
                } catch (Exception e) {
                    // Any failure in serializing or building is shown to the user, and null is
                    // returned, so no resource is written.
                    ErrorUtil.showError(String.format("Unable to override singleton resource '%s'", BundleUtil.i18n(getTitleKey())), e);
                }

                return null;
            });

        // A null resource only comes from the failure path above.
        if (resource != null) {
            project.createOrModify(resource);
        }
    }

    /**
     * Serializes the single model object to binary using the context's serializer; deserialize is
     * the reverse path, logging through the dialog's logger. Exceptions from either method
     * propagate.
     */
    public byte[] serialize(DesignerContext context, Object object) throws Exception {
        XMLSerializer xmlSerializer = context.createSerializer();
        xmlSerializer.addObject(object);
        return xmlSerializer.serializeBinary(true);
    }

    public Object deserialize(DesignerContext context, byte[] data) throws Exception {
        return context.deserialize(data, PropertyEditorDialog.log);
    }

    public abstract ResourceType getResourceType();

    public int getResourceScope() {
        // Subclasses override this to change the application scope that override writes into a new
        // resource.
        return 7;
    }

    /**
     * <p>
     * Retrieves the value of the given spinner in the form of an int.
     * </p>
     */
    protected int intValueOf(JSpinner jSpinner) {
        // Casting to Number accepts any numeric spinner model. Fractions are truncated (2.9
        // becomes 2), and a non-numeric value throws ClassCastException.
        return ((Number) jSpinner.getValue()).intValue();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // The panel scrolls 15 pixels per unit and 50 per block, whatever the orientation or
        // direction.
        return 15;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 50;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Tracking the width sizes the panel to the viewport, so it never scrolls horizontally;
        // not tracking the height lets a tall panel scroll vertically.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /**
     * Implements five listener interfaces so one instance can observe any kind of control, and
     * every callback only marks the panel changed. listenTo never registers it as an
     * ActionListener or PropertyChangeListener; those roles are available through getListener.
     */
    protected class ComponentChangeListener implements ActionListener, ItemListener, DocumentListener, PropertyChangeListener, ChangeListener {

        public ComponentChangeListener() {
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            setChanged(true);
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            setChanged(true);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            setChanged(true);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            setChanged(true);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            setChanged(true);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            setChanged(true);
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            setChanged(true);
        }
    }
}
