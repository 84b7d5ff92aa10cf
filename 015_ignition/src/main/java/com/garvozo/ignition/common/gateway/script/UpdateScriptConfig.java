package com.garvozo.ignition.common.gateway.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.common.util.ResourceUtil;

import java.util.function.Consumer;

/**
 * A per project configuration that links to a user handled update script.
 *
 * @param script  the text contents of the onUpdate.py script
 * @param enabled true if the script is enabled and should be executed.
 */
public record UpdateScriptConfig(String script, boolean enabled) {
    // The ResourceType that identifies the onUpdate.py script resource.
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "update");
    // The name of the function that should be invoked by the script resource.
    public static final String METHOD_NAME = "onUpdate";
    // The resource data key that stores the onUpdate.py script text
    public static final String RESOURCE_KEY = "onUpdate.py";

    // Metadata describing the onUpdate function that should be encoded with the user script
    public static final ExtensionFunctionDescriptor DESCRIPTOR =
        new ExtensionFunctionDescriptor.Builder(METHOD_NAME)
            .description(BundleUtil.i18n("GlobalScriptEditor.UpdateScript.Desc"))
            .param("actor",
                   BundleUtil.i18n("GlobalScriptEditor.Param.Actor.Desc"),
                   TypeDescriptor.String)
            .param("resources",
                   BundleUtil.i18n("GlobalScriptEditor.Param.Resources.Desc"),
                   TypeDescriptor.Dictionary.toBuilder()
                                            .addItem("added",
                                                     BundleUtil.i18n("GlobalScriptEditor.Param.Resources.Added.Desc"),
                                                     () -> TypeDescriptor.List)
                                            .addItem("modified",
                                                     BundleUtil.i18n("GlobalScriptEditor.Param.Resources.Modified.Desc"),
                                                     () -> TypeDescriptor.List)
                                            .addItem("removed",
                                                     BundleUtil.i18n("GlobalScriptEditor.Param.Resources.Removed.Desc"),
                                                     () -> TypeDescriptor.List)
                                            .addItem("manifestChanged",
                                                     BundleUtil.i18n("GlobalScriptEditor.Param.Resources.Manifest.Desc"),
                                                     () -> TypeDescriptor.List)
                                            .build())
            .build();

    /**
     * Create an onUpdate script config from a resource
     *
     * @param resource the onUpdate resource
     * @return the onUpdate script config
     */
    public static UpdateScriptConfig ofResource(Resource resource) {
        // When the resource has no onUpdate.py data, a single tab is passed in place of stored
        // text, so the extractor always receives a non-null string.
        String script = ExtensionFunctionDescriptor.extractUserScript(
            resource.getData(RESOURCE_KEY)
                .map(ImmutableBytes::getBytesAsString)
                .orElse("\t"),
            METHOD_NAME);
        // The enabled flag is read from the resource itself rather than from the script text, so
        // serialize must write it as the "enabled" attribute.
        return new UpdateScriptConfig(script, ResourceUtil.isEnabled(resource));
    }

    /**
     * Return a resource builder consumer that will serialize the onUpdate script
     *
     * @param script the onUpdate script
     * @param enabled true if the script is enabled.
     * @return a consumer to serialize the script
     */
    public static Consumer<ResourceBuilder> serialize(String script, boolean enabled) {
        // The returned consumer does nothing until a builder is applied, so script and enabled are
        // captured now and written each time it runs.
        return builder -> {
            builder.putAttribute("enabled", enabled);
            // The user script is wrapped into a full method through DESCRIPTOR before storing, and
            // ofResource strips that wrapper again, so both sides must use the same descriptor and
            // method name.
            builder.putData(RESOURCE_KEY, ImmutableBytes.ofString(DESCRIPTOR.buildMethod(script)));
        };
    }
}
