/*
 * Persistent record holding the settings of one remote tag provider, keyed by the id of its
 * general tag provider profile record. Static field descriptors define the stored columns, and
 * three categories group them for the config form. The static block sets defaults and hides the
 * key fields, and the accessors read and write the record through these descriptors.
 * RemoteGatewayTagManager reads getServer to decide which remote gateway the provider joins.
 */
package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.sqltags.distributed.RemoteProviderSettings;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;

import fenmevik.dataset.SFieldFlags;

public class RemoteTagProviderSettings extends PersistentRecord implements RemoteProviderSettings {
	public static final RecordMeta<RemoteTagProviderSettings> META = new RecordMeta(RemoteTagProviderSettings.class,
	                                                                                "GanTagProviderSettings");

	/**
	 * The primary key is the id of the profile record, which Profile references through this
	 * field; the static block hides both from the form.
	 */
	public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
	public static final ReferenceField<TagProviderSettingsRecord> Profile = new ReferenceField<>(META, TagProviderSettingsRecord.META, "Profile", ProfileId);

	/**
	 * Name of the remote server picked in the config panel; when it is blank, the provider goes to
	 * the shared gateway that has no server id.
	 */
	public static final StringField ServerName = new StringField(META, "ServerName", SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY);
	/**
	 * Name of the provider on the remote server, taken from the list that the provider choice
	 * panel offers.
	 */
	public static final StringField ProviderName = new StringField(META, "ProviderName", SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY);

	/**
	 * Defaults to GatewayNetwork access, but can be changed to direct access to an existing datasource.
	 */
	public static final EnumField<HistoryAccessMode> HistoryMode = new EnumField(META, "HistoryMode", HistoryAccessMode.class);

	public static final LongField HistoryDatasourceId = new LongField(META, "HistoryDatasourceId");
	public static final ReferenceField<DatasourceRecord> HistoryDatasource = new ReferenceField<>(META, DatasourceRecord.META, "HistoryDatasource", HistoryDatasourceId);
	public static final StringField HistoryDriverName = new StringField(META, "HistoryDriverName");
	public static final StringField HistoryProviderName = new StringField(META, "HistoryProviderName");

	public static final BooleanField AlarmStatusEnabled = new BooleanField(META, "AlarmStatusEnabled");
	public static final EnumField<AlarmStatusMode> AlarmMode = new EnumField(META, "AlarmMode", AlarmStatusMode.class);

	public static final Category RemoteInfo = new Category("RemoteProviderSettings.RemoteCategory", 10).include(ServerName, ProviderName);
	public static final Category History = new Category("RemoteTagProviderSettings.Category.History", 20).include(HistoryMode,
	                                                                                                             HistoryDatasource,
	                                                                                                             HistoryDriverName,
	                                                                                                             HistoryProviderName);
	public static final Category Alarming = new Category("RemoteTagProviderSettings.Category.Alarming", 30).include(AlarmStatusEnabled,
	                                                                                                                AlarmMode);

	static {
		// Runs once when the class loads, after every descriptor above exists. New records start
		// with GatewayNetwork history access, alarm status enabled and the Queried alarm mode.
		ProfileId.getFormMeta().setVisible(false);
		Profile.getFormMeta().setVisible(false);

		HistoryMode.setDefault(HistoryAccessMode.GatewayNetwork);
		AlarmStatusEnabled.setDefault(true);
		AlarmMode.setDefault(AlarmStatusMode.Queried);
	}

	@Override
	public RecordMeta<RemoteTagProviderSettings> getMeta() {
		return META;
	}

	/**
	 * The record's id is the profile id; the record has no separate key.
	 */
	public Long getId() {
		return getLong(ProfileId);
	}

	/**
	 * RemoteGatewayTagManager parses this value with ServerId.fromString unless it is blank.
	 */
	public String getServer() {
		return getString(ServerName);
	}

	public void setServer(String server) {
		setString(ServerName, server);
	}

	public String getProvider() {
		return getString(ProviderName);
	}

	public void setProvider(String server) {
		setString(ProviderName, server);
	}

	public HistoryAccessMode getHistoryAccessMode() {
		return getEnum(HistoryMode);
	}

	public String getHistoryDriverName() {
		return getString(HistoryDriverName);
	}

	public String getHistoryProviderName() {
		return getString(HistoryProviderName);
	}

	public Boolean isAlarmStatusEnabled() {
		return getBoolean(AlarmStatusEnabled);
	}

	public AlarmStatusMode getAlarmStatusMode() {
		return getEnum(AlarmMode);
	}

	public enum HistoryAccessMode {
		GatewayNetwork, Database
	}

	public enum AlarmStatusMode {
		Queried, Subscribed
	}
}
