/*
 * Record implementation of DataSinkInformation with a fluent builder and JSON conversion.
 * Instances come from the canonical constructor, from Builder.build(), which feeds that same
 * constructor and so the same null checks, or from parsing JSON with the shared pretty-printing
 * converter. newBuilder(info) seeds a builder from any DataSinkInformation, so a caller can change
 * a few fields, such as the status, and build a new record.
 */
package com.garvozo.ignition.gateway.storeforward.sinks.info;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The default implementation of {@link DataSinkInformation}
 *
 * @param description     A description shown to the user
 * @param status          The current status
 * @param storeMetric     A {@link com.codahale.metrics.Meter} which tracks incoming stored records
 * @param messages        A list of {@link LocalizedString} to show to the user
 * @param supportedFlavor The {@link com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor} the
 *                        {@link DataSinkInformation} supports
 * @param storageKey      The current {@link StorageKey}
 */
public record DefaultDataSinkInfo(LocalizedString description, SinkStatus status, Meter storeMetric,
                                  List<LocalizedString> messages, PersistentFlavor<?> supportedFlavor,
                                  StorageKey storageKey) implements DataSinkInformation {

  /**
   * Every component except messages must be non-null, or a NullPointerException naming that
   * component is thrown; a null messages list is replaced by an empty list.
   */
  public DefaultDataSinkInfo {
    Objects.requireNonNull(description, "description cannot be null");
    Objects.requireNonNull(status, "status cannot be null");
    Objects.requireNonNull(storeMetric, "storeMetric cannot be null");
    Objects.requireNonNull(supportedFlavor, "supportedFlavor cannot be null");
    Objects.requireNonNull(storageKey, "storageKey cannot be null");
    messages = Objects.requireNonNullElse(messages, Collections.emptyList());
  }

  /**
   * One pretty-printing converter, shared by all four JSON methods, so every call uses the same
   * configuration.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  public static Builder newBuilder() {
    return new Builder();
  }

  public static Builder newBuilder(DataSinkInformation info) {
    return new Builder(info);
  }

  /**
   * Takes a JSON string, like fromJson, and parses it the same way.
   */
  public static DefaultDataSinkInfo fromGson(String json) {
    return GSON.fromJson(json, DefaultDataSinkInfo.class);
  }

  public static DefaultDataSinkInfo fromJson(String json) {
    return GSON.fromJson(json, DefaultDataSinkInfo.class);
  }

  public static JsonObject toGson(DefaultDataSinkInfo info) {
    return GSON.toJsonTree(info).getAsJsonObject();
  }

  /**
   * Builds the JSON tree with toGson first and then prints that tree, so the text and the tree
   * come from the same mapping.
   */
  public static String toJson(DefaultDataSinkInfo info) {
    return GSON.toJson(toGson(info));
  }

  public static class Builder {

    private LocalizedString description;
    private SinkStatus status;
    private Meter storeMetric;
    /**
     * This list starts empty and only grows: both messages(...) and message(...) append, so
     * repeated calls accumulate instead of replacing.
     */
    private final List<LocalizedString> messages = new ArrayList<>();
    private PersistentFlavor<?> supportedFlavor;
    private StorageKey storageKey;

    private Builder() {
    }

    /**
     * Copies every field from the other information, so calling build() right away gives a record
     * with equal values; messages are added element by element into this builder's own list.
     */
    private Builder(DataSinkInformation other) {
      this.description = other.description();
      this.status = other.status();
      this.storeMetric = other.storeMetric();
      this.supportedFlavor = other.supportedFlavor();
      this.storageKey = other.storageKey();
      this.messages.addAll(other.messages());
    }

    public Builder description(LocalizedString description) {
      this.description = description;
      return this;
    }

    public Builder status(SinkStatus status) {
      this.status = status;
      return this;
    }

    public Builder storeMetric(Meter storeMetric) {
      this.storeMetric = storeMetric;
      return this;
    }

    /**
     * Appends all the given messages; a null list throws NullPointerException from addAll.
     */
    public Builder messages(List<LocalizedString> messages) {
      this.messages.addAll(messages);
      return this;
    }

    public Builder message(LocalizedString message) {
      this.messages.add(message);
      return this;
    }

    public Builder supportedFlavor(PersistentFlavor<?> supportedFlavor) {
      this.supportedFlavor = supportedFlavor;
      return this;
    }

    public Builder storageKey(StorageKey storageKey) {
      this.storageKey = storageKey;
      return this;
    }

    /**
     * Hands the collected fields to the canonical constructor, so a missing description, status,
     * meter, flavor or storage key fails here with NullPointerException.
     */
    public DefaultDataSinkInfo build() {
      return new DefaultDataSinkInfo(description, status, storeMetric, messages, supportedFlavor, storageKey);
    }
  }
}
