/*
 * Designer-side facade that asks the Gateway for lists, queries, image changes and project data,
 * as a singleton. Most public methods build a request, pass it to PriviledgedDesignerTask.runTask
 * with localized text and a timeout, then cast the untyped result and sometimes reshape it into
 * sorted maps, sorted arrays or datasets. A request is a numbered message from
 * GatewayInterface.createMessage, a named InvokeMessage, or a lambda calling a
 * PlatformRpcInstances RPC. A few project and authentication lookups skip the task and call the
 * connection manager's gateway interface directly. Apart from the singleton and its logger, the
 * class keeps no state.
 */
package com.garvozo.ignition.designer.gateway;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.auth.idp.IdentityProviderMeta;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.RuntimeProjectJsonSerializer;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

public class DTGatewayInterface implements GatewayConstants {

    /**
     * Lazily created by getInstance and kept for the life of the class; every caller of
     * getInstance shares it.
     */
    private static DTGatewayInterface _instance = null;

    private LoggerEx log = LoggerEx.newBuilder().build("designer." + this.getClass().getSimpleName());

    /**
     * Synchronized so two threads calling at once cannot each build an instance. It only ever
     * creates a DTGatewayInterface, never a subclass.
     */
    public static synchronized DTGatewayInterface getInstance() {
        if (_instance == null)
            _instance = new DTGatewayInterface();
        return _instance;
    }

    /**
     * Protected rather than private, so subclasses can be built while other callers go through
     * getInstance.
     */
    protected DTGatewayInterface() {}

    /**
     * Uses a timeout of 10, the default for message requests that take no arguments.
     */
    private Object run(Component owner, String title, String description, int mType) throws GatewayException {
        return run(owner, title, description, mType, 10);
    }

    private Object run(Component owner, String title, String description, int mType, int timeout) throws GatewayException {
        return PriviledgedDesignerTask.runTask(owner, GatewayInterface.createMessage(mType), title, description, timeout);
    }

    /**
     * Each entry in args pairs with the single string at the same index in vals.
     */
    private Object run(Component owner, String title, String description, int mType, String[] args, String[] vals, int timeout) throws GatewayException {
        return PriviledgedDesignerTask.runTask(owner, GatewayInterface.createMessage(mType, args, vals), title, description, timeout);
    }

    /**
     * Differs from the overload above only in that each arg pairs with a whole string array, so
     * one key can carry many values.
     */
    private Object run(Component owner, String title, String description, int mType, String[] args, String[][] vals, int timeout) throws GatewayException {
        return PriviledgedDesignerTask.runTask(owner, GatewayInterface.createMessage(mType, args, vals), title, description, timeout);
    }

    /**
     * Runs a call of the Gateway's RPC functions as a task, as the messages are run; a failure is
     * reported as a GatewayException.
     */
    private Object rpc(Component owner, String title, String description, int timeout,
                       PriviledgedDesignerTask.Executable call) throws GatewayException {
        // A GatewayException is rethrown unchanged so its own code survives. Any other exception
        // becomes code 500, and String.valueOf turns a null message into the text "null" instead
        // of failing.
        return PriviledgedDesignerTask.runTask(owner, () -> {
            try {
                return call.execute();
            } catch (GatewayException e) {
                throw e;
            } catch (Exception e) {
                throw new GatewayException(500, String.valueOf(e.getMessage()), e);
            }
        }, title, description, timeout);
    }

    /**
     * Calls a Gateway function by name with no arguments, using the default timeout of 10.
     */
    private Object invoke(Component owner, String title, String description, String func) throws GatewayException {
        return invoke(owner, title, description, 10, func);
    }

    private Object invoke(Component owner, String title, String description, int timeout, String func) throws GatewayException {
        return PriviledgedDesignerTask.runTask(owner, new GatewayInterface.InvokeMessage(func), title, description, timeout);
    }
    /**
     * Plain holder returned by getDatasources, keyed there by the same name it stores.
     */
    public static class DatasourceInfo {
        DatabaseVendor type;
        long id;
        String name;
        public DatasourceInfo (String name, DatabaseVendor vendor, long id) {
            this.name = name;
            this.type = vendor;
            this.id = id;
        }
        public long getId() {
            return id;
        }
        public DatabaseVendor getType() {
            return type;
        }
        public String getName() {
            return name;
        }
    }

