/*
 * Builds a Wicket configuration panel that lists incoming connections and remote certificates, and
 * lets the user approve, deny or delete each certificate. Each action opens a CertConfirmPanel
 * whose IConfirmedTask checks cluster status and then hands a RedundantTask to the redundancy
 * manager. The tasks copy, move or delete certificate files between a certificate folder and its
 * "quarantine" subfolder, and deny and delete can also restart incoming connections. A one-second
 * Ajax timer compares each table's current row count with the last count kept in
 * actionTableRowCounts, and re-renders a table's wrapper only when that count differs.
 */
package com.garvozo.ignition.gateway.web.pages.config.certificates;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.gan.WSChannelManager;
import com.garvozo.ignition.gateway.gan.web.DiagnosticsPage;
import com.garvozo.ignition.gateway.gan.web.GanTabPage;
import com.garvozo.ignition.gateway.gan.web.IncomingConnectionsTable;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.redundancy.types.RedundantTask;
import com.garvozo.ignition.gateway.redundancy.util.ClusterStatusHelper;
import com.garvozo.ignition.gateway.util.GatewayCertificate;
import com.garvozo.ignition.gateway.web.components.CertificateModel;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.actions.AbstractLinkAction;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.TransparentWebMarkupContainer;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.time.Duration;

public class IncomingConnectionsPage extends ConfigPanel {
	/**
	 * Kept so every CertConfirmPanel, and the connections table, receive the same page and parent
	 * panel this panel was built with.
	 */
	private final IConfigPage configPage;
	private final ConfigPanel parent;

	private static final LoggerEx logger = LoggerEx.newBuilder().build(IncomingConnectionsPage.class.getSimpleName());
	private static final String QUARANTINE_DIR = "quarantine";
	private static final String CERTIFICATE_TABLE = "remoteCertList";
	private static final String CONNECTION_TABLE = "connectionTable";

	/**
	 * Last row count seen per table, keyed by CONNECTION_TABLE or CERTIFICATE_TABLE. It starts
	 * empty, so the first timer tick finds null against the current size and re-renders both
	 * tables once.
	 */
	private final HashMap<String, Integer> actionTableRowCounts = new HashMap<>(2);

