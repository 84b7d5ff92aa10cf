/*
 * Shows a configuration table of persistent records whose "Type" string column names an extension
 * point type, and sends create, edit, display and delete through that type. The list model hides
 * rows whose type is not installed or is rejected by includeTypeInModel. The same
 * getExtensionPointManager lookup decides the type column text and whether an edit action exists.
 * Creating a record goes through a type choice panel that builds a main record, plus a linked
 * settings record when the type declares one, and hands them to onExtensionPointChosen;
 * findSubRecord finds that settings record again for editing, custom actions and deletion.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.actions.EditRecordAction;
import com.garvozo.ignition.gateway.web.components.actions.NewRecordAction;
import com.garvozo.ignition.gateway.web.models.RecordListModel;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SQuery;

/**
 * A table with actions for new, delete, and edit, allows for <em>custom</em> {@linkplain PersistentRecord}
 * types that extend the normal provided functionality
 *
 * @param <R> the type of {@linkplain PersistentRecord} that is the table's target for actions
 */
public abstract class ExtensionPointPage<R extends PersistentRecord> extends RecordActionTable<R> {

	public ExtensionPointPage(IConfigPage configPage) {
		super(configPage);
	}

	public ExtensionPointPage(IConfigPage configPage, String id) {
		super(configPage, id);
	}

	public ExtensionPointPage(IConfigPage configPage, final IModel<? extends List<? extends R>> model) {
		super(configPage, model);
	}

	/**
	 * Override this method to return the extension point manager for your module type.
	 * @return the extension point manager to use.
	 */
	protected abstract ExtensionPointManager getExtensionPointManager();

	/**
	 * Looks up the column named "Type" on the record meta; if that name is not a StringField,
	 * every caller below fails with IllegalArgumentException.
	 */
	protected StringField getExtensionPointTypeField() {
		SFieldMeta meta = getRecordMeta().getField("Type");
		if( meta instanceof StringField ) {
			return (StringField) meta;
		} else {
			throw new IllegalArgumentException("Unable to find extension point field.");
		}
	}

	@Override
	protected IModel<List<R>> createRecordModel(RecordMeta<R> meta) {
		// Only include records for which a corresponding extension point type
		// is still installed.
		return new RecordListModel<R>(getRecordMeta()) {
			@Override
			protected boolean filter(R record) {
				String extensionPointType = record.getString(getExtensionPointTypeField());

				ExtensionPointType extensionPoint = getExtensionPointManager().getExtensionPoint(extensionPointType);
				if( extensionPoint == null ) {
					Logger.getLogger(ExtensionPointPage.class).debug("Hiding record for missing extension point: " + extensionPointType);
					return true;
				} else {
					// Inverted because a true result from filter hides the record, so
					// includeTypeInModel returning false drops an installed type's records from
					// the table.
					return !includeTypeInModel(extensionPoint);
				}
			}
		};
	}

	/**
	 * Hook deciding which installed types appear; the default keeps all of them. It also filters
	 * the types offered when creating a record, so a hidden type cannot be created from this
	 * table.
	 */
	protected boolean includeTypeInModel(ExtensionPointType extensionPointType) {
		return true;
	}

	/**
	 * Only the type column is rewritten: an installed type shows its name looked up as a resource
	 * key, falling back to the name itself, while an uninstalled type id such as "foo" shows as
	 * "foo?".
	 */
	@Override
	protected String getFieldValue(R record, FormMeta formMeta) {
		if( formMeta.getField().equals(getExtensionPointTypeField())) {
			String typeName = record.getString(formMeta.getField());

			ExtensionPointType extensionPoint =
					getExtensionPointManager().getExtensionPoint(typeName);

			if( extensionPoint == null ) {
				return typeName  + "?";
			} else {
				return getString(extensionPoint.getName(), null, extensionPoint.getName());
			}
		}

		return super.getFieldValue(record, formMeta);
	}

