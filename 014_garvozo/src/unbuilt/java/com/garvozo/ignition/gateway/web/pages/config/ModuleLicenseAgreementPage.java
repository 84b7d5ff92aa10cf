/*
 * Shows a module's license text and records the user's acceptance as a CRC in a ModuleEulaRecord.
 * The constructor renders the HTML body of the license or, failing that, the whole text escaped.
 * An Ajax checkbox bound to agreed re-renders the install link, which is enabled only while agreed
 * is true. A click saves the CRC, then installs the module or forwards to the certificate accept
 * panel, depending on signaturePresent and chain. The back link deletes the temporary archive and
 * returns to the module page.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.modules.CertificateRecord;
import com.garvozo.ignition.gateway.modules.ModuleEulaRecord;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.modules.ModuleVerificationException;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.CRC32;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

import fenmevik.dataset.SQuery;

public class ModuleLicenseAgreementPage extends ConfigPanel {

	private boolean agreed = false;
	private Link button;
	private File file;

	/**
	 * A null chain together with signaturePresent true comes from an old-style signature;
	 * signaturePresent false means the archive had no signature.
	 */
	public ModuleLicenseAgreementPage(final IConfigPage configPage, final ModulePage returnPage, final String moduleFilename, final File tempModuleFile, String license, final @Nullable List<X509Certificate> chain, final boolean signaturePresent) throws IOException {
		super("Config.Modules.License.Title");

		file = tempModuleFile;
		// first lets grab the body from the license, using the entire license will lead to body's in bodies and likely weirdness
		int bodyStart = StringUtils.indexOfIgnoreCase(license, "<body");
		int bodyEnd = StringUtils.indexOfIgnoreCase(license, "</body>");
		// The body must have room for content after "<body>". For "<body></body>" the values are
		// bodyStart 0 and bodyEnd 6, and 0+6 >= 6 shows the whole text escaped. For
		// "<body>x</body>" bodyEnd is 7, the '>' sits at 5, and substring(6, 7) yields "x".
		if (bodyStart == -1 || bodyEnd == -1 || (bodyStart + 6) >= bodyEnd) {
			// no usable body, show the whole license escaped
			add(new Label("license", Model.of(license)));
		}
		else {
			// ok, go ahead and get the license body
			int bodyOpenEnd = license.indexOf('>', bodyStart);
			if (bodyOpenEnd == -1) {
				// the <body tag is not closed, treat "<body" as the whole opening tag
				bodyOpenEnd = bodyStart + 5;
			}
			// The body markup is rendered as HTML, unlike the fallback above.
			add(new Label("license", Model.of(license.substring(bodyOpenEnd + 1, bodyEnd))).setEscapeModelStrings(false));
		}
		// The property name "agreed" resolves through isAgreed and setAgreed. Adding the button to
		// the Ajax target re-renders it so isEnabled is re-evaluated, which depends on
		// setOutputMarkupId below.
		add(new AjaxCheckBox("checkbox", new PropertyModel(this, "agreed")) {
			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				target.add(button);
			}
		});

		Model<String> buttonModel;
		// The certificate-flavoured label is used when a certificate step may follow, that is for
		// unsigned or new-style modules; old-style signatures get the plain Install label.
		if (!signaturePresent || chain != null) {
			buttonModel = Model.of(BundleUtil.i18n("Config.Modules.License.InstallCert"));
		}
		else {
			buttonModel = Model.of(BundleUtil.i18n("Config.Modules.License.Install"));
		}

		button = new Link("button") {

			@Override
			public void onClick() {
				if (agreed) {
					try {
						IgnitionGateway context = IgnitionGateway.get();
						// first grab the module info we need
						ModuleInfo info = ModuleManagerImpl.parseModuleInfo(GatewayUtils.unzipFile(file, "module.xml"));
						// a stored crc means an existing record is updated instead of creating one
						Long storedCrc = ModuleManagerImpl.lookupEulaCrc(info);
						// decide which persistence interface we're dealing with
						PersistenceInterface pi = null;
						// A master writes to the main persistence interface; any other node uses
						// its local one.
						if (context.getRedundancyManager().isMaster()) {
							pi = context.getPersistenceInterface();
						}
						else {
							pi = context.getLocalPersistenceInterface();
						}
						// now save the record
						try {
							ModuleEulaRecord eulaRecord;
							// With no stored CRC a new record keyed by module id is created;
							// otherwise the existing record for that id is fetched and its CRC
							// overwritten.
							if (storedCrc == null) {
								// no stored crc means we've never seen the eula before, and we have to do some initialization
								eulaRecord = pi.createNew(ModuleEulaRecord.META);
								eulaRecord.setString(ModuleEulaRecord.ModuleId, info.getId());
							}
							else {
								SQuery<ModuleEulaRecord> query = new SQuery<ModuleEulaRecord>(ModuleEulaRecord.META).eq(ModuleEulaRecord.ModuleId, info.getId());
								eulaRecord = pi.queryOne(query);
							}
							// now we can update the crc
							CRC32 crc32 = new CRC32();
							// The CRC is taken over the UTF-8 bytes of the license string, and
							// eulaCertCheck later compares it against a CRC of the raw license
							// entry bytes.
							crc32.update(license.getBytes(StandardCharsets.UTF_8));
							eulaRecord.setLong(ModuleEulaRecord.Crc, crc32.getValue());
							pi.save(eulaRecord);
							pi.notifyRecordAdded(eulaRecord);
						} catch (Exception ex) {
							LogUtil.getLogger("Gateway.Modules.Install")
									.warnf("Encountered error when saving EULA for module %s", moduleFilename, ex);
							// A failed save is reported, but the click still goes on to the
							// install or certificate step below.
							IgnitionSession.get().error(ex);
						}
						// Same condition as the button label: unsigned or new-style archives go
						// through the certificate check.
						if (!signaturePresent || chain != null) {
							byte[] thumbprint = null;
							if (chain != null && !chain.isEmpty()) {
								try {
									thumbprint = SecurityUtils.getCertificateThumbprintBytes(chain.get(0));
								}
								catch (Exception ignore) {}
							}
							boolean certificateSeenBefore = false;
							boolean designServicesCert = ModuleManagerImpl.isDesignServicesThumbprint(thumbprint);
							if (thumbprint != null && !designServicesCert) {
								LogManager.getLogger(ModuleManager.class).debug(String.format("Certificate thumbprint %s not seen before for module %s", thumbprint, moduleFilename));
								SQuery<CertificateRecord> certQuery = new SQuery<CertificateRecord>(CertificateRecord.META).eq(CertificateRecord.Thumbprint, thumbprint);
								CertificateRecord certRecord = pi.queryOne(certQuery);
								certificateSeenBefore = certRecord != null;
							}
							// An unsigned module has a null thumbprint, so it always continues to
							// the certificate accept panel with the same file and chain.
							if (certificateSeenBefore || designServicesCert) {
								// This path reads the temporary file into a byte array for
								// installModule, whereas the old-style path below passes the File
								// itself.
								IgnitionGateway.get().getModuleManager().installModule(moduleFilename, org.apache.commons.io.FileUtils.readFileToByteArray(file));
								IgnitionSession.get().info(getString("Config.Modules.Install.Success"));
								configPage.setConfigPanel(returnPage);
							}
							else {
								LogUtil.getLogger("Gateway.Modules.Install")
										.trace(String.format("License accepted for module %s. Going to certificate page.", moduleFilename));
								configPage.setConfigPanel(new ModuleCertificateAcceptPage(configPage, returnPage, moduleFilename, file, chain, signaturePresent));
							}
						}
						else {
							LogUtil.getLogger("Gateway.Modules.Install")
									.trace(String.format("License accepted for module %s and signature is old style. Going directly to install module.", moduleFilename));
							IgnitionGateway.get().getModuleManager().installModule(moduleFilename, file);
							IgnitionSession.get().info(getString("Config.Modules.Install.Success"));
							configPage.setConfigPanel(returnPage);
						}
					} catch (Exception ex) {
						// As in eulaCertCheck, only a wrapped ModuleVerificationException shows
						// the Unsigned message.
						if (ex.getCause() instanceof ModuleVerificationException) {
							IgnitionSession.get().error(getString("Config.Modules.Install.Unsigned"));
						} else {
							IgnitionSession.get().error(ex);
						}
					}
				}
			}

			@Override
			public boolean isEnabled() {
				return agreed;
			}
		};
		// Needed so the checkbox's Ajax update can re-render this link by markup id.
		button.setOutputMarkupId(true);
		button.add(new Label("buttonText", buttonModel));
		add(button);

		add(new Link("back") {

			@Override
			public void onClick() {
				// Leaving the panel discards the uploaded archive; the boolean result of delete is
				// not checked.
				file.delete();
				configPage.setConfigPanel(returnPage);
			}
		});
	}

	/**
	 * The checkbox's PropertyModel reads and writes agreed through this getter and setter.
	 */
	public boolean isAgreed() {
		return agreed;
	}

	public void setAgreed(boolean agreed) {
		this.agreed = agreed;
	}

	@Override
	public Pair<String, String> getMenuLocation() {
		return ModulePage.MENU_ENTRY.getMenuLocation();
	}

}
