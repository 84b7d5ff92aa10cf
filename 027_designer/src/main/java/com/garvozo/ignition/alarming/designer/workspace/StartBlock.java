/*
 * Models the fixed start node of an alarm pipeline as a block backed by a property set that holds
 * its location and the id of the block its single output feeds. Every instance reports the same
 * constant id. Connections are not stored: getConnections derives at most one, from the output
 * anchor to the target block's input, each time it is called. The inner UI draws an orange
 * arrow-shaped body labelled "Start", with no borders, icon or details panel, and supplies the one
 * origin anchor. getAnchorPoints delegates to that UI.
 */
package com.garvozo.ignition.alarming.designer.workspace;

import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.designer.blockandconnector.BlockComponent;
import com.garvozo.ignition.designer.blockandconnector.blockui.AnchorDescriptor;
import com.garvozo.ignition.designer.blockandconnector.blockui.BasicBlockUI;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorType;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;
import com.garvozo.ignition.designer.blockandconnector.model.impl.AnchorPointId;
import com.garvozo.ignition.designer.blockandconnector.model.impl.LookupConnection;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StartBlock extends PropertySetBlock {
    /**
     * getId returns this value whatever the backing set holds.
     */
    public static final UUID START_ID = UUID.fromString("cb766090-d759-47b6-bfa7-a1d33865f1ef");

    private ObservablePropertySet backingSet;

    private UI ui;

    /**
     * Holds the one origin anchor. The UI reads it through getAnchors.
     */
    private List<AnchorDescriptor> anchors;

    public StartBlock(ObservablePropertySet set) {
        this.backingSet = set;

        // A location already in the set is kept, so only a set with no LOCATION gets the (50, 50)
        // default.
        if (!set.contains(LOCATION)) {
            set.set(LOCATION, new Point(50, 50));
        }

        anchors = new ArrayList<AnchorDescriptor>(1);
        // The anchor is named after the OUTPUT_ID property, and getConnections builds its head
        // with the same name, so the two must stay equal.
        anchors.add(new AnchorDescriptor(AnchorType.Origin, CommonBlockProperties.OUTPUT_ID.getName(), ""));

        ui = new UI();
    }


    @Override
    public ObservablePropertySet getBackingSet() {
        return backingSet;
    }

    @Override
    public Property<UUID> getOutput(Object o) {
        // Ignores the anchor argument, because the block has only this one output.
        return CommonBlockProperties.OUTPUT_ID;
    }

    @Override
    public void getConnections(PipelineBlockModel pipelineBlockModel, List<Connection> temp) {

        UUID source = getId();
        // The target block's id is read from the backing set rather than from a stored connection.
        UUID sink = backingSet.get(CommonBlockProperties.OUTPUT_ID);

        // If OUTPUT_ID holds the id of a block X that exists in the model, one connection from
        // (START_ID, output name) to (X, input id) is appended to temp. A null or unknown id
        // appends nothing, and temp is never cleared here.
        if (sink != null) {
            if (pipelineBlockModel.getBlock(sink) != null) {
                AnchorPointId head = new AnchorPointId(source, CommonBlockProperties.OUTPUT_ID.getName());
                AnchorPointId tail = new AnchorPointId(sink, PipelineBlock.INPUT.getId());

                temp.add(new LookupConnection(pipelineBlockModel, head, tail));
            }
        }
    }

    @Override
    public UUID getId() {
        return START_ID;
    }

    @Override
    public Point getLocation() {
        return backingSet.get(LOCATION);
    }

    @Override
    public void setLocation(Point newLocation) {
        backingSet.set(LOCATION, newLocation);
        // The location is stored before listeners are notified, so they read the new point.
        fireBlockMoved();
    }

    @Override
    public Block copy(Map<UUID, UUID> newIds) {
        return null;
    }

    @Override
    public Collection<AnchorPoint> getAnchorPoints() {
        return ui.getAnchorPoints();
    }

    @Override
    public AnchorPoint getDefaultDropAnchor(AnchorPoint oppositeAnchor) {
        return null;
    }

    @Override
    public void initUI(BlockComponent panel) {
        ui.install(panel);
    }

    private class UI extends BasicBlockUI {

        UI() {
            super(StartBlock.this);

            // Orange is set only as the connected background, and every border is cleared, so the
            // shape alone outlines the block.
            Color c = new Color(247, 144, 30);
            setBackgroundConnected(c);

            setBorderConnected(null);
            setBorderSelected(null);
            setBorderUnconnected(null);
        }

        @Override
        protected void initHeader(JPanel headerPanel) {
            headerPanel.setBorder(null);

            // The empty label reserves at least 35 px of width in the header. The details panel
            // below does the same.
            JLabel dummy = new JLabel("");
            dummy.setMinimumSize(new Dimension(35, 0));

            headerPanel.add(dummy, "Center");
        }

        @Override
        protected void initEmptyDetailsPanel(JPanel emptyDetailsPanel) {
            emptyDetailsPanel.setBorder(null);

            JLabel dummy = new JLabel("");
            dummy.setMinimumSize(new Dimension(35, 0));

            emptyDetailsPanel.add(dummy, "Center");
        }

        @Override
        protected ParamPanel createEmpty(AnchorType ioType) {
            ParamPanel panel = new ParamPanel(ioType) {
                @Override
                protected void addLabelPanel(JPanel labelPanel) {
                    // Keeps each anchor row 22 px high, at least 10 px wide, and growing to the
                    // available width.
                    add(labelPanel, "wmin 10px, hmin 22px, hmax 22px, pushx, growx");
                }
            };

            panel.initUI();
            return panel;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);

            graphics.setColor(Color.BLACK);
            graphics.setFont(getFont());
            // Drawn after super paints the body, so the text lies on top of the background at (8,
            // 19).
            graphics.drawString(BundleUtil.i18n("alarm.PipelineBlocks.Start"), 8, 19);
        }

        @Override
        protected Shape getBackgroundShape(int width, int height) {
            // Traces an arrow pointing right. For width 100 and height 40 the points are (0,0),
            // (80,0), (95,20), (80,40), (0,40), so the tip sits 5 px inside the right edge.
            Path2D path = new Path2D.Float();

            path.moveTo(0, 0);
            path.lineTo(width - 20, 0);
            path.lineTo(width - 5, height / 2);
            path.lineTo(width - 20, height);
            path.lineTo(0, height);
            path.closePath();

            return path;
        }

        @Override
        protected Collection<AnchorDescriptor> getAnchors() {
            return anchors;
        }

        @Override
        protected String getTitle() {
            return BundleUtil.i18n("alarm.PipelineBlocks.Start");
        }

        @Override
        protected Icon getIcon() {
            return null;
        }

        @Override
        protected boolean isDetailsPanelRequired() {
            // Returning false means the block shows no details panel.
            return false;
        }
    }


}
