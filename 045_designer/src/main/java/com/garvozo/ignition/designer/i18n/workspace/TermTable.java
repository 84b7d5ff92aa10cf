/*
 * Lists translation terms in a CRUD table: one key column plus one value column for each locale
 * the DesignerLocalizationManager reports. Rows come from the manager's keys in alphanumeric
 * order, and adding or deleting a term changes the manager and then reloads the table.
 */
package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.client.util.gui.AbstractCRUDTable;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.jidesoft.comparator.AlphanumComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.apache.commons.lang3.StringUtils;

public class TermTable extends AbstractCRUDTable<String> {

	DesignerLocalizationManager mgr;

	public TermTable(DesignerLocalizationManager mgr) {
		super(false);
		this.mgr = mgr;
		// mgr is assigned before initialize(true), so any override reached from there already has
		// the manager.
		initialize(true);
	}

	protected DesignerLocalizationManager mgr() {
		return mgr;
	}

	public ListSelectionModel getSelectionModel() {
		return table.getSelectionModel();
	}

	@Override
	protected String getNoun() {
		return BundleUtil.i18n("Translation.Words.Term");
	}

	@Override
	protected void onAdd() {
		// A cancelled dialog returns null, which isBlank treats like blank input, so nothing is
		// added.
		String term = JOptionPane.showInputDialog("Enter a new term:", "");
		if (StringUtils.isBlank(term)) {
			return;
		}

		if (mgr().isDefined(term)) {
			ErrorUtil.showWarning("The specified term already exists.", "Invalid term");
		} else {
			mgr().addTerm(term);
			refresh();
		}

		// The term is passed to selectTerm even when it already existed, so the existing row can
		// be selected.
		selectTerm(term);
	}

	protected void selectTerm(String term) {
		// No-op by default; subclasses may select the term in the table.
	}

	@Override
	protected void onEdit(List<String> toEdit) {
		// No-op.
	}

	@Override
	protected void onDelete(List<String> toDelete) {
		// An empty list leaves the manager and table untouched.
		if (toDelete.size() > 0) {
			for (String s : toDelete) {
				mgr().removeKey(s);
			}

			update();
		}
	}

	@Override
	protected Collection<String> items() throws Exception {
		List<String> keys = new ArrayList<String>(mgr().getAvailableKeys());
		if (keys != null) {
			// Alphanumeric order places "term2" before "term10".
			Collections.sort(keys, new AlphanumComparator(false));
		}
		return keys;
	}

	public void refresh() {
		updateModel();
		update();
	}

	@Override
	protected void initColumns(List<Column<?>> columns) {
		columns.add(new KeyColumn());
		for (Locale l : mgr().getAvailableLocales()) {
			columns.add(new ValueColumn(l));
		}
	}

	protected class KeyColumn extends Column<String> {

		public KeyColumn() {
			super(String.class, "TranslationWorkspace.TermTable.Headers.Key");
		}

		@Override
		public String getValue(String item) {
			return item;
		}
	}

	protected class ValueColumn extends Column<String> {

		Locale locale;

		public ValueColumn(Locale l) {
			super(String.class, null);
			locale = l;
		}

		@Override
		public String getHeader() {
			return locale.getDisplayLanguage();
		}

		@Override
		public String getValue(String item) {
			// Values are cut to 15 characters: "Temperature too high" shows as "Temperature ...".
			return StringUtils.abbreviate(mgr().getStrict(locale, item), 15);
		}
	}

	public String getSelectedTerm() {
		List<String> selected = getSelected();
		// Returns null when nothing or more than one row is selected.
		return selected != null && selected.size() == 1 ? selected.get(0) : null;
	}
}
