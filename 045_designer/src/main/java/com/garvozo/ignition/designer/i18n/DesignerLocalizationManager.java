/*
 * Designer-side localization store that keeps a translation package and per-locale regional
 * settings loaded from the gateway, with pending local edits held as diffs on top of them. Readers
 * check the pending translation diff first and then the model, so unsaved edits show at once. Each
 * mutator records its change through getEdit or getSettingsEdit and then calls onEditStateChanged,
 * which hands saveChanges to the event thread; saveChanges sends the diffs to the gateway and
 * folds them into the stored state. Gateway push notifications replace or patch the model and fire
 * property changes. editLock guards swaps of the model and the pending diffs, and setup must
 * supply a context before methods that dereference it are called.
 */
package com.garvozo.ignition.designer.i18n;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.PushNotificationListener;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocaleChangeEvent;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.i18n.BasicRegionalSettings;
import com.garvozo.ignition.common.i18n.LocalizationRpc;
import com.garvozo.ignition.common.i18n.RegionalSettings;
import com.garvozo.ignition.common.i18n.RegionalSettingsDiff;
import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.KeyHashRule;
import com.garvozo.ignition.common.i18n.translation.MutableTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.Translation;
import com.garvozo.ignition.common.i18n.translation.TranslationMap;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.python.google.common.collect.Iterators;

/**
 * A single instance is built by the static block and handed to set; get() returns it by casting
 * the inherited _instance.
 */
public class DesignerLocalizationManager extends ClientLocalizationManager implements MutableTranslationPackage  {
    /**
     * Designer preference key holding the preview locale name; getPreviewLocale reads it and
     * setPreviewLocale writes it.
     */
    public static final String PREVIEW_LOCALE = "preview.locale";

    static {
        set(new DesignerLocalizationManager());
    }

    /**
     * Pending translation edits, null until the first mutator calls getEdit; saveChanges nulls it
     * again after a successful gateway store.
     */
    TranslationPackageDiff currentEdit = null;
    /**
     * Monitor held when the model, currentEdit, settingsEdit or the settings map are swapped or
     * bulk-updated.
     */
    Object editLock = new Object();

    /**
     * Set by setup; refreshModel, fireLocaleChanged and setPreviewLocale dereference it.
     */
    DesignerContext context;

    private LoggerEx log;
    /**
     * May be set to null through setCurrentLocale; getCurrentLocale then falls back to English.
     */
    private Locale currentLocale = Locale.ENGLISH;

    /**
     * The last package received from the gateway, with saved diffs applied; replaced wholesale by
     * setModel or a full push update.
     */
    private BasicTranslationPackage model;
    private List<LocaleListener> listeners = Collections.synchronizedList(new ArrayList<LocaleListener>());
    /**
     * When false, get and getStrict return the key unchanged.
     */
    private boolean enabled = true;
    /**
     * Saved regional settings keyed by locale; setSettings merges into it and saveChanges updates
     * it after a successful store.
     */
    private Map<Locale, RegionalSettings> settings = new HashMap<Locale, RegionalSettings>();
    /**
     * Pending regional-settings changes, created lazily by getSettingsEdit.
     */
    private RegionalSettingsDiff settingsEdit = null;

    /**
     * The PushNotificationListener that is listening to the gateway for L10n updates
     */
    private final PushNotificationListener pushNotificationListener;

