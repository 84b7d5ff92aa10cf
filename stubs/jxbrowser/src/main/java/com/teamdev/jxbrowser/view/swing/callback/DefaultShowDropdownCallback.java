// Stand-in for the engine's default ShowDropdownCallback of a Swing BrowserView: shows the
// drop-down list as a Swing pop-up menu.
package com.teamdev.jxbrowser.view.swing.callback;

import com.teamdev.jxbrowser.browser.internal.callback.ShowDropdownCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import com.teamdev.jxbrowser.view.swing.internal.menu.Dropdown;

public final class DefaultShowDropdownCallback implements ShowDropdownCallback {

    private final BrowserView view;

    public DefaultShowDropdownCallback(BrowserView view) {
        this.view = view;
    }

    @Override
    public void on(Params params, Action action) {
        new Dropdown(view, params.items(), action).show(params.bounds());
    }
}
