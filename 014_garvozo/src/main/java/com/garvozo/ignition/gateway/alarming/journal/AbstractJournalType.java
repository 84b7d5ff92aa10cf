/*
 * Base for alarm journal extension-point types: it builds display and description resource keys
 * from the type id, and subclasses create an AlarmJournal from a gateway context and stored
 * record.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.gateway.alarming.config.AlarmJournalRecord;
import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;

abstract class AbstractJournalType extends BaseExtensionPointType {

	AbstractJournalType(String typeId) {
		super(typeId, "AlarmJournalTypes." + typeId + ".Display",
			"AlarmJournalTypes." + typeId + ".Description");
	}

	abstract AlarmJournal createAlarmJournal(GatewayContext context, AlarmJournalRecord record);

}
