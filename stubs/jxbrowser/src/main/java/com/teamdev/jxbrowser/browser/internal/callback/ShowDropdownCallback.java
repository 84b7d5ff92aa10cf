// Stand-in for the engine's callback that shows a page's drop-down list in a view.
package com.teamdev.jxbrowser.browser.internal.callback;

import com.teamdev.jxbrowser.callback.AsyncCallback;
import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.ui.internal.DropdownItem;

import java.util.List;

/**
 * A drop-down list of the page is to be shown.
 */
public interface ShowDropdownCallback extends AsyncCallback<ShowDropdownCallback.Params, ShowDropdownCallback.Action> {

    interface Params {
        List<DropdownItem> items();

        Rect bounds();
    }

    interface Action {
        void select(DropdownItem item);

        void cancel();

        boolean isClosed();
    }
}
