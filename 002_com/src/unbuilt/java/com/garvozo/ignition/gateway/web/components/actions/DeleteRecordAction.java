package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmedTaskVetoException;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.Session;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SRecordMeta;
import fenmevik.utils.SException;

/**
 * Delete link whose panel asks for confirmation; the ConfirmationPanel then calls execute, which
 * deletes the record.
 */
public class DeleteRecordAction<R extends PersistentRecord> extends AbstractRecordInstanceAction<R> implements IConfirmedTask {

	private static Logger log = Logger.getLogger(DeleteRecordAction.class);

	public DeleteRecordAction(String id, IConfigPage configPage, ConfigPanel parentPanel, R record) {
		super(id, configPage, parentPanel, record);
	}
	
	@Override
	protected String getCssClass() {
		return "delete";
	}

	@Override
	public IModel getLabel() {
		return new RecordTypeNameModel(getModelObjectAsRecord().getMeta(), "RecordActionTable.DeleteRecordAction.Link");
	}
	
	public void doDelete(R record, Component component) throws Exception {

		GatewayContext context = (GatewayContext) Application.get();
		
		String noun = getRecordTypeNoun(component);
		String name = RecordMeta.getRecordName(record);
		
		// A veto thrown here stops the delete before any session is opened.
		canDelete(record);
		
		// Key is captured before deletion, since the notification after commit needs it once the
		// record is gone.
		final KeyValue key = new KeyValue(record);
		
		// Related records and the record itself are deleted in one session so they commit or roll
		// back together.
		PersistenceSession session = context.getPersistenceInterface().getSession(record.getDataSet());
		
		try {
			doDeleteRelatedRecords(session, record);
			
			record.deleteRecord();
			session.commitAndDetachDataSet();
			
		} catch(Exception ex) {
			// Any failure is logged, rolled back and rethrown with a localized message; rollback
			// failures are only logged so they do not hide the first error.
			String err = BundleUtil.get().getString(getLocale(), "RecordActionTable.DeleteRecordAction.Error", noun, name);
			log.error(err, ex);

			try {
				session.rollback();				
			} catch(SException ex2) {
				log.warn("Error rolling back session.", ex2);
			}
			throw new Exception(err, ex);
		} finally {
			try {
				// Runs whether or not the delete succeeded.
				session.close();				
			} catch(SException ex) {
				log.warn("Error closing session.", ex);
			}
		}
		
		// Reached only after a successful commit: listeners are notified, then onDelete runs, then
		// the user sees the success message.
		context.getPersistenceInterface().notifyRecordDeleted(record.getMeta(), key);
		onDelete(record);
		String err = BundleUtil.get().getString(getLocale(),
				"RecordActionTable.DeleteRecordAction.Success", new Object[]{noun, name});

		Session.get().info(err);
	}

	/**
	 * Called before the record is deleted, within the same session, allowing subclasses to
	 * delete related records.
	 * @param session
	 * @param record
	 */
	protected void doDeleteRelatedRecords(PersistenceSession session, R record) {
		
	}

	/**
	 * Get the singular name to be used for this type of record in user-visible strings. This method may be useful to
	 * override if your records use a generic superclass that presents some problems with how the record name is
	 * derived.
	 * @param component 
	 */
	public String getRecordTypeNoun(Component component) {
		SRecordMeta<?> meta = getModelObjectAsRecord().getMeta();
		// Tables without a RECORD_NOUN_KEY property use the raw table name; with one, the table
		// name is also the fallback if the key has no localization.
		String nounKey = (String) meta.getUserProperty("RECORD_NOUN_KEY");
		if (nounKey != null) {
			return Application.get().getResourceSettings().getLocalizer().getString(nounKey, component, meta.getTableName());
		}

		return meta.getTableName();
	}

	/**
	 * Throw a <code>ConfirmedTaskVetoException</code> if the deletion should be
	 * prevented. This method is called before any deletion occurs, so it should not
	 * remove data itself.
	 * @param record
	 */
	public void canDelete(R record) throws ConfirmedTaskVetoException {
		
	}
	
	/**
	 * Called after we delete the record in question, but before the delete success message is sent to the user.
	 * @param record
	 */
	public void onDelete(R record) {
		
	}

	@Override
	public ConfigPanel createPanel(R record) {
		
		String noun = getRecordTypeNoun(this);
		String name = RecordMeta.getRecordName(record);
		
		String confirmTitle = getString("RecordActionTable.DeleteRecordAction.ConfirmTitle", null, "Delete %s");
		// Both noun and name are passed; a format string that uses only one %s ignores the other.
		confirmTitle = String.format(confirmTitle, noun, name);
		
		String confirmMsg = getString("RecordActionTable.DeleteRecordAction.ConfirmMessage", null, "Are you sure?");
		confirmMsg = String.format(confirmMsg, noun, name);
				
		ConfirmationPanel panel = new ConfirmationPanel(configPage, parentPanel, this, confirmTitle, confirmMsg);
		
		return panel;
	}
	
	@Override
	public Class<? extends Page> execute(Component component) throws Exception {
		R record = getModelObjectAsRecord();
		doDelete(record, component);
		return null;
	}
}
