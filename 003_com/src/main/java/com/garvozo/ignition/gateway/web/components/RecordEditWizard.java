/*
 * Shows a wizard, built from a supplied IWizardModel, over the records being edited, and treats
 * finishing that wizard as submitting the edit. The wizard shares this panel's default model.
 * Finishing goes from CPGatewayWizard.onFinish to onWizardFinish and then to the inherited
 * onSubmit.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.components.wizard.GatewayWizard;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.wizard.IWizardModel;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SRecordInstance;

public class RecordEditWizard extends AbstractRecordEditPanel {

	IWizardModel wizardModel;

	public RecordEditWizard(IConfigPage configPage,
	                        ConfigPanel destinationPanel,
	                        IModel<String> titleModel,
	                        IWizardModel wizardModel,
	                        IModel<? extends List<? extends SRecordInstance>> dbRecords) {

		super(configPage, destinationPanel, titleModel, dbRecords);

		// Must be assigned before init runs, because init hands this model to the wizard.
		this.wizardModel = wizardModel;

		init();
	}

	protected void init() {

		CPGatewayWizard wizard = new CPGatewayWizard("wizard", configPage, getDefaultModel());

		wizard.initWizardModel(wizardModel);

		add(wizard);

		add(createFooterComponent("footer"));
	}

	@SuppressWarnings("serial")
	protected class CPGatewayWizard extends GatewayWizard {

		protected CPGatewayWizard(String id, IConfigPage configPage, IModel dataModel) {
			super(id, configPage, dataModel);
		}

		protected void init(IWizardModel wizardModel) {
			super.init(wizardModel);
			// The form's "feedback" child is given a markup id so that Ajax requests can target
			// it.
			FeedbackPanel feedbackPanel = (FeedbackPanel) getForm().get("feedback");
			feedbackPanel.setOutputMarkupId(true);
		}

		@Override
		public void onFinish(IModel dataModel, IConfigPage configPage) {
			onWizardFinish(dataModel);
		}
	}

	/**
	 * Ignores dataModel and simply submits; subclasses can override it to use the wizard's data
	 * first.
	 */
	@SuppressWarnings("unused")
	protected void onWizardFinish(IModel dataModel) {
		onSubmit();
	}
}
