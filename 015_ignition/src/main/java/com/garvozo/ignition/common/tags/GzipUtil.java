/*
 * Gzip-compresses a file into an in-memory byte array and decompresses such bytes back into a
 * UTF-8 string; both directions hold the whole payload in memory.
 */
package com.garvozo.ignition.common.tags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
	
	private GzipUtil() {
		throw new IllegalStateException("Utility class");
	}

	public static byte[] getCompressedBytes(File file) throws IOException {

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try (GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
			 InputStream fileStream = Files.newInputStream(file.toPath())) {
		
			fileStream.transferTo(gzipStream);
		}

		// The bytes are read only after the try block has closed the gzip stream, because closing
		// writes the last compressed data and the trailer.
		return byteStream.toByteArray();
	}

	public static String getUncompressedString(byte[] compressedBytes) throws IOException {

		// Null input passes through as null instead of failing.
		if (compressedBytes == null) {
			return null;
		}

		try (ByteArrayInputStream byteStream = new ByteArrayInputStream(compressedBytes);
			GZIPInputStream gzipStream = new GZIPInputStream(byteStream);
			Reader reader = new InputStreamReader(gzipStream, StandardCharsets.UTF_8);
			Writer writer = new StringWriter()) {
			
			char[] buffer = new char[1024];

			int length;
			// The reader returns -1 at end of stream, which ends the loop.
			while ((length = reader.read(buffer)) > 0) {
				writer.write(buffer, 0, length);
			}

			return writer.toString();
		}
	}
}
