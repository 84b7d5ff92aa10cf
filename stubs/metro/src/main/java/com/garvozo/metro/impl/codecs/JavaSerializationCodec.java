// Stands in for com.garvozo.metro.impl.codecs.JavaSerializationCodec of the gateway network library.
package com.garvozo.metro.impl.codecs;

import com.garvozo.metro.api.MessageCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Encodes data by Java serialization. Subclasses choose the stream that reads it back, for
 * example to resolve classes of modules.
 */
public class JavaSerializationCodec implements MessageCodec {
    public static final String ID = "_js_";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public InputStream encode(Object data) throws Exception {
        if (data != null && !(data instanceof Serializable)) {
            throw new IOException("'%s' is not Serializable".formatted(data.getClass().getName()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(data);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Override
    public Object decode(InputStream inputStream) throws Exception {
        try (ObjectInputStream in = createObjectInputStream(inputStream)) {
            return in.readObject();
        }
    }

    protected ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
        return new ObjectInputStream(is);
    }
}
