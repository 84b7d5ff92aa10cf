package com.garvozo.ignition.alarming.designer.workspace;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;
import com.garvozo.ignition.designer.blockandconnector.model.impl.AbstractBlock;

import java.awt.Point;
import java.util.List;
import java.util.UUID;

/**
 * <code>PropertySetBlock</code> is a convenience class for users of the Blocks Library
 * that wish to create <code>Block</code>s backed by an {@link ObservablePropertySet}.
 */
public abstract class PropertySetBlock extends AbstractBlock {

    /**
     * Default is (0, 0) when a set has no stored location; StartBlock writes its own default
     * instead.
     */
    public static final Property<Point> LOCATION =
            new BasicProperty<Point>("ui-location", Point.class, new Point(0, 0));


    public abstract ObservablePropertySet getBackingSet();

    /**
     * Gives the property holding the UUID of the block connected to the given output anchor.
     */
    public abstract Property<UUID> getOutput(Object anchorId);

    /**
     * Adds this block's outgoing connections to the given list and does not clear it first.
     */
    public abstract void getConnections(PipelineBlockModel pipelineBlockModel, List<Connection> temp);


}
