/*
 * Transparent, focusable overlay placed above a design panel that takes all mouse, wheel and
 * drag-and-drop input and paints editing aids on top of the design. paintComponent draws in a
 * fixed order: grid, the workspace's low layer, highlights, guides, selection handles, then the
 * workspace's high layer. Highlights live in a list, and painting records where each one was
 * drawn, so add, remove and update can repaint only the affected area. Pointer positions are
 * unzoomed and reported to the workspace. Ctrl+wheel zooms and then re-centers the view later,
 * while other wheel turns are passed on to the panel's own wheel listeners. During a drag, the
 * workspace decides whether and where a drop may land, and the current target is outlined with a
 * yellow highlight until the drop or exit.
 */
package com.garvozo.ignition.designer.designable;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.designable.highlights.RectangularHighlight;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Handles the interaction between the design panel and the outside world. This panel adds a glass pane
 * on top of a design panel and receives all of the mouse events from the user.
 */
public final class InteractionLayer extends JPanel
{
    /**
     * Source of the zoom conversions, the workspace and the designable that every painter and
     * handler here consults.
     */
    private DesignPanel panel;

    /**
     * Highlights in paint order. addHighlight skips duplicates, but addHighlights does not check
     * for them.
     */
    private List<IHighlight> highlights = new ArrayList<IHighlight>();

    /**
     * Copy of each highlight's rectangle as of the last paint, in the highlight's own coordinates
     * (zoomed later if isZoomed). Only paintHighlights adds entries, so a highlight that was never
     * painted has none.
     */
    private Map<IHighlight,Rectangle2D> rectCache = new HashMap<IHighlight,Rectangle2D>();
    /**
     * Last pointer position in layer pixels, set to (-1,-1) when the pointer leaves.
     */
    private Point mouseLocation = new Point(0,0);

    /**
     * The null layout and non-opaque setting let the design panel underneath show through.
     * Focusability lets a mouse press or drag entry take keyboard focus.
     */
    InteractionLayer(DesignPanel panel) {
        super(null);
        setOpaque(false);
        setFocusable(true);

        this.panel = panel;
        this.setName("DesignPanel_InteractionLayer");
        MouseHandler mouse = new MouseHandler();
        addMouseMotionListener(mouse);
        addMouseListener(mouse);
        addMouseWheelListener(mouse);

        DropHandler drop = new DropHandler();
        // Building the DropTarget attaches it to this component and accepts copy and link actions.
        new DropTarget(this, DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK, drop);

        // Registration is what makes Swing call getToolTipText(MouseEvent) for hover text.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // The first highlight in list order whose tooltip is present and whose rectangle contains
        // the point wins. The rectangle is zoomed when the highlight is zoomed. Returning null
        // shows no tooltip.
        for(IHighlight h: highlights) {

            Optional<String> tooltip = h.getTooltip();
            if(tooltip.isPresent()) {
                Rectangle2D rect = h.getRectangle();
                if(h.isZoomed()) {
                    rect = panel.zoom(rect);
                }
                if(rect.contains(event.getPoint())) {
                    return tooltip.get();
                }
            }
        }

        return null;
    }

    @Override
    public Cursor getCursor() {
        // The position comes from the live pointer location, converted from the screen into this
        // layer, rather than from an event. The current tool then chooses the cursor.
        final Point location = MouseInfo.getPointerInfo().getLocation();
        SwingUtilities.convertPointFromScreen(location, this);
        return panel.getWorkspace().getCurrentTool().getCursor(location, 0);
    }

    /**
     * Adds an indicator to this layer.
     * @param h The indicator to add.
     */
    public void addHighlight(IHighlight h) {
        // A duplicate is not added again, but its area is still repainted.
        if(highlights.contains(h) == false) {
            highlights.add(h);
        }

        Rectangle2D rect = h.getRectangle();
        if(h.isZoomed()) {
            rect = panel.zoom(rect);
        }
        repaintWide(rect);
    }

