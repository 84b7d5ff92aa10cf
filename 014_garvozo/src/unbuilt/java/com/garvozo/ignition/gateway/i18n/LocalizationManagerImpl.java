/*
 * Keeps the gateway's localization state in three places: which locales language packs provide for
 * each application scope, the regional formatting settings for each locale, and the translation
 * terms held in an InternalTermStore. setup must run first, because it creates the settings table,
 * loads the settings map and prepares the term store that the other methods use. Regional settings
 * changes are written through a persistence session and then swapped into memory as a whole.
 * Translation changes go to the term store, are pushed to designer and client sessions, and are
 * announced on the event bus.
 */
package com.garvozo.ignition.gateway.i18n;

import com.garvozo.ignition.common.i18n.BasicRegionalSettings;
import com.garvozo.ignition.common.i18n.RegionalSettings;
import com.garvozo.ignition.common.i18n.RegionalSettingsDiff;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.i18n.translation.storage.InternalTermStore;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

import fenmevik.dataset.SQuery;

public class LocalizationManagerImpl {
  private GatewayContext context;
  private final LoggerEx log = new LoggerEx(LogManager.getLogger("Localization.Manager"));

  /**
   * Holds one locale set per scope, keyed by the scope constant; the constructor fills all three
   * so registration never meets a missing set.
   */
  private final Map<Integer, Set<Locale>> registeredLocales = new HashMap<Integer, Set<Locale>>();
  /**
   * Null until setup loads it; after that it is keyed by locale, replaced by applyDiff and
   * extended with defaults by ensureSettingsExist.
   */
  private Map<Locale,RegionalSettings> registeredSettings;

  private InternalTermStore termStore;


  public LocalizationManagerImpl() {
    registeredLocales.put(ApplicationScope.GATEWAY, new HashSet<Locale>());
    registeredLocales.put(ApplicationScope.CLIENT, new HashSet<Locale>());
    registeredLocales.put(ApplicationScope.DESIGNER, new HashSet<Locale>());
  }


  public void setup(GatewayContext context) throws Exception {
    this.context = context;
    // The record table must be created or updated before loadRegionalSettings queries it, so these
    // two steps keep this order.
    context.getSchemaUpdater().updatePersistentRecords(
      new RecordMeta[]{RegionalSettingsRecord.META});

    registeredSettings = loadRegionalSettings();

    termStore = new InternalTermStore(context);
    termStore.setup();
  }

  public Collection<Locale> getLocalesForScope(int scope) {
    // Checks run gateway, client, designer, so a scope matching several returns the gateway set;
    // the live set is returned, and null when no scope matches.
    if (ApplicationScope.isGateway(scope))
      return registeredLocales.get(ApplicationScope.GATEWAY);
    if (ApplicationScope.isClient(scope))
      return registeredLocales.get(ApplicationScope.CLIENT);
    if (ApplicationScope.isDesigner(scope))
      return registeredLocales.get(ApplicationScope.DESIGNER);
    return null;
  }

  private static final String JAR_EXT = ".jar";

