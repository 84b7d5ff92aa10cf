/*
 * Picks a MIME type for a file name, asking the servlet context first and falling back to a
 * MimetypesFileTypeMap, and tells whether a request is a multipart POST.
 */
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.gateway.IgnitionGateway;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import javax.activation.MimetypesFileTypeMap;

import org.jspecify.annotations.Nullable;

public final class MimeTypeUtils {
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    private static final MimetypesFileTypeMap MIME_TYPES = new MimetypesFileTypeMap();

    /**
     * Filled on first lookup from the gateway's web resource manager and reused after that.
     */
    private static ServletContext CONTEXT;

    public static String determineMimeType(@Nullable String fileName) {
        return determineMimeType(fileName, MimeTypeUtils::getContextMimeType);
    }

    /**
     * Determines the mime type using the given context lookup, falling back to the file type map.
     */
    /*package private*/static String determineMimeType( @Nullable String fileName, Function<String, String> contextMimeTypeFunction ) {
        // A null or blank name yields application/octet-stream without any lookup.
        if (fileName == null || fileName.isBlank()) {
            return DEFAULT_MIME_TYPE;
        }

        // The file type map is consulted only when the context function returns null.
        return Objects.requireNonNullElseGet(
                contextMimeTypeFunction.apply(fileName),
                () -> MIME_TYPES.getContentType(fileName)
        );
    }

    private static @Nullable String getContextMimeType( String fileName ) {
        if ( CONTEXT == null ) {
            CONTEXT = IgnitionGateway.get().getWebResourceManager().getServletContext();
        }

        return CONTEXT.getMimeType(fileName);
    }

    public static boolean isMultipart( HttpServletRequest request ) {
        if ( !"POST".equalsIgnoreCase(request.getMethod()) ) {
            return false;
        }

        String type = request.getContentType();
        // Only POST counts, and the prefix check ignores case, so "Multipart/Form-Data" matches.
        return type != null && type.toLowerCase(Locale.ENGLISH).startsWith("multipart/");
    }

    private MimeTypeUtils() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
