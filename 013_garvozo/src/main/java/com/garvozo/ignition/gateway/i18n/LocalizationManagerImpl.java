/*
 * Manages gateway localization: the locales that language packs provide for each application
 * scope, the translation term store, and keyboard layouts kept as named configuration resources.
 * The constructor registers the keyboard-layout and translation-settings resource types and builds
 * the layout handler. setup must run next: it stores the context, updates the record schema,
 * prepares the term store, starts the handler and, on a fresh install on the master, creates four
 * built-in layouts. Translation and keyboard changes are written to storage first and then pushed
 * as notifications to designer and client sessions. Translation diffs also post an event on the
 * gateway event bus.
 */
package com.garvozo.ignition.gateway.i18n;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.i18n.LocalizationRpc;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayoutDiff;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DecodedResourceImpl;
import com.garvozo.ignition.gateway.config.DecodingException;
import com.garvozo.ignition.gateway.config.JsonResourceCodec;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.ResourceTypeMetaRegistry;
import com.garvozo.ignition.gateway.i18n.translation.storage.InternalTermStore;
import com.garvozo.ignition.gateway.i18n.translation.storage.TranslationSettingsResource;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

import static com.garvozo.ignition.common.JsonUtilities.createDeterministicCopy;
import static com.garvozo.ignition.common.util.ResourceUtil.escapeIllegalCharacters;

public class LocalizationManagerImpl {

	/**
	 * Set only in setup, so every method that sends notifications or posts events relies on setup
	 * having run.
	 */
	private GatewayContext context;
	private final LoggerEx log = LoggerEx.newBuilder().build("Localization.Manager");
	/**
	 * Keyed by the three scope constants. The constructor puts an empty set under each key, so
	 * lookups in registerLanguagePack and getLocalesForScope always find a set.
	 */
	private final Map<Integer, Set<Locale>> registeredLocales = new HashMap<>();
	/**
	 * Created in setup; all translation reads and writes go through it.
	 */
	private InternalTermStore termStore;

	/**
	 * Matches names such as "fr.jar" (language fr) or "pt_BR.jar" (language pt, country BR). Only
	 * a lowercase two-letter language, optionally followed by an underscore and an uppercase
	 * two-letter country, may precede ".jar".
	 */
	private static final Pattern LOCALE_PATTERN = Pattern.compile("""
			(?x)                            # (?x) for readable comments
			^                               # start
			(?<language>[a-z]{2})           # two-letter language
			(?:_(?<country>[A-Z]{2}))?      # optional country
			\\.jar$                         # ends with .jar
			""");

	/**
	 * Describes keyboard layouts as a configuration resource type: its type id, category label
	 * key, the codec defined below, and route settings that expose each layout's name field.
	 */
	private static final ResourceTypeMeta<KeyboardLayout> KEYBOARD_LAYOUT_META =
			ResourceTypeMeta.newBuilder(KeyboardLayout.class)
					.resourceType(KeyboardLayout.RESOURCE_TYPE)
					.categoryNameKey("Resources.KeyboardLayouts")
					.withCodec(new KeyboardLayoutCodec())
					.buildRouteDelegate(routes -> routes
							.openApiGroupName("Ignition Platform")
							.openApiTagName("config-keyboard-layouts")
							.configSchema(KeyboardLayout.SCHEMA_JSON)
							.addField("name", KeyboardLayout::name))
					.build();
	/**
	 * Handles layouts by resource name. Because it is rename-aware, applyKeyboardDiff can call
	 * renameAndModify on it.
	 */
	private final NamedResourceHandler<KeyboardLayout> layoutHandler;

	public LocalizationManagerImpl(GatewayContext context) {
		registeredLocales.put(ApplicationScope.GATEWAY, new HashSet<>());
		registeredLocales.put(ApplicationScope.CLIENT, new HashSet<>());
		registeredLocales.put(ApplicationScope.DESIGNER, new HashSet<>());

		ResourceTypeMetaRegistry metaRegistry = context.getConfigurationManager().getResourceTypeMetaRegistry();
		// Both types are registered in the constructor, before setup starts the handler that
		// depends on them.
		metaRegistry.register(KEYBOARD_LAYOUT_META);
		metaRegistry.register(TranslationSettingsResource.META);

		layoutHandler = new NamedResourceHandler<>(context, KEYBOARD_LAYOUT_META) {
			protected boolean isRenameAware() {
				return true;
			}

			@Override
			protected @NonNull UUID newUuid(KeyboardLayout config) {
				return config.id();
			}
		};
	}

