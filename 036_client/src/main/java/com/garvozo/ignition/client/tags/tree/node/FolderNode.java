/*
 * Keeps a tag-tree folder in step with its server-side contents by listening to tag change events
 * that carry the folder's child configuration version. The first good value only records a
 * baseline, and each later higher version triggers a fresh read of the folder's node description
 * followed by a reload of its children. A not-found quality after initialization also forces that
 * re-read and reload. The version counter and the initialized flag persist between events, so the
 * order of events decides when reloads happen.
 */
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;

import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

public class FolderNode extends TagTreeNode {

    /**
     * Highest child configuration version seen so far; a reload happens only when an incoming
     * version is strictly greater.
     */
    private long childConfigVersion;

    /**
     * Set by the first good event, so that the first version becomes the baseline instead of
     * causing a reload.
     */
    private boolean initialized;

    public FolderNode(NodeBrowseInfo info, BrowseTreeNode parent) {
        super(info, parent);
    }

    @Override
    public void tagChanged(TagChangeEvent e) throws InvalidListenerException {

        // Re-load folder contents if it's config version has changed
        if (e.getValue().getQuality().isGood() && e.getValue().getValue() != null) {

            // The config version is normally a Long, but may also arrive as a BrowseValue.
            Object value = e.getValue().getValue();
            // Either form yields a single long version number to compare against the stored one.
            long configVersion;
            if (value instanceof BrowseValue) {
                configVersion = ((BrowseValue) value).getChildrenConfigVersion();
            } else {
                configVersion = (Long) value;
            }

            // The first good value stores the version and skips the reload, since the children
            // were presumably just browsed when the node was created.
            if (!initialized) {
                initialized = true;
                childConfigVersion = configVersion;
            } else {
                // Example: with 5 stored, an event with 7 stores 7 and reloads, while a later 6 or
                // 7 is ignored.
                if (childConfigVersion < configVersion) {
                    childConfigVersion = configVersion;
                    readAndReload();
                }
            }
        }

        // Re-load folder contents if it's associated object was deleted
        else if (initialized && e.getValue().getQuality() != null && QualityCode.Bad_NotFound.getCode() ==
                e.getValue().getQuality().getCode()) {
            // Only reached after initialization, so a not-found quality arriving before any good
            // value does nothing.
            readAndReload();
        }
    }

    /**
     * Requests the node-description property of this folder's path and, on success, replaces the
     * cached browse info; a failed read is logged and the old info is kept.
     */
    private void readAndReload() {
        // get latest version of node browse info for this folder
        treeModel.getTagManager().readAsync(Collections.singletonList(new PropertyAlteredTagPath(getTagPath(),
                RuntimeTagProps.NodeDescription))).whenCompleteAsync((vals, ex) -> {
                    if (ex != null) {
                        log.error("Error retrieving browse info: ", ex);
                    } else {
                        NodeDescription newInfo = getNodeDesc(vals);
                        // A missing or wrongly typed first value leaves the existing info
                        // unchanged.
                        if (newInfo != null) {
                            info = new NodeBrowseInfo(getTagPath(), newInfo);
                        }
                    }
                });
        // The reload is queued on the Swing event thread separately from the asynchronous read
        // callback above.
        SwingUtilities.invokeLater(this::reload);
    }

    /**
     * Only the first returned value is examined; a null or empty list, a null entry, or a
     * non-NodeDescription value gives null.
     */
    private NodeDescription getNodeDesc(List<QualifiedValue> values) {
        if (values != null && !values.isEmpty()) {
            QualifiedValue val = values.get(0);
            if (val != null && val.getValue() instanceof NodeDescription) {
                return (NodeDescription) val.getValue();
            }
        }
        return null;
    }
}
