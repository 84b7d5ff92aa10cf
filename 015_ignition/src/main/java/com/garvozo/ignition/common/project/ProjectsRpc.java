package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.gateway.messages.ResourceInsertionResponse;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.ToNumberPolicy;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NameInUseException;
import com.garvozo.ignition.common.resourcecollection.PullException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

@RpcInterface(
    packageId = "projects"
)
public interface ProjectsRpc {

    /**
     * Plain data carrier for the project list; serialized across RPC with the Gson settings below.
     */
    record ProjectInfo(String name, boolean enabled, boolean mutable) {
    }

    Map<String, ResourceCollectionManifest> getValidProjectManifests();

    List<ProjectInfo> getProjectInfos();

    /**
     * Saves the given manifest and resources as a project in the gateway.
     *
     * @param projectName the name of the destination project
     * @param manifest    the manifest of the project
     * @param resources   the resources of the project
     */
    String saveAs(
        String projectName,
        ResourceCollectionManifest manifest,
        List<Resource> resources
    ) throws GatewayAuthException, ResourceCollectionNotFoundException, IOException;


    /**
     * Go pull data from various gateways.
     *
     * @param pullRequests - list of snapshots that all contain the details needed to make a pull request.
     */
    List<ResourceCollectionDiff> pull(List<Snapshot> pullRequests) throws PullException;


    /**
     * Go send data to a server for an import.
     *
     * @param operations - list of details for push operations
     */
    void push(
        List<ChangeOperation> operations
    ) throws PushException, ResourceCollectionNotFoundException, GatewayAuthException;


    /**
     * Create a new project whose name is `projectName` if the name is indeed available
     * for use on the current server.
     */
    void create(
        String projectName,
        ResourceCollectionManifest manifest,
        List<Resource> resources
    )
        throws ResourceCollectionInvalidException, ResourceCollectionNotFoundException, NameInUseException,
        IOException, GatewayAuthException;

    /**
     * Sets a project to enabled or disabled
     *
     * @param projectName name of the project to update
     * @param enabled     whether the project is enabled
     */
    void setProject(String projectName, boolean enabled);

    /**
     * Loads a project as its executable representation for runtime use.
     *
     * @param projectName the project name to load.
     * @return unarchived project.
     * @throws ResourceCollectionNotFoundException if the requested resource collection was not found.
     * @throws ResourceCollectionInvalidException  if the resource collection is somehow invalid.
     */
    RuntimeResourceCollection loadProject(String projectName)
        throws ResourceCollectionNotFoundException, ResourceCollectionInvalidException;

    /**
     * Inserts resources into one or more resource collections.
     *
     * @param targetProjects - the targets.
     * @param resources      - the resources to make into changesets and apply to the targets.
     * @return the succeses and failures from the insertion.
     */
    ResourceInsertionResponse insertResources(List<String> targetProjects, List<Resource> resources);

    /**
     * Adds a monitor for the given project and interval.
     *
     * @param name     The name of the project to add a monitor for.
     * @param interval The interval at which to run the monitor.
     */
    void addMonitor(String name, int interval);

    /**
     * Get an Ignition Global project's properties file as raw bytes
     *
     * @param projectName The name of the Ignition Global project
     * @return A byte array representing the contents of the globals properties file
     */
    byte[] getGlobalProps(String projectName);

    /**
     * Convenience method, can the calling user view the Ignition Gateway Project?
     *
     * @param projectName - name of the project.
     * @return true if user can view project
     */
    boolean canViewProject(String projectName);

    /**
     * Convenience method, can the calling user save to a project?
     *
     * @param projectName - name of the project.
     * @return true if user can save project.
     */
    boolean canSaveProject(String projectName);

    //region RPC Interface configuration

    static GsonBuilder customizeGson(GsonBuilder builder) {

        // The project encoder's adapters are applied first so resource types serialize as they do
        // in project files. HTML escaping is disabled so markup in text survives the round trip
        // unchanged.
        return ProjectEncoder.get()
            .configure(builder)
            .disableHtmlEscaping()
            .setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE);
    }

    /**
     * Shares customizeGson with SERIALIZER so local JSON and RPC payloads stay in the same format.
     */
    Gson GSON = customizeGson(new GsonBuilder())
        .create();


    /**
     * Built once as an interface constant, it is used for every call on this RPC package.
     */
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
        .customizeGson(ProjectsRpc::customizeGson)
        .build();

    //endregion

    //region GatewayEventManager "Constants"

    String PROJECT_CHANGED_MESSAGE_TYPE = "ProjectChanged";
    /**
     * These message type strings are part of the wire contract; senders and listeners must use
     * identical values.
     */
    String PROJECT_DELETED_MESSAGE_TYPE = "ProjectDeleted";
    //endregion
}
