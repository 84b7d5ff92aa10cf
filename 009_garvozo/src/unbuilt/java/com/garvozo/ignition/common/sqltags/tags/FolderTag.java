/*
 * Models a folder tag that holds other tags in an insertion-ordered list and has no data value of
 * its own. Its value is a fixed null with GOOD_DATA quality, and the alarm setters do nothing.
 */
package com.garvozo.ignition.common.sqltags.tags;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.AlarmStateList;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.util.ArrayList;
import java.util.List;

public class FolderTag extends AbstractTag {

    /**
     * All folders share this value; getValue returns it even after an inherited setValue has
     * stored something else in cValue.
     */
    private static final TagValue FOLDER_VALUE = new BasicTagValue(null, DataQuality.GOOD_DATA);

    private List<Tag> children = new ArrayList<Tag>();

    public FolderTag(String name) {
        this.setName(name);
    }

    public FolderTag(TagPath path) {
        // A zero-length path is a source root, so the source names the folder; otherwise the last
        // component does, for example index 2 for a path of length 3.
        if (path.getPathLength() == 0) {
            setName(path.getSource());
        } else {
            setName(path.getPathComponent(path.getPathLength() - 1));
        }

    }

    @Override
    public TagValue getValue() {
        return FOLDER_VALUE;
    }

    @Override
    public TagType getType() {
        return TagType.Folder;
    }

    @Override
    public void addChild(Tag child) {
        // No name check is made, so duplicate names can be added, and removeChild then drops only
        // the first match.
        children.add(child);
    }

    @Override
    public Tag removeChild(String name) {
        int pos = -1;
        Tag ret = null;
        for (int i = 0; i < children.size(); i++) {
            // Names match ignoring case, so removing "pump" also removes a child named "Pump".
            if (children.get(i).getName().equalsIgnoreCase(name)) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            ret = children.remove(pos);
        }

        return ret;
    }

    @Override
    public List<? extends Tag> getChildren() {
        // The live list is returned, so changes callers make to it affect this folder.
        return children;
    }

    @Override
    public AlarmConfiguration getAlarmStates() {
        return null;
    }

    @Override
    public void setAlarmStates(AlarmConfiguration config) {}

    public void setAlarmStates(AlarmStateList list) {}
}
