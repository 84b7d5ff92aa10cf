/*
 * Persists one set of regional number and date/time formatting preferences as a local database
 * record, and exposes it through the RegionalSettings interface. Static field descriptors bind
 * each column to the shared META. The getters read those columns back, and setFrom writes all of
 * them from any other RegionalSettings, so a record and an in-memory settings object convert in
 * either direction.
 */
package com.garvozo.ignition.gateway.i18n;

import com.garvozo.ignition.common.i18n.RegionalSettings;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LocaleField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.Locale;

import fenmevik.dataset.SFieldFlags;

public class RegionalSettingsRecord extends PersistentRecord implements RegionalSettings {
  /**
   * Every field descriptor below is built against this META, which ties them to the
   * "RegionSettings" table; getMeta returns it so the persistence layer can resolve this record's
   * columns.
   */
  public static final RecordMeta<RegionalSettingsRecord> META =
    new RecordMeta<RegionalSettingsRecord>(RegionalSettingsRecord.class, "RegionSettings");

  public static final IdentityField Id = new IdentityField(META);

  /**
   * The locale is the only column flagged mandatory; the separator and format columns carry no
   * flags and may be left empty.
   */
  public static final LocaleField LOCALE = new LocaleField(
    META, "Locale", new SFieldFlags[]{SFieldFlags.SMANDATORY});

  public static final StringField GROUP_SEPARATOR = new StringField(
    META, "GroupingSep", new SFieldFlags[0]);

  public static final StringField DEC_SEPARATOR = new StringField(
    META, "DecimalSep", new SFieldFlags[0]);

  public static final StringField EXP_SEPARATOR = new StringField(
    META, "ExponentSep", new SFieldFlags[0]);

  public static final StringField LONG_DATE_FMT = new StringField(
    META, "LongDateFmt", new SFieldFlags[0]);

  public static final StringField SHORT_DATE_FMT = new StringField(
    META, "ShortDateFmt", new SFieldFlags[0]);

  public static final StringField LONG_TIME_FMT = new StringField(
    META, "LongTimeFmt", new SFieldFlags[0]);

  public static final StringField SHORT_TIME_FMT = new StringField(
    META, "ShortTimeFmt", new SFieldFlags[0]);


  public RecordMeta<?> getMeta() {
    return META;
  }

  public Locale getLocale() {
    // The column is read back as a generic object and cast, so this relies on LOCALE holding
    // Locale values.
    return (Locale)getObject(LOCALE);
  }

  public String getGroupingSeparator() {
    return getString(GROUP_SEPARATOR);
  }

  public String getDecimalSeparator() {
    return getString(DEC_SEPARATOR);
  }

  public String getExponentSeparator() {
    return getString(EXP_SEPARATOR);
  }

  public String getLongDateFormat() {
    return getString(LONG_DATE_FMT);
  }

  public String getShortDateFormat() {
    return getString(SHORT_DATE_FMT);
  }

  public String getLongTimeFormat() {
    return getString(LONG_TIME_FMT);
  }

  public String getShortTimeFormat() {
    return getString(SHORT_TIME_FMT);
  }


  /**
   * Overwrites all eight columns, locale included; the identity field is not touched, so an
   * existing row keeps its key when refreshed.
   */
  public void setFrom(RegionalSettings settings) {

    setObject(LOCALE, settings.getLocale());
    setString(GROUP_SEPARATOR, settings.getGroupingSeparator());
    setString(DEC_SEPARATOR, settings.getDecimalSeparator());
    setString(EXP_SEPARATOR, settings.getExponentSeparator());

    setString(LONG_DATE_FMT, settings.getLongDateFormat());
    setString(SHORT_DATE_FMT, settings.getShortDateFormat());

    setString(LONG_TIME_FMT, settings.getLongTimeFormat());
    setString(SHORT_TIME_FMT, settings.getShortTimeFormat());


  }

}
