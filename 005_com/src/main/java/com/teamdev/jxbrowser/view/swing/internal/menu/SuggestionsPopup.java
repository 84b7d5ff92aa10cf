/*
 * Shows form-field suggestions in a heavyweight Swing popup under the browser view and reports the
 * chosen suggestion or a cancellation through the callback action. A static map keyed by browser
 * id holds the popup that is currently visible for each browser. The listener adds an entry when
 * the popup becomes visible and removes it when the popup hides. A new popup first hides any open
 * one for the same browser. All Swing work is posted to the event thread, so the construction task
 * runs before any show, update or hide posted after it.
 */
package com.teamdev.jxbrowser.view.swing.internal.menu;

import com.teamdev.jxbrowser.browser.callback.internal.ShowSuggestionsCallback;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.internal.rpc.BrowserId;
import com.teamdev.jxbrowser.internal.rpc.Suggestion;
import com.teamdev.jxbrowser.suggestions.SuggestionsPopupType;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A popup displaying suggestions for a form field.
 *
 * <p>Only one popup per browser is kept open at a time.
 */
public final class SuggestionsPopup {
    /**
     * The map is shared by all instances, with at most one entry per browser. It is concurrent so
     * that fromBrowser can read it off the event thread while the listener changes it on that
     * thread.
     */
    private static final Map<BrowserId, SuggestionsPopup> OPEN_POPUPS = new ConcurrentHashMap<>();

    private final ShowSuggestionsCallback.Params params;
    private final ShowSuggestionsCallback.Action action;
    private final BrowserView parent;

    /**
     * This is null until the constructor's posted task runs, and only that task sets it.
     */
    private JPopupMenu suggestionsPopup;

    static Optional<SuggestionsPopup> fromBrowser(BrowserId id) {
        return Optional.ofNullable(OPEN_POPUPS.get(id));
    }

    public SuggestionsPopup(BrowserView parent, ShowSuggestionsCallback.Params params,
            ShowSuggestionsCallback.Action action) {
        this.parent = parent;
        this.params = params;
        this.action = action;
        SwingUtilities.invokeLater(() -> {
            BrowserId browserId = ((BrowserImpl) parent.getBrowser()).id();
            // Hiding the previous popup cancels its pending action, so only the newest request can
            // accept a suggestion.
            fromBrowser(browserId).ifPresent(SuggestionsPopup::hide);
            suggestionsPopup = new JPopupMenu();
            suggestionsPopup.addPopupMenuListener(new SuggestionsPopupListener(this, action, browserId));
        });
    }

    private void addSuggestions(List<Suggestion> suggestions) {
        for (int i = 0; i < suggestions.size(); i++) {
            Suggestion suggestion = suggestions.get(i);
            JMenuItem suggestionItem = createSuggestionItem(params, suggestion);
            suggestionItem.addActionListener(actionEvent -> {
                if (!action.isClosed()) {
                    action.accept(suggestion);
                }
            });
            // Items are inserted by position. After removeAll the indexes start at 0 again, so the
            // order follows the list.
            suggestionsPopup.add(suggestionItem, i);
        }
    }

    private JMenuItem createSuggestionItem(ShowSuggestionsCallback.Params params, Suggestion suggestion) {
        JMenuItem suggestionItem = new JMenuItem();
        String text;
        // For some popup types a second part follows the value after two spaces. For PASSWORDS,
        // for example, the text is the value, two spaces, then the hidden password. Any other type
        // shows the value alone.
        if (params.popupType() == SuggestionsPopupType.PASSWORDS) {
            text = String.format("%s  %s", suggestion.getValue(), suggestion.getHiddenPassword());
        } else if (params.popupType() == SuggestionsPopupType.ADDRESSES) {
            text = String.format("%s  %s", suggestion.getValue(), suggestion.getAddressOrFullname());
        } else if (params.popupType() == SuggestionsPopupType.CREDIT_CARDS) {
            text = String.format("%s  %s", suggestion.getValue(), suggestion.getCreditCardInfo());
        } else {
            text = suggestion.getValue();
        }
        suggestionItem.setBackground(Color.WHITE);
        suggestionItem.setText(text);
        return suggestionItem;
    }

    public void show() {
        SwingUtilities.invokeLater(() -> {
            suggestionsPopup.setLightWeightPopupEnabled(false);
            suggestionsPopup.setOpaque(true);
            suggestionsPopup.setFocusable(false);
            suggestionsPopup.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            Point location = params.location();
            java.awt.Point point = new java.awt.Point(location.x(), location.y());
            addSuggestions(params.suggestions());
            suggestionsPopup.show(parent, point.x, point.y);
        });
    }

    void updateSuggestions(List<Suggestion> updatedSuggestions) {
        SwingUtilities.invokeLater(() -> {
            // Only the count is compared. If 3 items are shown and 3 different suggestions arrive,
            // the current items stay as they are.
            if (suggestionsPopup.getComponents().length == updatedSuggestions.size()) {
                return;
            }
            if (suggestionsPopup.isVisible()) {
                // Hiding first fires the listener, which removes the map entry. The
                // setVisible(true) below puts the entry back.
                suggestionsPopup.setVisible(false);
            }
            suggestionsPopup.removeAll();
            addSuggestions(updatedSuggestions);
            suggestionsPopup.setVisible(true);
        });
    }

    void hide() {
        SwingUtilities.invokeLater(() -> {
            if (suggestionsPopup.isVisible()) {
                suggestionsPopup.setVisible(false);
            }
            // Hiding does not by itself cancel the action, so it is cancelled here. The check
            // skips actions that were already accepted or cancelled.
            if (!action.isClosed()) {
                action.cancel();
            }
        });
    }

    private static final class SuggestionsPopupListener implements PopupMenuListener {

        private final ShowSuggestionsCallback.Action action;
        private final BrowserId browserId;
        private final SuggestionsPopup popup;

        private SuggestionsPopupListener(SuggestionsPopup popup, ShowSuggestionsCallback.Action action,
                BrowserId browserId) {
            this.popup = popup;
            this.action = action;
            this.browserId = browserId;
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // The entry is keyed by the browser id captured at construction, so fromBrowser finds
            // this popup only while it is visible.
            OPEN_POPUPS.put(browserId, popup);
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            OPEN_POPUPS.remove(browserId);
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            // This runs when the user dismisses the popup. The map entry is cleared separately, in
            // popupMenuWillBecomeInvisible.
            if (!action.isClosed()) {
                action.cancel();
            }
        }
    }
}
