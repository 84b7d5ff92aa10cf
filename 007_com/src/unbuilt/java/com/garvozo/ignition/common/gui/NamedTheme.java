/*
 * Enum of syntax-editor themes, each bound to an XML resource path. Each has a localized display
 * name, which toString also returns, and a theme that is loaded on first request and cached.
 */
package com.garvozo.ignition.common.gui;

import com.garvozo.ignition.common.BundleUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.fife.ui.rsyntaxtextarea.Theme;

/**
 * Themes for RSyntaxTextarea.
 */
public enum NamedTheme implements Serializable {
    Default("themes/default.xml"),
    Dark("themes/dark.xml"),
    VisualStudio("themes/vs.xml");

    private final String path;

    private Theme theme;
    NamedTheme(String themePath) {
        this.path = themePath;
    }

    public String getName() {
        return BundleUtil.i18n("enums.NamedTheme."+ this.name());
    }

    public synchronized Theme getTheme() {
        if (theme == null) {
            // The path resolves relative to this class's package; if loading throws IOException,
            // the theme stays null and is retried on the next call.
            InputStream in = this.getClass().getResourceAsStream(path);
            try {
                theme = Theme.load(in);
            } catch (IOException ignored) {
            }
        }
        return theme;
    }

    @Override
    public String toString(){
        return getName();
    }
}
