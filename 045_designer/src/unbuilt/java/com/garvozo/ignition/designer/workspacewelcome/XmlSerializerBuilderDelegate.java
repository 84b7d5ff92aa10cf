/*
 * Base for delegates whose new resource holds the binary XML serialization of an object returned
 * by createPrototype. configureResource serializes that object with a serializer from the designer
 * context, then stores the bytes and the application scope on the builder.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.DesignerContext;

import javax.swing.Icon;

/**
 * Abstract {@link ResourceBuilderDelegate} for creating xml-serialized binary resources.
 */
public abstract class XmlSerializerBuilderDelegate extends DefaultResourceBuilderDelegate {
    protected final DesignerContext context;
    /**
     * Application scope set on each created resource.
     */
    private final int scope;

    public XmlSerializerBuilderDelegate(
        DesignerContext context,
        String textKey,
        Icon icon,
        int scope
    ) {
        super(textKey, icon);
        this.context = context;
        this.scope = scope;
    }

    /**
     * Create the Object instance that will be serialized as the resource's data.
     * @return the object to serialize
     */
    protected abstract Object createPrototype();

    @Override
    protected void configureResource(ProjectResourceBuilder builder) {
        XMLSerializer serializer = context.createSerializer();
        try {
            // A fresh prototype is serialized on every call, so each created resource gets its own
            // data.
            byte[] bytes = serializer.serializeBinary(createPrototype(), true);
            builder.setApplicationScope(scope).putData(bytes);
        }
        catch (SerializationException e) {
            ErrorUtil.showError(e);
        }
    }
}
