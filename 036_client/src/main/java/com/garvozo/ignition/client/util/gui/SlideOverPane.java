/*
 * A panel that stacks a slide-over holder on top of a content pane in the same container, laid out
 * by the inner Layout. The holder takes the fraction position of the height or width along the
 * slide direction. Its offset follows Layout's animValue, which two 200 ms animators move between
 * 0 (pushed past the edge) and 1 (fully in). expand and collapse start those animators, and a
 * POPUP_VISIBLE_EVENT property change from the slide-over component calls them too. Dragging the
 * gripper on the holder's inner edge recomputes position from the pointer through setPosition.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.TypeUtilities;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;

/**
 *  What is this?
 *  This is a panel that contains a draggable panel that slides over the content of the overall panel.
 *
 *   ------------------------
 *  |               |         |
 *  |               |         |
 *  |               |         |
 *  |               |         |
 *  |               |         |
 *  |               |         |
 *  |               N         |
 *  |               |~~~~~~~~~|
 *  | Content Panel | Slide   |
 *  |               | Over    |
 *  |               | Panel   |
 *  |               |         |
 *  |               |         |
 *  |               |         |
 *   ------------------------
 *
 */
public class SlideOverPane extends JPanel {

    /**
     * Property name watched on the slide-over component. The new value, passed through
     * TypeUtilities.toBool, decides between expanding and collapsing. The listener checks
     * isExpanded first, so a repeated request does nothing.
     */
    public static String POPUP_VISIBLE_EVENT = "popup-shouldbe-visual";

    protected JComponent contentPane;
    protected JComponent slideOverPane;
    /** Holds the slide pane and the gripper*/
    protected JPanel slideOverPaneHolder;
    protected JComponent gripper;

    /** The current position of the splitter; from 0 to 1.*/
    protected float position = .5f;
    /**
     * Must be TOP, LEFT, BOTTOM or RIGHT from SwingConstants. Any other value makes the
     * constructor throw a RuntimeException.
     */
    protected int slideDirection = SwingConstants.BOTTOM;

    private Animator animIn;
    private Animator animOut;
    /**
     * Flips when an animation starts, not when it ends, so isExpanded reports the target state
     * while the holder is still moving.
     */
    private boolean expanded = false;
    private Layout layout;

    /**
     *
     * @param contentPane The main content that's always going to be displayed.
     * @param slideOverPane The content that slides over.
     * @param slideDirection The direction that the content will "slide over" from.
     */
    public SlideOverPane(JComponent contentPane, JComponent slideOverPane, int slideDirection){
        super(null);
        this.contentPane = contentPane;
        this.slideOverPane = slideOverPane;
        this.slideDirection = slideDirection;

        layout = new Layout();
        setLayout(layout);

        String gripperPosition = "";
        // The gripper sits on the holder's edge that faces the content. For example, a pane
        // sliding in from the bottom gets its gripper on the north edge.
        switch(slideDirection){
            case SwingConstants.TOP:
                gripperPosition = BorderLayout.SOUTH;
                break;
            case SwingConstants.LEFT:
                gripperPosition = BorderLayout.EAST;
                break;
            case SwingConstants.BOTTOM:
                gripperPosition = BorderLayout.NORTH;
                break;
            case SwingConstants.RIGHT:
                gripperPosition = BorderLayout.WEST;
                break;
            default:
                throw new RuntimeException("Unknown slide direction " + slideDirection + "in SlideOverPane");
        }

        slideOverPaneHolder = new JPanel(new BorderLayout());
        // The holder copies the slide-over's opacity, so a transparent slide-over stays
        // see-through.
        slideOverPaneHolder.setOpaque(slideOverPane.isOpaque());
        slideOverPaneHolder.add(slideOverPane, BorderLayout.CENTER);

        gripper = createGripper();
        if(gripper != null){
            slideOverPaneHolder.add(gripper, gripperPosition);
        }

        // The holder is added before the content, so it gets child index 0. Swing paints lower
        // indexes last, which puts the holder on top.
        add(slideOverPaneHolder);
        add(contentPane);

        // PropertySetter drives Layout.setAnimValue through the property name "animValue", so
        // renaming that setter stops the animation. A deceleration of 0.4 slows the last part of
        // each 200 ms run.
        animIn = PropertySetter.createAnimator(200, layout, "animValue", 0f, 1f);
        animIn.setDeceleration(0.4f);
        animOut = PropertySetter.createAnimator(200, layout, "animValue",1f, 0f);
        animOut.setDeceleration(0.4f);

        slideOverPane.addPropertyChangeListener(POPUP_VISIBLE_EVENT,
            new PropertyChangeListener(){
                public void propertyChange(PropertyChangeEvent evt) {
                    if(TypeUtilities.toBool(evt.getNewValue())){
                        if(!isExpanded()){
                            expand();
                        }
                    }
                    else{
                        if(isExpanded()){
                            collapse();
                        }
                    }
                }
            }
        );
    }

