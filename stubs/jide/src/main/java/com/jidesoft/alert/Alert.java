// Stand-in for com.jidesoft.alert.Alert (JIDE Components, commercial, no registry serves it): a popup notice that comes and goes with an animation.
package com.jidesoft.alert;

import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.popup.JidePopup;

import java.awt.Window;

/**
 * A {@link JidePopup} notice in a window of its own, shown with its show animation and hidden with
 * its hide animation.
 */
public class Alert extends JidePopup {

    private CustomAnimation showAnimation;
    private CustomAnimation hideAnimation;
    private boolean alwaysOnTop = true;
    private boolean hiding;

    public Alert() {
        setPopupType(HEAVY_WEIGHT_POPUP);
    }

    public CustomAnimation getShowAnimation() {
        return showAnimation;
    }

    public void setShowAnimation(CustomAnimation showAnimation) {
        this.showAnimation = showAnimation;
    }

    public CustomAnimation getHideAnimation() {
        return hideAnimation;
    }

    public void setHideAnimation(CustomAnimation hideAnimation) {
        this.hideAnimation = hideAnimation;
    }

    public boolean isAlwaysOnTop() {
        return alwaysOnTop;
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        this.alwaysOnTop = alwaysOnTop;
        if (_window != null) {
            _window.setAlwaysOnTop(alwaysOnTop);
        }
    }

    @Override
    protected void showPopupImmediately() {
        super.showPopupImmediately();
        if (_window != null) {
            _window.setAlwaysOnTop(alwaysOnTop);
            if (showAnimation != null) {
                showAnimation.start(_window, () -> { });
            }
        }
    }

    @Override
    public void hidePopup(boolean cancelled) {
        Window window = _window;
        if (hideAnimation != null && window != null && window.isShowing() && !hiding) {
            hiding = true;
            hideAnimation.start(window, () -> {
                hiding = false;
                super.hidePopup(cancelled);
            });
        } else if (!hiding) {
            super.hidePopup(cancelled);
        }
    }
}
