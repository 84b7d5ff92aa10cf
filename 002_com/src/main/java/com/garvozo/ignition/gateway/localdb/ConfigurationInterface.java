package com.garvozo.ignition.gateway.localdb;

import java.io.IOException;

/**
 * Local configuration database access plus file helpers and cache or datasource notifications.
 */
public interface ConfigurationInterface extends DBInterface {


    void createFile(String fileName, byte[] data) throws IOException;

    boolean removeFile(String fileName);

    void removeDirRecursive(String fileName);



    /**
     * Signals that a datasource has changed and that the cached connection for that datasource should be
     * flushed.
     */
    void flushDefaultDatasourceCache(int datasourceId);

    void notifyDatasourceAdded(int profileId);

    void notifyDatasourceUpdated(int profileId);

    void notifyDatasourceRemoved(int profileId);

    void flushAuditCache(int profileId);

    void flushAuthCache();


}
