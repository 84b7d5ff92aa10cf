/*
 * Adapter for the legacy project and shared script modules. Both become ModuleLibrary's script
 * type, stored in a code.py file under a subdirectory named by the namespace. Their XML-serialized
 * data is unwrapped to plain UTF-8 script text.
 */
package com.garvozo.ignition.common.project.resource.adapter;

import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ScriptAdapter extends DefaultResourceTypeAdapter {

    private final String namespace;

    /**
     * Package-private, so only code in this package, such as the registry, creates these adapters.
     */
    ScriptAdapter(String namespace) {
        super(ModuleLibrary.RESOURCE_TYPE.typeId());
        this.namespace = namespace;
    }

    @Override
    public Path getResourceDir(String projectName) {
        // Ignores projectName. For example, namespace "shared" resolves to the type id directory
        // followed by "shared".
        return Paths.get(ModuleLibrary.RESOURCE_TYPE.typeId()).resolve(namespace);
    }

    @Override
    public String getResourceFileName() {
        return ModuleLibrary.CODE_DATA_KEY;
    }

    @Override
    public byte[] adaptData(byte[] data) {
        byte[] deserialized = data;
        // Script resources are XML-serialized; extract the script text as UTF-8 bytes
        try {
            XMLDeserializer deserializer = new XMLDeserializer();
            // Expects the first root object to be a String. An empty root list or a non-String
            // object throws, and the catch below handles it.
            deserialized = ((String) deserializer.deserialize(data).getRootObjects().get(0))
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            LoggerEx.newBuilder()
                    .build("ResourceTypeAdapter.Template")
                    .error("Error converting script resource record data, will return unconverted data.", e);
        }
        // After a failure this still refers to the original input, so the caller gets the
        // unconverted bytes back.
        return deserialized;
    }
}
