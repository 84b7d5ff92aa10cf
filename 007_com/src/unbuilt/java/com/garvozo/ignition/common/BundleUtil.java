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
 * <p>The resource bundle utility class for managing all aspects
 * of resource bundle usage in Ignition.  In order to minimize overhead,
 * very few checks are done for easily avoidable situations.  This should
 * be assumed with all 'lookup' methods of this class.
 */
public class BundleUtil {

	protected ClassLoader baseLoader;
	protected ClassLoader langPackLoader;
	protected BundleGroup commonGroup;
	protected ConcurrentMap<String, BundleGroup> subGroups;

	private static final Pattern REPLACEMENT_PATTERN = Pattern.compile("\\$\\{.*\\}");

	protected List<ReplaceToken> replacements;

	protected Map<String, Version> versionCache;

	protected Logger log;

	private KeyTracker tracker = null;

	/**
	 * Built eagerly, so the constructor's system-property reads, bundle loading and any debug or
	 * key-ranking threads all run when the class is first touched.
	 */
	private final static BundleUtil INSTANCE = new BundleUtil();

	private final Set<Locale> supportedLocales = new HashSet<Locale>();
	private final List<URL> externalBundleLocations = new ArrayList<URL>();

	public static BundleUtil get() {
		return INSTANCE;
	}

	public static String i18n(String key, Object... args) {
		return BundleUtil.get()
				.getStringLenient(key, args);
	}

	public static String i18n(Locale locale, String key, Object... args) {
		return BundleUtil.get()
				.getStringLenient(locale, key, args);
	}

	private BundleUtil() {
		subGroups = new ConcurrentHashMap<String, BundleGroup>();
		replacements = new CopyOnWriteArrayList<ReplaceToken>();
		versionCache = new HashMap<String, Version>();
		log = Logger.getLogger("Common.BundleUtil");

		configureCoreOptions();
		configureDebugOptions();

		// The common group must exist before the replacements below, since getString reads
		// commonGroup and would fail if it were still null.
		commonGroup = new BundleGroup(getClass().getClassLoader());
		commonGroup.addBundle("common");

		// Replacement values are read once here; a language pack added later does not change them,
		// and a missing key passes null, which ReplaceToken rejects with NullPointerException.
		addReplacement("COMPANY", getString("company.name"));
		addReplacement("GATEWAY", getString("gateway.name"));
		addReplacement("DESIGNER", getString("designer.name"));
		addReplacement("CLIENT", getString("client.name"));
		addReplacement("PLATFORM", getString("platform.name"));
		addReplacement("URL", getString("company.url"));

		// Key ranking is only on when the property is exactly "true"; otherwise tracker stays null
		// and lookups skip counting.
		if ("true".equals(System.getProperty("ignition.i18n.keyranking.enabled"))) {
			tracker = new KeyTracker();
			tracker.start();
		}
	}

	public static boolean isWhiteLabeled() {
		// Compares against the same literal used as the getAntString fallback, so an unfilled
		// @token@ company name also counts as not white-labeled.
		return !"Inductive Automation".equals(get().getCompanyName());
	}

	/**
	 * Add any externally provided language pack jars (or just directories of properties files) to our lookup process.
	 *
	 * @param locations the list of resources to look for our languages.
	 */
	public void addExternalLookupLocations(List<URL> locations) {
		if (locations == null || locations.isEmpty()) {
			return;
		}

		externalBundleLocations.addAll(locations);
		// Locations accumulate across calls, so each call builds a new loader over every location
		// added so far; this loader has the default parent, not baseLoader.
		if (!externalBundleLocations.isEmpty()) {
			updateLanguagePackLoader(new URLClassLoader(externalBundleLocations.toArray(new URL[externalBundleLocations.size()])));
		}
	}

	/**
	 * Force a recreation of our classloaders from the base loader and the external lookup locations.
	 */
	protected void refreshClassLoaders() {
		// Falls back to this class's loader when no base loader is registered.
		ClassLoader base = baseLoader == null ? getClass().getClassLoader() : baseLoader;
		if (!externalBundleLocations.isEmpty()) {
			updateLanguagePackLoader(new URLClassLoader(externalBundleLocations.toArray(new URL[externalBundleLocations.size()]), base));
		} else {
			updateLanguagePackLoader(base);
		}
	}

