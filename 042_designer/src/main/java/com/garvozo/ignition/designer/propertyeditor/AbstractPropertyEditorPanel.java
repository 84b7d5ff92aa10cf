package com.garvozo.ignition.designer.propertyeditor;

import com.garvozo.ignition.client.icons.InteractiveVectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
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

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base for property editor tabs; tracks an unsaved-changes flag fed by listeners on its input
 * components and an inherited/overridden state.
 */
@SuppressWarnings("RawUseOfParameterizedType")
public abstract class AbstractPropertyEditorPanel extends JPanel implements Scrollable {

    /**
     * STANDALONE has no icon, so getIcon returns null for it.
     */
    public enum State {
        STANDALONE(null),
        INHERITED(VectorIcons.getInteractive("resource-inherited")),
        OVERRIDDEN(VectorIcons.getInteractive("resource-overridden"));

        private final InteractiveVectorIcon icon ;

        State(InteractiveVectorIcon icon) {
            this.icon = icon;
        }

        public @Nullable InteractiveVectorIcon getIcon() {
            return icon;
        }
    }

    interface StateListener {

        void onStateChanged(State state);

    }

    /**
     * Used to strip every occurrence of "Panel" from the class name, for example "GraphicsPanel"
     * gives "Graphics".
     */
    private static final Pattern PANEL = Pattern.compile("Panel");

    protected boolean changed = false;
    protected State state = State.STANDALONE;
    private transient ComponentChangeListener compChangeListener;
    private final List<StateListener> listeners = new ArrayList<>();


    protected AbstractPropertyEditorPanel() {
        // A null layout means absolute positioning; subclasses must place their children
        // themselves.
        super(null);
    }

    protected AbstractPropertyEditorPanel(LayoutManager layout) {
        super(layout);
    }

    /**
     * Called to mark the panel as "dirty" by all {@link ComponentChangeListener} instances. Used to correctly
     * mark that an unsaved change exists.
     *
     * @param b whether the panel's data or state has changed.
     */
    public void setChanged(boolean b) {
        boolean oldValue = changed;
        changed = b;
        // Fires a "changed" property event; JPanel suppresses it when old and new values are
        // equal, so repeated edits notify only once.
        firePropertyChange("changed", oldValue, b);
    }

    protected ComponentChangeListener getListener() {
        // Created lazily and shared by every listenTo call, so one instance is registered on all
        // watched components.
        if (compChangeListener == null) {
            compChangeListener = new ComponentChangeListener();
        }

        return compChangeListener;
    }

    protected void listenTo(JComboBox<?>... boxes) {
        for (JComboBox<?> box : boxes) {
            box.addItemListener(getListener());
        }
    }

    protected void listenTo(AbstractProfileOptionDropdown... boxes) {
        for (AbstractProfileOptionDropdown box : boxes) {
            box.addItemListener(getListener());
        }
    }

    protected void listenTo(AbstractButton... buttons) {
        for (AbstractButton button : buttons) {
            button.addItemListener(getListener());
        }
    }

    protected void listenTo(JTextComponent... fields) {
        for (JTextComponent field : fields) {
            field.getDocument().addDocumentListener(getListener());
        }
    }

    protected void listenTo(JSpinner... spinners) {
        for (JSpinner spinner : spinners) {
            //noinspection unchecked
            spinner.getModel().addChangeListener(getListener());
        }
    }

    protected void listenTo(JSlider... sliders) {
        for (JSlider slider : sliders) {
            slider.getModel().addChangeListener(getListener());
        }
    }

    /**
     * Sub-classes should override this to provide the category to display in the tabs.
     *
     * @return a string, probably "common" or "display"
     */
    public abstract String getCategory();

    /**
     * Sub-classes should override this to provide the phrase to use when including the title in the panel.
     *
     * @return a key appropriate for use with BundleUtil
     */
    public abstract String getTitleKey();

    /**
     * Sub-classes should override this to provide the name that will be used—prefaced with the category—to
     * reference this editor.
     *
     * @return a simple name like "X" or "Graphics"
     */
    public String getResourceName() {
        // Removes all occurrences, not just a trailing suffix, so "PanelXPanel" gives "X".
        return PANEL.matcher(getClass().getSimpleName()).replaceAll("");
    }

    /**
     * Sub-classes should override this to properly set the GUI state to reflect the passed object's properties.
     *
     * @param props the object control is being passed to this editor
     */
    public abstract void initProps(Object props);

    /**
     * This method is called when the editor's tabbed pane is closed.
     */
    public void notifyClosed() {}

