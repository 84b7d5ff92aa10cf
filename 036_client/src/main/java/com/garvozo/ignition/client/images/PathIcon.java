package com.garvozo.ignition.client.images;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageObserver;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;

/**
 * Icon whose image is loaded from a path, optionally stretched and passed through up to two
 * filters; width and height track the loaded image and are reported to the observer on change.
 */
public class PathIcon extends ImageIcon {
	
	// Width and height to resize an image to.  A value of -1 means auto-scale.
	private int stretchHeight = -1;

	/**
	 * Set only through setStretchSize or reset; a value of -1 means no stretching, and stretching
	 * applies only when both sizes are positive.
	 */
	private int stretchWidth = -1;

	protected static final Component COMP = new Component() {
	};

	private static MediaTracker tracker = new MediaTracker(COMP);

	private static int nextId = 0;

	/**
	 * Incremented for every load on the event thread; a background task applies its result only if
	 * its number still matches, so an older load finishing late cannot overwrite a newer one.
	 */
	private long sequence = 0;

	private int width;

	private int height;

	private ImageObserver imageObserver;
	private Image image = null;
	private Image nonFilteredImage = null;
	private boolean loaded = false;
	private String path;

	private static Image errorImage = null;

	private ImageFilter filterA;

	private ImageFilter filterB;

	protected boolean useCache = true;

	private boolean loadInBackground = false;

	public PathIcon() {
		this(null, null, 24, 24);
	}

	public PathIcon(ImageObserver observer, String path, int w, int h) {
		this(observer, path, w, h, true, false);
	}

	public PathIcon(ImageObserver observer, String path, int w, int h, boolean useCache, boolean loadInBackground) {
		// The error image is shared by all instances and loaded once, by the first constructor to
		// find it null.
		if (errorImage == null) {
			initStaticImages();
		}

		width = w;
		height = h;
		this.imageObserver = observer;
		this.useCache = useCache;
		this.loadInBackground = loadInBackground;

		if (path != null) {
			setPath(path);
		}
	}

	public void setLoadInBackground(boolean loadInBackground) {
		this.loadInBackground = loadInBackground;
	}

	public boolean isLoadInBackground() {
		return loadInBackground;
	}

	private void initStaticImages() {
		errorImage = Toolkit.getDefaultToolkit().getImage(PathIcon.class.getResource("document_error.png"));
		waitForImage(errorImage);
	}

	@Override
	public int getIconHeight() {
		return height;
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		/* If no image is available, draw the error image, or a red box
			with a red X in it if the icon is too small for that. */
		synchronized (this) {
			if (image == null) {
				// Below 24 pixels in either direction the error image would not fit, so a crossed
				// red box sized to the icon is drawn instead.
				if (width < 24 || height < 24 || errorImage == null) {
					Color oldColor = g.getColor();
					g.setColor(Color.red);
					g.drawRect(x, y, width - 1, height - 1);
					g.drawLine(x, y, x + width - 1, y + height - 1);
					g.drawLine(x, y + height - 1, x + width - 1, y);
					g.setColor(oldColor);
				} else {
					g.drawImage(errorImage, x, y, imageObserver);
				}
				return;
			}

			g.drawImage(image, x, y, imageObserver);
		}
	}

	// Bookkeeping for whenever we change the displayed image.
	// Executed in the EDT.
	private void setImageImpl(Image image) {
		// Change the image
		synchronized (this) {
			// The unfiltered image is kept so filters can be reapplied from scratch; doFilters
			// then replaces image with the filtered result.
			this.image = this.nonFilteredImage = image;
			loaded = true;
			doFilters(false);
			if (image != null) {
				// A null image leaves the previous width and height in place, so a failed load
				// still paints at the old size.
				width = image.getWidth(null);
				height = image.getHeight(null);
			}
		}
		observerCallback();
	}

	/**
	 * Ignored; the displayed image is only set by loading it from the path.
	 *
	 * @param image
	 */
	@Override
	public void setImage(Image image) {
	}

