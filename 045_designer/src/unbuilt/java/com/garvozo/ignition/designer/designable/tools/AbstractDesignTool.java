package com.garvozo.ignition.designer.designable.tools;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.InteractionLayer;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.gui.DesignerToolbar;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;

/**
 * The base for all design tools.
 *
 */
public abstract class AbstractDesignTool implements IDesignTool
{
	public static final String HANDLES_PROPERTY = "handles";

	protected DesignPanel panel;

	protected AbstractDesignableWorkspace workspace;
	protected InteractionLayer interactionLayer;
	protected DesignableContainer designable;

	protected InputMap inputMap;

	protected ActionMap actionMap;

	private ToolbarInitializer noToolbar = new ToolbarInitializer()
	{
		public void initializeToolbar(DesignerToolbar toolbar)
		{
			//nothing
		}
	};
	protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/**
	 * Returns the first hit the delegate calls a container, in findObjectsAt order, or null if
	 * none. The point is rounded to whole pixels first.
	 */
	protected JComponent findDropContainer(Point2D point)
	{
		DesignableDelegate delegate = workspace.getItemDelegate(designable);
		List<JComponent> objects = delegate.findObjectsAt(designable, DrawingUtilities.round(point));
		JComponent dropContainer = null;

		for (JComponent o : objects)
		{
			if (delegate.isContainer(o))
			{
				dropContainer = o;
				break;
			}
		}
		return dropContainer;
	}

	public ToolbarInitializer getToolbarInitializer()
	{
		return noToolbar;
	}

	protected JSpinner newToolbarSpinner()
	{
		// Default spinner holds doubles, steps by 1.0 and is bounded to the int range.
		return newToolbarSpinner(new SpinnerNumberModel(0.0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1.0));
	}

	protected JSpinner newToolbarSpinner(SpinnerModel model)
	{
		return newToolbarSpinner(model, 75);
	}

	protected JSpinner newToolbarSpinner(SpinnerModel model, int width)
	{
		JSpinner spinner = new JSpinner(model);
		// Height is fixed at 14 px; only the width varies, 75 by default.
		spinner.setPreferredSize(new Dimension(width, 14));
		spinner.setBorder(new LineBorder(Color.GRAY));
		SelectAllOnFocusListener.install(spinner);
		return spinner;
	}

	public Cursor getCursor(Point point, int inputEventMask)
	{
		return Cursor.getDefaultCursor();
	}

	public void onPopupTrigger(Point p, int modifiers)
	{
	}

	public void onClick(Point p, int modifiers)
	{
	}

	public void onDoubleClick(Point p, int mofidiers)
	{
	}

	public void onMove(Point p, int modifiers)
	{
	}

	public void onPress(Point p, int modifiers)
	{
	}

	public void onRelease(Point p, int modifiers)
	{
	}

	public void onDragStart(Point startPoint, Point lastPoint, Rectangle r, int modifiers)
	{
	}

	public void onDrag(Point startPoint, Point lastPoint, Rectangle r, int modifiers)
	{
	}

	public void onDragEnd(Point startPoint, Point lastPoint, Rectangle r, int modifiers)
	{
	}

