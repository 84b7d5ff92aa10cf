package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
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

import org.apache.wicket.Component;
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

public class RecordEditForm extends AbstractRecordEditPanel {

	/**
	 * Sorts after every real category because of its Integer.MAX_VALUE order, and is not advanced,
	 * so fields with no category show last in the standard section.
	 */
	private static Category OTHER_CATEGORY = new Category("RecordEditForm.Category.Other", Integer.MAX_VALUE, false);

	protected boolean showAdvanced = false;

	/**
	 * Advanced tables and the checkbox are re-rendered together when the checkbox changes, so each
	 * must output a markup id.
	 */
	protected List<Component> ajaxComponents = new ArrayList<Component>();	//List of all components that have ajax animations


	/**
	 * Create a new record form page with the provided records.
	 *
	 * @param configPage       the configPage that this will be displayed on
	 * @param destinationPanel the panel that will be returned to when Cancel is pressed
	 * @param title            the title of this panel
	 * @param dbRecords        the records that will be displayed and edited
	 */
	public RecordEditForm(IConfigPage configPage, ConfigPanel destinationPanel, IModel<String> title, SRecordInstance... dbRecords) {
		this(configPage, destinationPanel, title, new CompoundRecordModel(dbRecords));
	}


	/**
	 * Create a new record form page with the provided records. This version takes a IModel of a List<SRecordInstance>
	 * instead of an SRecordInstance
	 *
	 * @param configPage       the configPage that this will be displayed on
	 * @param destinationPanel the panel that will be returned to when Cancel is pressed
	 * @param title            the title of this panel
	 * @param dbRecords        the records that will be displayed and edited
	 */
	public RecordEditForm(IConfigPage configPage, ConfigPanel destinationPanel, IModel<String> title,
						  IModel<? extends List<? extends SRecordInstance>> dbRecords) {
		super(configPage, destinationPanel, title, dbRecords);
		init();
	}



	protected void init() {
		List<SRecordInstance> recs = getModelObjectAsRecordList();

		// A form with no records would have no fields, so it fails fast here.
		if (recs.size() == 0) {
			throw new WicketRuntimeException("No record(s) to edit.");
		}

		initComponents(recs);
	}

	/**
	 * initComponents creates and adds the main form form and all subcomponents. It organizes and orders
	 * the fields and categories, creates the top level form and the submit button, and adds those to the
	 * RecordEditForm. The FormMetas are then sorted and placed into a RepeatingView. Each category is then
	 * added to the view. RecordEditForm.newEditorComponent is called for each field to get its editor component.
	 *
	 * @param records the records that this RecordEditForm edit
	 */
	protected void initComponents(List<SRecordInstance> records) {
		RecordEditMode mode = getMode(records);

		Form form = new CsrfPreventingForm("form") {
			@Override
			protected void onSubmitInternal() {
				RecordEditForm.this.onSubmit();
			}

			@Override
			protected void onError() {
				RecordEditForm.this.onError();
			}
		};

		List<SRecordMeta<?>> recordTypes = new ArrayList<SRecordMeta<?>>(records.size());

		// Each record type may appear only once; fields are later mapped back to their record by
		// field meta, and two records of one type would share those keys.
		for (SRecordInstance rec : records) {
			SRecordMeta<?> recMeta = rec.getMeta();
			if (recordTypes.contains(recMeta)) {
				throw new WicketRuntimeException("Cannot edit multiple records of the same type at once.");
			}
			recordTypes.add(recMeta);
		}

		// A TreeMap orders categories by their natural order, which sets the order of the tables
		// on the page.
		Map<Category, List<FormMeta>> categories = new TreeMap<Category, List<FormMeta>>();
		Map<SFieldMeta, SRecordInstance> recordLookup = new HashMap<SFieldMeta, SRecordInstance>();

		// recordTypes was filled in the same order as records, so index i gives the matching
		// record for each meta.
		for (int i = 0; i < recordTypes.size(); i++) {
			SRecordMeta<? extends SRecordInstance> meta = recordTypes.get(i);
			SRecordInstance record = records.get(i);

			List<SFieldMeta> fields = meta.getFieldMetas();
			for (SFieldMeta field : fields) {
				FormMeta formMeta = (FormMeta) field.getUserProperty(PersistentRecord.FORM_META_KEY);
				// Fields with no FormMeta or an invisible one get no editor and no entry in
				// recordLookup.
				if (formMeta != null && formMeta.isVisible()) {
					recordLookup.put(field, record);
					Category category = formMeta.getCategory();
					if (category == null) {
						category = OTHER_CATEGORY;
					}
					List<FormMeta> formMetas = categories.get(category);
					if (formMetas == null) {
						formMetas = new ArrayList<FormMeta>();
						categories.put(category, formMetas);
					}

					formMetas.add(formMeta);
				}
			}
		}

		RepeatingView tableRepeater = new RepeatingView("category-table");
		// Standard tables are added first, then the checkbox, then advanced tables, matching the
		// order of the ids in the markup.
		addStandardCategories(tableRepeater, mode, categories, recordLookup);
		form.add(tableRepeater);

		//Checkbox to show advanced categories
		AjaxCheckBox cb = new AjaxCheckBox("adv", new PropertyModel(this, "showAdvanced")) {
			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				for (Component c : ajaxComponents) {
					target.add(c);
				}
			}
		};

		// Needed so the checkbox can re-render itself when the Ajax target is built.
		cb.setOutputMarkupId(true);

  		//Add the checkbox to the list of ajax components that update on value change
		ajaxComponents.add(cb);
		// The checkbox is hidden when no category is advanced, since it would toggle nothing.
		cb.setVisible(showAdvancedCheckbox(categories.keySet()));
		form.add(cb);