	public void setup(GatewayContext context) throws Exception {
		this.context = context;

		// Brings the KeyboardLayoutRecord table schema up to date before the term store and
		// handler start.
		context.getSchemaUpdater().updatePersistentRecords(KeyboardLayoutRecord.META);

		termStore = new InternalTermStore(context);
		termStore.setup();

		layoutHandler.startup();

		ConfigurationManager config = context.getConfigurationManager();
		// Bootstrapping runs only on a fresh install and only when this node is the redundancy
		// master; other nodes skip it.
		if (config.getStartupState() == ConfigurationManager.StartupState.FRESH_INSTALL
				&& context.getRedundancyManager().isMaster()) {
			/*
				bootstrap these built-in layouts on a fresh install
			 */

			List<KeyboardLayout> builtinLayouts = List.of(
					KeyboardLayout.getFrenchAzerty(),
					KeyboardLayout.getSpanishQwerty(),
					KeyboardLayout.getItalianQwerty(),
					KeyboardLayout.getGermanQwertz()
			);

			for (KeyboardLayout layout : builtinLayouts) {
				String name = layout.name();
				// A layout whose name already exists is skipped, so no duplicate is created.
				if (layoutHandler.findResource(name).isEmpty()) {
					layoutHandler.create(name, layout, "system");
				}
			}
		}
	}

