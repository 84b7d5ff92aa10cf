package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.model.GatewayContext;

import org.apache.log4j.Logger;

/**
 * <p>An executor of tags, providing the name, default datasource and tag source, loggers and
 * managers used in tag execution.</p>
 */
public interface SQLTagsExecutor {
    /**
     * <p>Gets the name of the executor provider, which should not change.</p>
     * 
     * @return the name of the executor
     */
    public String getName();
    
    /**
     * Qualified path that identifies this executor.
     */
    public QualifiedPath getObjectPath();
    
    /**
     * Converts a tag path into the name shown to users.
     */
    public String getDisplayNameForPath(TagPath path);
    
    /**
     * Datasource used when a tag does not name one.
     */
    public String getDefaultDatasource();
    
    /**
     * Logger used for errors in tag execution.
     */
    public Logger getTagErrorLogger();
    
    /**
     * Tag source used when a tag does not name one.
     */
    public String getDefaultTagSource();

    public GatewayContext getGatewayContext();
    
    public TagManagerBase getTagManager();
    
    public ScriptManager getScriptManager();
}
