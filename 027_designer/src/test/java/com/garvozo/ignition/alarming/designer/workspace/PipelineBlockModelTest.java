package com.garvozo.ignition.alarming.designer.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.designer.DesignerHook;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockPrototype;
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
        DesignerHook hook = new DesignerHook();
        // This context answers getModule and createDeserializer. Any other call throws
        // UnsupportedOperationException, so the test fails if the model needs more of the context.
        DesignerContext context = (DesignerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DesignerContext.class}, (p, m, a) -> switch (m.getName()) {
                case "getModule" -> hook;
                case "createDeserializer" -> new XMLDeserializer();
                default -> throw new UnsupportedOperationException(m.getName());
            });

        // a new pipeline, as the tree's "New Pipeline" action writes it
        PipelineDescriptor blank = new PipelineDescriptor();
        // The size is stored in the descriptor and must survive the round trip; it is checked
        // below as 800 x 600.
        blank.set(PipelineBlockModel.SIZE, new Dimension(800, 600));
        PipelineBlockModel model = new PipelineBlockModel(context, resource(blank));
        // it opens with only its start block
        assertNotNull(model.getBlock(StartBlock.START_ID));
        assertEquals(0, model.getConnections().size());

        PipelineBlockPrototype delay = model.findPrototype("com.garvozo.delayBlockFactory");
        ObservablePropertySet set = delay.createNewBlock();
        // The id is set before addBlock so that the lookup and the connection below can use it.
        UUID delayId = UUID.randomUUID();
        set.set(CommonBlockProperties.BLOCK_ID, delayId);
        model.addBlock(new PipelineBlock(set, delay));
        assertNotNull(model.getBlock(delayId));

        // The start block's first anchor point is taken as its output.
        AnchorPoint startOutput = model.getBlock(StartBlock.START_ID).getAnchorPoints().iterator().next();
        model.addConnection(startOutput, delayId);
        assertEquals(1, model.getConnections().size());

        // the workspace saves the model's descriptor; opening it again shows the same diagram
        PipelineBlockModel reopened = new PipelineBlockModel(context, resource(model.getPipeline()));
        assertNotNull(reopened.getBlock(delayId));
        assertEquals(1, reopened.getConnections().size());
        assertEquals(delayId, reopened.getPipeline().get(PipelineDescriptor.STARTING_BLOCK).get(CommonBlockProperties.OUTPUT_ID));
        assertEquals(new Dimension(800, 600), reopened.getDiagramSize());
        // The name comes from the resource path built in resource(), not from the descriptor.
        assertEquals("Escalation", reopened.getDiagramName());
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
