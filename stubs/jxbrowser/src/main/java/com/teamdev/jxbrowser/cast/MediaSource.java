// Stand-in for the engine's source of cast content: the browser's content, the screen, or a
// presentation request of a web page.
package com.teamdev.jxbrowser.cast;

public interface MediaSource {

    static MediaSource browser() {
        return Source.BROWSER;
    }

    static MediaSource screen() {
        return Source.SCREEN;
    }

    /**
     * The two sources that are not presentation requests.
     */
    enum Source implements MediaSource {
        BROWSER,
        SCREEN
    }
}
