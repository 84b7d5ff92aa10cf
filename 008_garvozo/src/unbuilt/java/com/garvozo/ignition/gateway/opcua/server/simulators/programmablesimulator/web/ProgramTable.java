/*
 * Lets a user view, edit, import, export and save the instruction list of a programmable simulator
 * in a Wicket page. The constructor parses the CSV stored on the settings record into one flat
 * list of rows, and a pageable list view shows it with one editable row per instruction. The add,
 * delete and clear links change that shared list in place and repaint the page parts through
 * updateUI, while the import form replaces the list with a parsed built-in or uploaded program. On
 * submit the rows are validated, turned back into CSV, written to the record and passed to the
 * callback to save, and then the return panel is shown.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.web;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.ProgrammableSimulatorSettings;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.SimulatorProgram;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.csv.LegacySimulatorProgram;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.csv.SimulationCsvUtils;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.SimulatedValueSourceFactory;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.ValueSourceUtil;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.xopc.driver.api.configuration.links.ConfigurationUILink;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.OnChangeAjaxBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.navigation.paging.AjaxPagingNavigator;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.PageableListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.handler.resource.ResourceStreamRequestHandler;
import org.apache.wicket.util.resource.AbstractResourceStreamWriter;
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;

public class ProgramTable extends ConfigPanel {

    /**
     * Rows shown on each page of the list view and its navigator.
     */
    private static final int ITEMS_PER_PAGE = 25;
    private IConfigPage configPage;
    private WebMarkupContainer emptyProgramContainer;
    private WebMarkupContainer uploadFormContainer;
    private WebMarkupContainer programFormContainer;
    private Form programForm;
    private PageableListView<FlatProgramObject> listview;
    AjaxPagingNavigator navigator;
    /**
     * The one list that the list view, export, add and clear all reach through getProgramModel, so
     * changing it or replacing it changes what each of them sees.
     */
    private List<FlatProgramObject> flatProgram;
    /**
     * Parse messages from the first load; imports append to this same list, and handleSubmit
     * reports it when validation fails.
     */
    private List<String> errors;
    private ProgrammableSimulatorSettings settings;
    private ConfigurationUILink.Callback callback;

    /**
     * Three built-in programs carried as CSV text, plus CUSTOM, whose empty program is never
     * parsed because its CSV comes from an uploaded file.
     */
    private enum ImportOptions {
        SLC("SLC Program", LegacySimulatorProgram.getSlcSimProgram()),
        GENERIC("Generic Program", LegacySimulatorProgram.getGenericSimProgram()),
        DAIRY("Dairy Simulator", LegacySimulatorProgram.getDairyDemo()),
        CUSTOM("Load from CSV", "");

        private String name;
        private String program;

        ImportOptions(String name, String program) {
            this.name = name;
            this.program = program;
        }

        public String getName() {
            return name;
        }

        public boolean isCustom(){
            return this.equals(CUSTOM);
        }

        public String getProgram(){
            return program;
        }
    }

    public ProgramTable(final String id,
                        final String deviceName,
                        IConfigPage configPage,
                        ConfigPanel returnPanel,
                        final PersistentRecord record,
                        final ConfigurationUILink.Callback callback) {
        super(id, configPage, returnPanel);
        this.configPage = configPage;
        this.returnPanel = returnPanel;
        this.callback = callback;

        // The cast requires the record to be a ProgrammableSimulatorSettings; any other record
        // type throws ClassCastException here.
        settings = (ProgrammableSimulatorSettings) record;
        String instructionFile = settings.getProgramInstructions();

        add(new Label("device-name", deviceName));

        // Visibility is worked out again on each render, so the placeholder appears whenever the
        // list is null or empty, and its markup id lets Ajax repaint it.
        emptyProgramContainer = new WebMarkupContainer("empty-program-container") {
            @Override
            public boolean isVisible() {
                return listview.getModelObject() == null || listview.getModelObject().isEmpty();
            }
        };
        emptyProgramContainer.setOutputMarkupId(true);
        add(emptyProgramContainer);
        emptyProgramContainer.add(new Label("empty-program-label", "No Program Loaded"));

        // fromCsv returns the parsed program and a list of error strings; the flattened program is
        // kept even when errors exist, so the lines that did parse still show.
        Pair<SimulatorProgram, List<String>> programPair = SimulationCsvUtils.fromCsv(instructionFile);
        flatProgram = programPair.getLeft().getFlattenedProgram();
        errors = programPair.getRight();
        // if there are any errors on load report them here.
        if (!errors.isEmpty()) {
            // Messages are joined with %n, which gives the platform line separator.
            error(StringUtils.join(errors, String.format("%n")));
        }

        programFormContainer = new WebMarkupContainer("program-form-container");
        programFormContainer.setOutputMarkupId(true);
        add(programFormContainer);
        // A form submit passes the same record given to the constructor to handleSubmit.
        programForm = new CsrfPreventingForm("program-form") {
            @Override
            protected void onSubmitInternal() {
                handleSubmit(record);
            }
        };


        // Each row's fields are bound straight to its FlatProgramObject, so edits write into the
        // entries of flatProgram itself.
        listview = new PageableListView<FlatProgramObject>("program-list", getProgramModel(), ITEMS_PER_PAGE) {
            @Override
            protected void populateItem(ListItem<FlatProgramObject> item) {
                FlatProgramObject obj = item.getModelObject();
                item.add(newTimeSliceField(obj));
                item.add(newTagPathField(obj));
                item.add(newSourceWithDataType(obj));
                item.add(new AjaxLink("delete-row-link") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // The model list is the flatProgram reference, so removing from it deletes
                        // the row from the state that is later saved.
                        listview.getModelObject().remove(obj);
                        updateUI(target);
                    }
                });
            }
        };
        navigator = new AjaxPagingNavigator("paging-navigator", listview);
        add(navigator);
        programForm.add(listview);

        // The submit link sits outside the form but is tied to programForm, so clicking it submits
        // that form.
        add(new SubmitLink("submit", programForm));
        programFormContainer.add(programForm);

        add(new AjaxLink("add-row-link") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                flatProgram.add(new FlatProgramObject());
                // The new row is appended at the end of the list, so the view moves to the last
                // page to show it.
                listview.setCurrentPage(listview.getPageCount()); // change to last page
                updateUI(target);
            }

        });

        uploadFormContainer = new WebMarkupContainer("upload-form-container");
        uploadFormContainer.setOutputMarkupId(true);
        add(uploadFormContainer);

        // The Holder bean only gives the dropdown a model; the code reads the choice through
        // programSelector.getValue(), which is the id string from getIdValue.
        DropDownChoice programSelector = new DropDownChoice("program-selector", new PropertyModel(new Holder(), "option"), Arrays.asList(ImportOptions.values()), new IChoiceRenderer<ImportOptions>() {
            @Override
            public Object getDisplayValue(ImportOptions object) {
                return object.getName();
            }

            @Override
            public String getIdValue(ImportOptions object, int index) {
                // The id is the enum constant name, so ImportOptions.valueOf can turn the raw
                // value back into the option.
                return object.toString();
            }
        });

        // if the selected program is not a legacy program allow it to be exported/edited
        programSelector.add(new OnChangeAjaxBehavior() {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // Legacy mode becomes true only for a built-in option; an empty selection or
                // CUSTOM leaves it false, and repainting the upload container shows or hides the
                // file field.
                settings.setLegacyMode(!((String) programSelector.getValue()).isEmpty()
                        && !ImportOptions.CUSTOM.equals(ImportOptions.valueOf((String) programSelector.getValue())));
                updateUI(target);
            }
        });



        // Shown only while CUSTOM is selected, and checked again on each render of the upload
        // container.
        FileUploadField uploadField = new FileUploadField("upload-field") {
            @Override
            public boolean isVisible() {
                String value = (String) programSelector.getValue();
                return !value.isEmpty() && ImportOptions.CUSTOM.equals(ImportOptions.valueOf(value));
            }
        };

        Form<?> uploadForm = new CsrfPreventingForm("upload-form") {
            @Override
            protected void onSubmitInternal() {
                try {
                    // Drops the rows already built so they are rebuilt from the new list on the
                    // next render.
                    listview.removeAll();
                    String successMessage = "Program loaded successfully.";

                    String selected = (String) programSelector.getValue();

                    // A blank selection leaves the program unchanged and only shows a warning.
                    if (!selected.isBlank()) {
                        ImportOptions importOption = ImportOptions.valueOf(selected);
                        Pair<SimulatorProgram, List<String>> parsed = null;
                        if (importOption.isCustom()) {
                            if (uploadField.getFileUpload() != null) {
                                // The uploaded file is parsed from its stream, and the success
                                // message names the file the client gave.
                                parsed = SimulationCsvUtils.fromCsv(new BufferedInputStream(uploadField.getFileUpload().getInputStream()));
                                successMessage = String.format("Imported '%s' successfully", uploadField.getFileUpload().getClientFileName());
                            } else {
                                // With no file, parsed stays null, so the list is kept, yet legacy
                                // mode below is still set to false.
                                error("No file selected");
                            }
                        } else {
                            parsed = SimulationCsvUtils.fromCsv(importOption.getProgram());
                        }
                        // non-custom program. don't allow editing/exporting
                        settings.setLegacyMode(!importOption.isCustom());
                        if (parsed != null) {
                            // The field is swapped for a new list; the model's load returns this
                            // new reference once the model has detached.
                            flatProgram = parsed.getLeft().getFlattenedProgram();
                            sortProgram();
                            // These messages go into the list filled at construction, so the
                            // warning includes earlier messages as well as this import's.
                            errors.addAll(parsed.getRight());
                            if (!errors.isEmpty()) {
                                StringBuilder message = new StringBuilder();
                                errors.forEach(s -> message.append(String.format("%s%n", s)));
                                warn(String.format("Error parsing the following instructions:%n%s", message));
                            } else {
                                info(successMessage);
                            }
                        }
                    } else {
                        warn("Please select an option from the dropdown");
                    }

                } catch (Exception e) {
                    error("Error loading program.");
                    logError("Error loading program", e);
                }
            }
        };
        uploadForm.add(programSelector);
        uploadForm.add(uploadField);
        uploadForm.add(new SubmitLink("import-link"));
        uploadFormContainer.add(uploadForm);

        Link exportLink = new Link("export-link") {
            @Override
            public void onClick() {
                AbstractResourceStreamWriter writer = new AbstractResourceStreamWriter() {
                    @Override
                    public void write(OutputStream output) throws IOException {
                        // Exports the current rows as UTF-8 CSV; because the handler is scheduled
                        // after the current request, the response becomes a download named
                        // instructions.csv.
                        output.write(SimulationCsvUtils.toCsv(getProgramModel().getObject()).getBytes(StandardCharsets.UTF_8));
                    }
                };
                getRequestCycle().scheduleRequestHandlerAfterCurrent(new ResourceStreamRequestHandler(writer, "instructions.csv"));
            }
        };
        add(exportLink);

        add(new AjaxLink("clear-link") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                // Clears the list in place, so the model keeps pointing at the same, now empty,
                // list.
                flatProgram.clear();
                updateUI(target);
            }
        });

    }

    /**
     * Orders rows by path and then by time slice; for example ("b",1), ("a",5), ("a",2) becomes
     * ("a",2), ("a",5), ("b",1). When either path is null the comparator returns 1.
     */
    private void sortProgram() {
        if (flatProgram != null) {
            flatProgram.sort((o1, o2) -> {
                if (o1.getPath() == null || o2.getPath() == null) {
                    return 1;
                }
                String p1 = o1.getPath() != null ? o1.getPath() : "";
                String p2 = o2.getPath() != null ? o2.getPath() : "";
                int sComp = p1.compareTo(p2);

                if (sComp != 0) {
                    return sComp;
                } else {
                    Long t1 = o1.getTimeSlice();
                    Long t2 = o2.getTimeSlice();
                    // Rows with equal paths are ordered by ascending time slice.
                    return t1.compareTo(t2);
                }
            });
        }
    }

    @Override
    protected void onConfigure() {
        super.onConfigure();
        sortProgram();
    }

    /**
     * Repaints every part that Ajax actions can change, along with the inherited feedback panel,
     * so messages and visibility stay current.
     */
    private void updateUI(AjaxRequestTarget target) {
        target.add(navigator);
        target.add(uploadFormContainer);
        target.add(programFormContainer);
        target.add(emptyProgramContainer);
        target.add(feedback);
    }

    private void handleSubmit(PersistentRecord record) {
        // Validation records its errors on programForm, and hasError then reads them to decide
        // whether to save.
        checkForValidProgram();
        if (!programForm.hasError()) {
            try {
                // Serializes the list view's model, which is flatProgram, including any default
                // sources filled in during validation.
                String csv = SimulationCsvUtils.toCsv(((PageableListView<FlatProgramObject>) listview).getModelObject());

                ((ProgrammableSimulatorSettings) record).setProgramInstructions(csv);
                // The callback stores the record; the success message is put on the return panel,
                // and that panel then replaces this one.
                callback.save(record);

                returnPanel.info("Successfully reloaded program");

                configPage.setConfigPanel(returnPanel);
            } catch (Exception e) {
                // If saving fails, this panel stays in place with its edits so the user can try
                // again.
                error("Error saving program, check logs for details.");
                logError("Unable to save record", e);
            }
        } else if (!errors.isEmpty()) {
            error("Error parsing program");
            error(StringUtils.join(errors, String.format("%n")));
        }
    }

    /**
     * Checks each row with a 1-based index: a path is required, it must not start with
     * "[Controls]", and it must keep the data type it first had. A blank source is replaced by the
     * type's default, and then the source is parsed.
     */
    private void checkForValidProgram() {
        List<FlatProgramObject> flattenedInstructions = listview.getModelObject();
        Map<String, BuiltinDataType> typeMap = new HashMap<>();
        int index = 1;
        SimulatedValueSourceFactory factory = new SimulatedValueSourceFactory();
        for (FlatProgramObject i : flattenedInstructions) {
            if (StringUtils.isBlank(i.getPath())) {
                programForm.error(String.format("Instruction %d: Browse Path missing", index));
            } else if (i.getPath().startsWith("[Controls]")) {
                programForm.error(String.format("Instruction %d: '[Controls]' is a reserved Browse Path name", index));
            } else if (typeMap.get(i.getPath()) != null) {
                // Data types are compared by NodeId; for example, path "Tank" seen first as Double
                // and later as Int32 produces an error naming both backing classes.
                if (!typeMap.get(i.getPath()).getNodeId().equals(i.getDataType().getNodeId())) {
                    programForm.error(String.format("Invalid Program: Attempted to change datatype on Browse Path %s from %s to %s", i.getPath(), typeMap.get(i.getPath()).getBackingClass().getSimpleName(), i.getDataType().getBackingClass().getSimpleName()));
                } else {
                    // The type equals the one already stored here, so writing it again leaves the
                    // map the same.
                    typeMap.put(i.getPath(), i.getDataType());
                }
            } else {
                typeMap.put(i.getPath(), i.getDataType());
            }

            // check if source is valid
            if (i.getSource() == null || i.getSource().isBlank()) {
                // This changes the row itself, so the default source is saved along with the rest
                // of the program.
                i.setSource(ValueSourceUtil.getDefaultValue(i.getDataType()));
            }
            // The factory returns the parse errors for the source against the row's data type;
            // each error is reported under this row's index.
            SimulatedValueSourceFactory.ParsedSimulation parsed = factory.create(i.getSource(), i.getDataType());
            if (!parsed.getErrors().isEmpty()) {
                String message = StringUtils.join(parsed.getErrors(), String.format("%n"));
                programForm.error(String.format("Instruction %d: %s", index, message));
            }
            index++;
        }
    }

    /**
     * Returns a model whose load reads the flatProgram field at load time, so after an import
     * replaces the field, later requests see the new list.
     */
    private IModel<List<FlatProgramObject>> getProgramModel() {
        return new LoadableDetachableModel<List<FlatProgramObject>>() {
            @Override
            protected List<FlatProgramObject> load() {
                return flatProgram;
            }
        };
    }

    private void logError(String message, Exception e) {
        // Builds the logger on each call, named after this class.
        LoggerEx.newBuilder().build(ProgramTable.class).error(message, e);
    }

    /**
     * A required field converted to Long; its Ajax update writes the value into the row at once,
     * so it is kept when the user changes pages without submitting.
     */
    private RequiredTextField<Long> newTimeSliceField(FlatProgramObject object) {
        RequiredTextField<Long> textField = new RequiredTextField<>("time-slice", new PropertyModel(object, "timeSlice"));
        textField.add(new OnChangeAjaxBehavior() {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                object.setTimeSlice(textField.getModelObject());
            }
        });
        return textField;
    }

    private TextField<String> newTagPathField(FlatProgramObject object) {
        TextField<String> textField = new TextField<>("path", new PropertyModel(object, "path"));
        textField.add(new OnChangeAjaxBehavior() {
            @Override
            protected void onError(AjaxRequestTarget target, RuntimeException e) {
                super.onError(target, e);
                updateUI(target);
            }

            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                object.setPath(textField.getModelObject());
            }
        });
        return textField;
    }

    /**
     * Groups the source text and its data type in one container, since the source is parsed
     * against the chosen type.
     */
    private WebMarkupContainer newSourceWithDataType(FlatProgramObject object) {
        WebMarkupContainer container = new WebMarkupContainer("source-container");

        TextField<String> textField = new TextField<>("source", new PropertyModel(object, "source"));

        textField.add(new OnChangeAjaxBehavior() {
            @Override
            protected void onUpdate(AjaxRequestTarget ajaxRequestTarget) {
                object.setSource(textField.getDefaultModelObjectAsString());
            }
        });

        // The choices are the values of SIM_DATA_TYPES, so only those types can be picked.
        DropDownChoice<BuiltinDataType> dataTypeField = new DropDownChoice("data-type", new PropertyModel(object, "dataType"), SimulationCsvUtils.SIM_DATA_TYPES.values().stream().collect(Collectors.toList()));
        dataTypeField.add(new OnChangeAjaxBehavior() {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                object.setDataType(dataTypeField.getModelObject());
            }
        });

        // Uses the enum name both as the label shown and as the submitted id.
        dataTypeField.setChoiceRenderer(new IChoiceRenderer<>() {
            @Override
            public Object getDisplayValue(BuiltinDataType object) {
                return object.name();
            }

            @Override
            public String getIdValue(BuiltinDataType object, int index) {
                return object.name();
            }
        });
        container.add(textField);
        container.add(dataTypeField);

        return container;
    }

    /**
     * Serializable bean that gives the import selector's PropertyModel an "option" property to
     * bind to.
     */
    private class Holder implements Serializable {
        private ImportOptions option;

        public ImportOptions getOption() {
            return option;
        }

        public void setOption(ImportOptions option) {
            this.option = option;
        }
    }


}
