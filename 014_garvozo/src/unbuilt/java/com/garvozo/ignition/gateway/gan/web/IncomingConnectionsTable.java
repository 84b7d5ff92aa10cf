/*
 * Shows a gateway admin table of incoming network connection records, limited to records whose
 * connection id's id equals the local UUID given at construction. Each column value is computed
 * per row: the display id, a security summary read from the current channel settings, the
 * certificate name with its serial, the remote server name and role, and the live connection
 * status from the network manager. Every row gets a reset action. Under the ApprovedOnly policy a
 * row also gets an approve or deny action, which goes through a confirmation panel, saves the
 * changed record, then signals the live connection watcher. Deleting a record also unregisters its
 * connection.
 */
package com.garvozo.ignition.gateway.gan.web;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.gan.ConnectionSecurityPolicy;
import com.garvozo.ignition.gateway.gan.GatewayAreaNetworkManagerImpl;
import com.garvozo.ignition.gateway.gan.IncomingConnection;
import com.garvozo.ignition.gateway.gan.IncomingConnection.SecurityStatus;
import com.garvozo.ignition.gateway.gan.WSChannelSettings;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.util.GatewayCertificate;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.RecordListModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.impl.ConnectionWatcher;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SQuery;

public class IncomingConnectionsTable extends RecordActionTable<IncomingConnection> {

	/**
	 * Built lazily by getCalculatedFields. Because the field is transient, it comes back null
	 * after the page is serialized and is rebuilt on the next call.
	 */
	transient List<ICalculatedField<IncomingConnection>> calcFields;
	/**
	 * Maps a remote system id to display text of the form "name [serial]". The certificate column
	 * fills it lazily from CertModel.load; it is transient, so it is null again after
	 * serialization.
	 */
	private transient HashMap<RemoteSystemId, String> certificateMap;
	/**
	 * Handed to every confirmation panel and to the delete action.
	 */
	private ConfigPanel parent;
	/**
	 * Compared against each record's connection id by the record list filter.
	 */
	private final String localUuid;

	/**
	 * @param page the config page this table will be displayed on.
	 * @param parent the container panel this table will reside in.
	 * @param id the wicket id.
	 * @param localUuid Our ServiceID as a string.
	 */
	public IncomingConnectionsTable(final IConfigPage page, final ConfigPanel parent, final String id, final String localUuid) {
		super(page, id);
		this.parent = parent;
		this.localUuid = localUuid;
	}

	@Override
	protected RecordMeta<IncomingConnection> getRecordMeta() {
		return IncomingConnection.META;
	}

	@Override
	protected IModel<List<IncomingConnection>> createRecordModel(RecordMeta<IncomingConnection> meta) {
		return new RecordListModel<IncomingConnection>(getRecordMeta()) {

			@Override
			protected boolean filter(IncomingConnection record) {
				// True only when the record's connection id has an id string equal to localUuid.
				// Both getConnectionId() and its id must be non-null, or this throws.
				return record.getConnectionId().id.equals(localUuid);
			}
			
		};

	}
	
	@Override
	public Pair<String, String> getMenuLocation() {
		return GanTabPage.MENU_ENTRY.getMenuLocation();
	}

	@Override
	protected String getTitleKey() {
		return "Config.Gan.IncomingConnections.Title";
	}

	@Override
	protected List<SFieldMeta> getDescriptiveFields() {
		// A new empty list on each call, so no descriptive fields are contributed.
		return new ArrayList<SFieldMeta>();
	}

	@Override
	protected void initComponents(IModel<? extends List<? extends PersistentRecord>> recordListModel) {
		super.initComponents(recordListModel);
		// After the base class builds its components, the same list model is also stored as this
		// component's default model.
		setDefaultModel(recordListModel);
	}

