/*
 * Turns tag path strings into TagPath objects and converts paths between absolute and relative
 * forms. Every parse overload goes through a computing map keyed by default source, default system
 * and string. On a miss, ParseFunction calls _parse, which checks a lexer out of a shared pool,
 * walks its tokens while remembering the previous two, and returns the lexer to the pool in a
 * finally block. An IOException raised inside the map is wrapped in ComputationException and
 * unwrapped again by parse. derelativize and relativize map between paths with a "." or "~" source
 * and a base path.
 */
package com.garvozo.ignition.common.sqltags.parser;

import com.google.common.base.Function;
import com.google.common.collect.ComputationException;
import com.google.common.collect.MapMaker;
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
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TagPathParser {

    public static String PATH_SEPARATOR = "/";
    public static String PROPERTY_SEPARATOR = ".";
    
    /**
     * Stored as a path component for each up-level token; derelativize counts these entries to
     * decide how many parent components to drop.
     */
    public static String RELATIVE_DIR_UP = "..";

    /**
     * Lexers are reused across calls, so each checkoutLexer must be paired with a checkinLexer.
     */
    private static LexerPool lexerPool = new LexerPool();

    /**
     * With weak values, an entry can vanish once no caller holds its TagPath, and the string is
     * then parsed again on the next request. While the value is still reachable, an equal key
     * returns the same instance.
     */
    private static Map<CacheKey, TagPath> cache =
            new MapMaker().weakValues().makeComputingMap(new ParseFunction());

    /**
     * Only a source of exactly "." or "~" counts as relative; a null path or a null source gives
     * false.
     */
    public static boolean isRelativePath(TagPath path) {
        return path != null && 
               path.getSource() != null && 
               (path.getSource().equals(".") || 
               path.getSource().equals("~"));
        
    }
    
    /**
     * Note: This is meant to be used as a simpler, quick string manipulation function. It does not validate
     * all of the string, just information necessary for pulling out 'path' data. An exception is not guaranteed
     * to be thrown if this string is not a completely valid tag path.
     */
    public static List<String> chopPath(String string) throws IOException {
        
        // Keeps every identifier except one that directly follows a property separator. For
        // identifiers a and b followed by a separator and Quality, the result is [a, b]. Source
        // and up-level tokens are ignored. The finally block returns the lexer to the pool even if
        // yylex throws.
        TagPathLexer lexer = checkoutLexer(string);
        try {
            List<String> pathComponents = new LinkedList<String>();
            TagPathComponent c = null;
            TagPathComponent lookBack1 = null;
            
            while((c = lexer.yylex()) != null) {
                
                if (c.getType() == Type.IDENTIFIER) {
                    if (lookBack1 == null || lookBack1.getType() != Type.PROPERTY_SEPARATOR) {
                        pathComponents.add(c.getValue());
                    }
                }
                
                lookBack1 = c;
            }
            
            return pathComponents;
            
        } 
        finally {
            checkinLexer(lexer);
        }
        
    }
    
    private static TagPathLexer checkoutLexer(String string) {
        TagPathLexer lexer = lexerPool.checkout();
        try {
            // yyreset points the pooled lexer at the new input; its checked IOException becomes
            // unchecked here.
            lexer.yyreset(new StringReader(string));
            return lexer;
        } 
        catch (IOException e) {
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
     * Any exception, including the one raised for a null string, yields null instead.
     */
    public static TagPath parseSafe(String string) {
        try {
            return TagPathParser.parse(string);
        } catch (Exception e) {
            return null;
        }
    }

    public static TagPath parseSafe(String defaultSource, String string) {
        try {
            return TagPathParser.parse(defaultSource, string);
        } catch (Exception e) {
            return null;
        }
    }

    public static TagPath parse(String defaultSource, String string) throws IOException {
        return parse(defaultSource, null, string);
    }
    
    public static TagPath parse(String defaultSource, String defaultSystem, String string) throws IOException {
        
        try {
            // A miss calls ParseFunction for this exact key, so the same string with different
            // defaults is parsed and cached separately.
            return cache.get(new CacheKey(defaultSource, defaultSystem, string));
        }
        catch(ComputationException ex) {
            // An IOException cause is rethrown unchanged; any other cause is reported as a new
            // IOException carrying the wrapper's text.
            if (ex.getCause() instanceof IOException)
                throw (IOException)ex.getCause();
            else
                throw new IOException(ex.toString());
        }
    }

    private static TagPath _parse(String defaultSource, String defaultSystem, String string) throws IOException {

        if (string == null)
            throw new NullPointerException("Path cannot be null.");

        TagPathLexer lexer = checkoutLexer(string);

        TagPathComponent lookBack1 = null;
        TagPathComponent lookBack2 = null;
        TagPathComponent c = null;
        
        List<String> pathComponents = new ArrayList<String>(10);
        
        String propName = null;
        String source = null;
        String system = null;

        try {

            while ((c = lexer.yylex()) != null) {

                // A property name must be the last token, so any token after it fails.
                if (propName != null) {
                    throw new TagPathFormatException("Token " + c.getType() + " found after property name.");
                }

                // A source token is accepted only as the very first token.
                if (c.getType() == Type.SOURCE) {
                    if (lookBack1 != null) {
                        throw new TagPathFormatException(
                                "Tag source can only appear at the beginning of a tag path.");
                    }
                    String tempSource = c.getValue();
                    if (tempSource == null || tempSource.length() < 1)
                        tempSource = null;
                    
                    // The source splits at its first "/": "Client/mysys" gives source "Client" and
                    // system "mysys", "/mysys" gives a null source and system "mysys", and
                    // "Client" alone gives a null system.
                    int sepIndex = tempSource == null ? -1 : tempSource.indexOf(PATH_SEPARATOR);
                    if(sepIndex >= 0) {
                        source = sepIndex == 0 ? null : tempSource.substring(0, sepIndex);
                        system = tempSource.substring(sepIndex + 1);
                    } else {
                        source = tempSource;
                        system = null;
                    }
                    
                } else if (c.getType() == Type.IDENTIFIER) {
                    // An identifier right after a property separator is a property name only when
                    // the token before that separator is an identifier. A separator after a source
                    // or a path separator fails.
                    if (lookBack1 != null && lookBack1.getType() == Type.PROPERTY_SEPARATOR) {
                        if (lookBack2 == null || (lookBack2.getType() != Type.IDENTIFIER)) {
                            throw new TagPathFormatException("Tag properties can only occur after a tag name");
                        }
                        propName = c.getValue();
                    } else {
                        pathComponents.add(c.getValue());
                    }
                } else if( c.getType() == Type.REL_DIR_UP) {
                    pathComponents.add(RELATIVE_DIR_UP);
                }

                // Shifts the two-token window so the next token can see its two predecessors.
                lookBack2 = lookBack1;
                lookBack1 = c;
            }
        } finally {
            checkinLexer(lexer);
        }

        // The default source applies only when no source was parsed or it is empty, and only when
        // the default itself is non-empty.
        if ((source == null || source.equals("")) && defaultSource != null && !defaultSource.equals("")) {
            source = defaultSource;
        }
        

        // A missing or empty parsed system is always replaced by defaultSystem, even when that
        // default is null.
        if(system == null || system.equals("")) {
            system = defaultSystem;
        }
        
        // With no components, the result is a bare source-and-system path, and a null source
        // becomes "".
        if (pathComponents.size() < 1) {
            return new BasicTagPath(source == null ? "" : source, system);
        }

        TagProp property = null;
        if (propName != null) {

            // Matches the name case-insensitively against each TagProp's toString, stopping at the
            // first hit.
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

            // lookBack1 is non-null here because at least one component was added. A trailing path
            // separator marks a folder, which gets no property; otherwise the path is an item and
            // defaults to the Value property.
            if (lookBack1.getType() == Type.PATH_SEPARATOR) {
                // Tag path, not item.
                return new BasicTagPath(source, system, pathComponents);
            }

            property = TagProp.Value;
        }

        return new BasicTagPath(source, system, pathComponents, property);
    }

    /**
     * Paths whose source is not "." or "~" are returned unchanged. Both relative forms need a
     * parentPath and take its source and system.
     */
    public static TagPath derelativize(TagPath tagPath, TagPath parentPath) throws RuntimeException {
        if (".".equals(tagPath.getSource())) {
            if (parentPath == null) {
                throw new RuntimeException("Cannot use relative tag paths in this context.");
            }

            // For a "." path, this keeps the parent's first (parent length minus up-levels)
            // components and then the tag's components after the first up-level count. For
            // example, parent [a, b, c] and tag [.., .., x] give [a, x].
            List<String> parts = new ArrayList<String>(parentPath.getPathLength() + tagPath.getPathLength());

            // figure out how many 'relative up' dirs the tag path uses
            int relativeDirs = 0;
            for( int i = 0; i < tagPath.getPathLength(); i++ ) {
                if( tagPath.getPathComponent( i ).equals( RELATIVE_DIR_UP )) {
                    relativeDirs++;
                }
            }
        
            // loop over the parent path, but stop when we've hit the path indicated by the 
            // relative dirs.
            for (int i = 0; i < parentPath.getPathLength() - relativeDirs; i++) {
                parts.add(parentPath.getPathComponent(i));
            }
            
            for (int i = relativeDirs; i < tagPath.getPathLength(); i++) {
                parts.add(tagPath.getPathComponent(i));
            }
            
            tagPath = new BasicTagPath(
                    parentPath.getSource(),  
                    parentPath.getSystem(), 
                    parts, 
                    tagPath.getProperty());
            
        } 
        else if( "~".equals(tagPath.getSource()) ) {
            
            if (parentPath == null) {
                throw new RuntimeException("Cannot use relative tag paths in this context.");
            }

            // A "~" path keeps its own components unchanged and only borrows the parent's source
            // and system.
            List<String> parts = new ArrayList<String>(tagPath.getPathLength());
            
            for (int i = 0; i < tagPath.getPathLength(); i++) {
                parts.add(tagPath.getPathComponent(i));
            }
            
            tagPath = new BasicTagPath(
                    parentPath.getSource(),  
                    parentPath.getSystem(), 
                    parts, 
                    tagPath.getProperty());
        }

        return tagPath;
    }
    
    
    /**
     * Compares two tag paths to see how <b>newPath</b> should be
     * represented as a relative tag path based on <b>relativeTo</b>.
     * 
     * If the source or system differ, the original path is returned unchanged.
     * If no leading path segment matches, the result uses the '~' source;
     * otherwise it uses the '.' source with the needed relative-up parts.
     *  
     * @param newPath the new path to check against the relative path.
     * @param relativeTo the base path used to relative against. It must not
     * itself be a relative path.
     * 
     * @return will either return the full path relativized to <b>relativeTo</b> 
     * or the original tag path  
     * @throws IllegalArgumentException if either path is already relative
     */
    public static TagPath relativize(TagPath newPath, TagPath relativeTo) {
        if(relativeTo == null || newPath == null) {
            return newPath;
        }

        // Do all of our checks up front, before we go down the path sections looking for matching ones
        String source = StringUtils.trimToEmpty(relativeTo.getSource());
        // trimToEmpty makes null and blank sources and systems compare equal in the checks below.
        String system = StringUtils.trimToEmpty(relativeTo.getSystem());
        
        String targetSource = StringUtils.trimToEmpty(newPath.getSource());
        String targetSystem = StringUtils.trimToEmpty(newPath.getSystem());
        
        if(!StringUtils.isBlank(source) &&
            (source.equals(".") || source.equals("~"))) {
            throw new IllegalArgumentException(
                    "The provided base path cannot itself be a relative path. " +
                    "[Base path: " + relativeTo.toStringFull() + "]");
        }

        if(!StringUtils.isBlank(targetSource) &&
            (targetSource.equals(".") || targetSource.equals("~")) ) {
            throw new IllegalArgumentException(
                    String.format("The provided tag path (%s) is already relative." , newPath.toStringFull()));
        }
        
        // Paths from a different source or system, compared case-insensitively, cannot be made
        // relative and are returned as given.
        if(!TypeUtilities.equalsIgnoreCase(targetSource, source) || 
           !TypeUtilities.equalsIgnoreCase(targetSystem, system)) {
            return newPath;
        }
            
        
        //
        // Compute a new relative path!
        // 
        int rootPos = 0;
        List<String> parts = new ArrayList<String>();

        // rootPos counts the leading components both paths share, compared case-insensitively.
        for(int i = 0; i < newPath.getPathLength() && i < relativeTo.getPathLength(); i++) {
            if(!TypeUtilities.equalsIgnoreCase(
                    newPath.getPathComponent(i), 
                    relativeTo.getPathComponent(i))) {
                break;
            }

            rootPos++;
        }

        // Add relative up dirs for however many are in the relativeTo path
        for (int i = rootPos; rootPos > 0 && i < relativeTo.getPathLength(); i++) {
            parts.add(RELATIVE_DIR_UP);
        }

        // Add in the rest of the target path
        for (int i = rootPos; i < newPath.getPathLength(); i++) {
            parts.add(newPath.getPathComponent(i));
        }

        // Without a shared prefix, the "~" form keeps the whole new path. The system comes from
        // the trimmed base value, which is "" when the base had none.
        return new BasicTagPath(rootPos == 0 ? "~" : ".", system, parts, newPath.getProperty() );
        
    }

    private static class LexerPool extends BasicObjectPool<TagPathLexer> {

        @Override
        protected TagPathLexer create() {
            // The pooled lexer starts with no input; checkoutLexer supplies the reader through
            // yyreset before any use.
            return new TagPathLexer((Reader) null);
        }
    }

    /**
     * Wraps IOException in ComputationException so it can pass through Function.apply; parse
     * unwraps it again.
     */
    private static class ParseFunction implements Function<CacheKey, TagPath> {

        @Override
        public TagPath apply(CacheKey key) {
            try {
                return TagPathParser._parse(key.defaultSource, key.defaultSystem, key.string);
            }
            catch(IOException e) {
                throw new ComputationException(e);
            }
        }
    }

    /**
     * All three fields take part in equality and hashing, and each compares null-safely, so a null
     * default matches only null.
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
            // Uses the usual multiply-by-31 combination, with 0 for each null field.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((defaultSource == null) ? 0 : defaultSource.hashCode());
            result = prime * result + ((defaultSystem == null) ? 0 : defaultSystem.hashCode());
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
            if (defaultSystem == null) {
                if (other.defaultSystem != null)
                    return false;
            } else if (!defaultSystem.equals(other.defaultSystem))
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
