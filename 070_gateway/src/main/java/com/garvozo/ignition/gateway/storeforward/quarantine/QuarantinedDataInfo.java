/*
 * Describes one group of quarantined data and turns it into JSON: its id, how many items it holds,
 * a description, the failure reason, its flavor and the quarantine interface that owns it. The
 * public constructors and the builder all reach the compact constructor, which rejects a null
 * flavor and turns a null interface id into an empty string. The nested serializer writes the
 * flavor only as its system type string. Its static schema lists the same six property names, so
 * the two must change together.
 */
package com.garvozo.ignition.gateway.storeforward.quarantine;

import com.garvozo.ignition.common.SystemIdentifier;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.lang.reflect.Type;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public record QuarantinedDataInfo(
    @Description("The id for the data represented by this quarantined data info.")
    int id,
    @Description("The total number of quarantined data contained within.")
    int dataCount,
    @Description("The description indicating what the associated quarantined data represents.")
    String description,
    @Description("The failure message related to why this data was quarantined.")
    String quarantineReason,
    @Description("The relevant data flavor for the data quarantined.")
    PersistentFlavor<?> flavor,
    @Description("The id identifying which quarantine interface this quarantined data belongs to.")
    String quarantineInterfaceId) {

  /**
   * Compact canonical constructor, run for direct construction and for Builder.build() alike, so
   * the same checks apply to both.
   */
  public QuarantinedDataInfo {
    Objects.requireNonNull(flavor, "flavor must not be null");
    // For example, building with quarantineInterfaceId(null) yields a record whose id is "" rather
    // than null.
    quarantineInterfaceId = StringUtils.defaultString(quarantineInterfaceId);
  }

  /**
   * For data not tied to a particular quarantine interface; the interface id is stored as an empty
   * string.
   */
  public QuarantinedDataInfo(
      int id,
      int dataCount,
      String description,
      String quarantineReason,
      PersistentFlavor<?> flavor) {
    this(id, dataCount, description, quarantineReason, flavor, "");
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Copies all six fields so a caller can change one and rebuild, e.g.
   * newBuilder(info).dataCount(0).build() keeps everything else from info.
   */
  public static Builder newBuilder(QuarantinedDataInfo quarantinedDataInfo) {
    return new Builder(quarantinedDataInfo);
  }

  public static class Builder {

    private int id;
    private int dataCount;
    private String description;
    private String quarantineReason;
    private PersistentFlavor<?> flavor;
    /**
     * Starts empty, matching what the compact constructor would store for a null id.
     */
    private String quarantineInterfaceId = "";

    private Builder() {}

    private Builder(QuarantinedDataInfo quarantinedDataInfo) {
      this.id = quarantinedDataInfo.id;
      this.dataCount = quarantinedDataInfo.dataCount;
      this.description = quarantinedDataInfo.description;
      this.quarantineReason = quarantinedDataInfo.quarantineReason;
      this.flavor = quarantinedDataInfo.flavor;
      this.quarantineInterfaceId = quarantinedDataInfo.quarantineInterfaceId;
    }

    public Builder id(int id) {
      this.id = id;
      return this;
    }

    public Builder dataCount(int dataCount) {
      this.dataCount = dataCount;
      return this;
    }

    public Builder description(String description) {
      this.description = description;
      return this;
    }

    public Builder quarantineReason(String quarantineReason) {
      this.quarantineReason = quarantineReason;
      return this;
    }

    public Builder flavor(PersistentFlavor<?> flavor) {
      this.flavor = flavor;
      return this;
    }

    public Builder quarantineInterfaceId(String quarantineInterfaceId) {
      this.quarantineInterfaceId = quarantineInterfaceId;
      return this;
    }

    /**
     * A flavor that was never set makes this call throw NullPointerException, not the setter.
     */
    public QuarantinedDataInfo build() {
      return new QuarantinedDataInfo(
          id, dataCount, description, quarantineReason, flavor, quarantineInterfaceId);
    }
  }

  public static class QuarantinedDataInfoSerializer<T extends QuarantinedDataInfo>
      implements JsonSerializer<T> {

    @Override
    public JsonElement serialize(
        T quarantinedDataInfo,
        Type type,
        JsonSerializationContext jsonSerializationContext) {
      var object = new JsonObject();
      object.addProperty("id", quarantinedDataInfo.id());
      object.addProperty("dataCount", quarantinedDataInfo.dataCount());
      object.addProperty("description", quarantinedDataInfo.description());
      object.addProperty("quarantineReason", quarantinedDataInfo.quarantineReason());

      // The flavor object itself is not serialized; a flavor with no system type is written as an
      // empty string.
      var systemType =
          quarantinedDataInfo
              .flavor()
              .systemType()
              .map(SystemIdentifier::toString)
              .orElse(StringUtils.EMPTY);

      object.addProperty("systemType", systemType);
      object.addProperty("quarantineInterfaceId", quarantinedDataInfo.quarantineInterfaceId());
      return object;
    }

    /**
     * Describes the JSON produced by serialize, so any property added or renamed there must be
     * mirrored here.
     */
    public static JsonObject schema =
        new SchemaUtil.Builder()
            .property("id", JsonType.INTEGER)
            .property("dataCount", JsonType.INTEGER)
            .property("description", JsonType.STRING)
            .property("quarantineReason", JsonType.STRING)
            .property("systemType", JsonType.STRING)
            .property("quarantineInterfaceId", JsonType.STRING)
            .build();
  }
}
