package com.garvozo.ignition.designer.designable.tools;

import com.garvozo.ignition.client.icons.VectorIcons;

import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * An edge handler is something designed to deal with the prickly problem of "which edge do I use for this operation?".
 * The choices are the 4 sides and the horizontal and vertical center lines.
 */
public abstract class EdgeHandler
{
	/**
	 * CentersH works on the y axis (horizontal center line) and CentersV on the x axis.
	 */
	public static enum Edge
	{
		Top,
		Left,
		Bottom,
		Right,
		CentersH,
		CentersV;

		public boolean isCenter()
		{
			return this == CentersH || this == CentersV;
		}

		public Icon getIcon()
		{
			if (this == CentersH)
			{
				return VectorIcons.get("align-horizontal");
			}
			else if (this == CentersV)
			{
				return VectorIcons.get("align-vertical");
			}
			else
			{
				// Side edges map to names like "align-top" and "align-left".
				return VectorIcons.get("align-" + name().toLowerCase());
			}
		}
	}

	public abstract double getPosition(Rectangle2D rect);

	/**
	 * Implementations only translate the rectangle and keep its size, so getPosition returns the
	 * given position afterwards.
	 */
	public abstract void move(Rectangle2D rect, double position);

	/**
	 * Compare two values that have been retrieved from the getPosition method on this instance. Compare them based on
	 * how you want primary ordering to happen (sort lowest to highest, or sort highest to lowest).
	 *
	 * @param pos1 the first position.
	 * @param pos2 the second position.
	 * @return as {@link Comparable#compareTo(Object)}
	 */
	public abstract int compare(Double pos1, Double pos2);

	/**
	 * Create the appropriate EdgeHandler based on the given Edge a side or center.
	 *
	 * @param e the edge that we want to manipulate.
	 * @return a new edge handler for that edge.
	 */
	public static EdgeHandler handler(Edge e)
	{
		switch (e)
		{
			case Top:
				return new TopEdge();
			case Left:
				return new LeftEdge();

			case Bottom:
				return new BottomEdge();
			case Right:
				return new RightEdge();

			case CentersH:
				return new CentersHEdge();
			case CentersV:
				return new CentersVEdge();

			default:
				// Not reachable with the current constants; it catches any constant added without
				// a case.
				throw new IllegalArgumentException(e.name());
		}
	}

	private static void setX(Rectangle2D rect, double newX)
	{
		rect.setRect(newX, rect.getY(), rect.getWidth(), rect.getHeight());
	}

	private static void setY(Rectangle2D rect, double newY)
	{
		rect.setRect(rect.getX(), newY, rect.getWidth(), rect.getHeight());
	}

	private static class BottomEdge extends EdgeHandler
	{
		@Override
		public double getPosition(Rectangle2D rect)
		{
			return rect.getY() + rect.getHeight();
		}

		@Override
		public void move(Rectangle2D rect, double position)
		{
			setY(rect, position - rect.getHeight());
		}

		@Override
		public int compare(Double pos1, Double pos2)
		{
			// Bottom and Right sort from highest to lowest, so the farthest edge comes first. The
			// other edges sort from lowest to highest.
			return pos2.compareTo(pos1);
		}
	}

	private static class TopEdge extends EdgeHandler
	{
		@Override
		public double getPosition(Rectangle2D rect)
		{
			return rect.getY();
		}

		@Override
		public void move(Rectangle2D rect, double position)
		{
			setY(rect, position);
		}

		@Override
		public int compare(Double pos1, Double pos2)
		{
			return pos1.compareTo(pos2);
		}
	}

	private static class RightEdge extends EdgeHandler
	{
		@Override
		public double getPosition(Rectangle2D rect)
		{
			return rect.getX() + rect.getWidth();
		}

		@Override
		public void move(Rectangle2D rect, double position)
		{
			setX(rect, position - rect.getWidth());
		}

		@Override
		public int compare(Double pos1, Double pos2)
		{
			return pos2.compareTo(pos1);
		}
	}

	private static class LeftEdge extends EdgeHandler
	{
		@Override
		public double getPosition(Rectangle2D rect)
		{
			return rect.getX();
		}

		@Override
		public void move(Rectangle2D rect, double position)
		{
			setX(rect, position);
		}

		@Override
		public int compare(Double pos1, Double pos2)
		{
			return pos1.compareTo(pos2);
		}
	}

	private static class CentersVEdge extends EdgeHandler
	{
		@Override
		public double getPosition(Rectangle2D rect)
		{
			// Half the width is rounded: a width of 15 gives 7.5, which rounds to 8, so the center
			// is x+8. move subtracts the same rounded value, so both stay consistent.
			return rect.getX() + Math.round(rect.getWidth() / 2);
		}

		@Override
		public void move(Rectangle2D rect, double position)
		{
			setX(rect, position - Math.round(rect.getWidth() / 2));
		}

		@Override
		public int compare(Double pos1, Double pos2)
		{
			return pos1.compareTo(pos2);
		}
	}

	private static class CentersHEdge extends EdgeHandler
	{
		@Override
		public double getPosition(Rectangle2D rect)
		{
			return rect.getY() + Math.round(rect.getHeight() / 2);
		}

		@Override
		public void move(Rectangle2D rect, double position)
		{
			setY(rect, position - Math.round(rect.getHeight() / 2));
		}

		@Override
		public int compare(Double pos1, Double pos2)
		{
			return pos1.compareTo(pos2);
		}
	}
}
