/*
 * Builds a SHA-256 digest of an alarm event from its id, clear and ack flags, priority, optional
 * display path, source and notes, and then its property values. The property values come from the
 * event itself and then from its active, ack and cleared data, each group sorted by property name.
 * Each property value adds its name and, if the value is non-null, its protobuf-encoded bytes. The
 * fixed fields add only their values, so the order of the update calls decides the resulting
 * bytes. A small nested wrapper orders paths by their string form.
 */
package com.garvozo.ignition.gateway.redundancy.util;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

public class AlarmSerializationUtil {

  /**
   * Shared by every digest call; converts arbitrary property values into protobuf messages whose
   * bytes are hashed.
   */
  private static final AnyObjectSerializer objectSerializer = new AnyObjectSerializer();

  /**
   * Feeds fields into one builder in a fixed sequence, so moving any update call changes every
   * digest produced.
   */
  public static byte[] generateAlarmDigest(AlarmEvent event, LoggerEx logger) {
    String alarmEventId = event.getId().toString();

    logger.tracef("Starting alarm digest generation for alarm eventId '%s'", alarmEventId);

    DigestBuilder digestBuilder = DigestBuilder.sha256();

    // Only the value string reaches the digest; the property name is used solely for the trace
    // message.
    updateDigest(digestBuilder, CommonAlarmProperties.EventId.name(), alarmEventId, logger);
    updateDigest(digestBuilder, CommonAlarmProperties.IsClear.name(), event.isCleared(), logger);
    updateDigest(digestBuilder, CommonAlarmProperties.IsAcked.name(), event.isAcked(), logger);

    // Display path might not always exist, so check for null first
    if (event.getDisplayPath() != null) {
      // A null display path, source or notes adds no bytes at all, unlike a property value, whose
      // name is still added.
      updateDigest(
          digestBuilder, CommonAlarmProperties.DisplayPath.name(), event.getDisplayPath().toString(), logger);
    }

    // Source might not always exist, so check for null first
    if (event.getSource() != null) {
      updateDigest(digestBuilder, CommonAlarmProperties.Source.name(), event.getSource().toString(), logger);
    }

    updateDigest(digestBuilder, CommonAlarmProperties.Priority.name(), event.getPriority().name(), logger);

    // Notes might not always exist, so check for null first
    if (event.getNotes() != null) {
      updateDigest(digestBuilder, CommonAlarmProperties.Notes.name(), event.getNotes(), logger);
    }

    // Sorting by property name makes the digest independent of the order getValues returns; values
    // named "b" then "a" are hashed as "a" then "b".
    event.getValues()
        .stream()
        .sorted((pv1, pv2) -> pv1.getProperty().getName().compareTo(pv2.getProperty().getName()))
        .forEach(pv -> {
          try {
            serializePropertyValue(digestBuilder, pv, logger);
          } catch (ProtobufSerializationException e) {
            // The checked serialization exception cannot leave the lambda, so it is rethrown
            // unchecked and aborts the whole digest rather than skipping one value.
            throw new IllegalStateException("Could not serialize property value '%s'".formatted(pv.getValue()), e);
          }
        });

    // Add activeData to digest calculation
    EventData activeData = event.getActiveData();
    // Each optional data block is hashed after the event's own values, in the order active, ack,
    // then cleared.
    if (activeData != null) {
      logger.tracef("Starting alarm activeData digest generation for alarm eventId '%s'", alarmEventId);

      activeData.getValues()
          .stream()
          .sorted((pv1, pv2) -> pv1.getProperty().getName().compareTo(pv2.getProperty().getName()))
          .forEach(pv -> {
            try {
              serializePropertyValue(digestBuilder, pv, logger);
            } catch (ProtobufSerializationException e) {
              throw new IllegalStateException("Could not serialize property value '%s'".formatted(pv.getValue()),
                  e
              );
            }
          });
    }

    // Add ackData to digest calculation
    EventData ackData = event.getAckData();
    if (ackData != null) {
      logger.tracef("Starting alarm ackData digest generation for alarm eventId '%s'", alarmEventId);

      ackData.getValues()
          .stream()
          .sorted((pv1, pv2) -> pv1.getProperty().getName().compareTo(pv2.getProperty().getName()))
          .forEach(pv -> {
            try {
              serializePropertyValue(digestBuilder, pv, logger);
            } catch (ProtobufSerializationException e) {
              throw new IllegalStateException("Could not serialize property value '%s'".formatted(pv.getValue()),
                  e
              );
            }
          });
    }

    // Add clearedData to digest calculation
    EventData clearData = event.getClearedData();
    if (clearData != null) {
      logger.tracef("Starting alarm clearData digest generation for alarm eventId '%s'", alarmEventId);

      clearData.getValues()
          .stream()
          .sorted((pv1, pv2) -> pv1.getProperty().getName().compareTo(pv2.getProperty().getName()))
          .forEach(pv -> {
            try {
              serializePropertyValue(digestBuilder, pv, logger);
            } catch (ProtobufSerializationException e) {
              throw new IllegalStateException("Could not serialize property value '%s'".formatted(pv.getValue()),
                  e
              );
            }
          });
    }

    logger.tracef("Finished alarm digest generation for alarm eventId '%s'", alarmEventId);

    // The digest is built only after all updates, so no partial result is returned when a value
    // fails to serialize.
    return digestBuilder.build();
  }

