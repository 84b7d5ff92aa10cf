/*
 * Builds a pipeline descriptor in memory and checks three things. Blocks are linked through their
 * ids. The dropout conditions decide from an alarm event's state whether it leaves the pipeline.
 * Removing a block clears the links that point to it.
 */
package com.garvozo.ignition.alarming.common.pipelines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.BasicPropertySet;
import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class PipelineDescriptorTest {

    @Test
    void pipelineLinksBlocksAndDropsEventsByItsConditions() {
        PipelineDescriptor pipeline = new PipelineDescriptor();
        BasicPropertySet notify = new BasicPropertySet();
        notify.set(CommonBlockProperties.FACTORY_ID, NotificationBlockProperties.FACTORY);
        // addBlock hands back the new block's id, which the starting block's output then refers
        // to.
        UUID notifyId = pipeline.addBlock(notify);
        BasicPropertySet delay = new BasicPropertySet();
        delay.set(CommonBlockProperties.FACTORY_ID, DelayBlockProperties.FACTORY);
        pipeline.addBlock(delay);
        pipeline.get(PipelineDescriptor.STARTING_BLOCK).set(CommonBlockProperties.OUTPUT_ID, notifyId);
        // The count of 2 shows BLOCKS holds only the added blocks, not the starting block.
        assertEquals(2, pipeline.get(PipelineDescriptor.BLOCKS).length);

        // By default any of ack, clear and shelve ends the event's run through the pipeline.
        AlarmEvent cleared = event(Set.of("isCleared"));
        // getOrDefault because no conditions have been set yet, so the descriptor's default set
        // applies.
        assertTrue(DropoutCondition.drop(pipeline.getOrDefault(PipelineDescriptor.DROPOUT_CONDITIONS), cleared));

        // With OnAck alone, a cleared event stays in and an acked one drops, as the next two
        // checks show.
        pipeline.set(PipelineDescriptor.DROPOUT_CONDITIONS, EnumSet.of(DropoutCondition.OnAck));
        assertFalse(DropoutCondition.drop(pipeline.get(PipelineDescriptor.DROPOUT_CONDITIONS), cleared));
        AlarmEvent clearedAndAcked = event(Set.of("isCleared", "isAcked"));
        assertTrue(DropoutCondition.drop(pipeline.get(PipelineDescriptor.DROPOUT_CONDITIONS), clearedAndAcked));

        // Removing the notification block leaves the delay block and unlinks the start from it.
        pipeline.removeBlock(notifyId);
        assertEquals(1, pipeline.get(PipelineDescriptor.BLOCKS).length);
        // The starting block's output is null rather than pointing at the removed id.
        assertNull(pipeline.get(PipelineDescriptor.STARTING_BLOCK).get(CommonBlockProperties.OUTPUT_ID));
    }

    /** An alarm event whose state answers true for the named checks (isAcked, isCleared, isShelved). */
    private static AlarmEvent event(Set<String> trueStates) {
        // Every method called on the proxy returns whether its name is in the set, so the state
        // checks listed answer true and all others false.
        return (AlarmEvent) Proxy.newProxyInstance(AlarmEvent.class.getClassLoader(), new Class<?>[] {AlarmEvent.class},
            (proxy, method, args) -> trueStates.contains(method.getName()));
    }
}
