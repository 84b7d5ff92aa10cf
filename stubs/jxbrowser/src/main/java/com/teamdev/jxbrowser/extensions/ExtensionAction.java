// Stand-in for the engine's toolbar action of an extension in a browser.
package com.teamdev.jxbrowser.extensions;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.extensions.event.ExtensionActionEvent;
import com.teamdev.jxbrowser.ui.Bitmap;

public interface ExtensionAction {

    Extension extension();

    Bitmap icon();

    String tooltip();

    String badge();

    ExtensionActionType type();

    boolean isEnabled();

    void click();

    <E extends ExtensionActionEvent> Subscription on(Class<E> eventClass, Observer<E> observer);
}
