/*
 * Top-level UDT instance node: it builds a ComplexExecutableTagPropertyModel, takes its parameters
 * from that model, and decides which node class each member becomes. Inherited atomic and
 * UDT-instance members get executable nodes, folders get instance folders, and anything else
 * becomes a PartialNodeDefinition placeholder. While the node is started, a change to Enabled is
 * pushed to every member as ParentEnabled.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents an instantiated UDT definition.
 */
public class UdtInstanceNode extends AbstractTopLevelUdtTag {

    public UdtInstanceNode( NodeId id, GatewayProviderContext context ) {
        super(id, context);
    }
    @Override
    protected TagPropertyModel instantiatePropertyModel() {
        return new ComplexExecutableTagPropertyModel(this);
    }

    @Override
    protected PropertyValueSource getParameters() {
        // The cast is valid only because instantiatePropertyModel above supplies a
        // ComplexExecutableTagPropertyModel.
        return ((ComplexExecutableTagPropertyModel)getPropertyModel()).getParameterModel();
    }

    @Override
    public boolean allowsNewChildren() {
        return false;
    }
    @NotNull
    @Override
    public TagObjectType getCoreType() {
        return TagObjectType.UdtInstance;
    }
    @Override
    protected TagNode instantiateFolder(NodeId folderId){
        // Folders are created both inherited and as instances, so they accept no new children and
        // refuse direct configuration.
        return new UdtFolderNode(folderId, true, true, getProviderContext());
    }
    @Override
    protected TagNode instantiateNode(NodeId id, TagObjectType type, boolean inherited) {
        // Folders are matched first, whatever the inherited flag. A non-inherited atomic member,
        // for example, matches nothing and falls through to the placeholder.
        if( type == TagObjectType.Folder){
            return new UdtFolderNode(id, true, true, getProviderContext());
        }else if( inherited){
            if( type == TagObjectType.AtomicTag ){
                return new InheritedExecutableTag(id, getProviderContext());
            }else if(type == TagObjectType.UdtInstance){
                return new ExecutableCompositeNode(id, getProviderContext());
            }
        }
        // Reached for non-inherited members other than folders, and for inherited members of any
        // type besides AtomicTag and UdtInstance.
        return new PartialNodeDefinition(id, getProviderContext());
    }
    @Override
    protected void applyPropertyChangesToTag(Collection<Property<?>> props) {
        super.applyPropertyChangesToTag(props);
        /**
         * If there is just an enabled property change, we have to manually propagate.
         */
        if( isStarted() && props.contains(WellKnownTagProps.Enabled) ){
            // Runs whenever the node is started and Enabled is among the changes, even alongside
            // other properties. Each member is told that ParentEnabled changed, and
            // onChildConfigurationChanged is then called once, after all members have been
            // notified.
            Collection<Property<?>> p =  Arrays.asList(RuntimeTagProps.ParentEnabled);
            for(TagNode n: getMembers().getNodes()){
                n.onInheritedPropertiesChanged(p);
            }
            onChildConfigurationChanged();
        }
    }
}
