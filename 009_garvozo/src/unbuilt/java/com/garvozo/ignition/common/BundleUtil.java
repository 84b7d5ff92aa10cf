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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Assignable to all modules as a way of loading string resources that may be replaced at runtime by extensions.
 */
public class BundleUtil {

	/**
	 * baseLoader stays null until registerBaseClassLoader is called. Every group asks
	 * langPackLoader before its own loader.
	 */
	protected ClassLoader baseLoader, langPackLoader;

	protected BundleGroup commonGroup;

	/**
	 * Keyed by the text before the first dot of a lookup key, e.g. "login" for "login.title".
	 */
	protected ConcurrentMap<String, BundleGroup> subGroups = new ConcurrentHashMap<String, BundleGroup>();

	/**
	 * Tokens are applied in insertion order on every lookup. Compound actions lock the list
	 * itself, not just single calls on the wrapper.
	 */
	protected List<ReplaceToken> replacements = Collections.synchronizedList(new ArrayList<ReplaceToken>());

	/**
	 * Entries are never removed, so each prefix's version is read once for the life of the
	 * process.
	 */
	protected Map<String, Version> versionCache = new HashMap<String, Version>(); // Cached version numbers for each
																																								// module.

	protected Logger log = Logger.getLogger("Common.BundleUtil");

	private KeyTracker tracker = null; // Tracks key access if enabled

	private static final BundleUtil instance = new BundleUtil();

	/**
	 * States whether locales other that the default are available through this system. For applet and web start clients
	 * this should typically remain empty as we dump all the jars for all locales into the jar cache on the client. The
	 * exception being when we are under the localization debugger.
	 */
	private final Set<Locale> supportedLocales = new HashSet<Locale>();

	private final List<URL> externalBundleLocations = new ArrayList<URL>();

	public static BundleUtil get() {
		return instance;
	}

	/**
	 * A much shorter convenience method for pulling strings out of the resource bundle. Assumes the default locale. The
	 * name is short so that it can be used in ... for loops and looks fancy.
	 * 
	 * @param key
	 *          The key string for the string to get.
	 * @param args
	 *          One or more arguments to substitute using "String.format" formatting.
	 * @return
	 */
	public static String __(String key, Object... args) {
		return get().getStringLenient(key, args);
	}

	public static String ___2(Locale locale, String key, Object... args) {
		return get().getStringLenient(locale, key, args);
	}

	/**
	 * Creates the common bundle group, which covers all bundles that aren't within specified subGroups, and registers
	 * the default replacement tokens.
	 */
	private BundleUtil() {

		// Both run before commonGroup exists. The debug path may reach updateLanguagePackLoader,
		// which is why that method tolerates a null commonGroup.
		configureCoreOptions();
		configureDebugOptions();

		// The 'base' loader initially will just be the loader for this class. This is where our core translations live.
		commonGroup = new BundleGroup(getClass().getClassLoader());

		// Common is the only bundle we always try to load.
		commonGroup.addBundle("common");

		// Must follow the "common" bundle registration, since these values are read from it.
		addReplacement("COMPANY", getString("company.name"));
		addReplacement("GATEWAY", getString("gateway.name"));
		addReplacement("DESIGNER", getString("designer.name"));
		addReplacement("CLIENT", getString("client.name"));
		addReplacement("PLATFORM", getString("platform.name"));
		addReplacement("URL", getString("company.url"));

		// Created after the replacements are read, so lookups made during construction are not
		// ranked.
		if ("true".equals(System.getProperty("ignition.i18n.keyranking.enabled"))) {
			tracker = new KeyTracker();
			tracker.start();
		}
	}

	public static boolean isWhiteLabeled() {
		// True whenever company.name resolves to anything other than the default. That includes a
		// missing key, because getAntString then returns null.
		return !"Example Controls".equals(get().getCompanyName());
	}

