// Stand-in for BacnetNamespace of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet;

import com.digitalpetri.opcua.models.bacnet.objects.*;
import com.digitalpetri.opcua.models.bacnet.types.*;
import java.util.List;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.ObjectTypeManager;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.model.objects.BaseObjectTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaMethodNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.types.DataTypeManager;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;

/**
 * The BACnet namespace: on startup it adds the BACnet object types with their child declarations
 * (so that NodeFactory instantiates them as the BACnet*TypeNode classes) and registers the codecs
 * of the BACnet structures with the server's data type manager.
 */
public class BacnetNamespace extends ManagedNamespaceWithLifecycle {
    public static final String NAMESPACE_URI = BacnetNodeIds.NAMESPACE_URI;

    private enum Kind { VARIABLE, ANALOG, TWO_STATE, OBJECT, METHOD }

    /** One child declaration: owning type, browse name, kind, object type (for OBJECT), optional. */
    private record Declaration(String type, String name, Kind kind, String objectType, boolean optional) {}

    private static Declaration mandatory(String type, String name) {
        return new Declaration(type, name, Kind.VARIABLE, null, false);
    }

    private static Declaration optional(String type, String name) {
        return new Declaration(type, name, Kind.VARIABLE, null, true);
    }

    private static final List<Declaration> DECLARATIONS = List.of(
        mandatory("BACnetObjectType", "Object_Identifier"),
        optional("BACnetObjectType", "Profile_Name"),
        optional("BACnetObjectType", "Property_List"),

        mandatory("BACnetEventReportingType", "Event_State"),
        mandatory("BACnetEventReportingType", "Acked_Transitions"),
        mandatory("BACnetEventReportingType", "Event_Enable"),
        mandatory("BACnetEventReportingType", "Event_Time_Stamps"),
        mandatory("BACnetEventReportingType", "Notification_Class"),
        mandatory("BACnetEventReportingType", "Notify_Type"),
        optional("BACnetEventReportingType", "Event_Message_Texts"),
        optional("BACnetEventReportingType", "Event_Message_Texts_Config"),
        optional("BACnetEventReportingType", "Event_Detection_Enable"),
        optional("BACnetEventReportingType", "Event_Algorithm_Inhibit"),
        optional("BACnetEventReportingType", "Event_Algorithm_Inhibit_Ref"),

        mandatory("BACnetElapsedActiveTimeType", "Elapsed_Active_Time"),
        mandatory("BACnetElapsedActiveTimeType", "Time_Of_Active_Time_Reset"),
        new Declaration("BACnetElapsedActiveTimeType", "Reset", Kind.METHOD, null, false),

        mandatory("BACnetChangeOfStateCountType", "Change_Of_State_Count"),
        mandatory("BACnetChangeOfStateCountType", "Change_Of_State_Time"),
        mandatory("BACnetChangeOfStateCountType", "Time_Of_State_Count_Reset"),

        new Declaration("BACnetAnalogType", "Present_Value", Kind.ANALOG, null, false),
        mandatory("BACnetAnalogType", "Status_Flags"),
        mandatory("BACnetAnalogType", "Out_Of_Service"),
        optional("BACnetAnalogType", "COV_Increment"),
        optional("BACnetAnalogType", "Resolution"),
        new Declaration("BACnetAnalogType", "EventReporting", Kind.OBJECT, "BACnetEventReportingType", true),
        optional("BACnetAnalogInputType", "Device_Type"),
        optional("BACnetAnalogOutputType", "Device_Type"),
        mandatory("BACnetAnalogOutputType", "Priority_Array"),
        mandatory("BACnetAnalogOutputType", "Relinquish_Default"),
        optional("BACnetAnalogValueType", "Priority_Array"),
        optional("BACnetAnalogValueType", "Relinquish_Default"),

        new Declaration("BACnetBinaryType", "Present_Value", Kind.TWO_STATE, null, false),
        mandatory("BACnetBinaryType", "Status_Flags"),
        mandatory("BACnetBinaryType", "Out_Of_Service"),
        new Declaration("BACnetBinaryType", "ChangeOfState", Kind.OBJECT, "BACnetChangeOfStateCountType", true),
        new Declaration("BACnetBinaryType", "ElapsedActiveTime", Kind.OBJECT, "BACnetElapsedActiveTimeType", true),
        new Declaration("BACnetBinaryType", "EventReporting", Kind.OBJECT, "BACnetEventReportingType", true),
        optional("BACnetBinaryInputType", "Device_Type"),
        mandatory("BACnetBinaryInputType", "Polarity"),
        optional("BACnetBinaryOutputType", "Device_Type"),
        mandatory("BACnetBinaryOutputType", "Polarity"),
        mandatory("BACnetBinaryOutputType", "Priority_Array"),
        mandatory("BACnetBinaryOutputType", "Relinquish_Default"),
        optional("BACnetBinaryOutputType", "Minimum_Off_Time"),
        optional("BACnetBinaryOutputType", "Minimum_On_Time"),
        optional("BACnetBinaryOutputType", "Feedback_Value"),
        optional("BACnetBinaryValueType", "Priority_Array"),
        optional("BACnetBinaryValueType", "Relinquish_Default"),
        optional("BACnetBinaryValueType", "Minimum_Off_Time"),
        optional("BACnetBinaryValueType", "Minimum_On_Time"),

        mandatory("BACnetMultiStateType", "Present_Value"),
        mandatory("BACnetMultiStateType", "Status_Flags"),
        mandatory("BACnetMultiStateType", "Out_Of_Service"),
        new Declaration("BACnetMultiStateType", "EventReporting", Kind.OBJECT, "BACnetEventReportingType", true),
        optional("BACnetMultiStateInputType", "Device_Type"),
        optional("BACnetMultiStateOutputType", "Device_Type"),
        optional("BACnetMultiStateOutputType", "Feedback_Value"),
        mandatory("BACnetMultiStateOutputType", "Priority_Array"),
        mandatory("BACnetMultiStateOutputType", "Relinquish_Default"),
        optional("BACnetMultiStateValueType", "Priority_Array"),
        optional("BACnetMultiStateValueType", "Relinquish_Default"),

        mandatory("BACnetDeviceType", "System_Status"),
        mandatory("BACnetDeviceType", "Vendor_Name"),
        mandatory("BACnetDeviceType", "Vendor_Identifier"),
        mandatory("BACnetDeviceType", "Model_Name"),
        mandatory("BACnetDeviceType", "Firmware_Revision"),
        mandatory("BACnetDeviceType", "Application_Software_Version"),
        mandatory("BACnetDeviceType", "Protocol_Version"),
        mandatory("BACnetDeviceType", "Protocol_Revision"),
        mandatory("BACnetDeviceType", "Protocol_Services_Supported"),
        mandatory("BACnetDeviceType", "Protocol_Object_Types_Supported"),
        mandatory("BACnetDeviceType", "Max_APDU_Length_Accepted"),
        mandatory("BACnetDeviceType", "Segmentation_Supported"),
        mandatory("BACnetDeviceType", "APDU_Timeout"),
        mandatory("BACnetDeviceType", "Number_Of_APDU_Retries"),
        mandatory("BACnetDeviceType", "Device_Address_Binding"),
        mandatory("BACnetDeviceType", "Database_Revision"),
        mandatory("BACnetDeviceType", "Serial_Number"),
        new Declaration("BACnetDeviceType", "Object_List", Kind.OBJECT, null, false)
    );