	/*
	 * Switches to the selection tool on a right click. Returns true if it did.
	 */
	protected boolean onRightClickSwitchToSelectionTool(int modifiers)
	{
		// Right button only. Returns true so the caller can stop handling the event once the tool
		// has been swapped.
		if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0)
		{
			workspace.setCurrentTool(workspace.getSelectionTool());
			return true;
		}
		return false;
	}

	protected void onClickAlterSelection(Point p, int modifiers)
	{
		DesignableDelegate hitTester = workspace.getItemDelegate(designable);
		List<JComponent> hits = hitTester.findObjectsAt(designable, panel.unzoom(p));
		// Modifiers are the extended _DOWN_MASK flags, so they are tested against those and not
		// the older ALT_MASK/CTRL_MASK.
		boolean altDown = (modifiers & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK;
		boolean ctrlDown = (modifiers & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK;

		// On Mac the Command (meta) key takes the place of Ctrl for toggling; Ctrl itself is then
		// ignored.
		String s = System.getProperty("os.name").toLowerCase();
		if (s.indexOf("mac") != -1)
		{
			ctrlDown = (modifiers & InputEvent.META_DOWN_MASK) == InputEvent.META_DOWN_MASK;
		}

		// Figure out what's currently selected
		Object currentSelection = null;
		// Alt-cycling needs exactly one selected item; with none or several, currentSelection
		// stays null and a normal click is done.
		if (workspace.getSelectedItemsCount() == 1)
		{
			currentSelection = workspace.getSelectedItems().get(0);
		}

		// did we click on a bean?
		if (hits.size() > 0)
		{
			// ALT - iterate through all items we clicked on
			if (altDown && currentSelection != null)
			{
				int indexToSelect = 0;

				// iterate through the hits looking for that which is currently selected
				for (int i = 0; i < hits.size(); i++)
				{
					if (hits.get(i) == currentSelection)
					{
						// Picks the hit after the current one, wrapping: with 3 hits and the
						// current at index 2, (2+1)%3 = 0. If the current item is not among the
						// hits, index 0 is chosen.
						indexToSelect = (i + 1) % hits.size();
						break;
					}
				}
				workspace.setSelectedItems(hits.get(indexToSelect));
				return;
			}

			// The first hit counts as the clicked item, so this relies on the order findObjectsAt
			// returns.
			final JComponent clickedOn = hits.get(0);

			// If the control key is not down, select it alone.
			if (!ctrlDown)
			{
				workspace.setSelectedItems(clickedOn);
				// After selecting, a tool that does not handle this item hands over to the
				// selection tool.
				if (!isRelevantFor(clickedOn))
				{
					workspace.setCurrentTool(workspace.getSelectionTool());
				}
			}
			else
			{
				// Toggle it in the selection
				workspace.toggleItemSelection(clickedOn);
			}
		}
		else
		{
			// no beans was hit, so deselect
			workspace.setSelectedItems();
		}
	}

	public boolean isRelevantFor(JComponent component)
	{
		return false;
	}

	public void onKeyEvent(KeyEvent e, boolean pressed)
	{
		// if there isn't an input map or action map, we can't do anything
		if (inputMap == null || actionMap == null)
		{
			return;
		}

		KeyStroke ks;

		// KEY_TYPED events carry only a character. Other events use key code, modifiers and an
		// on-release flag, so bindings made for release fire when pressed is false.
		if (e.getID() == KeyEvent.KEY_TYPED)
		{
			ks = KeyStroke.getKeyStroke(e.getKeyChar());
		}
		else
		{
			ks = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers(), !pressed);
		}

		Object actionKey = inputMap.get(ks);
		if (actionKey != null)
		{
			Action action = actionMap.get(actionKey);
			if (action != null)
			{
				action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null,
				                                       e.getWhen(), e.getModifiersEx()));
				// The event is consumed only when a bound action actually ran.
				e.consume();
			}
		}
	}

	protected void addKeyBinding(int keyCode, int modifiers, Object actionKey)
	{
		addKeyBinding(KeyStroke.getKeyStroke(keyCode, modifiers), actionKey);
	}

	/**
	 * The accelerator is set only if the action is already in the map, so call addAction before
	 * addKeyBinding for it to show.
	 */
	protected void addKeyBinding(KeyStroke keyStroke, Object actionKey)
	{
		if (inputMap == null)
		{
			inputMap = new InputMap();
		}
		inputMap.put(keyStroke, actionKey);

		if (actionMap != null)
		{
			Action action = actionMap.get(actionKey);
			if (action != null)
			{
				action.putValue(Action.ACCELERATOR_KEY, keyStroke);
			}
		}
	}

	protected void addAction(Object key, Action action)
	{
		if (actionMap == null)
		{
			actionMap = new ActionMap();
		}

		actionMap.put(key, action);
	}

	@Override
	public Action getAction(Object key)
	{
		if (actionMap != null)
		{
			return actionMap.get(key);
		}
		return null;
	}

	public ISelectionControl newSelectionControl()
	{
		return null;
	}

	public String getStatusBarText(List<JComponent> selection, Point point, int inputMask)
	{
		return null;
	}

	public IHighlight getDragHighlight()
	{
		return null;
	}

	public void install(DesignPanel panel)
	{
		this.panel = panel;

		// A null panel uninstalls the tool. The panel field is cleared too, but workspace keeps
		// its last value.
		if (panel != null)
		{
			workspace = panel.getWorkspace();
			interactionLayer = panel.getInteractionLayer();
			designable = panel.getDesignable();
		}
		else
		{
			uninstall();
		}
	}

	public void uninstall()
	{
		this.interactionLayer = null;
		this.designable = null;
	}

	public boolean isInstalled()
	{
		// Installed state is tracked through interactionLayer alone.
		return interactionLayer != null;
	}

	/**
	 * Determine if every item in the list is movable. This is useful because if even one item in a list cannot be moved
	 * the entire list cannot be moved. This is not an exact representation because the part that you cannot move may
	 * still have siblings which move, and thus the entire list needs to be "moved" since the unmovable components are
	 * merely height adjusted based on their parent.
	 *
	 * @param delegate the delegate that knows about these items.
	 * @param objects  the set of objects for in which we must test "movability"
	 * @return true if all of the objects in the set can be moved as part of a bulk move operation.
	 */
	public static boolean movable(DesignableDelegate delegate, List<JComponent> objects)
	{
		// An empty list counts as not movable.
		if (objects.size() <= 0)
		{
			return false;
		}

		for (JComponent o : objects)
		{
			if (delegate.isMovable(o) && !delegate.isLocked(o))
			{
				// keep going...
			}
			else
			{
				// nope, we can't move one of these items
				return false;
			}
		}

		return true;
	}

	protected boolean itemMovable(JComponent item)
	{
		DesignableDelegate delegate = workspace.getItemDelegate(designable);
		return item != null && delegate.isMovable(item) && !delegate.isLocked(item);
	}

	/**
	 * Each rectangle is relative to the item's own offsetting parent: an item at (50,40) in layer
	 * space with its parent at (10,10) is stored as (40,30). parentBounds is reused as the output
	 * buffer on each pass.
	 */
	protected Map<JComponent, Rectangle2D> getOriginalBounds(List<JComponent> items)
	{
		DesignableDelegate delegate = workspace.getItemDelegate(designable);

		Map<JComponent, Rectangle2D> originalPositions = new HashMap<JComponent, Rectangle2D>();

		Rectangle2D parentBounds = null;

		for (JComponent o : items)
		{
			// Get the offsetting ancestor
			JComponent parent = delegate.getOffsettingParent(o);

			// Move the parent bounds into layer space
			parentBounds = delegate.getBounds(parent, interactionLayer, parentBounds);

			// Get the item's bounds in panel space
			Rectangle2D bounds = delegate.getBounds(o, interactionLayer, null);

			// Move the item bounds into parent space
			DrawingUtilities.moveRect(bounds, -parentBounds.getX(), -parentBounds.getY());

			originalPositions.put(o, bounds);
		}
		return originalPositions;
	}

	/**
	 * Get the accurate parent bounds when moving stuff into a container.
	 * <p/>
	 * If the drop container specified is not offsetting, then the next offsetting parent will be found and its bounds
	 * will simply be returned.
	 *
	 * @param delegate      for getting bounds.
	 * @param dropContainer the about-to-be-dropped-into container.
	 * @return the bounding rectangle of the offsetting parent container.
	 */
	protected Rectangle2D getOffsettingBounds(DesignableDelegate delegate, JComponent dropContainer)
	{
		// Get the first offsetting parent of the drop container.
		// This may be the container itself.
		JComponent offsettingParent = dropContainer;
		// The drop container itself is used when it is offsetting; otherwise its nearest
		// offsetting ancestor is used.
		if (!delegate.isOffsettingParent(offsettingParent))
		{
			offsettingParent = delegate.getOffsettingParent(dropContainer);
		}

		// Get the bounds of the offsetting parent for the drop target.
		Rectangle2D parentBounds = delegate.getBounds(offsettingParent, interactionLayer, null);
		return parentBounds;
	}

	///////////////////////////////////////////////////////////////////////////////
	////                    PROPERTY CHANGE SUPPORT                            ////
	///////////////////////////////////////////////////////////////////////////////
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public static Cursor createCursor(ImageIcon image, String name, int anchorX, int anchorY)
	{
		// The best size may come back as 0x0 where custom cursors are unsupported; the original
		// image is then passed on unchanged.
		Dimension dim = Toolkit.getDefaultToolkit().getBestCursorSize(image.getIconWidth(), image.getIconHeight());
		Image img = image.getImage();

		if (dim.width != image.getIconWidth() || dim.height != image.getIconHeight())
		{
			if (dim.width > 0 && dim.height > 0)
			{
				//the icon size isn't a supported cursor size, so paint it onto an image of the best size
				BufferedImage bi = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = bi.createGraphics();
				// The icon is painted at the origin without scaling, so a larger best size leaves
				// a transparent margin and a smaller one crops it.
				image.paintIcon(null, g, 0, 0);
				g.dispose();

				img = bi;
			}
		}

		return Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(anchorX, anchorY), name);
	}

}
