/*
 * Names six String parameters with capitalized names, offered as Property objects, as a name array
 * in declaration order and as a set. TagPropertyDirectory's constructor does not register this
 * class.
 */
package com.garvozo.ignition.common.tags.config.properties;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.Set;

public class WellKnownParameters {
   public static final Property<String> TagName = new BasicProperty<String>("TagName", String.class);
   public static final Property<String> PathToTag = new BasicProperty<String>("PathToTag", String.class);
   public static final Property<String> PathToParentFolder = new BasicProperty<String>("PathToParentFolder", String.class);
   public static final Property<String> InstanceName = new BasicProperty<String>("InstanceName", String.class);
   public static final Property<String> ParentInstanceName = new BasicProperty<String>("ParentInstanceName", String.class);
   public static final Property<String> RootInstanceName = new BasicProperty<String>("RootInstanceName", String.class);

   /**
    * Filled from getName() on each property, so renaming a property updates this array; index 0 is
    * "TagName" and index 5 "RootInstanceName".
    */
   public static final String[] NAMES = new String[]{
           TagName.getName(),
           PathToTag.getName(),
           PathToParentFolder.getName(),
           InstanceName.getName(),
           ParentInstanceName.getName(),
           RootInstanceName.getName()
   };

   /**
    * The same six properties as NAMES, but in a HashSet, so iteration has no guaranteed order.
    */
   public static final Set<Property<?>> SET = Sets.<Property<?>>newHashSet(
           TagName, PathToTag, PathToParentFolder, InstanceName, ParentInstanceName, RootInstanceName);
}
