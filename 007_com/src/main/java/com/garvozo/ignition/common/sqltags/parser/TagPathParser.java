/*
 * Parses tag path strings into TagPath objects and converts paths between relative and full form.
 * Each parse overload goes through a shared cache keyed by default source, default system and
 * text, whose loader runs _parse over a lexer taken from a shared pool. _parse reads tokens with
 * two tokens of look-back and builds the path components, an optional source and system, and an
 * optional property. derelativize resolves "." and "~" paths against a root path, and relativize
 * turns a full path back into one of those forms. Every lexer checked out must be checked back in,
 * which each use does in a finally block.
 */
package com.garvozo.ignition.common.sqltags.parser;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ComputationException;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.garvozo.ignition.common.BasicObjectPool;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.parser.TagPathComponent.Type;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class TagPathParser {

	public static String PATH_SEPARATOR = "/";
	public static String PROPERTY_SEPARATOR = ".";

	public static String RELATIVE_DIR_UP = "..";

	private static LexerPool lexerPool = new LexerPool();

	/**
	 * Values are held weakly, so a parsed path stays cached only while something else still
	 * references it; until then, equal keys return the same instance.
	 */
	private static LoadingCache<CacheKey, TagPath> cache = CacheBuilder.newBuilder().weakValues()
			.build(new ParseFunction());

	public static boolean isRelativePath(TagPath path) {
		return path != null && path.getSource() != null
				&& (path.getSource().equals(".") || path.getSource().equals("~"));
	}

	/**
	 * Returns the values of identifier tokens in order, skipping any identifier that directly
	 * follows a property separator, so property names are left out. Source, array index and
	 * separator tokens add nothing.
	 */
	public static List<String> chopPath(String string) throws IOException {

		TagPathLexer lexer = checkoutLexer(string);

		try {
			List<String> pathComponents = new LinkedList<String>();
			TagPathComponent c = null;
			TagPathComponent lookBack1 = null;
			while ((c = lexer.yylex()) != null) {
				if (c.getType() == Type.IDENTIFIER
						&& (lookBack1 == null || lookBack1.getType() != Type.PROPERTY_SEPARATOR)) {
					pathComponents.add(c.getValue());
				}
				lookBack1 = c;
			}
			return pathComponents;
		} finally {
			// Checking in inside finally returns the lexer to the pool even when yylex throws.
			checkinLexer(lexer);
		}
	}

	/**
	 * Resets a pooled lexer onto the given text; the caller owns it until checkinLexer. An
	 * IOException from the reset becomes a RuntimeException.
	 */
	private static TagPathLexer checkoutLexer(String string) {
		TagPathLexer lexer = lexerPool.checkout();
		try {
			lexer.yyreset(new StringReader(string));
			return lexer;
		} catch (IOException e) {
			throw new RuntimeException("Error creating tag path lexer.", e);
		}
	}

	private static void checkinLexer(TagPathLexer lexer) {
		lexerPool.checkin(lexer);
	}

	public static TagPath parse(String string) throws IOException {
		return parse(null, string);
	}

	/**
	 * Catches every exception, including the one a null string produces, and returns null instead.
	 */
	public static TagPath parseSafe(String string) {
		try {
			return parse(string);
		} catch (Exception e) {
			return null;
		}
	}

	public static @Nullable TagPath parseSafe(String defaultSource, String string) {
		try {
			return parse(defaultSource, string);
		} catch (Exception e) {
			return null;
		}
	}

	public static TagPath parse(String defaultSource, String string) throws IOException {
		return parse(defaultSource, null, string);
	}

	/**
	 * Failures come back as IOException: a ComputationException with an IOException cause is
	 * rethrown as that cause, and other wrappers are rewrapped. A null string reaches _parse, and
	 * its NullPointerException comes back the same way.
	 */
	public static TagPath parse(String defaultSource, String defaultSystem, String string) throws IOException {

		try {
			return cache.get(new CacheKey(defaultSource, defaultSystem, string));
		} catch (ComputationException ex) {
			if (ex.getCause() instanceof IOException) {
				throw (IOException) ex.getCause();
			} else {
				throw new IOException(ex.toString());
			}
		} catch (ExecutionException e) {
			throw new IOException(e.getCause());
		} catch (UncheckedExecutionException uex) {
			throw new IOException(uex.getCause());
		}
	}

	private static TagPath _parse(String defaultSource, String defaultSystem, String string) throws IOException {

		if (string == null) {
			throw new NullPointerException("Path cannot be null.");
		}

		TagPathLexer lexer = checkoutLexer(string);

		TagPathComponent lookBack1 = null, lookBack2 = null;
		TagPathComponent c = null;

		List<String> pathComponents = new ArrayList<String>(10);
		String propName = null;
		String source = null, system = null;

		try {
			while ((c = lexer.yylex()) != null) {
				// Once a property name is set, any further token is an error, so the property must
				// end the path.
				if (propName != null) {
					throw new TagPathFormatException("Token " + c.getType() + " found after property name.");
				}

				// A source is allowed only as the first token. Its value is split at the first
				// "/": "src/sys" gives source "src" and system "sys", "/sys" gives a null source
				// with system "sys", and an empty value leaves both null.
				if (c.getType() == Type.SOURCE) {
					if (lookBack1 != null) {
						throw new TagPathFormatException(
								"Tag source can only appear at the beginning of a tag path.");
					}

					String tempSource = c.getValue();

					if (tempSource == null || (tempSource.length() < 1)) {
						tempSource = null;
					}

					int sepIndex = (tempSource == null) ? -1 : tempSource.indexOf(PATH_SEPARATOR);

					if (sepIndex >= 0) {
						source = sepIndex == 0 ? null : tempSource.substring(0, sepIndex);
						system = tempSource.substring(sepIndex + 1);
					} else {
						source = tempSource;
						system = null;
					}
				} else if (c.getType() == Type.IDENTIFIER) {
					// An identifier after a property separator counts as a property name only if
					// the token before the separator was an identifier or an array index. Tokens
					// a, ".", Quality set propName to "Quality".
					if (lookBack1 != null && lookBack1.getType() == Type.PROPERTY_SEPARATOR) {
						if (lookBack2 != null
								&& (lookBack2.getType() == Type.IDENTIFIER || lookBack2.getType() == Type.ARRAY_INDEX)) {
							propName = c.getValue();
						} else {
							throw new TagPathFormatException("Tag properties can only occur after a tag name");
						}
					} else {
						pathComponents.add(c.getValue());
					}
				} else if (c.getType() == Type.REL_DIR_UP) {
					// The literal ".." is stored so derelativize can count these entries.
					pathComponents.add(RELATIVE_DIR_UP);
				} else if (c.getType() == Type.ARRAY_INDEX) {
					// The index text is appended to the last component, so a name and its index
					// form one component. An index that does not directly follow an identifier is
					// rejected.
					if (lookBack1 != null && lookBack1.getType() == Type.IDENTIFIER && pathComponents.size() > 0) {
						pathComponents.set(pathComponents.size() - 1,
								pathComponents.get(pathComponents.size() - 1) + c.getValue());
					} else {
						throw new TagPathFormatException("Invalid source or array specification");
					}
				}

				lookBack2 = lookBack1;
				lookBack1 = c;
			}
		} finally {
			checkinLexer(lexer);
		}

		// The default source applies only when the text gave none. A path that starts with ".."
		// gets "." instead, so it stays relative.
		if ((source == null || source.equals("")) && (defaultSource != null && !defaultSource.equals(""))) {
			source = (pathComponents.size() > 0 && RELATIVE_DIR_UP.equals(pathComponents.get(0)) ? "."
					: defaultSource);
		}

		// Falls back to defaultSystem even when that is null.
		if ((system == null || system.equals(""))) {
			system = defaultSystem;
		}

		// With no components, the result carries only the source (an empty string if none) and the
		// system.
		if (pathComponents.size() < 1) {
			return new BasicTagPath(source == null ? "" : source, system);
		}

		TagProp property = null;
		if (propName != null) {
			// The property name is matched against the TagProp constants ignoring case; an unknown
			// name is a format error.
			for (TagProp p : TagProp.values()) {
				if (p.toString().equalsIgnoreCase(propName)) {
					property = p;
					break;
				}
			}
			if (property == null) {
				throw new TagPathFormatException("Tag property '" + propName + "' is not a valid property.");
			}
		} else {
			// lookBack1 is non-null here because components exist. A trailing path separator
			// yields a path with no property; otherwise the property defaults to Value.
			if (lookBack1.getType() == Type.PATH_SEPARATOR) {
				return new BasicTagPath(source, system, pathComponents);
			}
			property = TagProp.Value;
		}
		return new BasicTagPath(source, system, pathComponents, property);
	}

	/**
	 * Paths whose source is neither "." nor "~" are returned unchanged. Both relative forms need a
	 * non-null root and take the root's source and system.
	 */
	public static TagPath derelativize(TagPath tagPath, TagPath relativeRoot) throws RuntimeException {
		if (".".equals(tagPath.getSource())) {
			if (relativeRoot == null) {
				throw new RuntimeException("Cannot use relative tag paths in this context.");
			}

			List<String> parts = new ArrayList<String>(relativeRoot.getPathLength() + tagPath.getPathLength());

			// Every ".." component is counted, but the first relativeDirs components are the ones
			// skipped below. With root [a,b,c] and path [..,..,d]: two are counted, the root gives
			// [a], and the result is [a,d]. If the count exceeds the root's length, the root
			// contributes nothing.
			int relativeDirs = 0;
			for (int i = 0; i < tagPath.getPathLength(); i++) {
				if (tagPath.getPathComponent(i).equals(RELATIVE_DIR_UP)) {
					relativeDirs++;
				}
			}

			for (int i = 0; i < relativeRoot.getPathLength() - relativeDirs; i++) {
				parts.add(relativeRoot.getPathComponent(i));
			}
			for (int i = relativeDirs; i < tagPath.getPathLength(); i++) {
				parts.add(tagPath.getPathComponent(i));
			}

			tagPath = new BasicTagPath(relativeRoot.getSource(), relativeRoot.getSystem(), parts,
					tagPath.getProperty());
		} else if ("~".equals(tagPath.getSource())) {
			if (relativeRoot == null) {
				throw new RuntimeException("Cannot use relative tag paths in this context.");
			}

			// A "~" path keeps all its own components and only borrows the root's source and
			// system.
			List<String> parts = new ArrayList<String>(tagPath.getPathLength());
			for (int i = 0; i < tagPath.getPathLength(); i++) {
				parts.add(tagPath.getPathComponent(i));
			}

			tagPath = new BasicTagPath(relativeRoot.getSource(), relativeRoot.getSystem(), parts,
					tagPath.getProperty());
		}

		return tagPath;
	}

	/**
	 *
	 * Turn a fully qualified tag path into a relative one using the structure of another path as the guide. Paths
	 * whose source or system differ from the base path are returned unchanged; a path sharing no leading components
	 * with the base path gets the wildcard (~) source.
	 *
	 * @param newPath
	 * 		the path to relativize
	 * @param relativeTo
	 * 		the base path used to turn the new path relative
	 *
	 * @return the relative path, or newPath if it could not be relativized
	 */
	public static TagPath relativize(TagPath newPath, TagPath relativeTo) {
		if (relativeTo == null || newPath == null) {
			return newPath;
		}

		String source = StringUtils.trimToEmpty(relativeTo.getSource());
		String system = StringUtils.trimToEmpty(relativeTo.getSystem());
		String targetSource = StringUtils.trimToEmpty(newPath.getSource());
		String targetSystem = StringUtils.trimToEmpty(newPath.getSystem());

		// The base must not be relative, or an IllegalArgumentException is thrown. When both
		// sources pass but the sources or systems differ under TypeUtilities.equalsIgnoreCase,
		// control falls through and newPath is returned as it is.
		if (StringUtils.isBlank(source) || !(source.equals(".") || source.equals("~"))) {
			if (StringUtils.isBlank(targetSource) || !(targetSource.equals(".")
					|| targetSource.equals("~"))) {

				if (TypeUtilities.equalsIgnoreCase(targetSource, source)
						&& TypeUtilities.equalsIgnoreCase(targetSystem, system)) {

					int rootPos = 0;
					List<String> parts = new ArrayList<String>();

					// rootPos counts the leading components the two paths share.
					for (int i = 0; i < newPath.getPathLength()
							&& i < relativeTo.getPathLength(); i++) {
						if (TypeUtilities.equalsIgnoreCase(newPath.getPathComponent(i),
								relativeTo.getPathComponent(i))) {
							rootPos++;
						} else {
							break;
						}
					}

					// One ".." is added for each base component past the shared prefix, and only
					// when some prefix is shared. For base [a,b,c] and new path [a,d], rootPos is
					// 1, giving [..,..,d] with source ".".
					for (int i = rootPos; rootPos > 0 && i < relativeTo.getPathLength(); i++) {
						parts.add(RELATIVE_DIR_UP);
					}

					for (int i = rootPos; i < newPath.getPathLength(); i++) {
						parts.add(newPath.getPathComponent(i));
					}

					// With nothing shared, the whole new path is kept under source "~". The system
					// used is the base's trimmed system.
					return new BasicTagPath(rootPos == 0 ? "~" : ".", system, parts,
							newPath.getProperty());
				}
			} else {
				throw new IllegalArgumentException(
						String.format("The provided tag path (%s) is already relative.", newPath.toStringFull()));
			}
		} else {
			throw new IllegalArgumentException(
					"The provided base path cannot itself be a relative path. [Base path: " + relativeTo.toStringFull()
							+ "]");
		}

		return newPath;
	}

	/**
	 * Lexers are created with a null reader; checkoutLexer resets each one onto real input before
	 * use.
	 */
	private static class LexerPool extends BasicObjectPool<TagPathLexer> {

		@Override
		protected TagPathLexer create() {
			return new TagPathLexer((Reader) null);
		}

	}

	/**
	 * load here declares no checked exceptions, so an IOException is wrapped in
	 * ComputationException, and parse turns it back into an IOException.
	 */
	private static class ParseFunction extends CacheLoader<CacheKey, TagPath> {
		@Override
		public TagPath load(CacheKey key) {
			try {
				return TagPathParser._parse(key.defaultSource, key.defaultSystem, key.string);
			} catch (IOException e) {
				throw new ComputationException(e);
			}
		}
	}

	/**
	 * Keys compare all three fields by value, nulls included, so the same text parsed with
	 * different defaults is cached separately.
	 */
	private static class CacheKey {
		String defaultSource;
		String defaultSystem;
		String string;

		CacheKey(String defaultSource, String defaultSystem, String string) {
			this.defaultSource = defaultSource;
			this.defaultSystem = defaultSystem;
			this.string = string;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((defaultSource == null) ? 0 : defaultSource.hashCode());
			result = prime * result + ((defaultSystem == null) ? 0 : defaultSystem.hashCode());
			result = prime * result + ((string == null) ? 0 : string.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			CacheKey other = (CacheKey) obj;
			if (defaultSource == null) {
				if (other.defaultSource != null) {
					return false;
				}
			} else if (!defaultSource.equals(other.defaultSource)) {
				return false;
			}
			if (defaultSystem == null) {
				if (other.defaultSystem != null) {
					return false;
				}
			} else if (!defaultSystem.equals(other.defaultSystem)) {
				return false;
			}
			if (string == null) {
				if (other.string != null) {
					return false;
				}
			} else if (!string.equals(other.string)) {
				return false;
			}
			return true;
		}

	}
}