    /**
     * An invisible 5-by-5 strip. Only its resize cursor and the drag handling attached in
     * createGripper matter.
     */
    private class Gripper extends JComponent {
        public Gripper(){
            setPreferredSize(new Dimension(5,5));
            setOpaque(false);
        }
    }

    /**
     * Builds the drag handle. Its cursor comes from the slide axis, and its drag handler converts
     * the pointer into a new position.
     */
    protected JComponent createGripper(){

        Gripper gripper = new Gripper();
        switch(slideDirection){
            case SwingConstants.TOP:
            case SwingConstants.BOTTOM:
                gripper.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                break;
            case SwingConstants.LEFT:
            case SwingConstants.RIGHT:
                gripper.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                break;
            default:
                throw new RuntimeException("Unknown slide direction " + slideDirection + "in SlideOverPane.createGripper()");
        }

        CommonMouseAdapter mouse = new CommonMouseAdapter(){
            Rectangle rect;
            @Override
            protected void onDrag(MouseEvent event, Point start, Point end, Rectangle r, int modifiers) {
                // The rectangle is reused between drag events instead of allocating a new one each
                // time.
                rect = SwingUtilities.calculateInnerArea(SlideOverPane.this, rect);
                Point pt = SwingUtilities.convertPoint(gripper, end, SlideOverPane.this);

                float heightf = rect.height;
                float widthf = rect.width;
                float newPos = 0;
                switch(slideDirection){
                    case SwingConstants.TOP:
                        // The position is measured from the edge the pane slides in from. For
                        // BOTTOM with an inner area at y 0 and height 400, a pointer at y 100
                        // gives 1 - 100/400 = 0.75, so the holder covers the lower three quarters.
                        newPos = (pt.y-rect.y)/heightf;
                        break;
                    case SwingConstants.LEFT:
                        newPos = (pt.x-rect.x)/widthf;
                        break;
                    case SwingConstants.BOTTOM:
                        newPos = 1-(pt.y-rect.y)/heightf;
                        break;
                    case SwingConstants.RIGHT:
                        newPos = 1-(pt.x-rect.x)/widthf;
                        break;
                    default:
                        throw new RuntimeException("Unknown slide direction " + slideDirection + "in SlideOverPane.onDrag()");
                }
                setPosition(newPos);
            }
        };

        mouse.install(gripper);
        return gripper;
    }

    public void setPosition(float newPos){
        // The lower bound is the gripper's thickness as a fraction, so the handle can never be
        // dragged out of reach. A 5-pixel gripper in a 400-pixel height gives a minimum of 0.0125.
        Rectangle rect = SwingUtilities.calculateInnerArea(this, null);
        float min = 0;
        float heightf = rect.height;
        float widthf = rect.width;
        switch(slideDirection){
            case SwingConstants.TOP:
            case SwingConstants.BOTTOM:
                min = gripper.getHeight()/heightf;
                break;
            case SwingConstants.LEFT:
            case SwingConstants.RIGHT:
                min = gripper.getWidth()/widthf;
                break;
            default:
                throw new RuntimeException("Unknown slide direction " + slideDirection + "in SlideOverPane.setPosition()");
        }

        // Clamps into [min, 1], so dragging past the far edge stops at full size.
        position = Math.max(min, Math.min(1, newPos));
        // Lays out directly so the new size takes effect at once during the drag, rather than
        // waiting for a queued validation.
        doLayout();
        slideOverPaneHolder.revalidate();
        repaint();
    }

    public float getPosition() {
        return position;
    }