    private final SubscriptionModel subscriptionModel;

    private BacnetNamespace(OpcUaServer server) {
        super(server, NAMESPACE_URI);

        subscriptionModel = new SubscriptionModel(server, this);
        getLifecycleManager().addLifecycle(subscriptionModel);
        getLifecycleManager().addStartupTask(this::addTypes);
    }

    /** Creates the namespace and starts it: the BACnet types are in the server on return. */
    public static BacnetNamespace create(OpcUaServer server) {
        BacnetNamespace namespace = new BacnetNamespace(server);
        namespace.startup();
        return namespace;
    }

    /**
     * The child of {@code node} with the BACnet browse name {@code name}, or null when the node has
     * none (an optional declaration that was not instantiated) or it is not a {@code type}.
     */
    public static <T extends UaNode> T child(UaNode node, String name, Class<T> type) {
        UShort index = node.getNodeContext().getNamespaceTable().getIndex(NAMESPACE_URI);
        if (index == null) return null;
        UaNode child = node.findNode(new QualifiedName(index, name)).orElse(null);
        return type.isInstance(child) ? type.cast(child) : null;
    }

    private void addTypes() {
        registerCodecs();

        ObjectTypeManager types = getServer().getObjectTypeManager();
        addType("BACnetObjectType", BacnetNodeIds.BACnetObjectType, NodeIds.BaseObjectType, BACnetObjectTypeNode.class, types, BACnetObjectTypeNode::new);
        addType("BACnetEventReportingType", BacnetNodeIds.BACnetEventReportingType, NodeIds.BaseObjectType, BACnetEventReportingTypeNode.class, types, BACnetEventReportingTypeNode::new);
        addType("BACnetElapsedActiveTimeType", BacnetNodeIds.BACnetElapsedActiveTimeType, NodeIds.BaseObjectType, BACnetElapsedActiveTimeTypeNode.class, types, BACnetElapsedActiveTimeTypeNode::new);
        addType("BACnetChangeOfStateCountType", BacnetNodeIds.BACnetChangeOfStateCountType, NodeIds.BaseObjectType, BACnetChangeOfStateCountTypeNode.class, types, BACnetChangeOfStateCountTypeNode::new);
        NodeId object = local(BacnetNodeIds.BACnetObjectType);
        addType("BACnetAnalogType", BacnetNodeIds.BACnetAnalogType, object, BACnetAnalogTypeNode.class, types, BACnetAnalogTypeNode::new);
        addType("BACnetBinaryType", BacnetNodeIds.BACnetBinaryType, object, BACnetBinaryTypeNode.class, types, BACnetBinaryTypeNode::new);
        addType("BACnetMultiStateType", BacnetNodeIds.BACnetMultiStateType, object, BACnetMultiStateTypeNode.class, types, BACnetMultiStateTypeNode::new);
        addType("BACnetDeviceType", BacnetNodeIds.BACnetDeviceType, object, BACnetDeviceTypeNode.class, types, BACnetDeviceTypeNode::new);
        NodeId analog = local(BacnetNodeIds.BACnetAnalogType);
        addType("BACnetAnalogInputType", BacnetNodeIds.BACnetAnalogInputType, analog, BACnetAnalogInputTypeNode.class, types, BACnetAnalogInputTypeNode::new);
        addType("BACnetAnalogOutputType", BacnetNodeIds.BACnetAnalogOutputType, analog, BACnetAnalogOutputTypeNode.class, types, BACnetAnalogOutputTypeNode::new);
        addType("BACnetAnalogValueType", BacnetNodeIds.BACnetAnalogValueType, analog, BACnetAnalogValueTypeNode.class, types, BACnetAnalogValueTypeNode::new);
        NodeId binary = local(BacnetNodeIds.BACnetBinaryType);
        addType("BACnetBinaryInputType", BacnetNodeIds.BACnetBinaryInputType, binary, BACnetBinaryInputTypeNode.class, types, BACnetBinaryInputTypeNode::new);
        addType("BACnetBinaryOutputType", BacnetNodeIds.BACnetBinaryOutputType, binary, BACnetBinaryOutputTypeNode.class, types, BACnetBinaryOutputTypeNode::new);
        addType("BACnetBinaryValueType", BacnetNodeIds.BACnetBinaryValueType, binary, BACnetBinaryValueTypeNode.class, types, BACnetBinaryValueTypeNode::new);
        NodeId multiState = local(BacnetNodeIds.BACnetMultiStateType);
        addType("BACnetMultiStateInputType", BacnetNodeIds.BACnetMultiStateInputType, multiState, BACnetMultiStateInputTypeNode.class, types, BACnetMultiStateInputTypeNode::new);
        addType("BACnetMultiStateOutputType", BacnetNodeIds.BACnetMultiStateOutputType, multiState, BACnetMultiStateOutputTypeNode.class, types, BACnetMultiStateOutputTypeNode::new);
        addType("BACnetMultiStateValueType", BacnetNodeIds.BACnetMultiStateValueType, multiState, BACnetMultiStateValueTypeNode.class, types, BACnetMultiStateValueTypeNode::new);

        for (Declaration d : DECLARATIONS) {
            addDeclaration(d);
        }
    }

