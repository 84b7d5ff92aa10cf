// Stand-in for com.jidesoft.animation.CustomAnimation (JIDE Components, commercial, no registry serves it): how a popup comes in or goes away.
package com.jidesoft.animation;

import java.awt.Window;
import javax.swing.Timer;

/**
 * An entrance or exit animation of a window: it fades the window in (entrance) or out (exit) in
 * {@code smoothness} steps, {@code speed} milliseconds apart, where the window can be translucent;
 * elsewhere it is shown or hidden at once. The effect and direction name how the original moves
 * the window; the stand-in fades for every effect.
 */
public class CustomAnimation {

    public static final int TYPE_ENTRANCE = 0;
    public static final int TYPE_EXIT = 1;

    private final int type;
    private final int effect;
    private final int smoothness;
    private final int speed;
    private int direction;

    public CustomAnimation(int type, int effect, int smoothness, int speed) {
        this.type = type;
        this.effect = effect;
        this.smoothness = Math.max(1, smoothness);
        this.speed = Math.max(1, speed);
    }

    public int getType() {
        return type;
    }

    public int getEffect() {
        return effect;
    }

    public int getSmoothness() {
        return smoothness;
    }

    public int getSpeed() {
        return speed;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Runs the animation on a shown window, then calls {@code done} (on the event thread).
     */
    public void start(Window window, Runnable done) {
        boolean translucent = window != null && window.isShowing() && window.getGraphicsConfiguration() != null
            && window.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(
                java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT);
        if (!translucent) {
            done.run();
            return;
        }
        int[] step = {0};
        window.setOpacity(type == TYPE_ENTRANCE ? 0f : 1f);
        Timer timer = new Timer(speed, null);
        timer.addActionListener(e -> {
            step[0]++;
            float f = Math.min(1f, step[0] / (float) smoothness);
            try {
                window.setOpacity(type == TYPE_ENTRANCE ? f : 1f - f);
            } catch (RuntimeException ignored) {
                // the window went away meanwhile
            }
            if (f >= 1f) {
                timer.stop();
                done.run();
            }
        });
        timer.start();
    }
}