	/**
	 * Adds locations in which external bundles are searched, and rebuilds the language pack loader from all known
	 * locations.
	 */
	public void addExternalLookupLocations(List<URL> locations) {
		// Null or empty input leaves the current loader untouched.
		if (locations == null || locations.size() == 0)
			return;

		externalBundleLocations.addAll(locations);
		// Rebuilds from every location added so far, not only the new ones. The loader gets no
		// explicit parent, so it delegates to the system class loader rather than to baseLoader.
		if (externalBundleLocations.size() > 0)
			updateLanguagePackLoader(new URLClassLoader(externalBundleLocations.toArray(new URL[externalBundleLocations.size()])));
	}

	/**
	 * Regenerates the classloader which wraps our core bundles.
	 */
	protected void refreshClassLoaders() {

		// A registered base loader replaces this class's loader as the fallback.
		ClassLoader base = baseLoader == null ? getClass().getClassLoader() : baseLoader;
		if (externalBundleLocations.size() > 0) {
			// With base as parent, standard delegation asks base first and only then the external
			// locations.
			updateLanguagePackLoader(new URLClassLoader(externalBundleLocations.toArray(new URL[externalBundleLocations.size()]), base));
		} else {
			// Without external locations, the base loader itself serves as the language pack
			// loader.
			updateLanguagePackLoader(base);
		}

	}

	/**
	 * Clearing every group's cached bundles forces the next lookup to reload through the new
	 * loader.
	 */
	protected void updateLanguagePackLoader(ClassLoader loader) {
		langPackLoader = loader;
		// Null while the constructor is still running; see configureDebugOptions.
		if (commonGroup != null) {
			commonGroup.resetBundles();
		}

		for (BundleGroup bg : subGroups.values()) {
			bg.resetBundles();
		}
	}

	/**
	 * Registers a ClassLoader which will be used by all current or future registered bundles. This is intended to allow
	 * the bundle utility to be used with frameworks that create their own ClassLoader, ensuring the correct Classpath.
	 * 
	 * @param cl
	 *          The ClassLoader to use when loading bundles.
	 */
	public void registerBaseClassLoader(ClassLoader cl) {
		baseLoader = cl;
		refreshClassLoaders();
	}

	/**
	 * Returns a list of locales for which we have translation jars.
	 */
	public List<Locale> getSupportedLocales() {
		List<Locale> ret = new ArrayList<Locale>();

		// English is always listed first, unless the set already holds it. The rest follow HashSet
		// order.
		if (!supportedLocales.contains(Locale.ENGLISH))
			ret.add(Locale.ENGLISH); // add the 'default' locale

		if (supportedLocales.size() > 0)
			ret.addAll(supportedLocales);

		return ret;
	}

	/**
	 * Adds a set of locales to the list of supported locales for this bundle util.
	 */
	public void addSupportedLocales(Collection<Locale> locales) {
		supportedLocales.addAll(locales);
	}


