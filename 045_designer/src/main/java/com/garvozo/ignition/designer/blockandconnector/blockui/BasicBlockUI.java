/*
 * Draws a block as a transparent panel with a painted rounded background, a header, a grid of
 * paired input and output rows, and a bottom area. initComponents builds the layout during
 * construction and rebuilds it from scratch whenever the Block reports a UI change or mirroring
 * changes; each rebuild also regenerates the anchor points the pins expose. Each row pairs one
 * Terminus anchor with one Origin anchor, and empty placeholders pad the shorter side so both
 * columns stay aligned. Connected and selected state arrive as property changes from the
 * BlockComponent it is installed into, and they affect only painting.
 */
package com.garvozo.ignition.designer.blockandconnector.blockui;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.blockandconnector.BlockComponent;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorType;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.BlockListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Provides a reasonable looking block based on a common header, then 2 columns
 * (typically Inputs on the left and Outputs on the right) extended by
 * details panel that authors can either use for a table or other components.
 */
public abstract class BasicBlockUI extends JPanel {

    /**
     * Fill colour when the block is not connected; Pin also uses it as its normal fill.
     */
    protected Color backgroundUnconnected = TypeUtilities.toColor("#EEEEEE");
    protected Color backgroundConnected = new Color(176, 216, 234);
    protected Color borderConnected = Color.DARK_GRAY;
    /**
     * Border while selected; it takes precedence over the connected and unconnected borders.
     */
    protected Color borderSelected = new Color(247, 144, 30);
    protected Color borderUnconnected = new Color(207, 202, 198);
    /**
     * Fill that Pin uses while hovered.
     */
    protected Color pinHover = Color.cyan;

    protected JPanel header;

    /**
     * InParamPanel reads this list's size while building its Pin, so the count doubles as the next
     * input's row index.
     */
    private final List<InParamPanel> inParams = new ArrayList<InParamPanel>();
    private final List<OutParamPanel> outParams = new ArrayList<OutParamPanel>();

    /**
     * Refilled on every initComponents with one entry per shown input and output, in row order,
     * each row's input before its output.
     */
    private List<AnchorPoint> anchorPoints = new ArrayList<AnchorPoint>();
    
    //  Basic state
    protected boolean connected = false;
    protected boolean selected = false;

    /**
     * When true, inputs sit on the right and outputs on the left. It is read while building panels
     * and pins, so it takes effect only after a rebuild.
     */
    protected boolean mirrored = false;

    protected final Block block;

    public BasicBlockUI(Block block) {
        // A single fill column with 3px insets and no vertical gap, holding the header, the
        // parameter rows and the bottom area in that order.
        super(new MigLayout("ins 3, gapy 0", "[fill]"));

        this.block = block;
        // initComponents runs inside this superclass constructor, so the abstract getters it calls
        // run before any subclass field initializer or constructor body.
        initComponents();
     
        // Any UI change reported by the block discards and rebuilds every child panel; moves are
        // ignored here.
        block.addBlockListener(new BlockListener() {
            @Override
            public void blockUIChanged(Block block) {
                rebuildUI();
            }

            @Override
            public void blockMoved(Block block) {
            }
        });
    }

    public Block getBlock() {
        return block;
    }
    
    public void install(BlockComponent parent) {
        // Fills the given BlockComponent with this panel and copies its "connected" and "selected"
        // properties onto the painted state, unboxing each new value from Boolean.
        parent.setLayout( new BorderLayout());
        parent.add(this, BorderLayout.CENTER);
        
        parent.addPropertyChangeListener("connected", evt -> 
                setConnected((Boolean)evt.getNewValue()));

        parent.addPropertyChangeListener("selected", evt ->
                setSelected((Boolean)evt.getNewValue()));
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // Re-apply the layout when the size changes so the
        // UI can adjust after pin locations are known.
        doLayout();
    }

    /**
     * The input and output anchors shown as pins on this block.
     */
    protected abstract Collection<AnchorDescriptor> getAnchors();

    protected abstract String getTitle();
    protected abstract Icon getIcon();

    /**
     * Whether the details panel (used to hold a list or table) is shown; if not,
     * a small empty "footer" is added instead.
     */
    protected abstract boolean isDetailsPanelRequired();
    
    /**
     * Hook for subclasses to fill the details panel when isDetailsPanelRequired is true; the
     * default leaves it empty.
     */
    protected void initDetailsPanel(JPanel details) {
        //  Do nothing
    }
    
