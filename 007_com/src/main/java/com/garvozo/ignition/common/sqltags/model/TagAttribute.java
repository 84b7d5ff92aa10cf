/*
 * Describes one tag attribute: a lowercased name, a value class, a default value, a writable flag
 * and an intern flag. The public static TagAttribute fields are the known attributes. values()
 * finds them by reflection, the static block indexes them by lowercased name, and getProp looks
 * them up without regard to case. Equality and hashing ignore the name's case, and an attribute
 * also equals a TagProp with the same name.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A named tag attribute with its value type, default value and writability.
 * The known attributes are the public static fields of this class.
 *
 * @see TagType
 */
@SuppressWarnings("javadoc")
public class TagAttribute<T> implements Serializable,Localized,Comparable<TagAttribute<?>>,Property<T> {

    private static final long serialVersionUID = 1L;
    
    /**
     * Map of tag permissions for each user role.
     */
    public static final TagAttribute<TagPermissionsModel> PermissionModel = new TagAttribute<>("PermissionModel",
	    TagPermissionsModel.class, new BasicTagPermissions());
    
    /**
     * List of custom alarm states.
     */
    public static final TagAttribute<AlarmStateList> AlarmStates = new TagAttribute<>("AlarmStates",
	    AlarmStateList.class, null);
    /**
     * The alarm configuration for this tag.
     */
    public static final TagAttribute<AlarmConfiguration> AlarmConfiguration = new TagAttribute<>("AlarmConfiguration", AlarmConfiguration.class, null);
    
    public static final TagAttribute<TagType> TagTypeEnum = new TagAttribute<>("TagTypeEnum", TagType.class, TagType.DB);
    
    Class<? extends T> type;
    T defaultValue;
    boolean writable = true;
    String name;
    boolean internStr = false;

    public TagAttribute() {}

    public TagAttribute(TagAttribute<T> copy) {
	this.type = copy.type;
	this.defaultValue = copy.defaultValue;
	this.writable = copy.writable;
	this.name = copy.name;
    }
    
	/**
	 * Collects every public field whose declared type is TagAttribute and reads it statically with
	 * get(null). Generic arguments are erased, so TagAttribute<X> fields match. Class.getFields
	 * has no fixed order, so the array order is unspecified. Any reflection exception is printed,
	 * and the attributes gathered up to that point are returned.
	 */
	public static TagAttribute[] values() {
	    List<TagAttribute> ret = new ArrayList<TagAttribute>();
	    Field[] fields = TagAttribute.class.getFields();
	    try {
    	    for (Field f : fields) {
    	    	if (f.getType() == TagAttribute.class) {
    	    	    ret.add((TagAttribute) f.get(null));
    	    	}
    	    }
	    }catch (Exception e){
	    	e.printStackTrace();
	    }
	    return ret.toArray(new TagAttribute[ret.size()]);
	}
	
	/**
	 * The static block below fills this by calling values(). Static fields initialize in textual
	 * order, so every public static TagAttribute must be declared above that block; otherwise
	 * reflection reads null and prop.toString() throws.
	 */
	private static Map<String,TagAttribute> NAMED_MAP;
	
	static {
		Map<String,TagAttribute> map = new HashMap<String,TagAttribute>();
		for (TagAttribute prop: values()) {
			// Each key is toString() lowercased, which is the name the constructor already
			// lowercased. A duplicate name overwrites the earlier entry.
			map.put(prop.toString().toLowerCase(), prop);
		}
		NAMED_MAP = map;
	}
	
	/**
	 * The argument is lowercased, so getProp("AlarmStates") and getProp("alarmstates") both return
	 * AlarmStates. An unknown name returns null, and a null name throws NullPointerException.
	 */
	public static TagAttribute getProp(String name) {
		return NAMED_MAP.get(name.toLowerCase());
	}
	
    TagAttribute(String name, Class<? extends T> type, T defaultValue) {
        this(name, type, defaultValue, true);
    }
    
    public TagAttribute(String name, Class<? extends T> type, T defaultValue, boolean writable) {
        this(name, type, defaultValue, writable, false);
    }
    
    TagAttribute(String name, Class<? extends T> type, T defaultValue, boolean writable, boolean internStr) {
	this.type = type;
	this.defaultValue = defaultValue;
	this.writable = writable;
        // The name is stored lowercased here, but setName and the copy constructor store it as
        // given. hashCode and equals ignore case, so both forms still match.
        this.name = name.toLowerCase();
        this.internStr = internStr;
    }
    
    public boolean shouldIntern() { return internStr; }
    
    public boolean isWriteable() { return writable; }
    public void setWritable(boolean writable) { this.writable = writable; }

    @Override
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    
    @Override
    public Class<? extends T> getType() { return type; }
    
    public void setType(Class<? extends T> type) {
	this.type = type;
    }
    
    @Override
    public T getDefaultValue() { return defaultValue; }
    
    public void setDefaultValue(T defaultValue) {
	this.defaultValue = defaultValue;
    }
    
    /**
     * Checks run in this order: number types map to Float when fractional and to Integer
     * otherwise, then Date and its subclasses map to DateTime, PollingRate maps to DataSet, and
     * anything else maps to String.
     */
    public DataTypeClass getTypeClass() {
        Class<?> cls = getType();
        if (TypeUtilities.isNumber(cls)) {
            if (TypeUtilities.isFractional(cls)) {
                return DataTypeClass.Float;
            } else {
                return DataTypeClass.Integer;
            }
        } else if (Date.class.isAssignableFrom(cls)) {
            return DataTypeClass.DateTime;
        } else if (cls == PollingRate.class) {
            return DataTypeClass.DataSet;
        } else {
            return DataTypeClass.String;
        }
    }
    
    public static Set<TagAttribute> setOf(TagAttribute... props) {
	return new HashSet<TagAttribute>(Arrays.asList(props));
    }
    
    public static Set<TagAttribute> fullSet() {
	return setOf(values());
    }
    
    public String name() { return name; }
    
    @Override
    public int compareTo(TagAttribute o) {
        return name.compareTo(o.name);
    }
    
    @Override
	public int hashCode() {
        return name.toLowerCase().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
            return true;
        }
		else if (obj == null) {
            return false;
        }
		
		// A TagProp whose name matches without regard to case counts as equal. This check comes
		// before the class check, so the cross-type match can succeed.
		if (obj instanceof TagProp) {
			return this.getName().equalsIgnoreCase(((TagProp)obj).getName());
		}
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		TagAttribute other = (TagAttribute) obj;		
		return this.getName().equalsIgnoreCase(other.getName());
	}

	@Override
    public String toString() { 
        return name;
    }
    
	/**
	 * Looks up the label under "SQLTag.Prop." plus the name; for AlarmStates the key is
	 * "SQLTag.Prop.alarmstates".
	 */
	@Override
    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, "SQLTag.Prop." + name());
    }

}
