package com.garvozo.ignition.common.sqltags.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Base tag that keeps built-in properties in fields and every other property in a raw map,
 * coercing values to the tag's data type on write.
 */
public abstract class AbstractTag implements MutableTag {

    /**
     * The attributes of this "tag". The type of attribute in the map keys is dependent on the type
     * of tag.
     */
    protected Map<TagProp, Object> attributes = new HashMap<TagProp, Object>();

    /**
     * The value of this tag - meaningless on folder tags.
     */
    protected TagValue cValue = new BasicTagValue(null, DataQuality.STALE);

    /**
     * The data type of this tag. Meaningless on folder tags.
     */
    protected DataType type = DataType.Int4;

    /**
     * The access rights of this tag.
     */
    protected AccessRightsType accessRights = AccessRightsType.Read_Write;

    /**
     * The permission model for this tag.
     */
    protected TagPermissionsModel permissionModel = null;

    protected boolean enabled = true;
    protected String name;

    protected AbstractTag() {
    }

    protected AbstractTag(String name) {
        this.setName(name);
    }

    /**
     * Looks up the a child by name. Only valid for folder-based tag types.
     * 
     * @param name the name of a child tag.
     * @return the tag specified, or null if no such tag exists.
     */
    public Tag getChild(String name) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes a child from a folder tag. Only valid for folder-based tag types.
     * 
     * @param name the name of a child tag.
     * @return the tag that was removed. Returns null if no tag was removed.
     */
    public Tag removeChild(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public TagValue getValue() {
        return cValue;
    }

    @Override
    public void setValue(TagValue value) throws ClassCastException {
        if (value != null) {
            // Non-null values are coerced to this tag's data type; a failed coercion throws
            // ClassCastException and leaves the old value in place.
            this.cValue = coerceValue(value);
        } else {
            // Null is not an error: the value becomes null with stale quality and a warning is
            // logged.
            this.cValue = new BasicTagValue(null, DataQuality.STALE);
            Logger.getLogger(getClass()).warn("Tried to set qualified value with null parameter.");
        }
    }

    /**
     * Checks the POJO value of the given TagValue, and attempts to coerce it to the type required
     * by the actual type of the tag as represented by this.type.
     * 
     * @return A TagValue with the coerced value if necessary. The original value if no coersion was
     *         necessary.
     */
    protected TagValue coerceValue(TagValue value) throws ClassCastException {
        // Coercion runs only when the value is not null and not already an instance of the data
        // type's Java type, so a matching value is returned as the same object.
        if (value.getValue() != null && !type.getJavaType().isAssignableFrom(value.getValue().getClass())) {
            value = new BasicTagValue(TypeUtilities.coerce(value.getValue(), type.getJavaType()), value.getQuality(),
                    value.getTimestamp());
        }
        return value;
    }

    @Override
    public DataType getDataType() {
        return type;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean en) {
        this.enabled = en;
    }

    @Override
    public void setDataType(DataType type) {
        // A null data type is treated as String.
        if (type == null) {
            type = DataType.String;
        }

        if (this.type != type) {
            this.type = type;
            // Only a non-null current value is converted; a null value stays as it is under the
            // new type.
            if (cValue.getValue() != null) {
                try {
                    // The type field is set first, so setValue inside the try coerces against the
                    // new type.
                    setValue(new BasicTagValue(TypeUtilities.coerce(cValue.getValue(), type.getJavaType()), cValue
                            .getQuality(), cValue.getTimestamp()));
                } catch (ClassCastException cce) {
                    // can't convert to new datatype - null it out
                    setValue(new BasicTagValue(TypeUtilities.coerce(null, type.getJavaType()),
                            DataQuality.CONFIG_ERROR, cValue.getTimestamp()));
                    LogManager.getLogger(getClass()).warn("Error converting datatype for tag value.", cce);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * Subclasses should override this if a non-null list of children may be returned.
     */
    public List<? extends Tag> getChildren() {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * Subclasses should override this if a non-null list of children exists.
     * 
     * @throws UnsupportedOperationException if the subclass does not override this method.
     */
    public void addChild(Tag child) {
        throw new UnsupportedOperationException("Cannot add a child to a non-folder tag.");
    }

    @Override
    public TagValue getAttribute(TagProp prop) {
        // Value is returned as the tag value itself, keeping its real quality; every other
        // property is reported with good quality.
        if (TagProp.Value.equals(prop)) {
            return this.getValue();
        }
        Object ret = null;
        if (TagProp.Name.equals(prop)) {
            ret = getName();
        } else if (TagProp.Quality.equals(prop)) {
            ret = getValue().getQuality();
        } else if (TagProp.Enabled.equals(prop)) {
            ret = isEnabled();
        } else if (TagProp.LastChange.equals(prop)) {
            ret = getValue().getTimestamp();
        } else if (TagProp.AccessRights.equals(prop)) {
            ret = getAccessRights();
        } else if (TagProp.DataType.equals(prop)) {
            ret = getDataType();
        }

        else if (attributes.containsKey(prop)) {
            Object raw = attributes.get(prop);
            ret = raw == null ? null : TypeUtilities.coerce(raw, prop.getType());
        } else {
            ret = prop.getDefaultValue();
        }
        return new BasicTagValue(ret, DataQuality.GOOD_DATA);
    }

    @Override
    public void setAttribute(TagProp prop, TagValue value) throws ClassCastException {
        if (TagProp.Value.equals(prop)) {
            setValue(value);
        } else if (TagProp.Name.equals(prop)) {
            setName(TypeUtilities.toString(value.getValue()));
        } else if (TagProp.Enabled.equals(prop)) {
            // Enabled is coerced to Boolean; AccessRights below is cast directly and throws
            // ClassCastException for any other type.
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
            // Unknown properties are stored in the raw map after coercion to the property's type;
            // a null TagValue stores a null entry, which reads back as null.
            Object correctType = value == null ? null : TypeUtilities.coerceNullSafe(value.getValue(), prop.getType());
            attributes.put(prop, correctType);
        }
    }

    public Map<TagProp, Object> getRawAttributes() {
        // Returns the live map, so changes made by the caller alter this tag.
        return attributes;
    }

    public void setRawAttributes(Map<TagProp, Object> value) {
        // Stores the given map itself; null is replaced with an empty map so the attribute lookups
        // never see null.
        attributes = value;
        if (attributes == null) {
            attributes = new HashMap<TagProp, Object>();
        }
    }

    @Override
    public AccessRightsType getAccessRights() {
        return accessRights;
    }

    @Override
    public void setAccessRights(AccessRightsType accessRights) {
        this.accessRights = accessRights;
    }

    @Override
    public TagPermissionsModel getPermissionModel() {
        return permissionModel;
    }

    @Override
    public void setPermissionModel(TagPermissionsModel permissionModel) {
        this.permissionModel = permissionModel;
    }

    @Override
    public boolean isAlarmingSupported() {
        return false;
    }

    /**
     * Sorts two tags: folders all come first, alphabetical within the group. Names are compared
     * ignoring case.
     */
    @Override
    public int compareTo(Tag that) {
        // A null other tag sorts after this one.
        if (that == null) {
            return -1; // sort nulls to end
        }
        if (this.getType() == TagType.Folder && that.getType() == TagType.Folder) {
            return this.getName().compareToIgnoreCase(that.getName());

        }
        if (this.getType() == TagType.Folder && that.getType() != TagType.Folder) {
            return -1;
        }
        if (this.getType() != TagType.Folder && that.getType() == TagType.Folder) {
            return 1;
        }

        // Both are non-folders, so just compare names

        return getName().compareToIgnoreCase(that.getName());
    }

    // Validation logic

    public static boolean isValidName(String name) {
        if (name == null) {
            return false;
        }
        // Names longer than 255 characters are rejected before the pattern is tried.
        if (name.length() > 255) {
            return false;
        } // Item names must be <= 255 characters long
          // Valid names begin with a letter, a digit or an underscore, and consist of any number of (unicode) letters,
          // digits, and the following symbols: _ ' - () space full-colon
        Matcher m = _validNamePattern.matcher(name);
        return m.matches();
    }

    public static String sanitizeName(String name) throws IllegalArgumentException {
        // Empty and null names fail and valid names come back unchanged; over-long invalid names
        // fail instead of being shortened.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Cannot have an empty tag name.");
        } else if (AbstractTag.isValidName(name)) {
            return name;
        } else if (name.length() > 255) {
            throw new IllegalArgumentException("Cannot have a tag name greater than 255 characters.");
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);

            // legal:
            boolean legal = Character.isLetterOrDigit(c) || c == '_' || c == ' ' || c == '(' || c == ')' || c == '\''
                    || c == '-' || c == ':';

            // Letters and digits include any Unicode ones, matching the name pattern.
            boolean legalForFirstChar = Character.isLetter(c) || Character.isDigit(c) || c == '_';

            if (legal) {
                // A first character that is legal but not allowed to start a name gets a leading
                // underscore, so " a" becomes "_ a".
                if (i == 0) {
                    if (!legalForFirstChar) {
                        sb.append('_');
                    }
                }
                sb.append(c);
            } else {
                // Each illegal character is replaced one for one, so "Some/Tag" becomes
                // "Some_Tag".
                sb.append('_');
            }
        }

        return sb.toString();
    }

    /**
     * Prints the check result for a set of sample names.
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
        check("Rick's Tag (5)");
        check("Rick's Tag [5]");
        check("O.1.4");
        check("Some/Tag");
        check("Some\tag");
    }

    private static void check(String name) {
        String sanitized = "err!";

        try {
            sanitized = sanitizeName(name);
        } catch (IllegalArgumentException e) {
        }
        boolean valid = isValidName(name);

        if (valid) {
            System.out.println("'" + name + "' passed.");
        } else {
            System.out.println("'" + name + "' failed. " + "Sanitized = '" + sanitized + "'");
        }
    }

    /**
     * First character is a letter, digit or underscore; the rest may be letters, word characters,
     * space, parentheses, apostrophe, hyphen or colon.
     */
    private static final Pattern _validNamePattern = Pattern.compile("[a-zA-Z0-9_\\p{L}][\\p{L}\\w \\(\\)\\'\\-\\_\\:]*");
}
