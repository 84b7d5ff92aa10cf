package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.models.CompoundRecordModel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Session;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.StringResourceModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.utils.SException;

/**
 * A config panel that presents the user with a form to edit one or more records,
 * grouped into standard and advanced categories.
 */
public class RecordEditForm extends ConfigPanel {
	
	// Visible categories that don't have an associated category group go here.
	private static Category OTHER_CATEGORY = new Category("RecordEditForm.Category.Other", Integer.MAX_VALUE, false); //$NON-NLS-1$

	static Logger log = Logger.getLogger(RecordEditForm.class);
	
	protected IConfigPage configPage;
	protected ConfigPanel destinationPanel;
	protected IModel<String> titleModel;
	
	protected boolean showAdvanced = false;
	
	protected List<Component> ajaxComponents = new ArrayList<Component>();
	
	public RecordEditForm(IConfigPage configPage, ConfigPanel destinationPanel, IModel<String> titleModel, SRecordInstance... records) {
		this(configPage, destinationPanel, titleModel, new CompoundRecordModel(records));
	}
	
	public RecordEditForm(IConfigPage configPage, ConfigPanel destinationPanel, IModel<String> titleModel, IModel<? extends List<? extends SRecordInstance>> records) {
		setDefaultModel(records);
		this.configPage   = configPage;
		this.destinationPanel = destinationPanel;
		this.titleModel   = titleModel;
		init();
	}

	@Override
	public String[] getMenuPath() {
		return destinationPanel.getMenuPath();
	}

	@Override
	public IModel<String> getTitleModel() {
		return titleModel;
	}
	
	private void init() {
		List<SRecordInstance> recs = getModelObjectAsRecordList();
		if (recs.size() == 0)
			throw new WicketRuntimeException("No record(s) to edit."); //$NON-NLS-1$
		initComponents(recs);
	}
	
	/**
	 * Builds the components of this form for the given records. Called during construction.
	 * @param records the records being edited.
	 */
	@SuppressWarnings("unchecked")
	protected void initComponents(List<SRecordInstance> records) {
		// Computed before anything is built, so mixing new and existing rows fails here with an
		// exception rather than yielding a half-built form.
		RecordEditMode mode = getMode(records);
		Form form = new Form("form") { //$NON-NLS-1$
			@Override
			protected void onSubmit() {
				RecordEditForm.this.onSubmit();
			}

			@Override
			protected void onError() {
				RecordEditForm.this.onError();
			}
		};
		
		// Each record must have a distinct meta, so later the i-th meta in this list pairs with
		// the i-th record; a duplicate type would break that pairing and the field-to-record
		// lookup, so it is rejected.
		List<SRecordMeta<?>> recordTypes = new ArrayList<SRecordMeta<?>>(records.size());
		for (SRecordInstance rec : records) {
			SRecordMeta<?> recMeta = rec.getMeta();
			if (recordTypes.contains(recMeta)) {
				throw new WicketRuntimeException("Cannot edit multiple records of the same type at once."); //$NON-NLS-1$
			}
			recordTypes.add(recMeta);
		}
		
		// A TreeMap keeps the category tables in Category sort order; OTHER_CATEGORY uses
		// Integer.MAX_VALUE, which is meant to put it after the other categories.
		Map<Category, List<FormMeta>> categories = new TreeMap<Category, List<FormMeta>>();
		// Maps each visible field back to the record that owns it, so each editor is bound to the
		// right record when several record types share one form.
		Map<SFieldMeta, SRecordInstance> recordLookup = new HashMap<SFieldMeta, SRecordInstance>();
		
		for (int i = 0; i < recordTypes.size(); i++) {
			SRecordMeta<? extends SRecordInstance> meta = recordTypes.get(i);
			SRecordInstance record = records.get(i);
			List<SFieldMeta> fields = meta.getFieldMetas();
			for (SFieldMeta field : fields) {
				FormMeta formMeta = (FormMeta)field.getUserProperty(PersistentRecord.FORM_META_KEY);
				// Fields without FormMeta or marked invisible are left out of both maps, so they
				// get no editor and no category.
				if (formMeta != null && formMeta.isVisible()) {
					recordLookup.put(field, record);
					Category category = formMeta.getCategory();
					if (category == null)
						category = OTHER_CATEGORY;
					List<FormMeta> formMetas = categories.get(category);
					if (formMetas == null) {
						formMetas = new ArrayList<FormMeta>();
						categories.put(category, formMetas);
					}
					formMetas.add(formMeta);
				}
			}
		}
		
		RepeatingView tableRepeater = new RepeatingView("category-table"); //$NON-NLS-1$
		
		addStandardCategories(tableRepeater, mode, categories, recordLookup);
		form.add(tableRepeater);
		
		// The checkbox writes straight to the showAdvanced field by property name, so renaming the
		// field or its getter and setter breaks this binding.
		AjaxCheckBox cb = new AjaxCheckBox("adv", new PropertyModel(this, "showAdvanced")) { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			protected void onUpdate(AjaxRequestTarget target) {			
				// Repaints the checkbox and every advanced table, whose isVisible reads
				// showAdvanced; any component whose visibility depends on that flag must be in
				// ajaxComponents.
				for (Component c : ajaxComponents) {
					target.add(c);
				}
			}			
		};
		cb.setOutputMarkupId(true);
		ajaxComponents.add(cb);
		// Hidden when no category is advanced, since toggling would then have nothing to show.
		cb.setVisible(showAdvancedCheckbox(categories.keySet()));

		form.add(cb);
		
		tableRepeater = new RepeatingView("category-table-adv"); //$NON-NLS-1$
		
		addAdvancedCategories(tableRepeater, mode, categories, recordLookup);
		form.add(tableRepeater);
		
		Button submit = new Button("submit-button", //$NON-NLS-1$
				new StringResourceModel("RecordEditForm.SubmitButton.${mode}", this, new Model<RecordEditForm>(this))); //$NON-NLS-1$
		
		form.add(submit);
		
		form.add(createCustomEditPanel("custom-edit-panel")); //$NON-NLS-1$
		
		add(form);
		add(createFooterComponent("footer"));	 //$NON-NLS-1$
	}

