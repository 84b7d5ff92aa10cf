// Stand-in for the engine's print setting "PdfFilePath": the PDF file printed to.
package com.teamdev.jxbrowser.print.settings;

import com.teamdev.jxbrowser.print.PrintSettings;

/**
 * Print settings that have the PDF file printed to; the setters return the settings for chaining.
 */
public interface PdfFilePath<T extends PrintSettings> {

    T pdfFilePath(java.nio.file.Path pdfFilePath);

    java.util.Optional<java.nio.file.Path> pdfFilePath();
}
