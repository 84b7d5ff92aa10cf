/*
 * Renders a gateway configuration table of sync-id records whose only per-row action resets a
 * record's sync progress. The table base class gets the record metadata, and the page adds nothing
 * at table level. For each row it may add a reset action that opens a confirmation panel, and only
 * on confirmation is the tracker for that record's key set back to zero. Two menu entries and
 * getMenuLocation place the same page under a system category or an edge-sync category, depending
 * on the platform edition.
 */
package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.NotePanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.Serializable;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class SyncManagerPage extends RecordActionTable<SyncIdRecord> {

	/**
	 * Menu entry for standard editions; EDGE_MENU_ENTRY below has the same name, title key, page
	 * and search terms but sits in the edge sync category.
	 */
	public static final IConfigTab MENU_ENTRY =
			DefaultConfigTab.builder()
					.category(ConfigCategory.SYSTEM)
					.name("sync")
					.i18n("Config.Conf.Sync.MenuTitle")
					.page(SyncManagerPage.class)
					.terms("sync", "synchronization")
					.build();

	public static final IConfigTab EDGE_MENU_ENTRY =
			DefaultConfigTab.builder()
					.category(ConfigCategory.EDGE_SYNC_SVC)
					.name("sync")
					.i18n("Config.Conf.Sync.MenuTitle")
					.page(SyncManagerPage.class)
					.terms("sync", "synchronization")
					.build();

	public SyncManagerPage(IConfigPage configPage) {
		super(configPage);
	}

	@Override
	public Pair<String, String> getMenuLocation() {
		// Edge editions return the pair ("enterprise", "sync"); every other edition returns
		// ("system", "sync").
		if (PlatformEdition.isEdge()) {
			return Pair.of("enterprise", "sync");
		} else {
			return Pair.of("system", "sync");
		}
	}

	@Override
	protected Component createFooter(String id) {
		return new NotePanel(id, "Config.Conf.Sync.Tip");
	}

	@Override
	protected RecordMeta<SyncIdRecord> getRecordMeta() {
		return SyncIdRecord.META;
	}

	/**
	 * Left empty so the table offers no actions that are not tied to a single record.
	 */
	@Override
	protected void addRecordActions(RepeatingView view) {}

	@Override
	protected void addRecordInstanceActions(RepeatingView view, SyncIdRecord record) {

		// Don't show the RESET action for records that aren't tracking any progress.
		if (record.getLong(SyncIdRecord.SyncId) > 0) {
			view.add(newResetAction(view.newChildId(), record));
		}
	}

	private WebMarkupContainer newResetAction(String id, SyncIdRecord record) {
		return new AbstractRecordInstanceAction<>(id, configPage, this, record) {
			@Override
			public IModel getLabel() {
				return Model.of(BundleUtil.i18n("words.reset"));
			}

			@Override
			protected String getCssClass() {
				return null;
			}

			@Override
			protected ConfigPanel createPanel(SyncIdRecord r) {

				return new ConfirmationPanel(
						configPage,
						SyncManagerPage.this.getActionParentPanel(),
						(IConfirmedTask & Serializable) owner -> {
							InternalDbSyncIdTracker.getOrCreate(
											IgnitionGateway.get(), r.getKey())
									.setLastSyncId(0);
							return null;
						},
						BundleUtil.i18n("SyncIdRecord.Confirm.Title", record.getString(SyncIdRecord.Key)),
						BundleUtil.i18n("SyncIdRecord.Confirm.Message"));
			}
		};
	}
}
