package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.client.util.gui.IconButton;

public class IconButtonBinders extends AbstractBinders {

    private IconButtonBinders() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Sets the Button's onPressed callback. This does {@code not} publish anything to the view model
     */
    public static void bind(
        IconButton iconButton,
        Runnable onPressed,
        BinderContext binderContext) {

        var context = getContext(iconButton, binderContext);

        iconButton.setOnPressed(onPressed);

        context.addHandler(component -> {
            iconButton.setOnPressed(null);
            return true;
        });
    }
}
