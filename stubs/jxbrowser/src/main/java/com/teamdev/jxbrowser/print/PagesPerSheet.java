// Stand-in for the engine's pages per sheet choices.
package com.teamdev.jxbrowser.print;

/**
 * How many pages go on one sheet.
 */
public enum PagesPerSheet {
    ONE,
    TWO,
    FOUR,
    SIX,
    NINE,
    SIXTEEN
}