	@Override
	protected List<ICalculatedField<IncomingConnection>> getCalculatedFields() {
		// The list is created once and reused while non-null. Column order follows add order: id,
		// security, certificate, remote name, role, server status.
		if (calcFields == null) {
			calcFields = new ArrayList<ICalculatedField<IncomingConnection>>(5);

			ICalculatedField<IncomingConnection> remoteIdField = new ICalculatedField<IncomingConnection>() {

				@Override
				public String getHeaderKey() {
					return "IncomingConnection.connectionid.Name";
				}

				@Override
				public Object getFieldvalue(IncomingConnection record) {
					RemoteSystemId remoteId = record.getConnectionId();
					// For example, system name "GW1" with id "abc" gives "GW1 [abc]".
					return String.format("%s [%s]", remoteId.getSystemName(), remoteId.id);
				}
			};
			calcFields.add(remoteIdField);

			ICalculatedField<IncomingConnection> securityField = new ICalculatedField<IncomingConnection>() {

				@Override
				public String getFieldvalue(IncomingConnection record) {
					String field = null;
					SecurityStatus status = record.getSecurityStatus();

					PersistenceInterface persistenceInterface = IgnitionGateway.get().getPersistenceInterface();
					// The single WSChannelSettings record is queried again for every row rendered,
					// so the column always reflects the current settings.
					WSChannelSettings generalSettings = (WSChannelSettings) persistenceInterface.queryOne(new SQuery<WSChannelSettings>(WSChannelSettings.META));

					boolean allowIncomingSetting = generalSettings.getBoolean(WSChannelSettings.AllowIncoming);
					ConnectionSecurityPolicy policy = generalSettings.getSecurityPolicy();

					// If AllowIncoming is false, the result is the NoIncomingAllowed text whatever
					// the policy. Unrestricted gives its own text. SpecifiedList gives
					// AllowedViaList for Approved and DeniedViaList for any other status. Every
					// other policy shows the status enum's toString.
					if (!allowIncomingSetting) {
						field = BundleUtil.get().getString("Config.Gan.IncomingConnections.NoIncomingAllowed");
					} else {
						if (ConnectionSecurityPolicy.Unrestricted == policy) {
							field = BundleUtil.get().getString("Config.Gan.IncomingConnections.Unrestricted");
						} else if (ConnectionSecurityPolicy.SpecifiedList == policy) {
							if (record.getSecurityStatus().equals(SecurityStatus.Approved)) {
								field = BundleUtil.get().getString("Config.Gan.IncomingConnections.AllowedViaList");
							} else {
								field = BundleUtil.get().getString("Config.Gan.IncomingConnections.DeniedViaList");
							}
						} else {
							field = status.toString();
						}
					}

					return field;
				}

				@Override
				public String getHeaderKey() {
					return "IncomingConnection.securitystatus";
				}
			};
			calcFields.add(securityField);

			ICalculatedField<IncomingConnection> certificateField = new ICalculatedField<IncomingConnection>() {

				@Override
				public String getHeaderKey() {
					return "IncomingConnection.certificate.common.name";
				}

				@Override
				public Object getFieldvalue(IncomingConnection record) {
					// Built on the first row that needs it, then reused for all rows and later
					// renders while the field stays non-null. A connection that arrives afterwards
					// shows "N/A" until the map is rebuilt.
					if (certificateMap == null) {
						certificateMap = new CertModel().getObject();
					}

					// Keys come from ConnectionWatcher.getId(), so a match needs that id to equal
					// the record's connection id.
					String subjectFld = certificateMap.get(record.getConnectionId());

					if (subjectFld != null) {
						return subjectFld;
					} else {
						return "N/A";
					}
				}
			};
			calcFields.add(certificateField);

			ICalculatedField<IncomingConnection> remoteNameField = new ICalculatedField<IncomingConnection>() {

				@Override
				public String getFieldvalue(IncomingConnection record) {
					GatewayAreaNetworkManagerImpl mgr = mgr();
					ServerId addr = mgr.getServerNameForConnection(record.getConnectionId());
					// When the manager has no server id for the connection, this shows "Unknown".
					return addr == null ? "Unknown" : addr.getServerName();
				}

				@Override
				public String getHeaderKey() {
					return "WSConnectionSettings.RemoteName.Name";
				}

			};
			calcFields.add(remoteNameField);

			ICalculatedField<IncomingConnection> remoteRoleField = new ICalculatedField<IncomingConnection>() {

				@Override
				public String getFieldvalue(IncomingConnection record) {
					GatewayAreaNetworkManagerImpl mgr = mgr();
					ServerId addr = mgr.getServerNameForConnection(record.getConnectionId());
					if (addr == null) {
						return "Unknown";
					} else {
						// The resource key is built from the role enum's ordinal. For example,
						// ordinal 2 looks up "WSConnectionSettings.RemoteRole.2". Reordering the
						// enum therefore changes which label is shown.
						return BundleUtil.get().getStringLenient(String.format("WSConnectionSettings.RemoteRole.%d", addr.getRole().ordinal())) ;
					}
				}

				@Override
				public String getHeaderKey() {
					return "WSConnectionSettings.RemoteRole.Name";
				}

			};
			calcFields.add(remoteRoleField);

			ICalculatedField<IncomingConnection> serverStatusField = new ICalculatedField<IncomingConnection>() {

				@Override
				public String getHeaderKey() {
					return "IncomingConnection.serverstatus";
				}

				@Override
				public Object getFieldvalue(IncomingConnection record) {
					GatewayAreaNetworkManagerImpl mgr = mgr();
					// The Optional is empty when no live watcher exists for the connection. In
					// that case the localized "words.unknown" text is shown for this component's
					// locale.
					Optional<ConnectionWatcher> conn = mgr.getConnection(record.getConnectionId());
					if (conn.isPresent()) {
						return conn.get().getStatus().toString();
					} else {
						return BundleUtil.get().getStringLenient(getLocale(), "words.unknown");
					}
				}

			};
			calcFields.add(serverStatusField);
		}
		return calcFields;
	}

