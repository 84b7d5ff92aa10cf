/*
 * Describes the deprecated proxy rules table that the migration reads. Each row has an identity,
 * mandatory source and destination gateway strings, a mandatory rank defaulting to 1, an optional
 * description and a mandatory action defaulting to Allow.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.metro.impl.ProxyRule;

import fenmevik.dataset.SFieldFlags;

@Deprecated(since = "8.3.0")
public class ProxyRulesRecord extends PersistentRecord {
	/**
	 * Declared first because every field constant below passes it in during static initialization.
	 */
	public static final RecordMeta<ProxyRulesRecord> META = new RecordMeta<>(ProxyRulesRecord.class, "ws_proxyrules");

	public static final IdentityField ID = new IdentityField(META);

	public static final StringField SOURCE_GATEWAYS =
			new StringField(META, "SourceGateways", SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY);

	public static final StringField DESTINATION_GATEWAYS =
			new StringField(META, "DestinationGateways", SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY);

	public static final IntField RANK = new IntField(META, "Rank", SFieldFlags.SMANDATORY).setDefault(1);
	/**
	 * The only column declared without the mandatory flag. The migration copies whatever it holds
	 * into the rule's description.
	 */
	public static final StringField DESCR = new StringField(META, "Descr", SFieldFlags.SDESCRIPTIVE);
	public static final EnumField<ProxyRule.Action> ACTION =
			new EnumField<>(META, "Action", ProxyRule.Action.class, SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
					.setDefault(ProxyRule.Action.Allow);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
