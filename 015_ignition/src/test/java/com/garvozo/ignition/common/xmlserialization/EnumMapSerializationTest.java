/*
 * Checks that the XML serializer and deserializer round-trip an EnumMap and an EnumSet, including
 * enum constants that have bodies.
 */
package com.garvozo.ignition.common.xmlserialization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class EnumMapSerializationTest {

    @Test
    void enumMapRoundTrips() throws Exception {
        EnumMap<TimeUnit, String> map = new EnumMap<>(TimeUnit.class);
        map.put(TimeUnit.SECONDS, "fast");
        map.put(TimeUnit.MINUTES, "slow");

        XMLSerializer serializer = new XMLSerializer().initDefaults();
        serializer.addObject(map);
        String xml = serializer.serializeXML();

        // The first root object read back must equal the original map, keys and values alike.
        Object back = new XMLDeserializer().initDefaults().deserialize(xml).getRootObjects().get(0);
        assertEquals(map, back);
    }

    enum Shape {
        /**
         * The body makes ROUND's runtime class an anonymous subclass of Shape, and its toString
         * differs from its name.
         */
        ROUND {
            @Override
            public String toString() {
                return "round";
            }
        },
        SQUARE
    }

    @Test
    void enumSetOfConstantsWithBodiesRoundTrips() throws Exception {
        EnumSet<Shape> set = EnumSet.of(Shape.ROUND, Shape.SQUARE);

        XMLSerializer serializer = new XMLSerializer().initDefaults();
        serializer.addObject(set);
        String xml = serializer.serializeXML();

        Object back = new XMLDeserializer().initDefaults().deserialize(xml).getRootObjects().get(0);
        // Equality requires both constants to come back as Shape values, despite ROUND's anonymous
        // class and overridden toString.
        assertEquals(set, back);
    }
}