	public IncomingConnectionsPage(final IConfigPage configPage, ConfigPanel parent) {
		this.configPage = configPage;
		this.parent = parent;

		// If reading the UUID throws, the error is logged and the connections table is still built
		// with a null UUID.
		String localUuid = null;

		try {
			localUuid = WSChannelManager.getLocalGanUuid();
		} catch (Exception e) {
			logger.error("Metro UUID could not be read", e);
		}

		// incoming connections table
		final TransparentWebMarkupContainer connectionsTableWrapper = new TransparentWebMarkupContainer("connectionTableWrapper");
		// A markup id is required so the timer can pass this wrapper to target.add and re-render
		// it over Ajax.
		connectionsTableWrapper.setOutputMarkupId(true);
		add(connectionsTableWrapper);

		final IncomingConnectionsTable connectionsTable = new IncomingConnectionsTable(configPage, parent, "config-contents", localUuid);
		connectionsTableWrapper.add(connectionsTable);

		// declared final so we can reference in the inner class below
		final CertificateModel certModel = new CertificateModel();

		// display an "empty" message in place of the table if no remote certs are available
		add(new WebMarkupContainer("emptyRemoteList") {
			@Override
			public boolean isVisible() {
				// Evaluated on each render, so the empty message and the list swap as soon as the
				// model's list becomes empty or non-empty.
				return certModel.getObject().isEmpty();
			}
		});

		final ListView<GatewayCertificate> certView = new ListView<GatewayCertificate>(CERTIFICATE_TABLE, certModel) {
			// Builds one row per GatewayCertificate. Every row gets labels and three links, and
			// each link's visibility decides what the user sees.
			protected void populateItem(ListItem listItem) {
				final GatewayCertificate gatewayCert = (GatewayCertificate)listItem.getModelObject();
				
				Label commonNameLbl = new Label("commonName", gatewayCert.certCommonName);
				listItem.add(commonNameLbl);
				// The serial number is shown in BigInteger's decimal form, not hex.
				Label serialLbl = new Label("serial", gatewayCert.cert.getSerialNumber().toString());
				listItem.add(serialLbl);
				Label issuerLbl = new Label("issuer", gatewayCert.getCertIssuer());
				listItem.add(issuerLbl);
				
				// if cert resides in the quarantine folder, it is not yet approved
				LenientResourceModel statusModel;
				
				if (gatewayCert.isQuarantine()) {
					statusModel = new LenientResourceModel("Config.Certificates.Status.NotApproved");
				} else {
					statusModel = new LenientResourceModel("Config.Certificates.Status.Approved");
				}

				Label statusLbl = new Label("status", statusModel);
				listItem.add(statusLbl);
				
				// if cert is not approved, display the approve button
				AbstractLinkAction approveLink = new AbstractLinkAction("approveAction", configPage, IncomingConnectionsPage.this) {
					// Approve and deny test the same flag with opposite results, so each row shows
					// exactly one of the two.
					public boolean isVisible() {
						return gatewayCert.isQuarantine();
					}

					public ConfigPanel getPanel() {
						// The link does not act directly: it returns a confirmation panel that
						// wraps the ApproveAction for this row's certificate.
						return new CertConfirmPanel(new ApproveAction(gatewayCert),
							new LenientResourceModel("Config.Certificates.Confirm.Approval.Title").getObject(),
							new LenientResourceModel("Config.Certificates.Confirm.Approval.Message").getObject());
					}

					public IModel getLabel() {
						return new LenientResourceModel("Config.Certificates.Action.Approve");
					}

					protected String getCssClass() {
						// A null CSS class leaves the link without a class of its own.
						return null;
					}
				};

				listItem.add(approveLink);

				// if cert is approved, display the deny button
				AbstractLinkAction denyLink = new AbstractLinkAction("denyAction", configPage, IncomingConnectionsPage.this) {
					public boolean isVisible() {
						return !gatewayCert.isQuarantine();
					}

					public ConfigPanel getPanel() {
						return new CertConfirmPanel(new DenyAction(gatewayCert),
							new LenientResourceModel("Config.Certificates.Confirm.Denial.Title").getObject(),
							new LenientResourceModel("Config.Certificates.Confirm.Denial.Message").getObject());
					}

					public IModel getLabel() {
						return new LenientResourceModel("Config.Certificates.Action.Deny");
					}

					protected String getCssClass() {
						return null;
					}
				};
				
				listItem.add(denyLink);
				
				// display delete button regardless of approval status
				AbstractLinkAction deleteLink = new AbstractLinkAction("deleteAction", configPage, IncomingConnectionsPage.this) {
					public ConfigPanel getPanel() {
						return new CertConfirmPanel(new DeleteAction(gatewayCert),
							new LenientResourceModel("Config.Certificates.Confirm.Delete.Title").getObject(),
							new LenientResourceModel("Config.Certificates.Confirm.Delete.Message").getObject());
					}

					public IModel getLabel() {
						return new LenientResourceModel("Config.Certificates.Action.Delete");
					}

					protected String getCssClass() {
						return null;
					}
				};
				
				listItem.add(deleteLink);
				setDefaultModel(certModel);				
			}
		};

		// remote certificates table
		final TransparentWebMarkupContainer certTableWrapper = new TransparentWebMarkupContainer("remoteCertListWrapper");
		certTableWrapper.setOutputMarkupId(true);
		add(certTableWrapper);

		certTableWrapper.add(certView);

		// add a timer to update the tables every second (only when rows get added/deleted)
		final AbstractAjaxTimerBehavior tableUpdater = new AbstractAjaxTimerBehavior(Duration.seconds(1)) {
			@Override
			protected void onTimer(AjaxRequestTarget target) {
				// isRowCountChanged casts the model object to List, so both table models must hold
				// a List or null.
				if (isRowCountChanged(CONNECTION_TABLE, connectionsTable.getDefaultModel()))
					target.add(connectionsTableWrapper);

				if (isRowCountChanged(CERTIFICATE_TABLE, certView.getDefaultModel()))
					target.add(certTableWrapper);
			}
		};

		add(tableUpdater);
	}

	@Override
	protected String getTitleKey() {
		return null;
	}

