/*
 * Builds a gateway configuration panel that shows the current license and lets the user activate,
 * reactivate or unactivate it. A read-only model fetches the license from the module manager on
 * each read. Whether that license is null, or carries a system id or hash, decides which parts of
 * the page are visible. Reactivation and file upload both end in SRContext.activate: one with
 * bytes decoded from a web service reply, the other with the uploaded file's bytes. Unactivation
 * runs behind a confirmation panel, and a notice that cannot be sent is kept in a field so a
 * download link can offer it.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.licensing.ActivationRequest;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.common.licensing.ModuleLicense;
import com.garvozo.ignition.gateway.licensing.ResponseCode;
import com.garvozo.ignition.common.licensing.SystemInfo;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.DemoTimerCountdownPanel;
import com.garvozo.ignition.gateway.web.components.IAAjaxIndicatorButton;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.models.AlteringModel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.activation.ActivationErrorPage;
import com.garvozo.ignition.gateway.web.pages.config.activation.PurchaseOrActivatePage;
import com.garvozo.ignition.gateway.web.pages.config.activation.ws.ActivationProxy;
import com.garvozo.ignition.licensing.common.LicensingException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.ResourceLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.resource.ContentDisposition;
import org.apache.wicket.request.resource.ResourceStreamResource;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;

/**
 * Config panel for the licensing page; its default model is the live License, and getModelObject
 * casts it back.
 */
public class LicensingPage extends ConfigPanel {

    /**
     * Menu location handed out by getMenuPath.
     */
    public static final String[] PATH = {"system","licensing"};
	
	/**
	 * Assigned in the constructor when the form is built; onSubmit and validateLicenseFile read
	 * it, so they depend on the constructor having run.
	 */
	private FileUploadField licenseUploadField;
	/**
	 * Set only when sending an unactivation notice fails; while non-null it makes the download
	 * container visible and supplies the file's text. Nothing on this page clears it once set.
	 */
	UnactivationNotice unactivationFile;
	

