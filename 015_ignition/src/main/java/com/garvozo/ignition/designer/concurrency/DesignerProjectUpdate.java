/*
 * An immutable record that maps each changed resource path to its new signature, built from a list
 * of change operations. Change operations that do not concern a resource are ignored.
 */
package com.garvozo.ignition.designer.concurrency;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;

public record DesignerProjectUpdate(
    Map<ResourcePath, ResourceSignature> signatures
) {



    public DesignerProjectUpdate(
        @NonNull
        List<ChangeOperation> changes
    ) {
        // Delegates to the canonical constructor with the map built from the changes.
        this(toSignatureMap(changes));
    }

    private static @NonNull Map<ResourcePath, ResourceSignature> toSignatureMap(@NonNull List<ChangeOperation> changes) {
        HashMap<ResourcePath, ResourceSignature> map = new HashMap<>();

        for (ChangeOperation change : changes) {
            // Other kinds of change operations contribute no entry.
            if (change instanceof ChangeOperation.ResourceChangeOperation resourceChangeOperation) {
                Resource resource = ChangeOperation.getResourceFromChange(resourceChangeOperation);
                // A change with no resulting resource stores a null signature. When several
                // changes touch the same path, the last one in the list wins.
                map.put(
                    resourceChangeOperation.getResourceId().getResourcePath(),
                    resource != null
                        ? resource.getResourceSignature()
                        : null
                );
            }
        }

        return map;
    }

    public boolean isEmpty() {
        // Paths mapped to a null signature still count, so an update with only such changes is not
        // empty.
        return signatures.isEmpty();
    }

    public int size() {
        return signatures.size();
    }
}