	@Override
	protected WebMarkupContainer newRecordAction(String id) {

		return new NewRecordAction<R>(id, configPage, getActionParentPanel(), getRecordMeta()) {

			@Override
			public ConfigPanel getPanel() {
				// A null panel is returned when checkCluster() fails, so no choice panel opens.
				if( !checkCluster() ) {
					return null;
				}

				// Only types that pass includeTypeInModel are offered, in their natural sort
				// order.
				List<? extends ExtensionPointType> extensionPoints =
						getExtensionPointManager().getExtensionPoints().stream()
								.filter(ExtensionPointPage.this::includeTypeInModel) // Don't offer hidden edit forms.
								.sorted()
								.collect(Collectors.toList());

				return new ExtensionPointChoicePanel(ExtensionPointPage.this.getMenuLocation(),
						ExtensionPointPage.this.getRecordMeta(), extensionPoints) {
					@Override
					protected void onSubmit(ExtensionPointType extensionPoint) {
						GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
						// The main record is tagged with the chosen type id; a declared settings
						// record is created in the same data set with its foreign key reference
						// pointed at main, and main is always at index 0 of the array.
						R main = context.getPersistenceInterface().createNew(ExtensionPointPage.this.getRecordMeta());
						main.setString(getExtensionPointTypeField(), extensionPoint.getTypeId());

						PersistentRecord sub = null;
						PersistentRecord[] records;

						if (extensionPoint.getSettingsRecordType() != null) {
							sub = context.getPersistenceInterface()
								.createNew(extensionPoint.getSettingsRecordType(), main.getDataSet());
						
							sub.setObject(extensionPoint.getSettingsRecordForeignKey(), main);
							records = new PersistentRecord[]{main, sub};
						} else {
							records = new PersistentRecord[]{main};
						}
						
						onExtensionPointChosen(records, extensionPoint);
					}
				};
			}
		};
	}

	/**
	 * Called when the user selects the extension point type to create.
	 *
	 * @param records the new records for the extension point. If the extension point
	 *                declares a sub-record, this array will have two records.
	 * @param extensionPoint the extension point that is being configured
	 */
	protected void onExtensionPointChosen(PersistentRecord[] records,
	                                      ExtensionPointType extensionPoint) {
		// A type may supply its own panel for the new records; when it returns null, a generic
		// RecordEditForm edits the one or two records under the new-record title.
		ConfigPanel customPanel =
				extensionPoint.newRecordConfigPanel(records, configPage, getActionParentPanel());
		if (customPanel != null) {
			configPage.setConfigPanel(customPanel);
		} else {
			configPage.setConfigPanel(new RecordEditForm(configPage, getActionParentPanel(),
					new RecordTypeNameModel(getRecordMeta(), "RecordActionTable.NewRecordAction.PanelTitle"),
					records));
		}
	}

	@Override
	protected WebMarkupContainer newEditRecordAction(String id, R record) {

		// A null result is skipped by addRecordInstanceActions, so a record of an uninstalled type
		// gets no edit link.
		final String extPtName = record.getString(getExtensionPointTypeField());
		if (getExtensionPointManager().getExtensionPoint(extPtName) == null) {
			// No installed extension point for this type, so no edit action.
			return null;
		}

		return new EditRecordAction<R>(id, configPage, getActionParentPanel(), record) {

			@Override
			protected ConfigPanel createPanel(R main) {

				// createIfMissing is true, so a main record stored without its settings record
				// gets a fresh linked one and the form can edit both.
				PersistentRecord sub = findSubRecord(main, true);
				PersistentRecord[] records;
				if (sub == null) {
					records = new PersistentRecord[]{main};
				} else {
					records = new PersistentRecord[]{main, sub};
				}

				return new RecordEditForm(getConfigPage(), getParentPanel(),
						new RecordTypeNameModel(main.getMeta(), "RecordActionTable.EditRecordAction.PanelTitle"),
						records) {
				};
			}
		};
	}

	/**
	 * Actions are added in a fixed order: edit, then the type's custom actions, then delete; a
	 * null container from either factory is skipped.
	 */
	@Override
	protected void addRecordInstanceActions(RepeatingView view, R main) {

		WebMarkupContainer edit = newEditRecordAction(view.newChildId(), main);
		if (edit != null) {
			view.add(edit);
		}

		addCustomRecordInstanceActions(view, main);

		WebMarkupContainer delete = newDeleteRecordAction(view.newChildId(), main);
		if (delete != null) {
			view.add(delete);
		}
	}

