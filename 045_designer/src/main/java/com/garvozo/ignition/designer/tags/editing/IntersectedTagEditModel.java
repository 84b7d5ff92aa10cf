/*
 * Combines several tag configuration models into one property set for joint editing, or passes a
 * lone model through unchanged. It also recovers the per-tag local configurations from whichever
 * of those two forms an editor holds, so create and getLocalConfigurations work as a pair.
 */
package com.garvozo.ignition.designer.tags.editing;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.IntersectedBoundPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Basic impl of IntersectedBoundPropertySet for use with tags.
 */
public class IntersectedTagEditModel extends IntersectedBoundPropertySet {

  public IntersectedTagEditModel(List<TagConfigurationModel> models) {
    super(models);
  }

  /**
   * Narrows the inherited list to tag models by an unchecked cast, matching the element type the
   * constructor accepts.
   */
  @Override
  protected List<TagConfigurationModel> internalObjects() {
    //noinspection unchecked
    return (List) super.internalObjects();
  }

  /**
   * With exactly one model the model itself is returned, so single-tag edits skip the intersection
   * layer; two or more models, or an empty list, produce a new IntersectedTagEditModel.
   */
  public static BoundPropertySet create(List<TagConfigurationModel> models) {
    return models.size() == 1 ? models.get(0) : new IntersectedTagEditModel(models);
  }

  /**
   * Gives one local configuration per wrapped model, a one-element list for a single basic model,
   * and null for any other property set, so callers must check for null.
   */
  public static List<TagConfiguration> getLocalConfigurations(PropertySet maybeIntersected) {
    if (maybeIntersected instanceof IntersectedTagEditModel) {
      return ((IntersectedTagEditModel) maybeIntersected).internalObjects().stream()
          .map(TagConfigurationModel::getLocalConfiguration)
          .collect(Collectors.toList());
    } else if (maybeIntersected instanceof BasicTagConfigurationModel) {
      return Arrays.asList(((BasicTagConfigurationModel) maybeIntersected).getLocalConfiguration());
    } else {
      return null;
    }
  }

}