    public List<AnchorPoint> getAnchorPoints() { return anchorPoints; }    

    /**
     * Every child panel and pin is recreated, and the list returned by getAnchorPoints is cleared
     * and refilled with new AnchorPoint objects.
     */
    public void rebuildUI() {
        this.removeAll();
        initComponents();
        revalidate();
        repaint();
    }

    protected Shape getBackgroundShape(int w, int h) {
        // Insets the shape 10px left and right and 4px top and bottom. For a 200x120 panel that is
        // a rectangle at (10, 4) sized 180x112 with 6px corners, leaving side margins where the
        // pins' anchors fall.
        RoundRectangle2D rect = new RoundRectangle2D.Double(10, 4, w - 20, h - 8, 6, 6);
        return rect;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Only the background shape is painted here; the panel is non-opaque and its child panels
        // draw on top.
        Graphics2D g = (Graphics2D) graphics;

        int w = getWidth();
        int h = getHeight();
        
        Shape rect = getBackgroundShape(w, h);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(connected ? backgroundConnected : backgroundUnconnected);
        g.fill(rect);

        // Selected wins over connected, so a selected, connected block gets the selected border.
        // Setting a border colour to null skips the outline.
        Color borderColor = selected ? borderSelected : (connected ? borderConnected : borderUnconnected);
        if(borderColor != null)
        {
            g.setStroke(DrawingUtilities.THICK_LINE);
            g.setColor(borderColor);
            g.draw(rect);
        }
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public void setMirrored(boolean mirrored) {
        // Pin sides, label alignment and column order are all fixed at build time, hence the full
        // rebuild.
        this.mirrored = mirrored;
        rebuildUI();
    }

    public void setConnected(boolean connected) {
        // Repaints only on an actual change.
        if(this.connected != connected) {
            this.connected = connected;
            repaint();
        }
    }
    
    public boolean isConnected() {
        return connected;
    }

    public void setSelected(boolean selected) {
        // Unlike setConnected, this repaints even when the value is unchanged.
        this.selected = selected;
        repaint();
    }
    
    public boolean isSelected() {
        return selected;
    }

    /**
     * Extract a couple of common UI pieces as a convenience.
     */
    protected void initHeader(JPanel header) {
        // Puts the icon on the west side and the bold title centred in the rest, with a 65x25
        // minimum and 16px of right padding on the title.
        JLabel icon = new JLabel(getIcon());
        icon.setBorder(new EmptyBorder(0, 3, 0, 5));

        JLabel label = new JLabel(getTitle());
        label.setBorder(new EmptyBorder(0, 0, 0, 16));
        label.setMinimumSize(new Dimension(65, 25));
        label.setFont(new Font("Dialog", Font.BOLD, 11));
        label.setHorizontalAlignment(SwingConstants.CENTER);

        header.add(label, BorderLayout.CENTER);
        header.add(icon, BorderLayout.WEST);
    }


    public Color getBackgroundUnconnected() {
        return backgroundUnconnected;
    }

    public void setBackgroundUnconnected(Color backgroundUnconnected) {
        this.backgroundUnconnected = backgroundUnconnected;
    }

    public Color getBackgroundConnected() {
        return backgroundConnected;
    }

    public void setBackgroundConnected(Color backgroundConnected) {
        this.backgroundConnected = backgroundConnected;
    }

    public Color getBorderConnected() {
        return borderConnected;
    }

    public void setBorderConnected(Color borderConnected) {
        this.borderConnected = borderConnected;
    }

    public Color getBorderSelected() {
        return borderSelected;
    }

    public void setBorderSelected(Color borderSelected) {
        this.borderSelected = borderSelected;
    }

    public Color getBorderUnconnected() {
        return borderUnconnected;
    }

    public void setBorderUnconnected(Color borderUnconnected) {
        this.borderUnconnected = borderUnconnected;
    }

    public Color getPinHover() {
        return pinHover;
    }

    public void setPinHover(Color pinHover) {
        this.pinHover = pinHover;
    }

    /**
     * Package-private so Pin's anchor points can read the header height that offsets every row.
     */
    JPanel getHeader() { return header; }

    private void initComponents() {
        // The "block" is made of two columns - typically inputs and outputs.
        // And then the table at the bottom.

        header = new JPanel(new BorderLayout());
        // The header is recreated on each build, with a gray rule under it, so getHeader returns
        // the newest one after a rebuild.
        header.setBorder(IgnitionSwingUtilities.compoundBorder(new Border[]{new EmptyBorder(2, 8, 0, 8),
                new MatteBorder(0, 0, 1, 0, Color.GRAY)}));
        header.setOpaque(false);
        initHeader(header);

        ParamColumnPanel params = new ParamColumnPanel();
        // Clearing these before the loop makes row indices restart at zero on a rebuild.
        inParams.clear();
        outParams.clear();
        anchorPoints.clear();

        // Outputs are Origin anchors and inputs are Terminus anchors, each kept in getAnchors
        // order; anchors of any other type are not shown.
        Iterator<AnchorDescriptor> outputs = getAnchors().stream().filter(input -> input.getType() == AnchorType.Origin).iterator();
        Iterator<AnchorDescriptor> inputs = getAnchors().stream().filter(input -> input.getType() == AnchorType.Terminus).iterator();

        // Be careful to add a row every time through the loop even if there is just one side or the other.
        int index = 0;
        // Runs once per row, giving as many rows as the longer side. For example, three inputs and
        // one output give the rows (in0, out0), (in1, empty) and (in2, empty).
        while (inputs.hasNext() || outputs.hasNext()) {
            ParamPanel inputPanel;
            if (inputs.hasNext()) {
                InParamPanel inputParam = new InParamPanel(inputs.next());
                inParams.add(inputParam);
                inputPanel = inputParam;
                anchorPoints.add(inputParam.getAnchorPoint());
            } else {
                // A placeholder with a 6x6 spacer and an empty label keeps the row's height and
                // column alignment.
                inputPanel = createEmpty(AnchorType.Terminus);
            }

            ParamPanel outputPanel;
            if (outputs.hasNext()) {
                // The y index counts outputs only. Inputs take their row from the number of inputs
                // added so far.
                OutParamPanel outParam = new OutParamPanel(outputs.next(), index++);
                outParams.add(outParam);
                outputPanel = outParam;
                anchorPoints.add(outParam.getAnchorPoint());
            } else {
                outputPanel = createEmpty(AnchorType.Origin);
            }

            // wrap *unless* this is the last pair of opposites.
            boolean more = inputs.hasNext() || outputs.hasNext();
            params.addRow(inputPanel, outputPanel, more);
        }

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        // With details, the bottom area gets a gray rule above it and a MigLayout panel that
        // subclasses fill through initDetailsPanel.
        if(isDetailsPanelRequired()) {
            bottom.setBorder(IgnitionSwingUtilities.compoundBorder(new Border[]{new EmptyBorder(0, 8, 2, 8),
                    new MatteBorder(1, 0, 0, 0, Color.GRAY)}));
            JPanel details = new JPanel(new MigLayout());
            details.setOpaque(false);
            initDetailsPanel(details);
            bottom.add(details, BorderLayout.CENTER);
        }
        else {
            initEmptyDetailsPanel( bottom );
        }

        // The header and the rows each end a MigLayout row, so the three parts stack vertically,
        // and the rows grow to the full width.
        add(header, "wrap");
        add(params, "growx, wrap");
        add(bottom);

        setOpaque(false);
    }
    
    /**
     * Default footer: an empty label with a 65x10 minimum and no rule above it; subclasses may
     * override it.
     */
    protected void initEmptyDetailsPanel( JPanel bottom ) {
        bottom.setBorder(new EmptyBorder(0, 8, 2, 8 ));
        JLabel filler = new JLabel("");
        filler.setMinimumSize(new Dimension(65, 10));
        bottom.add(filler, BorderLayout.CENTER);
    }

    /**
     * This panel presents an input and output column of parameters that are intended to stretch
     * horizontally and have some alignment across the input/output pairs.
     */
    private class ParamColumnPanel extends JPanel {
        ParamColumnPanel() {
            // With no insets or gaps, each row's height comes only from its 22px label panel, the
            // spacing Pin assumes when placing anchors.
            super(new MigLayout("ins 0, gap 0, fillx"));
            setOpaque(false);
        }

        public void addRow(ParamPanel inputPanel, ParamPanel outputPanel, boolean wrapAfter) {
            String wrap = wrapAfter ? ", wrap" : "";
            //  For mirrored see that the Provider is added 'left' and the Consumer added 'right'
            if(!isMirrored()) {
                // Size groups "in" and "out" give every cell in a column the same width, and
                // horizontal growth is shared evenly between the two columns.
                add(inputPanel, "pushx 1, growx 1, sg in");
                add(outputPanel, "pushx 1, growx 1, sg out" + wrap);
            }
            else {
                add(outputPanel, "pushx 1, growx 1, sg in");
                add(inputPanel, "pushx 1, growx 1, sg out" + wrap);
            }
        }
    }

    protected class InParamPanel extends ParamPanel {
        /**
         * The Terminus anchor shown in this cell; it is set before initUI so that initPin and
         * initLabel can read it.
         */
        AnchorDescriptor input;

        public InParamPanel(AnchorDescriptor input) {
            super(input.getType());
            this.input = input;
            initUI();
        }

        @Override
        protected JComponent initPin() {
            // Called from the constructor before this panel is added, so the count is its row.
            return new Pin(BasicBlockUI.this, input, inParams.size());
        }

        @Override
        protected JLabel initLabel() {
            JLabel label = new JLabel(input.getDisplay());
            // The label aligns toward the pin's side: leading when inputs are on the left,
            // trailing when mirrored.
            label.setHorizontalAlignment(isMirrored() ? SwingConstants.TRAILING : SwingConstants.LEADING);
            return label;
        }
    }

    protected class OutParamPanel extends ParamPanel {
        AnchorDescriptor output;
        /**
         * Row index supplied by initComponents from a running count of outputs.
         */
        int index;

        public OutParamPanel(AnchorDescriptor output, int index) {
            super(output.getType());
            this.output = output;
            this.index = index;
            initUI();
        }

        @Override
        protected JComponent initPin() {
            return new Pin(BasicBlockUI.this, output, index);
        }

        @Override
        protected JLabel initLabel() {
            JLabel label = new JLabel(output.getDisplay());
            // Mirror image of the input alignment: trailing normally, leading when mirrored.
            label.setHorizontalAlignment(isMirrored() ? SwingConstants.LEADING : SwingConstants.TRAILING);
            return label;
        }
    }

    /**
     * initUI must be called explicitly because the ParamPanel constructor builds no children.
     */
    protected ParamPanel createEmpty(AnchorType ioType) {
        ParamPanel pp = new ParamPanel(ioType);
        pp.initUI();
        return pp;
    }

    protected class ParamPanel extends JPanel {
        AnchorType ioType;
        protected JComponent pin;
        protected JLabel label;
        protected JPanel labelPanel;

        /**
         * Only records the side kind. Children are built by initUI, which subclasses call after
         * setting their own fields so that overridden initPin and initLabel see them.
         */
        public ParamPanel(AnchorType orientation) {
            super(new MigLayout("ins 0, gap 0, fill"));
            ioType = orientation;
            setOpaque(false);
        }

        public void initUI() {
            pin = initPin();
            label = initLabel();
            labelPanel = new JPanel(new MigLayout("ins 3, fillx"));
            labelPanel.add(label, "pushx, growx");
            labelPanel.setOpaque(false);

            // The pin goes on the block's outer edge: first for the left-hand kind and last for
            // the right-hand kind, with 2px of label padding on the pin side.
            AnchorType leftSideType = isMirrored() ? AnchorType.Origin : AnchorType.Terminus;
            if(ioType == leftSideType) {
                labelPanel.setBorder(new EmptyBorder(0, 2, 0, 0));
                add(pin);
                addLabelPanel(labelPanel);
            }
            else {
                labelPanel.setBorder(new EmptyBorder(0, 0, 0, 2));
                addLabelPanel(labelPanel);
                add(pin);
            }
        }

        protected void addLabelPanel(JPanel labelPanel) {
            // Label panels are fixed at 22px high, which sets each row's height and the 22px step
            // in Pin's anchor positions; they are at least 45px wide.
            add(labelPanel, "wmin 45px, hmin 22px, hmax 22px, pushx, growx");
        }

        public AnchorPoint getAnchorPoint() {
            // Placeholders hold a rigid spacer rather than a Pin, so they return null.
            if(pin instanceof Pin) {
                AnchorPoint ap = ((Pin)pin).getAnchorPoint();
                return ap;
            }
            return null;
        }

        protected JComponent initPin() {
            // The 6x6 spacer matches PINOUT_SIZE, so empty cells line up with real pins.
            return (JComponent) Box.createRigidArea(new Dimension(6, 6));
        }
        
        protected JLabel initLabel() {
            return new JLabel("");
        }
        
        @Override
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);

            // Re-apply the layout when the size changes.
            doLayout();
        }
    }

}