	/**
	 * Determines if the row count for the action table has changed since the last refresh
	 * @param actionTableName the name of the action table
	 * @param model a reference to the table model
	 * @return true if the row count has changed; false if it has not changed.
	 */
	private boolean isRowCountChanged(final String actionTableName, final IModel model) {
		// A null model object counts as zero rows. Example: stored 3, current 2 stores 2 and
		// returns true, and the next tick sees 2 against 2 and returns false.
		int currentSize = 0;

		if (model.getObject() != null)
			currentSize = ((List) model.getObject()).size();

		Integer previousSize = actionTableRowCounts.get(actionTableName);

		if (!Objects.equals(previousSize, currentSize)) {
			// the row count has changed
			actionTableRowCounts.put(actionTableName, currentSize);
			return true;
		}

		return false;
	}

	private GatewayContext getGatewayContext() {
		// Application.get() works only on a thread where Wicket has bound the application, and the
		// cast needs that application to be an IgnitionWebApp.
		return ((IgnitionWebApp) Application.get()).getContext();
	}

	/**
	 * Load a certificate from a file
	 * @param certFile the certificate file
	 * @return an X509Certificate object that represents the certificate data
	 */
	@Nullable
	private X509Certificate loadCertificate(final File certFile) {
		// Any failure, such as a missing file or unparsable data, is logged and yields null. Only
		// the first certificate in the stream is read.
		X509Certificate cert = null;

		try(FileInputStream fis = FileUtils.openInputStream(certFile)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)cf.generateCertificate(fis);
		} catch (Exception e) {
			logger.error(String.format("Could not process certificate file %s", certFile.getAbsolutePath()), e);
		}