	/**
	 * Returns the image displayed by this icon.
	 * 
	 * @return this icon's image
	 */
	@Override
	public Image getImage() {
		// Callers receive the shared error image rather than null while nothing has loaded.
		if (image == null) {
			return errorImage;
		}

		return image;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Gets the <code>ImageObserver</code> object managing this icon.
	 * 
	 * @return the <code>ImageObserver</code> object observing this icon
	 */
	@Override
	public ImageObserver getImageObserver() {
		return imageObserver;
	}

	/**
	 * Gets the width of the icon.
	 * 
	 * @return the width of the icon
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Sets the height.
	 * */
	public void setHeight(int newHeight) {
		height = newHeight;
		// Passing -1 takes the height from the current image; with no image, the height stays -1.
		if (height == -1) {
			synchronized (this) {
				if (image != null) {
					height = image.getHeight(null);
				}
			}
		}
	}

	/**
	 * Sets the stretch size (width and height) for the icon. Values of zero or
	 * less mean no stretching. If the size changes and a path is set, the icon
	 * is reloaded with the new size.
	 * */
	public void setStretchSize(int w, int h) {
		// With no path there is nothing to reload, so the call is ignored and the stretch size is
		// not recorded.
		if (StringUtils.isEmpty(path))
			return;
		// Any value of zero or less is normalised to -1, so 0 and -5 count as the same setting and
		// cause no reload.
		if (w <= 0)
			w = -1;
		if (h <= 0)
			h = -1;

		if (w != stretchWidth || h != stretchHeight) {
			stretchWidth = w;
			stretchHeight = h;

			// This forces the icon to reload with new sizing parameters.
			setPath(path);
		}
	}

	/**
	 * Resets the icon to not have a stretch size (so it uses the raw image
	 * size), and reloads the image.
	 */
	public void reset() {
		if (path != null) {
			stretchWidth = -1;
			stretchHeight = -1;
			setPath(path);
		}
	}

	/**
	 * Sets whether or not the icon should use the local icon cache. Setting
	 * this property has the side-effect of re-loading the icon if it had a
	 * non-null value for its path.
	 */
	public void setUseCache(boolean useCache) {
		if (this.useCache != useCache) {
			this.useCache = useCache;
			if (path != null) {
				setPath(path);
			}
		}
	}

	/**
	 * Returns whether or not the local icon cache is being used.
	 */
	public boolean isUseCache() {
		return useCache;
	}

	/**
	 * Sets the <code>ImageObserver</code> object that is notified when the
	 * image of this icon changes.
	 * 
	 * @param observer
	 *            the <code>ImageObserver</code> object managing image
	 *            loading
	 */
	@Override
	public void setImageObserver(ImageObserver observer) {
		imageObserver = observer;
	}

	/**
	 * Sets the width.
	 * */
	public void setWidth(int newWidth) {
		width = newWidth;
		if (width == -1) {
			synchronized (this) {
				if (image != null) {
					width = image.getWidth(null);
				}
			}
		}
	}

	/**
	 * Returns the current path, which may be null.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns an object that loads an image, stretches it to fit the requested
	 * size, and returns the result.
	 *
	 * @param path
	 *            the path to the image
	 * @param stretchWidth
	 *            the width to stretch the image to
	 * @param stretchHeight
	 *            the height to stretch the image to
	 * @param seq
	 *            the task sequence number
	 */
	protected LoadImageTask getImageLoadingTask(String path, int stretchWidth, int stretchHeight, long seq) {
		return new LoadImageTask(this, path, stretchWidth, stretchHeight, seq);
	}

	/**
	 * Sets a new path for the image displayed by this icon.
	 * 
	 * @param newPath
	 *            path to the image to display
	 */
	public void setPath(final String newPath) {
		// Loading state such as sequence and path is only changed on the event thread; calls from
		// other threads are re-posted there.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					setPath(newPath);
				}
			});
		} else {
			this.path = newPath;

			// Use a task to asynchronously load the new image.
			LoadImageTask task = getImageLoadingTask(newPath, stretchWidth, stretchHeight, ++sequence);
			task.execute();

			// Unless loading in the background, wait for the result here.
			if (!loadInBackground) {
				try {
					// Blocks the event thread until the worker finishes; on failure or
					// interruption the current image is kept.
					setImageImpl(task.get());
				} catch (InterruptedException | ExecutionException e) {
				}
			}
		}
	}

	protected static class LoadImageTask extends SwingWorker<Image, Void> {

		/**
		 * The icon that shows the loaded image.
		 */
		protected final PathIcon icon;

		protected long mySeq;

		protected String path;

		protected int sW;

		protected int sH;

		/**
		 * Creates the task.
		 * 
		 * @param icon
		 *            the icon that shows the loaded image
		 * @param path
		 *            the image path
		 * @param stretchWidth
		 *            the width to stretch the image to
		 * @param stretchHeight
		 *            the height to stretch the image to
		 * @param mySeq
		 *            the task sequence number
		 */
		public LoadImageTask(PathIcon icon, String path, int stretchWidth, int stretchHeight, long mySeq) {
			this.icon = icon;
			this.path = path;
			this.sW = stretchWidth;
			this.sH = stretchHeight;
			this.mySeq = mySeq;
		}

		/*
		 * This is done in a background thread. Don't do any interaction with UI
		 * components from here.
		 */
		@Override
		protected Image doInBackground() throws Exception {
			// Stretching needs both sizes positive; for example 32 by -1 loads the image at its
			// raw size.
			boolean stretch = (sW > 0 && sH > 0);
			Dimension size = stretch ? new Dimension(sW, sH) : null;

			Image img;

			if (icon.useCache) {
				img = ImageLoader.getInstance().loadImage(path, size);
			} else {
				img = ImageLoader.getInstance().loadImageNoCache(path, size);
			}

			if (waitForImage(img)) {
				return img;
			}

			return null;
		}

		@Override
		protected void done() {
			// Set the image, unless a newer load has started since.
			if (icon.loadInBackground && mySeq == icon.sequence) {
				try {
					icon.setImageImpl(get());
				} catch (InterruptedException | ExecutionException e) {
					// Fall back to image == null during paint, which shows
					// the error image or draws a crossed box.
				}
			}
		}
	}

	/**
	 * Returns true if we were able to load the image successfully. This is done
	 * by forcing the MediaTracker to load the image.
	 */
	public static boolean waitForImage(Image image) {
		if (image == null) {
			return false;
		}

		// A buffered image is already loaded, so don't wait.
		if (image instanceof BufferedImage) {
			return true;
		}

		int id;
		// Grab a media tracker id.
		synchronized (COMP) {
			id = nextId++;
		}

		// Add the image to the tracker and wait for it to load.
		tracker.addImage(image, id);
		try {
			tracker.waitForID(id);
		} catch (InterruptedException e) {
			System.err.println("Image loading interrupted!");
			return false;
		}

		// Grab the load status and remove the image from the tracker.
		boolean success = !tracker.isErrorID(id);
		// Removed after waiting so the shared tracker does not keep every image ever loaded.
		tracker.removeImage(image, id);
		return success;
	}

	public void setFilterA(ImageFilter filter) {
		filterA = filter;
		doFilters(true);
	}

	public void setFilterB(ImageFilter filter) {
		filterB = filter;
		doFilters(true);
	}

	public void doFilters(boolean update) {
		synchronized (this) {
			Image img = nonFilteredImage;

			// Filters are skipped until the first load has completed; filterA is applied before
			// filterB.
			if (filterA != null && loaded && img != null) {
				img = Toolkit.getDefaultToolkit()
						.createImage(new FilteredImageSource(img.getSource(), filterA));
			}

			if (filterB != null && loaded && img != null) {
				img = Toolkit.getDefaultToolkit()
						.createImage(new FilteredImageSource(img.getSource(), filterB));
			}

			waitForImage(img);
			image = img;
		}

		// Only the setFilter calls pass true; setImageImpl updates sizes and notifies the observer
		// itself.
		if (image != null && update) {
			width = image.getWidth(null);
			height = image.getHeight(null);
			observerCallback();
			return;
		}
	}

	@Deprecated
	public void setScaleMode(int scaleMode) {
	}

	private void observerCallback() {
		ImageObserver io = imageObserver;
		if (io != null) {
			if (EventQueue.isDispatchThread()) {
				io.imageUpdate(image, ImageObserver.ALLBITS | ImageObserver.HEIGHT | ImageObserver.WIDTH, 0, 0, width, height);
			} else {
				// Width, height and image are captured now, so the callback reports the values
				// current at this moment.
				EventQueue.invokeLater(new ImageUpdateCaller(io, image, width, height));
			}
		}
	}

	private static class ImageUpdateCaller implements Runnable {

		ImageObserver observer;

		Image image;

		int width;

		int height;

		public ImageUpdateCaller(ImageObserver observer, Image image, int width, int height) {
			this.observer = observer;
			this.image = image;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			observer.imageUpdate(image, ImageObserver.ALLBITS | ImageObserver.HEIGHT | ImageObserver.WIDTH, 0, 0, width, height);
		}
	}
}
