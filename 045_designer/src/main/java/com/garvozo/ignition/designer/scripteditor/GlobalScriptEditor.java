/*
 * Builds a designer window that edits the project's single script-configuration resource, showing
 * each script panel as one page of a multi-page dialog. On open, the stored resource is
 * deserialized, or a fresh config is made, and that one config object is handed to every panel.
 * Apply asks each panel to write back into the same object, then serializes it and creates or
 * modifies the resource. A background worker fetches the gateway's hint map and passes it to every
 * panel. Subclasses can swap the panel list, resource type, scope and serialization.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.event.ResourceEditorEvent;
import com.garvozo.ignition.designer.gui.AbstractListMultiPageDialogPane;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.LazyFrame;
import com.garvozo.ignition.designer.gui.SRDialogPage;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.jidesoft.dialog.PageList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class GlobalScriptEditor extends LazyFrame {
    protected final DesignerContext context;
    /**
     * Fixed at construction, and shared with the dialog and the hint installer, so page order,
     * saving and hint delivery all follow this list.
     */
    protected final List<ScriptConfigPanel> panels;

    protected final Dialog dialog;

    /**
     * Set only in notifyOpened and read in doApply, so applying relies on the window having been
     * opened first; every panel reads from and writes into this same instance.
     */
    private ScriptConfig config;

    /**
     * Its underlying logger is passed to the context's deserializer.
     */
    protected LoggerEx log = LoggerEx.newBuilder().build("designer.Scripting.EventScriptEditor");

    public GlobalScriptEditor(DesignerContext context) {
        this(
            "GlobalScriptEditor.Title",
            IconUtil.getRootIconScaled("nav/event-scripts-gateway.png", 16),
            context
        );
    }

    /**
     * The order matters: context must be set before initPanels because several panels are built
     * with it, and panels must exist before initDialog walks them. Both init methods are
     * overridable and run inside this constructor, so an override can rely on context but not on
     * the subclass's own fields, which are not yet assigned.
     */
    protected GlobalScriptEditor(String titleResourceId, ImageIcon icon, DesignerContext ctx) {
        super(BundleUtil.i18n(titleResourceId));
        setIconImage(icon.getImage());
        this.context = ctx;

        panels = initPanels();
        dialog = initDialog();
        setContentPane(dialog);
    }

    /**
     * The list order is the page order in the dialog. The message handler editor gets false, which
     * selects the non-client thread types and shows its security panel.
     */
    protected List<ScriptConfigPanel> initPanels() {
        return Arrays.asList(
            new StartupScriptEditor(),
            new UpdateScriptEditor(),
            new ShutdownScriptEditor(),
            new TimerScriptEditor(context),
            new TagChangeEditor(context),
            new MessageHandlerEditor(false),
            new ScheduledScriptEditor(context)
        );
    }

    @Override
    protected void lazyInit() {
        // Starts the hint fetch off the UI thread; the result is applied in done().
        new GatewayIntellihintsInstaller(panels).execute();
    }

    /**
     * Each panel's title key is the prefix for three bundle keys, so a key "X" yields "X.Name",
     * "X.Title" and "X.Desc" for the page.
     */
    protected Dialog initDialog() {
        PageList pageList = new PageList();
        for (ScriptConfigPanel panel : panels) {
            pageList.append(
                new SRDialogPage(
                    panel.getTitleKey() + ".Name",
                    panel.getTitleKey() + ".Title",
                    panel.getTitleKey() + ".Desc",
                    panel.getIcon(),
                    panel,
                    false
                )
            );
        }

        Dialog pageListDialog = new Dialog(pageList);
        // Marks OK as the root pane's default button, so Enter in the window triggers OK.
        pageListDialog.getOkButton().setDefaultCapable(true);
        getRootPane().setDefaultButton(pageListDialog.getOkButton());

        // The window may shrink to 640x480, while the dialog asks for 1024x768 as its preferred
        // size.
        setMinimumSize(new Dimension(640, 480));

        pageListDialog.setPreferredSize(new Dimension(1024, 768));
        return pageListDialog;
    }

    @Override
    protected Component getCenteringParent() {
        // The window is centered over the designer's main frame.
        return context.getFrame();
    }

    /**
     * Fetches intellihints from the gateway and installs them into the editor panels.
     */
    protected static class GatewayIntellihintsInstaller
        extends SwingWorker<Map<String, List<ScriptFunctionHint>>, Void> {

        private final List<ScriptConfigPanel> editors;

        public GatewayIntellihintsInstaller(List<ScriptConfigPanel> editors) {
            this.editors = editors;
        }

        @Override
        protected Map<String, List<ScriptFunctionHint>> doInBackground() throws Exception {
            // Called with an empty argument array; the result is cast unchecked, so a wrongly
            // typed map only shows up when the panels use it.
            return (Map<String, List<ScriptFunctionHint>>) GatewayConnectionManager.getInstance()
                .getGatewayInterface()
                .invoke("IntelliHints.getHintsMap", new Serializable[0]);
        }

        @Override
        protected void done() {
            try {
                // done() runs on the event thread after doInBackground finishes, so get() returns
                // at once; a gateway failure arrives as an ExecutionException and is caught with
                // any installHints error, leaving the panels with no hints.
                Map<String, List<ScriptFunctionHint>> hintsMap = get();
                editors.forEach(editor -> editor.installHints(hintsMap));
            }
            catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void notifyOpened() {
        DesignableProject project = context.getProject();
        // A missing resource and a resource with no data are treated the same: a fresh config.
        Resource resource = project.getSingletonResource(getResourceType()).orElse(null);
        if (resource == null || resource.getData().isEmpty()) {
            config = newScriptConfig();
        }
        else {
            try {
                // If reading fails, the error is shown and a fresh config is used, so a later
                // Apply writes the panels' contents over the stored resource.
                config = deserialize(resource.getData().get().getBytes());
            }
            catch (Exception ex) {
                ErrorUtil.showError("Error deserializing script configuration.", ex);
                config = newScriptConfig();
            }
        }
        // All panels receive the same config object, which doApply later fills back in.
        for (ScriptConfigPanel panel : panels) {
            panel.init(config);
        }


        // Announces the open editor on the UI bus, using the same path that notifyClosed posts.
        context.getUIEventBus().post(ResourceEditorEvent.opened(getResourcePath()));
    }

    @Override
    protected void notifyClosed() {
        // The base close handling runs before the closed event is posted.
        super.notifyClosed();

        context.getUIEventBus().post(ResourceEditorEvent.closed(getResourcePath()));
    }

    protected ResourcePath getResourcePath() {
        return new ResourcePath(getResourceType(), "");
    }

    protected ResourceType getResourceType() {
        return ScriptConfig.RESOURCE_TYPE;
    }

    /**
     * Value placed on the saved resource's application scope; subclasses override it along with
     * the resource type.
     */
    protected int getApplicationScope() {
        return 1;
    }

    protected ScriptConfig newScriptConfig() {
        return new ScriptConfig();
    }

    protected byte[] serialize(ScriptConfig config) throws SerializationException {
        XMLSerializer serializer = context.createSerializer();
        serializer.addObject(config);
        return serializer.serializeBinary(true);
    }

    protected ScriptConfig deserialize(byte[] data) throws SerializationException {
        // A payload that is not a ScriptConfig fails this cast with ClassCastException, which
        // notifyOpened's catch handles like any read error.
        return (ScriptConfig) context.deserialize(data, log.getLogger());
    }

    /**
     * Inner, non-static page dialog that reaches the outer panels, config and title.
     */
    private class Dialog extends AbstractListMultiPageDialogPane {

        Dialog(PageList pageList) {
            super(pageList);
        }

        @Override
        protected String getHeaderTitle() {
            return GlobalScriptEditor.this.getTitle();
        }

        @Override
        protected boolean doApply() {
            // Panels write in list order, and the first veto aborts with false. If the third panel
            // vetoes, the first two have already changed config, but the resource is not saved.
            for (ScriptConfigPanel panel : panels) {
                try {
                    panel.doSave(config);
                }
                catch (PropertyVetoException ex) {
                    return false;
                }
            }

            try {
                byte[] data = serialize(config);
                DesignableProject project = context.getProject();
                // The resource is always placed at the type's root path in the current project,
                // carrying the serialized bytes.
                Resource resource = Resource.newBuilder()
                    .setResourceCollectionName(project.getName())
                    .setResourcePath(getResourceType().rootPath())
                    .setApplicationScope(getApplicationScope())
                    .putData(data)
                    .build();

                // Returning true only after createOrModify succeeds lets the dialog treat the
                // apply as done.
                project.createOrModify(resource);
                return true;
            }
            catch (Exception e) {
                // A serialization or save error is shown to the user and the apply reports false.
                ErrorUtil.showError("Error serializing script configuration.", e);
            }

            return false;
        }

        @Override
        protected void doClose() {
            // Closing the dialog closes the whole editor window.
            GlobalScriptEditor.this.close();
        }

    }

    /**
     * Contract for one page: getTitleKey gives the bundle key prefix, init loads from the shared
     * config, doSave writes to it and may veto with PropertyVetoException, and installHints
     * receives the gateway hint map. Because the fetch is asynchronous, hints may arrive before or
     * after init.
     */
    public abstract static class ScriptConfigPanel extends JPanel {
        public ScriptConfigPanel() {}

        public ScriptConfigPanel(LayoutManager layout) {
            super(layout);
        }

        public abstract String getTitleKey();

        public abstract Icon getIcon();

        public abstract boolean init(ScriptConfig config);

        public abstract void doSave(ScriptConfig config) throws PropertyVetoException;

        public abstract void installHints(Map<String, List<ScriptFunctionHint>> hintsMap);
    }

}