  /**
   * Serialize propertyValue to digestBuilder
   *
   * @param digestBuilder  Digest
   * @param pv             propertyValue
   * @param digestLogger   logger
   */
  private static void serializePropertyValue(
      DigestBuilder digestBuilder,
      PropertyValue pv,
      LoggerEx digestLogger
  ) throws ProtobufSerializationException {
    // The name is added even when the value is null, so a null-valued property still changes the
    // digest compared with its absence.
    digestBuilder.update(pv.getProperty().getName());

    if (pv.getValue() != null) {
      // Checking trace first avoids formatting the message when tracing is off.
      if (digestLogger.isTraceEnabled()) {
        digestLogger.trace("Adding property '%s' value '%s' to digest calculation".formatted(
                pv.getProperty().getName(),
                pv.getValue()
            )
        );
      }

      // The value's bytes are its protobuf encoding, so values that encode identically hash
      // identically.
      Message msg = objectSerializer.toProtobufMessage(pv.getValue());
      digestBuilder.update(msg.toByteArray());
    }
  }

  private static void updateDigest(
      DigestBuilder digestBuilder,
      String property,
      String value,
      LoggerEx digestLogger
  ) {
    if (digestLogger.isTraceEnabled()) {
      digestLogger.trace("Adding property '%s' value '%s' to digest calculation".formatted(property, value));
    }

    // String overload of updateDigest used for ids, paths and enum names.
    digestBuilder.update(value);
  }

  private static void updateDigest(
      DigestBuilder digestBuilder,
      String property,
      boolean value,
      LoggerEx digestLogger
  ) {
    if (digestLogger.isTraceEnabled()) {
      digestLogger.trace("Adding property '%s' value '%b' to digest calculation".formatted(property, value));
    }

    // Boolean overload of updateDigest, used for the clear and ack flags.
    digestBuilder.update(value);
  }

  /**
   * Wraps a Path so it can be sorted by its string form while equality still uses Path.equals.
   */
  public static class PathComparable implements Comparable<PathComparable>, Serializable {
    private final Path path;

    public PathComparable(@NonNull final Path thePath) {
      path = thePath;
    }

    public Path getPath() {
      return path;
    }

    /**
     * Compares the toString forms with String.compareTo, which is case-sensitive, so "A/b" sorts
     * before "a/b".
     */
    @Override
    public int compareTo(@NonNull PathComparable other) {
      // we are only caring about alphabetical order
      return path.toString().compareTo(other.path.toString());
    }

    @Override
    public String toString() {
      return this.path.toString();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PathComparable that = (PathComparable) o;
      // Equality and hashCode both delegate to the wrapped Path, keeping the pair consistent for
      // hash-based collections.
      return Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(path);
    }
  }

}