    @SuppressWarnings("unchecked")
    private DesignerLocalizationManager() {
        // The model starts as an empty package so lookups made before the first refresh return
        // without error.
        super();
        log = new LoggerEx(LogManager.getLogger("Localization.Designer"));
        model = new BasicTranslationPackage();
        // A full message replaces the model, and an update message applies a diff to it in place;
        // both fire "translations". The locale sets before and after are compared to decide on
        // "availableLocales": with model {en, de} and a diff that adds fr and removes de,
        // newLocales is {en, fr}, unlike {en, de}, so the event fires.
        pushNotificationListener = new PushNotificationListener<PushNotification>(){
            public void receiveNotification(PushNotification notification){
                boolean fireTrans = false;
                Set<Locale> curLocales = null;
                Set<Locale> newLocales = null;

                if(notification.getMessageType().equals("_l10n_full_")){
                    BasicTranslationPackage full = LocalizationRpc.GSON.fromJson(json(notification), BasicTranslationPackage.class);
                    // Both snapshots are copies taken before the swap, so the comparison below
                    // still sees the old locale set.
                    curLocales = new HashSet<Locale>(model.getAvailableLocales());
                    newLocales = new HashSet<Locale>(full.getAvailableLocales());

                    synchronized (editLock){
                        model = full;
                    }

                    log.debug("Received full translation package update.");
                    fireTrans = true;
                } else if(notification.getMessageType().equals("_l10n_upd_")){
                    TranslationPackageDiff diff = LocalizationRpc.GSON.fromJson(json(notification), TranslationPackageDiff.class);
                    curLocales = new HashSet<Locale>(model.getAvailableLocales());
                    // The expected new set is derived from the diff (current plus added minus
                    // removed) rather than read back after applying it.
                    newLocales = new HashSet<Locale>(model.getAvailableLocales());
                    newLocales.addAll(diff.getAvailableLocales());
                    newLocales.removeAll(diff.getRemovedLocales());

                    synchronized (editLock){
                        model.applyPackage(diff);
                    }

                    log.debug("Received partial translation package update.");
                    fireTrans = true;
                } else if(notification.getMessageType().equals("_regional_upd_")){
                    RegionalSettingsDiff message = (RegionalSettingsDiff)notification.getMessage();
                }

                if(fireTrans){
                    fireProperty("translations");
                }

                if(!TypeUtilities.equals(curLocales, newLocales)){
                    fireProperty("availableLocales");
                }
            }
        };
    }


    /**
     * The gateway pushes translation packages and diffs as their JSON (LocalizationRpc.GSON).
     */
    private static String json(PushNotification notification) {
        // The payload is cast to byte[], so any other message type here throws ClassCastException.
        return new String((byte[]) notification.getMessage(), StandardCharsets.UTF_8);
    }

    public static synchronized DesignerLocalizationManager get() {
        return (DesignerLocalizationManager)_instance;
    }

    public boolean isTranslationEnabled() {
        return enabled;
    }

    public Collection<Locale> getAvailableLocales() {
        // A copy, so callers cannot alter the model's set; locales that exist only in the pending
        // edit are not included.
        return new HashSet<Locale>(model.getAvailableLocales());
    }

    /**
     * Lookup order: disabled returns the key; a key removed in the pending edit returns the key
     * itself, even if the model still has a translation; a locale defined in the edit returns the
     * edit's value; otherwise the model answers. currentEdit is read here without editLock.
     */
    public String get(Locale locale, String key) {
        if(!enabled) {
            return key;
        }
        if(currentEdit != null){
            if(currentEdit.isRemoved(key)){
                return key;
            }
            if(currentEdit.isDefined(key, locale)){
                return currentEdit.get(locale, key);
            }
        }
        
        return model.get(locale, key);
    }

    public String getString(String key) {
        return get(currentLocale, key);
    }

    public String getStrict(String key) {
        return getStrict(currentLocale, key);
    }

    /**
     * Same order as get, except that a key removed in the pending edit yields null instead of the
     * key; when disabled the key is still returned.
     */
    public String getStrict(Locale locale, String key) {
        if(!enabled) {
            return key;
        }
        if(currentEdit != null){
            if(currentEdit.isRemoved(key)){
                return null;
            }
            if(currentEdit.isDefined(key, locale)){
                return currentEdit.getStrict(locale, key);
            }
        }
        
        return model.getStrict(locale, key);
    }

    public String getStringForBundleKey(String bundlekey) {
        // The bundle key is first converted by BundleUtil.i18n, then looked up in the current
        // locale.
        return getString(BundleUtil.i18n(bundlekey));
    }
    
