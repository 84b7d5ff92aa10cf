/*
 * Runs PipelineBlockModel through its full load path. Each test serializes a PipelineDescriptor to
 * XML bytes, wraps them in a Resource and builds the model from that with a stub DesignerContext.
 * The first test edits the opened model, then sends its descriptor back through the same path and
 * checks that blocks, links, size and name come back. The other two check that an output link is
 * kept when its target is added later or has an unknown factory id.
 */
package com.garvozo.ignition.alarming.designer.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.designer.DesignerHook;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockPrototype;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Dimension;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PipelineBlockModelTest {

    @Test
    void blocksAddedAndConnectedInTheEditorAreSavedAndLoadedBack() throws Exception {
        DesignerContext context = context();

        // a new pipeline, as the tree's "New Pipeline" action writes it
        PipelineDescriptor blank = new PipelineDescriptor();
        // The size is set only so the reopened model can be checked for the same 800 by 600
        // diagram.
        blank.set(PipelineBlockModel.SIZE, new Dimension(800, 600));
        PipelineBlockModel model = new PipelineBlockModel(context, resource(blank));
        // it opens with only its start block
        assertNotNull(model.getBlock(StartBlock.START_ID));
        assertEquals(0, model.getConnections().size());

        PipelineBlockPrototype delay = model.findPrototype("com.garvozo.delayBlockFactory");
        ObservablePropertySet set = delay.createNewBlock();
        UUID delayId = UUID.randomUUID();
        // A known id is set so the block, and the link to it, can be looked up after the reload.
        set.set(CommonBlockProperties.BLOCK_ID, delayId);
        model.addBlock(new PipelineBlock(set, delay));
        assertNotNull(model.getBlock(delayId));

        // The start block's first anchor point is taken as its output. The resulting link is
        // stored as the start block's OUTPUT_ID, which the reopened descriptor is checked for
        // below.
        AnchorPoint startOutput = model.getBlock(StartBlock.START_ID).getAnchorPoints().iterator().next();
        model.addConnection(startOutput, delayId);
        assertEquals(1, model.getConnections().size());

        // the workspace saves the model's descriptor; opening it again shows the same diagram
        PipelineBlockModel reopened = new PipelineBlockModel(context, resource(model.getPipeline()));
        assertNotNull(reopened.getBlock(delayId));
        assertEquals(1, reopened.getConnections().size());
        assertEquals(delayId, reopened.getPipeline().get(PipelineDescriptor.STARTING_BLOCK).get(CommonBlockProperties.OUTPUT_ID));
        assertEquals(new Dimension(800, 600), reopened.getDiagramSize());
        // The name matches the last path segment given in resource, because the descriptor itself
        // sets no name.
        assertEquals("Escalation", reopened.getDiagramName());
    }

    @Test
    void pastedBlocksKeepTheLinkBetweenThem() throws Exception {
        PipelineBlockModel model = new PipelineBlockModel(context(), resource(new PipelineDescriptor()));

        // two copied blocks, the first linked to the second, added one at a time as a paste does
        PipelineBlockPrototype delay = model.findPrototype("com.garvozo.delayBlockFactory");
        ObservablePropertySet first = delay.createNewBlock();
        ObservablePropertySet second = delay.createNewBlock();
        UUID secondId = UUID.randomUUID();
        first.set(CommonBlockProperties.BLOCK_ID, UUID.randomUUID());
        second.set(CommonBlockProperties.BLOCK_ID, secondId);
        // The first block's output points at the second block's id before the second is in the
        // model. The single connection counted below exists only if the model resolves the link
        // once its target is added.
        first.set(delay.getOutputs(first).get(0).getProperty(), secondId);
        model.addBlock(new PipelineBlock(first, delay));
        model.addBlock(new PipelineBlock(second, delay));

        assertEquals(1, model.getConnections().size());
    }

    @Test
    void linkToABlockOfAnUnknownTypeIsKeptOnOpen() throws Exception {
        // a pipeline using a block from a module this designer does not have
        PipelineDescriptor pipeline = new PipelineDescriptor();
        ObservablePropertySet other = new BasicPropertySet();
        other.set(CommonBlockProperties.FACTORY_ID, "com.garvozo.otherBlockFactory");
        UUID otherId = pipeline.addBlock(other);
        // The start block links to a block of a type this designer lacks, so the check below shows
        // the model keeps that output id on open instead of dropping it.
        pipeline.get(PipelineDescriptor.STARTING_BLOCK).set(CommonBlockProperties.OUTPUT_ID, otherId);

        PipelineBlockModel model = new PipelineBlockModel(context(), resource(pipeline));

        assertEquals(otherId, model.getPipeline().get(PipelineDescriptor.STARTING_BLOCK).get(CommonBlockProperties.OUTPUT_ID));
    }

    private static DesignerContext context() {
        DesignerHook hook = new DesignerHook();
        return (DesignerContext) Proxy.newProxyInstance(PipelineBlockModelTest.class.getClassLoader(),
            new Class<?>[]{DesignerContext.class}, (p, m, a) -> switch (m.getName()) {
                case "getModule" -> hook;
                case "createDeserializer" -> new XMLDeserializer();
                default -> throw new UnsupportedOperationException(m.getName());
            });
    }

    private static Resource resource(PipelineDescriptor pipeline) throws Exception {
        byte[] bytes = new XMLSerializer().serializeBinary(pipeline, true);
        return Resource.newBuilder()
            .setResourceCollectionName("plant")
            .setResourcePath(PipelineDescriptor.RESOURCE_TYPE.subPath("Escalation"))
            .setApplicationScope(PipelineDescriptor.SCOPE)
            .putData(bytes)
            .build();
    }
}
