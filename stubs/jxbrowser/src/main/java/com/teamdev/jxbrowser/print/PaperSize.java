// Stand-in for the engine's paper size.
package com.teamdev.jxbrowser.print;

/**
 * A paper size: its name and its width and height in micrometres.
 *
 * @param name          e.g. "ISO A4"
 * @param widthMicrons  the width
 * @param heightMicrons the height
 */
public record PaperSize(String name, int widthMicrons, int heightMicrons) {

    public static PaperSize of(String name, int widthMicrons, int heightMicrons) {
        return new PaperSize(name, widthMicrons, heightMicrons);
    }
}
