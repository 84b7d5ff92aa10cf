// Stand-in for the engine's range of pages to print.
package com.teamdev.jxbrowser.print;

/**
 * Pages from one number to another, both included (numbered from 0).
 *
 * @param from the first page
 * @param to   the last page
 */
public record PageRange(int from, int to) {

    public PageRange {
        if (from < 0 || to < from) {
            throw new IllegalArgumentException("Invalid page range: " + from + "-" + to);
        }
    }

    public static PageRange of(int from, int to) {
        return new PageRange(from, to);
    }
}
