/*
 * Record implementation of DataStoreInformation that holds the sink fields plus a take meter and
 * data summaries, with a builder and JSON conversion through a shared pretty-printing converter.
 * The builder keeps the quarantine and dropped summaries as nullable fields and wraps them in
 * Optional only at build(), and the copying constructor unwraps them to null again. A builder can
 * be seeded from an existing DefaultDataStoreInfo, copying everything, or from any
 * DataSinkInformation, which leaves the store-only fields for the caller to set.
 */
package com.garvozo.ignition.gateway.storeforward.stores.info;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.sinks.info.DataSinkInformation;
import com.garvozo.ignition.gateway.storeforward.sinks.info.SinkStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record DefaultDataStoreInfo(
    LocalizedString description,
    SinkStatus status,
    List<LocalizedString> messages,
    PersistentFlavor<?> supportedFlavor,
    StorageKey storageKey,

    Meter storeMetric,
    Meter takeMetric,
    DataSummary pendingSummary,
    Optional<DataSummary> quarantineSummary,
    Optional<DataSummary> droppedSummary
) implements DataStoreInformation {

  /**
   * Description, status, flavor, storage key, both meters and the pending summary are required; a
   * null in any of them throws NullPointerException naming that field.
   */
  public DefaultDataStoreInfo {
    Objects.requireNonNull(description, "description cannot be null");
    Objects.requireNonNull(status, "status cannot be null");
    Objects.requireNonNull(supportedFlavor, "supportedFlavor cannot be null");
    Objects.requireNonNull(storageKey, "storageKey cannot be null");

    Objects.requireNonNull(storeMetric, "storeMetric cannot be null");
    Objects.requireNonNull(takeMetric, "takeMetric cannot be null");
    Objects.requireNonNull(pendingSummary, "pendingSummary cannot be null");

    // A null messages list becomes an empty list and a null Optional becomes Optional.empty(), so
    // these three accessors never return null.
    messages = Objects.requireNonNullElse(messages, Collections.emptyList());
    quarantineSummary = Objects.requireNonNullElse(quarantineSummary, Optional.empty());
    droppedSummary = Objects.requireNonNullElse(droppedSummary, Optional.empty());
  }

  /**
   * Shared by every JSON method of this record; it is a separate instance from the one in
   * DefaultDataSinkInfo.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  public static Builder newBuilder() {
    return new Builder();
  }

  public static Builder newBuilder(DefaultDataStoreInfo info) {
    return new Builder(info);
  }

  public static Builder newBuilder(DataSinkInformation info) {
    return new Builder(info);
  }

  /**
   * Parses a JSON tree that is already built, the counterpart of toGson; fromJson does the same
   * from text.
   */
  public static DefaultDataStoreInfo fromGson(JsonElement json) {
    return GSON.fromJson(json, DefaultDataStoreInfo.class);
  }

  public static DefaultDataStoreInfo fromJson(String json) {
    return GSON.fromJson(json, DefaultDataStoreInfo.class);
  }

  public static JsonObject toGson(DefaultDataStoreInfo info) {
    return GSON.toJsonTree(info).getAsJsonObject();
  }

  /**
   * Prints the tree from toGson, so the text and the tree output match.
   */
  public static String toJson(DefaultDataStoreInfo info) {
    return GSON.toJson(toGson(info));
  }

  public static class Builder {

    private LocalizedString description;
    private SinkStatus status;
    private StorageKey storageKey;
    /**
     * Not final: messages(...) replaces this list instead of appending to it.
     */
    private List<LocalizedString> messages = new ArrayList<>();
    private PersistentFlavor<?> supportedFlavor;
    private Meter storeMetric;
    private Meter takeMetric;
    private DataSummary pendingSummary;
    private DataSummary quarantineSummary;
    private DataSummary droppedSummary;

    private Builder() {
    }

    private Builder(DefaultDataStoreInfo other) {
      this.description = other.description;
      this.status = other.status;

      // The list is taken by reference, not copied.
      this.messages = other.messages;
      this.storageKey = other.storageKey;
      this.supportedFlavor = other.supportedFlavor;

      this.storeMetric = other.storeMetric;
      this.takeMetric = other.takeMetric;
      this.pendingSummary = other.pendingSummary;
      // Unwrapped to null here; build() wraps them again with Optional.ofNullable, so an empty
      // Optional comes back out as Optional.empty().
      this.quarantineSummary = other.quarantineSummary.orElse(null);
      this.droppedSummary = other.droppedSummary.orElse(null);
    }

    /**
     * Copies only the fields a sink has. takeMetric and pendingSummary stay null, so build()
     * throws NullPointerException until both are set, and the quarantine and dropped summaries
     * build as Optional.empty().
     */
    private Builder(DataSinkInformation other) {
      this.description = other.description();
      this.status = other.status();
      this.storageKey = other.storageKey();
      this.storeMetric = other.storeMetric();
      this.supportedFlavor = other.supportedFlavor();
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

    /**
     * Replaces the whole list; null is accepted here because the record constructor turns it into
     * an empty list.
     */
    public Builder messages(List<LocalizedString> messages) {
      this.messages = messages;
      return this;
    }

    public Builder supportedFlavor(PersistentFlavor<?> supportedFlavor) {
      this.supportedFlavor = supportedFlavor;
      return this;
    }

    public Builder storeMetric(Meter storeMetric) {
      this.storeMetric = storeMetric;
      return this;
    }

    public Builder takeMetric(Meter takeMetric) {
      this.takeMetric = takeMetric;
      return this;
    }

    public Builder pendingSummary(DataSummary pendingSummary) {
      this.pendingSummary = pendingSummary;
      return this;
    }

    public Builder quarantineSummary(DataSummary quarantineSummary) {
      this.quarantineSummary = quarantineSummary;
      return this;
    }

    public Builder droppedSummary(DataSummary droppedSummary) {
      this.droppedSummary = droppedSummary;
      return this;
    }

    public Builder storageKey(StorageKey storageKey) {
      this.storageKey = storageKey;
      return this;
    }

    /**
     * Wraps the nullable summaries in Optional and leaves every null check to the compact
     * constructor.
     */
    public DefaultDataStoreInfo build() {
      return new DefaultDataStoreInfo(
          description, status, messages, supportedFlavor, storageKey,
          storeMetric, takeMetric, pendingSummary,
          Optional.ofNullable(quarantineSummary), Optional.ofNullable(droppedSummary));
    }
  }

}