		tableRepeater = new RepeatingView("category-table-adv");
		addAdvancedCategories(tableRepeater, mode, categories, recordLookup);
		form.add(tableRepeater);

		// The button text key takes its suffix from this panel's mode property, for example
		// RecordEditForm.SubmitButton.ADD when mode is ADD.
		Button submit = new Button("submit-button", new StringResourceModel("RecordEditForm.SubmitButton.${mode}", this, new Model(this)));
		form.add(submit);


		Component customPanel = createCustomEditPanel("custom-edit-panel");
		form.add(customPanel);

		add(form);
		add(createFooterComponent("footer"));
	}

	/**
	 * A place for subclasses to add controls or whatever else at the bottom of the form, after
	 * all categories and stuff.
	 *
	 * @return a new component to add
	 */
	protected Component createCustomEditPanel(String id) {
		return new InvisibleContainer(id);
	}


	/**
	 * Add the standard UI element(s) to the RepeatingView
	 *
	 * @param tableRepeater the RepeatingView used to add component to
	 * @param mode          the mode this page is in
	 * @param categories    the categories to display
	 * @param recordLookup  used to find the record for each component
	 */
	protected void addStandardCategories(RepeatingView tableRepeater, RecordEditMode mode, Map<Category, List<FormMeta>> categories, Map<SFieldMeta, SRecordInstance> recordLookup) {
		for (Map.Entry<Category, List<FormMeta>> category : categories.entrySet()) {
			if (category.getKey().isAdvanced()) continue;	//Advanced Categories are added separately
			WebMarkupContainer tbl = createCategoryTable(tableRepeater.newChildId(), category.getKey(), category.getValue(), mode, recordLookup, false);
			tableRepeater.add(tbl);
		}
	}

	/**
	 * Add the advanced UI element(s) to the RepeatingView
	 *
	 * @param tableRepeater the RepeatingView used to add component to
	 * @param mode          the mode this page is in
	 * @param categories    the categories to display
	 * @param recordLookup  used to find the record for each component
	 */
	protected void addAdvancedCategories(RepeatingView tableRepeater, RecordEditMode mode, Map<Category, List<FormMeta>> categories, Map<SFieldMeta, SRecordInstance> recordLookup) {
		for (Map.Entry<Category, List<FormMeta>> category : categories.entrySet()) {
			if (! category.getKey().isAdvanced()) continue;	//Only advanced Categories are added here
			WebMarkupContainer tbl = createCategoryTable(tableRepeater.newChildId(), category.getKey(), category.getValue(), mode, recordLookup, true);
			ajaxComponents.add(tbl);	//Add to list of ajax components
			tableRepeater.add(tbl);
		}
	}

	/**
	 * Create a container with an internal RepeatingView that contains the given fields.
	 *
	 * @param id           The container's id
	 * @param category     The category this table represents
	 * @param fields       A List of the Fields to display in this table
	 * @param mode         The mode this page is in
	 * @param recordLookup used to retrieve the correct record for each component
	 * @return a WebMarkupContainer with the provided id
	 */
	private WebMarkupContainer createCategoryTable(String id, Category category, List<FormMeta> fields,
												   RecordEditMode mode, Map<SFieldMeta, SRecordInstance> recordLookup, boolean advanced) {
		// Sorts the list in place, so the lists in the categories map come out ordered too.
		Collections.sort(fields);	//Requires that FormMeta implements comparable

		// create categoryTable. If advanced, make the container hidden when the state of the checkbox is 'unchecked'
		WebMarkupContainer tbl;
		if (advanced) {
			tbl = new WebMarkupContainer(id) {
				@Override
				public boolean isVisible() {
					// Visibility is read on each render, so changing showAdvanced hides or shows
					// the table with no rebuild.
					return isShowAdvanced();
				}
			};
			tbl.setOutputMarkupId(true);
			// A placeholder tag keeps a hidden table in the page, so Ajax can later replace it and
			// show it.
			tbl.setOutputMarkupPlaceholderTag(true);
		} else {
			tbl = new WebMarkupContainer(id);
		}

		// add a header label
		tbl.add(new Label("category-header", new LenientResourceModel(category.getDisplay())));

		//Add fields to repeater
		RepeatingView rowRepeater = new RepeatingView("field");
		for (FormMeta formMeta : fields) {
			addField(rowRepeater, formMeta, mode, recordLookup);
		}

		tbl.add(rowRepeater);
		return tbl;
	}

	/**
	 * Add the given field to the RepeatingView.
	 *
	 * @param rowRepeater  the RepeatingView used to add component to
	 * @param formMeta     the formMeta that holds info about this field
	 * @param mode         what mode this page is in
	 * @param recordLookup used to find the record for this component
	 */
	protected void addField(RepeatingView rowRepeater, FormMeta formMeta, RecordEditMode mode, Map<SFieldMeta, SRecordInstance> recordLookup) {
		// The record comes from recordLookup, which has an entry for every visible field added in
		// initComponents.
		rowRepeater.add(newEditorComponent(rowRepeater.newChildId(), formMeta, mode, recordLookup.get(formMeta.getField())));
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
	 * Delegates to the FormMeta. This is to allow a subclass to override this to
	 * provide different, say Ajax-enabled components.
	 */
	protected Component newEditorComponent(String id, FormMeta formMeta, RecordEditMode mode, SRecordInstance record) {
		return formMeta.newEditorComponent(id, mode, record);
	}

	/**
	 * Bound to the advanced checkbox by a property model on "showAdvanced", so the getter and
	 * setter names must stay.
	 */
	public boolean isShowAdvanced() {
		return showAdvanced;
	}

	public void setShowAdvanced(boolean showAdvanced) {
		this.showAdvanced = showAdvanced;
	}
}