	/**
	 * @return the gan manager for this context.
	 */
	private GatewayAreaNetworkManagerImpl mgr() {
		// Casts whatever manager the gateway returns to the implementation class, whose
		// getServerNameForConnection, getInboundConnections and unregisterConnection this table
		// uses.
		return (GatewayAreaNetworkManagerImpl) IgnitionGateway.get().getGatewayAreaNetworkManager();
	}

	@Override
	protected void addRecordInstanceActions(final RepeatingView recordActionsView, final IncomingConnection record) {
		PersistenceInterface pi = IgnitionGateway.get().getPersistenceInterface();
		// The settings are read again for each row, so the available actions follow the current
		// policy.
		WSChannelSettings generalSettings = (WSChannelSettings) pi.queryOne(new SQuery<WSChannelSettings>(WSChannelSettings.META));

		// Reset action added unconditionally
		AbstractRecordInstanceAction<IncomingConnection> resetAction = buildResetAction(record, recordActionsView.newChildId());
		// Reset is placed first in the row's action view, ahead of approve or deny.
		recordActionsView.add(resetAction);

		// Approve/Deny actions for ApprovedOnly policy
		ConnectionSecurityPolicy policy = generalSettings.getSecurityPolicy();
		// Only under ApprovedOnly: a PendingApproval row gets Approve and an Approved row gets
		// Deny. Any other status or policy gets neither.
		if (ConnectionSecurityPolicy.ApprovedOnly == policy) {
			if (SecurityStatus.PendingApproval == record.getSecurityStatus()) {

				AbstractRecordInstanceAction<IncomingConnection> approveAction = buildApproveAction(record, policy, recordActionsView.newChildId());
				recordActionsView.add(approveAction);
			} else if (SecurityStatus.Approved == record.getSecurityStatus()) {

				AbstractRecordInstanceAction<IncomingConnection> denyAction = buildDenyAction(record, policy, recordActionsView.newChildId());
				recordActionsView.add(denyAction);
			}
		}

		// Last call to super!
		super.addRecordInstanceActions(recordActionsView, record);
	}

