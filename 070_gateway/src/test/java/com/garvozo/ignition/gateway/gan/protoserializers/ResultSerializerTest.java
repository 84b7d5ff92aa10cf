/*
 * Round-trips a TagResult through ResultSerializer's protobuf conversion and checks that the
 * message it reads back equals the one it sent.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.browsing.TagResult;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TagPathSerializer;

import org.junit.jupiter.api.Test;

class ResultSerializerTest {

    @Test
    void tagResultKeepsItsBasicPartThroughARoundTrip() throws Exception {
        // One QualifiedPathSerializer instance serves both the path serializer and the result
        // serializer.
        QualifiedPathSerializer qps = new QualifiedPathSerializer();
        ResultSerializer serializer = new ResultSerializer(
            new PathSerializer(new TagPathSerializer(), new StringPathSerializer(), qps), qps);
        TagResult sent = new TagResult(QualifiedPath.of("prov", "default", "tag", "Motor"), TagType.OPC);
        // Children flag, display path and type are set as well, so the round trip covers more than
        // the qualified path and tag type given to the constructor.
        sent.setHasChildren(true);
        sent.setDisplayPath(StringPath.of("Area", "Motor"));
        sent.setType("motor");

        // The result's equals decides what counts as kept, with sent as the expected value.
        assertEquals(sent, serializer.fromProtobufMessage(serializer.toProtobufMessage(sent)));
    }
}