    private void registerCodecs() {
        register(BACnetAddress.TYPE_ID, BACnetAddress.BINARY_ENCODING_ID, BACnetAddress.CODEC);
        register(BACnetAddressBinding.TYPE_ID, BACnetAddressBinding.BINARY_ENCODING_ID, BACnetAddressBinding.CODEC);
        register(BACnetDate.TYPE_ID, BACnetDate.BINARY_ENCODING_ID, BACnetDate.CODEC);
        register(BACnetTime.TYPE_ID, BACnetTime.BINARY_ENCODING_ID, BACnetTime.CODEC);
        register(BACnetDateTime.TYPE_ID, BACnetDateTime.BINARY_ENCODING_ID, BACnetDateTime.CODEC);
        register(BACnetStatusFlags.TYPE_ID, BACnetStatusFlags.BINARY_ENCODING_ID, BACnetStatusFlags.CODEC);
        register(BACnetEventTransitionBits.TYPE_ID, BACnetEventTransitionBits.BINARY_ENCODING_ID, BACnetEventTransitionBits.CODEC);
        register(BACnetTimeStamp.TYPE_ID, BACnetTimeStamp.BINARY_ENCODING_ID, BACnetTimeStamp.CODEC);
        register(BACnetPriorityValue.TYPE_ID, BACnetPriorityValue.BINARY_ENCODING_ID, BACnetPriorityValue.CODEC);
        register(BACnetServicesSupportedBits.TYPE_ID, BACnetServicesSupportedBits.BINARY_ENCODING_ID, BACnetServicesSupportedBits.CODEC);
        register(BACnetObjectTypeSupportedBits.TYPE_ID, BACnetObjectTypeSupportedBits.BINARY_ENCODING_ID, BACnetObjectTypeSupportedBits.CODEC);
    }

