package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.Version;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The global keybundle utility that can manage multiple resource bundles at a time. Not tied to any specific classloader or classfile directly. Configuration is not
 * necessary, but the {@link #addBundle(String, Class, String)} and {@link #addBundle(String, ClassLoader, String)} calls should be used for each hierarchy level where resources
 * may be found.
 */
public class BundleUtil {
	/**
	 * Parent of the language-pack loader built by refreshClassLoaders; while null, this class's
	 * own loader is used instead.
	 */
	protected ClassLoader baseLoader;
	/**
	 * Consulted first by every BundleGroupClassLoader lookup, so a language pack shadows the
	 * module's own bundles.
	 */
	protected ClassLoader langPackLoader;

	protected BundleGroup commonGroup;
	/**
	 * Keyed by the text before the first dot of a key; for example "Cygnet.title" is looked up as
	 * "title" in group "Cygnet".
	 */
	protected ConcurrentMap<String, BundleGroup> subGroups = new ConcurrentHashMap<>();

	// Quick and dirty matcher for any ${...} placeholder
	private static final Pattern REPLACEMENT_PATTERN = Pattern.compile("\\$\\{.*\\}");

	/**
	 * Copy-on-write so applyReplacements can iterate while tokens are added or removed from other
	 * threads.
	 */
	protected List<ReplaceToken> replacements = new CopyOnWriteArrayList<>();
	protected Map<String, Version> versionCache = new HashMap<>();
	protected Logger log = Logger.getLogger("Common.BundleUtil");

	private KeyTracker tracker = null;

	/**
	 * Created during class initialization, so the constructor's property reads and thread starts
	 * happen on first use of BundleUtil.
	 */
	private static final BundleUtil INSTANCE = new BundleUtil();

	/**
	 * The locales for which language packs are defined, or are expected to be defined. This isn't the definitive list
	 * of supported locales for the app -- for instance, 'EN' is always supported, since that's the base language.
	 */
	private final Set<Locale> supportedLocales = new HashSet<>();

	/**
	 * URLs at which external language bundles are located.
	 */
	private final List<URL> externalBundleLocations = new ArrayList<>();

	public static BundleUtil get() {
		return INSTANCE;
	}

	/**
	 * Shortcut to get a localized string in the default locale. Missing keys come back as "¿key?".
	 *
	 * @param key       The string's key.
	 * @param args      Objects for formatting placeholder arguments. Optional.
	 * @return A localized string.
	 */
	public static String i18n(String key, Object... args) {
		return get().getStringLenient(key, args);
	}

	/**
	 * Shortcut to get a localized string in a specific locale. Missing keys come back as "¿key?".
	 *
	 * @param locale    The locale to get the string in.
	 * @param key       The string's key.
	 * @param args      Objects for formatting placeholder arguments. Optional.
	 * @return A localized string.
	 */
	public static String i18n(Locale locale, String key, Object... args) {
		return get().getStringLenient(locale, key, args);
	}

	/**
	 * Options are read before the common group exists, because configureDebugOptions may already
	 * set the language-pack loader and supportedLocales.
	 */
	private BundleUtil() {
		configureCoreOptions();
		configureDebugOptions();

		commonGroup = new BundleGroup(getClass().getClassLoader());
		commonGroup.addBundle("common");

		// These lookups run before any module bundle is added, so the values come only from the
		// "common" bundle; a missing key yields a null value and ReplaceToken throws.
		addReplacement("COMPANY", getString("company.name"));
		addReplacement("GATEWAY", getString("gateway.name"));
		addReplacement("DESIGNER", getString("designer.name"));
		addReplacement("CLIENT", getString("client.name"));
		addReplacement("PLATFORM", getString("platform.name"));
		addReplacement("URL", getString("company.url"));

		if (SystemProps.I18N_KEY_RANKING_ENABLED.getValue()) {
			tracker = new KeyTracker();
			tracker.start();
		}
	}

	public static boolean isWhiteLabeled() {
		// Compares against the same default that getCompanyName returns for an unreplaced @token@,
		// so an unfilled build counts as not white-labeled.
		return !"Inductive Automation".equals(get().getCompanyName());
	}

	public void addExternalLookupLocations(List<URL> locations) {
		if (locations == null || locations.isEmpty()) {
			return;
		}
		// Locations accumulate; each call builds a loader over every location added so far, not
		// just the new ones.
		externalBundleLocations.addAll(locations);
		if (!externalBundleLocations.isEmpty()) {
			// No parent is given, so this loader delegates to the system loader until
			// refreshClassLoaders rebuilds it over the base loader.
			ClassLoader newLoader = new URLClassLoader(externalBundleLocations.toArray(new URL[externalBundleLocations.size()]));
			updateLanguagePackLoader(newLoader);
		}
	}

	protected void refreshClassLoaders() {
		final ClassLoader base = (baseLoader == null) ? getClass().getClassLoader() : baseLoader;
		if (!externalBundleLocations.isEmpty()) {
			ClassLoader newLoader = new URLClassLoader(externalBundleLocations.toArray(new URL[externalBundleLocations.size()]), base);
			updateLanguagePackLoader(newLoader);
		} else {
			updateLanguagePackLoader(base);
		}
	}

	/**
	 * Update the language pack classloader and reset all bundles.
	 *
	 * @param loader The (meta)loader we'll use to get the resources.
	 */
	protected void updateLanguagePackLoader(ClassLoader loader) {
		// Every cached LocaleCache is dropped so the next lookup loads bundles through the new
		// loader.
		langPackLoader = loader;
		if (commonGroup != null) {
			commonGroup.resetBundles();
		}
		for (BundleGroup bg : subGroups.values()) {
			bg.resetBundles();
		}
	}

	/**
	 * Set the base classloader for the app. Until this is called, BundleUtil will attempt to use its own classloader, which may not find the resources.
	 *
	 * @param loader A classloader that has sight of most (if not all) of the bundles that this will manage.
	 */
	public void registerBaseClassLoader(ClassLoader loader) {
		baseLoader = loader;
		refreshClassLoaders();
	}

	/**
	 * Get the list of supported locales, always including English.
	 */
	public List<Locale> getSupportedLocales() {
		List<Locale> ret = new ArrayList<>();
		// English is placed first only when no language pack declared it; otherwise it keeps its
		// place among the set's iteration order.
		if (!supportedLocales.contains(Locale.ENGLISH)) {
			ret.add(Locale.ENGLISH);
		}
		if (!supportedLocales.isEmpty()) {
			ret.addAll(supportedLocales);
		}
		return ret;
	}

	/**
	 * Add to the list of known supported locales.
	 *
	 * @param locales The locales to add.
	 */
	public void addSupportedLocales(Collection<Locale> locales) {
		supportedLocales.addAll(locales);
	}

	/**
	 * Configure for any non-debugging options that are specified.
	 */
	private void configureCoreOptions() {
		try {
			String locales = SystemProps.I18N_LOADED_LOCALES.getValueOrNull();
			if (!StringUtils.isBlank(locales)) {
				// Codes are separated by ';' and each one is taken as a language code only, e.g.
				// "de;fr" yields two locales without country.
				String[] codes = locales.split(";");
				for (String cd : codes) {
					supportedLocales.add(new Locale(cd));
				}
			}
		} catch (Exception e) {
			log.error("Error loading available locale list.", e);
		}
	}

	/**
	 * Configure all the debug options that are specified. This can operate independently from the core configuration options -- BundleUtil can boot up and handle
	 * all debug I/O without needing to know about the other core options.
	 */
	private void configureDebugOptions() {
		boolean isEnabled = false;
		boolean webstartScope = false;

		// The plain debug flag wins; the webstart variant is checked only when it is off and
		// switches to the _WS source dir and locale properties.
		if (SystemProps.I18N_DEBUG.getValue()) {
			isEnabled = true;
		} else if (SystemProps.I18N_DEBUG_WS.getValue()) {
			isEnabled = true;
			webstartScope = true;
		}
		if (isEnabled) {
			List<URL> debugSearchPaths = new ArrayList<>();
			String basePath = webstartScope ? SystemProps.I18N_SOURCE_DIR_WS.getValueOrNull() : SystemProps.I18N_SOURCE_DIR.getValueOrNull();
			try {
				if (basePath != null) {
					String[] subPaths = basePath.split(";");
					for (String path : subPaths) {
						// Paths are made into file URLs and placed ahead of other resources
						// through the language-pack loader.
						final File f = new File(path);
						try {
							debugSearchPaths.add(f.toURL());
						} catch (MalformedURLException e) {
							// Skip this path; the other lookup locations are still used.
						}
					}
				}
				final String testLocales = webstartScope ? SystemProps.I18N_SOURCE_LOCALES_WS.getValueOrNull() : SystemProps.I18N_SOURCE_LOCALES.getValueOrNull();
				if (!StringUtils.isBlank(testLocales)) {
					String[] codes = testLocales.split(";");
					for (String cd : codes) {
						supportedLocales.add(new Locale(cd));
					}
				}
			} catch (Exception e) {
				log.error("Error initializing debug localization parameters.", e);
			}

			// Search paths are registered only after all paths parsed; a failure in the locale
			// list still keeps the paths gathered before it.
			if (!debugSearchPaths.isEmpty()) {
				addExternalLookupLocations(debugSearchPaths);
			}

			// Periodically clears the resource bundle cache so edited bundles are picked up
			Thread clearCache = new Thread(() -> {
				try {
					while (true) {
						Thread.sleep(30000);
						clearResourceCache();
					}
				} catch (Exception e) {
					log.error("Error in resource bundle cache clear thread.", e);
				}
			}, "bundle-cache-clearer");
			clearCache.setDaemon(true);
			clearCache.start();
		}
	}

	/**
	 * Clears the JDK's resource bundle cache through reflection and resets all bundle groups.
	 */
	private void clearResourceCache() {
		// Reaches a private JDK field by name; where the field is missing or access is refused,
		// the error is logged and the groups are still reset below.
		final Class myClass = ResourceBundle.class;
		try {
			final Field cacheList = myClass.getDeclaredField("cacheList");
			cacheList.setAccessible(true);
			((Map) cacheList.get(ResourceBundle.class)).clear();
			log.debug("Resource cache cleared.");
		} catch (Exception e) {
			log.error("Error clearing resource bundle cache.", e);
		}

		for (BundleGroup bg : subGroups.values()) {
			bg.resetBundles();
		}
		commonGroup.resetBundles();
	}

	/**
	 * Get the language-pack classloader used by the BundleUtil. This is the object that contents gets loaded through.
	 */
	public ClassLoader getLangPackLoader() {
		return langPackLoader;
	}

	/**
	 * Adds a replacement to replace a token in a string.
	 *
	 * @param key The token, e.g. COMPANY, to replace
	 * @param value The replacement value to use
	 */
	public void addReplacement(String key, String value) {
		// Locked so removal and addition form one step and a key never holds two tokens after
		// concurrent adds.
		synchronized (replacements) {
			removeReplacement(key);
			replacements.add(new ReplaceToken(key, value));
		}
	}

	/**
	 * Removes a replacement token from the current replacement list
	 *
	 * @param key The token, e.g. COMPANY, to replace
	 * @return true if the token was found and removed
	 */
	public boolean removeReplacement(String key) {
		// Matches are gathered first and removed in one call, since removal through a
		// copy-on-write iterator is not supported.
		boolean found = false;
		List<ReplaceToken> removals = new LinkedList<>();
		Iterator<ReplaceToken> iter = replacements.iterator();
		while (iter.hasNext()) {
			ReplaceToken token = iter.next();
			if (token.key.equals(key)) {
				removals.add(token);
				found = true;
			}
		}
		if (found) {
			replacements.removeAll(removals);
		}
		return found;
	}

	/**
	 * Adds a bundle from a given class loader to use for bundle loading
	 *
	 * @param prefix     A prefix under which the keys from the new bundle must be accessed
	 * @param owner      The owner classloader to use for loading bundles
	 * @param bundleName The bundle name, which must be qualified like the full classname, but with the '.' for packages replaced with '/'
	 */
	public void addBundle(String prefix, ClassLoader owner, String bundleName) {
		if (log.isDebugEnabled()) {
			log.debug("Adding bundle: " + prefix + "->" + bundleName + ".properties");
		}

		// The first classloader given for a prefix stays; later calls with another loader only add
		// the bundle name to the existing group.
		subGroups.putIfAbsent(prefix, new BundleGroup(owner));
		BundleGroup bg = subGroups.get(prefix);
		bg.addBundle(bundleName);
	}

	/**
	 * Removes the bundle that was added for the given class.
	 *
	 * @param clazz The class, whose simple name is used as prefix and whose full name is used as bundle name
	 */
	public void removeBundle(Class<?> clazz) {
		// Uses the same prefix and name that addBundle(Class) derives, so the two calls pair up.
		removeBundle(clazz.getSimpleName(), clazz.getName().replace('.', '/'));
	}

	/**
	 * Removes all bundles under a given prefix. A key lookup will no longer find any keys under this prefix.
	 *
	 * @param prefix The bundle prefix to remove, e.g. "Cygnet"
	 */
	public void removeBundle(String prefix) {
		if (log.isDebugEnabled()) {
			log.debug("Removing all bundles under: " + prefix);
		}
		subGroups.remove(prefix);
	}

	/**
	 * Removes a bundle that is being utilized by BundleUtil. Presence of associated classloaders is not verified.
	 *
	 * @param prefix     A prefix under which the keys from the bundle are accessed
	 * @param bundleName The bundle name, which must be qualified like the full classname, but with the '.' for packages replaced with '/'
	 */
	public void removeBundle(String prefix, String bundleName) {
		if (log.isDebugEnabled()) {
			log.debug("Removing all bundle: " + prefix + "->" + bundleName + ".properties");
		}

		BundleGroup group = subGroups.get(prefix);
		if (group != null) {
			group.removeBundle(bundleName);
			// The prefix is dropped once its last bundle goes, so later keys with this prefix find
			// no group.
			if (group.isEmpty()) {
				subGroups.remove(prefix);
			}
		}
	}

	/**
	 * Shortcut that adds a bundle based on a class in the same directory as the resource bundles. To properly reference the bundle, barring any renames, the full classname for the class is used,
	 * where the periods are replaced with forward slashes.
	 *
	 * @param clazz The class, whose classloader and name will be used.
	 */
	public void addBundle(Class<?> clazz) {
		addBundle(clazz.getSimpleName(), clazz.getClassLoader(), clazz.getName().replace('.', '/'));
	}

	/**
	 * Shortcut that adds a bundle based on the package of a classfile. To properly reference the classname, barring any renames, the package from the class is used, with the provided bundleName appended.
	 *
	 * @param prefix     A prefix to put in front of the bundle's keys. Can be used to prevent collisions.
	 * @param clazz      The class, whose classloader and package will be used.
	 * @param bundleName The leaf of the resource bundle to load. "string" or "form", for example.
	 */
	public void addBundle(String prefix, Class<?> clazz, String bundleName) {
		String pkg = clazz.getName();
		// Keeps the trailing dot, so "a.b.C" with "string" becomes "a/b/string".
		pkg = pkg.substring(0, pkg.lastIndexOf('.') + 1);
		addBundle(prefix, clazz.getClassLoader(), pkg.replace('.', '/') + bundleName);
	}

	/**
	 * Adds a common-level bundle, which is checked before the prefixed subgroups. Note that the bundle name must be found by the commongroup's classloader
	 *
	 * @param bundleName the bundle name to add as a common bundle
	 */
	public void addCommonBundle(String bundleName) {
		commonGroup.addBundle(bundleName);
	}

	/**
	 * Get the mnemonic for a keyName.
	 *
	 * @param keyName  the keyname to get the mnemonic for.
	 * @param fallBack a mnemonic to be used if one can't be found for the keyName.
	 * @return The mnemonic character for keyName.
	 */
	public char getMnemonic(String keyName, char fallBack) {
		final String val = getString(keyName);
		// A missing or blank value falls back; otherwise only the first character is used.
		return StringUtils.isBlank(val) ? fallBack : val.charAt(0);
	}

	/**
	 * See
	 * {@link #getString(Locale, String, Object...)}
	 */
	public String getStringLenient(String keyName) {
		return getStringLenient(Locale.getDefault(), keyName);
	}

	/**
	 * See
	 * {@link #getString(Locale, String, Object...)}
	 */
	public String getStringLenient(String keyName, Object... formatArgs) {
		return getStringLenient(Locale.getDefault(), keyName, formatArgs);
	}

	/**
	 *
	 * @param locale the locale to be used when finding the keyName.
	 * @param keyName the keyName.
	 * @param formatArgs the formatting args used in the String.format() call
	 * @return The formatted string if it is found. Otherwise, return a string that
	 * includes the keyName, but makes it clear that this string is missing from the 
	 * properties file.
	 */
	public String getStringLenient(Locale locale, String keyName, Object... formatArgs) {
		final String ret = getString(locale, keyName, formatArgs);
		if (ret == null) {
			return "¿" + keyName + "?";
		} else {
			return ret;
		}
	}

	/**
	 * See
	 * {@link #getString(Locale, String, Object...)}
	 */
	public String getString(String keyName) {
		// The null array cast passes no format arguments instead of one null argument.
		return getString(Locale.getDefault(), keyName, (Object[]) null);
	}

	/**
	 * See
	 * {@link #getString(Locale, String, Object...)}
	 */
	public String getString(String keyName, Object... formatArgs) {
		return getString(Locale.getDefault(), keyName, formatArgs);
	}

	/**
	 * See
	 * {@link #getString(Locale, String, Object...)}
	 */
	public String getString(Locale locale, String keyName) {
		return getString(locale, keyName, (Object[]) null);
	}

	/**
	 * Get a localized string.
	 *
	 * @param keyName    The keyname of the string. The common bundles are checked first; if not found there and the key is prefixed by 'bundle.', the bundle group by that name is checked.
	 * @param locale     The locale to get the string from.
	 * @param formatArgs Formatting arguments for the string, in order.
	 * @return The resulting string, or null if the key is not found.
	 */
	public String getString(Locale locale, String keyName, Object... formatArgs) {
		String ret = getDefinedString(locale, keyName);
		// The formatted result is built from the looked-up value, which may be null when the key
		// is missing.
		ret = FormatUtil.formatSafe(log, ret, formatArgs);
		return ret;
	}

	public String getDefinedString(Locale locale, String keyName) {
		String raw = getRawString(locale, keyName);
		if (raw == null) {
			return null;
		}
		return applyReplacements(raw);
	}

	public boolean isKeyPresent(String keyName) {
		String raw = getRawString(Locale.getDefault(), keyName);
		return raw != null;
	}

	protected String getRawString(Locale locale, String key) {
		if (key == null) {
			return null;
		}
		// Common bundles always win, even for dotted keys whose prefix names a subgroup.
		String ret = commonGroup.getRawString(locale, key);
		if (ret == null) {
			int firstDot = key.indexOf('.');
			// A key that starts with a dot or has none is looked up only in the common group.
			if (firstDot > 0) {
				String subString = key.substring(0, firstDot);
				String subKey = key.substring(subString.length() + 1);
				BundleGroup group = subGroups.get(subString);

				if (group != null) {
					ret = group.getRawString(locale, subKey);
				}
				// Counted whether or not the prefix or key exists, so the ranking also shows
				// misses.
				if (tracker != null) {
					tracker.updateKey(subString, subKey);
				}
			}
		} else {
			if (tracker != null) {
				// An empty bundle name marks hits in the common group.
				tracker.updateKey("", key);
			}
		}
		return ret;
	}

	protected String applyReplacements(String source) {
		// Only attempt the replacement if the main pattern fires; it's a pain to test for all the replacement strings if there are no ${} placeholders on the way in.
		if (REPLACEMENT_PATTERN.matcher(source).find()) {
			Iterator<ReplaceToken> itr = replacements.iterator();
			while (itr.hasNext()) {
				// Tokens apply in insertion order, and a replaced key moves to the end of the
				// list.
				source = itr.next().replace(source);
			}
		}
		return source;
	}

	/**
	 * Get a color from the resource bundle
	 *
	 * @param keyName      The keyname for the color
	 * @param defaultColor A default color to return if the keyname is missing or can't be converted
	 * @return The Color that is found in the resources for the provided keyname.
	 */
	public Color getColor(String keyName, Color defaultColor) {
		final String val = getString(keyName);
		if (val == null) {
			return defaultColor;
		} else {
			try {
				return TypeUtilities.toColor(val);
			} catch (ClassCastException e) {
				// fall through
			}
		}
		return defaultColor;
	}

	/**
	 * Returns true only if the value of keyName is exactly "true".
	 *
	 * @param keyName A keyname to look for
	 * @return true if the value is "true", otherwise false.
	 */
	public boolean getBoolean(String keyName) {
		return "true".equals(getString(keyName));
	}

	/**
	 * Returns an Integer from the provided keyName, by parsing it.
	 *
	 * @param keyName keyname to search for
	 * @return An int parsed from the recovered string value
	 * @throws NumberFormatException      If the key cannot be found or the string cannot be parsed
	 */
	public int getInt(String keyName) {
		// A missing key gives null to parseInt, which throws NumberFormatException.
		return Integer.parseInt(getString(keyName));
	}

	public String getCompanyName() {
		return getAntString("company.name", "Inductive Automation");
	}

	/**
	 * Get the gateway name.
	 */
	public String getGatewayName() {
		return getAntString("gateway.name", "Gateway");
	}

	public String getClientName() {
		return getAntString("client.name", "Client");
	}

	public String getDesignerName() {
		return getAntString("designer.name", "Designer");
	}

	public String getPlatformName() {
		return getAntString("platform.name", "Ignition");
	}

	/**
	 * Returns the default if the value is an unreplaced @token@ placeholder.
	 */
	private String getAntString(String key, String def) {
		final String ret = getString(key);
		// A value like "@company.name@" was not filled in at build time, so the default is used; a
		// missing key still returns null.
		if (ret != null && ret.startsWith("@") && ret.endsWith("@")) {
			return def;
		} else {
			return ret;
		}
	}

	/**
	 * Get the application version. This is typically set as a system property whenever an application loads. If it isn't present, this will scrape the info from the defined resource bundle.
	 */
	public Version getVersion(String prefix) {
		// The cache is a plain HashMap without locking; a version is parsed once per prefix and
		// never refreshed.
		if (versionCache.containsKey(prefix)) {
			return versionCache.get(prefix);
		}
		String versionKey = prefix + ".version";
		// A system property of the same name overrides the bundle value.
		String versionString = System.getProperty(versionKey);
		if (versionString == null) {
			versionString = getString(versionKey);
		}
		Version v = Version.parse(versionString);
		versionCache.put(prefix, v);
		return v;
	}

	public Version getPlatformVersion() {
		return getVersion("ignition");
	}

	public String getPlatformVersionString() {
		return getPlatformVersion().getVerboseString();
	}

	public String getVersionString(String module) {
		Version v = getVersion(module);
		return v.getVerboseString();
	}

	public String getVersionStringShort(String module) {
		Version v = getVersion(module);
		return v.toString();
	}

	private static class ReplaceToken {
		private final String key;
		private final Pattern keyPattern;
		private final String value;
		private final Pattern lcasePattern;
		private final String lcaseValue;

		public ReplaceToken(String key, String value) {
			if (key == null) {
				throw new NullPointerException("ReplaceToken key cannot be null.");
			}
			if (value == null) {
				throw new NullPointerException("ReplaceToken value cannot be null.");
			}
			this.key = key;
			// LITERAL so "${" and "}" are not read as regex syntax.
			this.keyPattern = Pattern.compile("${" + key + "}", Pattern.LITERAL);
			// Quoted so '$' or '\' in the value is inserted as-is by replaceAll.
			this.value = Matcher.quoteReplacement(value);
			// "${L_KEY}" gets the lowercased value, e.g. COMPANY "Acme" gives "acme".
			this.lcasePattern = Pattern.compile("${L_" + key + "}", Pattern.LITERAL);
			this.lcaseValue = Matcher.quoteReplacement(value.toLowerCase());
		}

		public String replace(String source) {
			source = keyPattern.matcher(source).replaceAll(value);
			source = lcasePattern.matcher(source).replaceAll(lcaseValue);
			return source;
		}
	}

	/**
	 * A referencing group of bundles, with their own appropriate classloader at a prefix in a BundleUtil.
	 */
	private class BundleGroup {
		protected Map<Locale, LocaleCache> bundles = new ConcurrentHashMap<>();
		protected List<String> bundleNames = new ArrayList<>();
		protected final BundleGroupClassLoader classLoader;

		BundleGroup(ClassLoader loader) {
			this.classLoader = new BundleGroupClassLoader(loader);
		}

		public synchronized void addBundle(String name) throws MissingResourceException {
			bundleNames.add(name);
			// Cached locales hold arrays built from the old name list, so they must be rebuilt.
			bundles.clear(); // Wipe out any bundles that have started to cache out.
		}

		public synchronized void removeBundle(String name) {
			bundleNames.remove(name);
			bundles.clear();
		}

		/**
		 * Resets the bundles -- force them all to expire and be rebuilt on the next lookup.
		 */
		public synchronized void resetBundles() {
			ResourceBundle.clearCache(classLoader);
			bundles.clear();
		}

		public boolean isEmpty() {
			return bundleNames.isEmpty();
		}

		protected String getRawString(Locale locale, String key) {
			return getCache(locale).getString(key);
		}

		/**
		 * Get a LocaleCache for a locale. If one isn't present, a new one will be instantiated.
		 */
		protected LocaleCache getCache(Locale locale) {
			// Two threads may both build a cache for a locale; the later put wins, which only
			// costs a second load.
			LocaleCache ret = bundles.get(locale);
			if (ret == null) {
				synchronized (this) {
					ret = new LocaleCache(locale, bundleNames);
					bundles.put(locale, ret);
				}
			}
			return ret;
		}

		/**
		 * Small class for holding a group of all ResourceBundles for a specific locale. Later-added bundles take priority.
		 */
		private class LocaleCache {
			ResourceBundle[] bundles;

			LocaleCache(Locale locale, List<String> bundleNames) {
				// Once the owning loader has been collected, the group yields no strings for new
				// caches.
				ClassLoader loader = classLoader.isValid() ? classLoader : null;
				if (loader != null) {
					bundles = new ResourceBundle[bundleNames.size()];
					for (int i = 0; i < bundleNames.size(); i++) {
						try {
							// A missing bundle leaves a null slot, skipped in getString, so other
							// bundles still load.
							bundles[i] = ResourceBundle.getBundle(bundleNames.get(i), locale, loader);
							log.debug(String.format("Requested load of resource bundle '%s' for locale '%s', received bundle for '%s'", bundleNames.get(i),locale, bundles[i].getLocale()));
						} catch (MissingResourceException e) {
							log.warn(e);
						}
					}
				} else {
					bundles = new ResourceBundle[0];
				}
			}

			/**
			 * Check each bundle in the locale. The most recently added bundle takes precedence.
			 * @param key The key to get the string for.
			 */
			String getString(String key) {
				String ret = null;
				if (bundles != null) {
					// Searched from the end so a later-added bundle overrides an earlier one with
					// the same key.
					for (int i = bundles.length - 1; i >= 0; i--) {
						if (bundles[i] != null && bundles[i].containsKey(key)) {
							try {
								ret = bundles[i].getString(key);
								break;
							} catch (MissingResourceException e) {
								// This indicates an error; even though it promised it was present, there's nothing, here.
							}
						}
					}
				}
				return ret;
			}
		}
	}

	/**
	 * Classloader used at a bundle group level. Lookup order:
	 * <p/>
	 * <ol><li>The language pack loader, if one is set.</li>
	 * <li>The loader that this was set up with. It is weakly held, so it may no longer be present.</li>
	 * <li>The default parent lookup.</li></ol>
	 */
	protected class BundleGroupClassLoader extends ClassLoader {
		/**
		 * Weak so a registered module's classloader can be collected after the module unloads.
		 */
		private final WeakReference<ClassLoader> weakReference;

		public BundleGroupClassLoader(ClassLoader wrapped) {
			this.weakReference = new WeakReference<>(wrapped);
		}

		@Override
		public URL getResource(final String name) {
			log.debug(String.format("BundleGroupClassLoader#getResource(\"%s\")", name));
			URL ret = null;
			if (getLangPackLoader() != null) {
				ret = getLangPackLoader().getResource(name);
			}
			if (ret == null) {
				final ClassLoader classLoader = this.weakReference.get();
				if (classLoader != null) {
					ret = classLoader.getResource(name);
				}
			}
			return ret == null ? super.getResource(name) : ret;
		}

		@Override
		public Enumeration<URL> getResources(final String name) throws IOException {
			log.debug(String.format("BundleGroupClassLoader#getResources(\"%s\")", name));
			Enumeration<URL> ret = null;
			if (getLangPackLoader() != null) {
				// A non-null empty enumeration from the language-pack loader still ends the
				// search.
				ret = getLangPackLoader().getResources(name);
			}
			if (ret == null) {
				final ClassLoader classLoader = this.weakReference.get();
				if (classLoader != null) {
					ret = classLoader.getResources(name);
				}
			}
			return ret == null ? super.getResources(name) : ret;
		}

		@Override
		public InputStream getResourceAsStream(final String name) {
			log.debug(String.format("BundleGroupClassLoader#getResourceAsStream(\"%s\")", name));
			InputStream ret = null;
			if (getLangPackLoader() != null) {
				ret = getLangPackLoader().getResourceAsStream(name);
			}
			if (ret == null) {
				final ClassLoader classLoader = this.weakReference.get();
				if (classLoader != null) {
					ret = classLoader.getResourceAsStream(name);
				}
			}
			return ret == null ? super.getResourceAsStream(name) : ret;
		}

		public boolean isValid() {
			return this.weakReference.get() != null;
		}
	}

	/**
	 * Counts key lookups per bundlename and key, and periodically writes the counts to a file.
	 */
	protected class KeyTracker extends Thread {
		boolean stopped = false;
		/**
		 * Guarded by its own monitor because lookups from many threads call updateKey.
		 */
		Map<String, Integer> keyVals = new HashMap<>();
		File targetFile;
		int rate = 60000;

		public KeyTracker() {
			super("gateway-bundleutil-keyranking");
			setDaemon(true);
			String path = SystemProps.I18N_KEY_RANKING_FOLDER.getValueOrNull();
			if (StringUtils.isBlank(path)) {
				path = System.getProperty("java.io.tmpdir");
				LogManager.getLogger(BundleUtil.class).info(String.format("Folder was not specified for key rank file, will use: %s", path));
			}
			targetFile = new File(path, "bundlekey_index.txt");

			rate = SystemProps.I18N_KEY_RANKING_RATE.getValue();
		}

		public void updateKey(String bundlename, String key) {
			synchronized (keyVals) {
				// "|" joins the group prefix and key, e.g. "Cygnet|title".
				String fullKey = String.format("%s|%s", bundlename, key);
				Object val = keyVals.get(fullKey);
				Integer count = 0;
				if (val != null) {
					count = (Integer) val;
				}
				keyVals.put(fullKey, ++count);
			}
		}

		@Override
		public void run() {
			try {
				while (!stopped) {
					sleep(rate);
					writeToDisk();
				}
			} catch (Exception e) {
				LogManager.getLogger(getClass()).error("Error in KeyTracker.", e);
			}
		}

		protected void writeToDisk() throws Exception {
			BufferedWriter fw = null;
			try {
				// The file is rewritten in full each cycle with all counts since start.
				fw = new BufferedWriter(new FileWriter(targetFile));
				// Held while writing so counts do not change mid-iteration; lookups block during
				// file I/O.
				synchronized (keyVals) {
					for (String k : keyVals.keySet()) {
						fw.write(String.format("%s=%d", k, keyVals.get(k)));
						fw.newLine();
					}
				}
				fw.flush();
			} finally {
				IOUtils.closeQuietly(fw);
			}
			LogManager.getLogger(getClass()).info(String.format("Bundle key index stored to file: %s", targetFile.getPath()));
		}
	}
}