	/**
	 * Create a panel to go on the form's "last" row. By default it is invisible.
	 * @param id the Component id to use.
	 */
	protected Component createCustomEditPanel(String id) {
		return new InvisibleContainer(id);		
	}
	
	protected void addStandardCategories(RepeatingView tableRepeater, RecordEditMode mode, Map<Category, List<FormMeta>> categories, Map<SFieldMeta, SRecordInstance> recordLookup) {
		for (Map.Entry<Category, List<FormMeta>> category : categories.entrySet()) {
			if (category.getKey().isAdvanced())
				continue; // Skip it, we'll add it to the advanced category table later.
			
			WebMarkupContainer tbl = createCategoryTable(tableRepeater.newChildId(), category.getKey(), 
					category.getValue(), mode, recordLookup, false);                           		
			tableRepeater.add(tbl);
		}
	}
	
	protected void addAdvancedCategories(RepeatingView tableRepeater, RecordEditMode mode, Map<Category, List<FormMeta>> categories, Map<SFieldMeta, SRecordInstance> recordLookup) {
		for (Map.Entry<Category, List<FormMeta>> category : categories.entrySet()) {
			if (!category.getKey().isAdvanced())
				continue; // We only add advanced tables in here.			
			
			WebMarkupContainer tbl = createCategoryTable(tableRepeater.newChildId(), category.getKey(), 
					category.getValue(), mode, recordLookup, true);						
			
			ajaxComponents.add(tbl);
			tableRepeater.add(tbl);				
		}
	}

	private WebMarkupContainer createCategoryTable(String id, Category category, List<FormMeta> fields, RecordEditMode mode, Map<SFieldMeta, SRecordInstance> recordLookup, boolean advanced) {
		// Sorts the caller's list in place, so the map entry passed in is reordered as well.
		Collections.sort(fields);
		
		WebMarkupContainer tbl;
		if (advanced) {
			tbl = new WebMarkupContainer(id) {
				@Override
				public boolean isVisible() {
					return RecordEditForm.this.isShowAdvanced();
				}
			};
			tbl.setOutputMarkupId(true);
			// A placeholder tag keeps a hidden table in the page so a later Ajax update can show
			// it again; without it the table could not reappear until a full reload.
			tbl.setOutputMarkupPlaceholderTag(true);
		} else {
			tbl = new WebMarkupContainer(id);
		}

		// force the display of category, even if it is untranslated.
		tbl.add(new Label("category-header", new LenientResourceModel(category.getDisplay()))); //$NON-NLS-1$

		RepeatingView rowRepeater = new RepeatingView("field"); //$NON-NLS-1$
		
		for (FormMeta formMeta : fields) {
			addField(rowRepeater, formMeta, mode, recordLookup);
		}

		tbl.add(rowRepeater);
		return tbl;
	}
	