    private void register(ExpandedNodeId typeId, ExpandedNodeId encodingId, GenericDataTypeCodec<?> codec) {
        DataTypeManager manager = getServer().getStaticDataTypeManager();
        manager.registerType(local(typeId), codec, local(encodingId), null, null);
    }

    private NodeId local(ExpandedNodeId id) {
        return id.toNodeId(getServer().getNamespaceTable()).orElseThrow();
    }

    private <T extends UaObjectNode> void addType(
        String name, ExpandedNodeId id, NodeId superType, Class<T> nodeClass,
        ObjectTypeManager types, ObjectTypeManager.ObjectNodeConstructor constructor) {

        NodeId nodeId = local(id);
        UaObjectTypeNode typeNode = new UaObjectTypeNode(
            getNodeContext(), nodeId, newQualifiedName(name), LocalizedText.english(name),
            LocalizedText.NULL_VALUE, uint(0), uint(0), false);
        typeNode.addReference(new Reference(nodeId, NodeIds.HasSubtype, superType.expanded(), Reference.Direction.INVERSE));
        getNodeManager().addNode(typeNode);
        types.registerObjectType(nodeId, nodeClass, constructor);
    }

    private void addDeclaration(Declaration d) {
        NodeId parentId = findType(d.type());
        UaNode node = newChild(parentId, d.name(), d.kind(), d.objectType(), d.optional());

        if (d.kind() == Kind.ANALOG) {
            newProperty(node.getNodeId(), "EURange", NodeIds.Range);
            newProperty(node.getNodeId(), "EngineeringUnits", NodeIds.EUInformation);
        } else if (d.kind() == Kind.TWO_STATE) {
            newProperty(node.getNodeId(), "TrueState", NodeIds.LocalizedText);
            newProperty(node.getNodeId(), "FalseState", NodeIds.LocalizedText);
        } else if (d.kind() == Kind.OBJECT && d.objectType() == null) {
            newChild(node.getNodeId(), d.name(), Kind.VARIABLE, null, false);
        }
    }