    /**
     * Removes an indicator from this layer.
     * @param h The indicator to remove.
     */
    public void removeHighlight(IHighlight h) {
        // With no cached rectangle the highlight was never painted, so its old extent is unknown
        // and the whole layer is repainted.
        if(highlights.remove(h)) {
            Rectangle2D lastRect = rectCache.remove(h);
            if(lastRect != null) {
                repaintWide(h.isZoomed() ? panel.zoom(lastRect) : lastRect);
            } else {
                repaint();
            }
        }
    }

    /**
     * Removes a bunch of highlights.
     * @param h A collection of highlights to remove.
     */
    public void removeHighlights(Collection<? extends IHighlight> h, boolean repaint) {
        // The non-short-circuit &= always runs removeAll, and a repaint happens only if the caller
        // asked for one and something was actually removed.
        repaint &= highlights.removeAll(h);
        // Cache entries are dropped as well, so stale rectangles are not kept for removed
        // highlights.
        rectCache.keySet().removeAll(h);
        if(repaint) {
            repaint();
        }
    }

    /**
     * Adds a bunch of highlights.
     * @param h A collection of highlights to add.
     */
    public void addHighlights(List<? extends IHighlight> h, boolean repaint) {
        highlights.addAll(h);
        if(repaint) {
            repaint();
        }
    }

    /**
     * Pads the dirty area by 2 px on each side so stroke edges outside the rectangle get redrawn.
     * For example, (10,20,30,40) repaints (8,18,34,44).
     */
    private void repaintWide(Rectangle2D rect) {
        repaint(
            DrawingUtilities.round(rect.getX()) - 2,
            DrawingUtilities.round(rect.getY()) - 2,
            DrawingUtilities.round(rect.getWidth()) + 4,
            DrawingUtilities.round(rect.getHeight()) + 4);
    }

    /**
     * Updates an indicator on this layer. This differs from adding the indicator
     * again because it repaints the currently dirty area as well as the new dirty area.
     * @param hl The indicator to update.
     */
    public void updateHighlight(IHighlight hl) {
        // Repaints the union of the new rectangle and the last painted one, so the old image is
        // erased. Example: new (10,10,20,20) and old (0,0,20,20) give x=y=min(9,-1)=-1 and
        // x1=y1=max(31,22)=31, so the repaint is (-1,-1,32,32). The cache is refreshed only by the
        // next paint.
        Rectangle2D newRect = hl.getRectangle();
        Rectangle2D oldRect = rectCache.get(hl);
        
        int x = DrawingUtilities.round(newRect.getX()) - 1;
        int y = DrawingUtilities.round(newRect.getY()) - 1;

        int x1 = x + DrawingUtilities.round(newRect.getWidth()) + 2;
        int y1 = y + DrawingUtilities.round(newRect.getHeight()) + 2;

        if(oldRect != null) {
            x = Math.min(x, DrawingUtilities.round(oldRect.getX()) - 1);
            y = Math.min(y, DrawingUtilities.round(oldRect.getY()) - 1);
            x1 = Math.max(x1, DrawingUtilities.round(oldRect.getX() + oldRect.getWidth()) + 2);
            y1 = Math.max(y1, DrawingUtilities.round(oldRect.getY() + oldRect.getHeight()) + 2);
        }

        // For zoomed highlights the integer bounds are converted through panel.zoom before
        // repainting.
        if(hl.isZoomed()) {
            repaint(panel.zoom(x), panel.zoom(y), panel.zoom(x1 - x), panel.zoom(y1 - y));
        } else {
            repaint(x, y, x1 - x, y1 - y);
        }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;

        // Later calls paint over earlier ones, which fixes the stacking order.
        paintGrid(g);
        panel.getWorkspace().paintInteractionLayerLow(g, panel.getDesignable());
        paintHighlights(g);
        paintGuides(g);

        // The controls should be on top of all this.
        paintHandles(g);

        // This should be on top of everything.
        panel.getWorkspace().paintInteractionLayerHigh(g, panel.getDesignable());
    }
    
