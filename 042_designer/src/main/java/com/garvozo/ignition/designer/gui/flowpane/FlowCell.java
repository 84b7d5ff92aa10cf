package com.garvozo.ignition.designer.gui.flowpane;

import com.garvozo.ignition.designer.event.PropertyChangeEventSupport;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Corresponds to a single item in a {@link FlowPanel}.
 */
public class FlowCell<E> {

    /**
     * Determines layout placement in {@link FlowPanel}.
     */
    public enum Type {
        /**
         * FLOW_START and NON_FLOW both count as breaks, so a following cell of either type ends
         * the flow run before it; UNASSIGNED cells continue it.
         */
        FLOW_START(true),
        NON_FLOW(true),
        UNASSIGNED(false);

        private final boolean isBreak;

        Type(boolean isBreak) {
            this.isBreak = isBreak;
        }

        boolean isBreak() {
            return isBreak;
        }
    }

    /**
     * Derived by LogicalCellTypeAssigner from each visible cell's Type and its visible neighbours;
     * UNASSIGNED remains until the first processing pass, and hidden cells keep whatever they last
     * had.
     */
    public enum LogicalType {
        FLOW_START,
        FLOW,
        FLOW_END,
        FLOW_SINGLETON,
        NON_FLOW,
        UNKNOWN,
        UNASSIGNED,
    }

    public static final class PropertyName {
        public static final String MARKERS = "markers";
        public static final String DATA = "data";
        public static final String TYPE = "type";

        private PropertyName() {
            throw new UnsupportedOperationException("This class should not be instantiated");
        }
    }

    /**
     * Ordered and duplicate-free, because addMarker skips a marker that is already present.
     */
    private final List<String> markers = new ArrayList<>();
    /**
     * Created lazily on first listener add or first fired change, so cells that are never observed
     * allocate no support object.
     */
    private PropertyChangeEventSupport<FlowCell<E>> propertyChangeSupport;
    private Type type = Type.UNASSIGNED;
    private LogicalType logicalType = LogicalType.UNASSIGNED;
    private FlowCellData data = FlowCellData.empty();
    private E value;

    /**
     * Set the {@link FlowCellData} object for this {@code FlowCell}
     *
     * @param data the data to set.
     */
    public void setData(FlowCellData data) {
        // Compares identity, not equals, so setting an equal but distinct record still fires DATA;
        // FlowPanel relies on the old value being non-null.
        if (this.data == data) {
            return;
        }

        var old = this.data;
        this.data = data;

        firePropertyChange(PropertyName.DATA, old, data);
    }

    /**
     * @return the {@link FlowCellData} of this {@code FlowCell}.
     */
    public FlowCellData getData() {
        return data;
    }

    /**
     * Set the value associated with this {@code FlowCell}.
     *
     * @param value the value to set.
     */
    public void setValue(E value) {
        // Unlike the other setters, this fires no property change, so listeners are not told of
        // value updates.
        this.value = value;
    }

    /**
     * @return the value associated with this {@code FlowCell}.
     */
    public E getValue() {
        return value;
    }

    /**
     * Set the type that controls this {@code FlowCell}'s visual layout placement.
     *
     * @param type the {@link Type} to set.
     */
    public void setType(Type type) {
        // The TYPE event fires, but FlowPanel's listener ignores it, so a type change alone does
        // not recompute logical types.
        if (this.type == type) {
            return;
        }

        var old = this.type;
        this.type = type;

        firePropertyChange(PropertyName.TYPE, old, type);
    }

    /**
     * @return the {@link Type} currently assigned to this {@code FlowCell}.
     */
    public Type getType() {
        return type;
    }

    /**
     * Package-private and silent; only the assigner sets it, and it fires no event.
     */
    void setLogicalType(LogicalType logicalType) {
        this.logicalType = logicalType;
    }

    public LogicalType getLogicalType() {
        return logicalType;
    }

    /**
     * Add a marker to this {@code FlowCell}.  Some markers have special meaning and should be used with care.
     *
     * @param marker the marker to add.
     */
    public void addMarker(String marker) {
        if (hasMarker(marker)) {
            return;
        }

        markers.add(marker);

        // The event carries only the added marker as its new value with a null old value, not the
        // whole marker set.
        firePropertyChange(PropertyName.MARKERS, null, marker);
    }

    /**
     * Remove a marker from this {@code FlowCell}.
     *
     * @param marker the marker to remove.
     */
    public void removeMarker(String marker) {
        if (!hasMarker(marker)) {
            return;
        }

        markers.remove(marker);

        // Mirrors addMarker: the removed marker is the old value and the new value is null.
        firePropertyChange(PropertyName.MARKERS, marker, null);
    }

    /**
     * Check if this {@code FlowCell} has the given marker.
     *
     * @param marker the marker to check for.
     *
     * @return {@code true} if the {@code FlowCell} has the given marker.
     */
    public boolean hasMarker(String marker) {
        return markers.contains(marker);
    }

    private PropertyChangeEventSupport<FlowCell<E>> propertyChangeSupport() {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeEventSupport<>(this);
        }

        return propertyChangeSupport;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport().addListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport().removeListener(listener);
    }

    private void firePropertyChange(String property, Object oldValue, Object newValue) {
        propertyChangeSupport().firePropertyChange(property, oldValue, newValue);
    }
}
