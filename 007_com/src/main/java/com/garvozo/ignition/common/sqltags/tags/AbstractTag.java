/*
 * Base for tags whose state lives in fields: a current qualified value, name, data type, access
 * rights, permission model, event scripts and enabled flag, plus a map for all other properties.
 * Values written through setValue, setCurrentValue or setAttribute pass through coerceValue so
 * they match the data type, and changing the data type recoerces the held value. getAttribute and
 * setAttribute route the well-known TagProp properties to these fields and send any other property
 * to the attribute map. Child operations are refused here, so subclasses that hold children
 * override them.
 */
package com.garvozo.ignition.common.sqltags.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScriptsDiff;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.tags.TagUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class AbstractTag implements MutableTag {
    /**
     * Holds properties not handled by dedicated fields; values are stored already coerced to the
     * property's type, and a key mapped to null reads back as null rather than as the default.
     */
    protected Map<Property<?>, Object> attributes = new HashMap<Property<?>, Object>();
    /**
     * Starts with no value and Bad_Stale quality, and returns to that state whenever a null value
     * is set.
     */
    private QualifiedValue cValue = new BasicQualifiedValue(null, QualityCode.Bad_Stale);
    protected String name;
    protected DataType type = DataType.Int4;
    protected AccessRightsType accessRights = AccessRightsType.Read_Write;
    protected TagPermissionsModel permissionModel = null;
    protected TagEventScripts eventScripts = null;
    protected boolean enabled = true;

    protected AbstractTag() {
    }

    protected AbstractTag(String name) {
        setName(name);
    }

    /**
     * Non-folder tags have no children, so lookup, removal and adding a child throw
     * UnsupportedOperationException, while getChildren returns null.
     */
    public Tag getChild(String name) {
        throw new UnsupportedOperationException();
    }

    public Tag removeChild(String name) {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public QualifiedValue getCurrentValue() {
        return cValue;
    }

    /**
     * A null value is not stored; it is replaced by a null value with Bad_Stale quality and a
     * warning is logged. Otherwise the value is coerced first, so a ClassCastException from
     * coercion leaves the old value in place.
     */
    public void setCurrentValue(QualifiedValue value) throws ClassCastException {
        if (value != null) {
            cValue = coerceValue(value);
        } else {
            cValue = new BasicQualifiedValue(null, QualityCode.Bad_Stale);
            Logger.getLogger(getClass()).warn("Tried to set qualified value with null parameter.");
        }
    }

    public void setValue(TagValue tv) throws ClassCastException {
        QualifiedValue qv;
        if (tv == null) {
            qv = null;
        } else {
            // Copies value, quality and timestamp from the TagValue; a null TagValue becomes null
            // and so ends as the Bad_Stale value.
            qv = new BasicQualifiedValue(tv.getValue(), tv.getQuality(), tv.getTimestamp());
        }
        setCurrentValue(qv);
    }

    /**
     * Subclasses may enforce stricter type requirements
     */
    protected QualifiedValue coerceValue(QualifiedValue value)
            throws ClassCastException {
        // Only a non-null value whose class the data type's Java type cannot accept is rebuilt,
        // keeping its quality and timestamp; otherwise the same object is returned, so a value
        // already of the Java type passes through untouched.
        if (value.getValue() != null
                && !type.getJavaType().isAssignableFrom(value.getValue().getClass())) {
            value =
                    new BasicQualifiedValue(TypeUtilities.coerce(value.getValue(), type.getJavaType()),
                            value.getQuality(), value.getTimestamp());
        }
        return value;
    }

    public DataType getDataType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean en) {
        enabled = en;
    }

    public void setDataType(DataType type) {
        if (type == null) {
            type = DataType.String;
        }

        // A null type was turned into String above. Nothing happens when the type is unchanged;
        // otherwise the new type is stored before recoercing, so the coerceValue inside
        // setCurrentValue checks against the new type.
        if (this.type != type) {
            this.type = type;

            // A held null value needs no conversion and keeps its quality.
            if ( cValue.getValue() != null ) {
                try {
                    setCurrentValue(new BasicQualifiedValue(TypeUtilities.coerce(cValue.getValue(), type.getJavaType()),
                            cValue.getQuality(), cValue.getTimestamp()));
                } catch (ClassCastException cce) {
                    // If conversion fails, the value becomes the new type's coercion of null with
                    // Error_TypeConversion quality and the old timestamp, and the tag keeps the
                    // new data type.
                    setCurrentValue(
                            new BasicQualifiedValue(TypeUtilities.coerce(null, type.getJavaType()),
                                    QualityCode.Error_TypeConversion, cValue.getTimestamp()));
                    LogManager.getLogger(getClass()).warn("Error converting datatype for tag value.", cce);
                }
            }
        }
    }

    public List<? extends Tag> getChildren() {
        return null;
    }

    public void addChild(Tag child) {
        throw new UnsupportedOperationException("Cannot add a child to a non-folder tag.");
    }

    @SuppressWarnings("unchecked")
    public QualifiedValue getAttribute(Property<?> prop) {
        // Value returns the current value itself, keeping its quality and timestamp; every other
        // property is wrapped in a new BasicQualifiedValue built from the value alone.
        if (TagProp.Value.equals(prop)) {
            return getCurrentValue();
        }

        Object ret = null;

        if (TagProp.Name.equals(prop)) {
            ret = getName();
        } else if (TagProp.Quality.equals(prop)) {
            ret = getCurrentValue().getQuality();
        } else if (TagProp.Enabled.equals(prop)) {
            ret = isEnabled();
        } else if (TagProp.LastChange.equals(prop)) {
            ret = getCurrentValue().getTimestamp();
        } else if (TagProp.AccessRights.equals(prop)) {
            ret = getAccessRights();
        } else if (TagProp.DataType.equals(prop)) {
            ret = getDataType();
        } else if (attributes.containsKey(prop)) {
            Object raw = attributes.get(prop);
            ret = (raw == null) ? null : TypeUtilities.coerce(raw, prop.getType());
        } else {
            ret = ((Property) prop).getDefaultValue();
        }

        return new BasicQualifiedValue(ret);
    }

    @SuppressWarnings("unchecked")
    public void setAttribute(Property<?> prop, QualifiedValue value) throws ClassCastException {
        // Quality and LastChange are read-only and throw IllegalArgumentException; Name, Enabled,
        // AccessRights and DataType go to their setters, and any other property is coerced with
        // coerceNullSafe and stored in the attribute map, a null QualifiedValue storing null.
        if (TagProp.Value.equals(prop)) {
            setCurrentValue(value);
        } else if (TagProp.Name.equals(prop)) {
            setName(TypeUtilities.toString(value.getValue()));
        } else if (TagProp.Enabled.equals(prop)) {
            setEnabled((Boolean) TypeUtilities.coerce(value.getValue(), Boolean.class));
        } else if (TagProp.Quality.equals(prop)) {
            throw new IllegalArgumentException("Cannot set a tag's status.");
        } else if (TagProp.LastChange.equals(prop)) {
            throw new IllegalArgumentException("Cannot set a tag's last change time.");
        } else if (TagProp.AccessRights.equals(prop)) {
            setAccessRights((AccessRightsType) value.getValue());
        } else if (TagProp.DataType.equals(prop)) {
            setDataType((DataType) TypeUtilities.coerce(value.getValue(), DataType.class));
        } else {
            Object correctType;

            if ( value == null )
                correctType = null;
            else
                correctType = TypeUtilities.coerceNullSafe(value.getValue(), prop.getType());
            attributes.put(prop, correctType);
        }
    }

    /**
     * Returns the live map, so changes made through it alter the tag's attributes directly.
     */
    public Map<Property<?>, Object> getRawAttributes() {
        return attributes;
    }

    /**
     * The given map is kept without copying, and a null map is replaced with an empty one, so this
     * call never leaves the attribute map null.
     */
    public void setRawAttributes(Map<Property<?>, Object> value) {
        attributes = value;
        if (attributes == null) {
            attributes = new HashMap<Property<?>, Object>();
        }
    }

    public AccessRightsType getAccessRights() {
        return accessRights;
    }

    public void setAccessRights(AccessRightsType accessRights) {
        this.accessRights = accessRights;
    }

    public TagPermissionsModel getPermissionModel() {
        return permissionModel;
    }

    public void setPermissionModel(TagPermissionsModel permissionModel) {
        this.permissionModel = permissionModel;
    }

    public TagEventScripts getEventScripts() {
        return eventScripts;
    }

    public void setEventScripts(TagEventScripts scripts) {
        // A TagEventScriptsDiff is not stored itself: a BasicTagEventScripts is built from the
        // current scripts, the diff is applied to it, and the result replaces the current scripts.
        // Any other value, null included, replaces the scripts outright.
        if (scripts instanceof TagEventScriptsDiff) {
            TagEventScriptsDiff diff = (TagEventScriptsDiff) scripts;
            BasicTagEventScripts newScripts = new BasicTagEventScripts(eventScripts);
            diff.applyTo(newScripts);
            eventScripts = newScripts;
        } else {
            eventScripts = scripts;
        }
    }

    public boolean isAlarmingSupported() {
        return false;
    }

    /**
     * Orders folders before non-folders and otherwise by name ignoring case, with null after any
     * tag; for example, a folder named 'b' against a non-folder named 'A' returns -1, so the
     * folder sorts first.
     */
    public int compareTo(Tag that) {
        
        // null goes last.
        if (that == null)
            return -1;
        
        if ( getType() == TagType.Folder && that.getType() == TagType.Folder )
            return getName().compareToIgnoreCase(that.getName());
        else if ( getType() == TagType.Folder && that.getType() != TagType.Folder )
            return -1;
        else if ( getType() != TagType.Folder && that.getType() == TagType.Folder )
            return 1;
        else
            return getName().compareToIgnoreCase(that.getName());
    }


    /**
     * Prints for each sample name whether TagUtilities accepts it and, when it does not, the
     * sanitized form.
     */
    public static void main(String[] agrs) {
        check("");
        check("a");
        check(" ");
        check("abc");
        check("9abc");
        check("_test");
        check("_System Folder");
        check("N7:8");
        check("Alex's Tag (5)");
        check("Alex's Tag [5]");
        check("O.1.4");
        check("Some/Tag");
        check("Some\tag");
    }

    private static void check(String name) {
        // Stays 'err!' in the output when sanitizeName throws IllegalArgumentException.
        String sanitized = "err!";
        try {
            sanitized = TagUtilities.sanitizeName(name);
        } catch (IllegalArgumentException e) {
        }
        boolean valid = TagUtilities.isValidName(name);

        if (valid) {
            System.out.println("'" + name + "' passed.");
        } else {
            System.out.println("'" + name + "' failed. Sanitized = '" + sanitized + "'");
        }
    }

    private static final Pattern _validNamePattern
            = Pattern.compile("[\\p{L}\\d\\_][\\p{L}\\d_() '\\-:]*");
}
