package com.garvozo.ignition.client.images;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * <strong>Loads an image using the provided image name, utilizing local
 * disk-based and memory caching. Actually loads images from the gateway.</strong>
 * </p>
 * 
 * <ul>
 * 
 * <li>To load a image full-size on disk: <code>ImageLoader.getInstance().loadImage("name");</code></li>
 * 
 * <li>To load a resized image: <code>ImageLoader.getInstance().loadImage("name", width, height);</code></li>
 * 
 * <li>If it fails: returns null. A failed load is remembered in the memory cache, so later requests for the same
 * name also return null without trying again until the cache is cleared.</li>
 * 
 * </ul>
 * 
 * 
 * <p>
 * Disk Cache Behavior:
 * </p>
 * 
 * <ul>
 * 
 * <li>Disk cache is maintained on the local disk for full-sized images, as read from the gateway, and for resized
 * images that Ignition has cached.</li>
 * 
 * <li>When you request an image, it is read from the on-disk cache if it is present and its CRC matches the
 * gateway's copy.</li>
 * 
 * </ul>
 */
public class ImageLoader {
	static {
		// Registers ImageIO reader plugins found on the classpath before any image is decoded.
		ImageIO.scanForPlugins();
	}

	private static ImageLoader _instance = null;
	
	/**
	 * setCacheDir must have been called first, otherwise this throws. The instance is created once
	 * and keeps the directory that was set at that time.
	 */
	public static synchronized ImageLoader getInstance() {
		if (_cacheDir == null) {
			throw new IllegalArgumentException("Cache directory not initialized.");
		}

		if (_instance == null) {
			_instance = new ImageLoader();
		}

		return _instance;
	}	
	
	private static File _cacheDir = null;

	/**
	 * Static initializer. Must be called prior to calling the getInstance() method.
	 * @param cacheDir
	 */
	public static void setCacheDir(File cacheDir) {
		_cacheDir = cacheDir;
	}	
	
	/**
	 * Sentinel stored in the memory cache for a failed load, because a Guava LoadingCache may not
	 * hold null. Compared by identity in getImageData, so a failure is remembered until
	 * clearCache() is called.
	 */
	private static final Object FAIL = new Object();

	/**
	 * Unbounded cache with no expiry: every name ever requested keeps its ImageInfo, including the
	 * full raw bytes, until clearCache(). The loader never throws, so getUnchecked never raises
	 * for a load error.
	 */
	private LoadingCache<String, Object> cache = CacheBuilder.newBuilder().build(new CacheLoader<String, Object>() {
		@Override
        public Object load(String path) throws Exception {
			try {
				return new ImageInfo(path, true);
			} catch (Exception ex) {
				log.debugf("Error loading image \"%s\"", path, ex);
				return FAIL;
			}
        }
	});

	// A map holding the last access times of cached images. Maintained separately from the props to make access times
	// faster at the cost of some memory.
	// Cache maintenance thread will update the props file with this info periodically.
	private Map<String,Long> lastAccessedMap = Collections.synchronizedMap(new HashMap<String,Long>());

	private File cacheDir;
	private PersistentProperties cacheProps;
	/**
	 * Default of 150 MB, replaced by the "max_size" setting (in megabytes) when an existing
	 * settings file is loaded. A non-numeric value throws NumberFormatException out of the
	 * constructor, since only IOException is caught.
	 */
	private int maxCacheSize = 150 * 1024*1024;

