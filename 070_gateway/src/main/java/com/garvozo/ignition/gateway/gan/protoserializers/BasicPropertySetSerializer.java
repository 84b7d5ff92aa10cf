/*
 * Converts a BasicPropertySet to and from a BasicPropertySetPB with one PropertyValuePB per entry,
 * keeping entry order. Each entry's value always goes through valueSerializer, while its property
 * descriptor goes to one of several slots (alarm property, alarm event property, descriptive
 * property or plain property) chosen by the property's runtime class. Alarm and descriptive
 * descriptors are handed to the alarm, enum, basic and descriptive property serializers built in
 * the constructor. On the way back, whichever slot is set decides which kind of Property is
 * rebuilt and paired with the decoded value. An empty set gives a message with no items, which
 * decodes back to an empty set.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.BasicAlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.EventProperty;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AlarmEventPropertyProto;
import com.garvozo.ignition.common.protocolbuffers.BasicAlarmPropertyProto;
import com.garvozo.ignition.common.protocolbuffers.BasicDescriptivePropertyProto;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertyProto;
import com.garvozo.ignition.common.protocolbuffers.BasicPropertySetProto;
import com.garvozo.ignition.common.protocolbuffers.PropertyValueProto;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.AlarmEnumsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.AlarmPropertySerializer;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes/deserializes Basic PropertySets.
 */
