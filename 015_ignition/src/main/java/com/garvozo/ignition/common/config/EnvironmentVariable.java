package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.util.LoggerEx;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Resolves a value once, at construction, from NAME_FILE, then NAME, then the default, followed by
 * substitution and an optional transform; later changes to the environment are not seen.
 */
public class EnvironmentVariable {

	private final String name;
	private final String nameFile;
	private final Pattern pattern;
	private final String defaultValue;
	private final String value;

	private boolean foundInEnv;
	private boolean defaultValueUsed;

	private final Map<Pattern, String> substitutionMap;

	private static final LoggerEx LOG = new LoggerEx.Builder().build(EnvironmentVariable.class);

	EnvironmentVariable(String name, Pattern pattern, String defaultValue, Map<Pattern, String> substitutionMap) {
		this.name = name;
		// NAME_FILE holds a path whose first line supplies the value and takes precedence over
		// NAME.
		this.nameFile = name + "_FILE";
		this.pattern = pattern;
		this.defaultValue = defaultValue;
		this.substitutionMap = substitutionMap;
		// Substitution runs after resolve, so a default value can also be substituted.
		this.value = substitute(resolve());
	}

	EnvironmentVariable(String name, Pattern pattern, String defaultValue, Map<Pattern, String> substitutionMap, Function<String, String> transformFunction) {
		this.name = name;
		this.nameFile = name + "_FILE";
		this.pattern = pattern;
		this.defaultValue = defaultValue;
		this.substitutionMap = substitutionMap;
		// The transform receives the substituted value, which may be null when nothing was found
		// and no default is set.
		this.value = transformFunction.apply(substitute((resolve())));
	}

	/**
	 * Gets the environment variable `key` or `null`
	 *
	 * @param key environment variable key
	 * @return {@link String} environment variable value or `null`
	 */
	public static @Nullable String getEnv(String key) {
		return System.getenv(key);
	}

	/**
	 * Gets the environment variables for this environment
	 *
	 * @return `Map&lt;String, String&gt;` of environment variables to values
	 */
	public static Map<String, String> getEnv() {
		return System.getenv();
	}

	public String getName() {
		return name;
	}

	public String getNameFile() {
		return nameFile;
	}

	/**
	 * <p>
	 * If `this` `EnvironmentVariable` has been constructed with a `default` it will always return a non-null {@link String} value.
	 * Otherwise, it may return `null` if the <code>EnvironmentVariable</code> {@link #isFoundInEnv()} returns `false`.
	 *
	 * @return environment variable value or `null`
	 */
	public @Nullable String getValue() {
		return value;
	}

	public boolean isFoundInEnv() {
		return foundInEnv;
	}

	public boolean isDefaultValueUsed() {
		return defaultValueUsed;
	}

	/**
	 * Creates a new {@link Builder} for an environment variable
	 *
	 * @param key key of the {@link EnvironmentVariable}
	 * @return `EnvironmentVariable.Builder`
	 */
	public static Builder newEnvVar(String key) {
		return new Builder(key);
	}

	public static class Builder {
		public final String key;
		private Pattern pattern;
		private String defaultValue;
		private final Map<Pattern, String> substitutionMap = new HashMap<>();
		private Function<String, String> transformFunction;

		public Builder(String key) {
			this.key = key;
		}

		/**
		 * Set an value format `Pattern` for an {@link EnvironmentVariable}.  If present, it must match the value pulled
		 * from the environment, falling back to the default value if no match is found.  If the `pattern` is not set
		 * for the variable, then the value is not tested.
		 *
		 * @param expectedPattern {@link String}
		 * @return {@link EnvironmentVariable.Builder}
		 */
		public Builder pattern(Pattern expectedPattern) {
			this.pattern = expectedPattern;
			return this;
		}

		/**
		 * This value is used if this `EnvironmentVariable` is not present in the Environment.
		 *
		 * @param defaultValue {@link String}
		 * @return {@link EnvironmentVariable.Builder}
		 */
		public Builder defaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}

		/**
		 * Replaces any value fully matching the `originalValue` regex with the `replacement` value.
		 *
		 * @param originalValue      regex {@link String} a value must fully match to be replaced
		 * @param replacementValue the value to substitute for a matching value
		 * @return {@link EnvironmentVariable.Builder}
		 */
		public Builder substitution(String originalValue, String replacementValue) {
			this.substitutionMap.put(Pattern.compile(originalValue), replacementValue);
			return this;
		}

		/**
		 * Replaces any value fully matching `matchingPattern` with the `replacementValue` value.
		 *
		 * @param matchingPattern    {@link Pattern} matching substitution
		 * @param replacementValue substitution {@link String} value
		 * @return {@link EnvironmentVariable.Builder}
		 */
		public Builder substitution(Pattern matchingPattern, String replacementValue) {
			this.substitutionMap.put(matchingPattern, replacementValue);
			return this;
		}

		/**
		 * Transforms any value using the specified `func`.
		 *
		 * @param transformFunction the {@link Function} to use to transform the original value
		 * @return {@link EnvironmentVariable.Builder}
		 */
		public Builder transform(Function<String, String> transformFunction) {
			this.transformFunction = transformFunction;
			return this;
		}

