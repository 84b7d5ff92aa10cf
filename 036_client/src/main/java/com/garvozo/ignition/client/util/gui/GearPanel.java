/*
 * Shows three coloured gears above the letters of two words, and animates them together. A Swing
 * Timer calls actionPerformed, which advances one shared angle. setRotationAngle then gives that
 * angle to each gear, negated for the middle gear, and repaints. Each gear has a RotationListener,
 * so dragging a gear stops the timer, sets the shared angle from the pointer and restarts the
 * timer on release. The panel is its own LayoutManager, so layoutContainer alone decides every
 * child's bounds. Each letter grows and changes colour over its own paint calls after the mouse
 * enters it.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class GearPanel extends JPanel implements LayoutManager, ActionListener {
    Gear gear1;
    Gear gear2;
    Gear gear3;

    Rectangle area = new Rectangle();

    AnimLetter[] inductive;
    AnimLetter[] automation;

    Timer animTimer;

    /**
     * Children are added in this order on purpose: Swing paints children from last to first, so
     * gear1 and gear3 draw over the edges where they overlap gear2, and mouse presses there go to
     * them. The float passed to each gear is a phase offset added to the shared angle.
     */
    public GearPanel() {
        setBackground(Color.white);
        setLayout(this);

        setFont(new Font("SansSerif", Font.PLAIN, 12));

        gear1 = new Gear(Gear.GREEN, 0.45f);
        // gear2 is registered with clockwise false because setRotationAngle turns it by the
        // negated angle.
        new RotationListener(gear1, this, true);
        add(gear1);

        gear3 = new Gear(Gear.RED, 0.24f);
        new RotationListener(gear3, this, true);
        add(gear3);

        gear2 = new Gear(Gear.BLUE, 0.0f);
        new RotationListener(gear2, this, false);
        add(gear2);

        // Letters 0 to 4 get steps 0 to 4 of 4 between GREEN and BLUE, and letters 5 to 8 get
        // steps 1 to 4 of 4 between BLUE and RED.
        inductive = new AnimLetter[9];
        for (int i = 0; i < 9; i++) {
            Color c;
            if (i <= 4)
                c = PaintingUtils.gradient(Gear.GREEN, Gear.BLUE, i, 4);
            else
                c = PaintingUtils.gradient(Gear.BLUE, Gear.RED, (i - 4), 4);

            inductive[i] = new AnimLetter("inductive".charAt(i), c);
            add(inductive[i]);
        }

        automation = new AnimLetter[10];
        for (int i = 0; i < 10; i++) {
            Color c;
            if (i <= 4)
                c = PaintingUtils.gradient(Gear.GREEN, Gear.BLUE, i, 5);
            else
                c = PaintingUtils.gradient(Gear.BLUE, Gear.RED, (i - 4), 5);

            automation[i] = new AnimLetter("AUTOMATION".charAt(i), c);
            add(automation[i]);
        }

        // The timer fires every 75 ms on the event thread and starts at once, so the gears turn as
        // soon as the panel exists.
        animTimer = new Timer(75, this);
        setAnimationRunning(true);
    }

    public void setAnimationRunning(boolean b) {
        if (b)
            animTimer.start();
        else
            animTimer.stop();
    }

    float rotationAngle = 0f;
    static final double ROTATION_INC = 0.04487989505128276;

    /**
     * Each tick adds ROTATION_INC to the angle and wraps it at 2π; the result is cast to float
     * because that is how the angle is stored.
     */
    public void actionPerformed(ActionEvent e) {
        setRotationAngle((float) ((rotationAngle + ROTATION_INC) % (2 * Math.PI)));
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    /**
     * gear1 and gear3 take the angle as it is, and gear2 takes its negation, so neighbouring gears
     * turn in opposite directions. repaint redraws the letters too, which advances any letter
     * animation one frame.
     */
    public void setRotationAngle(float rot) {
        rotationAngle = rot;
        gear1.setRotation(rotationAngle);
        gear3.setRotation(rotationAngle);
        gear2.setRotation(-rotationAngle);
        repaint();
    }

    ////////////
    // LAYOUT //
    ////////////

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return new Dimension(200, 200);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    /**
     * The drawing area keeps a height-to-width ratio of at most 0.68. If the panel is too wide,
     * the area is narrowed and centred. For example, an inner area of 300×200 gives newWidth
     * (int)(200/0.68)=294 and x shifted by 3. Then g1w=99, g2w=114, g2x=89 and g3x=195. The outer
     * gears sit 15 pixels lower, so all three bottoms line up at y+114. The nine letters of the
     * first word are then 294/9=32 wide and 57 tall.
     */
    public void layoutContainer(Container parent) {
        area = SwingUtilities.calculateInnerArea(this, null);

        final double W_TO_H = 0.68;

        if (area.height < W_TO_H * area.width) {
            int newWidth = (int) (area.height / W_TO_H);
            area.x = area.x + (area.width - newWidth) / 2;
            area.width = newWidth;
        }

        // positioned from 0,0
        int g1w = (int) (area.width * 0.34);
        int g2w = (int) (area.width * 0.39);

        int g2x = (int) (area.width * 0.305);
        // The right gear is placed flush with the right edge of the area, so its left edge is the
        // width minus its own size.
        int g3x = area.width - g1w;

        gear1.setBounds(area.x, area.y + g2w - g1w, g1w, g1w);
        gear2.setBounds(area.x + g2x, area.y, g2w, g2w);
        gear3.setBounds(area.x + g3x, area.y + g2w - g1w, g1w, g1w);

        final double INDC_HTOW = 0.5,
                AUTO_HTOW = 0.3;

        int letterWidth = area.width / 9;
        int letterHeight = (int) (g2w * INDC_HTOW);
        for (int i = 0; i < inductive.length; i++) {
            inductive[i].setBounds(area.x + i * letterWidth,
                    area.y + g2w,
                    letterWidth, letterHeight);
        }

        // In the 294-wide example, gap=9 and letterWidth=(294-99)/10=19. x starts 4 pixels in, and
        // each letter is preceded by one gap, so the row ends at 4+10×28=284. The row sits
        // 0.39×g2w below the bottom of the gears, inside the band given to the first word.
        int gap = area.width / 30;
        letterWidth = (area.width - 11 * gap) / 10;
        letterHeight = (int) (g2w * AUTO_HTOW);
        int x = area.x + (gap) / 2;
        for (int i = 0; i < automation.length; i++) {
            x = x + gap;
            automation[i].setBounds(x,
                    (int) (area.y + g2w + g2w * (0.39)),
                    letterWidth, letterHeight);
            x = x + letterWidth;
        }
    }

    /**
     * Each letter draws one character, scaled to fill its width. After the mouse enters it, the
     * letter swells and shifts colour for ANIM_FRAMES paints.
     */
    static class AnimLetter extends JComponent implements MouseListener, ActionListener {
        static final int ANIM_FRAMES = 20;

        static GlyphVector measureGlyph;

        GlyphVector vector;

        char ch;

        Rectangle area = new Rectangle();

        Rectangle glyphBounds;

        Color animColor = Color.red;

        double zoom,
                animZoom;

        boolean animating = false;
        int animFrame = 0;

        public AnimLetter(char letter, Color animColor) {
            this.ch = letter;
            this.animColor = animColor;

            setFont(new Font("SansSerif", Font.PLAIN, 18));

            addMouseListener(this);
        }

        int lastZoomCalcWidth = -1;

        /**
         * The animation advances one frame per paint call, not per timer tick, so its speed
         * follows how often the letter is repainted; normally that is the panel's 75 ms repaints.
         */
        public void paintComponent(Graphics graphics) {
            if (animating) {
                animFrame++;
                // The zoom follows half a sine wave: frame 1 gives 1.0, frame 11 peaks at 1.35,
                // and frame 20 gives about 1.055, after which the animation stops.
                animZoom = 1 + 0.35 * Math.sin(((((double) animFrame - 1) / ANIM_FRAMES) * Math.PI));
                if (animFrame >= ANIM_FRAMES) {
                    animFrame = 0;
                    animating = false;
                }
            }

            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            area = SwingUtilities.calculateInnerArea(this, area);

            // measureGlyph is static, so the width of a 'w' is measured once and shared by every
            // letter, which makes all letters use the same scale for a given width.
            if (measureGlyph == null) {
                measureGlyph = getFont().createGlyphVector(g.getFontRenderContext(), new char[]{'w'});
            }
            if (vector == null) {
                vector = getFont().createGlyphVector(g.getFontRenderContext(), new char[]{ch});
            }

            AffineTransform origTx = g.getTransform();
            g.translate(area.x + area.width / 2, area.y + area.height / 2);

            // The scale is recomputed only when the width changes, and any running animation is
            // cancelled then. zoom makes a 'w' span the whole width. For example, a 32-pixel area
            // and a 'w' 13 pixels wide give a zoom of about 2.46. glyphBounds is measured after
            // the transform is applied, so it reflects the scaled size.
            if (lastZoomCalcWidth != area.width) {
                animating = false;

                Rectangle2D r = measureGlyph.getGlyphPixelBounds(0, null, 0, 0);
                zoom = (area.getWidth() / r.getWidth());

                if (vector.getGlyphTransform(0) == null ||
                        vector.getGlyphTransform(0).getScaleY() != zoom) {
                    vector.setGlyphTransform(0, new AffineTransform(zoom, 0, 0, zoom, 0, 0));
                }

                lastZoomCalcWidth = area.width;

                glyphBounds = vector.getGlyphPixelBounds(0, null, 0, 0);
            }

            if (animating) {
                // Frames 0 to 10 move the colour from the foreground to animColor, and frames 11
                // to 20 move it back.
                if (animFrame <= 10)
                    g.setPaint(PaintingUtils.gradient(getForeground(), animColor, animFrame, 10));
                else
                    g.setPaint(PaintingUtils.gradient(animColor, getForeground(), animFrame - 10, 10));

                g.scale(animZoom, animZoom);
            } else {
                g.setPaint(getForeground());
            }

            // The graphics origin is already at the centre of the letter. Shifting left by half
            // the glyph width centres the letter horizontally, and a baseline a quarter of the
            // height below centre roughly centres it vertically, also under the animation scale.
            g.fill(vector.getOutline(-glyphBounds.width / 2,
                    area.height / 4));

            g.setTransform(origTx);
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        /**
         * Entering restarts the animation from frame 0, even if one is already running.
         */
        public void mouseEntered(MouseEvent e) {
            animating = true;
            animZoom = 0;
            animFrame = 0;
        }

        public void mouseExited(MouseEvent e) {
        }

        public void actionPerformed(ActionEvent e) {
        }
    }

    /**
     * Each gear is drawn as a twelve-tooth outline with a hub hole and a thin cross. It is sized
     * to the shorter side of its bounds and rotated by its offset plus the rotation set on it.
     */
    static class Gear extends JComponent {
        static final double PI = Math.PI,
                TWOPI = Math.PI * 2,
                HALFPI = PI / 2;

        static final int TEETH = 12;

        static final Color GREEN = new Color(50, 148, 66),
                BLUE = new Color(99, 155, 205),
                RED = new Color(208, 49, 49);

        Color fillColor;
        Color outlineColor = Color.black;

        float rotation = 0;
        float offset = 0;

        public Gear(Color fillColor, float offset) {
            this.fillColor = fillColor;
            this.offset = offset;
        }

        /**
         * The gear shape is rebuilt only when the radius changes, so repaints that only change the
         * rotation reuse the cached Area.
         */
        Shape gearShape = null;
        float lastR = -1;

        public void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics;

            Rectangle area = SwingUtilities.calculateInnerArea(this, null);

            float r;
            if (area.width > area.height)
                r = (float) area.height / 2;
            else
                r = (float) area.width / 2;

            if (gearShape == null || lastR != r) {
                gearShape = getGearShape(r);
                lastR = r;
            }

            AffineTransform origTx = g.getTransform();
            // The gear is centred at (r, r), the centre of the top-left square of its bounds,
            // because rotate turns about the current origin. The original transform is restored at
            // the end, so later painting is not rotated.
            g.translate(r, r);
            g.rotate((offset + rotation) % TWOPI);

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g.setColor(fillColor);
            g.fill(gearShape);
            g.setColor(outlineColor);
            // The outline width grows with the radius, so for example r=50 gives a 1.25-pixel
            // stroke.
            g.setStroke(new BasicStroke(r / 40f));
            g.draw(gearShape);

            g.setTransform(origTx);
        }

        public void setRotation(float rot) {
            rotation = rot;
        }


        /**
         * Each tooth occupies one 30° sector. The edge runs at the inner radius until one third of
         * the sector, rises to r by the half-way point, stays at r until five sixths, and drops
         * back to the inner radius at the sector's end. For r=50, the inner radius is 41, the hole
         * radius is 30 and each cross bar is 1 pixel thick.
         */
        Shape getGearShape(float r) {
            GeneralPath teeth = new GeneralPath();

            float toothRads = 0.5235988f; // 2π / TEETH
            float stop1 = (toothRads * (1f / 3f));
            float stop2 = (0.5f * toothRads);
            float stop3 = (toothRads * (5f / 6f));

            float innerR = 0.82f * r;

            teeth.moveTo(innerR, 0);

            for (int t = 0; t < TEETH; t++) {
                float theta = toothRads * t + stop1;
                float x = (float) (innerR * Math.cos(theta));
                float y = (float) (innerR * Math.sin(theta));
                teeth.lineTo(x, y);

                theta = toothRads * t + stop2;
                x = (float) (r * Math.cos(theta));
                y = (float) (r * Math.sin(theta));
                teeth.lineTo(x, y);

                theta = toothRads * t + stop3;
                x = (float) (r * Math.cos(theta));
                y = (float) (r * Math.sin(theta));
                teeth.lineTo(x, y);

                theta = toothRads * t + toothRads;
                x = (float) (innerR * Math.cos(theta));
                y = (float) (innerR * Math.sin(theta));
                teeth.lineTo(x, y);
            }
            Area area = new Area(teeth);

            float holeR = 0.6f * r;
            // The hole is cut out of the toothed outline first. The two bars are added afterwards,
            // so they span the hole as a cross through its centre.
            area.subtract(new Area(
                    new Arc2D.Float(
                            -holeR, -holeR,
                            2 * holeR, 2 * holeR,
                            0, 360, Arc2D.CHORD)));

            float lineSize = r / 100;

            area.add(new Area(
                    new Rectangle2D.Float(
                            -holeR,
                            -lineSize,
                            2 * holeR, 2 * lineSize)));

            area.add(new Area(
                    new Rectangle2D.Float(
                            -lineSize,
                            -holeR,
                            2 * lineSize, 2 * holeR)));

            return area;
        }
    }

    /**
     * Just keeps track of the initial click position and angle, and if the mouse
     * is dragged, performs the calculations necessary to position the gears
     * accordingly, allowing the user to "spin" them.
     */
    static class RotationListener implements MouseListener, MouseMotionListener {
        static final double HALFPI = Math.PI / 2;
        static final double TWOPI = 2 * Math.PI;

        GearPanel gearPanel;

        double initialClickAngle;
        double initialPanelAngle;

        boolean clockwise;

        public RotationListener(JComponent comp, GearPanel panel, boolean clockwise) {
            this.gearPanel = panel;

            comp.addMouseListener(this);
            comp.addMouseMotionListener(this);

            this.clockwise = clockwise;
        }

        /**
         * The result is an angle from 0 to 2π, measured clockwise from straight up around the
         * centre of the largest square in the component. After the y flip and the swap, x points
         * up and y points right. For example, a point right of centre becomes x=0 and y>0, which
         * gives π/2 in quadrant 0. A point below centre becomes x<0 and y=0, so atan gives 0, plus
         * π/2 in quadrant 1, plus π/2, giving π. A point left of centre gives −π/2+π/2+3π/2, which
         * is 3π/2.
         */
        protected double calculateAngle(MouseEvent e) {
            // calculate a squared space to work in
            int squareSide = Math.min(((JComponent) e.getSource()).getWidth(),
                    ((JComponent) e.getSource()).getHeight());

            // translate origin from top left corner to center
            int x = e.getX() - squareSide / 2;
            // translate y from downward growing to upward growing (like traditional x/y)
            int y = -e.getY() + squareSide / 2;

            int temp = y;
            y = x;
            x = temp;

            // this will calculate -π/2 -> π/2
            double simpleAngle;
            // prevent NaN from x = 0 for atan(y/x)
            if (x == 0) {
                // if y = 0, then x,y = 0,0
                if (y == 0) {
                    // guess since we dont know where the center really is
                    simpleAngle = 0d;
                    // if y is greater than 0, that must be +π/2
                } else if (y > 0) {
                    simpleAngle = HALFPI;
                    // we must be below x, so -π/2
                } else {
                    simpleAngle = -HALFPI;
                }
                // now we can safely calculate tan!
            } else {
                simpleAngle = Math.atan((double) y / (double) x);
            }

            // now we have to correct the simple angle for the quadrants
            int quadrant;
            if (x >= 0) {
                quadrant = (y >= 0) ? 0 : 3;
            } else {
                quadrant = (y >= 0) ? 1 : 2;
            }

            // there will be a discontinuity around +-π/2 angles, so pre-adjust
            // quadrants 1 and 3 to be -π and 0 again, respectively
            if (quadrant == 1 || quadrant == 3) {
                simpleAngle += HALFPI;
            }

            // add an offset for the starting position
            simpleAngle += quadrant * HALFPI;

            // now we have a range of 0 -> 2π
            return simpleAngle;
        }

        public void mouseClicked(MouseEvent e) {
        }

        /**
         * Stopping the timer keeps automatic ticks from overwriting the angle during the drag. The
         * starting pointer angle and panel angle are the fixed reference points for each drag
         * event.
         */
        public void mousePressed(MouseEvent e) {
            gearPanel.setAnimationRunning(false);    // temporarily bring things to a halt

            initialClickAngle = calculateAngle(e);
            initialPanelAngle = gearPanel.getRotationAngle();
        }

        public void mouseReleased(MouseEvent e) {
            gearPanel.setAnimationRunning(true);    // restart the automatic rotation
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        /**
         * The pointer's turn since the press is applied to the angle saved at the press, not added
         * step by step, so small errors do not build up. Java's % keeps the sign, so the results
         * can lie between −2π and 2π. For gear2, subtracting cancels the negation in
         * setRotationAngle, so the dragged gear always follows the pointer, as do gear1 and gear3.
         */
        public void mouseDragged(MouseEvent e) {
            double newAngle = calculateAngle(e);

            double difference = (newAngle - initialClickAngle) % TWOPI;

            float result;
            if (clockwise) {
                result = (float) ((initialPanelAngle + difference) % TWOPI);
            } else {
                result = (float) ((initialPanelAngle - difference) % TWOPI);
            }

            gearPanel.setRotationAngle(result);
        }

        public void mouseMoved(MouseEvent e) {
        }
    }

}