	public LicensingPage(IConfigPage configPage) {

        super("Config.System.Licensing.PanelTitle");

        // The license is looked up again on every getObject call, so after activation or
        // unactivation the next render shows the new state without rebuilding components.
        IModel<License> model = new AbstractReadOnlyModel<License>() {
			@Override
			public License getObject() {
            License license = SRContext.get().getModuleManager().getLicense();
				return license;
			}
		};
		
		setDefaultModel(model);
		
		// Shown only when there is no license; the table below uses the opposite test, so exactly
		// one of the two renders.
		add(new WebMarkupContainer("no-license", model) {
			public boolean isVisible() {
				return getModelObject() == null;
			}
		});
		
		// The compound model lets child components bind by id to License properties of the same
		// name, such as cdKey and moduleLicenses.
		WebMarkupContainer table = new WebMarkupContainer("license", new CompoundPropertyModel(model)) {
			public boolean isVisible() {
				return getModelObject() != null;
			}
		};
		add(table);
		
		table.add(new Label("cdKey"));
		table.add(new LicenseDetailsTable("platformLicense", new PropertyModel(model, "platformLicense"),
				new LenientResourceModel("Config.System.Licensing.IgnitionPlatform")));
		
		// No explicit model is given, so the list picks up the moduleLicenses property through the
		// table's compound model.
		table.add(new ListView<ModuleLicense>("moduleLicenses") {

            protected void populateItem(ListItem<ModuleLicense> item) {
                IModel<ModuleLicense> model = item.getModel();
                // Each module's title comes from its id, turned into a display name by
                // ModuleNameLookupModel.
                item.add(new LicenseDetailsTable("details", model,
                    					new ModuleNameLookupModel(new PropertyModel(model, "name"))));
            }

        });

        Link reactivateLink = new Link("reactivate") {
        	
			@Override
			public void onClick() {
				// The license is read again at click time because the model is live and may have
				// become null since the page was rendered.
				License license = LicensingPage.this.getModelObject();
				if (license != null)
					doReactivate(license.getCDKey());
			}
			
			@Override
			public boolean isVisible() {
				License license = LicensingPage.this.getModelObject();
				// Shown only for an activated license, meaning one that carries a system id or a
				// system hash; the unactivate link uses the same test.
				return license != null && (license.getSystemId() != null || license.getSystemHash() != null);
			}
			
		};
		reactivateLink.add(new AttributeModifier("title", true, new LenientResourceModel("Config.System.Licensing.Reactivate.Tooltip")));
		table.add(reactivateLink);
		
		Link unactivateLink = new Link("unactivate") {
			@Override
			public void onClick() {
				// Swaps in a confirmation panel; UnactivateTask runs only if the user confirms,
				// with this panel passed as the one to return to.
				configPage.setConfigPanel(
					new ConfirmationPanel(
						configPage, LicensingPage.this, new UnactivateTask(),
        				new LenientResourceModel("Config.System.Licensing.Unactivate.Confirm.Title"),
            				new LenientResourceModel("Config.System.Licensing.Unactivate.Confirm.Message")));
				
			}
			
			@Override
			public boolean isVisible() {
				License license = LicensingPage.this.getModelObject();
				return license != null && (license.getSystemId() != null || license.getSystemHash() != null);
			}
			
		};
		
		unactivateLink.add(new AttributeModifier("title", true, new LenientResourceModel("Config.System.Licensing.Unactivate.Tooltip")));
		table.add(unactivateLink);
		
		Link<?> expireLink = new Link<Object>("expire") {
			@Override
			public void onClick() {
				GatewayContext context = (GatewayContext)getApplication();
				// Only a logged-in session triggers the call; any other session is sent to the
				// configure page instead.
				if (SRSession.get().isLoggedIn()) {
					Object licenseManager = context.getLicenseManager();
					try {
						// The public no-argument expireTrial method is looked up on the manager's
						// runtime class; if it is absent or throws, the error is logged and the
						// user sees nothing.
						Method expireTrial = licenseManager.getClass().getMethod("expireTrial");
						expireTrial.invoke(licenseManager);
					} catch(Exception ex) {
						Logger.getLogger(LicensingPage.class).error("Unable to expire trial.", ex);
					}
				} else {
					setResponsePage(context.getConfigurePage());
				}
			}
			
			@Override
			public boolean isVisible() {
				GatewayContext context = (GatewayContext)getApplication();
				// Hidden unless the context, license manager and license all exist and the license
				// is a developer license.
				if (context != null && context.getLicenseManager() != null) {
					License license = context.getLicenseManager().getLicense();
					if (license != null) {
						return license.isDeveloperLicense();
					}
				}
				return false;
			}
			
		};
		table.add(expireLink);
		
		final WebMarkupContainer unactContainer = new WebMarkupContainer("unact-div") {
			@Override
			public boolean isVisible() {
				return unactivationFile != null;
			}
		};
		add(unactContainer);
		unactContainer.add(new ResourceLink("unact-link",
				new ResourceStreamResource() {
					{
						setFileName("unactivation_message.txt");
						setContentDisposition(ContentDisposition.ATTACHMENT);
						setTextEncoding("utf-8");
					}

					// The stream is built on each request from the current notice's Base64 form;
					// the link can only be reached while its container is visible, that is while
					// the notice is non-null.
					public IResourceStream getResourceStream() {
						return new StringResourceStream(
								unactivationFile.toBase64(), "text/plain");
					}
				}));

        // Opens the purchase-or-activate panel through the hosting config page.
        add(configPage.createLink("activate-link", new IConfigPage.IConfigLinkHandler() {
            public ConfigPanel getPanel() {
                return new PurchaseOrActivatePage();
            }
        }));

        Form form = new Form("activate-form") {

			@Override
			protected void onSubmit() {
				
				// The upload is validated before its bytes are read; if it fails, the message is
				// attached to the form.
				if (validateLicenseFile()) {
					
					try {
						// Any failure during activation is reported on the session rather than on
						// the form.
						SRContext.get().activate(licenseUploadField.getFileUpload().getBytes());
					}
					catch(Exception e) {
						SRSession.get().error("Error writing license file.", e);
					}
	
				}
				else error("Please provide a license.ipl file.");
				
			}
        };
        add(form);

		form.add(licenseUploadField = new FileUploadField("license-file-field"));
		form.add(new IAAjaxIndicatorButton("activate-button", new LenientResourceModel("words.activate"), feedback));
		// Multipart encoding is required for the browser to send the file's contents.
		form.setMultiPart(true);
        
        add(new DemoTimerCountdownPanel("demo-countdown"));

	}
	
