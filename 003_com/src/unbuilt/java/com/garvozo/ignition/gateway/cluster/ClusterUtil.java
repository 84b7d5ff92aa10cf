/*
 * Converts Serializable objects to Java serialization bytes, optionally gzip-compressed, and back
 * again. The unzip path checks the first two bytes for the gzip signature and inflates only then,
 * so it accepts both compressed and plain payloads. Both byte-array readers end in the stream
 * overload that resolves classes through the gateway's module manager, while the context-free
 * stream overload uses plain Java class resolution.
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
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class ClusterUtil {

    public static byte[] serializeObject(Serializable object) throws Exception {
        return serialize(object, false);
    }

    public static byte[] serializeAndGZipObject(Serializable object) throws Exception {
        return serialize(object, true);
    }

    private static byte[] serialize(Serializable object, boolean gzip)
            throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // With gzip, the object stream writes through a GZIPOutputStream into bos. Closing out in
        // the finally block flushes it and writes the gzip trailer, which must happen before
        // toByteArray reads bos.
        ObjectOutputStream out = new ObjectOutputStream(gzip ? new GZIPOutputStream(bos) : bos);
        try {
            out.writeObject(object);
        }
        finally {
            IOUtils.closeQuietly(out);
        }
        return bos.toByteArray();
    }

    public static Object deserializeObject(GatewayContext context, byte[] bytes) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        return deserializeObject(context, bis);
    }

    public static Object unzipAndDeserializeObject(GatewayContext context, byte[] bytes) throws Exception {
        // GZIP Magic Number  = 0x8b1f at top of stream  / GZIPInputStream.GZIP_MAGIC returns 0x8B1F
        // This signals potentially zipped content
        byte[] full = bytes;
        if (bytes != null && bytes.length >= 4) {
            // Reads the first two bytes little-endian: bytes 0x1f then 0x8b give 0x1f | 0x8b00 =
            // 0x8b1f, matching GZIP_MAGIC. Arrays shorter than four bytes skip this check
            // entirely.
            int head = (int) ((bytes[0] & 0xff) | ((bytes[1] << 8) & 0xff00));
            if (GZIPInputStream.GZIP_MAGIC == head) {
                ByteArrayInputStream bais = null;
                GZIPInputStream gzis = null;
                ByteArrayOutputStream baos = null;
                byte[] buffer = new byte[2048];
                int length = 0;

                try {
                    baos = new ByteArrayOutputStream();
                    bais = new ByteArrayInputStream(bytes);
                    gzis = new GZIPInputStream(bais);
                    while ((length = gzis.read(buffer)) >= 0) {
                        baos.write(buffer, 0, length);
                    }
                    // Only a fully inflated stream replaces full; if an IOException is caught,
                    // full keeps the original bytes and they are deserialized as they are.
                    full = baos.toByteArray();
                }
                catch (IOException e) {
                }
                finally {
                    IOUtils.closeQuietly(baos);
                    IOUtils.closeQuietly(gzis);
                }
            }
        }
        return deserializeObject(context, full);
    }

    public static Object deserializeObject(GatewayContext context, InputStream stream) throws Exception {
        // Class lookups that fail normally fall back to the module manager, and closing afterward
        // also releases that manager reference.
        ObjectInputStream ois = new ModuleObjectInputStream(stream, context.getModuleManager());
        Object o = ois.readObject();
        ois.close();
        return o;
    }

    public static Object deserializeObject(InputStream stream) throws Exception {
        // Resolves classes only through the standard ObjectInputStream lookup.
        ObjectInputStream ois = new ObjectInputStream(stream);
        Object o = ois.readObject();
        ois.close();
        return o;
    }
}
