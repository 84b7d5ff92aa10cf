/*
 * A label whose text is treated as a key and resolved through BundleUtil's lenient lookup,
 * optionally prefixed with an html tag so Swing renders it as HTML.
 */
package com.garvozo.ignition.client.util.gui.i18n;

import com.garvozo.ignition.common.BundleUtil;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LocalizedLabel extends JLabel {
	private boolean isHtml;

	public LocalizedLabel() {
	}

	public LocalizedLabel(Icon image, int horizontalAlignment) {
		super(image, horizontalAlignment);
	}

	public LocalizedLabel(Icon image) {
		super(image);
	}

	public LocalizedLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
	}

	public LocalizedLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
	}

	public LocalizedLabel(String text) {
		super(text);
	}

	public LocalizedLabel(String text, boolean isHtml) {
		super(text);
		this.isHtml = isHtml;
		// super(text) already called the overridden setText while isHtml was still false, so the
		// text is set again to add the prefix.
		setText(text);
	}

	public void setText(String key) {
		super.setText((isHtml ? "<html>" : "") + BundleUtil.get().getStringLenient(key));
	}

	public void setText(String key, Object... formatArgs) {
		super.setText((isHtml ? "<html>" : "") + BundleUtil.get().getStringLenient(key, formatArgs));
	}
}