	private ImageLoader() {
		
		cacheDir = new File(_cacheDir, "images");
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) {
				throw new RuntimeException("Unable to create cache dir: " + cacheDir);
			}
		}
		
		log.debugf("Storing on-disk image cache in %s", cacheDir);
		
		File propsFile = new File(cacheDir, "cache_settings.xml");
		try {
			cacheProps = new PersistentProperties(propsFile, "Image Cache", false);
			if (cacheProps.isNew()) {
				cacheProps.setProperty("max_size", "150"); // Megs
			} else {
				String maxSizeStr = cacheProps.getProperty("max_size").trim();
				maxCacheSize = Integer.parseInt(maxSizeStr) * 1024*1024;
			}
		} catch (IOException e) {
			log.error("Unable to load or create image cache settings file.", e);
		}
		
		// Daemon thread, so it never keeps the JVM alive; it runs every 30 seconds until
		// interrupted.
		Thread maintThread = new Thread(new CacheMaintainer(), "image-cache-maint");
		maintThread.setDaemon(true);
		maintThread.start();
	}

	/**
	 * <strong>Retrieves the requested image from the Ignition gateway in the specified dimensions. If it has not yet
	 * been loaded, it is loaded synchronously and, if configured to do so, added to the cache.</strong>
	 * 
	 * @param name the name of the image to load
	 * @param width the desired width of the loaded image
	 * @param height the desired height of the loaded image
	 * @return the requested image, or <code>null</code> if there is an error loading up the image
	 * @deprecated
	 */
	@Deprecated
	public Image loadImage(String name, int width, int height) {
		return loadImageMemCache(name, new Dimension(width, height));
	}

	/**
	 * <strong>Retrieves the requested image from the Ignition gateway. If it has not yet been loaded, it is loaded
	 * synchronously and, if configured to do so, added to the cache.</strong>
	 * 
	 * @param name the name of the image to load
	 * @return the requested image
	 */
	public Image loadImage(String name) {
		return loadImageMemCache(name, null);
	}
	
	/**
	 * <strong>Retrieves the requested image from the Ignition gateway in the specified dimensions. If it has not yet
	 * been loaded, it is loaded synchronously and, if configured to do so, added to the cache.</strong>
	 * 
	 * @param name the name of the image to load
	 * @param size the desired size of the loaded image
	 * @return the requested image, or <code>null</code> if there is an error loading up the image
	 */
	public Image loadImage(String name, Dimension size) {
		return loadImageMemCache(name, size);
	}
	
	/**
	 * Given a name, loads the specified image from the Ignition gateway and scales it to the specified size. This call does not
	 * check any cache.
	 * @param name the name of the image to load
	 * @param size desired size of the image, or <code>null</code> for the full-size image
	 * @return the requested image, or <code>null</code> if the image could not be retrieved or <code>name</code> is <code>null</code> or blank.
	 */
	public Image loadImageNoCache(String name, Dimension size) {
		if (StringUtils.isBlank(name)) {
			return null;
		}
		
		try {
			ImageInfo image = new ImageInfo(name, false);
			if (size != null) {
				return image.getScaledImage(size);
			} else {
				return image.getImage();
			}
		} catch (Exception ex) {
			log.warnf("Unable to load image \"%s\"", name, ex);
			return null;
		}
	}
	
	public byte[] loadBytes(String name) {
		ImageInfo info = getImageData(name);
		return info == null ? null : info.getData();
	}
	
	private Image loadImageMemCache(String name, Dimension dim) {

		// A blank name returns null without touching the cache; the ImageInfo constructor would
		// otherwise throw and FAIL would be cached under that name.
		if (StringUtils.isBlank(name)) {
			return null;
		}

		ImageInfo info = getImageData(name);
		if (info == null) {
			return null;
		}

		if (dim == null) {
			return info.getImage();
		} else {
			return info.getScaledImage(dim);
		}
	}

	/**
	 * Purge all images from the in-memory cache.
	 */
	public void clearCache() {
		cache.invalidateAll();
	}
	
	

	/**
	 * Retrieve the full image data for the designated name, loading it into the memory cache if it is not there yet.
	 * @return the image data, or <code>null</code> if loading the image failed
	 */
	private ImageInfo getImageData(String name) {
		Object o = cache.getUnchecked(name);
		if (o == FAIL) {
			log.tracef("Attempted to load image %s, but previous attempt failed.", name);
			return null;
		} else {
			return (ImageInfo)o;
		}
	}
	
	/**
	 * Tries to write the given array of bytes to the local cache directory. Log any errors.
	 * @param imgName
	 * @param bytes
	 */
	private void writeToCache(String imgName, byte[] bytes) {

		String saniName = sanitizeForCache(imgName);
		try {
			File cacheFile = new File(cacheDir, saniName);
			log.tracef("Writing \"%s\" to local cache file: %s", imgName, cacheFile);
			FileUtils.writeByteArrayToFile(cacheFile, bytes);
		} catch (IOException ex) {
			log.warn("Unable to update local image cache.", ex);
		}
	}
	
	private void writeToCache(String imgName, String format, Dimension size, BufferedImage image) {
		String saniName = sanitizeForCache(imgName);
		
		if (size != null) {
			// Must build the same "$WxH" suffix as loadBytesDiskCache and clearDiskCache, or
			// resized files will never be found or removed.
			saniName = String.format("%s$%dx%d", saniName, size.width, size.height);
		}
		
		try {
			File cacheFile = new File(cacheDir, saniName);
			// size is dereferenced here, so this overload must not be called with a null size.
			log.tracef("Writing \"%s\" at [%dx%d] to local cache file: %s", imgName, size.width, size.height, cacheFile);
			ImageIO.write(image, format == null ? "png" : format, cacheFile);
		} catch (IOException ex) {
			log.warn("Unable to update local image cache.", ex);
		}
	}
	
	private String sanitizeForCache(String imageName) {
		// Only slashes are replaced, so "a/b" and "a_b" map to the same cache file.
		return imageName.replace('/', '_');
	}
	
	/**
	 * Attempts to load bytes from the local cache. If the image is not in the cache, or there is any error retrieving bytes
	 * from the cache, then null is returned.
	 * @param name the name of the image to load. This will have any slashes converted to underscores to make a valid file name.
	 * @param size optional dimensions of the requested image
	 * @return a stream over the cached bytes for the image, or null if the image wasn't in the cache for some reason.
	 * @throws IOException if there were any errors while loading from the cache.
	 */
	private InputStream loadBytesDiskCache(String name, Dimension size) throws IOException {
		
		String saniName = sanitizeForCache(name);
		if (size != null) {
			saniName = String.format("%s$%dx%d", saniName, size.width, size.height);
		}
		
		File cacheFile = new File(cacheDir, saniName);
		if (!cacheFile.exists()) {
			return null;
		}
		
		// Resized files are trusted without a CRC check; they are only removed when the full-size
		// image fails its CRC or when pruning deletes them.
		if (size != null) {
			// Already have a cached resize, no need to check for validity
			lastAccessedMap.put(saniName, System.currentTimeMillis());
			return new FileInputStream(cacheFile);
		}
		
		// Inexpensive request to gateway to get CRC, in order to make sure our version of the image is current.
		URL crcUrl = new URL(GatewayConnectionManager.getInstance().getGatewayWebURL() + "/system/images/" + urlEncode(name) + "?crc=true");
		
		try {
			InputStream crcIn = crcUrl.openStream();
			String crcStr = IOUtils.toString(crcIn);
			IOUtils.closeQuietly(crcIn);
			
			long gwCrc = Long.parseLong(crcStr);
			
			long cacheCrc = CRCUtil.calcCRC(cacheFile);
			
			// A match!
			if (gwCrc == cacheCrc) {
				log.tracef("Found \"%s\" in local cache. CRC match.", saniName);
				lastAccessedMap.put(saniName, System.currentTimeMillis());
				return new FileInputStream(cacheFile);			
			} else {
				clearDiskCache(saniName);
				return null;
			}
		} catch (Exception ex) {
			// Any failure here, including an unreachable gateway or a non-numeric reply, counts as
			// a cache miss, so the image is fetched from the gateway instead.
			log.warnf("Unable to check CRC of image \"%s\" due to error.", new Object[]{name}, ex);
			return null;
		}
	}
	
	private void clearDiskCache(final String saniName) {
		// clear all scaled versions too!
		File[] resizes = cacheDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Removes the full-size file and every resize derived from it, whose names are the
				// base name plus "$WxH". A stale original would otherwise leave stale resizes
				// served without any CRC check.
				return saniName.equalsIgnoreCase(name) || name.startsWith(saniName + "$");
			}
		});
		
		for (File f : resizes) {
			log.tracef("Removing out-of-date image from cache dir: %s", f.getName());
			f.delete();
		}
	}
	
	private static LoggerEx log = LogUtil.getSystemLogger("ImageLoader");

	private static String urlEncode(String s) {
		try {
			// URLEncoder produces form encoding; "+" is turned back into %20 for a path, and "%2F"
			// back into "/" so folder separators stay part of the URL path.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%2F", "/");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
	/*****************************************************************************************************************
	 * This is the class that operates the image cache. Image info is stored in an instance of this class in the cache,
	 * rather than just the loaded image. The image is loaded upon construction. This stores the image data so that
	 * rescaled versions can be created easily in the event of a cache flush.
	 ****************************************************************************************************************/
	private class ImageInfo {

		private String path;
		private boolean gatewayImage;
		private boolean useCache;
		private byte[] data;
		private Image image = null;
		private String format;
		
		private LoadingCache<Dimension,Image> resizeCache = null;
		
		/**
		 * Constructs a new wrapper around an image, and loads the image. The constructed instance can return
		 * scaled versions of the image.
		 * @param path
		 * @param useCache true to cache the constructed image to disk and attempt to pull the image from the
		 * local disk cache first.
		 * @throws IOException
		 */
		public ImageInfo(String path, boolean useCache) throws IOException {
			
			if (StringUtils.isBlank(path)) {
				throw new IllegalArgumentException("No image name specified");
			}
			
			this.path = path;
			this.useCache = useCache;
			
			String nameLCase = path.toLowerCase();
			gatewayImage = !(nameLCase.startsWith("http://") || nameLCase.startsWith("https://") || nameLCase.startsWith("file://"));
			
			loadImage();
		}

		private void loadImage() throws IOException {

			final long start = System.currentTimeMillis();
			log.tracef("Loading image: %s", path);
			
			boolean updateCache = gatewayImage && useCache;
			
			InputStream in = null;
			// If the disk copy passes its CRC check, it is not written back again.
			if (gatewayImage && useCache) {
				in = loadBytesDiskCache(path, null);
				if (in != null) {
					updateCache = false;
				}
			}
			
			if (in == null) {
				in = openStream();
			}
			
			try {			
				byte[] bytes = IOUtils.toByteArray(in);
				log.tracef("Downloaded \"%s\" %s in %s", path, FormatUtil.formatByteSize(bytes.length), FormatUtil.formatDurationSince(start));
				if (updateCache) {
					writeToCache(path, bytes);
				}
				
				// The raw bytes are kept even when no ImageIO reader recognises them, so loadBytes
				// still returns data while getImage returns null.
				data = bytes;
				
				ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
				Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
				if (iter.hasNext()) {
					ImageReader reader = iter.next();
					ImageReadParam param = reader.getDefaultReadParam();
					// Seek-forward-only with metadata ignored, since only the first frame is read.
					reader.setInput(iis, true, true);
					try {
						format = StringUtils.lowerCase(reader.getFormatName());
						
						// GIFs are created through the AWT toolkit instead of the image reader
						if ("gif".equals(format)) {
							// The toolkit keeps animated GIFs animated; the resulting Image is not
							// a BufferedImage, so scaled versions go through getScaledInstance and
							// are never written to disk.
							image = Toolkit.getDefaultToolkit().createImage(bytes);
						} else {
							image = reader.read(0, param);
						}
					} finally {
						reader.dispose();
						iis.close();
					}
				} else {
					image = null;
					format = null;
				}
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		
		private InputStream openStream() throws IOException {
			if (gatewayImage) {
				String fullUrlPath = GatewayConnectionManager.getInstance().getGatewayWebURL() + "/system/images/" + urlEncode(path);
				return new URL(fullUrlPath).openStream();
			} else {
				return new URL(path).openStream();
			}
		}
		
		private synchronized void initResizeCache() {
			if (resizeCache == null) {
				// Soft values let the JVM reclaim scaled images under memory pressure; they are
				// rebuilt from the retained original when next requested.
				resizeCache = CacheBuilder.newBuilder().softValues().build(new ScaledImageCacheLoader());
			}
		}
		
		private class ScaledImageCacheLoader extends CacheLoader<Dimension,Image> {

			public Image load(Dimension dim) throws Exception {
				return getScaledImageImpl(dim);
			}
		}

		/**
		 * Loads a resized instance of the image. Handles loading the image from cache or creating the image and updating cache
		 * as appropriate. It is the responsibility of the caller to save this into the resizeCache.
		 */
		private Image getScaledImageImpl(Dimension dim) throws Exception {
			final long start = System.currentTimeMillis();
			Image ret = null;
			
			// Load from local cache if we should and the file exists
			if (gatewayImage && useCache) {
				InputStream fromDisk = loadBytesDiskCache(path, dim);
				if (fromDisk != null) {
					try {				
						ret = ImageIO.read(fromDisk);
						log.tracef("Resize load of %s [%dx%d]: mem cache miss; disk cache hit. Time=%s", path, dim.width, dim.height,	FormatUtil.formatDurationSince(start));
					} catch (Exception ex) {
						log.warn("Unable to read resized image from disk cache.", ex);
					} finally {
						IOUtils.closeQuietly(fromDisk);
					}
				}
			}

			// Returns null when the bytes could not be decoded; Guava rejects a null from a
			// CacheLoader, so getScaledImage then logs an error and returns null.
			if (ret == null && image != null) {
				// We need to generate a resized version.
				if (image instanceof BufferedImage) {
					BufferedImage bi = DrawingUtilities.getScaledInstance((BufferedImage)image, dim.width, dim.height, RenderingHints.VALUE_INTERPOLATION_BICUBIC, true);
					ret = bi;
					if (gatewayImage && useCache) {
						writeToCache(path, format, dim, bi);
					}
				} else {
					// Not really sure that we should be doing this:
					ret = image.getScaledInstance(dim.width, dim.height, Image.SCALE_SMOOTH);
				}
				
				log.tracef("Resize load of %s [%dx%d]: mem cache miss; disk cache miss. Time=%s", path, dim.width, dim.height, FormatUtil.formatDurationSince(start));
			}
			
			return ret;
		}
		
		/**
		 * @param dim desired dimensions of the scaled image
		 * @return the scaled image, or <code>null</code> if it could not be created
		 */
		public Image getScaledImage(Dimension dim) {
			try {
				
				// Uncached ImageInfo objects rescale every time and never touch the disk cache.
				if (!useCache) {
					return getScaledImageImpl(dim);
				}
				
				initResizeCache();
				return resizeCache.get(dim);
			} catch (Exception e) {
				log.error("Unable to create resized version of image.", e);
			}
			
			return null;
		}

		public byte[] getData() {
			return data;
		}

		public Image getImage() {
			return image;
		}
	}
	
	
	
	/*******************************************************************************************
	 * Periodically maintains the image cache by updating image access times in cache props, and by flushing
	 * images from the cache to meet the max cache size parameter.
	 ******************************************************************************************/
	private class CacheMaintainer implements Runnable {

		public void run() {
			while (true) {

				try {
					Thread.sleep(30*1000);
				} catch (InterruptedException e) {
					return;
				}

				try {
					updateLastAccessTimes();
					pruneCache();
				} catch (Exception ex) {
					log.error("Error during cache maintenance.", ex);
				}
			}
		}

		private void updateLastAccessTimes() {
			synchronized (lastAccessedMap) {
				for (Map.Entry<String,Long> entry: lastAccessedMap.entrySet()) {
					cacheProps.setPropertyIntermediate(entry.getKey(), Long.toString(entry.getValue()));
				}
				
				// cleared while holding the map's lock, so no concurrent additions are lost
				lastAccessedMap.clear();
			}
			
			// Written outside the lock so disk I/O does not block threads recording access times.
			cacheProps.storeChanges();
		}

		private void pruneCache() throws IOException {

			// Make a list of all the files in the cache directory, with relevant info.
			File[] files = cacheDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Skips the settings file and its backups so they are neither counted toward
					// the size limit nor deleted.
					return !(name.endsWith(".xml") || name.endsWith(".bak"));
				}
			});

			long total = 0;

			List<CacheEntry> list = new ArrayList<CacheEntry>(files.length);

			for (File f : files) {
				total += f.length();
				
				String name = f.getName();
				// Files with no recorded access time default to 0, so they sort first and are
				// pruned before any file that has been read.
				long lastAccessed = Long.parseLong(cacheProps.getProperty(name, "0"));
				CacheEntry entry = new CacheEntry(name, f, lastAccessed);
				list.add(entry);				
			}
			
			// If we're over, get sorting and erase stuff until we're down under the target
			if (total > maxCacheSize) {
				long toRemove = total - maxCacheSize;
				long removed = 0;
				// Ascending by last access time, oldest first. Removal stops as soon as the freed
				// bytes cover the excess, e.g. total 160 MB against 150 MB removes files until at
				// least 10 MB is gone.
				Collections.sort(list);
				for (CacheEntry entry: list) {
					log.tracef("Removing cache file to free up space: %s", entry.name);
					removed += entry.file.length();
					entry.file.delete();
					
					if (removed >= toRemove) {
						break;
					}
				}
			}
		}

		private class CacheEntry implements Comparable<CacheEntry> {

			String name;
			File file;
			Long lastAccessed;

			public CacheEntry(String name, File file, Long lastAccessed) {
				this.name = name;
				this.file = file;
				this.lastAccessed = lastAccessed;
			}

			public int compareTo(CacheEntry o) {
				return lastAccessed.compareTo(o.lastAccessed);
			}
		}
	}
}