    private NodeId findType(String type) {
        try {
            return local((ExpandedNodeId) BacnetNodeIds.class.getField(type).get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type, e);
        }
    }

    private UaNode newChild(NodeId parentId, String name, Kind kind, String objectType, boolean optional) {
        NodeId nodeId = new NodeId(getNamespaceIndex(), parentId.getIdentifier() + "/" + name);
        QualifiedName browseName = newQualifiedName(name);
        LocalizedText displayName = LocalizedText.english(name);

        UaNode node;
        NodeId typeDefinition;
        switch (kind) {
            case OBJECT -> {
                node = new BaseObjectTypeNode(getNodeContext(), nodeId, browseName, displayName,
                    LocalizedText.NULL_VALUE, uint(0), uint(0), null, null, null);
                typeDefinition = objectType == null ? NodeIds.BaseObjectType : findType(objectType);
            }
            case METHOD -> {
                node = new UaMethodNode(getNodeContext(), nodeId, browseName, displayName,
                    LocalizedText.NULL_VALUE, uint(0), uint(0), true, true);
                typeDefinition = null;
            }
            default -> {
                node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                    .setNodeId(nodeId)
                    .setBrowseName(browseName)
                    .setDisplayName(displayName)
                    .setDataType(NodeIds.BaseDataType)
                    .setTypeDefinition(kind == Kind.ANALOG ? NodeIds.AnalogItemType
                        : kind == Kind.TWO_STATE ? NodeIds.TwoStateDiscreteType : NodeIds.BaseDataVariableType)
                    .build();
                typeDefinition = null;
            }
        }
        if (typeDefinition != null) {
            node.addReference(new Reference(nodeId, NodeIds.HasTypeDefinition, typeDefinition.expanded(), Reference.Direction.FORWARD));
        }
        node.addReference(new Reference(nodeId, NodeIds.HasModellingRule,
            (optional ? NodeIds.ModellingRule_Optional : NodeIds.ModellingRule_Mandatory).expanded(), Reference.Direction.FORWARD));
        node.addReference(new Reference(nodeId, NodeIds.HasComponent, parentId.expanded(), Reference.Direction.INVERSE));
        getNodeManager().addNode(node);
        return node;
    }

    private void newProperty(NodeId parentId, String name, NodeId dataType) {
        NodeId nodeId = new NodeId(getNamespaceIndex(), parentId.getIdentifier() + "/" + name);
        UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
            .setNodeId(nodeId)
            .setBrowseName(new QualifiedName(0, name))
            .setDisplayName(LocalizedText.english(name))
            .setDataType(dataType)
            .setTypeDefinition(NodeIds.PropertyType)
            .build();
        node.addReference(new Reference(nodeId, NodeIds.HasModellingRule, NodeIds.ModellingRule_Mandatory.expanded(), Reference.Direction.FORWARD));
        node.addReference(new Reference(nodeId, NodeIds.HasProperty, parentId.expanded(), Reference.Direction.INVERSE));
        getNodeManager().addNode(node);
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }
}
