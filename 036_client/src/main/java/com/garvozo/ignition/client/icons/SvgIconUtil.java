/*
 * Loads SVG icons from classpath resources under images/svgicons, parses them with Batik into
 * SVGDocuments and wraps them in Swing icons of a given size. Parsed documents are kept in a
 * static cache keyed by path, and requests that find a cached document build from a deep clone of
 * it. Creating an icon writes width, height and, for colored icons, fill and stroke attributes
 * into the document it receives. AbstractSvgIcon turns that document into a Batik graphics node
 * once, and paintIcon draws the node at the requested position. A resource that cannot be found or
 * parsed is logged and answered with a shared error icon.
 */
package com.garvozo.ignition.client.icons;

import com.garvozo.ignition.common.util.LogUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

public class SvgIconUtil {

    private static final String SEP = "/";
    private static final String SUFFIX = ".svg";
    private static final String PREFIX = "svgicons";

    /**
     * Keyed by the path under images, such as svgicons/save.svg; the key ignores the class used
     * for lookup, so requests through different classes for the same path share one document.
     */
    private static final Map<String, SVGDocument> DOCUMENT_CACHE = new HashMap<>();

    /**
     * Built during static initialization through getSvgIcon, so DOCUMENT_CACHE must stay declared
     * above this field.
     */
    private static final Icon DOCUMENT_ERROR = getIcon("document-error");

    public static Icon getIcon(String name) {
        return getIcon(name, 16, 16);
    }

    public static Icon getIcon(String name, int width, int height) {
        return getIcon(SvgIconUtil.class, name, width, height);
    }

    /**
     * The named icon with all of its painted shapes in the one color.
     */
    public static Icon getIcon(String name, int width, int height, Color color) {
        // The name "save" gives the key svgicons/save.svg and the resource
        // images/svgicons/save.svg.
        String path = PREFIX + SEP + name + SUFFIX;
        SVGDocument doc = SvgIconUtil.DOCUMENT_CACHE.get(path);
        if (doc == null) {
            // Always resolved relative to SvgIconUtil itself.
            doc = SvgIconUtil.getDocument(SvgIconUtil.class, "images" + SEP + path);
            if (doc == null) {
                LogUtil.getLogger("SvgIconUtil").infof("Unable to find image 'images" + SEP + path + "'");
                // Returns before caching, so a missing resource is looked up again on every call.
                return SvgIconUtil.DOCUMENT_ERROR;
            }
            SvgIconUtil.DOCUMENT_CACHE.put(path, doc);
        }
        // The clone is recolored, leaving the cached document as loaded.
        return new SvgIcon((SVGDocument) doc.cloneNode(true), width, height, color);
    }

    public static Icon getIcon(Class relativeClass, String name) {
        return getIcon(relativeClass, name, 16, 16);
    }

    public static Icon getIcon(Class relativeClass, String name, int width, int height) {
        return getSvgIcon(relativeClass, PREFIX + SEP + name + SUFFIX, width, height);
    }

    public static Icon getSvgIcon(Class relativeClass, String path, int width, int height) {
        // A null path simply misses the HashMap, skips loading and ends at the error icon.
        SVGDocument doc = SvgIconUtil.DOCUMENT_CACHE.get(path);
        Icon icon = null;

        if (doc == null) {
            if (path != null) {
                SVGDocument document = SvgIconUtil.getDocument(relativeClass, "images" + SEP + path);

                if (document != null) {
                    SvgIconUtil.DOCUMENT_CACHE.put(path, document);
                    // On a first load the freshly parsed document is both cached and handed to
                    // this icon, whereas the cache-hit branch clones.
                    icon = new SvgIcon(document, width, height);
                }
            }
        } else {
            icon = new SvgIcon((SVGDocument) doc.cloneNode(true), width, height);
        }

        if (icon == null) {
            LogUtil.getLogger("SvgIconUtil").infof("Unable to find image 'images" + SEP + path + "'");

            return SvgIconUtil.DOCUMENT_ERROR;
        } else {
            return icon;
        }
    }