		/**
		 * @return `EnvironmentVariable` built from the `Builder`
		 */
		public EnvironmentVariable build() {
			// Without a transform the value skips the transform step entirely instead of passing
			// through an identity function.
			return transformFunction == null ?
					new EnvironmentVariable(key, pattern, defaultValue, substitutionMap) :
					new EnvironmentVariable(key, pattern, defaultValue, substitutionMap, transformFunction);
		}
	}

	/**
	 * Creates a new {@link BulkBuilder} for matching multiple environment variable keys using the specified pattern.
	 *
	 * @param key key of the {@link EnvironmentVariable}
	 * @return `EnvironmentVariable.BulkBuilder`
	 */
	public static BulkBuilder newEnvVars(Pattern key) {
		return new BulkBuilder(key);
	}

	/**
	 * Creates a new {@link BulkBuilder} for matching multiple environment variable keys using the specified pattern.
	 *
	 * @param keyPatterns list of mathcing {@link Pattern} for environment variable keys
	 * @return `EnvironmentVariable.BulkBuilder`
	 */
	public static BulkBuilder newEnvVars(List<Pattern> keyPatterns) {
		BulkBuilder b = new BulkBuilder();
		keyPatterns.forEach(b::withPattern);
		return b;
	}

	public static class BulkBuilder {

		private final List<Pattern> keyPatterns = new ArrayList<>();
		/**
		 * No-op by default, so each matched key is built with only its name.
		 */
		private Consumer<Builder> builderFunction = b -> { };

		public BulkBuilder() {}

		public BulkBuilder(Pattern keyPattern) {
			this.keyPatterns.add(keyPattern);
		}

		/**
		 * Adds a {@link Pattern} to the `BulkBuilder`
		 *
		 * @param keyPattern the {@link Pattern} to match against environment variable keys
		 * @return `EnvironmentVariable.BulkBuilder`
		 */
		public BulkBuilder withPattern(Pattern keyPattern) {
			keyPatterns.add(keyPattern);
			return this;
		}

		/**
		 * Uses `builderFunc` to customize the `Builder` before `Builder.build()` is called.
		 *
		 * @param builderFunction a {@link Consumer} to use to configure the {@link Builder} before call `build()`
		 * @return `EnvironmentVariable.BulkBuilder`
		 */
		public BulkBuilder withCustom(Consumer<Builder> builderFunction) {
			this.builderFunction = builderFunction;
			return this;
		}

		/**
		 * Builds `EnvironmentVariable`s for all environment variables in current `Map&lt;String, String&gt;` of environment variables get
		 * matching against any configured `keypatterns`.
		 *
		 * @return `List&lt;EnvironmentVariable&gt;
		 */
		public List<EnvironmentVariable> build() {
			// With no patterns no key could match, so an empty pattern list is rejected instead of
			// returning an empty list.
			if (keyPatterns.isEmpty())
				throw new IllegalStateException("Must specify at least one regex pattern for BulkBuilder");

			return EnvironmentVariable.getEnv().keySet().stream()
					.filter(key -> keyPatterns.stream().anyMatch(keyPattern -> keyPattern.matcher(key).find()))
					.map(key -> {
						Builder b = newEnvVar(key);
						builderFunction.accept(b);
						return b.build();
					})
					.collect(Collectors.toList());
		}
	}

	private String substitute(String originalValue) {
		// The HashMap has no defined order, so when several patterns match, which replacement wins
		// is not defined.
		Optional<String> substitutedValue = substitutionMap.entrySet()
				.stream()
				.filter(e -> originalValue != null && e.getKey().matcher(originalValue).matches())
				.map(Map.Entry::getValue)
				.findFirst();

		return substitutedValue.orElse(originalValue);
	}


	private String resolve() {
		String envValue = resolveEnvVarFile();
		// A readable file wins over the plain variable; an unreadable one falls back to it.
		envValue = envValue != null ? envValue : EnvironmentVariable.getEnv(name);

		if (envValue != null) {
			// Set even when the value fails the pattern, so foundInEnv and defaultValueUsed can
			// both be true.
			foundInEnv = true;

			// find() accepts a match anywhere in the value, e.g. pattern "\d+" accepts "abc1".
			if (pattern != null && !pattern.matcher(envValue).find()) {
				LOG.warnf("Unable to parse %s value with expected pattern, using default value.", name, defaultValue);
				defaultValueUsed = true;
				return defaultValue;
			}

			defaultValueUsed = false;
			return envValue;
		} else {
			foundInEnv = false;
			defaultValueUsed = true;
			return defaultValue;
		}
	}

	private String resolveEnvVarFile() {
		String envValue = EnvironmentVariable.getEnv(nameFile);

		if (envValue != null) {
			// A relative path resolves against the working directory.
			try (BufferedReader br = Files.newBufferedReader(Path.of(envValue))) {
				// An empty file has no first line
				String line = br.readLine();
				// Only the first line is used, trimmed; an empty file yields "" and still counts
				// as found.
				envValue = line != null ? line.trim() : "";
			} catch (IOException e) {
				LOG.warnf("Unable to process target file for resolving environment variable '%s': %s", nameFile, e.toString());
				envValue = null;
			}
		}

		return envValue;
	}
}
