/*
 * Fills a new resource by serializing a prototype object from the subclass with the designer's XML
 * serializer. The binary result is stored on the resource builder together with the fixed
 * application scope.
 */
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.DesignerContext;

import javax.swing.Icon;

public abstract class XmlSerializerBuilderDelegate extends DefaultResourceBuilderDelegate {
    protected final DesignerContext context;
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

    protected abstract Object createPrototype();

    @Override
    protected void configureResource(ResourceBuilder builder) {
        XMLSerializer serializer = context.createSerializer();

        try {
            byte[] bytes = serializer.serializeBinary(createPrototype(), true);
            builder.setApplicationScope(scope)
                .putData(bytes);
        } catch (SerializationException e) {
            // On a serialization failure the error is shown, and neither the scope nor the data is
            // set on the builder.
            ErrorUtil.showError(e);
        }
    }
}
