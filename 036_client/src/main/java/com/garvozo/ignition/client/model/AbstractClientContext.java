/*
 * Holds the client's current project, its global properties and its name, title and description,
 * and reports changes to them as bean property events. The constructor builds two asynchronous
 * event buses, one on a cached thread pool and one delivering on the AWT event queue, along with
 * the resource listener and the logging manager. initProject swaps in a project and reloads its
 * global props. startup and shutdown attach and detach the listener. While the context is started,
 * each batch of project changes flows through ClientContextResourceListener into setGlobalProps,
 * script library installation and updateProjectStrings. The expression function factory is built
 * lazily by the subclass and can be reset.
 */
package com.garvozo.ignition.client.model;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.logging.LogFilterSettings;
import com.garvozo.ignition.common.logging.LoggingManagerImpl;
import com.garvozo.ignition.common.model.EdgeEdition;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceChangeContext;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.SerializationException;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AbstractClientContext implements ClientContext {

    protected LoggerEx log;

    /**
     * Created and owned by this context and used only by eventBus; shutdown() stops it.
     */
    private final ExecutorService eventBusExecutor;
    private final EventBus eventBus;
    /**
     * Subscribers of this bus run on the AWT event dispatch thread, because every dispatch goes
     * through EventQueue.invokeLater.
     */
    private final EventBus uiEventBus;
    /**
     * Fires projectName, projectTitle, projectDescription, defaultDatasourceName,
     * defaultSQLTagsProviderName, authProfileName and tagPollRate. PropertyChangeSupport drops an
     * event whose old and new values are equal and non-null.
     */
    protected PropertyChangeSupport changeSupport;
    /**
     * Made once, so the same instance that initProject or startup adds is the one later removed.
     */
    private final ResourceListener listener;

    /**
     * Whether startup has run and shutdown has not: the project's changes reach this context only
     * meanwhile.
     */
    private boolean started;

    protected GlobalProps globalProps;
    private FunctionFactory expressionFunctionFactory;

    protected ResourceCollection project;
    private final LaunchContext launchContext;
    /**
     * Stays empty unless the platform is Edge, in which case the constructor replaces it.
     */
    private List<EdgeEdition> edgeEditions = new LinkedList<>();

    protected LoggingManagerImpl loggingManager;

    private String projectName;
    protected String projectTitle = "";
    protected String projectDescription = "";

    /**
     * newProjectResourceListener is overridable and runs here, before any subclass field
     * initializers, so an override cannot rely on subclass fields.
     */
    protected AbstractClientContext(LaunchContext launchContext, String projectName) {
        this.log = LoggerEx.newBuilder().build(getClass().getSimpleName());

        // A cached pool starts threads on demand and reuses idle ones, so several events may be
        // delivered at the same time on different threads.
        this.eventBusExecutor = Executors.newCachedThreadPool(
            new NamedThreadFactory("client-eventbus")
        );
        this.eventBus = new AsyncEventBus("client", eventBusExecutor);
        this.uiEventBus = new AsyncEventBus("client-ui", EventQueue::invokeLater);
        this.changeSupport = new PropertyChangeSupport(this);
        this.listener = newProjectResourceListener();
        this.loggingManager = new LoggingManagerImpl();

        this.launchContext = launchContext;
        this.projectName = projectName;

        if (PlatformEdition.isEdge()) {
            this.edgeEditions = EdgeEdition.create(launchContext.getEdgeFlags());
        }
    }

    /**
     * Moves the resource listener from any previous project to the new one, so the old project's
     * changes stop reaching this context (before startup, the listener is added by startup). Then
     * it reloads global props and refreshes the name, title and description.
     */
    protected void initProject(@Nonnull ResourceCollection project) {
        // The listener is attached only while started, so it is removed from the old project only
        // in that case.
        if (this.project != null && started) {
            this.project.removeResourceListener(listener);
        }

        this.project = project;
        if (started) {
            this.project.addResourceListener(listener);
        }

        // Props come from the project's singleton GlobalProps resource, or from a fresh default
        // when that resource is missing or fails to decode. setGlobalProps then fires events
        // against the previous props.
        setGlobalProps(getOrDefault(GlobalProps.RESOURCE_TYPE, GlobalProps::newInstance));

        // From here on, the project name passed to the constructor is replaced by the project's
        // own name.
        updateProjectStrings();
    }

    /**
     * Old values are captured before the project is read, so each event carries both values and
     * unchanged strings fire nothing. The project must already be set: the assert only runs with
     * assertions enabled, and without a project, project.getName() would throw.
     */
    private void updateProjectStrings() {
        String oldName = projectName;
        String oldTitle = projectTitle;
        String oldDescription = projectDescription;

        assert project != null;
        this.projectName = project.getName();
        this.projectTitle = project.getTitle();
        this.projectDescription = project.getDescription();

        changeSupport.firePropertyChange("projectName", oldName, this.projectName);
        changeSupport.firePropertyChange("projectTitle", oldTitle, this.projectTitle);
        changeSupport.firePropertyChange("projectDescription", oldDescription, this.projectDescription);
    }

    /**
     * No resource, or a resource without data, yields the default. A null result from deserialize
     * is turned into a NullPointerException by requireNonNull, so it is logged like a decode error
     * and the default is returned. The cast to T is unchecked, so an object of another type fails
     * at the caller's assignment rather than here. Requires project to be non-null.
     */
    protected <T> T getOrDefault(ResourceType type, Supplier<T> defaultSupplier) {
        Resource resource = project.getSingletonResource(type).orElse(null);
        byte[] data = resource == null ? null : resource.getData().map(ImmutableBytes::getBytes).orElse(null);
        if (data != null) {
            try {
                return (T) Objects.requireNonNull(deserialize(data, log.getLogger()));
            } catch (SerializationException | NullPointerException ex) {
                log.error(String.format("Error deserializing %s", type.typeId()), ex);
            }
        }
        return defaultSupplier.get();
    }

    protected ResourceListener newProjectResourceListener() {
        return new ClientContextResourceListener(this);
    }

    /**
     * Handles one batch of project changes at a time. onBeforeChanges clears the module-library
     * flag, each resource callback applies its changes and may set the flag, and onAfterChanges
     * reinstalls the module library at most once per batch and then refreshes the project strings.
     */
    protected static class ClientContextResourceListener implements ResourceListener {

        protected final AbstractClientContext context;

        /**
         * Set during a batch when any change touched a module library resource; cleared at the
         * start of the next batch.
         */
        protected boolean updateModuleLibrary;

        public ClientContextResourceListener(AbstractClientContext context) {
            this.context = context;
        }

        @Override
        public void onBeforeChanges(ResourceChangeContext ctx) {
            updateModuleLibrary = false;
        }

        @Override
        public void onAfterChanges() {
            if (updateModuleLibrary) {
                // The project's script modules are cleared before ModuleLibrary.install reinstalls
                // from the project, so the installed set reflects the project as it stands after
                // the batch.
                context.getScriptManager().clearProjectScriptModules();
                ModuleLibrary.install(context.project, context.getScriptManager());
            }

            // Runs after every batch whatever the resource types, since name, title or description
            // may have changed; only values that differ produce events.
            context.updateProjectStrings();
        }

        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            updateResources(resources);
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            updateResources(resources);
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
            // Deletions take the same path. If getResourceFromChange yields null for a deletion,
            // updateGlobalProps falls back to defaults and installLegacyScriptLibrary does
            // nothing.
            updateResources(signatures);
        }

        /**
         * Applies changed global props and legacy script libraries, and marks the module library
         * for reinstallation when one of its resources changed.
         */
        protected void updateResources(List<? extends ChangeOperation.ResourceChangeOperation> changes) {
            for (ChangeOperation.ResourceChangeOperation op : changes) {
                ResourceType type = op.getResourceId().getResourceType();

                if (GlobalProps.RESOURCE_TYPE.equals(type)) {
                    updateGlobalProps(ChangeOperation.getResourceFromChange(op));
                }

                if (ScriptLibrary.RESOURCE_TYPE.equals(type)) {
                    context.installLegacyScriptLibrary(ChangeOperation.getResourceFromChange(op));
                }

                // The OR keeps the flag set once any change matches. For example, changes of types
                // GlobalProps, ModuleLibrary and ScriptLibrary leave it true.
                updateModuleLibrary |= ModuleLibrary.RESOURCE_TYPE.equals(type);
            }
        }

        /**
         * A null resource, or one that decodes to null, produces default props. Any exception is
         * logged, and setGlobalProps is then not called, so the current props stay in place unless
         * the exception came from setGlobalProps itself.
         */
        private void updateGlobalProps(@Nullable Resource resource) {
            try {
                GlobalProps gp = resource != null ?
                    ResourceUtil.decodeOrNull(resource, context.createDeserializer(), GlobalProps.class) :
                    null;
                if (gp == null) {
                    gp = GlobalProps.newInstance();
                }
                context.setGlobalProps(gp);
            } catch (Exception ex) {
                context.log.error("Error updating global project properties.", ex);
            }
        }
    }

    @Override
    @Nonnull
    public String getProjectName() {
        // Holds the constructor's value until initProject replaces it.
        return projectName;
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        // Built by the subclass on first use and cached until resetExpressionFunctionFactory
        // clears it.
        if (expressionFunctionFactory == null) {
            expressionFunctionFactory = createExpressionFunctionFactory();
        }
        return expressionFunctionFactory;
    }

    public void resetExpressionFunctionFactory() {
        // null out the current instance of the FunctionFactory - a new one will be lazily created next time a function is used
        expressionFunctionFactory = null;
    }

    protected abstract FunctionFactory createExpressionFunctionFactory();

    @Override
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        changeSupport.addPropertyChangeListener(pcl);
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener pcl) {
        changeSupport.addPropertyChangeListener(property, pcl);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        changeSupport.removePropertyChangeListener(pcl);
    }

    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener pcl) {
        changeSupport.removePropertyChangeListener(property, pcl);
    }

    /**
     * Called by the subclass once its managers and script modules are in place: from then on the
     * project's resource changes reach this context.
     */
    public void startup() {
        // The flag is set first so that a later initProject also attaches the listener. With no
        // project yet, that later initProject is where attachment happens.
        started = true;
        if (project != null) {
            project.addResourceListener(listener);
        }
    }

    /**
     * Stops taking the project's resource changes, and stops the logging manager and the
     * background event bus.
     */
    public void shutdown() {
        // The listener is removed only if startup attached it.
        if (started && project != null) {
            project.removeResourceListener(listener);
        }
        started = false;
        loggingManager.shutdown();
        // Queued deliveries still run but no new tasks are accepted; uiEventBus is not affected.
        eventBusExecutor.shutdown();
    }

    public LogFilterSettings getLoggingManager() {
        return loggingManager;
    }

    @Override
    public String getDefaultDatasourceName() {
        // These four getters dereference globalProps, which stays null until initProject or
        // setGlobalProps sets it, so calling them earlier throws NullPointerException.
        return globalProps.getDefaultDatasourceName();
    }

    @Override
    public String getDefaultTagProviderName() {
        return globalProps.getDefaultSQLTagsProviderName();
    }

    @Override
    public String getAuthProfileName() {
        return globalProps.getAuthProfileName();
    }

    @Override
    public int getTagPollRate() {
        return globalProps.getSqltagsClientPollRate();
    }

    public GlobalProps getGlobalProps() {
        return globalProps;
    }

    /**
     * Accepts null and fires four events, each skipped when old and new values match.
     */
    protected void setGlobalProps(@Nullable GlobalProps newGp) {
        GlobalProps oldGp = globalProps;
        globalProps = newGp;

        String newDefaultDatasourceName = newGp == null ? null : newGp.getDefaultDatasourceName();
        String oldDefaultDatasourceName = oldGp == null ? null : oldGp.getDefaultDatasourceName();
        changeSupport.firePropertyChange("defaultDatasourceName", oldDefaultDatasourceName, newDefaultDatasourceName);

        String newTagProvider = newGp == null ? null : newGp.getDefaultSQLTagsProviderName();
        String oldTagProvider = oldGp == null ? null : oldGp.getDefaultSQLTagsProviderName();
        changeSupport.firePropertyChange("defaultSQLTagsProviderName", oldTagProvider, newTagProvider);

        String newAuthProfile = newGp == null ? null : newGp.getAuthProfileName();
        String oldAuthProfile = oldGp == null ? null : oldGp.getAuthProfileName();
        changeSupport.firePropertyChange("authProfileName", oldAuthProfile, newAuthProfile);

        // 250 stands in for a missing props object on either side. For example, the first props
        // set with a rate of 250 fires no tagPollRate event, because 250 equals 250.
        int newPollRate = newGp == null ? 250 : newGp.getSqltagsClientPollRate();
        int oldPollRate = oldGp == null ? 250 : oldGp.getSqltagsClientPollRate();
        changeSupport.firePropertyChange("tagPollRate", oldPollRate, newPollRate);
    }

    /**
     * A null resource does nothing. A resource that decodes to null installs an empty
     * ScriptLibrary. Any exception is logged rather than thrown.
     */
    protected void installLegacyScriptLibrary(Resource resource) {
        try {
            if (resource != null) {
                ScriptLibrary library = ResourceUtil.decodeOrNull(
                    resource,
                    createDeserializer(),
                    ScriptLibrary.class);
                if (library == null) {
                    library = new ScriptLibrary();
                }
                library.install(getScriptManager());
            }
        } catch (Exception ex) {
            log.error("Error updating global script modules.", ex);
        }
    }

    @Override
    public ClientProgressManager getProgressManager() {
        // Returns the shared singleton, not a per-context instance.
        return ClientProgressManager.getInstance();
    }

    @Override
    public LaunchContext getLaunchContext() {
        return launchContext;
    }

    public List<EdgeEdition> getEdgeEditions() {
        // Returns the field itself.
        return edgeEditions;
    }

    /**
     * Subscribers run on pool threads, off the AWT event dispatch thread and possibly
     * concurrently.
     */
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public EventBus getUIEventBus() {
        return uiEventBus;
    }

}
