/*
 * Picks a decoder from a file type compared case-insensitively: json, xml or csv each get a new
 * importer, and any other value, including null, gets null.
 */
package com.garvozo.ignition.gateway.tags.importexport;

public class TagImporterFactory {

  public static TagDecoder createFor(String fileType) {
    if ("json".equalsIgnoreCase(fileType)) {
      return new JsonImporter();
    } else if ("xml".equalsIgnoreCase(fileType)) {
      return new XmlImporter();
    } else if ("csv".equalsIgnoreCase(fileType)) {
      return new AbstractLegacyImporter.CsvLegacyImporter();
    } else {
      return null;
    }
  }
}