public class BasicPropertySetSerializer
        implements ProtobufSerializable<BasicPropertySet, BasicPropertySetProto.BasicPropertySetPB> {

    /**
     * Logger named under "gateway.serializers." plus the simple class name; it is only written to
     * at debug level when a set is serialized.
     */
    private final Logger logger;

    /**
     * Used only for the default value of an EventProperty. Values of entries go through
     * valueSerializer instead.
     */
    private final AnyObjectSerializer objectSerializer;
    private final AlarmEnumsSerializer alarmEnumsSerializer;
    private final AlarmPropertySerializer alarmPropSerializer;
    private final BasicPropertySerializer basicPropSerializer;
    private final BasicDescriptivePropertySerializer descPropSerializer;

    /**
     * Encodes and decodes the value of every PropertyValue, whatever kind of property it belongs
     * to.
     */
    private final AnyObjectSerializer valueSerializer; // Used for property values

    /**
     * Each instance builds its own helper serializers, so nothing is shared between instances.
     */
    public BasicPropertySetSerializer() {
        this.logger = LoggerFactory.getLogger("gateway.serializers." + this.getClass().getSimpleName());

        this.objectSerializer = new AnyObjectSerializer();
        this.alarmEnumsSerializer = new AlarmEnumsSerializer();
        this.alarmPropSerializer = new AlarmPropertySerializer();
        this.basicPropSerializer = new BasicPropertySerializer();
        this.descPropSerializer = new BasicDescriptivePropertySerializer();

        this.valueSerializer = new AnyObjectSerializer();
    }

    @Override
    public BasicPropertySetProto.BasicPropertySetPB getProtoMsgInstance() {
        return BasicPropertySetProto.BasicPropertySetPB.getDefaultInstance();
    }

    /**
     * Walks the set's values in order and builds one PropertyValuePB for each. Any property class
     * not matched by the instanceof chain below makes the whole call fail, and no partial message
     * is returned.
     */
    @Override
    public BasicPropertySetProto.BasicPropertySetPB toProtobufMessage(BasicPropertySet propertySet)
            throws ProtobufSerializationException {
        // The guard skips building the formatted string, and the set's toString, when debug
        // logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Serializing BasicPropertySet '%s'".formatted(propertySet));
        }

        List<PropertyValue> pvs = propertySet.getValues();
        // Presized to the number of values, since exactly one message is added per value unless an
        // exception ends the loop.
        List<PropertyValueProto.PropertyValuePB> pbProps = new ArrayList<>(pvs.size());

        // Loop through the PropertyValues and serialize
        for (PropertyValue pv : pvs) {
            Property<?> prop = pv.getProperty();
            String propName = prop.getName();

            // The declared type of the property. It is only written out by the plain BasicProperty
            // branch; the other branches carry their own type information.
            @SuppressWarnings("unchecked")
            Class<?> propClazz = prop.getType();
            Object propValue = pv.getValue();
            // A property declared as Serializable says nothing useful about its value, so the
            // value's runtime class is written instead. For example, a Serializable property
            // holding an Integer is written with type "java.lang.Integer", and one holding null is
            // written as "java.lang.Object".
            if (Serializable.class == propClazz) {
                if (propValue == null) {
                    propClazz = Object.class;
                } else {
                    propClazz = propValue.getClass();
                }
            }

            // The value is encoded before the descriptor is chosen, so a value that cannot be
            // encoded fails the call even when the property class would have been accepted.
            PropertyValueProto.PropertyValuePB.Builder pvBuilder =
                    PropertyValueProto.PropertyValuePB.newBuilder()
                            .setValue(valueSerializer.toProtobufMessage(pv.getValue()));

            // The checks run in this order and the first match wins, so a property class that
            // matched several of these types would take the earliest branch. BasicProperty is
            // tested last, after the more specific kinds.
            if (prop instanceof BasicAlarmProperty<?> ba) {
                // BasicAlarmProperty
                BasicAlarmPropertyProto.AlarmPropPB alarmPropPB = alarmPropSerializer.toProtobufMessage(ba);
                pvBuilder.setAlarmProperty(alarmPropPB);
            } else if (prop instanceof CommonAlarmProperties<?> ca) {
                // CommonAlarmProperties
                BasicAlarmPropertyProto.AlarmPropPB alarmPropPB = alarmPropSerializer.toProtobufMessage(ca);
                pvBuilder.setAlarmProperty(alarmPropPB);
            } else if (prop instanceof AlarmModeProperties<?> am) {
                // AlarmModeProperties
                BasicAlarmPropertyProto.AlarmPropPB alarmPropPB = alarmPropSerializer.toProtobufMessage(am);
                pvBuilder.setAlarmProperty(alarmPropPB);
            } else if (prop instanceof EventProperty ep) {
                // EventProperty. Serialize EventProperty's BasicProperty instance
                BasicPropertyProto.BasicPropertyPB.Builder basicBuilder =
                        BasicPropertyProto.BasicPropertyPB.newBuilder()
                                .setName(ep.getName())
                                .setType(ep.getType().getName());
                // If there is a default value, serialize it out
                // We'll assume the type is correct, but check for nulls
                if (ep.getDefaultValue() != null) {
                    // The default value is only written when it is non-null. A missing default
                    // leaves the field unset, and it is not written as an encoded null.
                    basicBuilder.setDefaultValue(objectSerializer.toProtobufMessage(ep.getDefaultValue()));
                }

                // The event message pairs the encoded EventPropertyType with the basic name, type
                // and default built above, so both halves are needed when the entry is read back.
                AlarmEventPropertyProto.AlarmEventPropertyPB evtPropPb =
                        AlarmEventPropertyProto.AlarmEventPropertyPB.newBuilder()
                                            .setEventPropertyType(alarmEnumsSerializer.toProtobufMessage(ep.getPropertyType()))
                                            .setProperty(basicBuilder.build())
                                            .build();
                pvBuilder.setAlarmEvtProperty(evtPropPb);
            } else if (prop instanceof BasicDescriptiveProperty<?> dp) {
                BasicDescriptivePropertyProto.BasicDescriptivePropertyPB descPb =
                        descPropSerializer.toProtobufMessage(dp);
                pvBuilder.setDescProperty(descPb);
            } else if (prop instanceof BasicProperty) {
                // BasicProperty
                pvBuilder.setProperty(BasicPropertyProto.BasicPropertyPB.newBuilder()
                                              .setName(propName)
                                              .setType(propClazz.getName())
                                              .build());
            } else {
                // Ends the whole serialization. The message names the runtime class of the
                // property so the missing case can be found.
                throw new ProtobufSerializationException(
                        "No Property serializer available for property class '%s'".formatted(prop.getClass().getName()));
            }

            // Add the protobuf object
            pbProps.add(pvBuilder.build());
        }

        // Build the protobuf
        return BasicPropertySetProto.BasicPropertySetPB.newBuilder()
                .addAllItems(pbProps)
                .build();
    }

    /**
     * Rebuilds each entry in order into an array of the same length, then wraps that array in a
     * new BasicPropertySet.
     */
    @Override
    public BasicPropertySet fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // The message must be a BasicPropertySetPB. Any other Message type fails here with a
        // ClassCastException.
        BasicPropertySetProto.BasicPropertySetPB pb = (BasicPropertySetProto.BasicPropertySetPB) theMessage;
        List<PropertyValueProto.PropertyValuePB> pbProps = pb.getItemsList();
        // Slots are filled by index, so each decoded entry keeps the position it had in the
        // message.
        PropertyValue[] propVals = new PropertyValue[pbProps.size()];
        // Deserialize each PropertyValue into its PV equivalent
        for (int i = 0; i < pbProps.size(); i++) {
            PropertyValueProto.PropertyValuePB pbProp = pbProps.get(i);

            String propName;
            String propClazzName;
            // The name and type string come from whichever descriptor slot is set, checked in this
            // order. If no slot is set, the plain property is read and yields its default name and
            // type.
            if (pbProp.hasAlarmEvtProperty()) {
                propName = pbProp.getAlarmEvtProperty().getProperty().getName();
                propClazzName = pbProp.getAlarmEvtProperty().getProperty().getType();
            } else if (pbProp.hasAlarmProperty()) {
                propName = pbProp.getAlarmProperty().getName();
                propClazzName = pbProp.getAlarmProperty().getDtype();
            } else if (pbProp.hasDescProperty()) {
                propName = pbProp.getDescProperty().getBasicProperty().getName();
                propClazzName = pbProp.getDescProperty().getBasicProperty().getType();
            } else {
                propName = pbProp.getProperty().getName();
                propClazzName = pbProp.getProperty().getType();
            }
            // The value is decoded the same way for every kind of entry, using the same serializer
            // that encoded it.
            Object obj = valueSerializer.fromProtobufMessage(pbProp.getValue());

            // Get the class for the property
            Class<?> propValueClazz;
            // Serializable is matched by name and mapped straight to its class, so it needs no
            // registry or class-loader lookup.
            if (Serializable.class.getName().equals(propClazzName)) {
                propValueClazz = Serializable.class;
            } else {
                // The type name is resolved for every entry, including alarm, event and
                // descriptive ones. An unresolvable name fails the whole call even though only the
                // plain BasicProperty branch uses the result.
                try {
                    // Try finding class via Metro
                    propValueClazz = MetroProtobufRegistry.get().getJavaClassFor(propClazzName);
                } catch (SerializableNotFoundException e) {
                    // Try finding clazz some other way
                    try {
                        // Fallback when the Metro registry has no mapping for the name: the name
                        // is loaded as a fully qualified Java class name.
                        propValueClazz = Class.forName(propClazzName);
                    } catch (ClassNotFoundException ex) {
                        // Both lookups have failed. The message names the property and the type so
                        // the entry can be identified.
                        throw new ProtobufDeserializationException(
                                String.format("Could not locate class for property with name '%s' and type '%s'",
                                              propName, propClazzName));
                    }
                }
            }

            // The slot tests here start with the alarm property and then check the event property,
            // the reverse of the order used above to read the name. The alarm message's inner case
            // then decides which of the three alarm kinds the alarm serializer's result is cast
            // to.
            if (pbProp.hasAlarmProperty()) {
                // Do logic for BasicAlarmProperties, CommonAlarmProperties and AlarmModeProperties
                BasicAlarmPropertyProto.AlarmPropPB alarmPropPB = pbProp.getAlarmProperty();
                if (alarmPropPB.hasBasicAlarmProp()) {
                    // The cast must agree with the inner case the alarm serializer decoded. A
                    // mismatch fails with a ClassCastException.
                    BasicAlarmProperty alarmProp = (BasicAlarmProperty) alarmPropSerializer.fromProtobufMessage(pbProp.getAlarmProperty());
                    propVals[i] = new PropertyValue(alarmProp, obj);
                } else if (alarmPropPB.hasCommonAlarmProp()) {
                    // Deserialize as a Common alarm property
                    CommonAlarmProperties<?> commonProp = (CommonAlarmProperties) alarmPropSerializer.fromProtobufMessage(pbProp.getAlarmProperty());
                    propVals[i] = new PropertyValue((Property) commonProp, obj);
                } else if (alarmPropPB.hasAlarmModeProp()) {
                    AlarmModeProperties modeProp = (AlarmModeProperties) alarmPropSerializer.fromProtobufMessage(pbProp.getAlarmProperty());
                    propVals[i] = new PropertyValue(modeProp, obj);
                }
            } else if (pbProp.hasAlarmEvtProperty()) {
                // Deserialize as Event Property
                // Get the basic property
                AlarmEventPropertyProto.AlarmEventPropertyPB evtPb = pbProp.getAlarmEvtProperty();
                // The event's name, type and default value are rebuilt first as a BasicProperty,
                // then combined with the decoded EventPropertyType.
                BasicProperty basicProp = basicPropSerializer.fromProtobufMessage(evtPb.getProperty());
                // Get the enum
                EventPropertyType propType = (EventPropertyType) alarmEnumsSerializer.fromProtobufMessage(evtPb.getEventPropertyType());
                // Create the event property, and the PropertyValue
                EventProperty evtProperty = EventProperty.create(basicProp, propType);
                // The raw cast lets the EventProperty be used as a Property in the PropertyValue
                // constructor.
                propVals[i] = new PropertyValue((Property) evtProperty, obj);
            } else if (pbProp.hasDescProperty()) {
                // The descriptive property is rebuilt entirely by its own serializer. The name and
                // class resolved above are not used in this branch.
                BasicDescriptiveProperty<?> descProp =
                        descPropSerializer.fromProtobufMessage(pbProp.getDescProperty());
                propVals[i] = new PropertyValue((Property) descProp, obj);
            } else {
                // Deserialize as a BasicProperty
                propVals[i] = new PropertyValue(new BasicProperty(propName, (Class) propValueClazz), obj);
            }
        }

        // The set is built from the filled array in message order.
        return new BasicPropertySet(propVals);
    }
}
