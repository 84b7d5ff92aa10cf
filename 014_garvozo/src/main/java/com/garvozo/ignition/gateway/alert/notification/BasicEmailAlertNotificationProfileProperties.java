/*
 * Holds the SMTP settings of one basic email notification profile: server, port, sender,
 * authentication, SSL, and whether clear and initial events are sent. The row is keyed on the
 * owning profile's id, so BasicEmailAlertNotificationProfileType finds it with that same id and
 * passes its values into a new BasicEmailAlertNotificationProfile. The two Category constants
 * group the fields on the configuration form, and the static block adjusts how the form shows the
 * key and the password.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;

import fenmevik.dataset.SFieldFlags;

public class BasicEmailAlertNotificationProfileProperties extends PersistentRecord {

	public static final RecordMeta<BasicEmailAlertNotificationProfileProperties> META = new RecordMeta<BasicEmailAlertNotificationProfileProperties>(BasicEmailAlertNotificationProfileProperties.class,"AlertNotificationProfileProperties_Basic");

	/**
	 * As the primary key, ProfileId allows at most one settings row per profile; a profile with id
	 * 7 has its settings at ProfileId 7.
	 */
	public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
	public static final ReferenceField<AlertNotificationProfileRecord> Profile = new ReferenceField<AlertNotificationProfileRecord>(META,AlertNotificationProfileRecord.META,"Profile",ProfileId);

	public static final StringField MailServer = new StringField(META, "MailServer", SFieldFlags.SMANDATORY);
	public static final IntField Port = new IntField(META, "Port", SFieldFlags.SMANDATORY);
	public static final StringField FromAddress = new StringField(META, "FromAddress");
	/**
	 * The boolean fields default to false, so a new row reads false for each flag until it is set.
	 */
	public static final BooleanField UseAuth = new BooleanField(META, "UseAuth").setDefault(false);
	public static final StringField Username = new StringField(META, "Username");
	public static final StringField Password = new StringField(META, "Password");
	public static final BooleanField UseSSL = new BooleanField(META, "UseSSL").setDefault(false);
	public static final BooleanField SendClear = new BooleanField(META, "SendClear").setDefault(false);
	public static final BooleanField SendInitial = new BooleanField(META, "SendInitial").setDefault(false);

	/**
	 * Groups the connection and login fields for the form under one category; the notification
	 * flags go in a second category below.
	 */
	static final Category Email = new Category("BasicEmailAlertNotificationProfileProperties.Category.Email", 1000).include(MailServer, Port, FromAddress, UseSSL, UseAuth, Username, Password);
	static final Category Notification = new Category("BasicEmailAlertNotificationProfileProperties.Category.Notification", 1001).include(SendClear, SendInitial);

	static {
		// The key and the profile reference are hidden from the form, so the user never edits
		// which profile the settings belong to.
		ProfileId.getFormMeta().setVisible(false);
		Profile.getFormMeta().setVisible(false);
		
		// Password is edited through the shared PasswordEditorSource rather than the default
		// string editor.
		Password.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
	}

	@Override
	public RecordMeta<BasicEmailAlertNotificationProfileProperties> getMeta() {
		return META;
	}

	public Long getProfileId() {
		return getLong(ProfileId);
	}
}