		return cert;
	}

	private class ApproveAction implements IConfirmedTask {
		private final GatewayCertificate cert;

		public ApproveAction(GatewayCertificate cert) {
			this.cert = cert;
		}

		// copy the cert from its folder into the parent folder
		@Override
		public Class<? extends Page> execute(Component con) throws Exception {
			final GatewayContext context = getGatewayContext();
			// If this check throws, execution stops before any task is queued or audited.
			ClusterStatusHelper.checkClusterStatus(context);

			final File originalCertFile = cert.getCertFile();
			final String destinationPath = originalCertFile.getParentFile().getParentFile().getPath() + File.separator + originalCertFile.getName();
			ApproveTask approveTask = new ApproveTask(destinationPath, FileUtils.readFileToByteArray(originalCertFile));
			context.getRedundancyManager().executeTask(approveTask);

			// Auditing happens only after executeTask returns without throwing.
			audit(context);

			return null;
		}

		private void audit(GatewayContext context) {
			AuditManager auditManager = context.getAuditManager();
			AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();

			if (gatewayAuditProfile != null) {
				// When no audit context is available, the record falls back to
				// AuditContext.UNKNOWN.
				AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.UNKNOWN);
				gatewayAuditProfile.audit(auditContext.toRecordBuilder()
					.setAction(AuditAction.GatewayConfigUpdated.toString())
					.setActionTarget("GAN Certificate Approved")
					.setActionValue(String.format("Common Name=%s, Signature=%s", cert.certCommonName, cert.cert.getSerialNumber().toString()))
					.build());
			}
		}
	}

	/**
	 * Static, so the task holds only the path and bytes and keeps no reference to the page.
	 */
	private static class ApproveTask implements RedundantTask {
		private final String destinationPath;
		private final byte[] certBytes;

		public ApproveTask(String destinationPath, byte[] certBytes) {
			this.destinationPath = destinationPath;
			this.certBytes = certBytes;
		}

		@Override
		public Serializable execute(GatewayContext context) throws Exception {
			// Prevent certificates from getting replicated to a non-master unit that owns a duplicate certificate.
			if (!context.getRedundancyManager().isMaster()) {
				// On a non-master unit, each certificate parsed from the bytes is compared by
				// thumbprint with the local certificate, and any match returns before writing. If
				// there is no local thumbprint, the check is skipped.
				String localThumbprint = DiagnosticsPage.getLocalCert().thumbprint;

				if (localThumbprint != null) {
					List<X509Certificate> receivedCerts = SecurityUtils.parseX509Certificates(certBytes);

					for (X509Certificate cert : receivedCerts) {
						if (SecurityUtils.getCertificateThumbprint(cert).equals(localThumbprint))
							return null;
					}
				}
			}

			final File destination = new File(destinationPath);

			// The write happens before the quarantine copy is removed, so if writing throws, the
			// quarantined file stays in place.
			FileUtils.writeByteArrayToFile(destination, certBytes);

			// Rebuilds the quarantine location from the destination, for example certs/a.crt
			// becomes certs/quarantine/a.crt.
			final File quarantinedCert = new File(destination.getParentFile().getPath() + File.separator + QUARANTINE_DIR + File.separator + destination.getName());
			FileUtils.deleteQuietly(quarantinedCert);
			return null;
		}
	}

	private class DenyAction implements IConfirmedTask {
		private final GatewayCertificate cert;

		public DenyAction(GatewayCertificate cert) {
			this.cert = cert;
		}

		@Override
		public Class<? extends Page> execute(Component con) throws Exception {
			final GatewayContext context = getGatewayContext();
			ClusterStatusHelper.checkClusterStatus(context);

			final File originalCertFile = cert.getCertFile();
			// The path is the approved file in the main folder. DenyTask moves it into quarantine
			// there.
			DenyTask denyTask = new DenyTask(originalCertFile.getPath());
			context.getRedundancyManager().executeTask(denyTask);

			return null;
		}
	}

	/**
	 * Moves an approved certificate into the quarantine folder and restarts incoming connections
	 * if the certificate could be read.
	 */
	private class DenyTask implements RedundantTask {
		private final String certPath;

		public DenyTask(String path) {
			this.certPath = path;
		}

		// certPath will contain the original cert. If the file exists, we need to move it to quarantine
		@Override
		public Serializable execute(GatewayContext context) throws Exception {
			final File certFile = new File(certPath);

			// If the file is already gone, nothing moves and no restart happens. The certificate
			// is parsed before the move, while it is still at its original path.
			if (certFile.exists()) {
				X509Certificate certificate = loadCertificate(certFile);
				final File quarantineDir = new File(certFile.getParentFile().getPath() + File.separator + QUARANTINE_DIR);
				// With createDestDir false, commons-io throws if the quarantine folder does not
				// exist or already holds a file of the same name, and the restart below is then
				// skipped.
				FileUtils.moveFileToDirectory(certFile, quarantineDir, false);

				if (certificate != null)
					restartIncomingConnections();
			}

			return null;
		}
	}

	private class DeleteAction implements IConfirmedTask {
		private final GatewayCertificate cert;

		public DeleteAction(GatewayCertificate cert) {
			this.cert = cert;
		}

		@Override
		public Class<? extends Page> execute(Component con) throws Exception {
			final GatewayContext context = getGatewayContext();
			ClusterStatusHelper.checkClusterStatus(context);

			// Passes the certificate's current path, whether in the main folder or in quarantine.
			// DeleteTask removes both candidate locations.
			DeleteTask deleteTask = new DeleteTask(cert.getCertFile().getPath());
			context.getRedundancyManager().executeTask(deleteTask);

			return null;
		}
	}

	private class DeleteTask implements RedundantTask {

		private final String certPath;

		public DeleteTask(String path) {
			this.certPath = path;
		}

		@Override
		public Serializable execute(GatewayContext context) throws Exception {
			// cert file may or may not exist, but quarantined cert might
			final File certFile = new File(certPath);
			// If certPath is already inside quarantine, this points to quarantine/quarantine/name,
			// which normally does not exist. deleteQuietly ignores missing files, so either case
			// succeeds.
			final File quarantineCert = new File(certFile.getParentFile().getPath() + File.separator + QUARANTINE_DIR + File.separator + certFile.getName());
			FileUtils.deleteQuietly(certFile);
			FileUtils.deleteQuietly(quarantineCert);

			// The restart runs on every call, even when neither file existed.
			restartIncomingConnections();

			return null;
		}
	}

	private void restartIncomingConnections(){
		// Goes through the IgnitionGateway singleton rather than a GatewayContext, so the task's
		// context parameter is not needed here.
		IgnitionGateway.get().getWebResourceManager().restartMetroConnector();
	}

	@Override
	public Pair<String, String> getMenuLocation() {
		// Reuses GanTabPage's menu entry, so this panel is placed at the same menu location.
		return GanTabPage.MENU_ENTRY.getMenuLocation();
	}

	private class CertConfirmPanel extends ConfirmationPanel {
		/**
		 * Supplies the outer panel's configPage and parent, so each action only chooses its task,
		 * title and message.
		 */
		public CertConfirmPanel(IConfirmedTask action, String title, String message) {
			super(configPage, parent, action, title, message);
		}
	}
}
