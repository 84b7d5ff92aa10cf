/*
 * Folder tag that keeps its children in an insertion-ordered list and looks them up by name
 * ignoring case. Its current value is a shared constant with a null value, and it reports no alarm
 * configuration or event scripts while ignoring attempts to set them.
 */
package com.garvozo.ignition.common.sqltags.tags;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.AlarmStateList;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.TagType;

import java.util.ArrayList;
import java.util.List;

public class FolderTag extends AbstractTag {
    /**
     * Shared by every folder; getCurrentValue returns it regardless of any value set through the
     * inherited setters.
     */
    private static final QualifiedValue FOLDER_VALUE = new BasicQualifiedValue(null);
    private List<Tag> children = new ArrayList<Tag>();

    public FolderTag(String name) {
        setName(name);
    }

    public FolderTag(TagPath path) {
        // A path with no components names the folder after its source; otherwise the last
        // component is used, so components 'a' and 'b' give the name 'b'.
        if ( path.getPathLength() == 0 ) {
            setName(path.getSource());
        } else {
            setName(path.getPathComponent(path.getPathLength() - 1));
        }
    }

    public QualifiedValue getCurrentValue() {
        return FOLDER_VALUE;
    }

    public TagType getType() {
        return TagType.Folder;
    }
    
   
    /**
     * Duplicates are not rejected, so getChild and removeChild act on the first child whose name
     * matches ignoring case.
     */
    public void addChild(Tag child) {
        children.add(child);
    }

    public Tag getChild(String name) {
        for (Tag child : children) {
            if (child.getName().equalsIgnoreCase(name)) {
                return child;
            }
        }
        return null;
    }

    public Tag removeChild(String name) {
        int pos = -1;
        Tag ret = null;

       for (int i = 0; i < children.size(); i++) {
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

    /**
     * Returns the live list, so callers can change the children directly.
     */
    public List<? extends Tag> getChildren() {
        return children;
    }
    
    public AlarmConfiguration getAlarmStates() {
        return null;
    }

    public TagEventScripts getEventScripts() {
        return null;
    }

    public void setAlarmStates(AlarmConfiguration config) {
    }

    public void setAlarmStates(AlarmStateList list) {
    }

    public void setEventScripts(TagEventScripts scripts) {
    }
}