	/**
	 * Each group caches ResourceBundle arrays per locale, so every group is reset to make later
	 * lookups pass through the new loader.
	 */
	protected void updateLanguagePackLoader(ClassLoader loader) {
		langPackLoader = loader;

		// Null check matters because the constructor can reach here through configureDebugOptions
		// before commonGroup is assigned.
		if (commonGroup != null) {
			commonGroup.resetBundles();
		}

		for (BundleGroup bg : subGroups.values()) {
			bg.resetBundles();
		}
	}

	/**
	 * Register a base classloader - fallback location for lookups.
	 *
	 * @param loader reference to the base classloader
	 */
	public void registerBaseClassLoader(ClassLoader loader) {
		baseLoader = loader;
		refreshClassLoaders();
	}

	public List<Locale> getSupportedLocales() {
		List<Locale> ret = new ArrayList<Locale>();

		// English is listed first, and only once even when it is also in supportedLocales.
		if (!supportedLocales.contains(Locale.ENGLISH)) {
			// English is always supported!
			ret.add(Locale.ENGLISH);
		}

		if (!supportedLocales.isEmpty()) {
			ret.addAll(supportedLocales);
		}

		return ret;
	}

	public void addSupportedLocales(Collection<Locale> locales) {
		supportedLocales.addAll(locales);
	}

	/**
	 * Locale codes are separated by ';', e.g. "fr;de" yields two locales; each piece is used as a
	 * language code as is.
	 */
	private void configureCoreOptions() {
		try {
			String locales = System.getProperty("javaws.ignition.i18n.loaded_locales");
			if (!StringUtils.isBlank(locales)) {
				String[] codes = locales.split(";");
				for (String cd : codes) {
					supportedLocales.add(new Locale(cd));
				}
			}
		} catch (Exception e) {
			log.error("Error loading available locale list.", e);
		}
	}