    /**
     * Returns null when anything in the lookup or parse throws; the stream is closed either way.
     */
    public static SVGDocument getDocument(Class relativeClass, String filePath) {
        InputStream inputStream = null;

        try {
            inputStream = relativeClass.getResourceAsStream(filePath);

            // fall back to the class loader if the class-relative lookup found nothing
            if (inputStream == null) inputStream = relativeClass.getClassLoader().getResourceAsStream(filePath);

            String xmlParser = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory df = new SAXSVGDocumentFactory(xmlParser);

            // The file path serves as the document URI.
            return df.createSVGDocument(filePath, inputStream);

        } catch (Exception e) {
            LogUtil.getLogger("SvgIconUtil").infof("Unable to parse icon.", new Object[]{e});

            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    public static class SvgIcon extends AbstractSvgIcon {

        public SvgIcon(SVGDocument svgDocument) {
            // Defaults to 16 by 16.
            this(svgDocument, 16, 16);
        }

        public SvgIcon(SVGDocument svgDocument, int width, int height) {
            this.width = width;
            this.height = height;

            createImage(svgDocument);
        }

        /**
         * The document's painted shapes all take the color: every fill and stroke that is not
         * "none", and the fill that shapes without one inherit. The document is changed.
         */
        public SvgIcon(SVGDocument svgDocument, int width, int height, Color color) {
            this.width = width;
            this.height = height;

            // Alpha is masked off, so Color(255, 0, 0, 128) gives "#FF0000" and any translucency
            // is dropped.
            String hex = String.format("#%06X", color.getRGB() & 0xFFFFFF);
            Element root = svgDocument.getDocumentElement();
            // The root fill reaches shapes that set no fill of their own and inherit it.
            root.setAttribute("fill", hex);
            // Lists every descendant element of the root in document order, not the root itself.
            NodeList elements = root.getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                for (String attribute : new String[]{"fill", "stroke"}) {
                    String value = element.getAttribute(attribute);
                    // An empty value means the attribute is absent; skipping those and "none" in
                    // any case keeps unfilled outlines and unset strokes uncolored.
                    if (!value.isEmpty() && !"none".equalsIgnoreCase(value)) {
                        element.setAttribute(attribute, hex);
                    }
                }
            }

            createImage(svgDocument);
        }
    }

    /**
     * An icon drawn from an SVG document at a set size: subclasses set width and height and then
     * call createImage with the document.
     */
    public abstract static class AbstractSvgIcon implements Icon {

        private GraphicsNode node;
        protected int width;
        protected int height;

        protected AbstractSvgIcon() {
        }

        /**
         * Writes width and height into the document root before building, so subclasses must set
         * the fields first.
         */
        protected void createImage(SVGDocument svgDocument) {
            Element docRoot = svgDocument.getDocumentElement();
            docRoot.setAttribute("width", width + "");
            docRoot.setAttribute("height", height + "");

            UserAgent userAgent = new UserAgentAdapter();
            DocumentLoader loader = new DocumentLoader(userAgent);
            BridgeContext ctx = new BridgeContext(userAgent, loader);
            ctx.setDynamicState(2);
            GVTBuilder builder = new GVTBuilder();
            this.node = builder.build(ctx, svgDocument);
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // An icon whose node was never built paints nothing.
            if (this.node != null) {
                // Painting on a copy that is then disposed keeps the antialiasing hint off the
                // caller's Graphics.
                Graphics2D g2 = (Graphics2D) g.create();

                try {
                    this.paintSvgIcon(g2, x, y);
                } finally {
                    g2.dispose();
                }
            }
        }

        private void paintSvgIcon(Graphics2D g, int x, int y) {
            // The transform is replaced on each paint with a pure translation to x and y, so
            // positions from earlier paints do not add up.
            this.node.setTransform(new AffineTransform(1.0D, 0.0D, 0.0D, 1.0D, (double) x, (double) y));
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            this.node.paint(g);
        }

        @Override
        public int getIconWidth() {
            // Reports the requested size, not the size the document declares.
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }
    }

    /**
     * No instances; all access is static.
     */
    private SvgIconUtil() {
    }

}
