/*
 * Picks a tag importer by the file's extension: ".xml" gets an XML importer, ".csv" a CSV
 * importer, and any other file gets null.
 */
package com.garvozo.ignition.common.sqltags.importexport;

import com.garvozo.ignition.common.sqltags.importexport.csv.TagCSVImporter;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.File;

/**
 * Central point to manage dispatching of tag import file type handlers.
 */
public class TagImporterFactory {
	
	public static TagImporter createFor(File file, TagPath relativeRoot) {
		// Lowercasing the whole path makes the match case-insensitive, so "TAGS.XML" is handled
		// like "tags.xml".
		String path = file.toString().toLowerCase();
		TagImporter ret = null;

		if (path.endsWith(".xml")) {
			return new TagXMLImporter(file, relativeRoot);
		}

		if (path.endsWith(".csv")) {
			return new TagCSVImporter(file, relativeRoot);
		}

		// This is still null here, so callers must check for null before calling runImport.
		return ret;
	}
}
