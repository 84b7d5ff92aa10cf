/*
 * Converts property sets to and from the PropertySetPB message, putting each concrete kind in its
 * own field: extended bound sets, bound diffs, plain diffs, bound sets, immutable sets and basic
 * sets. encode picks the field by runtime type, and decode rebuilds the matching class from
 * whichever field it finds set. Nested sets and every property and value go through the context,
 * so an extended set's local and parent parts are encoded recursively. Plain and bound sets share
 * the BasicPropertySetPB item list, which encodeBasic builds and addValues reads back, while both
 * diff kinds share PropertySetDiffPB.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundExtendedPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.config.ImmutablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertyProto.PropertyPB;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.BasicPropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.ExtendedBoundPropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetDiffPB;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertySetPB;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto.PropertyValuePB;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.tags.rpc.TagProto.Adapter;
import com.garvozo.ignition.common.tags.rpc.TagProto.DecodeContext;
import com.garvozo.ignition.common.tags.rpc.TagProto.EncodeContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Proto adapter for {@link PropertySet}s, including bound, extended, immutable and diff sets.
 */
public class PropertySetProtoAdapter implements Adapter<PropertySetPB, PropertySet> {

    @Override
    public PropertySetPB parse(ByteString serialized) throws Exception {
        return PropertySetPB.parseFrom(serialized);
    }


    @Override
    public PropertySetPB encode(PropertySet value, EncodeContext context) throws Exception {
        PropertySetPB.Builder builder = PropertySetPB.newBuilder();
        // Subtypes must be tested before their supertypes: a BoundPropertySetDiff is also a
        // PropertySetDiff, so swapping those two branches would send bound diffs as plain diffs,
        // and decode would rebuild them without the bound type. A set that matches no branch
        // leaves every field unset, and decode then throws.
        if (value instanceof BoundExtendedPropertySet extended) {
            ExtendedBoundPropertySetPB.Builder extendedBuilder = ExtendedBoundPropertySetPB.newBuilder();
            BoundPropertySet local = extended.getLocal();
            // A null local or parent is simply left out; decode checks hasLocal and hasParent and
            // restores each missing half as null.
            if (local != null) {
                extendedBuilder.setLocal( (PropertySetPB) context.encode(local));
            }
            BoundPropertySet parent = extended.getParent();
            if (parent != null) {
                extendedBuilder.setParent( ((PropertySetPB) context.encode(parent)));
            }
            builder.setExtended(extendedBuilder);
        } else if (value instanceof BoundPropertySetDiff boundDiff) {
            builder.setBoundDiff(encodeDiff(boundDiff, context));
        } else if (value instanceof PropertySetDiff diff) {
            builder.setDiff(encodeDiff(diff, context));
        } else if (value instanceof BoundPropertySet boundSet) {
            builder.setBound(encodeBasic(boundSet, context));
        } else if (value instanceof ImmutablePropertySet set) {
            builder.setImmutable(encodeBasic(set, context));
        } else if (value instanceof BasicPropertySet set) {
            builder.setBasic(encodeBasic(set, context));
        }
        return builder.build();
    }


    @Override
    public PropertySet decode(PropertySetPB message, DecodeContext context) throws Exception {
        if (message.hasExtended()) {
            ExtendedBoundPropertySetPB extended = message.getExtended();
            // Each half is decoded through the context and must come back as a BoundPropertySet
            // for the cast to hold.
            BoundPropertySet local = extended.hasLocal() ? (BoundPropertySet) context.decode(extended.getLocal()) : null;
            BoundPropertySet parent = extended.hasParent() ? (BoundPropertySet) context.decode(extended.getParent()) : null;
            return new BoundExtendedPropertySet(local, parent);
        } else if (message.hasBoundDiff()) {
            return decodeDiff(context, message.getBoundDiff(), true);
        } else if (message.hasBound()) {
            return decodeBound(message.getBound(), context);
        } else if (message.hasBasic()) {
            return decodeBasic(message.getBasic(), context);
        } else if (message.hasImmutable()) {
            // An immutable set travels as a basic item list and is rebuilt by wrapping the decoded
            // BasicPropertySet.
            return new ImmutablePropertySet(decodeBasic(message.getImmutable(), context));
        }else if (message.hasDiff()) {
            return decodeDiff(context, message.getDiff(), false);
        } else {
            // Reached when none of the six fields is present, such as for a default, empty
            // message.
            throw new ProtoSerializationException("Unable to parse BasicPropertySetPB, missing BasicPropertySet");
        }
    }