  /**
   * Expects names like "pack_pt_BR.jar": the segment before the last two-letter one becomes the
   * language and the last the country, giving locale "pt_BR" here.
   */
  public void registerLanguagePack(File jarFile, int scope) {
    String name = jarFile.getName();
    // indexOf finds the first ".jar", and extPos must be above zero, so a bare ".jar" or a name
    // without the extension is rejected.
    int extPos = name == null ? -1 : name.indexOf(JAR_EXT);
    boolean valid = false;
    String code1 = null;
    String code2 = null;

    if (extPos > 0) {
      name = name.substring(0, extPos);
      int p = name.lastIndexOf("_");
      if (p > 0) {
        String code = name.substring(p + 1);
        // A last segment of any other length leaves the name invalid even if an earlier segment
        // has two letters, so "pack_pt_BRA.jar" registers nothing.
        if (code.length() == 2) {
          // the last two letter segment is the country code, or the language code when it stands alone
          code2 = code;
          valid = !StringUtils.isBlank(code2);
        }

        name = name.substring(0, p);

        p = name.lastIndexOf("_");
        // For "lang_fr.jar" no underscore remains in "lang", so code1 stays null and the locale is
        // built from the language alone as "fr".
        if (p > 0) {
          code = name.substring(p + 1);
          if (code.length() == 2) {
            code1 = code;
          }
        }
      }
    }

    if (!valid) {
      log.error(String.format("No language code found in file name '%s'. Language pack will not be registered.", jarFile.toString()));
    } else {
      Locale l;
      if (StringUtils.isBlank(code1))
        l = new Locale(code2);
      else
        l = new Locale(code1, code2);

      log.debug(String.format("Registering language pack '%s' for locale '%s' on scope '%d'", jarFile.toString(), l.toString(), scope));
      // The checks are independent, so a scope matching several application types adds the locale
      // to each of their sets.
      if (ApplicationScope.isClient(scope))
        registeredLocales.get(ApplicationScope.CLIENT).add(l);
      if (ApplicationScope.isDesigner(scope))
        registeredLocales.get(ApplicationScope.DESIGNER).add(l);
      if (ApplicationScope.isGateway(scope))
        registeredLocales.get(ApplicationScope.GATEWAY).add(l);
    }
  }

  public void applyDiff(RegionalSettingsDiff diff) {
    if (diff == null) return;

    PersistenceSession session = context.getPersistenceInterface().getSession();

    // Changes are made to a copy, which replaces the registered settings only if everything succeeded
    Map<Locale, RegionalSettings> updated = new HashMap<Locale, RegionalSettings>(registeredSettings);
    try {
      // Removals run before modifications, so a locale listed in both is stored and present in the
      // new map.
      if (diff.getRemoved().size() > 0) {
        for (Locale l : diff.getRemoved()) {
          // Records are matched by the locale's string form, such as "pt_BR"; a removed locale
          // with no stored record is still dropped from the map and from the term store.
          RegionalSettingsRecord rec = (RegionalSettingsRecord)session.queryOne(
            new SQuery<RegionalSettingsRecord>(RegionalSettingsRecord.META)
              .eq(RegionalSettingsRecord.LOCALE, l.toString()));
          if (rec != null)
            rec.deleteRecord();
          updated.remove(l);
        }

        termStore.removeLocales(diff.getRemoved());
      }

      Collection<RegionalSettings> modified = diff.getModified();
      if (modified.size() > 0) {
        for (RegionalSettings r : modified) {
          RegionalSettingsRecord rec = (RegionalSettingsRecord)session.queryOne(
            new SQuery<RegionalSettingsRecord>(RegionalSettingsRecord.META)
              .eq(RegionalSettingsRecord.LOCALE, r.getLocale().toString()));
          // A modified locale without a stored record gets a new row with a generated key, so this
          // loop both inserts and updates.
          if (rec == null)
            rec = (RegionalSettingsRecord)session.createWithGeneratedKey(RegionalSettingsRecord.META);
          rec.setFrom(r);
          updated.put(r.getLocale(), r);
        }
      }

      registeredSettings = updated;
    } finally {
      // Close errors are swallowed here so they never replace an exception thrown from the try
      // block.
      try {
        if (session != null)
          session.close();
      } catch (Exception e) {
        // don't do anything, the calling code should worry about what happened.
      }
    }
  }

  public Collection<RegionalSettings> getRegionalSettings() {
    // Returns a copy of the values, so callers cannot change the registered map through it.
    return new ArrayList<RegionalSettings>(registeredSettings.values());
  }

