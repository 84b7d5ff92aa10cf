package com.garvozo.ignition.common.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A wrapper for a zip file that acts like a regular Map, with added functionality of obtaining the contents of the zip
 * and writing all edits, insertions and deletions back out to a file. The keys are the entry names and the values in
 * the map are instances of {@link ZipMapFile}, which hold the actual byte data.
 */
public class ZipMap implements Map<String, ZipMapFile> {

	/**
	 * Keys are entry names. Values loaded from a file may not hold their bytes until first read.
	 */
	private final Map<String, ZipMapFile> fileMap;
	private File file = null;

	/**
	 * Creates a new, empty ZipMap.
	 */
	public ZipMap() {
		fileMap = new HashMap<>();
	}

	/**
	 * Opens an existing zip file and loads it in the fileMap. The file contents will be loaded lazily.
	 *
	 * @param zipFile a file to load
	 * @throws IOException if an error is encountered while reading the zip file
	 */
	public ZipMap(File zipFile) throws IOException {
		this();

		this.file = zipFile;
		// Only entry metadata is read here. The zip is closed afterwards, and each later load
		// reopens it from file.
		try (ZipFile zf = new ZipFile(zipFile)) {
			for (
				Enumeration<?> e = zf.entries(); e.hasMoreElements(); ) {
				ZipEntry ze = (ZipEntry) e.nextElement();
				fileMap.put(ze.getName(), new ZipMapFileImpl(ze));
			}
		}
	}

	/**
	 * Creates a ZipMap from an already existing input stream. Note that all items will be eagerly loaded into memory
	 * from the stream.
	 *
	 * @param zipFile the input stream that should point to zipped data.
	 * @throws IOException if an error occurs when reading the zip.
	 */
	public ZipMap(InputStream zipFile) throws IOException {
		this();
		try (ZipInputStream zipIn = new ZipInputStream(zipFile)) {
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null) {
				String entryName = entry.getName();
				// Reads only to the end of the current entry, since ZipInputStream signals end of
				// stream at each entry boundary.
				byte[] fileBytes = IOUtils.toByteArray(zipIn);
				fileMap.put(entryName, new DefaultZipMapFile(fileBytes, entry.isDirectory()));
			}
		}
	}

	/**
	 * Any read failure yields an empty array, so the entry reads as empty rather than throwing.
	 */
	protected byte[] loadEntry(ZipEntry e) {
		byte[] ret = new byte[]{};
		try (ZipFile zf = new ZipFile(file)) {
			ret = IOUtils.toByteArray(zf.getInputStream(e));
		} catch (Exception ex) {
			// do nothing
		}
		return ret;
	}

	/**
	 * Opens the zip once for all pending entries rather than once per entry. Must run before
	 * writing so lazy entries have their bytes.
	 */
	protected void ensureAllLoaded() throws IOException {
		if (file != null) {
			try (ZipFile zf = new ZipFile(file)) {
				for (ZipMapFile value : fileMap.values()) {
					if (value instanceof ZipMapFileImpl) {
						((ZipMapFileImpl) value).maybeLoad(zf);
					}
				}
			}
		}
	}

	public void writeToFile(File outputFile) throws IOException {
		writeToFile(new FileOutputStream(outputFile));
	}

	/**
	 * Writes this ZipMap out to an OutputStream, as a Zip file.
	 *
	 * @param outputStream the stream to write the zipped data to.
	 * @throws IOException if an error occurs while writing.
	 */
	public void writeToFile(OutputStream outputStream) throws IOException {
		ensureAllLoaded();

		try (ZipOutputStream zos = new ZipOutputStream(outputStream)) {
			byte[] buffer = new byte[4096];

			// Entries are written in HashMap iteration order, not the order they were read.
			for (Entry<String, ZipMapFile> mapEntry : fileMap.entrySet()) {
				String name = mapEntry.getKey();
				ZipMapFile zipMapFile = mapEntry.getValue();

				ZipEntry zipEntry = new ZipEntry(name);
				zos.putNextEntry(zipEntry);

				ByteArrayInputStream bytesIn = new ByteArrayInputStream(zipMapFile.getBytes());

				int length;
				while ((length = bytesIn.read(buffer)) > 0) {
					zos.write(buffer, 0, length);
				}

				zos.closeEntry();
				bytesIn.close();
			}
		}
	}

	public void clear() {
		fileMap.clear();
	}

	public boolean containsKey(Object key) {
		return fileMap.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return fileMap.containsValue(value);
	}

	@Nonnull
	public Set<Entry<String, ZipMapFile>> entrySet() {
		return fileMap.entrySet();
	}

	public ZipMapFile get(Object key) {
		return fileMap.get(key);
	}

	public boolean isEmpty() {
		return fileMap.isEmpty();
	}

	@Nonnull
	public Set<String> keySet() {
		return fileMap.keySet();
	}

	public ZipMapFile put(String key, ZipMapFile value) {
		return fileMap.put(key, value);
	}

	public ZipMapFile put(String key, File value) {
		byte[] bytes;
		try {
			bytes = FileUtils.readFileToByteArray(value);
		} catch (Exception e) {
			// A file that cannot be read is stored as an empty entry, not reported.
			bytes = new byte[]{};
		}
		return fileMap.put(key, new ZipMapFileImpl(bytes, false));
	}

	public ZipMapFile put(String key, byte[] value) {
		return fileMap.put(key, new DefaultZipMapFile(value, false));
	}

	public void putAll(Map<? extends String, ? extends ZipMapFile> map) {
		fileMap.putAll(map);
	}

	public ZipMapFile remove(Object key) {
		return fileMap.remove(key);
	}

	public int size() {
		return fileMap.size();
	}

	@Nonnull
	public Collection<ZipMapFile> values() {
		return fileMap.values();
	}

	/**
	 * Reads its bytes from the backing zip on first access. Once loaded is set, no later read
	 * replaces the bytes, so those given to setBytes stay.
	 */
	protected class ZipMapFileImpl implements ZipMapFile {

		private byte[] bytes;
		private ZipEntry entry = null;
		private boolean loaded = false;
		private final boolean directory;

		public ZipMapFileImpl(ZipEntry entry) {
			this.directory = entry.isDirectory();
			this.entry = entry;
		}

		public ZipMapFileImpl(byte[] bytes, boolean directory) {
			this.bytes = bytes;
			this.directory = directory;
			loaded = true;
		}

		public byte[] getBytes() {
			if (!loaded && entry != null) {
				bytes = loadEntry(entry);
				loaded = true;
			}
			return bytes;
		}

		public void setBytes(byte[] bytes) {
			this.bytes = bytes;
			loaded = true;
		}

		@Override
		public boolean isDirectory() {
			return directory;
		}

		protected void maybeLoad(ZipFile zf) {
			if (!loaded && entry != null) {
				try {
					bytes = IOUtils.toByteArray(zf.getInputStream(entry));
				} catch (Exception ignored) {
					bytes = new byte[]{};
				}
				// Marked loaded even when the read fails, so a bad entry is not retried.
				loaded = true;
			}
		}
	}
}
