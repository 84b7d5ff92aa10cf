/*
 * Connects alarm pipelines to the Designer's find/replace search. retrieveSearchableObjects
 * creates one PipelineCursor for each pipeline resource in the project. Each PipelineCursor yields
 * a BlockCursor for each block whose factory id matches a registered prototype. Each BlockCursor
 * yields one BlockPropertySearchObject for each property that the prototype marks as searchable. A
 * pipeline that is open in the workspace is read from its live block model. A closed pipeline is
 * deserialized from its resource bytes each time it is needed, and replacements made in it are
 * serialized back into the project. The provider has no categories and no selectable objects.
 */
package com.garvozo.ignition.alarming.designer.search;

import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.designer.DesignerHook;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockPrototype;
import com.garvozo.ignition.alarming.designer.workspace.PipelineBlockModel;
import com.garvozo.ignition.alarming.designer.workspace.PipelineBlockWorkspace;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.blockandconnector.BlockDesignableContainer;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectAggregator;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.swing.Icon;

public class PipelineSearchProvider implements SearchProvider {
    /**
     * The Designer context supplies the project resources, the serializers and the DesignerHook
     * that lists the block prototypes.
     */
    DesignerContext context;
    /**
     * The workspace tells whether a pipeline is open, and it gives access to the live model of an
     * open pipeline.
     */
    PipelineBlockWorkspace workspace;

    public PipelineSearchProvider(DesignerContext context, PipelineBlockWorkspace workspace) {
        this.context = context;
        this.workspace = workspace;
    }

    @Override
    public String getName() {
        return BundleUtil.i18n("alarm.Search.Name");
    }

    @Override
    public List<Object> getCategories() {
        return Collections.emptyList();
    }

    @Override
    public boolean hasSelectableObjects() {
        return false;
    }

    @Override
    public String selectedObjectsToString(List<Object> objects) {
        return null;
    }

    @Override
    public void selectObjects(SelectedObjectsHandler handler) {

    }

    /**
     * Categories, selected objects and progress are ignored. Only the list of pipeline resources
     * is read here. A pipeline itself is loaded only when its cursor's next() is called.
     */
    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(
        Collection<Object> categories,
        List<Object> searchObjects,
        TaskProgressListener progress
    ) {
        SearchObjectAggregator aggregator = new SearchObjectAggregator();
        // retrieve all pipeline resources
        Collection<Resource> pipelines = context.getProject().getResourcesOfType(PipelineDescriptor.RESOURCE_TYPE);
        for (Resource resource : pipelines) {
            aggregator.add(new PipelineCursor(resource));
        }
        return aggregator;
    }

    @Override
    public void notifySearchClosed() {

    }

    /**
     * Does a linear scan of the prototypes registered with the DesignerHook and compares each
     * one's factory id. It returns null when no prototype matches, and PipelineCursor.next() then
     * returns null for that block.
     */
    private PipelineBlockPrototype findPrototype(String factoryId) {
        for (PipelineBlockPrototype prototype : DesignerHook.get(context).getPipelineBlockTypes()) {
            if (factoryId.equals(prototype.getFactoryId())) {
                return prototype;
            }
        }
        return null;
    }

    /*
     * A SearchObjectCursor iterates pipeline resources in the project. Each cursor contains the resource in question,
     * and gets pipeline blocks one at a time by opening the resource and traversing its block list.
     */

    private class PipelineCursor extends SearchObjectCursor {
        Resource resource;
        Collection<Property<?>> pipelineProperties = new ArrayList<>();
        /**
         * Index of the next block to visit. next() advances it before the prototype lookup, so a
         * block without a prototype is still stepped past.
         */
        int i = 0;

        public PipelineCursor(Resource resource) {
            this.resource = resource;
            pipelineProperties.add(PipelineDescriptor.FALLBACK_PIPELINE);
        }

        /**
         * Calls getPipeline on every call, so a closed pipeline is deserialized again for each
         * step. Example: with three blocks that all have prototypes, successive calls return
         * cursors for blocks 0, 1 and 2, and then null because i has reached blocks.length. It
         * also returns null when the pipeline fails to load or the block's factory id has no
         * prototype.
         */
        @Override
        public Object next() {
            PipelineDescriptor pipeline = getPipeline();
            if (pipeline !=null) {
                ObservablePropertySet[] blocks = pipeline.get(PipelineDescriptor.BLOCKS);
                if (i < blocks.length) {
                    PropertySet block = blocks[i++];
                    PipelineBlockPrototype prototype = findPrototype(block.get( CommonBlockProperties.FACTORY_ID));
                    if (prototype != null) {
                        return new BlockCursor(block, prototype.getSearchableProperties(block));
                    }
                }
            }
            return null;
        }

