/*
 * Contract through which client code reaches the open project, its global-property defaults, its
 * managers, modules, license states, localization and UI hooks, adding client-only services to
 * CommonContext. Values such as the tag poll rate and default names can change at runtime, so the
 * property-change methods let callers follow updates instead of caching the values.
 */
package com.garvozo.ignition.client.model;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.xmlserialization.SerializationException;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;

public interface ClientContext extends CommonContext {

    @Override
    ClientTagManager getTagManager();

    ExecutionManager getExecutionManager();

    int getTagPollRate();

    String getDefaultDatasourceName();

    String getDefaultTagProviderName();

    String getAuthProfileName();

    /**
     * AbstractClientContext fires events under the property names it uses internally. The tag
     * provider event is named defaultSQLTagsProviderName and the poll rate event tagPollRate, so
     * the tag provider's event name does not match getDefaultTagProviderName.
     */
    void addPropertyChangeListener(PropertyChangeListener pcl);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener pcl);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    RootPaneContainer getRootPaneContainer();

    /**
     * A failure to decode is reported as SerializationException. AbstractClientContext also treats
     * a null result as a failure.
     */
    Object deserialize(byte[] data, Logger logger) throws SerializationException;

    List<ModuleInfo> getModules();

    /**
     * The license state of the module with the given id.
     */
    LicenseState getLicenseState(String moduleId);

    ClientProgressManager getProgressManager();

    ClientLocalizationManager getLocalizationManager();

    LaunchContext getLaunchContext();

    /**
     * In AbstractClientContext this bus delivers events through EventQueue.invokeLater.
     */
    EventBus getUIEventBus();

    NamedQueryManager getNamedQueryManager();

    @Nonnull
    String getProjectName();

    /**
     * Can be null, so callers must handle the case where no project is loaded.
     */
    @Nullable
    ResourceCollection getProject();

}
