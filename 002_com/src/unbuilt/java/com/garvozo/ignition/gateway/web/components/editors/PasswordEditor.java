/*
 * Renders two password inputs in separate feedback rows, one to enter a field value and one to
 * confirm it, plus description labels in the first row. Each input hashes its value with MD5 when
 * the md5 flag is set, and otherwise passes it through untrimmed. On the first render the panel
 * walks up to its enclosing Form and attaches a validator that requires both inputs to match. The
 * FormMeta is kept as the panel's default model, which lets the inner fields reach the field
 * metadata through getFormMeta.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.components.FormComponentFeedbackRow;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.FormMetaModel;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.validation.EqualPasswordInputValidator;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.util.convert.ConversionException;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

public class PasswordEditor extends Panel {
	private PwdField password1;
	private PwdField password2;

	/**
	 * Guards onBeforeRender so the equality validator is added to the form once rather than on
	 * every render.
	 */
	private boolean validatorAdded = false;
	private boolean md5;

	public PasswordEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record, boolean md5) {
		super(id);
		this.md5 = md5;
		setDefaultModel(new FormMetaModel(formMeta));

		WebMarkupContainer cell1 = new FormComponentFeedbackRow("cell1");
		WebMarkupContainer cell2 = new FormComponentFeedbackRow("cell2");
		{
			password1 = new PwdField("password1");
			password2 = new PwdField("password2");
			formMeta.installValidators(password1);
			formMeta.installValidators(password2);


			// The text key depends on the edit mode, but visibility is decided by
			// getFieldDescriptionKey(). So the label shows only when that base key is non-empty,
			// and a missing resource falls back to "".
			String descKey = editMode == RecordEditMode.EDIT ? formMeta.getFieldDescriptionKeyEditMode() : formMeta.getFieldDescriptionKeyAddMode();
			MultiLineLabel desc = new MultiLineLabel("field-description", new ResourceModel(descKey, ""));
			desc.setEscapeModelStrings(false);
			desc.setVisible(!TypeUtilities.isNullOrEmpty(formMeta.getFieldDescriptionKey()));

			FormMeta.IExtendedDescriptionSource eds = formMeta.getExtendedDescriptionSource();
			// With no extended description source, the label gets an empty string and is hidden.
			MultiLineLabel extDesc = new MultiLineLabel("field-description-extended", Model.of(eds == null ? "" : eds.getExtendedDescription(getLocale(), editMode, record)));
			extDesc.setEscapeModelStrings(false);
			extDesc.setVisible(eds != null);

			cell1.add(password1);
			cell2.add(password2);
			cell1.add(desc);
			cell1.add(extDesc);
		}
		add(cell1);
		add(cell2);
	}

	@Override
	protected void onBeforeRender() {
		super.onBeforeRender();
		if (!validatorAdded) {
			validatorAdded = true;

			// If no Form ancestor exists, the loop ends at null and no match validator is added.
			Component parent = getParent();
			while (parent != null && !(parent instanceof Form)) parent = parent.getParent();

			if (parent != null) ((Form) parent).add(new EqualPasswordInputValidator(password1, password2));
		}
	}

	protected FormMeta getFormMeta() {
		return (FormMeta) getDefaultModelObject();
	}

	public class PwdField extends PasswordTextField implements IRecordFieldComponent {
		public PwdField(String id) {
			super(id);
		}

		public SFieldMeta getFieldMeta() {
			return getFormMeta().getField();
		}

		protected boolean shouldTrimInput() {
			return false;
		}

		@Override
		protected String convertValue(String[] value) throws ConversionException {
			// A missing, empty or null submitted value converts to null without reaching the hash.
			if (value == null || value.length < 1 || value[0] == null) return null;
			return md5 ? GatewayUtils.md5(value[0]) : value[0];
		}
	}
}