	/**
	 * The scope is tested in the order gateway, client, designer, and only the first match's set
	 * is returned. An unknown scope gets an empty list. The set itself is returned, so later
	 * registrations show through it.
	 */
	public Collection<Locale> getLocalesForScope(int scope) {
		if (ApplicationScope.isGateway(scope)) {
			return registeredLocales.get(ApplicationScope.GATEWAY);
		} else if (ApplicationScope.isClient(scope)) {
			return registeredLocales.get(ApplicationScope.CLIENT);
		} else if (ApplicationScope.isDesigner(scope)) {
			return registeredLocales.get(ApplicationScope.DESIGNER);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Unlike getLocalesForScope, a combined scope adds the locale to every matching set. For
	 * example, "de.jar" with a scope that is both client and designer adds Locale("de") to both
	 * sets.
	 */
	public void registerLanguagePack(File jarFile, int scope) {
		String name = jarFile.getName();
		Matcher matcher = LOCALE_PATTERN.matcher(name);
		if (matcher.matches()) {
			// establish the Locale from the language_COUNTRY signature - country code is optional.
			String language = matcher.group("language");
			String country = matcher.group("country");
			Locale locale;
			if (country == null)
				locale = new Locale(language);
			else
				locale = new Locale(language, country);
			log.debugf("Registering language pack '%s' for locale '%s' on scope '%d'", jarFile, locale, scope);

			if (ApplicationScope.isClient(scope)) {
				registeredLocales.get(ApplicationScope.CLIENT).add(locale);
			}
			if (ApplicationScope.isDesigner(scope)) {
				registeredLocales.get(ApplicationScope.DESIGNER).add(locale);
			}
			if (ApplicationScope.isGateway(scope)) {
				registeredLocales.get(ApplicationScope.GATEWAY).add(locale);
			}
		} else {
			// A name that does not match is logged and ignored; no exception is thrown.
			log.errorf("No language code found in file name '%s'. Language pack will not be registered.", jarFile);
		}
	}

	public TranslationPackage loadFullPackage() {
		return termStore.loadFullPackage();
	}

	/**
	 * Storage is updated first. If applyDiff throws a PushException, nothing is published. Publish
	 * failures are logged inside the helpers and do not stop the event post.
	 */
	public void applyDiff(TranslationPackageDiff diff) throws PushException {
		termStore.applyDiff(diff);

		publishChangeToDesigner(diff);
		publishChangeToClient(diff);

		context.getEventBus().post(new TranslationUpdateEvent());
	}

	public TranslationSettings getTranslationSettings() {
		return termStore.getSettings();
	}

	public List<KeyboardLayout> getKeyboardLayouts() {
		return layoutHandler.getResources()
				.stream()
				.map(DecodedResource::config)
				.toList();
	}

	/**
	 * Additions are created first. The snapshot of existing resources, keyed by UUID, is taken
	 * afterwards, so it also holds the layouts just added. Updates and removals then look up their
	 * current names in that snapshot. Names pass through escapeIllegalCharacters before they are
	 * used as resource names.
	 */
	public void applyKeyboardDiff(KeyboardLayoutDiff diff, String actor) throws Exception {
		log.debugf("Applying keyboard diff: %s", diff);

		for (KeyboardLayout addedLayout : diff.getAddedLayouts()) {
			layoutHandler.create(escapeIllegalCharacters(addedLayout.name()), addedLayout, actor);
		}

		var existingResources = layoutHandler.getResources()
				.stream()
				.collect(Collectors.toMap(
						resource -> ResourceUtil.getUuid(resource.resource()).orElse(null),
						Function.identity()
				));

		for (KeyboardLayout updatedLayout : diff.getUpdatedLayouts().values()) {
			// Compares the stored resource name with the new layout name. If they are equal, the
			// layout is modified in place; otherwise it is renamed from the stored name to the new
			// one.
			String existingLayoutName = existingResources.get(updatedLayout.id()).name();
			if (existingLayoutName.equals(updatedLayout.name())) {
				layoutHandler.modify(escapeIllegalCharacters(updatedLayout.name()), updatedLayout, actor);
			} else {
				layoutHandler.renameAndModify(
						escapeIllegalCharacters(existingLayoutName),
						escapeIllegalCharacters(updatedLayout.name()),
						updatedLayout,
						actor
				);
			}
		}

		for (UUID removedLayout : diff.getRemovedLayouts()) {
			String name = existingResources.get(removedLayout).name();
			layoutHandler.delete(escapeIllegalCharacters(name));
		}

		// A single notification reaches both designers and clients by OR-ing the scope bits; any
		// failure propagates to the caller.
		var sessionManager = context.getGatewaySessionManager();
		sessionManager.sendNotification(
				ApplicationScope.DESIGNER | ApplicationScope.CLIENT,
				"ignition",
				"_keyboard_upd_",
				diff,
				PushNotificationSerializer.ofString(LocalizationRpc.GSON::toJson)
		);
	}

	public void saveTranslationSettings(TranslationSettings settings) {
		// Null or unchanged settings do nothing. A change is saved, and then the full package, not
		// a diff, is sent to designers only.
		if (settings != null && !settings.equals(termStore.getSettings())) {
			termStore.saveSettings(settings);
			log.info("Translation settings have changed, will publish a complete refresh of the translation package to the designer.");
			publishModelToDesigner(termStore.loadFullPackage());
		}
	}

	/**
	 * Diffs travel under the "_l10n_upd_" notification name, while publishModel sends full
	 * packages under "_l10n_full_"; both use the LocalizationRpc GSON serializer.
	 */
	protected void publishChange(TranslationPackageDiff diff, int scope) throws Exception {
		context.getGatewaySessionManager().sendNotification(
				scope,
				"ignition",
				"_l10n_upd_",
				diff,
				PushNotificationSerializer.ofString(LocalizationRpc.GSON::toJson)
		);
	}

	/**
	 * Exceptions are logged, not rethrown, so a failure for one scope does not stop the publish to
	 * the other.
	 */
	protected void publishChangeToDesigner(TranslationPackageDiff diff) {
		try {
			publishChange(diff, ApplicationScope.DESIGNER);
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
		context.getGatewaySessionManager().sendNotification(
				scope,
				"ignition",
				"_l10n_full_",
				fullPackage,
				PushNotificationSerializer.ofString(LocalizationRpc.GSON::toJson)
		);
	}

	/**
	 * Errors are logged instead of thrown, so saveTranslationSettings never fails because of a
	 * publish.
	 */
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

	/**
	 * Resource form goes through KeyboardLayout's toResource and fromResource. JSON form goes
	 * through KeyboardLayout's GSON, and encodeToJson passes the result through
	 * createDeterministicCopy. Any failure while decoding is wrapped in a DecodingException.
	 */
	private static class KeyboardLayoutCodec implements JsonResourceCodec<KeyboardLayout> {
		@Override
		public void encode(KeyboardLayout config, ResourceBuilder builder) {
			config.toResource().accept(builder);
		}

		@Override
		public DecodedResource<KeyboardLayout> decode(Resource resource) throws DecodingException {
			try {
				return new DecodedResourceImpl<>(resource, KeyboardLayout.fromResource(resource));
			} catch (Exception e) {
				throw new DecodingException("Error decoding KeyboardLayout", e);
			}
		}

		@Override
		public JsonElement encodeToJson(KeyboardLayout config) {
			return createDeterministicCopy(KeyboardLayout.GSON.toJsonTree(config));
		}

		@Override
		public KeyboardLayout decodeFromJson(JsonElement json) throws DecodingException {
			try {
				return KeyboardLayout.GSON.fromJson(json, KeyboardLayout.class);
			} catch (Exception e) {
				throw new DecodingException("Error decoding KeyboardLayout", e);
			}
		}
	}
}