	/**
	 * Reads a ";"-separated list such as "en;de", and each entry becomes a language-only Locale. A
	 * failure is logged and keeps the locales added before it.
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
		} catch (final Exception ex) {
			log.error("Error loading available locale list.", ex);
		}
	}

	/**
	 * Checks various system properties to see if debugging is enabled, and configures various debug specific items. This
	 * is called by the constructor.
	 */
	private void configureDebugOptions() {
		// The plain property wins when both are set. Only the javaws. variant switches the later
		// lookups to the javaws.-prefixed properties.
		boolean isEnabled = false; // Are we running in any debug mode
		boolean webstartScope = false; // Are we running inside web start? Only true if in debug mode.

		// Check for generic IDE settings property.
		if ("true".equals(System.getProperty("ignition.i18n.debug"))) {
			isEnabled = true;
		} else if ("true".equals(System.getProperty("javaws.ignition.i18n.debug"))) {
			isEnabled = true;
			webstartScope = true;
		}

		if (isEnabled) {

			// now that we know if we are in debug scope or not, load other debug options
			String[] subPaths;
			List<URL> debugSearchPaths = new ArrayList<URL>();
			// Same ";"-separated format as the locale lists. Each path becomes a file URL used as
			// an external lookup location.
			String basePath = webstartScope ? System.getProperty("javaws.ignition.i18n.sourcedir") : System
					.getProperty("ignition.i18n.sourcedir");
			try {
				// Build up the locations of the i18n source files so we can load resource bundles from them.
				if (basePath != null) {
					subPaths = basePath.split(";");

					for (String path : subPaths) {
						File f = new File(path);
						try {
							// A path that can't form a URL is skipped without a log entry.
							debugSearchPaths.add(f.toURL());
						} catch (MalformedURLException mal) {
							// Silent failure.
						}
					}
				}

				String testLocales = webstartScope ? System.getProperty("javaws.ignition.i18n.locales") : System
						.getProperty("ignition.i18n.locales");

				if (!StringUtils.isBlank(testLocales)) {
					String[] codes = testLocales.split(";");
					for (String cd : codes) {
						supportedLocales.add(new Locale(cd));
					}
				}
			} catch (final Exception ex) {
				log.error("Error initializing debug localization parameters.", ex);
			}

			// Paths collected before a failure in the locale parsing are still registered.
			if (debugSearchPaths.size() > 0) {
				addExternalLookupLocations(debugSearchPaths);
			}

			// Every 30 seconds this drops all cached bundles, so edited source files are picked up
			// while debugging. The first run comes long after the constructor has set commonGroup.
			// Any exception ends the loop for good.
			Thread clearCache = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) {
							Thread.sleep(30000);
							clearResourceCache();
						}
					} catch (final Exception ex) {
						log.error("Error in resource bundle cache clear thread.", ex);
					}
				}
			});
			// Daemon, so it never keeps the JVM alive.
			clearCache.setDaemon(true);
			clearCache.start();
		}
	}

	/**
	 * The JDK cache is cleared first; otherwise the rebuilt group caches would get the same stale
	 * bundles back from ResourceBundle.getBundle.
	 */
	private void clearResourceCache() {
		Class myClass = ResourceBundle.class;
		Field cacheList;

		try {
			// Reads a private static field of ResourceBundle. If that fails, the error is logged
			// and the group caches are still reset.
			cacheList = myClass.getDeclaredField("cacheList");
			cacheList.setAccessible(true); // reflective access to the JDK's internal bundle cache
			((Map) cacheList.get(ResourceBundle.class)).clear();
			log.debug("Resource cache cleared.");
		} catch (final Exception ex) {
			log.error("Error clearing resource bundle cache.", ex);
		}

		for (BundleGroup bg : subGroups.values()) {
			bg.resetBundles();
		}

		commonGroup.resetBundles();

	}

	public ClassLoader getLangPackLoader() {
		return langPackLoader;
	}

	/**
	 * Adds a new replacement token to the list of these things. Replacement tokens will be run on the value before
	 * returning it. Specifying a replacement with with the same key replaces the previous value.
	 * 
	 * @param key
	 * @param value
	 */
	public void addReplacement(String key, String value) {
		// Remove and add run under one lock, so a reader never sees two tokens for the key, or
		// none.
		synchronized (replacements) {
			removeReplacement(key);
			replacements.add(new ReplaceToken(key, value));
		}
	}

	/**
	 * Removes a replacement token from the list of these things. Returns whether something was actually removed.
	 * 
	 * @param key
	 * @return
	 */
	public boolean removeReplacement(String key) {
		boolean found = false;
		synchronized (replacements) {
			Iterator<ReplaceToken> iter = replacements.iterator();
			while (iter.hasNext()) {
				// Removes every token with this key, not just the first.
				if (iter.next().key.equals(key)) {
					iter.remove();
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Adds the specified bundle into the lookup list for the given prefix. Prefixes (for instance, "login") are
	 * used to group resource bundles. Bundle keys will be searched first in the list of common bundles. If the key is
	 * not found there, then the bundles specifically associated with the prefix that was used in the lookup will be
	 * searched.
	 * 
	 * @param prefix
	 *          A grouping prefix.
	 * @param owner
	 *          The ClassLoader from which the bundle is loaded.
	 * @param bundleName
	 *          A resource bundle name.
	 */
	public void addBundle(final String prefix, ClassLoader owner, String bundleName) {

		if (log.isDebugEnabled())
			log.debug("Adding bundle: " + prefix + "->" + bundleName + ".properties");

		// If the prefix already has a group, owner is ignored and the bundle loads through that
		// group's original loader.
		subGroups.putIfAbsent(prefix, new BundleGroup(owner));
		BundleGroup bg = subGroups.get(prefix);
		bg.addBundle(bundleName);
	}

	public void removeBundle(Class<?> clazz) {

		// Mirrors addBundle(Class): com.foo.Bar gives prefix "Bar" and bundle "com/foo/Bar".
		removeBundle(clazz.getSimpleName(), clazz.getName().replace('.', '/'));
	}

	/**
	 * Removes all bundles associated with this prefix.
	 * 
	 * @param prefix
	 *          The Prefix whose bundles will be removed.
	 */
	public void removeBundle(String prefix) {

		if (log.isDebugEnabled())
			log.debug("Removing all bundles under: " + prefix);

		// Drops the group with its cached bundles. Lookups under this prefix then miss until a
		// bundle is added again.
		subGroups.remove(prefix);
	}

	/**
	 * Removes a single bundle associated with a specific prefix.
	 * 
	 * @param prefix
	 *          The Prefix with which this bundle is associated.
	 * @param bundleName
	 *          The name of the bundle to remove.
	 */
	public void removeBundle(String prefix, String bundleName) {

		if (log.isDebugEnabled())
			log.debug("Removing all bundle: " + prefix + "->" + bundleName + ".properties");

		BundleGroup group = subGroups.get(prefix);
		if (group != null) {
			group.removeBundle(bundleName);
			// A group whose last bundle is gone is dropped, so a later addBundle creates a fresh
			// one with its own owner loader.
			if (group.isEmpty()) {
				subGroups.remove(prefix);
			}
		}

	}

	public void addBundle(Class<?> clazz) {

		// e.g. com.foo.Bar registers bundle "com/foo/Bar" under prefix "Bar".
		addBundle(clazz.getSimpleName(), clazz.getClassLoader(), clazz.getName().replace('.', '/'));
	}

	/**
	 * Adds a bundle to the specified prefix using a source Class as a base package path.
	 * 
	 * @param prefix
	 *          The prefix.
	 * @param clazz
	 *          A class in the same package as the bundle properties file.
	 * @param bundleName
	 *          The name of the properties file.
	 */
	public void addBundle(String prefix, Class<?> clazz, String bundleName) {

		String pkg = clazz.getName();
		// Keeps the trailing dot: "com.foo.Bar" becomes "com.foo.", and then "com/foo/" +
		// bundleName. For a class in the default package this is empty, and bundleName is used
		// alone.
		pkg = pkg.substring(0, pkg.lastIndexOf('.') + 1);
		addBundle(prefix, clazz.getClassLoader(), pkg.replace('.', '/') + bundleName);
	}

	/**
	 * Adds a new resource bundle to the list of common bundles. Their strings will always be searched.
	 * 
	 * @param bundleName
	 */
	public void addCommonBundle(String bundleName) {
		// Common bundles added later override earlier ones, "common" included, since groups search
		// in reverse order.
		commonGroup.addBundle(bundleName);
	}

	/**
	 * Gets a key corresponding to a keystring.
	 * 
	 * @param keyName
	 *          The keystring of the mnemonic.
	 * @param fallBack
	 *          A default if the string can't be found.
	 * @return The key.
	 */
	public char getMnemonic(String keyName, char fallBack) {

		String val = getString(keyName);
		// Blank or missing values give the fallback; otherwise only the first character is used.
		return StringUtils.isBlank(val) ? fallBack : val.charAt(0);
	}

	/**
	 * Equivalent to getStringLenient but omits percent arguments.
	 * 
	 * @param keyName
	 *          The keystring of the string to find.
	 * @return The string, with replacements.
	 */
	public String getStringLenient(String keyName) {
		return getStringLenient(Locale.getDefault(), keyName);
	}

	/**
	 * Just like getString but won't return null. If the string can be found, it is returned with arguments applied. If
	 * not, the keyname is formatted and returned.
	 * 
	 * @param keyName
	 * @param formatArgs
	 * @return
	 */
	public String getStringLenient(String keyName, Object... formatArgs) {
		return getStringLenient(Locale.getDefault(), keyName, formatArgs);
	}

	public String getStringLenient(Locale locale, String keyName, Object... formatArgs) {
		String ret = getString(locale, keyName, formatArgs);

		// A missing key comes back wrapped in inverted and normal question marks, e.g.
		// "¿login.title?".
		if (ret == null)
			return "\u00BF" + keyName + "?";
		return ret;
	}

	/**
	 * Equivalent to getString but omits percent arguments.
	 * 
	 * @param keyName
	 *          The keystring of the string to find.
	 * @return The string, with replacements.
	 */
	public String getString(String keyName) {
		return getString(Locale.getDefault(), keyName, (Object[]) null);
	}

	/**
	 * Gets a string from the resource bundle, also handling "${TOKEN}" syntax for on-the-fly substitutions.
	 * 
	 * @param keyName
	 *          The Key.
	 * @param formatArgs
	 *          Arguments to pass into the "String.format" method.
	 * @return The string.
	 */
	public String getString(String keyName, Object... formatArgs) {
		return getString(Locale.getDefault(), keyName, formatArgs);
	}

	/**
	 * Equivalent to getString but omits percent arguments.
	 * 
	 * @param locale
	 * @param keyName
	 * @return
	 */
	public String getString(Locale locale, String keyName) {
		return getString(locale, keyName, (Object[]) null);
	}

	/**
	 * Gets a String corresponding to a key name with format arguments applied and replacement tokens replaced.
	 * Replacement tokens are derived from resource strings. For instance, "company.name" represents the registered name
	 * of the company, hence using ${COMPANY} will insert this value.
	 * 
	 * @param keyName
	 *          The keystring of the string.
	 * @param formatArgs
	 *          The format args and/or null.
	 * @return The string, with replacements.
	 */
	public String getString(Locale locale, String keyName, Object... formatArgs) {

		String ret = getRawString(locale, keyName);
		if (ret == null) {
			return null;
		}

		// Tokens are replaced before formatting, so a token value containing "%" is also parsed by
		// String.format.
		ret = applyReplacements(ret);

		// If there are arguments, apply them.
		if (formatArgs != null && formatArgs.length > 0) {
			// e.g. with COMPANY set to "Foo", "${COMPANY} has %d tags" and argument 3 becomes "Foo
			// has %d tags", then "Foo has 3 tags".
			try {
				ret = String.format(ret, formatArgs);
			} catch (IllegalFormatException ex) {
				log.warn("Illegal formatting arguments given for key: \"" + keyName + "\". Arguments=" + Arrays.toString(formatArgs), ex);
			}
		}

		return ret;
	}

	/**
	 * Indicates whether the specified key is present in one of our resource bundles.
	 * 
	 * @param keyName
	 * @return
	 */
	public boolean isKeyPresent(String keyName) {
		return getRawString(Locale.getDefault(), keyName) != null;
	}

	/**
	 * A single point of access that all of the other get methods should use to actually perform resource bundle lookups.
	 * 
	 * @param locale
	 * @param key
	 * @return
	 */
	protected String getRawString(Locale locale, String key) {

		if (key == null) {
			return null;
		}

		// First try to retrieve the string from the common group.
		String ret = commonGroup.getRawString(locale, key);
		// The prefix group is tried only when common misses. For "login.title", common is searched
		// for "login.title", then the "login" group for "title". A key with no dot, or one
		// starting with a dot, never reaches a group.
		if (ret == null) {
			int firstDot = key.indexOf(".");
			if (firstDot > 0) {
				String subString = key.substring(0, firstDot);
				String subKey = key.substring(subString.length() + 1);

				BundleGroup group = subGroups.get(subString);
				if (group != null) {
					ret = group.getRawString(locale, subKey);
				}

				// Ranks every group-qualified lookup, hit or miss. Common hits are recorded under
				// an empty bundle name.
				if (tracker != null)
					tracker.updateKey(subString, subKey);
			}
		} else if (tracker != null)
			tracker.updateKey("", key);

		return ret;
	}

	/**
	 * Applies the replacement tokens to the input source string.
	 * 
	 * @param source
	 * @return
	 */
	protected String applyReplacements(String source) {
		synchronized (replacements) {
			// Because tokens apply in insertion order, a value containing another "${KEY}" is
			// expanded only if that token was added later.
			for (int i = 0; i < replacements.size(); i++) {
				source = replacements.get(i).replace(source);
			}
		}
		return source;
	}

	/**
	 * Gets a Color from the Resource Bundle.
	 * 
	 * @param keyName
	 *          A key string for the color.
	 * @param defaultColor
	 *          A default option if the color can't be found.
	 * @return The color.
	 */
	public Color getColor(String keyName, Color defaultColor) {

		String val = getString(keyName);
		if (val == null)
			return defaultColor;

		try {
			// A value toColor rejects with ClassCastException yields the default; other exceptions
			// propagate.
			return TypeUtilities.toColor(val);
		} catch (final ClassCastException ex) {
			return defaultColor;
		}
	}

	public boolean getBoolean(String keyName) {

		// Only the exact lower-case "true" counts, and a missing key is false.
		return "true".equals(getString(keyName));
	}

	public int getInt(String keyName) {

		// A missing key or a non-integer value throws NumberFormatException.
		return Integer.parseInt(getString(keyName));
	}

	public String getCompanyName() {
		return getAntString("company.name", "Example Controls");
	}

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
		return getAntString("platform.name", "SCADARail");
	}

	// Returns the default when the value is still an unreplaced "@TOKEN@" placeholder.
	private String getAntString(String key, String def) {
		// A missing key still returns null, not def. A lone "@" also counts as a placeholder.
		String ret = getString(key);
		if (ret != null && ret.startsWith("@") && ret.endsWith("@")) {
			return def;
		} else {
			return ret;
		}
	}

	/**
	 * Returns a version from an input string.
	 * 
	 * @param prefix
	 *          A key prefix to use when extracting a version. For "gateway", the "gateway.version" key would be used for
	 *          the version string. The system property of that name is checked first, then getString("gateway.version").
	 * @return A version specified by prefix.
	 */
	public Version getVersion(String prefix) {
		// The cache is checked before the system property, so a property set after the first call
		// has no effect.
		if (versionCache.containsKey(prefix))
			return versionCache.get(prefix);
		else {
			String versionKey = prefix + ".version";

			// A system property of the same name overrides the bundle value.
			String versionString = System.getProperty(versionKey);
			if (versionString == null)
				versionString = getString(versionKey);

			Version v = Version.parse(versionString);
			versionCache.put(prefix, v);
			return v;
		}
	}

	/**
	 * Same as getVersion, using the "scadarail" key as the prefix. This is used for the all-encompassing platform version
	 * rather than any specific module or library name.
	 * 
	 * @return The ScadaRail platform version.
	 */
	public Version getPlatformVersion() {
		return getVersion("scadarail");
	}

	public String getPlatformVersionString() {
		return getPlatformVersion().getVerboseString();
	}

	/**
	 * Gets the version for a given module. This is exactly equivalent to getVersion(prefix).getVerboseString().
	 * 
	 * @param module
	 * @return
	 */
	public String getVersionString(String module) {
		return getVersion(module).getVerboseString();
	}

	/**
	 * Gets the version for a given module. This is exactly equivalent to getVersion(prefix).toString().
	 * 
	 * @param module
	 * @return
	 */
	public String getVersionStringShort(String module) {
		return getVersion(module).toString();
	}

	/**
	 * Used for performing replacements on strings in order to insert more specific choices such as company name. The key
	 * is used as the "${KEY}" part of the replacement.
	 * 
	 */
	private static class ReplaceToken {
		private final String key; // The basic replacement key, minus our extra padding
		private final String keyPattern; // Pattern to replace e.g.: "${MY_STRING}"
		private final String value; // Value we'll substitute
		private final String lcasePattern; // Version that returns the value in lower case e.g.: "${L_MY_STRING}"
		private final String lcaseValue; // Cached lower case value.

		/**
		 * Both are required. The lower-case value is computed once, using the default locale's
		 * rules.
		 */
		public ReplaceToken(String key, String value) {
			if (key == null)
				throw new NullPointerException("ReplaceToken key cannot be null.");
			if (value == null)
				throw new NullPointerException("ReplaceToken value cannot be null.");

			this.key = key;
			keyPattern = "${" + key + "}";
			this.value = value;
			this.lcasePattern = "${L_" + key + "}";
			lcaseValue = value.toLowerCase();
		}

		/**
		 * Checks for any instances of {@link #keyPattern} and swaps those out for {@link #value}, then checks for
		 * {@link #lcasePattern} and swaps out for {@link #lcaseValue}.
		 * 
		 * @param source
		 * @return
		 */
		public String replace(String source) {
			// Replaces every occurrence as plain text. With key "COMPANY" and value "Foo",
			// "${COMPANY}" becomes "Foo" and "${L_COMPANY}" becomes "foo".
			source = source.replace(keyPattern, value);
			return source.replace(lcasePattern, lcaseValue);
		}
	}


	/**
	 * Collects bundles with common prefixes.
	 * 
	 */
	private class BundleGroup {

		// Each group gets its own classloader and its own bundle map, so keys in one group
		// are not affected by another group.
		protected Map<Locale, LocaleCache> bundles;
		/**
		 * Bundles are searched in the reverse of this order.
		 */
		protected List<String> bundleNames;
		protected final BundleGroupClassLoader classLoader;

		/**
		 * Constructor creates a bundle group. The provided classloader is going to be the base of the classloader from
		 * which bundles will be retrieved. Bundle groups get reset whenever a classloader is changed.
		 * 
		 * @param loader
		 */
		BundleGroup(ClassLoader loader) {
			bundles = new ConcurrentHashMap<Locale, LocaleCache>();
			bundleNames = new ArrayList<String>();
			// Wraps the owner loader weakly; see BundleGroupClassLoader.
			classLoader = new BundleGroupClassLoader(loader);
		}

		/**
		 * Adds a bundle to the list of retrievable bundles. Resets this bundle group.
		 */
		public synchronized void addBundle(String name) throws MissingResourceException {

			bundleNames.add(name);
			// Cached LocaleCaches were built from the old name list and must be rebuilt.
			bundles.clear(); // Wipe the old resource bundle cache.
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
		 * Gets a string from the resource bundles, or null if it isn't found.
		 * 
		 * @param locale
		 * @param key
		 * @return
		 */
		protected String getRawString(Locale locale, String key) {
			return getCache(locale).getString(key);
		}

		/**
		 * Grabs the cache of resource bundles for the locale, or creates it if it doesn't already exist. This cache is
		 * cleared whenever a new bundle is added to this group.
		 * 
		 * @param locale
		 * @return
		 */
		protected LocaleCache getCache(Locale locale) {
			// Caches are built lazily per locale and live until the next add, remove or reset.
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

			/**
			 * A missing bundle leaves a null slot and a warning while the other slots still load.
			 * Once the owning loader is collected, the cache is empty and every key misses.
			 */
			LocaleCache(Locale locale, List<String> bundleNames) {
				// We have a sub classloader, but the parent loader may have been
				// disposed by our caller. If so, we use null.
				ClassLoader loader = classLoader.isValid() ? classLoader : null;

				if (loader != null) {
					// Search each bundle.
					bundles = new ResourceBundle[bundleNames.size()];
					for (int i = 0; i < bundleNames.size(); i++) {

						try {
							// Loads go through the group loader, so language pack files win over
							// the owner's files of the same name.
							bundles[i] = ResourceBundle.getBundle(bundleNames.get(i), locale, loader);

							log.debug(String.format("Requested load of resource bundle '%s' for locale '%s', received bundle for '%s'",
									bundleNames.get(i), locale, bundles[i].getLocale()));

						} catch (final MissingResourceException missExc) {
							log.warn(missExc);
						}
					}

				}

				// The owning loader is gone, so there are no bundles to search.
				else {
					bundles = new ResourceBundle[0];
				}
			}

			String getString(String key) {
				String ret = null;

				if (bundles != null) {
					// Search backwards - bundles added later take precedence.
					for (int i = bundles.length - 1; i >= 0; i--) {
						if (bundles[i] != null) { // Just in case we couldn't find any of the bundles.
							try {
								// A miss throws MissingResourceException and moves on to the next
								// earlier bundle. The first hit ends the search.
								ret = bundles[i].getString(key);
								break;
							} catch (final MissingResourceException mre) {
							}
						}
					}
				}

				return ret;
			}
		}
	}

	/**
	 * Special ClassLoader specifically for BundleUtils.
	 *
	 */
	protected class BundleGroupClassLoader extends ClassLoader {

		/**
		 * Weak, so a group does not keep a module's class loader reachable after nothing else
		 * holds it.
		 */
		private final java.lang.ref.WeakReference<ClassLoader> weakReference;

		public BundleGroupClassLoader(ClassLoader wrapped) {
			weakReference = new WeakReference<ClassLoader>(wrapped);
		}

		/**
		 * Order: language pack loader, then the wrapped loader if it is still alive, then normal
		 * parent delegation.
		 */
		@Override
		public URL getResource(final String name) {
			log.debug(String.format("BundleGroupClassLoader#getResource(\"%s\")", name));
			URL ret = null;
			if (getLangPackLoader() != null) {
				ret = getLangPackLoader().getResource(name);
			}
			if (ret == null) {
				final ClassLoader classLoader = weakReference.get();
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
				ret = getLangPackLoader().getResources(name);
			}
			if (ret == null) {
				final ClassLoader classLoader = weakReference.get();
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
				final ClassLoader classLoader = weakReference.get();
				if (classLoader != null) {
					ret = classLoader.getResourceAsStream(name);
				}
			}
			return ret == null ? super.getResourceAsStream(name) : ret;
		}

		/**
		 * False once the wrapped loader has been garbage collected.
		 */
		public boolean isValid() {
			return weakReference.get() != null;
		}
	}

	/**
	 * Used to monitor access to keys. Monitoring is enabled by setting "ignition.i18n.keyranking.enabled" java arg to
	 * "true". Ranks will be dumped to a file in the configured folder (or the temp folder) at a specified interval.
	 */
	protected class KeyTracker extends Thread {

		boolean stopped = false;
		/**
		 * Counts per "bundle|key", e.g. "login|title", guarded by locking the map itself.
		 */
		Map<String, Integer> keyVals = new HashMap<String, Integer>();
		File targetFile;
		/**
		 * In milliseconds. Set through "ignition.i18n.keyranking.rate"; a value that doesn't parse
		 * keeps 60000.
		 */
		int rate = 60000; // Rate at which keys are dumped to disk.

		public KeyTracker() {

			// Daemon, so ranking never blocks JVM exit.
			setDaemon(true);

			// Folder given on the command line, or the temp folder if none is given.
			String path = System.getProperty("ignition.i18n.keyranking.folder");
			if (StringUtils.isBlank(path)) {
				path = System.getProperty("java.io.tmpdir");
				LogManager.getLogger(BundleUtil.class).info(String.format("Folder was not specified for key rank file, will use: %s", path));
			}

			targetFile = new File(path, "bundlekey_index.txt");
			String rateVal = System.getProperty("ignition.i18n.keyranking.rate");
			if (!StringUtils.isBlank(rateVal)) {
				try {
					rate = Integer.parseInt(rateVal);
				} catch (final Exception ex) {
					// Silent failure.
				}
			}

		}

		public void updateKey(String bundlename, String key) {
			synchronized (keyVals) {
				String fullKey = String.format("%s|%s", bundlename, key);
				Object val = keyVals.get(fullKey);
				Integer count = 0;
				if (val != null)
					count = (Integer) val;
				keyVals.put(fullKey, count + 1);
			}
		}

		@Override
		public void run() {
			try {
				while (!stopped) {
					// Any exception, including an interrupt or a write failure, is logged and ends
					// the loop.
					sleep(rate);
					writeToDisk();
				}
			} catch (final Exception ex) {
				LogManager.getLogger(getClass()).error("Error in KeyTracker.", ex);
			}
		}

		protected void writeToDisk() throws Exception {

			BufferedWriter fw = null;
			try {
				// FileWriter truncates, so each dump holds the complete counts so far rather than
				// a delta.
				fw = new BufferedWriter(new FileWriter(targetFile));
				// The lock is held for the whole write, so updateKey calls wait until it finishes.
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