    /**
     * The RPC result arrives untyped and is cast to a list of DatasourceMetaInfo.
     */
    public Map<String, DatasourceInfo> getDatasources(Component owner) throws GatewayException {
        List<DatasourceRpc.DatasourceMetaInfo> datasources = (List) rpc(owner, BundleUtil.i18n("tasks.ListDatasources.Title"),
            BundleUtil.i18n("tasks.ListDatasources.Message"), 10, PlatformRpcInstances.DATASOURCE_RPC::getDatasources);

        // TreeMap keeps datasources sorted by name. The Gateway's datasources carry no id (-1).
        TreeMap<String, DatasourceInfo> map = new TreeMap<>();
        // If two datasources share a name, the later one replaces the earlier in the map. An empty
        // list gives an empty map.
        for (DatasourceRpc.DatasourceMetaInfo datasource : datasources) {
            map.put(datasource.name(), new DatasourceInfo(datasource.name(), datasource.vendor(), -1));
        }

        return map;
    }

    public List<String> getTagProviders(Component owner) throws GatewayException {
        return (List) invoke(owner, BundleUtil.i18n("tasks.ListTagProviders.Title"),
                BundleUtil.i18n("tasks.ListTagProviders.Message"), "TagProviderRpc.getTagProviders");
    }

    /**
     * The dataset is read with the profile id in column 0 and the name in column 1. For example,
     * rows (1, "default") and (2, "ad") give {"ad"=2, "default"=1}. Duplicate names keep the last
     * row, and values of another type fail the casts.
     */
    public Map<String, Long> getAuthProfiles(Component owner) throws GatewayException {
        Dataset ds = (Dataset) run(owner, BundleUtil.i18n("tasks.ListAuthenticationProfiles.Title"),
                          BundleUtil.i18n("tasks.ListAuthenticationProfiles.Message"), 105);
        TreeMap<String, Long> map = new TreeMap<>();

        for (int i = 0; i < ds.getRowCount(); i++) {
            map.put((String) ds.getValueAt(i, 1), (Long) ds.getValueAt(i, 0));
        }

        return map;
    }

    public List<IdentityProviderMeta> getIdps(Component owner) throws GatewayException {
        return (List) rpc(owner, BundleUtil.i18n("tasks.ListIdentityProviders.Title"),
                BundleUtil.i18n("tasks.ListIdentityProviders.Message"), 10, PlatformRpcInstances.USERS_RPC::getIdentityProviders);
    }

    public ImmutableCollection<SecurityLevelConfig> getSecurityLevels(Component owner) throws GatewayException {
        return (ImmutableCollection<SecurityLevelConfig>) run(owner, BundleUtil.i18n("tasks.ListSecurityLevels.Title"),
                BundleUtil.i18n("tasks.ListSecurityLevels.Message"), 165);
    }

    /**
     * Calls the gateway interface directly on the calling thread, with no owner, title or timeout.
     * The empty array means no arguments are sent.
     */
    public AuthenticationStrategy getAuthenticationStrategy() throws GatewayException {
        return (AuthenticationStrategy) GatewayConnectionManager.getInstance().getGatewayInterface()
                .invoke("GetAuthenticationStrategy.getAuthenticationStrategy", new Serializable[]{});
    }
    
    public List<String> getAuditProfiles(Component owner) throws GatewayException {
        return (List) invoke(owner, BundleUtil.i18n("tasks.ListAuditProfiles.Title"),
                             BundleUtil.i18n("tasks.ListAuditProfiles.Message"), "ListAuditProfiles");
    }

    /**
     * Allows a timeout of 20, longer than the default for simple lists.
     */
    public String[] getTableList(Component owner, String datasource) throws GatewayException {
        String[] ret = ((List<String>) rpc(owner, BundleUtil.i18n("tasks.ListTableForDatasource.Title"),
                BundleUtil.i18n("tasks.ListTableForDatasource.Message", datasource), 20,
                () -> PlatformRpcInstances.DATASOURCE_RPC.listTables(datasource))).toArray(new String[0]);
        // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
        java.util.Arrays.sort(ret);
        return ret;
    }

