/*
 * Gateway-side scripting functions that create, delete and modify database connection resources,
 * and that queue update queries for store-and-forward. Creation and modification encode a
 * DatabaseConnectionResource into a resource builder through the type's codec. They wrap the
 * result in a ChangeOperation that names the audit actor, or "script" when there is no audit
 * context, then push it to the ConfigurationManager and block on the returned future. The three
 * setters share alterDatasource, which takes one hook for builder attributes and one for
 * transforming the decoded connection config. The store-and-forward methods make one StorageKey
 * per non-blank datasource name and try to store for every key, returning false if any store
 * failed.
 */
package com.garvozo.ignition.gateway.script.ialabs;

import com.google.common.base.MoreObjects;
import com.garvozo.ignition.common.datasource.DatasourceFailoverMode;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.ialabs.AbstractIALabsDatasourceFunctions;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ResourceCodec;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManagerImpl;
import com.garvozo.ignition.gateway.datasource.TransactionIsolationLevel;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.datasource.config.JdbcDriverResource;
import com.garvozo.ignition.gateway.datasource.storage.QuerySFData;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionServiceException;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IALabsDatasourceFunctions extends AbstractIALabsDatasourceFunctions {

    /**
     * Add a new JDBC datasource. Does not actually test connection, script must do that separately if they want.
     */
    @Override
    protected void addDatasourceImpl(PyObject[] args, String[] keywords) throws Exception {
        // Positional and keyword arguments are resolved against the "addDatasource" signature, so
        // scripts may pass them either way.
        PyArgumentMap pam = PyArgumentMap.interpretPyArgs(args, keywords, IALabsDatasourceFunctions.class, "addDatasource");
        String jdbcDriver = pam.getStringArg("jdbcDriver");
        // The driver name is required because addDatasource looks up the driver resource by this
        // name and takes its defaults from it.
        if (jdbcDriver == null || jdbcDriver.isEmpty()) {
            throw new Exception("JDBC driver not specified");
        }

        // A missing name falls back to "NewConnection", while an explicitly passed blank or
        // whitespace-only name is rejected by isBlank.
        String name = pam.getStringArg("name", "NewConnection");
        if (StringUtils.isBlank(name)) {
            throw new Exception("Connection name can not be blank.");
        }

        // These nullable values (description, connectUrl, props, validationQuery) are passed
        // through; addDatasource replaces the null ones with driver defaults, except description,
        // which goes straight to the documentation.
        String username = pam.getStringArg("username", "");
        String password = pam.getStringArg("password", "");
        String description = pam.getStringArg("description");
        String connectUrl = pam.getStringArg("connectUrl");
        String props = pam.getStringArg("props");
        String validationQuery = pam.getStringArg("validationQuery");
        Integer maxConnections = pam.getIntArg("maxConnections", 8);
        // The ternary repeats the default of 8 in case the argument map still yields null, since
        // the Integer is unboxed into an int parameter.
        addDatasource(jdbcDriver, name, description, connectUrl, username, password, props, validationQuery, (maxConnections == null ? 8 : maxConnections));
    }

    @Override
    protected void removeDatasourceImpl(String name) throws Exception {
        ConfigurationManager configManager = IgnitionGateway.get().getConfigurationManager();

        // A name with no matching connection resource fails with RecordNotFoundException before
        // anything is pushed.
        Resource resource = configManager.getNamedResource(
            DatasourceManager.DATABASE_CONNECTION_RESOURCE,
            name
        ).orElseThrow(() ->
            new RecordNotFoundException("Datasource name '%s' not found".formatted(name))
        );

        // The delete is keyed on the resource's true signature, and get() blocks until the push's
        // future completes.
        try {
            configManager.push(
                List.of(ChangeOperation.newDeleteOp(ResourceUtil.getTrueSignature(resource)))
            ).get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Looks up the named connection, decodes its config, applies alterResource to it, then copies
     * the original resource into a builder and lets customizeBuilder adjust it. It encodes the
     * updated config into that builder and pushes a modify operation against the original
     * signature. Fails with RecordNotFoundException when the name is unknown.
     */
    private void alterDatasource(
        String name,
        Consumer<ResourceBuilder> customizeBuilder,
        UnaryOperator<DatabaseConnectionResource> alterResource
    ) throws Exception {
        IgnitionGateway gateway = IgnitionGateway.get();
        ConfigurationManager configManager = gateway.getConfigurationManager();

        Resource resource = configManager.getNamedResource(
            DatasourceManager.DATABASE_CONNECTION_RESOURCE,
            name
        ).orElseThrow(() ->
            new RecordNotFoundException("Datasource name '%s' not found".formatted(name))
        );

        ResourceCodec<DatabaseConnectionResource> codec =
            DatabaseConnectionResource.RESOURCE_TYPE_META.getCodec();
        DatabaseConnectionResource connection =
            codec.decode(resource).config();

        // alterResource must return the connection to encode; setters that return the same
        // instance work as long as they return it.
        DatabaseConnectionResource updatedConnection = alterResource.apply(connection);

        ResourceBuilder newResource = resource.toBuilder();
        customizeBuilder.accept(newResource);
        codec.encode(updatedConnection, newResource);
        // The rebuilt resource is given the collection that defines the original, so the modify
        // targets the same collection.
        newResource.setResourceCollectionName(resource.getDefiningCollectionName());

        // The actor recorded on the change comes from the current audit context, falling back to
        // "script" when there is none.
        String actor = gateway.getAuditManager()
                              .getAuditContext()
                              .map(AuditContext::getActor)
                              .orElse("script");

        // The modify operation pairs the rebuilt resource with the original's signature,
        // identifying which stored version is replaced.
        ChangeOperation modify = ChangeOperation.newModifyOp(
            LastModification.update(newResource.build(), actor),
            ResourceUtil.getTrueSignature(resource)
        );

        try {
            configManager.push(List.of(modify)).get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the InterruptedException is rethrown, so the
            // caller learns the push may not have finished.
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    @Override
    protected void setDatasourceEnabledImpl(String name, boolean enabled) throws Exception {
        // The enabled flag lives as a resource attribute rather than in the connection config, so
        // only the builder hook changes anything here.
        alterDatasource(
            name,
            builder -> builder.putAttribute("enabled", enabled),
            UnaryOperator.identity() // reuse resource as-is
        );
    }

    @Override
    protected void setDatasourceMaxConnectionsImpl(String name, int maxConnections) throws Exception {
        // Only the decoded config changes here; the builder hook is a no-op, so attributes such as
        // enabled are carried over from the original resource.
        alterDatasource(
            name,
            builder -> {},
            connection -> connection.setMaxConnections(maxConnections)
        );
    }

    @Override
    protected void setDatasourceConnectURLImpl(String name, String connectUrl) throws Exception {
        alterDatasource(
            name,
            builder -> {},
            connection -> connection.setConnectUrl(connectUrl)
        );
    }

    /**
     * Run a store and forward update query to one or more remote databases.
     */
    @Override
    protected boolean runSFUpdateQueryImpl(
        String query,
        String[] datasources
    ) throws Exception {
        // Starts true and only flips to false, so the result reports whether every store attempt
        // succeeded.
        boolean success = true;

        StoreAndForwardManager manager = IgnitionGateway.get().getStoreAndForwardManager();

        // A null array becomes empty, so no keys are made and the method returns true. Blank names
        // are dropped, so {"db1", "", " ", "db2"} yields two keys.
        List<StorageKey> keys = Arrays.stream(Objects.requireNonNullElse(datasources, new String[]{}))
            .filter(StringUtils::isNotBlank)
            .map(StorageKey::repeated)
            .toList();

        for (StorageKey key : keys) {
            try {
                // Each key's engineId is also passed into the QuerySFData, tying the stored query
                // to that datasource.
                manager.storeData(key, new QuerySFData(query, key.engineId()));
            } catch (Exception e) {
                // A failure is logged and recorded, but the loop continues, so the other
                // datasources still get the query.
                success = false;
                Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
                logger.error("Could not store history for datasource '{}' for query {}.", key.engineId(), query, e);
            }
        }
        return success;
    }

    /**
     * Prepared version of runSFUpdateQuery. Uses parameter substitution.
     */
    @Override
    protected boolean runSFPrepUpdateImpl(PyObject[] args, String[] keywords) throws Exception {
        // Arguments are resolved against the "runSFPrepUpdate" signature.
        PyArgumentMap pam = PyArgumentMap.interpretPyArgs(args, keywords, IALabsDatasourceFunctions.class, "runSFPrepUpdate");

        String query = pam.getStringArg("query");
        // The "args" value is cast to Object[], so it must arrive as an array; otherwise the cast
        // throws ClassCastException.
        Object[] values = (Object[]) pam.getArg("args");
        String[] datasources = pam.getStringArray("datasources");

        List<StorageKey> keys = Arrays.stream(Objects.requireNonNullElse(datasources, new String[]{}))
            .filter(StringUtils::isNotBlank)
            .map(StorageKey::repeated)
            .toList();

        boolean success = true;
        StoreAndForwardManager manager = IgnitionGateway.get().getStoreAndForwardManager();
        for (StorageKey key : keys) {
            try {
                // Each stored entry carries the query, its parameter values and the target
                // engineId. Failure handling matches runSFUpdateQueryImpl: log, mark false, keep
                // going.
                manager.storeData(key, new QuerySFData(query, values, key.engineId()));
            } catch (Exception e) {
                success = false;
                Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
                logger.error("Could not store history for datasource '{}' for query {}.", key.engineId(), query, e);
            }
        }

        return success;
    }

    //
    // Implementation methods below
    //

    private static final class RecordNotFoundException extends Exception {
        /**
         * Checked exception thrown by the lookups in removeDatasourceImpl and alterDatasource when
         * no connection has the given name.
         */
        public RecordNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Encrypts the password with the system encryption service and embeds the result in a secret config.
     *
     * @param password the plain text password to be encrypted
     * @return the embedded secret config holding the encrypted password
     * @throws SystemEncryptionServiceException if encryption fails
     */
    private static SecretConfig createPasswordConfig(String password) throws SystemEncryptionServiceException {
        // The password is turned into UTF-8 bytes and encrypted by the gateway's system encryption
        // service. The resulting JSON ciphertext is embedded in the SecretConfig, so the
        // connection config holds ciphertext, not the plain text.
        Plaintext plaintext = Plaintext.fromString(password, StandardCharsets.UTF_8);
        SystemEncryptionService systemEncryptionService =
            IgnitionGateway.get().getSystemEncryptionService();

        JsonElement ciphertext = systemEncryptionService.encryptToJson(plaintext);
        return SecretConfig.embedded(ciphertext);
    }

    private static void addDatasource(
        String jdbcDriver,
        String name,
        String description,
        String connectUrl,
        String username,
        String password,
        String props,
        String validationQuery,
        int maxConnections
    ) throws Exception {
        IgnitionGateway gateway = IgnitionGateway.get();
        ConfigurationManager configManager = gateway.getConfigurationManager();
        // An unknown driver name aborts with a plain Exception before any connection resource is
        // built.
        Resource driverResource = configManager.getNamedResource(
            JdbcDriverResource.RESOURCE_TYPE,
            jdbcDriver
        ).orElseThrow(() ->
            new Exception("JDBC driver '" + jdbcDriver + "' not found")
        );
        // The decoded driver config supplies the translator and the fallbacks for the URL, props
        // and validation query below.
        JdbcDriverResource driver = DatasourceManagerImpl.JDBC_DRIVER_META.getCodec().decode(driverResource).config();
        Optional<Resource> resource = configManager.getNamedResource(
            DatasourceManager.DATABASE_CONNECTION_RESOURCE,
            name
        );
        // An existing name is rejected rather than overwritten; callers must use removeDatasource
        // or the setters to change an existing connection.
        if (resource.isPresent())
            throw new Exception("Datasource name '" + name + "' already in use");

        // Wherever firstNonNull appears, the script's value wins and the driver default is used
        // only when the script value is null. Guava's firstNonNull throws NullPointerException if
        // both are null. The same maxConnections value sets both the logical and the physical
        // connection limits.
        DatabaseConnectionResource connection = new DatabaseConnectionResource(
            jdbcDriver,
            driver.getDefaultTranslator(),
            false,                                               // translateAsync
            MoreObjects.firstNonNull(connectUrl, driver.getUrlFormat()),                 // connectUrl
            username,
            createPasswordConfig(password),
            MoreObjects.firstNonNull(props, driver.getDefaultProps()),
            "",                                            // defaultCatalog
            TransactionIsolationLevel.DEFAULT,             // defaultTransactionLevel
            0,                                             // extraConnections
            maxConnections,                                // maxConnections
            maxConnections,                                // maxPhysicalConnections
            0,                                             // idleConnections
            5000L,                                         // connectionTimeout
            MoreObjects.firstNonNull(validationQuery, driver.getDefaultValidationQuery()),           // validationQuery
            true,                         // failFastConnection
            false,                                         // enableParameterMetadata
            false,                                         // enableCircuitBreaker
            -1L,
            3,
            1800000L,
            null,                     // cbSqlError
            DatasourceFailoverMode.STANDARD,
            60000L,
            10000L
        );

        // The new resource goes to the type's preferred collection under a path built from the
        // connection name, and gets a fresh random uuid attribute.
        ResourceBuilder builder = Resource.newBuilder()
            .setResourceCollectionName(DatabaseConnectionResource.RESOURCE_TYPE_META.getPreferredCollection())
            .setResourcePath(DatabaseConnectionResource.RESOURCE_TYPE.childPath(name))
            .setDocumentation(description)
            .putAttribute("uuid", UUID.randomUUID().toString());

        // The codec writes the connection config into the builder; it must run before build() on
        // the following lines.
        DatabaseConnectionResource.RESOURCE_TYPE_META.getCodec().encode(connection, builder);

        String actor = gateway.getAuditManager().getAuditContext().map(AuditContext::getActor).orElse("script");
        // The create operation records the audit actor, or "script", in the same way as
        // alterDatasource.
        ChangeOperation.CreateResourceOperation createOp = ChangeOperation.newCreateOp(
            LastModification.update(builder.build(), actor)
        );
        try {
            configManager.push(List.of(createOp)).get();
        } catch (InterruptedException e) {
            // As in alterDatasource, the interrupt flag is restored and the exception is rethrown
            // to the script.
            Thread.currentThread().interrupt();
            throw e;
        }
    }
}
