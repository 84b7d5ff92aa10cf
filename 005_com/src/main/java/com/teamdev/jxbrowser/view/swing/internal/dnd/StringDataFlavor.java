package com.teamdev.jxbrowser.view.swing.internal.dnd;

import com.teamdev.jxbrowser.deps.com.google.common.io.CharStreams;
import com.teamdev.jxbrowser.logging.Logger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A wrapper over {@link java.awt.datatransfer.DataFlavor DataFlavor}s that represent strings.
 */
final class StringDataFlavor extends RichDataFlavor<String> {

    /**
     * The charset used to represent the string.
     *
     * <p>It is used to decode data provided in binary form and to prefer
     * flavors whose {@code charset} parameter matches it.
     * By default {@link StandardCharsets#UTF_8 UTF-8} is assumed.
     */
    private final Charset charset;

    private StringDataFlavor(MimeType mimeType, Charset charset) {
        super(mimeType);
        this.charset = charset;
    }

    /**
     * Creates the flavor for the given MIME type assuming UTF-8 encoding.
     *
     * @param mimeType the MIME type to wrap in the flavor
     */
    static StringDataFlavor newInstance(String mimeType) {
        return new StringDataFlavor(MimeType.newInstance(mimeType), StandardCharsets.UTF_8);
    }

    /**
     * Creates the flavor for the given MIME type along with a charset
     * used to extract a string from binary data, if any.
     *
     * @param mimeType the MIME type to wrap in the flavor
     * @param charset  the custom charset
     */
    static StringDataFlavor newInstance(String mimeType, Charset charset) {
        return new StringDataFlavor(MimeType.newInstance(mimeType), charset);
    }

    @Override
    boolean isPresentedIn(Transferable transferable) {
        // Only flavors of this MIME type count, and custom-data flavors are ignored even when
        // their MIME type matches.
        return Arrays.stream(transferable.getTransferDataFlavors())
                     .filter(mimeType::matches)
                     .anyMatch(it -> !CustomDataSupport.isCustomDataFlavor(it));
    }

    @Override
    String read(Transferable transferable) {
        // Representations are tried in order: a String, then raw bytes decoded with the charset,
        // then any flavor that yields a text reader.
        try {
            Optional<DataFlavor> stringFlavor = as(String.class, transferable);
            if (stringFlavor.isPresent()) {
                return (String) transferable.getTransferData(stringFlavor.get());
            }

            Optional<DataFlavor> asByteArray = as(byte[].class, transferable);
            if (asByteArray.isPresent()) {
                byte[] bytes = (byte[]) transferable.getTransferData(asByteArray.get());
                return new String(bytes, charset);
            }

            // This fallback walks the flavors of this MIME type and returns the first one that can
            // be read as text.
            for (DataFlavor flavor : transferable.getTransferDataFlavors()) {
                if (!mimeType.matches(flavor) || CustomDataSupport.isCustomDataFlavor(flavor)) {
                    continue;
                }
                try (Reader reader = flavor.getReaderForText(transferable)) {
                    return CharStreams.toString(reader);
                } catch (IOException | IllegalArgumentException e) {
                    // Could not read data using the given flavor. Try the next flavor.
                    Logger.debug("Failed to read drop data using: {0}", flavor);
                }
            }

            // Reached when the transferable offers no String, byte array or readable text flavor.
            throw noSuitableFlavor();

        } catch (UnsupportedFlavorException | IOException e) {
            // Flavor and I/O failures are rethrown unchecked, so callers call isPresentedIn()
            // first.
            throw new IllegalStateException(e);
        }
    }

    private Optional<DataFlavor> as(Class<?> representationClass, Transferable transferable) {
        DataFlavor[] allFlavors = transferable.getTransferDataFlavors();
        List<DataFlavor> typedFlavors = Arrays.stream(allFlavors)
                                              .filter(mimeType::matches)
                                              .filter(it -> this.is(it, representationClass))
                                              .filter(it -> !CustomDataSupport.isCustomDataFlavor(it))
                                              .collect(Collectors.toList());
        // A flavor whose charset parameter equals this flavor's charset is preferred over the
        // first matching one.
        Optional<DataFlavor> charsetSpecific = findForCharset(typedFlavors);
        if (charsetSpecific.isPresent()) {
            return charsetSpecific;
        }

        if (typedFlavors.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(typedFlavors.get(0));
    }

    /**
     * The comparison uses the charset display name, so a parameter such as "utf-8" differs from
     * "UTF-8" and does not match.
     */
    private Optional<DataFlavor> findForCharset(List<DataFlavor> flavors) {
        return flavors.stream()
                      .filter(flavor -> {
                          String charsetParameter = flavor.getParameter("charset");
                          return charset.displayName()
                                        .equals(charsetParameter);
                      })
                      .findFirst();
    }

    /**
     * A flavor fits when its representation class can hold the requested class, so an Object-typed
     * flavor also fits.
     */
    private boolean is(DataFlavor flavor, Class<?> representationClass) {
        return flavor.getRepresentationClass()
                     .isAssignableFrom(representationClass);
    }
}