    public TranslationMap getTranslationsFor(String key) {
        TranslationMap base;
        TranslationMap edit;
        
        // Both maps are taken under one lock so they come from the same state.
        synchronized(editLock){
            base = model.getTranslationsFor(key);
            edit = currentEdit == null ? null : currentEdit.getTranslationsFor(key);
        }
        
        // If the model lacks the key, the edit's map is returned as is, which is null when there
        // is no edit; otherwise the edit's entries are merged into the model's map.
        return base == null ? edit : base.merge(edit);
    }

    public Locale getCurrentLocale() {
        return currentLocale == null ? Locale.ENGLISH : currentLocale;
    }

    public void setCurrentLocale(Locale locale) {
        currentLocale = locale;
        // The JVM default locale is also changed, using the English fallback when locale is null;
        // listeners and the event bus are then notified, which needs a context.
        Locale.setDefault(getCurrentLocale());
        fireLocaleChanged();
    }

    public void addLocaleListener(LocaleListener listener) {
        listeners.add(listener);
        log.debug("Locale listener added.");
    }

    public void removeLocaleListener(LocaleListener listener) {
        listeners.remove(listener);
        log.debug("Locale listener removed.");
    }

    public void resetLocale() {
        // Goes back to the model's base locale; pending edits are not consulted.
        setCurrentLocale(getBaseLocale());
    }

    public void setEnabled(boolean value) {
        // Only the flag changes; no listener or property event is fired.
        enabled = value;
        log.debugf("Setting manager enabled: %s", value);
    }

    public void setup(DesignerContext context) {
        this.context = context;
        // The listener is removed before being added, so calling setup again leaves a single
        // registration; the model is then reloaded asynchronously.
        GatewayConnectionManager.getInstance().removePushNotificationListener(pushNotificationListener);
        GatewayConnectionManager.getInstance().addPushNotificationListener(pushNotificationListener);
        refreshModel();
    }

