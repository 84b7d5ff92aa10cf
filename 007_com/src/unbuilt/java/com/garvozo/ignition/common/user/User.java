package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Common definition of a user and its properties. Implementations store user data in a
 * <code>PropertySet</code> using the properties listed in this interface.
 */
public interface User extends PropertySet {
	
	/**
	 * Name of the schedule a user gets when none is set; Schedule uses it as its default value.
	 */
	String DEFAULT_SCHEDULE_NAME = "Always";
	
	/**
	 * A username is one letter or digit followed by 1 to 49 word characters, '@', '.', whitespace
	 * or '-', so valid names are 2 to 50 characters long; "a" alone does not match.
	 */
	Pattern USERNAME_PATTERN = Pattern.compile("[\\p{Alnum}][@\\w.\\s\\-]{1,49}");

	Property<String> Username = new BasicProperty<String>("username", String.class);
	Property<String> FirstName = new BasicProperty<String>("firstname", String.class);
	Property<String> LastName = new BasicProperty<String>("lastname", String.class);
	Property<String> Password = new BasicProperty<String>("password", String.class);
	Property<String> Notes = new BasicProperty<String>("notes", String.class);
	/**
	 * Schedule falls back to DEFAULT_SCHEDULE_NAME and Language to "en" when unset; the other
	 * properties have no default.
	 */
	Property<String> Schedule = new BasicProperty<>("schedule", String.class, DEFAULT_SCHEDULE_NAME);
	Property<String> Language = new BasicProperty<>("language", String.class, "en");
	Property<String> Badge = new BasicProperty<>("badge", String.class);
	
	String getProfileName();
	
	void setProfileName(@Nullable String profile);
	
	/**
	 * Gets this User's unique ID. The underlying type of this ID is specific to the implementation.
	 */
	Serializable getId();

    /**
     * Role names matched by ZoneRoleRequirement.checkAccess, which ignores case and surrounding
     * whitespace.
     */
    Collection<String> getRoles();
	
	List<ContactInfo> getContactInfo();
	
	List<ScheduleAdjustment> getScheduleAdjustments();

    QualifiedPath getPath();
}
