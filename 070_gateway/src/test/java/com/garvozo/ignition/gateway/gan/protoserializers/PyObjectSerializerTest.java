/*
 * Round-trips a Jython list holding a string and None through the protobuf serializer. It checks
 * that the list keeps both elements and that None comes back as the Py.None singleton.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.garvozo.ignition.common.protocolbuffers.PyObjectProto.PyObjectPB;

import org.junit.jupiter.api.Test;
import org.python.core.Py;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;

class PyObjectSerializerTest {

    @Test
    void noneInAListComesBackAsNone() throws Exception {
        PyObjectSerializer serializer = new PyObjectSerializer();
        PyList sent = new PyList(new PyObject[]{new PyString("a"), Py.None});

        // Going through toByteArray and parseFrom puts the message through real wire encoding, as
        // a receiving side would see it.
        PyObjectPB wire = PyObjectPB.parseFrom(serializer.toProtobufMessage(sent).toByteArray());
        PyList received = (PyList) serializer.fromProtobufMessage(wire);

        assertEquals(2, received.__len__());
        assertEquals(new PyString("a"), received.__getitem__(0));
        // assertSame rather than assertEquals, because the element must be the shared None object
        // itself.
        assertSame(Py.None, received.__getitem__(1));
    }
}