	/**
	 * Builds new reset action for given record
	 */
	private AbstractRecordInstanceAction<IncomingConnection> buildResetAction(IncomingConnection record, String newChildId) {
		AbstractRecordInstanceAction<IncomingConnection> resetAction = new AbstractRecordInstanceAction<IncomingConnection>(newChildId,
				configPage, this, record) {

			@Override
			protected ConfigPanel createPanel(PersistentRecord theRecord) {
				// The reset runs as soon as the base action calls createPanel. It returns null
				// instead of a panel.
				IncomingConnection connRecord = (IncomingConnection) theRecord;
				GatewayContext gatewayContext = ((IgnitionWebApp) Application.get()).getContext();
				// If the connection has no live watcher, nothing happens and no restart is
				// requested.
				gatewayContext.getGatewayAreaNetworkManager().getConnection(connRecord.getConnectionId()).ifPresent(watcher -> {
					watcher.connectionChanged(ConnectionEvent.ConnectStatus.RequestRestart, "User has requested a connection reset");
				});

				return null;
			}

			@Override
			public IModel getLabel() {
				return new Model(BundleUtil.get().getString("Config.Gan.IncomingConnection.Action.Reset"));
			}

			@Override
			protected String getCssClass() {
				return "custom";
			}
		};
		return resetAction;
	}

	/**
	 * Alters the given record to be an approved connection.
	 * @param recordId identifier of incoming connection record to approve.
	 */
	private void approveConnection(Long recordId) {
		GatewayContext gatewayContext = ((IgnitionWebApp) Application.get()).getContext();
		PersistenceInterface pi = gatewayContext.getPersistenceInterface();

		// Reloads the record by id, so the status change is made on the stored row rather than on
		// the table's copy, which may be stale.
		IncomingConnection editableRecord = pi.find(IncomingConnection.META, recordId);
		editableRecord.setSecurityStatus(SecurityStatus.Approved);
		pi.save(editableRecord);

		// After saving, only a watcher currently in AccessDenied is switched to Running. A watcher
		// in any other state is left alone.
		gatewayContext.getGatewayAreaNetworkManager().getConnection(editableRecord.getConnectionId()).ifPresent(watcher -> {
			if (ConnectionEvent.ConnectStatus.AccessDenied == watcher.getStatus()) {
				watcher.connectionChanged(ConnectionEvent.ConnectStatus.Running, "Connection is now approved");
			}
		});
	}

	/**
	 * Builds new approve action for given record
	 */
	private AbstractRecordInstanceAction<IncomingConnection> buildApproveAction(IncomingConnection record,
			ConnectionSecurityPolicy policy, String newChildId) {
		// Save recordId as local final variable which can be used in inner task definition
		final Long recordId = record.getId();
		// Runs only when the user confirms in the panel. It approves by record id, captured before
		// the task was built.
		IConfirmedTask task = new IConfirmedTask() {

			@Override
			public Class<? extends Page> execute(Component button) throws Exception {

				approveConnection(recordId);

				return null;
			}

		};

		LenientResourceModel title = new LenientResourceModel("Config.Gan.IncomingConnection.ConfirmApproval.Title");
		LenientResourceModel message = new LenientResourceModel("Config.Gan.IncomingConnection.ConfirmApproval.Desc");
		// The confirmation panel is created up front each time the action is built, that is, once
		// per row render.
		ConfirmationPanel confirmPanel = new ConfirmationPanel(configPage, parent, task, title, message);

		AbstractRecordInstanceAction<IncomingConnection> approveAction = new AbstractRecordInstanceAction<IncomingConnection>(newChildId,
				configPage, this, record) {

			@Override
			protected ConfigPanel createPanel(PersistentRecord record) {
				// Returns the prebuilt confirmation panel. The status change happens only if the
				// task is confirmed.
				return confirmPanel;
			}

			@Override
			public IModel getLabel() {
				return new Model(BundleUtil.get().getString("Config.Gan.IncomingConnection.Action.Approve"));
			}

			@Override
			protected String getCssClass() {
				return null;
			}
		};
		return approveAction;
	}