  protected Map<Locale, RegionalSettings> loadRegionalSettings() {
    List<RegionalSettingsRecord> settings =
      context.getPersistenceInterface().query(new SQuery<RegionalSettingsRecord>(RegionalSettingsRecord.META));

    Map<Locale, RegionalSettings> ret = new HashMap<Locale, RegionalSettings>();
    // If two records share a locale, the one returned later overwrites the earlier one in the map.
    for (RegionalSettingsRecord r : settings)
      ret.put(r.getLocale(), new BasicRegionalSettings(r));

    return ret;
  }

  protected void ensureSettingsExist(Locale locale) {
    if (!registeredSettings.containsKey(locale)) {
      // Changes the current map in place, giving locales found only in the term store default
      // settings; nothing is persisted here.
      registeredSettings.put(locale, BasicRegionalSettings.createFor( locale ));
    }
  }


  public TranslationPackage loadFullPackage() {
    TranslationPackage pkg = termStore.loadFullPackage();
    for (Locale l : pkg.getAvailableLocales())
      ensureSettingsExist(l);
    return pkg;
  }

  public void addTranslation(String term, String translation, Locale locale) {
    termStore.addTranslation(term, translation, locale);
  }

  public void removeTerm(String term) {
    termStore.removeTerm(term);
  }

  public void applyDiff(TranslationPackageDiff diff) {
    // The term store is updated first. Publish failures are only logged, so the event bus post
    // still happens, while a term store failure stops every later step.
    termStore.applyDiff(diff);
    publishChangeToDesigner(diff);
    publishChangeToClient(diff);
    context.getEventBus().post(new TranslationUpdateEvent());
  }


  public TranslationSettings getTranslationSettings() {
    return termStore.getSettings();
  }

  /**
   * Sets the new translation settings and will publish a full refresh of the translation model to the
   * designer, if the settings have changed.
   *
   * @param settings the new translation settings
   */
  public void saveTranslationSettings(TranslationSettings settings) {
    // Only the designer receives the full package here.
    if (settings == null || settings.equals(termStore.getSettings())) return; // no change, no action required.

    termStore.saveSettings(settings);
    log.info("Translation settings have changed, will publish a complete refresh of the translation package to the designer.");
    publishModelToDesigner(termStore.loadFullPackage());
  }

  protected void publishChange(TranslationPackageDiff diff, int scope) throws Exception {
    // Diffs go out under the "_l10n_upd_" notification name, which differs from the "_l10n_full_"
    // name publishModel uses for whole packages.
    context.getGatewaySessionManager().sendNotification(scope, "", "_l10n_upd_", diff);
  }

  /**
   * Sends notification of translation changes to the designer.
   *
   * @param diff the representation of diffs to publish to the designer.
   */
  protected void publishChangeToDesigner(TranslationPackageDiff diff) {
    try {
      publishChange(diff, ApplicationScope.DESIGNER);
      // This debug line is reached only after sendNotification returns without throwing.
      log.debug("Publishing translation diff to designer.");
    } catch (Exception e) {
      log.error("Error publishing translation changes to designer.", e);
    }
  }

  protected void publishChangeToClient(TranslationPackageDiff diff) {
    try {
      publishChange(diff, ApplicationScope.CLIENT);
      log.debug("Publishing translation diff to client.");
    } catch (Exception e) {
      log.error("Error publishing translation changes to client.", e);
    }
  }

  protected void publishModel(TranslationPackage fullPackage, int scope) throws Exception {
    context.getGatewaySessionManager().sendNotification(scope, "", "_l10n_full_", fullPackage);
  }

  protected void publishModelToDesigner(TranslationPackage fullPackage) {
    try {
      publishModel(fullPackage, ApplicationScope.DESIGNER);
    } catch (Exception e) {
      log.error("Error publishing translation package.", e);
    }
  }

  protected void publishModelToClient(TranslationPackage fullPackage) {
    try {
      publishModel(fullPackage, ApplicationScope.CLIENT);
    } catch (Exception e) {
      log.error("Error publishing translation package.", e);
    }
  }


}
