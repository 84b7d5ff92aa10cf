/*
 * Exposes alarm operations as RPC methods, each delegating to the alarm manager fetched from the
 * stored GatewayContext on every call. Query methods pass the caller's filter or profile straight
 * through and return the manager's results. Shelve and acknowledge take the caller's identity from
 * the current session's "authUser" attribute and record its qualified path with the change. Both
 * isAlarmActive variants follow one sequence: parse the tag path, reject a blank alarm name,
 * supply the project's default tag provider when the path names no source, then hand off to
 * GatewayFunctionFactory.
 */
package com.garvozo.ignition.gateway.rpc;

import static com.garvozo.ignition.common.TypeUtilities.isNullOrEmpty;
import static com.garvozo.ignition.gateway.rpc.RpcDelegate.projectName;
import static com.garvozo.ignition.gateway.rpc.RpcDelegate.session;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.rpc.impl.AlarmingRpc;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;
import com.garvozo.ignition.gateway.expressions.GatewayFunctionFactory;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate.RequiredMutabilityMode;
import com.garvozo.ignition.gateway.rpc.RpcDelegate.RunsOnClient;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class AlarmingRpcImpl implements AlarmingRpc {

  /**
   * Source of the alarm manager and project manager; it is read on each call, so no manager
   * reference is cached here.
   */
  private final GatewayContext context;

  public AlarmingRpcImpl(GatewayContext context) {
    this.context = context;
  }

  @RunsOnClient(clientPermissionId = "unrestricted")
  public @NonNull List<ShelvedPath> getShelvedPaths() {
    return context.getAlarmManager().getShelvedPaths();
  }

  @RunsOnClient(clientPermissionId = "unrestricted")
  public @NonNull List<AlarmEvent> queryStatus(AlarmFilter filter) {
    return context.getAlarmManager().queryStatus(filter);
  }

  @RunsOnClient(clientPermissionId = "unrestricted")
  public List<AlarmEvent> queryJournal(String profile, AlarmFilter filter) {
    // With no profile given, fall back to the only journal if exactly one exists
    if (StringUtils.isBlank(profile)) {
      List<String> profiles = context.getAlarmManager().getAvailableJournalProfiles();
      // With zero or several journals the blank profile is passed on unchanged, leaving the
      // manager to decide how to treat it.
      if (profiles.size() == 1) {
        profile = profiles.get(0);
      }
    }
    return context.getAlarmManager().queryJournal(profile, filter);
  }

  @RunsOnClient(clientPermissionId = "unrestricted")
  public List<String> getAlarmJournals() {
    return context.getAlarmManager().getAvailableJournalProfiles();
  }

  @RequiredMutabilityMode(MutabilityMode.READ_WRITE)
  @RunsOnClient(clientPermissionId = "alarm")
  public Boolean shelve(List<Path> paths, int timeoutSeconds) {
    // The user's qualified path is passed to the manager, so the shelve is attributed to whoever
    // made the request.
    QualifiedPath userPath = ((ClientReqSession.User)session().getAttribute("authUser")).getPath();
    return context.getAlarmManager().shelve(paths, timeoutSeconds, userPath);
  }

  @RequiredMutabilityMode(MutabilityMode.READ_WRITE)
  @RunsOnClient(clientPermissionId = "alarm")
  public void cancel(Set<UUID> alarmIds) {
    // Only the events the manager returns for these ids are touched.
    List<AlarmEvent> events = context.getAlarmManager().getEvents(alarmIds);
    for (AlarmEvent alarmEvent : events) {
      // Cancelling sets the EventCanceled property to TRUE on each event; the method returns
      // nothing, so the caller cannot tell which ids matched an event.
      alarmEvent.set(new PropertyValue(CommonAlarmProperties.EventCanceled, Boolean.TRUE));
    }
  }

  @RequiredMutabilityMode(MutabilityMode.READ_WRITE)
  @RunsOnClient(clientPermissionId = "alarm")
  public Set<UUID> acknowledge(Set<UUID> alarmIds, long timestamp, String notes) {
    EventData ackData = new EventData();
    // The acknowledging user is always recorded, whether or not notes are given.
    QualifiedPath userPath = ((ClientReqSession.User)session().getAttribute("authUser")).getPath();
    ackData.set(CommonAlarmProperties.AckUser, userPath);
    // Null, empty or whitespace-only notes leave AckNotes unset rather than storing a blank value.
    if (StringUtils.isNotBlank(notes)) {
      ackData.set(CommonAlarmProperties.AckNotes, notes);
    }
    // The returned set comes from acknowledgeBulk.
    return context.getAlarmManager().acknowledgeBulk(alarmIds, ackData);
  }

  @RunsOnClient(clientPermissionId = "unrestricted")
  public List<AlarmProperty<?>> getExtendedConfigProperties() {
    // Stream.toList copies the manager's collection into an unmodifiable list.
    return context.getAlarmManager().getExtendedConfigProperties().stream().toList();
  }

  @RunsOnClient(clientPermissionId = "unrestricted")
  public QualifiedValue isAlarmActive(String tagPath, String alarmName) throws ResourceCollectionNotFoundException, IOException, IllegalArgumentException {
    // The path is parsed before the alarm name is checked, so a bad path is reported ahead of a
    // missing name.
    TagPath tp = TagPathParser.parse(tagPath);
    if (StringUtils.isBlank(alarmName)) {
      throw new IllegalArgumentException("Alarm name not specified");
    }
    String projectName = projectName();
    // A path that already names its source is used unchanged; only a source-less path is given the
    // project's default provider.
    if (isNullOrEmpty(tp.getSource())) {
      String prov = context.getProjectManager().getProjectProps(projectName).getDefaultSQLTagsProviderName();
      if (isNullOrEmpty(prov)) {
        throw new IllegalArgumentException("The tag provider has not been specified in the tag path, and the project does not have a default provider set.");
      }
      // Wrapping keeps the parsed path and substitutes the provider name as its source.
      tp = new SourceAlteredTagPath(tp, prov);
    }

    return GatewayFunctionFactory.isAlarmActive(context, tp, alarmName);
  }

  @RunsOnClient(clientPermissionId = "unrestricted")
  @Override
  public QualifiedValue isAlarmActiveFiltered(IsAlarmActiveFilteredRequest request) throws ResourceCollectionNotFoundException, IllegalArgumentException, IOException {
    TagPath tp = TagPathParser.parse(request.tagPath());
    if (StringUtils.isBlank(request.alarmName())) {
      throw new IllegalArgumentException("Alarm name not specified.");
    }
    // Unlike isAlarmActive, the project name is looked up only when the path lacks a source.
    if (isNullOrEmpty(tp.getSource())) {
      String projectName = projectName();
      String prov = context.getProjectManager().getProjectProps(projectName).getDefaultSQLTagsProviderName();
      if (isNullOrEmpty(prov)) {
        throw new IllegalArgumentException("The tag provider has not been specified in the tag path, and the project does not have a default provider set.");
      }
      tp = new SourceAlteredTagPath(tp, prov);
    }

    // The whole request is passed on, so any filter fields it carries reach the check along with
    // the path.
    return GatewayFunctionFactory.isAlarmActive(context, tp, request);
  }
}