        /**
         * For an open pipeline, returns the descriptor held by the editor's model, so reads see
         * unsaved edits and writes change the same objects the editor shows. Otherwise it
         * deserializes the resource data and takes the first root object as the pipeline. A
         * SerializationException is shown to the user, and the method then returns null.
         */
        @Nullable
        private PipelineDescriptor getPipeline() {
            // first, see if the pipeline is open. If so, we can get it from the designable container
            // otherwise we need to deserialize it from the project
            PipelineDescriptor pipeline = null;
            if (workspace.isOpen(resource.getResourcePath())) {
                // For a path that is open, the container is expected to be a
                // BlockDesignableContainer whose model is a PipelineBlockModel. Both casts depend
                // on this.
                BlockDesignableContainer container = (BlockDesignableContainer)workspace.findDesignableContainer(resource.getResourcePath());
                pipeline = ((PipelineBlockModel)container.getModel()).getPipeline();
            } else {
                try {
                    DeserializationContext ctx = context.createDeserializer().deserialize(resource.getData().map(ImmutableBytes::getBytes).orElse(null));
                    pipeline = (PipelineDescriptor)ctx.getRootObjects().get(0);
                } catch (SerializationException e) {
                    ErrorUtil.showError(e);
                }
            }
            return pipeline;
        }

        /**
         * This path is shown as the owner name of every search result that comes from this
         * resource.
         */
        private String getPipelinePath() {
            return ResourceUtil.subPath(resource);
        }

        /*
         * This cursor iterates the searchable properties of a single block.
         */

        private class BlockCursor extends SearchObjectCursor {
            PropertySet block;
            Iterator<Property<?>> iter;
            public BlockCursor(PropertySet block, Collection<Property<?>> properties) {
                this.block = block;
                this.iter = properties.iterator();
            }
            /**
             * Returns one search object for each searchable property, in the order the prototype
             * supplied them, and then null.
             */
            @Override
            public Object next() {
                if (iter.hasNext()) {
                    return new BlockPropertySearchObject(this.block, iter.next());
                }
                return null;
            }
        }

        /*
         * This object represents a single searchable property of a single block, and knows how to look up
         * that property and set its value.
         */

        private class BlockPropertySearchObject implements SearchObject {
            /**
             * The block id is captured once, so the same block can be found again later in a
             * pipeline that may have been deserialized anew.
             */
            UUID blockId;
            /**
             * This is the property set that the search read from. For a closed pipeline it is a
             * copy taken from one deserialization, so writes go through findBlock instead of
             * through this set.
             */
            PropertySet propertySet;
            Property property;

            public BlockPropertySearchObject(PropertySet propertySet, Property<?> property) {
                this.propertySet = propertySet;
                this.property = property;
                this.blockId = propertySet.get(CommonBlockProperties.BLOCK_ID);
            }

            @Override
            public Icon getIcon() {
                return null;
            }

            @Override
            public String getOwnerName() {
                return getPipelinePath();
            }

            @Override
            public String getName() {
                return property.getName();
            }

            @Nullable
            @Override
            public String getText() {
                // Reads from the captured set and falls back to the property's default when no
                // value is set. The value is converted to text with TypeUtilities.
                return TypeUtilities.toString(propertySet.getOrDefault(property));
            }

            /**
             * Matches on BLOCK_ID rather than on identity. For a closed pipeline, getPipeline
             * returns a freshly deserialized descriptor that does not contain the captured set.
             */
            @Nullable
            private PropertySet findBlock(@Nullable PipelineDescriptor pipeline) {
                if (pipeline !=null) {
                    ObservablePropertySet[] blocks = pipeline.get(PipelineDescriptor.BLOCKS);
                    for (ObservablePropertySet block : blocks) {
                        if (blockId.equals(block.get(CommonBlockProperties.BLOCK_ID))) {
                            return block;
                        }
                    }
                }
                return null;
            }

            /**
             * Loads the current pipeline and sets the value on the block with the matching id. For
             * a closed pipeline it then serializes the whole descriptor and stores the bytes as
             * the resource data. An open pipeline is not written here; the value goes only into
             * the model its editor holds.
             */
            private void writeToBlock(Object value) {
                PipelineDescriptor pipeline = getPipeline();
                PropertySet block = findBlock(pipeline);
                if (block != null) {
                    block.set(property, value);
                }
                // if the backing pipeline is not open, we have to manually persist the change
                if (!workspace.isOpen(resource.getResourcePath())) {
                    try {
                        XMLSerializer serializer = context.createSerializer();
                        serializer.addObject(pipeline);
                        byte[] bytes = serializer.serializeBinary(true);
                        context.getProject().createOrModify(resource.getResourcePath(),
                            builder -> builder.setApplicationScope(1).putData(bytes));
                    } catch (SerializationException e) {
                        ErrorUtil.showError(e);
                    }
                }
            }

            /**
             * Coerces the replacement text to the property's declared type with TypeUtilities
             * before the value is written.
             */
            @Override
            public void setText(String value) throws IllegalArgumentException {
                Class<?> type = property.getType();
                Object obj = TypeUtilities.coerce(value, type);
                writeToBlock(obj);
            }

            /**
             * Opens the pipeline's editor for this resource. It only opens the pipeline and does
             * not select the matching block.
             */
            @Override
            public void locate() {
                workspace.openPipeline(resource.getResourcePath());
            }
        }
    }
}
