package com.garvozo.ignition.common.tags.paths.parser;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ComputationException;
import com.garvozo.ignition.common.BasicObjectPool;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility functionality around the parsing of tag paths.
 *
 * @see TagPath
 */
public class TagPathParser {

    /**
     * This is the marker string that separates path parts in a tag path, not to be confused with
     * property separators.
     */
    public static String PATH_SEPARATOR = "/";

    /**
     * This is the marker string that separates tag names from property names in a tag path.
     */
    public static String PROPERTY_SEPARATOR = ".";

    /**
     * The relative directory 'up' identifier
     */
    public static String RELATIVE_DIR_UP = "..";

    /**
     * The source indicator which represents relative paths based on the hierarchy.
     * Tag paths with this source indicate something like sibling in the tree.
     */
    public static String PARENT_RELATIVE = ".";

    /**
     * The source indicator which represents relative paths based on the current provider.
     * Tag paths with this source take their provider from the path they are resolved against.
     */
    public static String ROOT_RELATIVE = "~";

    private static LexerPool lexerPool = new LexerPool();

    /**
     * Weak values let a parsed TagPath be collected once no caller holds it; the key keeps both
     * inputs, since one string can parse differently per default source.
     */
    private static LoadingCache<CacheKey, TagPath> cache = CacheBuilder.newBuilder()
            .weakValues()
            .build(new ParseFunction());

    public static boolean isRelativePath(TagPath path) {
        return path != null &&
                path.getSource() != null &&
                (StringUtils.isBlank(path.getSource()) || path.getSource().equals(PARENT_RELATIVE) || path
                        .getSource().equals(ROOT_RELATIVE));
    }

    public static List<String> chopPath(String string) throws IOException {
        TagPathLexer lexer = checkoutLexer(string);
        try {
            List<String> pathComponents = new LinkedList<String>();
            TagPathComponent c = null;
            TagPathComponent lookBack1 = null;

            while ((c = lexer.yylex()) != null) {
                // we want only the identifiers, skipping property names (identifiers that follow a property separator)
                if (c.getType() == TagPathComponent.Type.IDENTIFIER) {
                    // An identifier just after '.' is a property name, not a path part; for
                    // "a/b.Value" this keeps only a and b.
                    if (lookBack1 == null || lookBack1.getType() != TagPathComponent.Type.PROPERTY_SEPARATOR) {
                        pathComponents.add(c.getValue());
                    }
                }
                lookBack1 = c;
            }
            return pathComponents;
        } finally {
            // Return the lexer to the pool even when lexing throws, or the pooled instance is
            // lost.
            checkinLexer(lexer);
        }
    }

    private static TagPathLexer checkoutLexer(String string) {
        TagPathLexer lexer = lexerPool.checkout();
        try {
            // A pooled lexer keeps state from its last use; resetting on a new reader is what lets
            // it be shared.
            lexer.yyreset(new StringReader(string));
            return lexer;
        } catch (IOException e) {
            throw new RuntimeException("Error creating tag path lexer.", e);
        }
    }

    private static void checkinLexer(TagPathLexer lexer) {
        lexerPool.checkin(lexer);
    }

    /**
     * Parses the given path string. This expects the 'source' or provider component of the path to be in brackets '[]' before the
     * actual path portion. For example '<code>[provider]path/to/tag</code>'. If you wish to supply a default tag source, use the
     * {@link #parse(String, String)} method instead.
     * Throws {@link IOException} when the given path string is invalid.
     *
     * @param string
     * @return a strongly-typed TagPath object contructed from the original string
     * @throws IOException
     */
    public static TagPath parse(String string) throws IOException {
        // No default source, so a path without brackets keeps a null source.
        return parse(null, string);
    }