    /**
     * Last built grid. It is kept while its settings, zoom and size stay equal, so its rendered
     * image is reused across paints.
     */
    GridImage gridImage = null;
    /**
     * Reused as the output of getBounds so no new Rectangle is allocated on each paint.
     */
    Rectangle designableRectangle = new Rectangle();

    /**
     * Paints the grid if it's visible.
     */
    private void paintGrid(Graphics2D g) {
    	
        IGridSettings settings = panel.getWorkspace().getGridSettings();
        if(!settings.isGridVisible())
            return;

        Shape oldClip = g.getClip();
        // Designable bounds scaled to the current zoom. The grid is clipped to this area.
        Rectangle r = panel.zoom(panel.getDesignableComponent().getBounds(designableRectangle));
        
    
        Area clip = new Area(r);
        if(oldClip != null) {
            // Only the bounding box of the existing clip is intersected, not its exact shape.
            clip.intersect(new Area(oldClip.getBounds()));
        }
        g.setClip(clip);
        
        // A fresh GridImage is built every paint just for comparison. The cached one, which may
        // already hold a rendered image, is replaced only when some input differs.
        GridImage grid =  new GridImage(settings, panel.getZoom(), r.width, r.height);
        if (!grid.equals(gridImage)) {
        	gridImage = grid;
        }
        gridImage.draw(g);
        
        // Restores the clip so later layers are not limited to the designable area.
        g.setClip(oldClip);
    }

    /**
     * Caches the drawn grid in an image so it is not redrawn line by line on every paint.
     * Very large areas are drawn directly instead.
     */
    private static class GridImage {

    	/**
    	 * Grid spacing in design units; the lines are scaled by zoom/100 when drawn.
    	 */
    	int minor;
    	int major;
    	/**
    	 * Zoom as a percentage, for example 150 for 1.5x.
    	 */
    	int zoom;
    	Color minorColor;
    	Color majorColor;
    	int width;
    	int height;
    	
    	boolean drawDirect = false;
    	BufferedImage image;
    	
    	public GridImage(IGridSettings settings, int zoom, int width, int height) {
			minor = settings.getGridMinorSpacing(); 
			major = settings.getGridMajorSpacing();  
			this.zoom = zoom;
			minorColor = settings.getGridMinorColor();
			majorColor = settings.getGridMajorColor(); 
			this.width = width; 
			this.height = height; 
			
			// Above 5,000,000 pixels the lines are drawn straight onto the graphics instead of
			// into a cached image. For example, 2500x2000 still uses the image, while 2501x2000
			// draws directly.
			drawDirect = (width * height) >  (2500*2000); // more than 5 mpix
    	}
    	
        public void draw(Graphics2D graphics) {
        	
        	// The image is created lazily on the first non-direct draw and then reused for the
        	// life of this object.
        	if(drawDirect) {
        		drawGrid(graphics);
        	}
        	else { 
        		if(image == null) {
        			createImage();
        		}
        		graphics.drawImage(image, 0, 0, null);
        	}
        }

		private void createImage() {
			// The ARGB type leaves unpainted pixels transparent, so the design shows between the
			// lines.
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
        	drawGrid(g);
        	g.dispose();			
		}
		
