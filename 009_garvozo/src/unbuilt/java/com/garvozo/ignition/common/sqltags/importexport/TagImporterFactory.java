/*
 * Chooses an importer by file extension, ignoring case: .xml goes to TagXMLImporter, .csv goes to
 * TagCSVImporter, and any other extension returns null, so callers must check the result.
 */
package com.garvozo.ignition.common.sqltags.importexport;

import com.garvozo.ignition.common.sqltags.importexport.csv.TagCSVImporter;
import com.garvozo.ignition.common.sqltags.model.udt.TypeManager;

import java.io.File;

public class TagImporterFactory {

    public static TagImporter createFor(File file, TypeManager typeManager) {

        String path = file.toString().toLowerCase();
        TagImporter ret = null;

        if(path.endsWith(".xml")) ret = new TagXMLImporter(file, typeManager);
        else if(path.endsWith(".csv")) ret = new TagCSVImporter(file, typeManager);

        return ret;
    }

}
