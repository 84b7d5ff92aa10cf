/*
 * Accepts an uploaded project backup file, checks its version, parses it into a Project and adds
 * it through the project manager. When a project with the same name already exists, control passes
 * to ProjectNamingConflictPage with the parsed project instead of adding it. Otherwise the project
 * is added without overwrite and the host page returns to returnPage. The form is multipart so the
 * file field can carry the uploaded bytes.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.ByteArrayInputStream;

import org.apache.log4j.Logger;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;

public class ProjectUploadPage extends ConfigPanel {
    /**
     * Assigned when the form is built and read in onSubmit to fetch the uploaded file.
     */
    FileUploadField field;

    public ProjectUploadPage(final IConfigPage configPage, final ProjectsPage returnPage) {
        super("Config.Project.Upload.PanelTitle");

        Form form = new Form("form") {
            @Override
            protected void onSubmit() {
                FileUpload file = field.getFileUpload();
                // Rejects a missing or empty upload and any file whose lower-cased name does not
                // end in a dot plus the configured backup extension; if the bundle gives "ext", a
                // file named "A.EXT" passes.
                if (file == null || file.getSize() < 1 || file.getClientFileName() == null
                        || !file.getClientFileName().toLowerCase().endsWith("."
                        + BundleUtil.get().getString("Extensions.ProjectBackup"))) {
                    error(getString("Config.Project.Upload.NoFile"));
                    return;
                }

                try {
                    // The bytes are wrapped in a fresh stream twice, so the version check and the
                    // parse each read from the start.
                    if (Project.checkVersion(new ByteArrayInputStream(file.getBytes()))) {
                        Project project = Project.fromXML(new ByteArrayInputStream(file.getBytes()));

                        SRContext context = SRContext.get();

                        try {
                            // See if this is a conflict
                            Long id = context.getProjectManager().getProjectId(project.getName());

                            // A non-null id means the name is taken, and the conflict panel then
                            // decides how the project is added.
                            if (id != null) {
                                configPage.setConfigPanel(new ProjectNamingConflictPage(configPage,
                                        returnPage, project));
                            } else {
                                // No overwrite is requested because no project id was found for
                                // this name.
                                context.getProjectManager().addProject(project, false);
                                SRSession.get().info(BundleUtil.get().getString(getLocale(),
                                        "Config.Project.Upload.ProjectAdded", project.getName()));
                                configPage.setConfigPanel(returnPage);
                            }
                        } catch (Exception ex) {
                            SRSession.get().error(ex);
                        }
                    } else {
                        // An unsupported version is reported as a warning, and nothing is added.
                        SRSession.get().warn(BundleUtil.get().getString(getLocale(),
                                "Config.Project.VersionError"));
                    }
                } catch (Exception e) {
                    // Reached for read, version-check or parse failures; failures while adding are
                    // handled by the inner catch.
                    Logger.getLogger(this.getClass()).error("Error parsing project file from project upload.", e);
                    SRSession.get().error(BundleUtil.get().getString(getLocale(),
                            "Config.Project.Upload.ParseError"), e);
                }
            }
        };
        form.add(field = new FileUploadField("upload"));
        form.add(new Button("submit", new LenientResourceModel("Config.Project.Upload.SubmitText")));
        // Multipart encoding is needed for the browser to send the file contents.
        form.setMultiPart(true);
        add(form);
    }

    protected String getTipLabelKey() {
        return "Config.Project.Upload.TipLabel";
    }

    /**
     * The tip label text is rendered without HTML escaping.
     */
    protected boolean isEscapeHTMLInTipLabel() {
        return false;
    }

    @Override
    public String[] getMenuPath() {
        return ProjectsPage.PATH;
    }
}
