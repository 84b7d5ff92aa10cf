package com.garvozo.ignition.client.nativelaunch.config;

import java.util.ArrayList;
import java.util.List;

/**
 * This bean represents the contents of the <code>projects.xml</code> file, which defines all the configurations
 * of all the client files that should be shown in the launcher.
 */
public class ProjectsConfigBean {
        
	private ClientConfigBean designerConfig = null;
	/**
	 * Starts empty, not null, so getProjectCount and the parser's add calls work before any setter
	 * runs; setClientConfigs(null) would break both.
	 */
	private List<ClientConfigBean> clientConfigs = new ArrayList<ClientConfigBean>();

	
	/**
     * Gets the configuration for the Designer launch.
     */
    public ClientConfigBean getDesignerConfig() {
    	return designerConfig;
    }
    
    public void setDesignerConfig(ClientConfigBean designerConfig) {
    	this.designerConfig = designerConfig;
    }
    
    /**
     * Gets the list of client configurations.
     */
    public List<ClientConfigBean> getClientConfigs() {
    	return clientConfigs;
    }
    
    public void setClientConfigs(List<ClientConfigBean> clientConfigs) {
    	this.clientConfigs = clientConfigs;
    }
    
    /**
     * Gets the total number of projects: 1 (for the designer) plus the number
     * of client project configs.
     */
    public int getProjectCount() {
    	// The designer is always counted, even when no designer tag was read and designerConfig is
    	// still null; e.g. three clients give 4.
    	return clientConfigs.size() + 1;
    }
}
