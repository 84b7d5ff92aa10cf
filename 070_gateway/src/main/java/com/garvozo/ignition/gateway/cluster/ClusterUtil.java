/*
 * Converts Serializable objects to and from byte arrays for clustering, with optional GZIP
 * compression. Serialization writes through an ObjectOutputStream into an in-memory buffer.
 * Deserialization passes byte arrays on to stream overloads that choose a reader: an
 * AliasingObjectInputStream when an alias map is given, a ModuleObjectInputStream otherwise, or a
 * plain ObjectInputStream when no GatewayContext is available. The unzip path checks the GZIP
 * header, so it accepts both compressed and uncompressed input.
 */
package com.garvozo.ignition.gateway.cluster;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Util methods for performing common operations necessary for the internals of clustering.
 */
public class ClusterUtil {

    public static byte[] serializeObject(Serializable o) throws Exception {
        return serialize(o, false);
    }

    public static byte[] serializeAndGZipObject(Serializable o) throws Exception {
        return serialize(o, true);
    }

    /**
     * The ObjectOutputStream must be closed before the buffer is read. Closing flushes buffered
     * data and, when gzip is true, writes the GZIP trailer, so bytes taken any earlier would be
     * truncated.
     */
    private static byte[] serialize(Serializable o, boolean gzip) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(gzip ? new GZIPOutputStream(bos) : bos);
        try {
            out.writeObject(o);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return bos.toByteArray();
    }

    public static Object deserializeObject(GatewayContext context, byte[] b) throws Exception {
        return deserializeObject(context, b, null);
    }

    public static Object deserializeObject(GatewayContext context, byte[] b, Map<String, String> aliasClassPaths) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(b);
        // A null map selects the ModuleObjectInputStream overload, so no alias lookups take place.
        return aliasClassPaths != null ? deserializeObject(context, bis, aliasClassPaths) : deserializeObject(context, bis);
    }

    public static Object unzipAndDeserializeObject(GatewayContext context, byte[] b) throws Exception {
        return unzipAndDeserializeObject(context, b, null);
    }


    public static Object unzipAndDeserializeObject(GatewayContext context, byte[] b, Map<String, String> aliasClassPaths) throws Exception {
        byte[] full = b;

        // Null input, or input shorter than four bytes, skips decompression and is passed through
        // unchanged.
        if (b != null && b.length >= 4) {
            // check for gzip magic header (0x8b1f) and apply gzip decompressor if necessary
            int head = (b[0] & 0xff) | ((b[1] << 8) & 0xff00);
            // The first two bytes are combined little-endian: 0x1f then 0x8b gives 0x1f | 0x8b00 =
            // 0x8b1f, which matches GZIP_MAGIC. Any other start is treated as already
            // uncompressed.
            if (GZIPInputStream.GZIP_MAGIC == head) {
                byte[] buffer = new byte[2048];
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                     ByteArrayInputStream bais = new ByteArrayInputStream(b);
                     GZIPInputStream gzis = new GZIPInputStream(bais)) {
                    int length;
                    while ((length = gzis.read(buffer)) >= 0) {
                        baos.write(buffer, 0, length);
                    }
                    // Reached only when the whole stream has decompressed. If an IOException is
                    // thrown instead, full keeps the original bytes and those are deserialized as
                    // they are.
                    full = baos.toByteArray();
                } catch (IOException ignored) {
                }
            }

        }
        return deserializeObject(context, full, aliasClassPaths);


    }


    /**
     * @param bytes A byte array input
     * @return A compressed copy of 'bytes'
     */

    protected byte[] zipBytes(byte[] bytes) throws IOException {

        try (ByteArrayOutputStream boas = new ByteArrayOutputStream();
             GZIPOutputStream out = new GZIPOutputStream(boas)) {

            out.write(bytes);
            // Closing the GZIP stream before toByteArray writes the trailer. The later close from
            // try-with-resources then has nothing left to write.
            out.close();

            return boas.toByteArray();

        }
    }


    public static Object deserializeObject(GatewayContext context, InputStream stream, Map<String, String> aliasClassPaths) throws Exception {
        ObjectInputStream ois = new AliasingObjectInputStream(stream, context.getModuleManager(), aliasClassPaths);

        Object o = ois.readObject();

        // Closing sets the module manager held by ModuleObjectInputStream to null, so the stream
        // can no longer resolve module classes.
        ois.close();

        return o;
    }


    public static Object deserializeObject(GatewayContext context, InputStream stream) throws Exception {
        ObjectInputStream ois = new ModuleObjectInputStream(stream, context.getModuleManager());

        Object o = ois.readObject();

        ois.close();

        return o;
    }


    /**
     * Deserialize without the GatewayContext.
     */
    public static Object deserializeObject(InputStream stream) throws Exception {
        // A plain ObjectInputStream resolves classes only through its default lookup, never
        // through module class loaders.
        ObjectInputStream ois = new ObjectInputStream(stream);

        Object o = ois.readObject();

        ois.close();

        return o;
    }

}
