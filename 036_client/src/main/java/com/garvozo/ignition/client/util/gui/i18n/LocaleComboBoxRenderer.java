/*
 * Renders Locale items in a combo list by display name; with nativeLang the name is written in
 * that locale's own language, otherwise in the default locale's language.
 */
package com.garvozo.ignition.client.util.gui.i18n;

import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JList;

public class LocaleComboBoxRenderer extends ComboListCellRenderer {
	boolean nativeLang = false;

	public LocaleComboBoxRenderer() {
	}

	public LocaleComboBoxRenderer(boolean nativeLang) {
		this.nativeLang = nativeLang;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
	                                              boolean cellHasFocus) {
		if (value instanceof Locale) {
			Locale l = (Locale) value;
			// Example: Locale.GERMAN shows "Deutsch" with nativeLang, and "German" under an
			// English default locale.
			value = nativeLang ? l.getDisplayName(l) : l.getDisplayName();
		}
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}

}
