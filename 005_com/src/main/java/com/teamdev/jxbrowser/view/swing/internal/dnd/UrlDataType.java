package com.teamdev.jxbrowser.view.swing.internal.dnd;

import com.teamdev.jxbrowser.browser.internal.rpc.DropData;
import com.teamdev.jxbrowser.browser.internal.rpc.DropMetadata;
import com.teamdev.jxbrowser.deps.com.google.common.base.Splitter;
import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.os.Environment;

import java.awt.datatransfer.Transferable;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Extracts a URI from dropped data.
 */
final class UrlDataType extends DataType {

    private static final String CRLF = "\r\n";
    private static final String LF = "\n";

    /**
     * A generic MIME-type covering URI-like data sets.
     *
     * <p>The flavor is checked first during extraction.
     */
    private static final StringDataFlavor URI_LIST =
            StringDataFlavor.newInstance("text/uri-list");

    /**
     * Flavors that do not fit with the generic {@link #URI_LIST} MIME-type.
     *
     * <p>These are checked after {@link #URI_LIST}.
     */
    private static final StringDataFlavor JAVA_URL =
            StringDataFlavor.newInstance("application/x-java-url");
    /**
     * This flavor is read with UTF-16LE, so its bytes are decoded as UTF-16LE rather than UTF-8.
     */
    private static final StringDataFlavor MOZ_URL =
            StringDataFlavor.newInstance("text/x-moz-url", StandardCharsets.UTF_16LE);

    @Override
    public void fillDropData(Transferable transferable, DropData.Builder dropData) {
        // The file check comes first, so on macOS a drop carrying both files and a URL gives no
        // URL.
        if (Environment.isMac() && hasFiles(transferable)) {
            // On macOS, a URL is not extracted when the drop data contains files.
            return;
        }
        // Only the first flavor present is read, so the order in supportedFlavors() decides which
        // source wins.
        supportedFlavors().stream()
                          .filter(flavor -> flavor.isPresentedIn(transferable))
                          .findFirst()
                          .ifPresent(flavor -> {
                              String rawString = flavor.read(transferable);
                              String url = extractUrl(rawString);
                              dropData.setUrl(url);
                          });
    }

    @Override
    public void fillMetadata(DropMetadata.Builder metadata) {
        // The URL flag is set regardless of what the drop actually contains.
        metadata.setContainsUrl(true);
    }

    /**
     * Extracts a URL text from the string obtained from drop data.
     *
     * <p>The string is split by `\r\n` if it contains one, otherwise by `\n`,
     * and only the first entry is returned.
     *
     * @param rawString the string obtained from the drop data
     * @return the URL text to use
     */
    private String extractUrl(String rawString) {
        // Splitting on CRLF when present keeps a trailing carriage return out of the URL, for
        // example "a\r\nb" gives "a". With no separator the whole string is returned, and an empty
        // string gives an empty string.
        String separator = rawString.contains(CRLF) ? CRLF : LF;
        return Splitter.on(separator)
                       .splitToList(rawString)
                       .get(0);
    }

    @Override
    protected List<StringDataFlavor> supportedFlavors() {
        // The order matters, because fillDropData() takes the first flavor that is present.
        return ImmutableList.of(URI_LIST, JAVA_URL, MOZ_URL);
    }

    private boolean hasFiles(Transferable transferable) {
        return FileListDataType.fileListFlavor.isPresentedIn(transferable);
    }
}
