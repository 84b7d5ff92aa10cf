/*
 * Binds a resource link to one persistent record. The RecordModel goes to the super constructor,
 * so it becomes the default model before initComponents calls createResource. createResource then
 * reads the record back and delegates to the typed overload.
 */
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.models.RecordModel;

import org.apache.wicket.request.resource.IResource;

public abstract class AbstractRecordInstanceResourceLinkAction<R extends PersistentRecord> extends AbstractResourceLinkAction {
	public AbstractRecordInstanceResourceLinkAction(String id, R record) {
		super(id, new RecordModel<R>(record));
	}
	
	@SuppressWarnings("unchecked")
	public R getModelObjectAsRecord() {
		return (R)getDefaultModelObject();
	}
	
	/**
	 * This is called once, during construction, and the returned resource is fixed for the link's
	 * lifetime.
	 */
	@Override
	protected IResource createResource() {
		R recordClone = getModelObjectAsRecord();
		return createResource(recordClone);
	}

	protected abstract IResource createResource(R recordClone);

}
