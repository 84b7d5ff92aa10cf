/*
 * Resolves SVG icons by short name to Swing Icon objects, caching one instance per path and size.
 * getIcon builds the resource path "svgicons/<name>.svg" and hands it to getSvgIcon, which
 * prefixes "images/" and constructs an SvgIcon on a cache miss. SvgIcon parses the SVG once into a
 * Batik graphics tree when it is constructed, then rescales and centres that tree into its fixed
 * width and height on every paint.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.util.LogUtil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.svg.SVGDocument;

public class SvgIconUtil {
	private static final String SEP = "/";
	private static final String SUFFIX = ".svg";
	private static final String PREFIX = "svgicons";
	
	/**
	 * The cache is keyed on path and size, so each size of an icon is cached separately. The map
	 * is not synchronized.
	 */
	private static Map<String, Icon> cache = new HashMap<String, Icon>();
    
	public static Icon getIcon(String name)	{ 
		return getIcon(name, 16, 16); // use our standard icon size as default
	}
	
	public static Icon getIcon(String name, int width, int height)	{
		Icon icon = getSvgIcon(SvgIconUtil.class, PREFIX + SEP + name + SUFFIX, width, height);
		if (icon == null) {
			LogUtil.getLogger("SvgIconUtil").infof("Unable to find image '%s'", PREFIX + SEP + name + SUFFIX);
			return IconUtil.getRootIcon("incors/" + width + "/document_error.png");
		} else {
			return icon;
		}
	}
	
	public static Icon getSvgIcon(Class relativeClass, String path, int width, int height) {
		// Key example: name "save" at 16x16 gives "svgicons/save.svg@16x16", built before the
		// "images/" prefix is added.
		String key = path + "@" + width + "x" + height;
		Icon icon = cache.get(key);
		if (icon == null && path != null) {
			// The icon is cached even if parsing failed, so a broken file is not re-read on later
			// lookups at the same size.
			icon = new SvgIcon(relativeClass, "images/"+path, width, height);
			cache.put(key, icon);
		}
		return icon;
	}	
	
	/**
	 * This is a way to render SVG images to Swing
	 * graphics2D components. Pass in a pointer
	 * to the SVG image and it will render.
	 */
	public static class SvgIcon implements Icon {
		/**
		 * Stays null when loading or parsing fails; paintIcon then draws nothing, while the
		 * reported width and height still reserve the space.
		 */
		private GraphicsNode node;
		private Class relativeClass;
		private int width;
		private int height;
	
		public SvgIcon(String filePath) {
	   	  	this(SvgIconUtil.class, filePath);
	    }
		
	    public SvgIcon(Class relativeClass, String filePath) {
	    	this(relativeClass, filePath, 16, 16);
	    }
	    
	    public SvgIcon(Class relativeClass, String filePath, int width, int height) {
	    	this.relativeClass = relativeClass;
	    	this.width = width;
	    	this.height = height;
	    	createImage(filePath);
	    }
	    
	    private void createImage(String filePath) {
			InputStream inputStream = null;
			try {
				// Class.getResourceAsStream treats a relative path as relative to the class's
				// package.
				inputStream = relativeClass.getResourceAsStream(filePath);
				
				if (inputStream == null) {
					// Fallback resolves the same path from the classpath root.
					inputStream = relativeClass.getClassLoader().getResourceAsStream(filePath);
				}
				String xmlParser = XMLResourceDescriptor.getXMLParserClassName();
				SAXSVGDocumentFactory df = new SAXSVGDocumentFactory(xmlParser);
				SVGDocument doc = df.createSVGDocument(filePath, inputStream);
				UserAgent userAgent = new UserAgentAdapter();
				DocumentLoader loader = new DocumentLoader(userAgent);
				BridgeContext ctx = new BridgeContext(userAgent, loader);
				// The Bridge context is created in dynamic mode before the tree is built from the
				// document.
				ctx.setDynamicState(BridgeContext.DYNAMIC);
				GVTBuilder builder = new GVTBuilder();
				node = builder.build(ctx, doc);
			}
			catch (Exception e) {
				LogUtil.getLogger("SvgIconUtil").infof("Unable to parse icon.", e);
				return;
			}
			finally {
				// Runs on success and on failure, so the stream is closed even when parsing
				// throws.
				IOUtils.closeQuietly(inputStream);
			}
		}
	
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (node == null) return;
			// Drawing goes to a copy so the antialiasing hint does not leak into the caller's
			// Graphics, and the copy is disposed in finally.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				paintSvgIcon(g2, x, y);
			}
			finally {
				g2.dispose();
			}
		}
	
		/**
		 * Fits the SVG's bounds into width by height, keeping the aspect ratio, and centres it at
		 * x,y. Example: bounds (0,0,32,24) into 16x16 gives scale min(0.5, 0.667)=0.5, drawn size
		 * 16x12, tx=x, ty=y+2.
		 */
		private void paintSvgIcon(Graphics2D g, int x, int y) {
			Rectangle2D bounds = node.getPrimitiveBounds();
			double scalex = (double)width/bounds.getWidth();
			double scaley = (double)height/bounds.getHeight();
			double scale = Math.min(scalex, scaley);
			// Moves the bounds' top-left corner to the origin before the centring offset is added.
			double x0 = scale*(-bounds.getX());
			double y0 = scale*(-bounds.getY());
			double tx = (width - bounds.getWidth()*scale)/2+x;
			double ty = (height - bounds.getHeight()*scale)/2+y;
			// The transform is reset on each paint, so moving the icon to a new x,y needs no other
			// state.
			node.setTransform(new AffineTransform(scale,0.0,0.0,scale,tx+x0,ty+y0));
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			node.paint(g);
		}
	
		public int getIconWidth() {
			return width;
		}
	
		public int getIconHeight() {
			return height;
		}
	}
	
	private SvgIconUtil() {
		
	}
}