	/**
	 * Contact the Activation WS for a new license.
	 */
	private void doReactivate(CDKey cdKey) {
		
		// Reactivation has three steps: build the request, call the web service, then activate the
		// returned license. Each failure sends the user to an ActivationErrorPage.
		ActivationRequest request = null;
		GatewayContext gatewayContext = (GatewayContext)getApplication();
		
		try {
			// If the request cannot be built, the method returns early, so the proxy is never
			// called with a null request.
			request = new ActivationRequest(cdKey, SystemInfo.get().getSystemId(), SystemInfo.get().getSystemDetails());
		} catch (Exception e) {
			String message = "Error creating ActivationRequest.";
			log().error(message, e);
			gatewayContext.setResponseConfigPanel(new ActivationErrorPage(message));
			return;
		}
			
		ActivationProxy proxy = 
			new ActivationProxy("http://licensing.example/services/Activation");
		
		try {

			// The request travels as Base64, and the reply is a Base64 license string that is
			// decoded before activation.
			String licenseString = proxy.reloadActivation(request.toBase64());
			
			try {
				SRContext.get().activate(Base64.decode(licenseString));

				// The success message is taken from the resource bundle with the cd-key filled in
				// as its argument.
				info(BundleUtil.get().getString(getLocale(), "Config.System.Licensing.Reactivate.Success",
						new Object[]{cdKey.toString()}));
				
			} catch (IOException e) {
				log().error("Error activating cd-key.", e);
				gatewayContext.setResponseConfigPanel(new ActivationErrorPage("Error activating cd-key."));
			}
			
		} catch (LicensingException e) {
			log().error("Error activating cd-key.", e);
			// A licensing failure carries a response code, and that code's description becomes the
			// error page text.
			String desc = e.getResponseCode().getDesc();
			gatewayContext.setResponseConfigPanel(new ActivationErrorPage(desc));
		} catch (RemoteException e) {
			log().error("Error activating cd-key.", e);
			// The remote failure's message is inserted into a localized template.
			String desc = BundleUtil.get().getString(
					getLocale(), "Config.System.Licensing.Reactivate.RemoteException", 
						new Object[]{e.getMessage()});
			gatewayContext.setResponseConfigPanel(new ActivationErrorPage(desc));
		}
			
	}
	
	public License getModelObject() {
		return (License) getDefaultModelObject();
	}
	
	/**
	 * Checks that a non-empty file with the license file extension was uploaded.
	 */
	private boolean validateLicenseFile() {
		
		// Returns false for no upload, an empty file or a missing client name. The name is
		// lower-cased before the suffix test, so an upper-case extension still matches if the
		// bundle value is lower-case.
		FileUpload file = licenseUploadField.getFileUpload();
		
		return 
			file != null && 
			file.getSize() >= 1 && 
				file.getClientFileName() != null &&
					file.getClientFileName().toLowerCase().
						endsWith("." + BundleUtil.get().getString("Extensions.LicenseFile"));
		
	}
	
