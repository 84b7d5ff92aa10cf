/*
 * Top-level node for a UDT instance that creates its own member nodes. Folders become instance
 * folders that accept no new children. Inherited atomic and UDT-instance members get nodes that
 * inherit their configuration, and anything else becomes a PartialNodeDefinition, which is always
 * invalid. Its parameters come from a complex property model, and its invalid-type browse value is
 * an error-quality value saying whether the type id is missing or badly configured.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class UdtInstanceNode extends AbstractTopLevelUdtTag {

    public UdtInstanceNode(NodeId id, GatewayProviderContext context) {
        super(id, context);

    }

    @Override
    protected TagPropertyModel instantiatePropertyModel() {
        return new ComplexExecutableTagPropertyModel(this);
    }

    @Override
    protected PropertyValueSource getParameters() {
        // The cast relies on instantiatePropertyModel creating a
        // ComplexExecutableTagPropertyModel.
        return ((ComplexExecutableTagPropertyModel) getPropertyModel()).getParameterModel();
    }

    @Override
    public boolean allowsNewChildren() {
        return false;
    }

    @Override
    public @NonNull TagObjectType getCoreType() {
        return TagObjectType.UdtInstance;
    }

    @Override
    protected TagNode instantiateFolder(NodeId folderId)
    {
        return new UdtFolderNode(folderId, true, true, getProviderContext());
    }

    @Override
    protected TagNode instantiateNode(NodeId id, TagObjectType type, boolean inherited) {
        if ( type == TagObjectType.Folder ) {
            // Folders are built as inherited instance folders whatever the inherited argument
            // says.
            return new UdtFolderNode(id, true, true, getProviderContext());
        } else if( inherited ) {
            // Inherited members get nodes that resolve their configuration from the definition
            if( type == TagObjectType.AtomicTag ) {
                return new InheritedExecutableTag(id, getProviderContext());
            } else if( type == TagObjectType.UdtInstance ) {
                return new ExecutableCompositeNode(id, getProviderContext());
            }
        }

        // Non-inherited members, and types other than the ones above, fall through to a
        // placeholder whose calculateValidity always returns false.
        return new PartialNodeDefinition(id, getProviderContext());
    }

    @Override
    protected QualifiedValue getInvalidTypeBrowseValue()
    {
        String typeId = getPropertyModel().get(WellKnownTagProps.TypeId);

        final String message;
        // A null, empty or whitespace-only type id counts as not set; otherwise the message names
        // the configured id. The value itself is null, with configuration-error quality.
        if (StringUtils.isBlank(typeId)) {
            message = BundleUtil.i18n("TagQualities.ParentTypeNotSet");
        } else {
            message = BundleUtil.i18n("TagQualities.TypeConfigError", typeId);
        }
        return new BasicQualifiedValue(null, QualityCode.Error_Configuration.derive(message));
    }

}