    /**
     * Returns a strongly-typed TagPath object contructed from the original string, or <code>null</code> if the given path is invalid.
     *
     * @param string
     */
    @Nullable
    public static TagPath parseSafe(String string) {
        try {
            return parse(string);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a strongly-typed TagPath object contructed from the original string, or <code>null</code> if the given path is invalid.
     *
     * @param defaultSource Default source to be used if source not provided by string
     * @param string
     */
    @Nullable
    public static TagPath parseSafe(String defaultSource, String string) {
        try {
            return parse(defaultSource, string);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the given path string, using the default source when the string itself provides none.
     *
     * @param defaultSource Default source to be used if source not provided by string
     * @param string
     * @return a strongly-typed TagPath object contructed from the original string
     * @throws IOException
     */
    public static TagPath parse(String defaultSource, String string) throws IOException {
        try {
            // Loader failures come back wrapped by the cache; the underlying IOException is dug
            // out below so callers see the original format error.
            return cache.get(new CacheKey(defaultSource,string));
        } catch (Exception ex) {
            IOException io = unwrap(ex);
            if (io == null) {
                // No IOException anywhere in the cause chain, so the wrapper's text is kept as the
                // message.
                throw new IOException(ex.toString());
            } else {
                throw io;
            }
        }
    }

    protected static IOException unwrap(Throwable e) {
        if (e == null) { return null; }
        if (e instanceof IOException) { return (IOException) e; }
        // Follows causes until an IOException turns up; returns null when the chain has none.
        if (e.getCause() != null) { return unwrap(e.getCause()); }
        return null;
    }

    private static TagPath _parse(String defaultSource, String string) throws IOException {
        if (string == null) { throw new NullPointerException("Path cannot be null."); }
        TagPathLexer lexer = checkoutLexer(string);
        TagPathComponent lookBack1 = null;
        TagPathComponent lookBack2 = null;
        TagPathComponent c = null;

        List<String> pathComponents = new ArrayList<String>(10);
        String propName = null;
        String source = null;
        try {
            while ((c = lexer.yylex()) != null) {
                // A property name must be the last token; anything after it, even another
                // separator, is rejected.
                if (propName != null) {
                    throw new TagPathFormatException("Token " + c.getType() + " found after property name.");
                }
                if (c.getType() == TagPathComponent.Type.SOURCE) {
                    // A source is only accepted as the very first token.
                    if (lookBack1 != null) {
                        throw new TagPathFormatException("Tag source can only appear at the beginning of a tag path.");
                    }
                    source = c.getValue();
                } else if (c.getType() == TagPathComponent.Type.IDENTIFIER) {
                    if (lookBack1 != null && lookBack1.getType() == TagPathComponent.Type.PROPERTY_SEPARATOR) {
                        // looks like we are parsing a property name
                        if (lookBack2 == null || (lookBack2.getType() != TagPathComponent.Type.IDENTIFIER && lookBack2.getType() != TagPathComponent.Type.ARRAY_INDEX
                                && lookBack2.getType() != TagPathComponent.Type.SOURCE)) {
                            throw new TagPathFormatException("Tag properties can only occur after a tag name");
                        }
                        propName = c.getValue();
                    } else {
                        pathComponents.add(c.getValue());
                    }
                } else if (c.getType() == TagPathComponent.Type.PROPERTY_SEPARATOR) {
                    // Holds the separator for now so any later non-identifier token fails; the
                    // following identifier overwrites it with the real name.
                    propName = c.getValue();
                } else if (c.getType() == TagPathComponent.Type.REL_DIR_UP) {
                    pathComponents.add(RELATIVE_DIR_UP);
                } else if (c.getType() == TagPathComponent.Type.ARRAY_INDEX) {
                    // An index must come right after a name, and is glued onto it: "a" then "[2]"
                    // gives the component "a[2]".
                    if (lookBack1 == null || lookBack1.getType() != TagPathComponent.Type.IDENTIFIER || pathComponents.size() <= 0) {
                        throw new TagPathFormatException("Invalid source or array specification");
                    }

                    // Put array index on end of current path component
                    pathComponents.set(pathComponents.size() - 1, pathComponents.get(pathComponents.size() - 1) + c.getValue());
                }
                lookBack2 = lookBack1;
                lookBack1 = c;
            }
        } finally {
            checkinLexer(lexer);
        }

        if ((source == null || source.equals("")) && defaultSource != null && !defaultSource.equals("")) {
            // A path that starts with ".." keeps the parent-relative source "." rather than the
            // default, so it still resolves against a parent.
            source = (pathComponents.size() > 0 && RELATIVE_DIR_UP.equals(pathComponents.get(0))) ? "." : defaultSource;
        }

        // if we can, make the simple path without a property
        Property<?> property = null;
        if (propName == null) {
            // With no property and nothing, or only a trailing '/', last, the plain form is used;
            // otherwise the three-argument form is built, with a null property.
            if (lookBack1 == null || lookBack1.getType() == TagPathComponent.Type.PATH_SEPARATOR) {
                return new BasicTagPath(source, pathComponents);
            }
        } else {
            // propName may still be the raw "." when the path ends with a separator and no name
            // follows.
            property = TagPropertyDirectory.getInstance().locateNotNull(propName);
        }
        // property may be null here
        return new BasicTagPath(source, pathComponents, property);
    }

    /**
     * Given a tag path that may be relative and a parent path, return the absolute form of the tag path by resolving the
     * relative dependencies relative to the parent path.
     *
     * @param tagPath          The tag path that might be relative.
     * @param relativeRootPath The path to which a relative tag path might be relative to.
     * @return The resolved tag path, or the given tag path unchanged if it is not relative.
     * @throws RuntimeException If the tagPath is relative, but the parentPath is null.
     */
    public static TagPath derelativize(final TagPath tagPath, final TagPath relativeRootPath) throws RuntimeException {
        if (tagPath == null) {
            return null;
        }

        TagPath relativizedPath = tagPath;

        // getSource() is called without a null check, so a tagPath with a null source throws here.
        if (tagPath.getSource().equals(".")) {
            // The path is relative to the parent relativeRootPath: combine the parent's components with
            // the components of tagPath, with each relative dir going up one level.
            if (relativeRootPath == null) {
                throw new RuntimeException("Cannot use relative tag paths in this context, parent tag path not defined.");
            }

            // First, compute the final path.
            final List<String> absolutePath = new ArrayList<String>(relativeRootPath.getPathLength() + tagPath.getPathLength());

            // Gather a size of relative dirs in tagPath.
            int relativeDirs = 0;
            // Counts every ".." anywhere in tagPath, not just leading ones, and drops that many
            // parent components.
            for (int x = 0; x < tagPath.getPathLength(); x++) {
                final String pathComponent = tagPath.getPathComponent(x);
                if (pathComponent.equals(RELATIVE_DIR_UP)) {
                    relativeDirs++;
                }
            }

            // Add the parent path.
            // Normally we start at zero, and go to relativeRootPath.getPathLength()-1.  But we want to
            // subtract relativeDirs from this.
            for (int x = 0; x < relativeRootPath.getPathLength() - relativeDirs; x++) {
                absolutePath.add(relativeRootPath.getPathComponent(x));
            }

            // Add our new components.
            for (int x = relativeDirs; x < tagPath.getPathLength(); x++) {
                absolutePath.add(tagPath.getPathComponent(x));
            }

            // Lastly, glue it all together.
            relativizedPath = new BasicTagPath(relativeRootPath.getSource(), absolutePath, tagPath.getProperty());
        } else if (StringUtils.isBlank(tagPath.getSource()) || tagPath.getSource().equals(TagPathParser.ROOT_RELATIVE)) {
            // Blank or "~" source takes only the provider from the base, or "" when there is no
            // base; the components are copied unchanged.
            final String source = relativeRootPath == null ? "" : relativeRootPath.getSource();

            // Update the provider in this tag path
            final List<String> pathComps = new ArrayList<String>(tagPath.getPathLength());
            for (int i = 0; i < tagPath.getPathLength(); i++) {
                pathComps.add(tagPath.getPathComponent(i));
            }
            relativizedPath = new BasicTagPath(source, pathComps, tagPath.getProperty());
        }

        return relativizedPath;
    }

    /**
     * Makes 'newPath' relative to 'relativeTo' so that if placed at the same relative location would point to the same
     * destination.
     * If either path is null or the paths do not have the same source, then the newPath is returned unchanged.
     * If either path is itself a relative path, an {@link IllegalArgumentException} is thrown.
     *
     * @param newPath      The path that is an absolute path that is to be made relative.
     * @param relativeTo   The path against which to make "newPath" relative.
     * @return If both paths are absolute, and they have the same source, then a new tag path is returned that is relative to
     * "relativeTo" so that if placed at the same relative location would point to the same destination.  Otherwise
     * the "newPath" is returned unchanged.
     */
    public static TagPath relativize(TagPath newPath, TagPath relativeTo) {
        if (relativeTo == null || newPath == null) {
            return newPath;
        }

        // Get the providers for both paths and deal with null pointers.
        String relProvider = StringUtils.trimToEmpty(relativeTo.getSource());
        String newProvider = StringUtils.trimToEmpty(newPath.getSource());

        // Check to see if relative to is relative.
        if (!StringUtils.isBlank(relProvider) && (relProvider.equals(".") || relProvider.equals("~"))) {
            throw new IllegalArgumentException("The provided base path cannot itself be a relative path. [Base path: " + relativeTo.toStringFull() + "]");
        }

        // Check to see if path to relativize is already relative.
        if (!StringUtils.isBlank(newProvider) && (newProvider.equals(".") || newProvider.equals("~"))) {
            throw new IllegalArgumentException(String.format("The provided tag path (%s) is already relative.", newPath.toStringFull()));
        }

        // First see if the roots are the same.
        if (!TypeUtilities.equalsIgnoreCase(newProvider, relProvider)) {
            return newPath;
        }

        // Count the leading components both paths share.
        int rootPos = 0;
        List<String> partialPathList = new ArrayList<String>();

        for (int x = 0; x < newPath.getPathLength(); x++) {
            if (x >= relativeTo.getPathLength()) {
                break;
            }
            // Path components are also matched ignoring case.
            if (!TypeUtilities.equalsIgnoreCase(newPath.getPathComponent(x), relativeTo.getPathComponent(x))) {
                break;
            }
            rootPos++;
        }

        // Continue our loop here for the remainder of the relative path,
        // but only if we actually had common components.
        for (int x = rootPos; rootPos > 0 && x < relativeTo.getPathLength(); x++) {
            partialPathList.add(RELATIVE_DIR_UP);
        }

        // Continue our loop here for the remainder of our components.
        // But start at the rootPos as we need to make the following path
        // relative against this.
        for (int x = rootPos; x < newPath.getPathLength(); x++) {
            partialPathList.add(newPath.getPathComponent(x));
        }

        // Now just create our tag path.
        return new BasicTagPath((rootPos == 0 ? "~" : "."), partialPathList, newPath.getProperty());
    }

    private static class LexerPool extends BasicObjectPool<TagPathLexer> {
        @Override
        protected TagPathLexer create() {
            // Built with no reader; checkoutLexer supplies one with yyreset before each use.
            return new TagPathLexer((Reader) null);
        }
    }

    private static class ParseFunction extends CacheLoader<CacheKey, TagPath> {
        @Override
        public TagPath load(CacheKey key) {
            try {
                return _parse(key.defaultSource, key.string);
            } catch (IOException e) {
                // load() cannot throw IOException, so it is wrapped; parse unwraps it again.
                throw new ComputationException(e);
            }
        }
    }

    /**
     * Null is a valid value for either field, and equals and hashCode treat two nulls as equal.
     */
    private static class CacheKey {
        String defaultSource, string;

        CacheKey(String defaultSource, String string) {
            this.defaultSource = defaultSource;
            this.string = string;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((defaultSource == null) ? 0 : defaultSource.hashCode());
            result = prime * result + ((string == null) ? 0 : string.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CacheKey other = (CacheKey) obj;
            if (defaultSource == null) {
                if (other.defaultSource != null)
                    return false;
            } else if (!defaultSource.equals(other.defaultSource))
                return false;
            if (string == null) {
                if (other.string != null)
                    return false;
            } else if (!string.equals(other.string))
                return false;
            return true;
        }

    }

}