	/**
	 * Confirmed task that unactivates the license locally and then reports the result to the
	 * licensing service.
	 */
	private class UnactivateTask implements IConfirmedTask {

		public Class<? extends Page> execute(Component owner) throws Exception {
			
			ActivationProxy proxy = 
				new ActivationProxy("http://licensing.example/services/Activation");
			
			// Local unactivation happens before any network call, so it stands even if sending
			// fails; a null notice skips the send.
			UnactivationNotice notice = SRContext.get().unactivate();
			
			/*
			 *  Send the notice; if that fails, keep it so it can be
			 *  downloaded and submitted manually.
			 */

			if (notice != null) {
				try {
					ResponseCode response = proxy.unactivateKey(notice.toBase64());
					// Only the numeric code is compared; any code other than VALID_UNACTIVATION is
					// shown with its description.
					if (response.getCode() != ResponseCode.VALID_UNACTIVATION.getCode()) {
                        error(String.format(
                                "Could not unactivate. (%s: %s)", response.getCode(), response.getDesc()));
					}
                    else {
						info("Unactivated successfully.");
					}
				}
				catch(Exception ex) {
					SRSession.get().error(
						"Unable to send unactivation to licensing servers. " +
							"Download the activation file and submit manually.", ex);
					// Keeping the notice makes the download link appear so it can be submitted by
					// hand.
					unactivationFile = notice;
				}
			}

			return null;

		}
		
	}

	@Override
	public String[] getMenuPath() {
		return PATH;
	}

	/**
	 * Model that turns a module id into the installed module's display name.
	 */
	private class ModuleNameLookupModel extends AlteringModel<String, String> {

        public ModuleNameLookupModel(IModel<String> model) {
            super(model);
        }

        protected String alter(String moduleId) {
			GatewayModule module = SRContext.get().getModuleManager().getModule(moduleId);
			// An id with no installed module is shown with a trailing question mark, so "abc"
			// becomes "abc?".
			return module == null ? moduleId + "?" : module.getInfo().getName();
		}
		
	}
	
	/**
	 * Fragment drawn from the page's license-details-table markup, used for the platform license
	 * and for each module license.
	 */
	private class LicenseDetailsTable extends Fragment {

        LicenseDetailsTable(String id, IModel<? extends LicenseDetails> _model, IModel<String> title) {

            // Wrapping the given model in a compound model lets the child labels bind to
            // LicenseDetails properties by id.
            super(id, "license-details-table", LicensingPage.this, CompoundPropertyModel.of(_model));

            add(new Label("header", title));
            // Binds explicitly to the version property, so it can be formatted before display.
            IModel<Integer> vModel = ((CompoundPropertyModel) getDefaultModel()).<Integer>bind("version");
            // For version 3 this renders "v&nbsp;3" followed by a grey ".x.x".
            add(new Label("version", new AlteringModel<Integer, String>(vModel) {
                // Escaping is turned off on this label, so the entity and the span render as
                // markup instead of literal text.
                protected String alter(Integer modelObject) {
                    return "v&nbsp;" + modelObject + "<span style=\"color:#777;font-size:x-small;\">.x.x</span>";
                }
            }).setEscapeModelStrings(false));

            // Takes its list from the licenseDetails property through the fragment's compound
            // model.
            add(new ListView<LicenseRestriction>("licenseDetails") {

                protected void populateItem(ListItem<LicenseRestriction> item) {
                    item.add(new Label("restrictionName"));
                    item.add(new Label("restrictionValue"));
                }

                // Each item's model is wrapped in a compound model, so the restrictionName and
                // restrictionValue labels bind to those properties of the restriction.
                protected IModel<LicenseRestriction> getListItemModel(IModel<? extends List<LicenseRestriction>> listViewModel, int index) {
                    IModel<LicenseRestriction> superModel = super.getListItemModel(listViewModel, index);
                    return new CompoundPropertyModel<LicenseRestriction>(superModel);
                }

            });

        }

    }

}
