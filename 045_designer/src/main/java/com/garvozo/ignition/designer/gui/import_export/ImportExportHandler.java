/*
 * Callbacks and display strings that ExportWizard uses to export and import objects of type T
 * through XML serialization. The string getters are looked up in the bundle, and a null selection
 * or file instruction falls back to the wizard's default text.
 */
package com.garvozo.ignition.designer.gui.import_export;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;

import java.util.List;

public interface ImportExportHandler<T> {
    /**
     * true lets the wizard write the serialized file, and false skips writing, though the wizard
     * still closes.
     */
    public boolean onExport(XMLSerializer serializer, List<T> objects);

    public void onBeforeImport(XMLDeserializer deserializer);

    public void onImportDone(DeserializationContext dc);

    //	Methods that provide information for the user
    public String getExtension();

    public String getFileDescription();

    public String getObjectSelectionInstructions();

    public String getFileSelectionInstructions();

    public String getObjectSelectionWarning();

    public String getItemName();
}
