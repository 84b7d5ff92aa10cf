/*
 * Routing contract: setup receives block bounds keyed by block id, the route methods turn anchors
 * or an anchor plus a point into Java2D paths, and paintDebug draws whatever internal state an
 * implementation keeps.
 */
package com.garvozo.ignition.designer.blockandconnector.routing;

import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Interface for connection *pathfinding* between block and connector model shapes.
 */
public interface EdgeRouter {

    void setup(Map<UUID,Rectangle> rectangles);

    List<Path2D> routeAll(Collection<Connection> connections);

    Path2D route(AnchorPoint from, AnchorPoint to);

    Path2D route(AnchorPoint from, Point to);

    void paintDebug(Graphics2D g);
}
