/*
 * Lists the editor syntax themes, each backed by a classpath XML resource. The theme is loaded on
 * first use and cached, and its display name comes from the i18n bundle.
 */
package com.garvozo.ignition.common.gui;

import com.garvozo.ignition.common.BundleUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.fife.ui.rsyntaxtextarea.Theme;

public enum NamedTheme implements Serializable {

	Default("themes/default.xml"),
	Dark("themes/dark.xml"),
	VisualStudio("themes/vs.xml"),
	Disabled("themes/disabled.xml");

	private Theme theme;  // cached
	private final String path;

	NamedTheme(String path) {
		this.path = path;
	}

	public String getName() {
		return BundleUtil.i18n("enums.NamedTheme." + name());
	}

	/**
	 * Synchronized, so concurrent first calls load the theme once. If loading throws IOException,
	 * the cache stays null and a later call retries.
	 */
	public synchronized Theme getTheme() {
		if (theme == null) {
			InputStream in = getClass().getResourceAsStream(path);
			try {
				theme = Theme.load(in);
			} catch (IOException e) {
			}
		}
		return theme;
	}

	/**
	 * Leaves out Disabled, offering only three themes.
	 */
	public static NamedTheme[] userValues() {
		return new NamedTheme[]{Default, Dark, VisualStudio};
	}

	@Override
	public String toString() {
		return getName();
	}

}
