// Stand-in for the engine's navigation of a browser (implemented by NavigationImpl in 005_com).
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.navigation.callback.NavigationCallback;
import com.teamdev.jxbrowser.navigation.event.NavigationEvent;

import java.time.Duration;
import java.util.Optional;

/**
 * Loading pages in a browser, and its history.
 */
public interface Navigation {

    /**
     * @return how long the waiting loads wait when given no time
     */
    static Duration defaultTimeout() {
        return Duration.ofSeconds(Long.getLong("jxbrowser.navigation.timeout", 45));
    }

    Browser browser();

    void loadUrl(String url);

    void loadUrl(LoadUrlParams params);

    void loadUrlAndWait(String url);

    void loadUrlAndWait(String url, Duration timeout);

    void loadUrlAndWait(LoadUrlParams params);

    void loadUrlAndWait(LoadUrlParams params, Duration timeout);

    void loadHtml(String html);

    boolean isLoading();

    void goBack();

    boolean canGoBack();

    void goForward();

    boolean canGoForward();

    void stop();

    void reload();

    void reloadAndCheckForRepost();

    void reloadIgnoringCache();

    void reloadIgnoringCacheAndCheckForRepost();

    void goToIndex(int index);

    int entryCount();

    int currentEntryIndex();

    NavigationEntry entryAtIndex(int index);

    boolean removeEntryAtIndex(int index);

    <E extends NavigationEvent> Subscription on(Class<E> eventClass, Observer<E> observer);

    <C extends NavigationCallback> C set(Class<C> callbackClass, C callback);

    <C extends NavigationCallback> Optional<C> get(Class<C> callbackClass);

    <C extends NavigationCallback> C remove(Class<C> callbackClass);
}