	protected void addField(RepeatingView rowRepeater, FormMeta formMeta, RecordEditMode mode, Map<SFieldMeta, SRecordInstance> recordLookup) {
		rowRepeater.add(newEditorComponent(rowRepeater.newChildId(), formMeta, mode,
				recordLookup.get(formMeta.getField())));
	}
	
	protected boolean showAdvancedCheckbox(Set<Category> categories) {
		boolean showAdvancedCheckbox = false;
		for (Category category : categories) {
			if (category.isAdvanced()) {
				showAdvancedCheckbox = true;
				break;
			}
		}
		return showAdvancedCheckbox;
	}
	
	/**
	 * @param id the Component id.
	 * @param formMeta the FormMeta for the given field.
	 * @param mode the edit mode of the form.
	 * @param record the record that contains the field.
	 * @return a new editor component for the given field.
	 */
	protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode, SRecordInstance record) {
		return formMeta.newEditorComponent(id, mode, record);
	}

	/**
	 * Returns null for an empty list; init rejects an empty list before this is first called.
	 */
	protected RecordEditMode getMode(List<SRecordInstance> recs) {
		RecordEditMode mode = null;
		for (SRecordInstance rec : recs) {
			RecordEditMode recMode = rec.isNewRow() ? RecordEditMode.ADD : RecordEditMode.EDIT;
			if (mode == null) {
				mode = recMode;
			} else if (mode != recMode) {
				throw new WicketRuntimeException("Cannot mix new and existing rows for editing."); //$NON-NLS-1$
			}
		}
		return mode;
	}

	public String getRecordTypeNoun() {
		// Uses only the first record's meta, so with several records the noun describes just the
		// first type.
		SRecordMeta<?> meta = getModelObjectAsRecordList().get(0).getMeta();
		String nounKey = (String)meta.getUserProperty("RECORD_NOUN_KEY"); //$NON-NLS-1$
		if (nounKey != null) {
			return getString(nounKey, null, meta.getTableName());
		} else {
			return meta.getTableName();
		}
	}
	
	protected List<SRecordInstance> getModelObjectAsRecordList() {
		Object obj = getDefaultModelObject();
		List<SRecordInstance> records;
		// Accepts a single record or a list; for a list the model's own list is returned rather
		// than a copy.
		if (obj instanceof SRecordInstance) {
			records = new ArrayList<SRecordInstance>(1);
			records.add((SRecordInstance)obj);
		} else if (obj instanceof List) {
			records = (List<SRecordInstance>)obj;
		} else {
			throw new WicketRuntimeException("Unknown type of object for RecordEditTable model: " + obj); //$NON-NLS-1$
		}
		
		return records;
	}
	
	public RecordEditMode getMode() {
		return getMode(getModelObjectAsRecordList());
	}
	
	/**
	 * Called when the form is submitted. By default this calls {@link #onSubmit(RecordEditMode, List)}
	 * and sets the config panel to the destination panel passed into the constructor, if there is one.
	 */
	protected void onSubmit() {
		List<SRecordInstance> records = getModelObjectAsRecordList();
		RecordEditMode mode = getMode(records);
		onSubmit(mode, records);
		if (destinationPanel != null) {
			configPage.setConfigPanel(destinationPanel);
		}
	}

	/**
	 * Called before the session is committed via {@link PersistenceSession#commitAndDetachDataSet()}.
	 * If this method throws, the session is rolled back.
	 * <p>
	 * For non datamodel changes, use {@link #onAfterCommit(List)}.
	 * @throws Exception if there's a problem.
	 */
	@SuppressWarnings("unused")
	protected void onBeforeCommit(PersistenceSession session, List<SRecordInstance> records) throws Exception {	
		// no-op
	}
	
	/**
	 * Called after the {@link #onBeforeCommit(PersistenceSession, List)} method and the records have finished being committed.
	 * <p>
	 * Implementations should use this to push out non-datamodel changes.
	 */
	@SuppressWarnings("unused")
	protected void onAfterCommit(List<SRecordInstance> records) {
		// no-op
	}

	/**
	 * Called when the form is submitted.
	 * @param mode the edit mode of the form.
	 * @param records the records that are being edited.
	 */
	protected void onSubmit(RecordEditMode mode, List<SRecordInstance> records) {
		GatewayContext context = (GatewayContext) Application.get();
    	// Only the redundancy master may save; on other nodes the edit is refused before any
    	// commit or listener runs.
    	if (!context.getRedundancyManager().isMaster()) {
    		SRSession.get().error(BundleUtil.__(getLocale(), "NonMasterEdit")); //$NON-NLS-1$
    		return;
    	}
    	
    	String noun = getRecordTypeNoun();
    	String name = RecordMeta.getRecordNameIfExists(records.get(0));
    	
    	if (name != null) {
    		name = "\"" + name + "\""; //$NON-NLS-1$ //$NON-NLS-2$
    	} else {
    		name = ""; //$NON-NLS-1$
    	}

		// first, push out our changes. If this fails, log the error to the system and quit.
		try {
			commitRecords(context, mode, records);
		} catch (Exception ex) {	    		
    		String message = createErrorMessage(context, noun, name);
    		
    		log.error(message, ex);
    		SRSession.get().error(message, ex);
    		
    		return;
		}

		// Next, call listener methods. Errors from here should be reported.
		try {
			// Listener failures are shown without the generic save message because the records are
			// already committed; the success message is then skipped.
			notifyListeners(context, mode, records);
		} catch (Exception ex) {
			SRSession.get().error(ex);
			return;
		}

		// show the success message.		
		Session.get().info(BundleUtil.get().getString(getLocale(), 
				mode == RecordEditMode.EDIT ? "RecordEditForm.SaveSuccess" : "RecordEditForm.CreateSuccess", //$NON-NLS-1$ //$NON-NLS-2$
						noun, name));
	}
	
	protected void notifyListeners(GatewayContext context, RecordEditMode editMode, List<SRecordInstance> records) throws Exception {
    	for (SRecordInstance record : records) {
    		if (editMode == RecordEditMode.EDIT) {
    			// Each record is cast to PersistentRecord, so every edited record must be one.
    			context.getPersistenceInterface().notifyRecordUpdated((PersistentRecord)record);
    		} else {
    			context.getPersistenceInterface().notifyRecordAdded((PersistentRecord)record);
    		}
    		
    		// call hook for subclasses.
    		onRecordEdited(record);
    	}
	}
	
	protected void commitRecords(GatewayContext context, RecordEditMode editMode, List<SRecordInstance> records) throws Exception {
		// One session, taken from the first record's data set, commits all records; they are
		// assumed to share that data set.
		PersistenceSession session = context.getPersistenceInterface().getSession(records.get(0).getDataSet());
		// Set only after commitAndDetachDataSet returns, so an exception from onBeforeCommit or
		// the commit triggers rollback, while one from onAfterCommit does not.
		boolean committed = false;
		try {
			onBeforeCommit(session, records);
			session.commitAndDetachDataSet();
			committed = true;
			onAfterCommit(records);
		} finally {
			if (!committed) {
				// something went wrong. Roll back, and then close.
				try {
					// Rollback and close errors are only logged so they do not hide the original
					// exception, which still propagates from the finally block.
					session.rollback();
				} catch (SException rollbackEx) {
					log.warn("Error rolling back session.", rollbackEx); //$NON-NLS-1$
				}				
			}
			
			try {
				// Closed on every path, whether or not the commit succeeded.
				session.close();
			} catch (SException ex) {
				log.warn("Error closing session.", ex); //$NON-NLS-1$
			}
		}
	}


	/**
	 * This method is called for each edited record after the session has been committed,
	 * once the persistence listeners have been notified of the change.
	 * @param record the edited record to process.
	 * @throws Exception if there was a problem handling the record
	 */
	@SuppressWarnings("unused")
	protected void onRecordEdited(SRecordInstance record) throws Exception {
		// no-op
	}
	
	/**
	 * Creates a string error message to display when an exception occurs updating a record. By
	 * default this generates a standard message from resources.
	 * @param context the gateway context.
	 * @param noun the record type noun, translated.
	 * @param name the record name, or the empty string if it has no name.
	 * @return the error message to show the user.
	 */
	@SuppressWarnings("unused")
	protected String createErrorMessage(GatewayContext context, String noun, String name) {
		return BundleUtil.get().getString(getLocale(), "RecordEditForm.SaveError", //$NON-NLS-1$
						noun, name);
    
	}
	
	/**
	 * Called when the form reports an error on submit. Does nothing by default; subclasses
	 * may override to give specific feedback.
	 */
	protected void onError( ) {
		// no-op
	}
	
	/**
	 * @return a {@link WebMarkupContainer} to appear at the bottom of the inner form. By default, the returned value of 
	 * this method is invisible.
	 * @param id the component id.
	 */	
	@SuppressWarnings("unused")
	protected WebMarkupContainer createFooterComponent(String id) {
		return new InvisibleContainer(id);
	}
	
	public boolean isShowAdvanced() {
		return showAdvanced;
	}

	public void setShowAdvanced(boolean showAdvanced) {
		this.showAdvanced = showAdvanced;
	}
}
