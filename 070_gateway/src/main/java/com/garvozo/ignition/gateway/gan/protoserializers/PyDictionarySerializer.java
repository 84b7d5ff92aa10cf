/*
 * Converts a Jython PyDictionary to and from a PyDictionaryPB that holds a flat list of key/value
 * entries. Every key and value passes through one shared AnyObjectSerializer, so the dictionary
 * may contain whatever types that serializer supports. Any exception it raises aborts the whole
 * conversion.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.PyDictionaryProto;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.python.core.PyDictionary;
import org.python.core.PyObject;

public class PyDictionarySerializer implements ProtobufSerializable<PyDictionary, PyDictionaryProto.PyDictionaryPB> {
    private final AnyObjectSerializer objectSerializer = new AnyObjectSerializer();

    @Override
    public PyDictionaryProto.PyDictionaryPB getProtoMsgInstance() {
        return PyDictionaryProto.PyDictionaryPB.getDefaultInstance();
    }

    @Override
    public PyDictionaryProto.PyDictionaryPB toProtobufMessage(PyDictionary dictionary) throws ProtobufSerializationException {
        // The list is presized to the entry count, and entries are written in the iteration order
        // of the backing map.
        List<PyDictionaryProto.DictEntryPB> mapItems = new ArrayList<>(dictionary.size());
        Map<PyObject, PyObject> pyMap = dictionary.getMap();
        for (Map.Entry<PyObject, PyObject> entry : pyMap.entrySet()) {
            PyDictionaryProto.DictEntryPB.Builder entryBuilder = PyDictionaryProto.DictEntryPB.newBuilder();
            // Keys are encoded the same way as values, so non-string keys survive as long as the
            // shared serializer handles their type.
            entryBuilder.setKey(objectSerializer.toProtobufMessage(entry.getKey()));
            entryBuilder.setValue(objectSerializer.toProtobufMessage(entry.getValue()));
            mapItems.add(entryBuilder.build());
        }
        return PyDictionaryProto.PyDictionaryPB.newBuilder()
            .addAllEntries(mapItems)
            .build();
    }

    @Override
    public PyDictionary fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        PyDictionaryProto.PyDictionaryPB pb = (PyDictionaryProto.PyDictionaryPB)theMessage;
        // An empty entry list yields an empty dictionary.
        PyDictionary dictionary = new PyDictionary();
        List<PyDictionaryProto.DictEntryPB> mapItems = pb.getEntriesList();
        for (PyDictionaryProto.DictEntryPB item : mapItems) {
            Object key = objectSerializer.fromProtobufMessage(item.getKey());
            Object value = objectSerializer.fromProtobufMessage(item.getValue());
            // If two entries decode to equal keys, the later entry overwrites the earlier one, so
            // the result can hold fewer entries than the message.
            dictionary.put(key, value);
        }
        return dictionary;
    }
}