    /**
     * The RPC returns column metadata as a list, and ColumnMetaInfo.toDataset turns it into a
     * Dataset. Only the table name appears in the task message.
     */
    public Dataset getColumnList(Component owner, String datasource, String tablename) throws GatewayException {
        return DatasourceRpc.ColumnMetaInfo.toDataset((List) rpc(owner, BundleUtil.i18n("tasks.ListColumnsForTable.Title"),
                BundleUtil.i18n("tasks.ListColumnsForTable.Message", tablename), 10,
                () -> PlatformRpcInstances.DATASOURCE_RPC.listColumns(datasource, tablename)));
    }

    public Dataset runQuery(Component frame, String query, String dsn) throws GatewayException {
        return runQuery(frame, query, dsn, -1);
    }

    public Dataset runQuery(Component frame, String query, String dsn, int limit) throws GatewayException {
        // -1, as used by the three-argument overload, runs the query with no limit.
        return (Dataset) rpc(frame, BundleUtil.i18n("tasks.RunningQuery.Title"),
                BundleUtil.i18n("tasks.RunningQuery.Message", dsn), 25,
                () -> PlatformRpcInstances.QUERY_RPC.query(query, dsn, limit, null));
    }

    public List<String> getProjectList(Component dlg) throws GatewayException {
        return (List) invoke(dlg, BundleUtil.i18n("tasks.ListProjects.Title"),
                             BundleUtil.i18n("tasks.ListProjects.Message"), "Projects.list");
    }

    /**
     * Like getAuthenticationStrategy, this bypasses the task wrapper and returns the raw map cast
     * to the declared type.
     */
    public Map<String, ProjectManifest> getValidProjectManifests() throws GatewayException {
        return (Map) GatewayConnectionManager.getInstance().getGatewayInterface()
                .invoke("Projects.getValidProjectManifests", new Serializable[]{});
    }

    /**
     * A null parent is sent as an empty string, so the request always carries both keys.
     */
    public void createImageFolder(Component dlg, String name, String parent) throws GatewayException {
        run(dlg, BundleUtil.i18n("tasks.CreateFolder.Title"), BundleUtil.i18n("tasks.CreateFolder.Message", name),
                127, new String[]{"name", "parent"}, new String[]{name, parent == null ? "" : parent},
                10);
    }

    /**
     * paths is sent as the only row of the array of value arrays, all under the single "paths"
     * key.
     */
    public void removeImage(Component dlg, String[] paths) throws GatewayException {
        run(dlg, BundleUtil.i18n("tasks.RemoveImages.Title"),
                BundleUtil.i18n("tasks.RemoveImages.Message", java.util.Arrays.toString(paths)),
                129, new String[]{"paths"}, new String[][]{paths}, 10);
    }
    
    /**
     * The destination goes as a one-element array, so each key carries an array: {dest} for
     * "destination" and paths for "paths".
     */
    public void copyImage(Component dlg, String dest, String[] paths) throws GatewayException {
        run(dlg, BundleUtil.i18n("tasks.CopyImages.Title"),
                BundleUtil.i18n("tasks.CopyImages.Message", java.util.Arrays.toString(paths)),
                134, new String[]{"destination", "paths"}, new String[][]{{dest},paths}, 10);
    }
    
    /**
     * Both names are wrapped as one-element arrays so they match the String[][] overload.
     */
    public void renameImageFolder(Component dlg, String from, String dest) throws GatewayException {
        run(dlg, BundleUtil.i18n("tasks.RenameImageFolder.Title"),
                BundleUtil.i18n("tasks.RenameImageFolder.Message", from),
                200, new String[]{"from", "dest"}, new String[][]{{from},{dest}}, 10);
    }
    
    public void uploadImage(Component dlg, String name, String desc, String type, String parentDir, int width, int height, byte[] data) throws GatewayException {
        // Taken from the raw bytes before encoding: 3 bytes give "3", though their Base64 text is
        // 4 characters. A null data array fails here, before anything is sent.
        int length = data.length;
        // All fields travel as strings. Numbers are sent in decimal, null desc and parentDir
        // become empty strings, and the timeout of 120 allows for the size of the encoded image.
        run(dlg, BundleUtil.i18n("tasks.UploadImage.Title"), BundleUtil.i18n("tasks.UploadImage.Message", name),
                128, new String[]{"name", "desc", "type", "parent", "width", "height", "length", "data"},
                new String[]{name, desc == null ? "" : desc, type, parentDir == null ? "" : parentDir, "" + width, "" + height, "" + length, Base64.encodeBytes(data)}
        , 120);
    }
    
