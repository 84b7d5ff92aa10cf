/*
 * Edits one term's translations side by side: a read-only box shows the source term, and below it
 * a scrollable stack holds one editor per locale, each tied to a MutableTranslationPackage.
 * Editors are added through addTranslationPanel and kept in the translations list, which mirrors
 * what tranPanel contains. setTerm pushes the term into the source box and into every editor, and
 * each editor reloads its stored text from its package. While the user types, each editor's
 * WarningPanel re-validates the text. save writes back only editors whose text differs from what
 * was loaded, and only when the term is not blank.
 */
package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.translation.MutableTranslationPackage;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.jidesoft.popup.JidePopup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class SideBySideTranslationPanel extends JPanel {
	JTextArea source;
	JPanel tranPanel;
	List<TranslationTextArea> translations = new ArrayList<TranslationTextArea>();
	Set<Locale> lastLocales = new HashSet<Locale>();

	public SideBySideTranslationPanel() {
		// The source area is read-only, unfocusable and takes the panel background, so it reads as
		// a label that can still wrap and scroll.
		super(new MigLayout("ins 3, wrap 1"));
		source = new JTextArea(4, 30);
		source.setOpaque(true);
		source.setFocusable(false);
		source.setEditable(false);

		source.setBorder(null);
		source.setBackground(getBackground());
		source.setLineWrap(true);
		source.setWrapStyleWord(true);

		JLabel sourceTitle = new LocalizedLabel("Translation.Titles.OriginalTerm");
		sourceTitle.setForeground(Color.DARK_GRAY);

		add(sourceTitle, "ax left,wrap");

		JScrollPane sp = new JScrollPane(source);
		sp.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));

		// The size group named a is shared only by this scroll pane in the shown code.
		add(sp, "growx, pushx, sg a, wrap");

		tranPanel = new JPanel(new MigLayout("ins 0, fill, wrap 1"));

		JScrollPane tpSp = new JScrollPane(tranPanel);
		tpSp.setBorder(null);
		add(tpSp, "grow, push");
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		if (source != null) {
			source.setBackground(bg);
		}
		if (tranPanel != null) {
			tranPanel.setBackground(bg);
		}
		if (translations != null) {
			for (TranslationTextArea tta : translations) {
				tta.setBackground(bg);
			}
		}
	}

	/**
	 * Removes the editors from the container and empties the list together, so the two stay in
	 * step.
	 */
	public void removeAllTranslationPanels() {
		for (TranslationTextArea t : translations) {
			tranPanel.remove(t);
		}
		translations.clear();
	}

	/**
	 * Empty hooks that subclasses may override.
	 */
	protected void onMoveNext() {
	}

	protected void onMovePrevious() {
	}

	/**
	 * Each editor reloads its stored text for the new term and resets its baseline, so isChanged
	 * is false until the user edits again.
	 */
	public void setTerm(String term) {
		source.setText(term);
		for (TranslationTextArea t : translations) {
			t.setTerm(term);
		}
	}

	/**
	 * With a blank source term nothing is written, even if editors report changes.
	 */
	public void save() {
		if (hasTerm()) {
			for (TranslationTextArea t : translations) {
				t.save();
			}
		}
	}

	public void addTranslationPanel(MutableTranslationPackage pkg, Locale locale) {
		// The base-locale title is used only when the locale is the same object as the package's
		// base locale, since the comparison is by identity.
		String title = BundleUtil.get().getStringLenient(
				locale == pkg.getBaseLocale() ? "Translation.BaseLocale.Display" : "Translation.Titles.LanguageTranslation",
				locale.getDisplayName());

		addTranslationPanel(pkg, locale, title);
	}

	public void addTranslationPanel(MutableTranslationPackage pkg, Locale locale, String title) {
		TranslationTextArea newTextArea = new TranslationTextArea(pkg, title, locale);
		// New editors take the panel's current background, and later setBackground calls reach
		// them through the list.
		newTextArea.setBackground(getBackground());
		translations.add(newTextArea);
		tranPanel.add(newTextArea, "grow, push");
	}

	/**
	 * Returns true as soon as any one editor reports a change.
	 */
	public boolean isChanged() {
		for (TranslationTextArea t : translations) {
			if (t.isChanged()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasTerm() {
		return !StringUtils.isBlank(source.getText());
	}

	public String getTerm() {
		return source.getText();
	}

	/**
	 * A warning label under one editor. With several warnings it becomes a link-styled summary
	 * whose left click toggles a popup listing them.
	 */
	protected class WarningPanel extends JLabel implements Runnable {

		HierarchialTranslationTable.TranslationValidator validator;
		JidePopup popup;
		JList warningList;
		boolean isLink = false;
		Color defaultForeground;
		TranslationTextArea textArea;

		public WarningPanel(TranslationTextArea textArea, HierarchialTranslationTable.TranslationValidator validator) {
			setIcon(IconUtil.getIcon("warning"));
			setHorizontalTextPosition(SwingConstants.TRAILING);
			setVisible(false);
			this.validator = validator;
			this.textArea = textArea;
			warningList = new JList();

			popup = new JidePopup();
			popup.getContentPane().setLayout(new BorderLayout());
			popup.getContentPane().add(new JScrollPane(warningList));
			popup.setOwner(this);
			popup.setResizable(true);
			popup.setMovable(true);

			defaultForeground = getForeground();

			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON1) {
						if (popup.isPopupVisible()) {
							popup.hidePopup();
						} else {
							popup.setOwner(WarningPanel.this);
							popup.setResizable(false);
							popup.setMovable(false);
							popup.showPopup();
						}
					}
				}
			});
		}

		/**
		 * Does nothing without a validator; otherwise it hands this Runnable to
		 * EDTUtil.coalescingInvokeLater rather than validating on every key.
		 */
		public void queueRefresh() {
			if (validator != null) {
				EDTUtil.coalescingInvokeLater(this, 500);
			}
		}

		/**
		 * Runs validation at once; like run, it needs a non-null validator.
		 */
		public void refresh() {
			run();
		}

		@Override
		public void run() {
			List<String> warnings = new ArrayList<String>();
			validator.validate(getTerm(), textArea.getText(), warnings);

			setWarnings(warnings);
		}

		/**
		 * Zero warnings hides the label. One warning shows its text in plain style. Three warnings
		 * show "3 warnings" in link style and load all three into the popup list.
		 */
		protected void setWarnings(List<String> warnings) {
			if (warnings.size() == 0) {
				setVisible(false);
			} else {
				if (warnings.size() == 1) {
					setText(warnings.get(0));
					setTextStyle();
				} else {
					setText(String.format("%d warnings", warnings.size()));
					setLinkStyle();
					warningList.setListData(warnings.toArray(new String[0]));
				}
				setVisible(true);
			}
		}

		protected void setLinkStyle() {
			setForeground(Color.BLUE);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			isLink = true;
		}

		protected void setTextStyle() {
			setForeground(defaultForeground);
			setCursor(Cursor.getDefaultCursor());
			isLink = false;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality is by identity only.
			return this == obj;
		}
	}

	/**
	 * One locale's editor: title, wrapping text area and warning label. orig holds the text loaded
	 * for currentTerm and is the baseline for isChanged and save.
	 */
	protected class TranslationTextArea extends JPanel {

		Locale locale;
		JTextArea trans;
		WarningPanel warning;
		String orig;
		MutableTranslationPackage pkg;
		String currentTerm;

		public TranslationTextArea(MutableTranslationPackage pkg, String title, Locale locale) {
			this.pkg = pkg;
			this.locale = locale;
			setLayout(new MigLayout("ins 0, fill"));
			JLabel transTitle = new JLabel(title);
			trans = new JTextArea(4, 30);
			trans.setWrapStyleWord(true);
			trans.setLineWrap(true);

			// Let the text area inherit its traversal keys from this panel, so Tab moves focus
			trans.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
			trans.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
			trans.addKeyListener(new KeyListener() {

				@Override
				public void keyTyped(KeyEvent e) {
				}

				@Override
				public void keyReleased(KeyEvent e) {
				}

				@Override
				public void keyPressed(KeyEvent e) {
					// Consumed key events do not trigger validation.
					if (!e.isConsumed()) {
						warning.queueRefresh();
					}
				}

			});

			transTitle.setForeground(Color.DARK_GRAY);

			warning = new WarningPanel(this, new HierarchialTranslationTable.BasicTranslationValidator());

			add(transTitle, "ax left, wrap");
			add(new JScrollPane(trans), "grow, push, wrap");
			// Hidemode 3 makes the hidden warning take up no layout space.
			add(warning, "pushx, growx, wrap, hidemode 3");

			// The panel uses plain Tab and Shift+Tab for traversal, so the text area, which
			// inherits these keys, cannot insert tab characters.
			Set<KeyStroke> strokes = new HashSet<KeyStroke>(Arrays.asList(new KeyStroke[] { KeyStroke.getKeyStroke("pressed TAB") }));
			setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, strokes);

			strokes = new HashSet<KeyStroke>(Arrays.asList(new KeyStroke[] { KeyStroke.getKeyStroke("shift pressed TAB") }));
			setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, strokes);
		}

		public boolean isChanged() {
			String newText = trans.getText();
			// A blank original counts as changed only when the new text is non-blank: orig "" and
			// new "  " is unchanged. Otherwise any difference counts: orig "Hola" and new "Hola "
			// is changed.
			return StringUtils.isBlank(orig) ? !StringUtils.isBlank(newText) : !TypeUtilities.equals(newText, orig);
		}

		protected String getBaseText(String term) {
			// With no package the loaded text is empty.
			return pkg == null ? "" : pkg.getStrict(locale, term);
		}

		public void setTerm(String term) {
			currentTerm = term;
			orig = getBaseText(term);
			trans.setText(orig);
		}

		public String getText() {
			return trans.getText();
		}

		@Override
		public Locale getLocale() {
			return locale;
		}

		public void save() {
			if (isChanged()) {
				String value = getText();
				if (StringUtils.isBlank(value)) {
					// Clearing the text to blank deletes the translation instead of storing an
					// empty one.
					pkg.removeTranslation(currentTerm, locale);
				} else {
					pkg.addTranslation(currentTerm, locale, getText());
				}
			}
		}

	}
}