		private void drawGrid(Graphics2D g) {
			// Example: zoom 150 and minor 10 give a spacing of 15. With width 100 there are 6
			// vertical lines, at 15 through 90, and with major 5 the fifth line (x=75) gets
			// majorColor. Because ln starts at 1, no line is drawn at 0.
			float scale = zoom / 100f;
			float minor2d = minor * scale;
			
			Line2D.Float line = new Line2D.Float();
			
			for(int ln=1;ln <= width / minor2d; ln++) {
				// Every major-th line uses majorColor and all other lines use minorColor. A major
				// value of 0 would throw ArithmeticException here.
				if(ln % major == 0) {
					g.setColor(majorColor);
				} else {
					g.setColor(minorColor);
				}
				float v = ln * minor2d;
				line.setLine(v,0,v,height);
				g.draw(line);
			}
			// Horizontal lines follow the same spacing and major-line rule, counted down the
			// height.
			for(int ln=1;ln <= height / minor2d; ln++) {
				if(ln % major == 0) {
					g.setColor(majorColor);
				} else {
					g.setColor(minorColor);
				}

				float v = ln * minor2d;
				line.setLine(0,v,width,v);
				g.draw(line);
			}			
		}
		
		@Override
		public boolean equals(Object obj) {
			// Compares every construction input. The derived drawDirect flag and the image are
			// ignored, so an equal instance can stand in for a cached one.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			GridImage other = (GridImage) obj;
			if (height != other.height)
				return false;
			if (major != other.major)
				return false;
			if (majorColor == null) {
				if (other.majorColor != null)
					return false;
			} else if (!majorColor.equals(other.majorColor))
				return false;
			if (minor != other.minor)
				return false;
			if (minorColor == null) {
				if (other.minorColor != null)
					return false;
			} else if (!minorColor.equals(other.minorColor))
				return false;
			if (width != other.width)
				return false;
			if (zoom != other.zoom)
				return false;
			return true;
		}
    }
    
    /**
     * Renders the indicators in the collection.
     * @param g The graphics to render into.
     */
    private void paintHighlights(Graphics2D g) {
        // Each highlight is painted and then its current rectangle is recorded. An existing cache
        // entry is overwritten in place with setRect, so no new object is allocated.
        for(IHighlight h:highlights) {
            h.paint(panel, g);
            
            Rectangle2D r = rectCache.get(h);
            if(r == null) {
                r = DrawingUtilities.copy(h.getRectangle());
                rectCache.put(h, r);
            } else {
                r.setRect(h.getRectangle());
            }
        }
        // Resets to paint mode in case a highlight left XOR mode on the shared graphics.
        g.setPaintMode();
    }

    private static final Stroke GUIDE_STROKE = new BasicStroke(1.0F);
    /**
     * Guides are translucent blue, and red when hovered.
     */
    private static final Color GUIDE_COLOR = new Color(0, 0, 255, 125);
    private static final Color GUIDE_HOVER = new Color(255, 0, 0, 125);

    private void paintGuides(Graphics2D g) {
        IGridSettings settings = panel.getWorkspace().getGridSettings();
        if(settings.isGuidesVisible() && panel.getGuideCount() > 0) {
            g.setStroke(GUIDE_STROKE);
            for(Guide guide:panel.getGuides()) {
                int loc = panel.zoom(guide.getLocation());
                g.setColor(guide.isHover() ? GUIDE_HOVER : GUIDE_COLOR );
                // Orientation 0 draws a horizontal line across the full width at the zoomed
                // location; any other value draws a vertical one.
                if(guide.getOrientation() == 0) {
                    g.drawLine(0, loc, getWidth(), loc);
                } else {
                    g.drawLine(loc, 0, loc, getHeight());
                }
            }
        }
    }

    private void paintHandles(Graphics2D g) {
        // The selection control paints its background first, then each handle, passing whether it
        // is the hovered or dragged handle. Both are compared by identity.
        ISelectionControl control = panel.getWorkspace().getSelectionControl();
        if(control != null) {
            control.paintBackground(g);
            for(IHandle handle:control) {
                handle.paintHandle(g, panel.hoverHandle == handle, panel.dragHandle == handle);
            }
        }
    }

    /**
     * droppedOn and dropAction hold the outcome of the latest drag event, which drop() relies on.
     * highlight is the outline of the current target.
     */
    private class DropHandler implements DropTargetListener {
        Object droppedOn = null;
        int dropAction = DnDConstants.ACTION_NONE;
        RectangularHighlight highlight;
        
