/*
 * Holds one pipeline as a property set: an array of block property sets, a starting block, dropout
 * conditions, an enabled flag, a fallback pipeline name and a project name. Blocks link to each
 * other through UUID values kept in their own properties. addBlock gives each block an id and
 * appends it. removeBlock deletes a block and clears every link to it. Neither method edits the
 * BLOCKS array in place; each stores a new array instead.
 */
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PipelineDescriptor extends BasicPropertySet implements CommonBlockProperties {

    /**
     * A collection of {@link ObservablePropertySet}.
     */
    public static final Property<ObservablePropertySet[]> BLOCKS =
            new BasicProperty<>("blocks", ObservablePropertySet[].class);
    public static final Property<ObservablePropertySet> STARTING_BLOCK =
            new BasicProperty<>("startingBlock", ObservablePropertySet.class);

    /**
     * EnumSet<DropoutCondition>.class cannot be written in Java, so the key is built with the
     * untyped builder and then cast. The default holds all three conditions: OnAck, OnClear and
     * OnShelve.
     */
    public static final Property<EnumSet<DropoutCondition>> DROPOUT_CONDITIONS =
            (Property) new BasicProperty()
                    .setName_("dropoutConditions")
                    .setClazz_(EnumSet.class)
                    .setDefaultValue_(EnumSet.allOf(DropoutCondition.class));
    public static final Property<Boolean> ENABLED =
            new BasicProperty<>("enabled", Boolean.class, Boolean.TRUE);

    public static final Property<String> FALLBACK_PIPELINE =
            new BasicProperty<>("fallbackPipeline", String.class);
    public static final Property<String> PROJECT_NAME =
            new BasicProperty<>("projectName", String.class);

    /**
     * Sets an empty block array and an empty starting block, so addBlock and removeBlock can read
     * both without checking for null.
     */
    public PipelineDescriptor() {
        set(BLOCKS, new ObservablePropertySet[0]);
        set(STARTING_BLOCK, new BasicPropertySet());
    }

    /**
     * Simply a convenience method that manages the details of populating the block's UUID, and
     * adding it to the {@link #BLOCKS} list so the caller doesn't have to.
     *
     * @param block the block to add
     * @return the new UUID that was given to the block. Note that if you explicitly populated the
     * UUID yourself, you will get whatever you put.
     */
    public UUID addBlock(ObservablePropertySet block) {
        if (!block.contains(BLOCK_ID)) {
            block.set(BLOCK_ID, UUID.randomUUID());
        }
        // This check runs after the id is assigned, so a block that is rejected here still keeps
        // the random UUID it was just given.
        if (!block.contains(FACTORY_ID)) {
            throw new IllegalArgumentException("Block must contain a factory id");
        }
        ObservablePropertySet[] oldBlocks = get(BLOCKS);
        // Makes a new array one slot longer. For example, 3 existing blocks give an array of
        // length 4, with the new block at index 3.
        ObservablePropertySet[] newBlocks = new ObservablePropertySet[oldBlocks.length + 1];
        System.arraycopy(oldBlocks, 0, newBlocks, 0, oldBlocks.length);
        newBlocks[oldBlocks.length] = block;
        set(BLOCKS, newBlocks);
        return block.get(BLOCK_ID);
    }

    public void removeBlock(UUID uuid) {
        if (uuid == null) {
            return;
        }
        // The list from Arrays.asList has a fixed size, so it is copied into an ArrayList to let
        // iter.remove delete entries.
        List<ObservablePropertySet> blocks = new ArrayList<ObservablePropertySet>(Arrays.asList(get(BLOCKS)));
        Iterator<ObservablePropertySet> iter = blocks.iterator();
        while (iter.hasNext()) {
            ObservablePropertySet block = iter.next();
            if (block.get(BLOCK_ID).equals(uuid)) {
                iter.remove();
            } else {
                // drop any property of this block that still refers to the removed block
                Iterator<PropertyValue> pvs = block.iterator();
                while (pvs.hasNext()) {
                    // The call is made on uuid rather than on the value, so a property whose value
                    // is null is skipped without error.
                    if (uuid.equals(pvs.next().getValue())) {
                        pvs.remove();
                    }
                }

                // This runs once for each block that is kept. The first match removes the starting
                // block's output link, and later checks find nothing to remove.
                ObservablePropertySet start = get(STARTING_BLOCK);
                if (uuid.equals(start.get(CommonBlockProperties.OUTPUT_ID))) {
                    start.remove(CommonBlockProperties.OUTPUT_ID);
                }
            }
        }
        set(BLOCKS, blocks.toArray(new ObservablePropertySet[blocks.size()]));
    }

    /**
     * Passes the call through unchanged to BasicPropertySet.
     */
    @Override
    public Map<Property< ? >, Object> getRawValueMap() {
        return super.getRawValueMap();
    }

    @Override
    public void setRawValueMap(Map< ? extends Property< ? >, Object> copy) {
        super.setRawValueMap(copy);
    }

    /**
     * Pairs the id com.garvozo.alarm-notification with the type name alarm-pipelines.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType(
            "com.garvozo.alarm-notification",
            "alarm-pipelines"
    );

    public static final int SCOPE = 1;
}