    public Dataset getImageList(Component dlg, String folder) throws GatewayException {
        // With a null folder no argument is sent at all, not an empty "folder" value.
        String[] args = folder == null ? new String[]{} : new String[]{"folder"};
        String[] vals = folder == null ? new String[]{} : new String[]{folder};
        return (Dataset) run(dlg, BundleUtil.i18n("tasks.ListImages.Title"), BundleUtil.i18n("tasks.ListImages.Message"),
                126, args, vals, 10);
    }

    public String saveProjectAs(Component frame, String newName, ProjectManifest manifest,
                                List<ProjectResource> resources) throws GatewayException {
        GatewayInterface.InvokeMessage msg = new GatewayInterface.InvokeMessage("Projects.saveAs");

        try {
            // resources must itself be Serializable for this cast to succeed. createProject copies
            // its list into an ArrayList instead.
            msg.setArgs(new Serializable[]{
                newName, manifest, (Serializable) resources
            });
        } catch (IOException e) {
            // setArgs throws IOException when the arguments cannot be serialized. That is reported
            // as a GatewayException with code 500.
            throw new GatewayException(500, e);
        }

        // The timeout of 300 allows for sending a whole project. The string returned by the
        // Gateway is passed back to the caller.
        return (String) PriviledgedDesignerTask.runTask(frame, msg, BundleUtil.i18n("tasks.SaveProjectAs.Title"),
                BundleUtil.i18n("tasks.SaveProjectAs.Message"), 300);
    }

    public void createProject(Component frame, String projectName, ProjectManifest manifest,
                              List<ProjectResource> resources) throws GatewayException {
        GatewayInterface.InvokeMessage msg = new GatewayInterface.InvokeMessage("Projects.create");
        try {
            // Copying into an ArrayList makes the list Serializable whatever List type the caller
            // passed.
            msg.setArgs(new Serializable[]{
                projectName, manifest, new ArrayList<>(resources)
            });
            // Run the task that creates the project on the gateway
            PriviledgedDesignerTask.runTask(frame, msg, BundleUtil.i18n("tasks.CreateProject.Title"),
                    BundleUtil.i18n("tasks.CreateProject.Message"), 300);
        } catch (IOException e) {
            throw new GatewayException(500, "Error serializing parameters.", e);
        }
    }

    /**
     * The Gateway returns the project as JSON bytes, which RuntimeProjectJsonSerializer parses
     * into a RuntimeProject. Any failure from either step reaches the caller as a plain Exception.
     */
    public RuntimeProject loadProject(String projectName) throws Exception {
        byte[] data = (byte[]) GatewayConnectionManager.getInstance().getGatewayInterface()
                .invoke("Projects.loadProject", new Serializable[]{projectName});

        return RuntimeProjectJsonSerializer.fromJson(new ByteArrayInputStream(data));
    }

    @Nullable
    public GlobalProps getExistingGlobalProps(String projectName) throws Exception {
        // The props arrive as XML bytes.
        byte[] data = (byte[]) GatewayConnectionManager.getInstance().getGatewayInterface()
                .invoke("Projects.getGlobalProps", new Serializable[]{projectName});

        // decodeOrNull can yield null, hence the @Nullable on this method.
        return ResourceUtil.decodeOrNull(data, new XMLDeserializer().initDefaults(), GlobalProps.class);
    }

    public String[] getRoles(Component owner) throws GatewayException {
        // Same as the private run helper but with a timeout of 20. The result is cast straight to
        // String[].
        return (String[]) PriviledgedDesignerTask.runTask(owner, GatewayInterface.createMessage(121),
                BundleUtil.i18n("tasks.ListRoles.Title"), BundleUtil.i18n("tasks.ListRoles.Message"), 20);
    }
    
    public String[] getZones(Component owner) throws GatewayException {
        // Built the same way as getRoles, differing only in message number and text.
        return (String[]) PriviledgedDesignerTask.runTask(owner, GatewayInterface.createMessage(150),
                BundleUtil.i18n("tasks.ListZones.Title"), BundleUtil.i18n("tasks.ListZones.Message"), 20);
    }
}