    //region -------------------------------------BasicproperySets--------------------------------------

    /**
     * A bound set's bindings are sent with its plain values, as BoundValues, which decode binds.
     */
    public BasicPropertySetPB encodeBasic(PropertySet basicSet, EncodeContext context) throws Exception {
        BasicPropertySetPB.Builder pb = BasicPropertySetPB.newBuilder();
        // Copying into a new list lets the bound entries be appended without touching the set's
        // own values; a set with two plain values and one binding writes three items, plain ones
        // first.
        List<PropertyValue> values = new ArrayList<>(basicSet.getValues());
        if (basicSet instanceof BoundPropertySet bound) {
            bound.getBoundProperties().forEach(p -> values.add(new PropertyValue(p, bound.getBoundValue(p))));
        }
        for(PropertyValue pv: values) {
            PropertyValuePB.Builder pvPb = PropertyValuePB.newBuilder();
            pvPb.setProperty((PropertyPB) context.encode(pv.getProperty()));
            pvPb.setValue(context.encodeValue(pv.getValue()));
            pb.addItem(pvPb);
        }
        return pb.build();
    }

    /**
     * Iterates the diff's own entries directly, so the bound-value appending that encodeBasic does
     * is not applied to diffs.
     */
    public PropertySetDiffPB encodeDiff(PropertySetDiff diff, EncodeContext context) throws Exception {
        PropertySetDiffPB.Builder pb = PropertySetDiffPB.newBuilder();
        for(PropertyValue pv: diff) {
            PropertyValuePB.Builder pvPb = PropertyValuePB.newBuilder();
            pvPb.setProperty((PropertyPB) context.encode(pv.getProperty()));
            pvPb.setValue(context.encodeValue(pv.getValue()));
            // Each entry lands in either the modified list or the item list, never both, and
            // removed properties are written by name only after all entries.
            boolean isModified = diff.isModified(pv.getProperty());
            if (isModified) {
                pb.addModified(pvPb);
            } else {
                pb.addItem(pvPb);
            }
        }
        diff.getRemoved().forEach(pv -> pb.addRemoved(pv.getName()));
        return pb.build();
    }

    private BoundPropertySet decodeBound(BasicPropertySetPB bound, DecodeContext context) throws Exception {
        BasicBoundPropertySet propertySet = new BasicBoundPropertySet();
        addValues(bound.getItemList(), propertySet, context);
        return propertySet;
    }

    private PropertySet decodeBasic(BasicPropertySetPB basic, DecodeContext context) throws Exception {
        BasicPropertySet propertySet = new BasicPropertySet();
        addValues(basic.getItemList(), propertySet, context);
        return propertySet;
    }

    private void addValues(List<PropertyValuePB> values, PropertySet set, DecodeContext context) throws Exception {
        for(PropertyValuePB item: values) {
            // The raw cast widens the decoded property so that a value of any type can be passed
            // to set.
            Property<Object> prop = (Property) context.decode(item.getProperty());
            // A missing value field decodes as null, so the property is still set, just to null.
            Object value = null;
            if (item.hasValue()) {
                value = context.decodeValue(item.getValue());
            }
            set.set(prop, value);
        }
    }

    private PropertySet decodeDiff(DecodeContext context, PropertySetDiffPB diff, boolean isBound) throws Exception {
        // Both diff kinds are rebuilt the same way and differ only in class, which is chosen by
        // the field that held the message.
        PropertySetDiff propertySet = isBound ? new BoundPropertySetDiff() : new PropertySetDiff();
        // Items are applied before modified entries and removals come last, each removal rebuilt
        // from its name alone through BasicProperty.of.
        addValues(diff.getItemList(), propertySet, context);
        addValues(diff.getModifiedList(), propertySet, context);
        diff.getRemovedList().forEach(removed -> propertySet.remove(BasicProperty.of(removed)));
        return propertySet;
    }
}
