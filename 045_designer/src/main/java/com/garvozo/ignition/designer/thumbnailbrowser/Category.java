/*
 * A category with display text and a group key, comparable to other categories.
 */
package com.garvozo.ignition.designer.thumbnailbrowser;

public interface Category extends Comparable<Category> {
    String getDisplay();
    String getGroup();
}