    public boolean isChanged() {
        return changed;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        // Listeners are notified even when the new state equals the current one.
        this.state = state;
        for (StateListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    public void addStateChangeListener(StateListener listener) {
        listeners.add(listener);
    }

    /**
     * Called when the save button is clicked to test that values entered are valid.
     *
     * @return true if the user entered data is to the editor's liking
     */
    public boolean dryCommit() {
        return true;
    }

    /**
     * Called when the save button is clicked to collect the true data values from the fields.
     *
     * @return the data collected from this editor
     */
    public abstract Object commit();

    public void revert(DesignerContext context) {
        DesignableProject project = context.getProject();
        // Assumes a project is open; with assertions disabled a null project fails with a
        // NullPointerException below.
        assert project != null;
        project
            .getSingletonResource(getResourceType())
            .ifPresent(res -> {
                try {
                    // Reverting deletes this project's singleton resource so the inherited value
                    // applies again; if none is found nothing happens.
                    project.deleteResource(res.getResourcePath());
                } catch (ResourceNotFoundException e) {
                    ErrorUtil.showError(String.format("Unable to revert changes to singleton resource '%s'", getResourceName()), e);
                }
            });
    }

    public void override(DesignerContext context) {
        DesignableProject project = context.getProject();
        assert project != null;
        Resource resource = project
                                .getSingletonResource(getResourceType())
                                .map(existing -> existing.copy(b -> b
                                    .setResourceCollectionName(project.getName())
                                    .setRestricted(false)
                                ))
                                .orElseGet(() -> {
                                    // With no existing resource, defaults come from initializing
                                    // the editor with null and committing it, which replaces
                                    // whatever the user entered in the fields.
                                    initProps(null);
                                    Object result = commit();
                                    try {
                                        return Resource
                                            .newBuilder()
                                            .setResourceCollectionName(project.getName())
                                            .setResourcePath(getResourceType().rootPath())
                                            .setApplicationScope(getResourceScope())
                                            .putData(serialize(context, result))
                                            .build();
                                    } catch (Exception e) {
                                        ErrorUtil.showError(String.format("Unable to override singleton resource '%s'", BundleUtil.i18n(getTitleKey())), e);
                                        // Returning null skips createOrModify after the error is
                                        // shown, so a failed serialize leaves the project
                                        // unchanged.
                                        return null;
                                    }
                                });

        if (resource != null) {
            project.createOrModify(resource);
        }
    }

    public byte[] serialize(DesignerContext context, Object object) throws Exception {
        XMLSerializer serializer = context.createSerializer();
        serializer.addObject(object);
        // Serializes only the single committed object, passing true to serializeBinary.
        return serializer.serializeBinary(true);
    }

    public Object deserialize(DesignerContext context, byte[] data) throws Exception {
        return context.deserialize(data, PropertyEditorDialog.log);
    }

    public abstract ResourceType getResourceType();

    public int getResourceScope() {
        return 7;
    }

    /**
     *
     * @return A filter given as a partial ResourceFilter defining the resources created by this panel that this
     * panel is child to, so changes to THOSE resources should trigger re-initialization of the child panel.
     */
    public @NonNull ResourceFilter getUpstreamResourceFilter() {
        return ResourceFilter.NO_RESOURCES;
    }

    /**
     * Notify this child panel to reinitialize, as defined by {@link #getUpstreamResourceFilter()}
     */
    public void notifyUpstreamResourceChanged() {}

    protected int intValueOf(JSpinner spinner) {
        // Assumes the spinner holds a Number; any other value type throws ClassCastException, and
        // fractions are truncated.
        return ((Number) spinner.getValue()).intValue();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // Not intended to do anything special
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Scrolling moves 15 pixels per unit and 50 per block, whatever the orientation or
        // direction.
        return 15;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 50;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Tracking the viewport width means no horizontal scrollbar; content is squeezed to fit,
        // while height still scrolls.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /**
     * Every event type simply marks the panel dirty; it never checks whether the value actually
     * differs from the saved one.
     */
    protected class ComponentChangeListener implements ActionListener,
        ItemListener,
        DocumentListener,
        PropertyChangeListener,
        ChangeListener {

        public ComponentChangeListener() {}

        public void actionPerformed(ActionEvent ev) {
            setChanged(true);
        }

        public void itemStateChanged(ItemEvent e) {
            setChanged(true);
        }


        public void changedUpdate(DocumentEvent e) {
            setChanged(true);
        }

        public void insertUpdate(DocumentEvent e) {
            setChanged(true);
        }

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