	/**
	 * Builds new deny action for given record
	 */
	private AbstractRecordInstanceAction<IncomingConnection> buildDenyAction(IncomingConnection record,
			ConnectionSecurityPolicy policy, String newChildId) {
		// Save recordId as local final variable which can be used in inner task definition
		final Long recordId = record.getId();
		IConfirmedTask task = new IConfirmedTask() {

			@Override
			public Class<? extends Page> execute(Component button) throws Exception {

				GatewayContext gatewayContext = ((IgnitionWebApp) Application.get()).getContext();
				PersistenceInterface pi = gatewayContext.getPersistenceInterface();

				IncomingConnection editableRecord = pi.find(IncomingConnection.META, recordId);
				// Deny moves the status back to PendingApproval rather than to a separate denied
				// state. Under ApprovedOnly the row then offers Approve again.
				editableRecord.setSecurityStatus(SecurityStatus.PendingApproval);
				pi.save(editableRecord);

				// After saving, any live watcher is asked to restart. Without a watcher, only the
				// stored status changes.
				gatewayContext.getGatewayAreaNetworkManager().getConnection(editableRecord.getConnectionId()).ifPresent(watcher -> {
					watcher.connectionChanged(ConnectionEvent.ConnectStatus.RequestRestart, "Connection is now denied, it must be restarted");
				});

				return null;
			}

		};

		LenientResourceModel title = new LenientResourceModel("Config.Gan.IncomingConnection.ConfirmDeny.Title");
		LenientResourceModel message = new LenientResourceModel("Config.Gan.IncomingConnection.ConfirmDeny.Desc");
		ConfirmationPanel confirmPanel = new ConfirmationPanel(configPage, parent, task, title, message);

		AbstractRecordInstanceAction<IncomingConnection> denyAction = new AbstractRecordInstanceAction<IncomingConnection>(newChildId,
				configPage, this, record) {

			@Override
			protected ConfigPanel createPanel(PersistentRecord record) {
				return confirmPanel;
			}

			@Override
			public IModel getLabel() {
				return new Model(BundleUtil.get().getString("Config.Gan.IncomingConnection.Action.Deny"));
			}

			@Override
			protected String getCssClass() {
				return null;
			}

		};
		return denyAction;
	}

	@Override
	protected WebMarkupContainer newDeleteRecordAction(String wicketId, IncomingConnection record) {
		// Deletion uses the shared delete action and passes the parent panel along.
		return new RecordActionTableDelete(this, wicketId, configPage, parent, record);
	}

	@Override
	protected WebMarkupContainer newEditRecordAction(String wicketId, IncomingConnection record) {
		// An empty placeholder container stands in for the edit action, with no behaviour
		// attached.
		return new WebMarkupContainer(wicketId);
	}

	@Override
	protected WebMarkupContainer newRecordAction(String wicketId) {
		// Likewise an empty container for the table-level record action.
		return new WebMarkupContainer(wicketId);
	}

	@Override
	protected void canDelete(IncomingConnection record) {
		// Removes the connection from the network manager, passing false and a reason text, when
		// the base class calls this hook for a record being deleted.
		mgr().unregisterConnection(record.getConnectionId(), false, "Incoming connection record deleted");
	}

	private class CertModel extends LoadableDetachableModel<HashMap<RemoteSystemId, String>> {

		@Override
		protected HashMap<RemoteSystemId, String> load() {
			// Only currently inbound watchers are scanned. Records without a live inbound
			// connection get no entry.
			Collection<ConnectionWatcher> inbound = mgr().getInboundConnections();
			HashMap<RemoteSystemId, String> certMap = new HashMap<RemoteSystemId, String>();

			for (ConnectionWatcher cw : inbound) {
				// Watchers that report no certificate chain are skipped.
				X509Certificate[] certChain = cw.getCertificateChain().orElse(null);
				
				if (certChain != null) {
					// Index 0 of an X.509 chain is the peer's own certificate.
					X509Certificate endingCert = certChain[0];

					// The serial is printed in decimal. For example, serial 4660 gives " [4660]".
					String serial = String.format(" [%s]", endingCert.getSerialNumber().toString());

					HashMap<String, String> thisCertMap = GatewayCertificate.getSubjectMap(endingCert.getSubjectDN().getName());
					String nameFld = thisCertMap.get("CN");

					String displayName = GatewayCertificate.extractField(nameFld) + serial;
					// Each entry is keyed by the watcher's id. If two watchers share an id, the
					// later one overwrites the earlier.
					certMap.put(cw.getId(), displayName);
				}
			}

			return certMap;
		}

	}

}