    protected void refreshModel() {
        // Runs as a task that cannot be cancelled. The two gateway calls sit in separate try
        // blocks, so a failed translation load still lets the regional settings load; failures are
        // only logged.
        context.getProgressManager().runTask(new AsyncClientTask() {
            @Override
            public String getTaskTitle() {
                return "Refreshing Translation Database";
            }

            @Override
            public boolean canCancel() {
                return false;
            }

            public void run(TaskProgressListener progressListener) throws Exception {
                try {
                    setModel((TranslationPackage)GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Localization.loadFullPackage"));
                } catch(Exception e) {
                    LogManager.getLogger(DesignerLocalizationManager.class).error("Error refreshing translation database.", e);
                }

                try {
                    setSettings((Collection<RegionalSettings>)GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Localization.loadRegionalSettings"));
                } catch(Exception e) {
                    LogManager.getLogger(DesignerLocalizationManager.class).error("Error refreshing regional settings.", e);
                }
            }
        });
    }

    protected void setModel(TranslationPackage value) {
        // Packages of other types are copied into a BasicTranslationPackage. Events fire only when
        // the new model differs from the old one, and they are fired while editLock is held.
        synchronized(editLock){
            BasicTranslationPackage oldModel = model;
            if(value instanceof BasicTranslationPackage){
                model = (BasicTranslationPackage)value;
            } else{
                model = new BasicTranslationPackage(value);
            }
            
            if(!model.equals(oldModel)){
                if(isLocalesChanged(oldModel.getAvailableLocales(), model.getAvailableLocales())){
                    fireProperty("availableLocales");
                }
                fireProperty("translations");
            }
            
            log.debug("Translation model updated.");
        }
    }

    private boolean isLocalesChanged(Collection<Locale> originalLocales,Collection<Locale> newLocales) {
        boolean localesChanged; 
        if (originalLocales != null) {
            // Uses the collections' own equals, so the result depends on their concrete types.
            localesChanged = !originalLocales.equals(newLocales);
        } else {
            localesChanged = newLocales == null;
        }
        return localesChanged;
    }

    protected void setSettings(Collection<RegionalSettings> settings){
        synchronized(editLock){
            // Merges rather than replaces: locales missing from the input keep their old entry,
            // and a later entry for the same locale overwrites an earlier one.
            for(RegionalSettings s: settings){
                this.settings.put(s.getLocale(), s);
            }
        }
    }

    protected TranslationPackageDiff getEdit(){
        synchronized(editLock){
            // Every mutator goes through here, so the first edit allocates a diff built from the
            // current model.
            if(currentEdit == null){
                currentEdit = model.createDiff();
            }
            return currentEdit;
        }
    }

    protected RegionalSettingsDiff getSettingsEdit() {
        synchronized (editLock) {
            if(settingsEdit == null) {
                settingsEdit = new RegionalSettingsDiff();
            }
            return settingsEdit;
        }
    }
    
    protected boolean hasChanges() {
        synchronized(editLock) {
            // True when either pending diff holds changes; empty diffs left behind by getEdit do
            // not count.
            return (currentEdit != null && currentEdit.hasChanges()) ||
                    (settingsEdit != null && settingsEdit.hasChanges());
        }
    }
    
    public void addTerm(String term){
        // Each mutator follows the same pattern: record the change in the pending diff, then let
        // onEditStateChanged schedule a save.
        getEdit().addTerm(term);
        onEditStateChanged();
    }

    public void addTranslation(String key, Locale locale, String value){
        getEdit().addTranslation(key, locale, value);
        onEditStateChanged();
    }

    public void removeTranslation(String key, Locale locale){
        getEdit().removeTranslation(key, locale);
        onEditStateChanged();
    }
    
    public void addTranslations(String key, TranslationMap translations){
        getEdit().addTranslations(key, translations);
        onEditStateChanged();
    }

    public boolean removeKey(String key){
        boolean ret = getEdit().removeKey(key);
        onEditStateChanged();
        return ret;
    }

    public void ensureLocaleExists(Locale locale){
        getEdit().ensureLocaleExists(locale);
        onEditStateChanged();
    }

    public void removeLocale(Locale locale){
        // If the removed locale is the preview locale, the preference is reset;
        // setPreviewLocale(null) stores the current locale's language.
        if (locale.equals(getPreviewLocale())) {
            setPreviewLocale(null);
        }
        getEdit().removeLocale(locale);
        onEditStateChanged();
    }

    /**
     * Reads only the model and ignores pending edits, as does getKeyHashRule.
     */
    public Locale getBaseLocale(){
        return model.getBaseLocale();
    }

    public KeyHashRule getKeyHashRule(){
        return model.getKeyHashRule();
    }

    public boolean isDefined(String key){
        // For example, a key absent from the model but added in the edit gives true, and a key in
        // the model but removed in the edit gives false.
        boolean inModel = model.isDefined(key);
        if(!inModel){
            return (currentEdit != null && currentEdit.isDefined(key));
        } else{
            return (currentEdit == null || !currentEdit.isRemoved(key));
        }
    }

    public boolean isDefined(String key, Locale l){
        // The removal test applies to the whole key, not just to this locale.
        boolean inModel = model.isDefined(key, l);
        if(!inModel){
            return (currentEdit != null && currentEdit.isDefined(key, l));
        } else{
            return (currentEdit == null || !currentEdit.isRemoved(key));
        }
    }

    public Collection<String> getAvailableKeys(){
        Set<String> ret = new HashSet<String>();
        // Starts from the model's keys, drops keys removed in the edit, then adds the edit's keys;
        // because additions come last, a key listed both as removed and as present in the edit is
        // kept.
        Collection<String> mKeys = model.getAvailableKeys();
        if(mKeys != null && mKeys.size() > 0){
            ret.addAll(mKeys);
        }
        
        if(currentEdit != null){
            ret.removeAll(currentEdit.getRemovedKeys());
            ret.addAll(currentEdit.getAvailableKeys());
        }
        
        return ret;
    }

    public TranslationPackageDiff createDiff(){
        // Returns the live pending edit, not a copy; changes made directly on it are sent by the
        // next saveChanges but do not schedule one themselves.
        return getEdit();
    }

    public Iterator<Translation> getAllTranslations(){
        // Pending-edit translations come first, then the model's, so a key present in both appears
        // twice; calling getEdit creates an empty diff if none exists.
        return Iterators.concat(getEdit().getAllTranslations(), model.getAllTranslations());
    }
    
    public RegionalSettings getSettingsFor(Locale locale) {
        return getSettingsFor(locale, false);
    }
    
    /**
     * Order: pending settings edit, then saved settings, then a default built for the locale
     * unless strict is set. A null locale gives null.
     */
    protected RegionalSettings getSettingsFor(Locale locale, boolean strict) {
        if(locale == null) {
            return null;
        }
        
        RegionalSettings ret = getSettingsEdit().get(locale);
        if(ret == null) {
            ret = settings.get(locale);
        }
        
        return (ret == null && !strict) ? BasicRegionalSettings.createFor(locale) : ret;
    }
    
    public boolean areSettingsDefined(Locale locale) {
        // && binds tighter than ||: true if the edit modifies the locale, or if the edit does not
        // remove it and saved settings contain it.
        return getSettingsEdit().isModified(locale) ||
                !getSettingsEdit().isRemoved(locale) &&
                settings.containsKey(locale);
    }
    
    public Collection<RegionalSettings> getRegionalSettings() {
        // The saved map is copied before the lock is taken; removals and then modifications from
        // the pending edit are applied to the copy.
        Map<Locale, RegionalSettings> ret = new HashMap<Locale, RegionalSettings>(settings);
        synchronized(editLock) {
            if(settingsEdit != null) {
                for(Locale l : settingsEdit.getRemoved()) {
                    ret.remove(l);
                }
                for(RegionalSettings r : settingsEdit.getModified()) {
                    ret.put(r.getLocale(), r);
                }
            }
        }
        
        return ret.values();
    }
    
    public void modifyRegionalSettings(RegionalSettings settings) {
        // Strict lookup, so a missing entry is not mistaken for the generated default; nothing is
        // recorded when the new settings equal the effective ones.
        RegionalSettings existing = getSettingsFor(settings.getLocale(), true);
        if(existing == null || !existing.equals(settings)) {
            getSettingsEdit().add(settings);
            onEditStateChanged();
            fireProperty("availableLocales");
        }
    }
    
    /**
     * Blocking gateway call; on failure an error dialog is shown and null is returned.
     */
    public TranslationSettings getTranslationSettings() {
        try {
            return (TranslationSettings)GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Localization.getTranslationSettings");
        } catch(Exception e) {
            ErrorUtil.showError("Error retrieving translation settings", e);
        }
        return null;
    }
    
    public void saveTranslationSettings(TranslationSettings settings) {
        try {
            GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Localization.saveTranslationSettings", settings);
        } catch(Exception e) {
            ErrorUtil.showError("Error saving translation settings", e);
        }
    }

    public Locale getPreviewLocale() {
        // Without a context, or with a blank preference, the current locale is used; a name
        // LocaleUtils cannot parse gives English.
        Locale previewLocale = getCurrentLocale();
        if (context != null) {
            String localeName = context.getDesignerPrefs().getProperty(PREVIEW_LOCALE);
            if (!StringUtils.isBlank(localeName)) {
                try { previewLocale = LocaleUtils.toLocale(localeName); }
                catch (IllegalArgumentException ignored) { previewLocale = Locale.ENGLISH; }
            }
        }
        return previewLocale;
    }

    public void setPreviewLocale(String localeName) {
        // A blank name stores the current locale's language code, for example "en" for English;
        // needs a context.
        String previewLocale = getCurrentLocale().getLanguage();
        if (!StringUtils.isBlank(localeName)) {
            previewLocale = localeName;
        }
        context.getDesignerPrefs().setProperty(PREVIEW_LOCALE, previewLocale);
    }

    /**
     * Fires an event indicating that the Locale has changed.
     */
    protected void fireLocaleChanged() {
        // The list's own monitor is held while iterating, as a synchronized list requires.
        // Listeners receive the raw currentLocale, which may be null.
        synchronized(listeners){
            for(LocaleListener l : listeners){
                l.localeChanged(currentLocale);
            }
        }
        context.getEventBus().post(new LocaleChangeEvent());
    }

    protected void onEditStateChanged() {
        synchronized(editLock){
            // Nothing is scheduled when neither diff has changes; otherwise saveChanges goes to
            // EDTUtil.coalescingInvokeLater with 500, so a burst of edits can be saved together.
            if(hasChanges()) {
                EDTUtil.coalescingInvokeLater(new Runnable(){
                    public void run(){
                        saveChanges();
                    }
                }, 500);
            }
        }
    }

    protected boolean areLocaleSetsDifferent(Collection<Locale> a, Collection<Locale> b){
        // Compares the locales as sets, so order and duplicates are ignored: [en, en, de] against
        // [de, en] gives false.
        Set<Locale> left = new HashSet<Locale>(a);
        Set<Locale> right = new HashSet<Locale>(b);
        return !left.equals(right);
    }

    /**
     * Flags are gathered under editLock, and the property events are fired only after the lock is
     * released.
     */
    protected void saveChanges() {
        boolean fireLocale = false;
        boolean fireTran = false;
        
        synchronized(editLock){
            boolean hasChanges = false;
            boolean translationStoreFailed = false;
            TranslationPackageDiff diff = getEdit();
            if(diff.hasChanges()){
                hasChanges = true;
                // The pending edit is cleared only after the gateway call succeeds. If the store
                // throws, the error is shown and those edits stay pending locally.
                // Computed before the diff is applied. It is true if the edit brings a locale the
                // model lacks or removes any locale.
                fireLocale = !model.getAvailableLocales().containsAll(diff.getAvailableLocales()) ||
                              diff.getRemovedLocales().size() > 0;
                
                log.debug("Sending translation diff to gateway.");
    
                try{
                    PlatformRpcInstances.LOCALIZATION_RPC.storeDiff(diff);
                    currentEdit = null;
                    fireTran = true;
                    // Applied after the store succeeds and after currentEdit is cleared, so later
                    // reads take these values from the model.
                    model.applyPackage(diff);
                } catch(Exception e){
                    fireLocale = false;
                    translationStoreFailed = true;
                    ErrorUtil.showError("Error saving translations.", e);
                }
            }
            
            // The settings edit is cleared before the gateway call, so if the call fails those
            // changes are not kept locally and the saved map is left unchanged.
            RegionalSettingsDiff sDiff = getSettingsEdit();
            if(sDiff.hasChanges()) {
                hasChanges = true;
                settingsEdit = null;
                log.debug("Sending regional settings diff to gateway.");
                
                try {
                    GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Localization.storeRegionalSettingsDiff", sDiff);
                    // Removals first, then modifications, the same order getRegionalSettings uses
                    // to build its view.
                    for(Locale l : sDiff.getRemoved()) {
                        settings.remove(l);
                    }
                    for(RegionalSettings s : sDiff.getModified()) {
                        settings.put(s.getLocale(), s);
                    }
                } catch(Exception e) {
                    ErrorUtil.showError("Error saving regional settings.", e);
                }
            }
            
            // Calling getEdit/getSettingsEdit above leaves fresh, empty diffs behind, so this
            // re-schedules a save only if something is still pending. Translation edits kept after
            // a failed store wait for the next change.
            if(!translationStoreFailed){
                onEditStateChanged();
            }
        }

        // Fired outside editLock, so listeners can call back into this manager without holding the
        // lock.
        if(fireTran){
            fireProperty("translations");
        }
        
        if(fireLocale){
            fireProperty("availableLocales");
        }
    }
}