        public void dragEnter(DropTargetDragEvent event) {
            requestFocusInWindow();
            handleDrag(event);
        }

        public void dragOver(DropTargetDragEvent event) {
            handleDrag(event);
        }

        public void dropActionChanged(DropTargetDragEvent event) {
            handleDrag(event);
        }

        /**
         * Asks the workspace for acceptable actions, then looks up items under the unzoomed point
         * and lets the workspace choose a target among them. The finally block updates the target
         * even if a workspace call throws. Every rejected path leaves nextDroppedOn null, which
         * clears the outline.
         */
        private void handleDrag(DropTargetDragEvent event) {
            JComponent nextDroppedOn = null;
            int nextDropAction = DnDConstants.ACTION_NONE;

            try {
                nextDropAction = panel.getWorkspace().getAcceptableDropActions(event);
                if(nextDropAction == DnDConstants.ACTION_NONE) {
                    event.rejectDrag();
                } else {
                    DesignableContainer designable = panel.getDesignable();
                    // Drag locations are in layer pixels, while findObjectsAt expects design
                    // coordinates.
                    Point dropPoint = panel.unzoom(event.getLocation());
                    List<JComponent> items = panel.getWorkspace().getItemDelegate(designable).findObjectsAt(designable, dropPoint);
                    if(items != null && items.size() > 0) {
                        JComponent acceptableDrop = panel.getWorkspace().findDropTarget(items, event);
                        if(acceptableDrop != null) {
                            event.acceptDrag(nextDropAction);
                            nextDroppedOn = acceptableDrop;
                        } else {
                            event.rejectDrag();
                        }
                    } else {
                        event.rejectDrag();
                    }
                }
            } finally {
                setDroppedOn(nextDroppedOn, nextDropAction);
            }
        }

        /**
         * The action is always stored. The outline is rebuilt only when the target changes by
         * identity, so repeated dragOver events over the same item do not repaint it. A second
         * removeHighlight on an already removed outline does nothing.
         */
        private void setDroppedOn(JComponent o, int action)
        {
            dropAction = action;
            if(o != droppedOn) {
                if(highlight != null) {
                    removeHighlight(highlight);
                }
                droppedOn = o;
                if(o != null) {
                    // Bounds are taken relative to this layer so the outline lines up with what is
                    // painted here.
                    Rectangle2D rect = panel.getWorkspace().getItemDelegate(panel.getDesignable()).getBounds(o, InteractionLayer.this, null);
                    highlight = new RectangularHighlight(rect, true, Color.YELLOW, RectangularHighlight.THICK_LINE);
                    addHighlight(highlight);
                }
            }
        }

        public void dragExit(DropTargetEvent dte) {
            setDroppedOn(null, DnDConstants.ACTION_NONE);
        }

        public void drop(DropTargetDropEvent event) {
            // The drop is not re-evaluated; it reuses the target and action from the last drag
            // event.
            if(droppedOn != null && dropAction != DnDConstants.ACTION_NONE) {
                event.acceptDrop(dropAction);
                boolean success = panel.getWorkspace().handleDrop(droppedOn, event);
                event.dropComplete(success);
            } else {
                event.rejectDrop();
            }
            // Clears the target and outline whether or not the drop succeeded.
            setDroppedOn(null, DnDConstants.ACTION_NONE);
        }
    }

    private class MouseHandler implements MouseListener, MouseMotionListener, MouseWheelListener
    {
        public void mousePressed(MouseEvent e) {
            requestFocusInWindow();
        }

        public void mouseReleased(MouseEvent e) { }

        public void mouseDragged(MouseEvent e) {
            // Drag and move both report design coordinates to the workspace, but only a move
            // updates mouseLocation.
            panel.getWorkspace().updateMouseLocation(panel.unzoom(e.getX()), panel.unzoom(e.getY()));
        }

        public void mouseEntered(MouseEvent e) { }

