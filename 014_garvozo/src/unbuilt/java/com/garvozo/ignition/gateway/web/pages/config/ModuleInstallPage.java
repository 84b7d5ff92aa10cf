/*
 * Takes an uploaded module archive from a multipart form, copies it to a temporary file, and then
 * decides what the user sees next. eulaCertCheck opens the archive and finds its signature style.
 * It compares a CRC of the bundled license with the stored one, and looks up the first
 * certificate's thumbprint among persisted certificate records. From these it shows the license
 * agreement panel or the certificate accept panel, or it installs the module and returns to
 * returnPage. The temporary file is handed on to whichever panel comes next. Errors are reported
 * through the session or the form.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.modules.CertificateRecord;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.modules.ModuleVerificationException;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.io.IOUtils;

import fenmevik.dataset.SQuery;

public class ModuleInstallPage extends ConfigPanel {

	/**
	 * Assigned inside the constructor when the upload component is added to the form, and read by
	 * the submit handler, so it is set before any submit can run.
	 */
	FileUploadField field;

	public ModuleInstallPage(final IConfigPage configPage, final ModulePage returnPage) {
		super("Config.Modules.Install.PanelTitle");

		Form form = new CsrfPreventingForm("form") {

			@Override
			protected void onSubmitInternal() {
				FileUpload file = field.getFileUpload();

				// getFileUpload gives null when nothing was chosen, and the size test also rejects
				// zero-byte uploads; both cases show the same NoFile message.
				if (file == null || file.getSize() < 1) {
					error(getString("Config.Modules.Install.NoFile"));
					return;
				}

				String filename = file.getClientFileName();

				// The comparison lowercases only the client file name, so the bundle's
				// Extensions.Module value must itself be lowercase for any name to match.
				if (filename == null || !filename.toLowerCase()
						.endsWith("." + BundleUtil.get().getString("Extensions.Module"))) {
					error(getString("Config.Modules.Install.NoFile"));
					return;
				}

				try {
					// The archive is kept on disk so that later panels, built in later requests,
					// can reopen it by File reference.
					File tempModule = File.createTempFile("uploaded-module", "modl");
					OutputStream os = new BufferedOutputStream(new FileOutputStream(tempModule));
					IOUtils.copy(file.getInputStream(), os);
					// Closing flushes the buffered stream, so the whole archive is on disk before
					// eulaCertCheck opens it as a zip.
					os.close();

					eulaCertCheck(configPage, returnPage, filename, tempModule);

				} catch (Exception e) {
					LogManager.getLogger(ModuleManager.class).error("Error loading module.", e);
					error("Unexpected error loading module. See log for details.");
				}

			}
		};

		form.add(field = new FileUploadField("upload"));
		form.add(new Button("submit", (IModel) new LenientResourceModel("Config.Modules.Install.SubmitText")));
		// Multipart encoding is required for the browser to send the file contents.
		form.setMultiPart(true);
		add(form);
	}

	public static void eulaCertCheck(final IConfigPage configPage, final ModulePage returnPage, final String filename, final File tempModuleFile) {
		// Shows the EULA page or the certificate page when needed; otherwise installs the module directly.
		ZipFile moduleZip = null;
		try {
			boolean signed = false;
			// If the file is missing or the name is blank, every check is skipped and control goes
			// straight to installModule with these same arguments.
			if (tempModuleFile != null && tempModuleFile.exists() && StringUtils.isNotBlank(filename)) {
				moduleZip = new ZipFile(tempModuleFile);
				// An old-style signature skips the certificate check; a new-style one carries a certificate chain.
				boolean oldStyleSignature = GatewayUtils.zipEntryExists(moduleZip, "module-signatures");
				// A new-style signature needs both entries, and the old-style test wins when an
				// archive carries both, because it is checked first.
				boolean newStyleSignature = GatewayUtils.zipEntryExists(moduleZip, "signatures.properties") && GatewayUtils.zipEntryExists(moduleZip, "certificates.p7b");
				// Stays null for old-style and unsigned archives; the next panels receive this
				// list as their chain argument.
				List<X509Certificate> certificates = null;
				if (oldStyleSignature) {
					signed = true;
				}
				else if (newStyleSignature) {
					byte[] chainBytes = GatewayUtils.unzipFile(moduleZip, "certificates.p7b");
					certificates = SecurityUtils.parseX509Certificates(chainBytes);
					signed = true;
				}
				// The module info supplies the license entry name read below and the key used for
				// the stored-CRC lookup.
				ModuleInfo info = ModuleManagerImpl.extractModuleInfo(moduleZip);
				boolean eulaSeenBefore = false;
				byte[] license = null;
				try {
					// the license only needs to be accepted again if its CRC differs from the stored one
					license = GatewayUtils.unzipFile(moduleZip, info.getLicenseFile());
					if (license != null && license.length > 0) {
						CRC32 crc32 = new CRC32();
						crc32.update(license);
						long licenseCrc = crc32.getValue();
						
						Long storedCrc = ModuleManagerImpl.lookupEulaCrc(info);
						// The long CRC is boxed for equals, so a stored CRC only matches when it
						// has exactly the same 32-bit value; when no CRC is stored the license
						// counts as unseen.
						eulaSeenBefore = (storedCrc != null && storedCrc.equals(licenseCrc));
					}
				} catch (IOException ex) {
					// a missing license file is treated as no license
				}
				
				// An empty but present license array still opens the agreement panel, since only a
				// null license skips it; a null license takes the else branch just like an
				// already-seen license.
				if (!eulaSeenBefore && license != null) {
					try {
						ModuleLicenseAgreementPage licenseAgreementPage = new ModuleLicenseAgreementPage(
								configPage, returnPage, filename, tempModuleFile,
								new String(license, StandardCharsets.UTF_8.name()), certificates, signed);
						configPage.setConfigPanel(licenseAgreementPage);
						return;
					} catch (IOException ignore) { }
				}
				else {
					// Old-style signatures go straight to installModule. Unsigned archives reach
					// the check below with a null thumbprint, so they always get the certificate
					// accept panel with a null chain and signed false.
					if (!oldStyleSignature) {
						boolean certificateSeenBefore = false;
						byte[] thumbprint = null;
						if (certificates != null && !certificates.isEmpty()) {
							try {
								// Only the first certificate in the parsed list is checked, and a
								// thumbprint failure leaves it null, which leads to the accept
								// panel.
								thumbprint = SecurityUtils.getCertificateThumbprintBytes(certificates.get(0));
							}
							catch (Exception ignore) {}
						}
						if (thumbprint != null) {
							if (ModuleManagerImpl.isDesignServicesThumbprint(thumbprint)) {
								// design services certificates are always trusted
								certificateSeenBefore = true;
							}
							else {
								LogManager.getLogger(ModuleManager.class).debug(String.format("Certificate thumbprint %s not seen before for module %s", SecurityUtils.getCertificateThumbprint(certificates.get(0)), filename));
								// Any persisted CertificateRecord with the same thumbprint bytes
								// counts as previously accepted.
								SQuery<CertificateRecord> certQuery = new SQuery<CertificateRecord>(CertificateRecord.META).eq(CertificateRecord.Thumbprint, thumbprint);
								CertificateRecord certRecord = IgnitionGateway.get().getPersistenceInterface().queryOne(certQuery);
								certificateSeenBefore = certRecord != null;
							}
						}
						if (!certificateSeenBefore) {
							// if we have not seen the certificate before, we need to add page to accept it
							ModuleCertificateAcceptPage moduleCertificateAcceptPage = new ModuleCertificateAcceptPage(
									configPage, returnPage, filename, tempModuleFile, certificates, signed);
							configPage.setConfigPanel(moduleCertificateAcceptPage);
							return;
						}
						else {
							// Reached only with a non-null thumbprint, so the list has a first
							// element here.
							LogManager.getLogger(ModuleManager.class).debug(String.format("Certificate thumbprint %s seen before for module %s. Skipping module accept page.", SecurityUtils.getCertificateThumbprint(certificates.get(0)), filename));
						}
					}
				}
			}
			// Reached when no panel was needed or when the input checks above failed; on success
			// the user returns to the module page.
			IgnitionGateway.get().getModuleManager().installModule(filename, tempModuleFile);
			IgnitionSession.get().info(BundleUtil.get().getStringLenient("Config.Modules.Install.Success"));
			configPage.setConfigPanel(returnPage);
		} catch (Exception ex) {
			LogManager.getLogger(ModuleManager.class).error("Error installing module.", ex);
			// Only the cause is examined, so a verification failure wrapped by installModule shows
			// the Unsigned message; any other exception goes to the session as is.
			if (ex.getCause() instanceof ModuleVerificationException) {
				IgnitionSession.get().error(BundleUtil.get().getStringLenient("Config.Modules.Install.Unsigned"));
			} else {
				IgnitionSession.get().error(ex);
			}
		} finally {
			// Runs on every path, including the early returns, closing the zip; the temporary file
			// is left in place for the next panel.
			org.apache.commons.io.IOUtils.closeQuietly(moduleZip);
		}
	}

	@Override
	public Pair<String, String> getMenuLocation() {
		// Keeps the menu position of the modules page while this panel is shown.
		return ModulePage.MENU_ENTRY.getMenuLocation();
	}

	@Override
    protected String getTipLabelKey() {
		return "Config.Modules.Install.TipLabel";
	}

	@Override
    protected boolean isEscapeHtmlInTipLabel() {
		// The tip label text is rendered as HTML rather than escaped.
		return false;
	}
	
}