	/**
	 * Passes the existing settings record, or null, to the installed extension point; nothing is
	 * added for an uninstalled type.
	 */
	protected void addCustomRecordInstanceActions(RepeatingView view, R main) {
		ExtensionPointType extensionPoint = getExtensionPointManager().getExtensionPoint(main.getString(getExtensionPointTypeField()));
		if( extensionPoint != null ) {
			extensionPoint.addRecordInstanceActions(view, configPage, getActionParentPanel(), main, findSubRecord(main));
		}
	}

	protected PersistentRecord findSubRecord(R main) {
		return findSubRecord(main, false);
	}

	/**
	 * Returns null when the type is not installed or declares no settings record type. Otherwise
	 * it queries for the settings row whose single foreign key column equals main's matching
	 * primary key value; for example, main ID 7 selects the settings row with foreign key 7. When
	 * no row is found and createIfMissing is set, a new linked row is created.
	 */
	protected PersistentRecord findSubRecord(R main, boolean createIfMissing) {
		ExtensionPointType extensionPoint = getExtensionPointManager().getExtensionPoint(main.getString(getExtensionPointTypeField()));
		if (extensionPoint != null && extensionPoint.getSettingsRecordType() != null) {
			SFieldReference fkRef = extensionPoint.getSettingsRecordForeignKey();
			assert(fkRef.getForeignKeyMetas().size() == 1); // Must have a single foreign key. Multiple are not supported.
			assert(fkRef.getReferencedRecordMeta().equals(main.getMeta())); // Referencing type must be the top-level record type.
			SFieldScalar fk = (SFieldScalar) fkRef.getForeignKeyMetas().iterator().next();

			SQuery query = new SQuery(extensionPoint.getSettingsRecordType())
					.eq(fk, main.getObject(fkRef.getPrimaryKeyForForegnKey(fk)));

			PersistenceSession session;
			boolean closeSession;
			// An attached data set already has a session, which is reused and left open; otherwise
			// a session is opened here and must be committed, detached and closed in the finally
			// block.
			if (main.getDataSet().isAttached()) {
				session = (PersistenceSession) (Object) main.getDataSet().getSession();
				closeSession = false;
			} else {
				session = ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface()
						.getSession(main.getDataSet());
				closeSession = true;
			}
			try {
				PersistentRecord sub = (PersistentRecord) session.queryOnlyRecord(query);
				if (sub == null && createIfMissing) {
					GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
					sub = context.getPersistenceInterface()
							.createNew(extensionPoint.getSettingsRecordType(), main.getDataSet());

					sub.setObject(extensionPoint.getSettingsRecordForeignKey(), main);
				}
				return sub;
			} finally {
				if (closeSession) {
					// A commit failure is reported to the user session instead of being thrown,
					// and close still runs afterwards.
					try {
						session.commitAndDetachDataSet();
					} catch (Exception e) {
						IgnitionSession.get().error(
								String.format("Unexpected error retrieving child record for %s",
										main.getMeta().getRecordTypeName(Locale.getDefault())), e);
					}
					session.close();
				}
			}
		}
		return null;
	}

	@Override
	protected void doDeleteRelatedRecords(PersistenceSession session, R main) {
		// The settings record is fetched before the extension point is notified, so
		// onRecordDestroyed receives it, and it is deleted afterwards. For an uninstalled type the
		// lookup returns null, so only the error message is posted.
		PersistentRecord sub = findSubRecord(main);

		ExtensionPointType extensionPoint = getExtensionPointManager().getExtensionPoint(main.getString(getExtensionPointTypeField()));
		if(extensionPoint != null) {
			extensionPoint.onRecordDestroyed(session, main, sub);
		} else {
			IgnitionSession.get().error("This record could not be deleted because the module that provided " +
					"it is not currently installed.");
		}
		if (sub != null){
			sub.deleteRecord();
		}
	}
}
