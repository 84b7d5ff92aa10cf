/*
 * Collects print settings for one print job in a protobuf builder, checks each value against the
 * printer's capabilities as it is set, and sends the result to the print service on apply. Setters
 * change only the builder and return this object cast to T, so calls can be chained. Getters read
 * currentSettings, the snapshot built last, so a setter's value is not seen by getters until
 * buildSettings or apply runs. apply builds that snapshot, sends it with the print job id over the
 * service connection, and throws if the service reports failure.
 */
package com.teamdev.jxbrowser.print.internal.settings;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkArgument;
import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;
import static com.teamdev.jxbrowser.print.internal.PrintTypes.cast;
import static java.nio.file.Files.isDirectory;

import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableSet;
import com.teamdev.jxbrowser.deps.com.google.protobuf.BoolValue;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.DirectoryCreationException;
import com.teamdev.jxbrowser.internal.Files;
import com.teamdev.jxbrowser.internal.rpc.PrintJobId;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnection;
import com.teamdev.jxbrowser.print.Capabilities;
import com.teamdev.jxbrowser.print.PageRange;
import com.teamdev.jxbrowser.print.PrintSettings;
import com.teamdev.jxbrowser.print.internal.rpc.ApplySettingsRequest;
import com.teamdev.jxbrowser.print.internal.rpc.PrintJobStub;
import com.teamdev.jxbrowser.print.internal.rpc.SelectionOnly;
import com.teamdev.jxbrowser.print.settings.Collate;
import com.teamdev.jxbrowser.print.settings.ColorModel;
import com.teamdev.jxbrowser.print.settings.Copies;
import com.teamdev.jxbrowser.print.settings.DuplexMode;
import com.teamdev.jxbrowser.print.settings.Fit;
import com.teamdev.jxbrowser.print.settings.FooterTemplate;
import com.teamdev.jxbrowser.print.settings.HeaderTemplate;
import com.teamdev.jxbrowser.print.settings.Orientation;
import com.teamdev.jxbrowser.print.settings.PageMargins;
import com.teamdev.jxbrowser.print.settings.PagesPerSheet;
import com.teamdev.jxbrowser.print.settings.PdfFilePath;
import com.teamdev.jxbrowser.print.settings.PrintBackgrounds;
import com.teamdev.jxbrowser.print.settings.PrintHeaderFooter;
import com.teamdev.jxbrowser.print.settings.PrintSelectionOnly;
import com.teamdev.jxbrowser.print.settings.Scaling;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Set;

/**
 * T is the concrete settings type that every setter returns, so chained calls keep the subclass
 * type; the closeable base lets apply refuse to run once the object is closed.
 */
