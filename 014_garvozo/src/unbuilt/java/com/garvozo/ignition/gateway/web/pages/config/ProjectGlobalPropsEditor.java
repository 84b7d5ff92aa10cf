/*
 * Shows three dropdowns for a project's default datasource, authentication profile and default tag
 * provider, preset from the project's staging global props. Existing projects load their props
 * from the project manager. New rows, projects the manager can't find, and null results all start
 * from a fresh GlobalProps. Each dropdown gets its choices from a LoadableDetachableModel, so the
 * lists are loaded again after each detach instead of being stored with the page. The selected
 * value sits in a plain Model, which the three getters read after the form is submitted.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectVersion;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.project.ProjectManagerImpl;
import com.garvozo.ignition.gateway.project.records.ProjectRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

/**
 * This will allow the default datasource, authentication profile and default SQL tag provider to be changed.
 */
public class ProjectGlobalPropsEditor extends Panel {
	/**
	 * Kept as fields so the getters can return each dropdown's selected value after submit.
	 */
	private DropDownChoice<String> datasource;
	private DropDownChoice<String> auth;
	private DropDownChoice<String> sqltags;

    public ProjectGlobalPropsEditor(String id, ProjectRecord record) {
        super(id);
        
        GlobalProps props = null;
        ProjectManagerImpl projectManager = SRContext.get().getProjectManager();
        if( !record.isNewRow() ) {
        	try {
    			props = projectManager.getProps(record.getId(), ProjectVersion.Staging);
    		} catch (IllegalArgumentException e) {
    			// catch exception from projectManager.getProps if the project cannot be found
    			LogManager.getLogger(getClass()).debug("Project doesn't exist, so the global properties for this project can't be checked.", e);
    		}
        } else {
        	props = new GlobalProps();
        }
        // Covers the caught exception as well as a null returned by getProps, so the dropdowns
        // always have a props object to preset from.
        if( props == null ) {
        	props = new GlobalProps();
        }
        
        datasource = new DropDownChoice<String>("datasource", new Model<String>(props.getDefaultDatasourceName()),
                new LoadableDetachableModel<List<String>>() {
            protected List<String> load() {
                // Datasource names are queried read-only from the local database and sorted
                // ascending by name, so the choices appear in alphabetical order.
                List<DatasourceRecord> records = SRContext.get().getPersistenceInterface().query(
                        new SQuery<DatasourceRecord>(DatasourceRecord.META, SQueryMode.SREAD_ONLY).ascending(DatasourceRecord.Name));
                List<String> datasources = new ArrayList<String>(records.size());
                for( DatasourceRecord record : records ) {
                    datasources.add(record.getName());
                }
                return datasources;
            }
        });
        add(datasource);
        
        auth = new DropDownChoice<String>("authprofile", new Model<String>(props.getAuthProfileName()),
                new LoadableDetachableModel<List<String>>() {
            protected List<String> load() {
                List<UserSourceProfileRecord> records = SRContext.get().getPersistenceInterface().query(
                        new SQuery<UserSourceProfileRecord>(UserSourceProfileRecord.META, SQueryMode.SREAD_ONLY).ascending(UserSourceProfileRecord.Name));
                List<String> auths = new ArrayList<String>(records.size());
                for( UserSourceProfileRecord record : records ) {
                    auths.add(record.getName());
                }
                return auths;
            }
        });
        // Only the auth profile is required; the datasource and tag provider may be left
        // unselected, in which case their getters return null.
        auth.setRequired(true);
        add(auth);
        
        sqltags = new DropDownChoice<String>("sqltagsprovider", new Model<String>(props.getDefaultSQLTagsProviderName()),
                new LoadableDetachableModel<List<String>>() {
            @Override
            protected List<String> load() {
            	// Tag provider names come from the tag manager rather than the database, and they
            	// keep the order in which the manager returns them.
            	List<TagProviderMeta> providers = SRContext.get().getTagManager().getProviderInformation();
            	List<String> names = new ArrayList<String>(providers.size());
            	for (TagProviderMeta meta : providers) {
            		// skip providers with flag 256 set
            		if (!meta.isFlagSet(256)) {
            			names.add(meta.getName());
            		}
            	}
            	
            	return names;
            }
        });
        add(sqltags);
    }
    
    public String getDefaultDatasource() {
    	// Returns the current model object: after form processing this is the user's selection,
    	// and before it the value preset from the props.
    	return (String)datasource.getModelObject();
    }

    public String getDefaultTagProvider() {
    	return (String)sqltags.getModelObject();
    }
    
    public String getAuthProfile() {
    	return (String)auth.getModelObject();
    }
}