        public void mouseExited(MouseEvent e) {
            // (-1,-1) signals that the pointer is outside the layer.
            panel.getWorkspace().updateMouseLocation(-1, -1);
            mouseLocation.setLocation(-1, -1);
        }

        public void mouseMoved(MouseEvent e) {
            panel.getWorkspace().updateMouseLocation(panel.unzoom(e.getX()), panel.unzoom(e.getY()));
            mouseLocation.setLocation(e.getPoint());
        }

        public void mouseClicked(MouseEvent e) { }

        public void mouseWheelMoved(MouseWheelEvent e) {
            // Ctrl+wheel zooms. The design point under the pointer is captured before the zoom
            // changes so it can be kept under the pointer afterwards. A positive rotation zooms
            // out.
            if((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK) {
                Point actualMP = e.getPoint();
                Point logicalMP = panel.unzoom(e.getPoint());

                if(e.getWheelRotation() > 0) {
                    panel.zoomOut();
                } else {
                    panel.zoomIn();
                }

                // The command is queued behind the events already pending, so it runs after the
                // zoom change. consume() keeps the wheel turn from also scrolling.
                EventQueue.invokeLater(new CenteringCommand(panel, logicalMP, actualMP));
                e.consume();
            } else {
                // Holding Alt multiplies the scroll amount by 10 (3 becomes 30). Each of the
                // panel's wheel listeners receives a copy whose source is the panel.
                MouseWheelListener[] scrollpaneListeners = panel.getListeners(MouseWheelListener.class);
                for(MouseWheelListener l:scrollpaneListeners) {
                    int scrollAmount = e.getScrollAmount();
                    if((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK) {
                        scrollAmount *= 10;
                    }
                    MouseWheelEvent eCopy = new MouseWheelEvent(panel,
                            e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(),
                            e.getScrollType(), scrollAmount, e.getWheelRotation());
                    l.mouseWheelMoved(eCopy);
                }
            }
        }

        /**
         * Shifts the viewport so the captured design point returns to its old screen position.
         * Example: logical (100,50) was at (200,100); if panel.zoom now maps it to (250,125), the
         * view origin moves by (50,25), clamped at 0.
         */
        private class CenteringCommand implements Runnable
        {
            DesignPanel panel;
            Point logicalMP;
            Point actualMP;

            public CenteringCommand(DesignPanel panel, Point logicalMP, Point actualMP) {
                this.panel = panel;
                this.logicalMP = logicalMP;
                this.actualMP = actualMP;
            }

            public void run() {
                Point newActualMP = panel.zoom(logicalMP);

                int xdiff = newActualMP.x - actualMP.x;
                int ydiff = newActualMP.y - actualMP.y;

                Point origin = panel.getViewport().getViewPosition();

                Point newOrigin = new Point(Math.max(0, origin.x + xdiff), Math.max(0, origin.y + ydiff));
                panel.getViewport().setViewPosition(newOrigin);

                panel.revalidate();
                panel.repaint();
            }
        }
    }

    /**
     * Light grey background shown while the layer lacks focus.
     */
    private static final Color NOT_FOCUSED_COLOR = new Color(240,240,240);

    /**
     * Links focusing on the InteractionLayer with changing the background of the focusIndicator
     * @param interactionLayer the interaction layer to bind the change to.
     * @param focusIndicator the component whose background will change based on the interaction layer's focus.
     */
    public static void bindFocusBackground(JComponent interactionLayer, JComponent focusIndicator) {
        // The background is set from the current focus state first, and the listener then keeps it
        // in sync.
        focusIndicator.setBackground(interactionLayer.isFocusOwner() ? Color.WHITE : NOT_FOCUSED_COLOR);
        interactionLayer.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
                focusIndicator.setBackground(NOT_FOCUSED_COLOR);
            }

            public void focusGained(FocusEvent e) {
                focusIndicator.setBackground(Color.WHITE);
            }
        });
    }
}