public abstract class AbstractPrintSettings<T extends PrintSettings> extends CloseableImpl
        implements Collate<T>,
                   ColorModel<T>,
                   Copies<T>,
                   DuplexMode<T>,
                   Fit<T>,
                   FooterTemplate<T>,
                   HeaderTemplate<T>,
                   Orientation<T>,
                   PageMargins<T>,
                   com.teamdev.jxbrowser.print.settings.PageRanges<T>,
                   PagesPerSheet<T>,
                   com.teamdev.jxbrowser.print.settings.PaperSize<T>,
                   PdfFilePath<T>,
                   PrintBackgrounds<T>,
                   PrintHeaderFooter<T>,
                   PrintSelectionOnly<T>,
                   Scaling<T> {

    private final PrintJobId               printJobId;
    private final ServiceConnection<PrintJobStub> rpc;
    private final Capabilities             capabilities;
    /**
     * Holds the pending edits; every setter writes here, and nothing reaches the service until
     * apply builds it.
     */
    private final com.teamdev.jxbrowser.print.internal.rpc.PrintSettings.Builder builder;
    /**
     * Holds the snapshot last built from the builder; it starts as the defaults, and all getters
     * and apply requests read it.
     */
    private       com.teamdev.jxbrowser.print.internal.rpc.PrintSettings currentSettings;
    /**
     * When false, apply skips the remote call unless the builder differs from the last snapshot.
     * It starts true and apply clears it only after the service reports success.
     */
    private       boolean                  hasPendingSettings;

    /**
     * @param defaultSettings The default print settings.
     */
    protected AbstractPrintSettings(Capabilities capabilities,
                                    PrintJobId printJobId,
                                    ServiceConnection<PrintJobStub> rpc,
                                    com.teamdev.jxbrowser.print.internal.rpc.PrintSettings defaultSettings) {
        this.capabilities = capabilities;
        this.printJobId = printJobId;
        this.rpc = rpc;
        this.currentSettings = defaultSettings;
        // The builder starts as a copy of the defaults, so any field no setter touches keeps its
        // default value when built.
        this.builder = currentSettings.toBuilder();
        // Starting true makes the first apply send the settings even if no setter was called.
        hasPendingSettings = true;
    }

    @Override
    public T enableCollatePrinting() {
        // Validation runs before the builder is touched, so a rejected call leaves the pending
        // settings unchanged.
        checkArgument(capabilities.canCollate(),
                      "The printer does not support collate printing.");
        builder.setCollate(com.teamdev.jxbrowser.print.internal.rpc.Collate.newBuilder()
                                  .setValue(true)
                                  .build());
        return (T) this;
    }

    @Override
    public T disableCollatePrinting() {
        // Storing the default instance makes the value read back as false, the protobuf default
        // for a bool.
        builder.setCollate(com.teamdev.jxbrowser.print.internal.rpc.Collate.getDefaultInstance());
        return (T) this;
    }

    @Override
    public T colorModel(com.teamdev.jxbrowser.print.ColorModel colorModel) {
        checkNotNull(colorModel);
        // Only color models listed in the printer capabilities are accepted; anything else throws
        // IllegalArgumentException.
        checkArgument(capabilities.colorModels()
                                  .contains(colorModel),
                      "The color model is not supported: %s.",
                      colorModel);
        builder.setColorModel(
                com.teamdev.jxbrowser.print.internal.rpc.ColorModel.fromPublic(colorModel)
        );
        return (T) this;
    }

    @Override
    public T copies(int copies) {
        // Example: with maxCopies of 5, 0 fails this check, 6 fails the next one, and 1 through 5
        // are stored.
        checkArgument(copies >= 1,
                      "The number of copies must be >= 1.");
        checkArgument(capabilities.maxCopies() >= copies,
                      "The printer does not support this number of copies.");
        builder.setCopies(com.teamdev.jxbrowser.print.internal.rpc.Copies.newBuilder()
                                .setValue(copies)
                                .build());
        return (T) this;
    }

    @Override
    public T duplexMode(com.teamdev.jxbrowser.print.DuplexMode duplexMode) {
        checkNotNull(duplexMode);
        checkArgument(capabilities.duplexModes()
                                  .contains(duplexMode),
                      "The printer does not support the duplex mode: %s.",
                      duplexMode);
        builder.setDuplexMode(
                com.teamdev.jxbrowser.print.internal.rpc.DuplexMode.fromPublic(duplexMode)
        );
        return (T) this;
    }

    @Override
    public T pageRanges(Set<PageRange> pageRanges) {
        checkNotNull(pageRanges);
        // The whole range set is replaced, not merged with ranges set earlier.
        builder.setPageRanges(cast(PageRanges.from(pageRanges)));
        return (T) this;
    }

    @Override
    public T pageRanges(PageRange... pageRanges) {
        checkNotNull(pageRanges);
        // The varargs are copied into an immutable set, so duplicate ranges collapse to one, and a
        // null element makes the Guava copy throw.
        return pageRanges(ImmutableSet.copyOf(pageRanges));
    }

    @Override
    public T pagesPerSheet(com.teamdev.jxbrowser.print.PagesPerSheet pagesPerSheet) {
        checkNotNull(pagesPerSheet);
        com.teamdev.jxbrowser.print.internal.rpc.PagesPerSheet internalPagePerSheet =
                com.teamdev.jxbrowser.print.internal.rpc.PagesPerSheet.fromPublic(pagesPerSheet);
        // The converted value must have a number above zero, so a public value that maps to the
        // zero entry is rejected here.
        checkNotUnspecifiedOrUnrecognized(internalPagePerSheet);
        builder.setPagesPerSheet(internalPagePerSheet);
        return (T) this;
    }

    @Override
    public T paperSize(com.teamdev.jxbrowser.print.PaperSize paperSize) {
        checkNotNull(paperSize);
        builder.setPaperSize(cast(PaperSize.from(paperSize)));
        return (T) this;
    }

    @Override
    public T pageMargins(com.teamdev.jxbrowser.print.PageMargins pageMargins) {
        checkNotNull(pageMargins);
        // Unlike the other fields, the margins go through cast only, with no capability check.
        builder.setPageMargins(cast(pageMargins));
        return (T) this;
    }

    @Override
    public T enablePrintingHeaderFooter() {
        builder.setPrintHeaderFooter(
                com.teamdev.jxbrowser.print.internal.rpc.PrintHeaderFooter.newBuilder()
                        .setValue(true)
                        .build()
        );
        return (T) this;
    }

    @Override
    public T disablePrintingHeaderFooter() {
        builder.setPrintHeaderFooter(
                com.teamdev.jxbrowser.print.internal.rpc.PrintHeaderFooter.getDefaultInstance()
        );
        return (T) this;
    }

    @Override
    public T orientation(com.teamdev.jxbrowser.print.Orientation orientation) {
        checkNotNull(orientation);
        com.teamdev.jxbrowser.print.internal.rpc.Orientation internalOrientation =
                com.teamdev.jxbrowser.print.internal.rpc.Orientation.fromPublic(
                orientation);
        checkNotUnspecifiedOrUnrecognized(internalOrientation);
        builder.setOrientation(internalOrientation);
        return (T) this;
    }

    @Override
    public T enablePrintingBackgrounds() {
        builder.setPrintBackgrounds(
                com.teamdev.jxbrowser.print.internal.rpc.PrintBackgrounds.newBuilder()
                        .setValue(true)
                        .build()
        );
        return (T) this;
    }

    @Override
    public T disablePrintingBackgrounds() {
        builder.setPrintBackgrounds(
                com.teamdev.jxbrowser.print.internal.rpc.PrintBackgrounds.getDefaultInstance()
        );
        return (T) this;
    }

    @Override
    public T enablePrintingSelectionOnly() {
        builder.setSelectionOnly(
                SelectionOnly.newBuilder()
                        .setValue(true)
                        .build()
        );
        return (T) this;
    }

    @Override
    public T disablePrintingSelectionOnly() {
        builder.setSelectionOnly(SelectionOnly.getDefaultInstance());
        return (T) this;
    }

    @Override
    public T pdfFilePath(Path pdfFilePath) {
        checkNotNull(pdfFilePath);
        // A relative path, or a path to an existing directory, is rejected before anything is
        // created on disk.
        checkArgument(pdfFilePath.isAbsolute());
        checkArgument(!isDirectory(pdfFilePath));
        try {
            // Missing parent directories are created while the setter runs, even if apply is never
            // called.
            Files.createDirs(pdfFilePath.getParent());
        }
        catch (DirectoryCreationException e) {
            // The failure is rethrown as IllegalArgumentException, so callers see the same
            // exception type as for the other rejected values.
            throw new IllegalArgumentException("The parent directory cannot be created.", e);
        }
        builder.setPdfFilePath(
                com.teamdev.jxbrowser.print.internal.rpc.PdfFilePath.newBuilder()
                                         .setValue(pdfFilePath.toString())
                                         .build()
        );
        return (T) this;
    }

    @Override
    public T header(String header) {
        // Any non-null string is stored as given, including an empty one.
        checkNotNull(header);
        builder.setHeaderTemplate(com.teamdev.jxbrowser.print.internal.rpc.HeaderTemplate.newBuilder()
                                                .setValue(header)
                                                .build());
        return (T) this;
    }

    @Override
    public T footer(String footer) {
        checkNotNull(footer);
        builder.setFooterTemplate(com.teamdev.jxbrowser.print.internal.rpc.FooterTemplate.newBuilder()
                                                .setValue(footer)
                                                .build());
        return (T) this;
    }

    @Override
    public T scaling(com.teamdev.jxbrowser.print.Scaling scaling) {
        checkNotNull(scaling);
        builder.setScaling(cast(scaling));
        return (T) this;
    }

    @Override
    public T fit(com.teamdev.jxbrowser.print.Fit fit) {
        checkNotNull(fit);
        com.teamdev.jxbrowser.print.internal.rpc.Fit internalFit =
                com.teamdev.jxbrowser.print.internal.rpc.Fit.fromPublic(fit);
        checkNotUnspecifiedOrUnrecognized(internalFit);
        builder.setFit(internalFit);
        return (T) this;
    }

    @Override
    public boolean isCollatePrintingEnabled() {
        // Like every getter below, this reads the built snapshot, not the pending builder.
        return currentSettings.getCollate()
                              .getValue();
    }

    @Override
    public com.teamdev.jxbrowser.print.ColorModel colorModel() {
        return currentSettings.getColorModel()
                              .toPublic();
    }

    @Override
    public int copies() {
        return currentSettings.getCopies()
                              .getValue();
    }

    @Override
    public com.teamdev.jxbrowser.print.DuplexMode duplexMode() {
        return currentSettings.getDuplexMode()
                              .toPublic();
    }

    @Override
    public Set<PageRange> pageRanges() {
        return currentSettings.getPageRanges()
                              .toPublic();
    }

    @Override
    public com.teamdev.jxbrowser.print.PagesPerSheet pagesPerSheet() {
        return currentSettings.getPagesPerSheet()
                              .toPublic();
    }

    @Override
    public com.teamdev.jxbrowser.print.PaperSize paperSize() {
        return currentSettings.getPaperSize()
                              .toPublic();
    }

    @Override
    public com.teamdev.jxbrowser.print.PageMargins pageMargins() {
        // The stored message is returned directly as the public type, matching the cast used in
        // the setter.
        return currentSettings.getPageMargins();
    }

    @Override
    public boolean isPrintingHeaderFooterEnabled() {
        return currentSettings.getPrintHeaderFooter()
                              .getValue();
    }

    @Override
    public com.teamdev.jxbrowser.print.Orientation orientation() {
        return currentSettings.getOrientation()
                              .toPublic();
    }

    @Override
    public boolean isPrintingBackgroundsEnabled() {
        return currentSettings.getPrintBackgrounds()
                              .getValue();
    }

    @Override
    public boolean isPrintingSelectionOnlyEnabled() {
        return currentSettings.getSelectionOnly()
                              .getValue();
    }

    @Override
    public Optional<Path> pdfFilePath() {
        // The presence check tells apart a path that was never set from one that was set, so an
        // unset path gives an empty Optional.
        if (currentSettings.hasPdfFilePath()) {
            return Optional.of(Paths.get(currentSettings.getPdfFilePath()
                                                        .getValue()));
        }
        return Optional.empty();
    }

    @Override
    public String header() {
        return currentSettings.getHeaderTemplate()
                              .getValue();
    }

    @Override
    public String footer() {
        return currentSettings.getFooterTemplate()
                              .getValue();
    }

    @Override
    public com.teamdev.jxbrowser.print.Scaling scaling() {
        // As with margins, the stored scaling is returned without conversion.
        return currentSettings.getScaling();
    }

    @Override
    public com.teamdev.jxbrowser.print.Fit fit() {
        return currentSettings.getFit()
                              .toPublic();
    }

    /**
     * Obtains the current state of print settings.
     */
    public com.teamdev.jxbrowser.print.internal.rpc.PrintSettings currentSettings() {
        // Returns the snapshot from the last build or apply, which may lag behind setters called
        // since.
        return currentSettings;
    }

    /**
     * Builds a {@link com.teamdev.jxbrowser.print.internal.rpc.PrintSettings} instance using the
     * current state of the settings builder.
     */
    protected void buildSettings() {
        // Replaces the snapshot without sending anything, which lets getters see pending values
        // before apply.
        currentSettings = builder.build();
    }

    public void apply() {
        // Calling apply on a closed instance fails here, before anything is built or sent.
        checkNotClosed();
        // Once an apply has succeeded, later calls return here without building or sending
        // anything, unless a setter has changed the builder since.
        if (!hasPendingSettings && builder.build().equals(currentSettings)) {
            return;
        }
        // The snapshot is replaced before the remote call, so getters show the values just sent
        // even if the service then rejects them.
        buildSettings();
        // The service answers with a single bool; the call blocks until it returns that value.
        BoolValue success = rpc.invoke(rpc.stub()::applySettings, applySettingsRequest());
        if (!success.getValue()) {
            // On failure hasPendingSettings is left as it was, so a later apply does not skip the
            // call on that account.
            throw new IllegalArgumentException("Failed to apply the configured settings.");
        }
        // The flag is cleared only after success, so later apply calls skip the service until a
        // setter changes the builder again.
        hasPendingSettings = false;
    }

    private ApplySettingsRequest applySettingsRequest() {
        // The request pairs this job's id with the snapshot just built in apply.
        return ApplySettingsRequest.newBuilder()
                                   .setPrintJobId(printJobId)
                                   .setSettings(currentSettings)
                                   .build();
    }

    private static void checkNotUnspecifiedOrUnrecognized(ProtocolMessageEnum value) {
        // Only enum values numbered above zero pass; the entry numbered zero is rejected with
        // IllegalArgumentException.
        checkArgument(value.getNumber() > 0, "Unsupported value: %s", value);
    }
}
