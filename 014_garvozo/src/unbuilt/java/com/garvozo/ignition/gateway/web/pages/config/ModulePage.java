/*
 * Builds the module management configuration panel. It shows installed modules grouped by
 * certificate category, quarantined .modl files found under the user library modules folder, a
 * no-modules notice, an install link and a note linking to the status page. Row actions come from
 * addModuleActions and addQuarantinedActions. Restart, uninstall, install and delete each open a
 * ConfirmationPanel that is handed an IConfirmedTask. The module and quarantine lists sit in
 * LoadableDetachableModels, so after each detach they are read again from the module manager and
 * the disk rather than kept between requests.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.ModuleCertCategory;
import com.garvozo.ignition.gateway.web.components.ModuleCertModel;
import com.garvozo.ignition.gateway.web.components.NotePanel;
import com.garvozo.ignition.gateway.web.components.actions.AbstractLinkAction;
import com.garvozo.ignition.gateway.web.components.actions.InlineActions;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.LateChainingModel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.pages.Status;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.wicket.Application;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.ResourceLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.model.StringResourceModel;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.request.resource.ResourceStreamResource;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;

public class ModulePage extends ConfigPanel {
    /**
     * Menu registration for this panel. getMenuLocation returns this entry's location, so the
     * category and name set here decide where the panel appears.
     */
    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.SYSTEM)
            .name("modules")
            .i18n("Config.Modules.Manage.MenuTitle")
            .page(ModulePage.class)
            .terms("modules", "certificates", "eula", "install module", "upgrade module", "restart module")
            .build();

    /**
     * Host page whose panel slot the install link and the row actions swap to show other panels.
     */
    private final IConfigPage configPage;
    /**
     * Small images resolved relative to this class's package, one folder up in res.
     */
    final PackageResourceReference iaResource;
    final PackageResourceReference okImage;

    public ModulePage(IConfigPage configPage) {
        super("Config.Modules.Manage.PanelTitle");
        this.configPage = configPage;

        iaResource = new PackageResourceReference(ModulePage.class, "../res/ProductLogo_16x16.png");
        okImage = new PackageResourceReference(ModulePage.class, "../res/ok_16.png");

        ModuleCertModel certModel = new ModuleCertModel();
        // The per-category view is given this panel so that its module rows can call back into
        // addModuleActions.
        ListView<ModuleCertCategory> mainView = new ModulePageClosure(this, "certCategory", certModel);
        add(mainView);

        // One model instance is shared by the container's visibility check and the list view, so
        // both see the same loaded list within a request.
        final QuarantineModel qModel = new QuarantineModel();

        // Hides the whole quarantine section, not only its rows, when no quarantined file was
        // found.
        final WebMarkupContainer qContainer = new WebMarkupContainer("quarantineContainer") {
            @Override
            public boolean isVisible() {
                return !qModel.getObject().isEmpty();
            }
        };

        add(qContainer);

        ListView<QuarantinedModule> qView = new ListView<QuarantinedModule>("quarantine", qModel) {
            @Override
            protected void populateItem(@Nonnull ListItem<QuarantinedModule> listItem) {
                QuarantinedModule qModule = listItem.getModelObject();
                ModuleInfo info = qModule.moduleInfo;
                listItem.add(new Label("name", info.getName()));
                listItem.add(new Label("description", info.getDescription()));
                listItem.add(new Label("version", info.getVersion().getVerboseString()));
                // The reason text is fetched from the module manager each time a row is built, not
                // stored in the QuarantinedModule.
                listItem.add(new Label("reason",
                        IgnitionGateway.get().getModuleManager().getQuarantineReasonString(info)));

                // The index is zero-based, so indexes 1, 3 and so on (the second, fourth and later
                // rows) get the odd class for striping.
                if (listItem.getIndex() % 2 == 1) {
                    listItem.add(new AttributeModifier("class", "odd"));
                }

                addQuarantinedActions(listItem, qModule);
            }
        };

        qContainer.add(qView);

        // Shown only when the module manager reports zero modules. It does not look at the
        // category lists or the quarantine list.
        add(new Label("norows", new LenientResourceModel("Config.Modules.Manage.NoModules")) {
            @Override
            public boolean isVisible() {
                return IgnitionGateway.get().getModuleManager().getModuleCount() == 0;
            }
        });

        add(new Link("install") {
            @Override
            public void onClick() {
                // Replaces the current config panel with the install page and passes this panel
                // along to it.
                configPage.setConfigPanel(new ModuleInstallPage(configPage, ModulePage.this));
            }
        });

        // The property expression names getNoteLink as a string, so the compiler will not catch a
        // rename of that method.
        add(new NotePanel("note", new PropertyModel<>(this, "getNoteLink")));
    }

    /**
     * Adds an action strip to an installed-module row. Restart and uninstall are always added.
     * View license is added only when the module names a license file, and view docs only when it
     * names a documentation root. Each action takes a fresh child id from the strip's view, and
     * done is called once after all have been added. ModulePageClosure1x4 calls this for every
     * row.
     */
    final void addModuleActions(ListItem<GatewayModule> item, final ModuleInfo module) {
        final InlineActions actions = new InlineActions("actions");
        item.add(actions);

        // Restart captures only the module id, so the confirmed task looks the module up again
        // when it runs. The confirm text is a StringResourceModel over the module itself.
        AbstractLinkAction restart = new AbstractLinkAction(actions.getView().newChildId(), configPage, ModulePage.this) {
            @Override
            public IModel getLabel() {
                return new LenientResourceModel("Config.Modules.Manage.Restart");
            }

            @Override
            protected String getCssClass() {
                return null;
            }

            @Override
            public ConfigPanel getPanel() {
                return new ConfirmationPanel(configPage, ModulePage.this,
                        new RestartAction(module.getId()),
                        new LenientResourceModel("Config.Modules.Restart.ConfirmTitle"),
                        new StringResourceModel("Config.Modules.Restart.ConfirmText", Model.of(module)));
            }
        };
        actions.getView().add(restart);

        // A blank or null license file name leaves this action out entirely.
        if (StringUtils.isNotBlank(module.getLicenseFile())) {
            AbstractLinkAction viewLicense = new AbstractLinkAction(actions.getView().newChildId(), configPage, ModulePage.this) {
                @Override
                public IModel getLabel() {
                    return new LenientResourceModel("Config.Modules.Manage.ViewLicense");
                }

                @Override
                protected void initComponents() {
                    // The label reads getLabel by name through LateChainingModel and follows the
                    // action's escape setting.
                    Label label = new Label("label", new LateChainingModel<>(this, "getLabel"));
                    label.setEscapeModelStrings(isEscapeMarkup());

                    // The link streams the license through ModuleLicenseResource instead of
                    // opening a config panel.
                    ResourceLink link = new ResourceLink("link", new ModuleLicenseResource(module));
                    link.add(label);
                    add(link);
                }

                @Override
                protected String getCssClass() {
                    return null;
                }

                @Override
                public ConfigPanel getPanel() {
                    return null;
                }
            };
            actions.getView().add(viewLicense);
        }

        if (StringUtils.isNotBlank(module.getDocumentationRoot())) {
            AbstractLinkAction viewDocs = new AbstractLinkAction(actions.getView().newChildId(), configPage, ModulePage.this) {
                @Override
                public IModel getLabel() {
                    return new LenientResourceModel("Config.Modules.Manage.ViewDocs");
                }

                @Override
                protected void initComponents() {
                    Label label = new Label("label", new LateChainingModel<>(this, "getLabel"));
                    label.setEscapeModelStrings(isEscapeMarkup());

                    // The path is built from the id and documentation root as given. For example,
                    // id abc with root index.html gives /system/moduledocs/abc/index.html.
                    ExternalLink link = new ExternalLink("link",
                        "/system/moduledocs/" + module.getId() + "/" + module.getDocumentationRoot());
                    link.add(label);
                    add(link);
                }

                @Override
                protected String getCssClass() {
                    return null;
                }

                @Override
                public ConfigPanel getPanel() {
                    return null;
                }
            };
            actions.getView().add(viewDocs);
        }

        // Uninstall confirms with DeleteAction, which also works from the module id alone.
        AbstractLinkAction uninstall = new AbstractLinkAction(actions.getView().newChildId(), configPage, ModulePage.this) {
            @Override
            public IModel getLabel() {
                return new LenientResourceModel("Config.Modules.Manage.Uninstall");
            }

            @Override
            protected String getCssClass() {
                return null;
            }

            @Override
            public ConfigPanel getPanel() {
                return new ConfirmationPanel(configPage, ModulePage.this,
                        new DeleteAction(module.getId()),
                        new LenientResourceModel("Config.Modules.Uninstall.ConfirmTitle"),
                        new StringResourceModel("Config.Modules.Uninstall.ConfirmText", Model.of(module)));
            }
        };
        actions.getView().add(uninstall);

        actions.done();
    }

    /**
     * Adds install and delete actions to a quarantined file's row. Install opens a confirmation
     * panel that carries a confirm link, which starts the EULA and certificate check for the file.
     * Delete confirms with DeleteQuarantineAction. done is called after both actions are added.
     */
    private void addQuarantinedActions(ListItem<QuarantinedModule> item, final QuarantinedModule module) {
        final InlineActions actions = new InlineActions("q-actions");
        item.add(actions);

        Link confirm = new Link("confirm") {
            @Override
            public void onClick() {
                // The file's name and the File itself are both passed to the check.
                try {
                    ModuleInstallPage.eulaCertCheck(configPage, ModulePage.this, module.file.getName(), module.file);
                } catch (Exception e) {
                    // A failure while reading the file is reported on the session with the file's
                    // absolute path rather than thrown.
                    IgnitionSession.get().error(
                            String.format("Could not read modl file %s", module.file.getAbsolutePath()), e);
                }
            }
        };

        // The confirm link's button text comes from the words.confirm resource and is set as its
        // value attribute.
        confirm.add(new AttributeModifier("value", new ResourceModel("words.confirm")));

        AbstractLinkAction install = new AbstractLinkAction(actions.getView().newChildId(), configPage, ModulePage.this) {
            @Override
            public IModel getLabel() {
                return new LenientResourceModel("Config.Modules.Manage.Button.Install");
            }

            @Override
            protected String getCssClass() {
                return null;
            }

            @Override
            public ConfigPanel getPanel() {
                ConfirmationPanel panel = new ConfirmationPanel(configPage, ModulePage.this,
                        new InstallQuarantineAction(module),
                        new LenientResourceModel("Config.Modules.Quarantine.Install.ConfirmTitle"),
                        new LenientResourceModel("Config.Modules.Quarantine.Install.ConfirmText"));
                // addOrReplace puts this link in place of any child the panel already has with the
                // id confirm.
                panel.addOrReplace(confirm);
                return panel;
            }
        };
        // Evaluated when the row is built, not when the action is clicked.
        install.setEnabled(canInstall(module));

        actions.getView().add(install);

        AbstractLinkAction delete = new AbstractLinkAction(actions.getView().newChildId(), configPage, ModulePage.this) {
            @Override
            public IModel getLabel() {
                return new LenientResourceModel("Config.Modules.Manage.Button.Delete");
            }

            @Override
            protected String getCssClass() {
                return null;
            }

            @Override
            public ConfigPanel getPanel() {
                return new ConfirmationPanel(configPage, ModulePage.this,
                        new DeleteQuarantineAction(module),
                        new LenientResourceModel("Config.Modules.Quarantine.Delete.DeleteTitle"),
                        new LenientResourceModel("Config.Modules.Quarantine.Delete.DeleteText"));
            }
        };
        actions.getView().add(delete);
        actions.done();
    }

    /**
     * Only a quarantine reason equal to 4 blocks install. Objects.equals lets a null reason give
     * true, so a reason of 2 or null allows install while 4 does not.
     */
    private boolean canInstall(QuarantinedModule module) {
        ModuleManagerImpl manager = IgnitionGateway.get().getModuleManager();
        Integer quarantineReason = manager.getQuarantineReason(module.moduleInfo);
        return !Objects.equals(quarantineReason, Integer.valueOf(4));
    }

    /**
     * Streams a module's license file as UTF-8 text/html. Each request looks the module up by id
     * and extracts the file named in the ModuleInfo. If any exception occurs, it is HTML-escaped
     * and posted as a session error, and null is returned instead of a stream.
     */
    private static class ModuleLicenseResource extends ResourceStreamResource {
        ModuleInfo info;

        public ModuleLicenseResource(ModuleInfo info) {
            this.info = info;
        }

        public IResourceStream getResourceStream() {
            GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();

            GatewayModule module = context.getModuleManager().getModule(info.getId());
            String filename = info.getLicenseFile();

            try {
                byte[] bytes = module.extractResource(filename);
                String license = new String(bytes, StandardCharsets.UTF_8);

                return new StringResourceStream(license, "text/html");
            } catch (Exception ex) {
                IgnitionSession.get().error(StringEscapeUtils.escapeHtml4(ex.toString()));
            }

            return null;
        }
    }

    /**
     * Returns the localized note text, with the status page URL for the sys.modules tab passed as
     * its argument. NotePanel reads it through the property model.
     */
    public String getNoteLink() {
        return BundleUtil.get().getString(getLocale(), "Config.Modules.Manage.Note",
                urlFor(Status.class, Status.tabParam("sys.modules")));
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

    /**
     * Uninstalls by id and posts a localized success message naming the module. The name is read
     * before the uninstall so it is at hand for that message. Exceptions propagate to the caller.
     */
    private static class DeleteAction implements IConfirmedTask {
        String moduleId;

        public DeleteAction(String moduleId) {
            this.moduleId = moduleId;
        }

        @Override
        public Class<? extends Page> execute(Component owner) throws Exception {
            String moduleName = IgnitionGateway.get().getModuleManager().getModule(moduleId).getInfo().getName();

            IgnitionGateway.get().getModuleManager().uninstallModule(moduleId);

            IgnitionSession.get().info(BundleUtil.get().getString(owner.getLocale(),
                    "Config.Modules.Uninstall.Success", moduleName));

            return null;
        }
    }

    /**
     * Restarts by id and posts a localized success message naming the module. An exception from
     * the lookup or the restart propagates to the caller.
     */
    private static class RestartAction implements IConfirmedTask {
        String moduleId;

        public RestartAction(String moduleId) {
            this.moduleId = moduleId;
        }

        @Override
        public Class<? extends Page> execute(Component owner) throws Exception {
            String moduleName = IgnitionGateway.get().getModuleManager().getModule(moduleId).getInfo().getName();
            IgnitionGateway.get().getModuleManager().restartModule(moduleId);
            IgnitionSession.get().info(BundleUtil.get().getString(owner.getLocale(),
                    "Config.Modules.Restart.Success", moduleName));

            return null;
        }
    }

    private static class InstallQuarantineAction implements IConfirmedTask {
        private QuarantinedModule qModule;

        public InstallQuarantineAction(QuarantinedModule qModule) {
            this.qModule = qModule;
        }

        @Override
        public Class<? extends Page> execute(Component owner) throws Exception {
            return null;
        }
    }

    /**
     * Deletes the .modl file first and only then removes it from quarantine. If the delete fails,
     * an IOException with the path is thrown and the quarantine entry stays.
     */
    private static class DeleteQuarantineAction implements IConfirmedTask {
        private final QuarantinedModule qModule;

        public DeleteQuarantineAction(QuarantinedModule qModule) {
            this.qModule = qModule;
        }

        @Override
        public Class<? extends Page> execute(Component owner) throws Exception {
            boolean success = qModule.file.delete();
            if (success) {
                IgnitionGateway.get().getModuleManager().removeFromQuarantine(qModule.moduleInfo);
            } else {
                throw new IOException(String.format("File %s could not be deleted",
                        qModule.file.getAbsolutePath()));
            }
            return null;
        }
    }

    /**
     * One category's module list, loaded from the category and loaded again after each detach.
     */
    static class ModuleModel extends LoadableDetachableModel<List<GatewayModule>> {
        private final ModuleCertCategory category;

        public ModuleModel(ModuleCertCategory category) {
            this.category = category;
        }

        @Override
        protected List<GatewayModule> load() {
            return category.loadModules();
        }
    }

    /**
     * Lists the .modl files in the user library's modules folder whose info the manager reports a
     * quarantine reason for.
     */
    private static class QuarantineModel extends LoadableDetachableModel<List<QuarantinedModule>> {
        @Override
        protected List<QuarantinedModule> load() {
            List<QuarantinedModule> modules = new ArrayList<>();
            File moduleDir = new File(IgnitionGateway.get().getSystemManager().getUserLibDir().getPath() + File.separator + "modules");
            // The suffix test is case-sensitive, so a file ending in .MODL is skipped.
            File[] foundModules = moduleDir.listFiles((dir, fileName) -> fileName.endsWith(".modl"));
            // listFiles returns null when the folder is missing or unreadable, and that case
            // yields an empty list.
            if (foundModules != null) {
                for (File theFile : foundModules) {
                    ZipFile module = null;
                    try {
                        module = new ZipFile(theFile);
                        ModuleInfo info = ModuleManagerImpl.extractModuleInfo(module);
                        Integer reason = IgnitionGateway.get().getModuleManager().getQuarantineReason(info);
                        // A null reason means the file is not quarantined, so it is left out.
                        if (reason != null) {
                            modules.add(new QuarantinedModule(theFile, info));
                        }
                    } catch (Exception e) {
                        LogManager.getLogger(ModulePage.class)
                                .error(String.format("Could not load module info for %s", theFile.getName()), e);
                    } finally {
                        // closeQuietly ignores null, which covers the case where the ZipFile
                        // constructor itself failed.
                        IOUtils.closeQuietly(module);
                    }
                }
            }
            return modules;
        }
    }

    /**
     * Pairs a quarantined file with its parsed info. It is Serializable because it is held as a
     * list item model within the page.
     */
    private static class QuarantinedModule implements Serializable {
        public final File file;
        public final ModuleInfo moduleInfo;

        public QuarantinedModule(File theFile, ModuleInfo moduleInfo) {
            this.file = theFile;
            this.moduleInfo = moduleInfo;
        }
    }
}