	private void configureDebugOptions() {
		boolean isEnabled = false;
		boolean webstartScope = false;

		if ("true".equals(System.getProperty("ignition.i18n.debug"))) { // Run local
			isEnabled = true;
		} else if ("true".equals(System.getProperty("javaws.ignition.i18n.debug"))) { // Run via webstart
			isEnabled = true;
			webstartScope = true;
		}

		if (isEnabled) {
			List<URL> debugSearchPaths = new ArrayList<URL>();
			// The webstart and local modes read separately prefixed properties; paths and locales
			// are both ';'-separated.
			String basePath = webstartScope ? System.getProperty("javaws.ignition.i18n.sourcedir") : System.getProperty("ignition.i18n.sourcedir");

			try {
				if (basePath != null) {
					String[] subPaths = basePath.split(";");
					for (String path : subPaths) {
						File f = new File(path);
						try {
							// A path that cannot become a URL is skipped so the remaining paths
							// are still used.
							debugSearchPaths.add(f.toURL());
						} catch (MalformedURLException e) {
						}
					}
				}

				String testLocales = webstartScope ? System.getProperty("javaws.ignition.i18n.locales") : System.getProperty("ignition.i18n.locales");
				if (!StringUtils.isBlank(testLocales)) {
					String[] codes = testLocales.split(";");
					for (String cd : codes) {
						supportedLocales.add(new Locale(cd));
					}
				}
			} catch (Exception e) {
				log.error("Error initializing debug localization parameters.", e);
			}

			if (!debugSearchPaths.isEmpty()) {
				addExternalLookupLocations(debugSearchPaths);
			}

			// Debug mode only: every 30 s the JDK bundle cache and all group caches are dropped so
			// edited properties files are reloaded; the daemon flag keeps this loop from holding
			// the JVM open.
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
	 * Clears the ResourceBundle cache by reflectively hitting a private field, then resets all bundle groups.
	 */
	private void clearResourceCache() {
		// Depends on a private JDK field named cacheList; if it is missing or inaccessible the
		// error is logged and the group resets below still run.
		Class myClass = ResourceBundle.class;
		try {
			Field cacheList = myClass.getDeclaredField("cacheList");
			cacheList.setAccessible(true);
			((Map) cacheList.get(java.util.ResourceBundle.class)).clear();
			log.debug("Resource cache cleared.");
		} catch (Exception e) {
			log.error("Error clearing resource bundle cache.", e);
		}

		for (BundleGroup bg : subGroups.values()) {
			bg.resetBundles();
		}
		commonGroup.resetBundles();
	}

	public ClassLoader getLangPackLoader() {
		return this.langPackLoader;
	}

	/**
	 * Add a custom text replacement to occur during lookups. ${key} in the lookup return will be replaced by value -
	 * ${L_key} will be replaced by value in lower case.
	 *
	 * @param key   the replacement key
	 * @param value the value to proxy for the key
	 */
	public void addReplacement(String key, String value) {
		// Remove and add share one lock so two concurrent calls for the same key cannot leave two
		// tokens.
		synchronized (replacements) {
			// Make sure there is only one token with that key...
			removeReplacement(key);
			replacements.add(new ReplaceToken(key, value));
		}
	}

	/**
	 * Remove a replacement token from our list.
	 *
	 * @param key the key to remove
	 * @return true if the key was found and removed, false otherwise. False does not necessarily mean an error.
	 */
	public boolean removeReplacement(String key) {
		boolean found = false;
		List<ReplaceToken> removals = new LinkedList<ReplaceToken>();
		// Collects matches first and removes them afterwards, so every token with the key goes,
		// not only the first.
		for (Iterator<ReplaceToken> iter = replacements.iterator(); iter.hasNext(); ) {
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
	 * Adds a bundle under a given prefix.
	 *
	 * @param prefix     the class prefix for the group
	 * @param bundleName the name/path to the bundle file
	 * @param owner      the class loader which is used to pull to the resource bundle
	 */
	public void addBundle(String prefix, ClassLoader owner, String bundleName) {
		if (log.isDebugEnabled()) {
			log.debug("Adding bundle: " + prefix + "->" + bundleName + ".properties");
		}
		// putIfAbsent keeps an existing group and its class loader; a later owner for the same
		// prefix is ignored, and only the bundle name is added.
		subGroups.putIfAbsent(prefix, new BundleGroup(owner));
		BundleGroup bg = subGroups.get(prefix);
		bg.addBundle(bundleName);
	}

	/**
	 * Remove a specific bundle from a prefix key.  If no bundles are left within the key prefix entry, that prefix's entry is removed.
	 *
	 * @param clazz bundle classname
	 */
	public void removeBundle(Class<?> clazz) {
		// Prefix is the simple name and the bundle path is the class name with '.' replaced by
		// '/', matching addBundle(Class).
		removeBundle(clazz.getSimpleName(), clazz.getName().replace('.', '/'));
	}

	/**
	 * Removes all bundles under a prefix.
	 *
	 * @param prefix the bundle prefix
	 */
	public void removeBundle(String prefix) {
		if (log.isDebugEnabled()) {
			log.debug("Removing all bundles under: " + prefix);
		}
		// Drops the whole group regardless of how many bundles it holds.
		subGroups.remove(prefix);
	}

	/**
	 * Remove a specific bundle from a prefix key.  If no bundles are left within the key prefix entry, that prefix's entry is removed.
	 *
	 * @param prefix     the prefix which holds the entry
	 * @param bundleName bundle name
	 */
	public void removeBundle(String prefix, String bundleName) {
		if (log.isDebugEnabled()) {
			log.debug("Removing all bundle: " + prefix + "->" + bundleName + ".properties");
		}
		BundleGroup group = subGroups.get(prefix);
		if (group != null) {
			group.removeBundle(bundleName);
			if (group.isEmpty()) {
				subGroups.remove(prefix);
			}
		}
	}

	/**
	 * Adds a bundle derived from the classloader and classname passed in.
	 *
	 * @param clazz the class to load the bundle from and to grab the prefix from (simplename)
	 */
	public void addBundle(Class<?> clazz) {
		addBundle(clazz.getSimpleName(), clazz.getClassLoader(), clazz.getName().replace('.', '/'));
	}

	public void addBundle(String prefix, Class<?> clazz, String bundleName) {
		String pkg = clazz.getName();
		// Keeps the package with its trailing dot, e.g. "a.b.Foo" with "res" gives "a/b/res".
		pkg = pkg.substring(0, pkg.lastIndexOf('.') + 1);
		addBundle(prefix, clazz.getClassLoader(), pkg.replace('.', '/') + bundleName);
	}

	/**
	 * Adds a bundle to the common group.  This group is searched with the full key before any prefixed group.
	 *
	 * @param bundleName the fully qualified path to the bundle in the classloader
	 */
	public void addCommonBundle(String bundleName) {
		commonGroup.addBundle(bundleName);
	}

	/**
	 * Lookup a key for a mnemonic (a shortcut key for windows menus).
	 *
	 * @param keyName  the key
	 * @param fallBack the character to return if the bundle lookup did not return anything
	 * @return either the first character of the value found in the resource bundle for the key,
	 * or if the lookup returned a blank or null string, the fallback char.
	 */
	public char getMnemonic(String keyName, char fallBack) {
		String val = getString(keyName);
		// Blank includes null and whitespace-only values, both of which give the fallback.
		return StringUtils.isBlank(val) ? fallBack : val.charAt(0);
	}

	/**
	 * Looks up a resource bundle entry. Uses ¿keyName? as the fallback in the event that the value could not be found.
	 *
	 * @param keyName the key to pull from the resource bundle
	 * @return the resource bundle's value for said key, or the fallback result included above
	 */
	public String getStringLenient(String keyName) {
		return getStringLenient(Locale.getDefault(), keyName);
	}

	/**
	 * Looks up a resource bundle entry and formats it with the given args. Uses ¿keyName? as the fallback.
	 *
	 * @param keyName    the key to pull from the resource bundle
	 * @param formatArgs the args to format the value with
	 * @return the resource bundle's value for said key, or the fallback result included above
	 */
	public String getStringLenient(String keyName, Object... formatArgs) {
		return getStringLenient(Locale.getDefault(), keyName, formatArgs);
	}

	public String getStringLenient(Locale locale, String keyName, Object... formatArgs) {
		String ret = getString(locale, keyName, formatArgs);
		if (ret == null) {
			// A missing key, or a null key, comes back as the key wrapped in ¿ ? instead of null.
			return "¿" + keyName + "?";
		}
		return ret;
	}

	/**
	 * Looks up an entry in the bundles. Does NOT throw exceptions for missing entries.
	 * Does not do any formatting.
	 *
	 * @param keyName the key to pull from the resource bundle
	 * @return the result of the key's lookup or null if not found
	 */
	public String getString(String keyName) {
		return getString(Locale.getDefault(), keyName, null);
	}

	/**
	 * Looks up an entry in a resource bundle. Does NOT throw exceptions for missing entries.
	 * The full key is looked up in the commonGroup first. If it is not found there and the key
	 * has the form subgroup.{bundlekey}, the bundlekey is looked up in that subgroup.
	 * <p/>
	 * The found value is formatted with formatArgs.
	 *
	 * @param keyName    the key to pull from the resource bundle
	 * @param formatArgs array of objects to do formatting on
	 * @return the result of the key's lookup or null if not found or keyName is null
	 */
	public String getString(String keyName, Object... formatArgs) {
		return getString(Locale.getDefault(), keyName, formatArgs);
	}

	public String getString(Locale locale, String keyName) {
		return getString(locale, keyName, null);
	}

	public String getString(Locale locale, String keyName, Object... formatArgs) {
		String ret = getDefinedString(locale, keyName);
		// Replacements are applied before formatting, so format args are never scanned for ${...}
		// tokens.
		ret = FormatUtil.formatSafe(log, ret, formatArgs);
		return ret;
	}

	public String getDefinedString(final Locale locale, final String keyName) {
		String raw = getRawString(locale, keyName);
		if (raw == null) {
			return null;
		}
		return applyReplacements(raw);
	}

	public boolean isKeyPresent(String keyName) {
		return getRawString(Locale.getDefault(), keyName) != null;
	}

	protected String getRawString(Locale locale, String key) {
		if (key == null) {
			return null;
		}

		// The full key is tried in the common group first; the prefix split happens only when that
		// misses.
		String ret = commonGroup.getRawString(locale, key);

		if (ret == null) {
			//lookup keyname segments
			int firstDot = key.indexOf('.');
			// A leading dot (firstDot == 0) or no dot skips the subgroup lookup; "a.b.c" looks up
			// "b.c" in group "a".
			if (firstDot > 0) {
				String subString = key.substring(0, firstDot);
				String subKey = key.substring(subString.length() + 1);
				BundleGroup group = subGroups.get(subString);
				if (group != null) {
					ret = group.getRawString(locale, subKey);
				}

				// Subgroup lookups are counted even when no group or value is found; common hits
				// are counted with an empty bundle name.
				if (tracker != null) {
					tracker.updateKey(subString, subKey);
				}
			}
		} else {
			if (tracker != null) {
				tracker.updateKey("", key);
			}
		}

		return ret;
	}

	protected String applyReplacements(String source) {
		// A quick check lets strings without "${...}" skip all token passes; tokens are applied in
		// the order they were added.
		if (REPLACEMENT_PATTERN.matcher(source).find()) {
			Iterator<ReplaceToken> itr = replacements.iterator();
			while (itr.hasNext()) {
				ReplaceToken token = itr.next();
				source = token.replace(source);
			}
		}

		return source;
	}

	/**
	 * Looks up a colorcode in the resource system.  If it is not found,
	 * or cannot be converted to a color, it will use the defaultColor value.
	 *
	 * @param keyName      the key to pull from the resource bundle
	 * @param defaultColor the color to return if the resources could not satisfy the lookup
	 * @return the color for the key's lookup, or defaultColor.
	 */
	public Color getColor(String keyName, Color defaultColor) {
		String val = getString(keyName);
		if (val == null)
			return defaultColor;

		try {
			return TypeUtilities.toColor(val);
		} catch (ClassCastException e) {
			return defaultColor;
		}
	}

	/**
	 * Returns true only if the value of the key is exactly "true".
	 *
	 * @param keyName the key for the boolean to extract
	 * @return an appropriate boolean value based on the value of the key, false if the keyname could not be found.
	 */
	public boolean getBoolean(String keyName) {
		return "true".equals(getString(keyName));
	}

	/**
	 * Fetches an integer from this bundleutil.
	 *
	 * @param keyName the key to query
	 * @return the integer value as presented by the resource bundle
	 * @throws NumberFormatException if the key has no defined value or the result cannot be coerced into an int
	 */
	public int getInt(String keyName) {
		// A missing key passes null, which Integer.parseInt rejects with NumberFormatException.
		return Integer.parseInt(getString(keyName));
	}

	/**
	 * Gets the name of the software company producing Ignition.
	 *
	 * @return the company name, or some form of it
	 */
	public String getCompanyName() {
		return getAntString("company.name", "Inductive Automation");
	}

	/**
	 * Gets the name of the gateway.
	 *
	 * @return the known name for a gateway
	 */
	public String getGatewayName() {
		return getAntString("gateway.name", "Gateway");
	}

	/**
	 * Gets the name of the client.
	 *
	 * @return the client name as defined by company, or Client as a fall back.
	 */
	public String getClientName() {
		return getAntString("client.name", "Client");
	}

	/**
	 * Gets the name of the designer.
	 *
	 * @return the designer name as defined by company, or Designer as a fall back
	 */
	public String getDesignerName() {
		return getAntString("designer.name", "Designer");
	}

	/**
	 * Gets the name of the platform.
	 *
	 * @return the platform name (readable format)
	 */
	public String getPlatformName() {
		return getAntString("platform.name", "SCADARail");
	}

	// Falls back to def when the value is still an unreplaced @token@ placeholder
	private String getAntString(String key, String def) {
		String ret = getString(key);
		// A value such as "@company@" counts as unfilled and yields def; a missing key still
		// returns null.
		if (ret != null && ret.startsWith("@") && ret.endsWith("@")) {
			ret = def;
		}
		return ret;
	}

	/**
	 * Gets the version for the passed in prefix.
	 * <p/>
	 * For short versions of version numbers @see getVersionStringShort
	 * <p/>
	 * This method attempts to resolve [prefix.version] as a system property. If not found, then it will attempt to use language resources.
	 * The result is cached per prefix.
	 *
	 * @param prefix the bundle prefix
	 * @return the parsed version
	 */
	public Version getVersion(String prefix) {

		// Try to pull it from the cache.
		if (versionCache.containsKey(prefix))
			return versionCache.get(prefix);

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
		return getVersion(module).getVerboseString();
	}

	/**
	 * Gets the short version string.
	 *
	 * @param module the subgroup (first segment of a key lookup)
	 * @return the short version string
	 */
	public String getVersionStringShort(String module) {
		return getVersion(module).toString();
	}

	private static class ReplaceToken {
		private final String key;
		private final Pattern keyPattern;
		private final String value;

		private final Pattern lcasePattern;
		private final String lcaseValue;

		public ReplaceToken(String key, String value) {
			if (key == null)
				throw new NullPointerException("ReplaceToken key cannot be null.");
			if (value == null)
				throw new NullPointerException("ReplaceToken value cannot be null.");
			this.key = key;
			// LITERAL makes "$", "{" and "}" plain text, and quoteReplacement keeps "$" or "\" in
			// values from being read as group references.
			this.keyPattern = Pattern.compile("${" + key + "}", Pattern.LITERAL);
			this.value = Matcher.quoteReplacement(value);
			// ${L_key} gets the value lower-cased with the default locale.
			this.lcasePattern = Pattern.compile("${L_" + key + "}", Pattern.LITERAL);
			this.lcaseValue = Matcher.quoteReplacement(value.toLowerCase());

		}

		public String replace(String source) {
			source = keyPattern.matcher(source).replaceAll(value);
			return lcasePattern.matcher(source).replaceAll(lcaseValue);
		}
	}

	// POJO to make code a little cleaner in the BundleUtil class.  Caches the
	// Locales for bundles and reloads them if they are cleared.
	private class BundleGroup {
		protected Map<Locale, LocaleCache> bundles;

		protected List<String> bundleNames;

		protected final BundleGroupClassLoader classLoader;

		BundleGroup(ClassLoader loader) {
			bundles = new ConcurrentHashMap<Locale, LocaleCache>();
			bundleNames = new ArrayList<String>();
			classLoader = new BundleGroupClassLoader(loader);

		}

		/**
		 * Any change to bundle names drops all locale caches, so they are rebuilt with the new
		 * list on next use.
		 */
		public synchronized void addBundle(String name) throws MissingResourceException {
			bundleNames.add(name);
			bundles.clear();
		}

		public synchronized void removeBundle(String name) {
			bundleNames.remove(name);
			bundles.clear();
		}

		public synchronized void resetBundles() {
			ResourceBundle.clearCache(classLoader);
			bundles.clear();
		}

		public boolean isEmpty() {
			return bundleNames.isEmpty();
		}

		/**
		 * Grabs a rawstring from this group's bundles for the given locale, checking the most recently added bundle first.
		 *
		 * @param locale the locale to check
		 * @param key    the key to look for
		 * @return a string if found, null if missing
		 */
		protected String getRawString(Locale locale, String key) {
			return getCache(locale).getString(key);

		}

		/**
		 * Fetches the cache corresponding to this locale.  If it doesn't find it, it *CREATES IT*.
		 */
		@SuppressWarnings("unused")
		protected LocaleCache getCache(Locale locale) {
			// Two threads may each build a cache for the same locale; the later put wins and both
			// results are equivalent.
			LocaleCache ret = bundles.get(locale);
			if (ret == null) {
				synchronized (this) {
					ret = new LocaleCache(locale, bundleNames);
					bundles.put(locale, ret);
				}
			}
			return ret;
		}

		private class LocaleCache {
			ResourceBundle[] bundles;

			LocaleCache(Locale locale, List<String> bundleNames) {
				// Once the wrapped loader is collected no bundles load, so every lookup in this
				// group returns null.
				ClassLoader loader = classLoader.isValid() ? classLoader : null;
				if (loader != null) {
					bundles = new ResourceBundle[bundleNames.size()];
					for (int i = 0; i < bundleNames.size(); i++) {
						try {
							bundles[i] = ResourceBundle.getBundle(bundleNames.get(i), locale, loader);
							log.debug(String.format("Requested load of resource bundle '%s' for locale '%s', received bundle for '%s'",
									bundleNames.get(i), locale, bundles[i].getLocale()));
						} catch (MissingResourceException e) {
							// A missing bundle leaves a null slot and the rest still load.
							log.warn(e);
						}
					}
				} else {
					bundles = new ResourceBundle[0];
				}
			}

			String getString(String key) {
				String ret = null;
				if (bundles != null) {
					// Scans from the end so the most recently added bundle overrides earlier ones
					// for the same key.
					for (int i = bundles.length - 1; i >= 0; i--) {
						if (bundles[i] != null) {
							try {
								ret = bundles[i].getString(key);
								break;
							} catch (MissingResourceException e) {
							}
						}
					}
				}
				return ret;
			}
		}
	}

	/**
	 * Provides a 'chain' of language resources distinct to a module. The reason for the weak reference is that we are usually wrapping another classloader, and if our partner
	 * goes away, we want to float away.
	 */
	protected class BundleGroupClassLoader extends ClassLoader {
		private final WeakReference<ClassLoader> weakReference;

		public BundleGroupClassLoader(ClassLoader wrapped) {
			this.weakReference = new WeakReference<ClassLoader>(wrapped);
		}

		public URL getResource(String name) {
			log.debug(String.format("BundleGroupClassLoader#getResource(\"%s\")", name));

			URL ret = null;

			//get the external resource first...
			if (getLangPackLoader() != null) {
				ret = getLangPackLoader().getResource(name);
			}

			if (ret == null) {
				ClassLoader classLoader = weakReference.get();
				if (classLoader != null) {
					ret = classLoader.getResource(name);
				}
			}

			return ret == null ? super.getResource(name) : ret;
		}

		public Enumeration<URL> getResources(String name) throws IOException {
			log.debug(String.format("BundleGroupClassLoader#getResources(\"%s\")", name));
			Enumeration<URL> ret = null;

			//get the external resource first...
			if (getLangPackLoader() != null) {
				ret = getLangPackLoader().getResources(name);
			}

			// A non-null but empty enumeration from the language pack still stops the search.
			if (ret == null) {
				ClassLoader classLoader = weakReference.get();
				if (classLoader != null) {
					ret = classLoader.getResources(name);
				}
			}
			return ret == null ? super.getResources(name) : ret;
		}

		public InputStream getResourceAsStream(String name) {
			log.debug(String.format("BundleGroupClassLoader#getResourceAsStream(\"%s\")", name));
			InputStream ret = null;

			//get the external resource first...
			if (getLangPackLoader() != null) {
				ret = getLangPackLoader().getResourceAsStream(name);
			}

			if (ret == null) {
				ClassLoader classLoader = weakReference.get();
				if (classLoader != null) {
					ret = classLoader.getResourceAsStream(name);
				}
			}

			return ret == null ? super.getResourceAsStream(name) : ret;
		}

		public boolean isValid() {
			return weakReference.get() != null;
		}
	}

	/**
	 * Tracks how many lookups we do into the bundles by key. This way we can at least make an informed decision
	 * as to what lookups might be high-frequency and cache-able. To enable it, the following java system property
	 * should be set: -Dignition.i18n.keyranking.enabled=true
	 */
	protected class KeyTracker extends Thread {
		/**
		 * Nothing in this class sets stopped, so the loop ends only on an exception.
		 */
		boolean stopped = false;

		Map<String, Integer> keyVals = new HashMap<String, Integer>();

		File targetFile;

		int rate = 60 * 1000;

		public KeyTracker() {
			super("gateway-bundleutil-keyranking");
			this.setDaemon(true);

			String path = System.getProperty("ignition.i18n.keyranking.folder");
			if (StringUtils.isBlank(path)) {
				path = System.getProperty("java.io.tmpdir");
				LogManager.getLogger(BundleUtil.class).info(String.format("Folder was not specified for key rank file, will use: %s", path));
			}

			this.targetFile = new File(path, "bundlekey_index.txt");

			String rateVal = System.getProperty("ignition.i18n.keyranking.rate");
			if (!StringUtils.isBlank(rateVal)) {
				try {
					// A rate that fails to parse keeps the 60000 ms default.
					this.rate = Integer.parseInt(rateVal);
				} catch (Exception e) {
				}
			}
		}

		public void updateKey(String bundlename, String key) {
			synchronized (keyVals) {
				// Entries are keyed "bundle|key", e.g. "|company.name" for a common-group hit.
				String fullKey = String.format("%s|%s", bundlename, key);
				Object val = keyVals.get(fullKey);
				Integer count = 0;
				if (val != null) {
					count = (Integer) val;
				}
				keyVals.put(fullKey, count + 1);
			}
		}

		public void run() {
			try {
				while (!stopped) {
					sleep(rate);
					writeToDisk();
				}
			} catch (Exception e) {
				LogManager.getLogger(this.getClass()).error("Error in KeyTracker.", e);
			}
		}

		protected void writeToDisk() throws Exception {
			BufferedWriter fw = null;
			try {
				// The file is rewritten with every count each time, not appended.
				fw = new BufferedWriter(new FileWriter(targetFile));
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

			LogManager.getLogger(this.getClass()).
					info(String.format("Bundle key index stored to file: %s", targetFile.getPath()));

		}
	}
}