    public void expand(){
        if(!expanded){
            // Restarting animIn replays it from 0, even if the holder was part of the way in.
            if (animIn.isRunning()) {
                animIn.stop();
            }
            animIn.start();
            expanded = true;
            // Listeners see the change as soon as the animation starts.
            firePropertyChange("expanded", false, true);
        }
    }

    public void collapse(){
        if(expanded){
            if(animOut.isRunning()){
                animOut.stop();
            }
            animOut.start();
            expanded = false;
            firePropertyChange("expanded", true, false);
        }
    }

    public boolean isExpanded(){
        return expanded;
    }

    /**
     * A demo frame with In and Out buttons on the content panel that call expand and collapse on a
     * bottom-sliding tabbed pane.
     */
    public static void main(String[] args){
        JFrame f = new JFrame("SlideOverPane");
        f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        JTabbedPane other = new JideTabbedPane();
        other.setOpaque(false);
        other.addTab("Hello", new JLabel("yay"));

        final SlideOverPane slider = new SlideOverPane(panel, other, SwingConstants.BOTTOM);

        Action start = new AbstractAction("In"){
            public void actionPerformed(ActionEvent e){
                slider.expand();
            }
        };
        panel.add(new JButton(start));

        Action out = new AbstractAction("Out"){
            public void actionPerformed(ActionEvent e){
                slider.collapse();
            }
        };
        panel.add(new JButton(out));

        f.setContentPane(slider);
        f.setSize(600, 600);
        f.setVisible(true);
    }

    /**
     * Returns false because the holder and content overlap. This tells Swing to repaint siblings
     * when one child repaints.
     */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    /**
     * Places the content over the whole inner area and the holder according to position and
     * animValue, and sizes the container from the content alone.
     */
    protected class Layout implements LayoutManager {

        Rectangle rect;
        private float animValue = 0; // value that gets animated from 0...1
        
        public void layoutContainer(Container parent) {
            // Worked example for BOTTOM: with an inner area of 0,0,600x400 and position 0.5,
            // slideH is 200. An animValue of 0 puts the holder at y 400, just below view; 1 puts
            // it at y 200, covering the lower half.
            rect = SwingUtilities.calculateInnerArea(SlideOverPane.this, rect);
            contentPane.setBounds(rect.x, rect.y, rect.width, rect.height);

            int slideH = Math.round(position * rect.height);
            int slideW = Math.round(position * rect.width);

            switch(slideDirection){
                case SwingConstants.TOP: {
                    // For TOP, the holder starts at -slideH, fully above the area, and moves down
                    // by position * animValue * height, so at an animValue of 1 it sits at y 0.
                    // Like BOTTOM, it does not add rect.y.
                    int slideY = -slideH + Math.round(position * animValue * rect.height);
                    slideOverPaneHolder.setBounds(rect.x, slideY, rect.width, slideH);
                    break;
                }
                case SwingConstants.LEFT: {
                    int slideX = -slideW + Math.round(position * animValue * rect.width);
                    slideOverPaneHolder.setBounds(slideX, rect.y, slideW, rect.height);
                    break;
                }
                case SwingConstants.BOTTOM: {
                    int slideY = rect.y + rect.height - Math.round(position * animValue * rect.height);
                    slideOverPaneHolder.setBounds(rect.x, slideY, rect.width, slideH);
                    break;
                }
                case SwingConstants.RIGHT: {
                    int slideX = rect.x + rect.width - Math.round(position * animValue * rect.width);
                    slideOverPaneHolder.setBounds(slideX, rect.y, slideW, rect.height);
                    break;
                }
                default:
                    throw new RuntimeException("Unknown slide direction " + slideDirection + "in Layout.layoutContainer()");
            }

        }

        /**
         * When animating between 0...1, this determines where the component should be located, and what size.
         *
         * @param animValue
         */
        public void setAnimValue(float animValue) {
            // Called on every animation frame. revalidate queues a new layout pass that reads the
            // new value, and repaint shows it.
            this.animValue = animValue;
            revalidate();
            repaint();
        }

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        /**
         * The holder never adds to the preferred or minimum size, because it only overlays the
         * content.
         */
        public Dimension preferredLayoutSize(Container parent) {
            return contentPane.getPreferredSize();
        }

        public Dimension minimumLayoutSize(Container parent) {
            return contentPane.getMinimumSize();
        }

    }

}
