/*
 * Edits the tag definitions of an Omron NJ device in a paged table. The table starts from the
 * driver instance's current tags. The user changes it by editing cells, adding rows, deleting
 * selected rows, or importing a tab-separated file that either replaces or merges into the current
 * rows. Every control works on the one list held as the tagView model, and each Ajax handler
 * changes that list and then repaints the components it affects. Saving turns each row into an
 * NjTagRecord, installs a new NjTagMap on the live driver, writes the same records as headerless
 * TSV into the settings record and passes it to the callback. Export runs the same row conversion
 * through TsvUtil.write into a file that is then streamed to the browser.
 */
package com.garvozo.ignition.drivers.omron.nj.web;

import com.digitalpetri.enip.cip.CipDataType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.drivers.omron.OmronModuleHook;
import com.garvozo.ignition.drivers.omron.nj.NjDriver;
import com.garvozo.ignition.drivers.omron.nj.NjDriverSettings;
import com.garvozo.ignition.drivers.omron.nj.util.DataTypeUtil;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;
import com.garvozo.ignition.drivers.omron.nj.util.NjTagMap;
import com.garvozo.ignition.drivers.omron.nj.util.NjTagRecord;
import com.garvozo.ignition.drivers.omron.nj.util.TsvUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.RecordModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.xopc.driver.api.configuration.links.ConfigurationUILink;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormChoiceComponentUpdatingBehavior;
import org.apache.wicket.ajax.form.OnChangeAjaxBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.ajax.markup.html.navigation.paging.AjaxPagingNavigator;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.RadioChoice;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.link.DownloadLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.PageableListView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.handler.resource.ResourceStreamRequestHandler;
import org.apache.wicket.util.resource.FileResourceStream;
import org.apache.wicket.util.resource.IResourceStream;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

import fenmevik.dataset.SQuery;

@SuppressWarnings("serial")
public class ImportTagsPage extends ConfigPanel {

    /**
     * Rows per page for the list view and navigator, so a 60-row list spans three pages of 25, 25
     * and 10.
     */
    private static final int TAGS_PER_PAGE = 25;

    /**
     * Localised labels of the two import options. The label text is also the radio model value, so
     * the submit and warning logic compare the selection against these strings.
     */
    private final String overwrite, append;
    private final IConfigPage configPage;
    private final ConfigurationUILink.Callback callback;
    private final ConfigPanel returnPanel;

    /**
     * Keeps only the enabled flag and device name between requests and loads the driver instance
     * again when its object is needed.
     */
    private DriverModel driverModel;
    /**
     * Created once so the import form's submit handler and the file change behaviour both work on
     * the same field.
     */
    private final FileUploadField file = new FileUploadField("file-upload");
    private PageableListView<Tag> tagView;
    private AjaxButton importButton;
    private RadioChoice importChoice;
    private AjaxPagingNavigator navigator;
    private AjaxLink<Object> deleteButton;
    private AjaxCheckBox checkAll;
    private DownloadLink exportLink;
    /**
     * Wraps the list view so Ajax handlers can repaint the whole table as one component.
     */
    private WebMarkupContainer tagContainer = new WebMarkupContainer("list");
    /**
     * Starts hidden. It emits a placeholder tag so an Ajax response can later make it visible.
     */
    private Component warningMessage = new WebMarkupContainer("warning")
        .setVisible(false).setOutputMarkupId(true).setOutputMarkupPlaceholderTag(true);

    /**
     * The first entry, "RW", is the access given to a new blank row.
     */
    private static final List<String> rwChoices = Lists.newArrayList("RW", "R", "W");
    /**
     * The first entry is the data type given to new rows and to driver tags whose type has no name
     * in DataTypeUtil.
     */
    private static final List<String> dtChoices = Lists.newArrayList(DataTypeUtil.dataTypes);

    public ImportTagsPage(IConfigPage configPage, ConfigPanel returnPanel, PersistentRecord settingsRecord,
                          ConfigurationUILink.Callback callback) {
        super("omron.ImportTagsPage.Title", configPage, returnPanel);
        this.configPage = configPage;
        this.callback = callback;
        this.returnPanel = returnPanel;

        // Set Overwrite/Append labels
        overwrite = new LenientResourceModel("omron.ImportTagsPage.Overwrite").getObject();
        append = new LenientResourceModel("omron.ImportTagsPage.Append").getObject();

        // The driver model must exist before the initial rows are built, because they are read
        // from its driver.
        driverModel = createDriverModel(settingsRecord);
        // The save handler reads this settings record back through getDefaultModelObject.
        setDefaultModel(new RecordModel<>(settingsRecord));

        createImportForm();

        // Get initial tags.
        List<Tag> tags = driverModel.getObject().getTags().stream()
                .map(nj -> {

                    // Read/Write
                    String readWrite = "";
                    // Builds the access text from the two current-access bits: both give "RW",
                    // read only "R", write only "W", and neither gives an empty string, which is
                    // not one of rwChoices.
                    readWrite += nj.getAccessLevel().contains(AccessLevel.CurrentRead) ? "R" : "";
                    readWrite += nj.getAccessLevel().contains(AccessLevel.CurrentWrite) ? "W" : "";

                    String dataType = DataTypeUtil.getDataTypeString(nj.getTagType())
                            .orElse(dtChoices.get(0));

                    // Dimensions (numChars, numElem)
                    int numChars = nj.getDimensions().getNumCharacters();
                    // A character count below 1 is shown blank, and an element string such as
                    // "[10, 4]" becomes "10, 4".
                    return new Tag(nj.getAddress(),
                            dataType,
                            numChars < 1 ? "" : Integer.toString(numChars),
                            removeArrayBrackets(nj.getDimensions().elemAsString()),
                            readWrite);
                }).collect(Collectors.toList());


        // sortTags sorts the given list in place and returns that same list.
        tags = sortTags(tags);

        // A driver with no tags still shows one editable default row.
        if(tags.isEmpty())
            tags.add(new Tag());

        add(warningMessage); // Add warning message if user attempts to upload data
        createTable(tags);
        createTableOperations();
    }

    // Sort tags on data type then tag address
    private List<Tag> sortTags(List<Tag> tags) {
        // Types are ordered by descending OpcUaDataType ordinal, and unknown names count as
        // Boolean. Equal ordinals fall back to the type name, then to the address, both ordered as
        // strings.
        Collections.sort(tags, (t1,t2) -> {
            OpcUaDataType d1 = DataTypeUtil.getDataType(t1.getDataType()).orElse(OpcUaDataType.Boolean);
            OpcUaDataType d2 = DataTypeUtil.getDataType(t2.getDataType()).orElse(OpcUaDataType.Boolean);
            if(d1.ordinal() == d2.ordinal()) {
                int dataTypeComparison = t1.getDataType().compareTo(t2.getDataType());
                if (dataTypeComparison == 0) {
                    return t1.getAddress().compareTo(t2.getAddress());
                } else {
                    return dataTypeComparison;
                }
            } else {
                // Subtracting ordinals gives the descending order. For example, d1 ordinal 3 and
                // d2 ordinal 7 give 4, so t2 sorts first.
                return d2.ordinal() - d1.ordinal();
            }
        });

        return tags;
    }

    // Remove array brackets: [65535, 65535, 4] -> 65535, 65535, 4
    private String removeArrayBrackets(String elementString) {
        // Strips every "[" and "]", not only the outer pair. A null input stays null under
        // StringUtils.remove.
        return StringUtils.remove(StringUtils.remove(elementString,"["),"]");
    }

    private void createTableOperations() {

        IModel<File> fileModel = new AbstractReadOnlyModel<File>() {
            @Override
            public File getObject() {
                // A fixed relative name resolved against the working directory, so every export
                // writes to the same path.
                return new File("omron_nj_tags.tsv");
            }
        };

        // Set up export link
        add(exportLink = new DownloadLink("export-link", fileModel, "omron_nj_tags.tsv") {
            {
                setDeleteAfterDownload(true);
                // A markup id is needed because the delete handler repaints this link to update
                // its enabled state.
                setOutputMarkupId(true);
            }

            // User must click the link before the download process is started.
            @Override
            public void onClick() {

                // This onClick replaces the superclass download: it writes the file itself and
                // then schedules the stream.
                File file = getModelObject();

                try {
                    FileWriter writer = new FileWriter(file);

                    // Convert tags to TSV
                    TsvUtil.write(writer, tagView.getModelObject().stream()
                            .map(t -> {
                                // The element text is parsed back into dimensions. The character
                                // count is kept only for STRING rows, and a blank count becomes 0.
                                NjDimension dim = NjDimension.parse(t.numElements);
                                if(CipDataType.STRING.name().equals(t.getDataType()))
                                    dim.setNumCharacters(StringUtils.isBlank(t.getNumChars()) ? 0 : Integer.parseInt(t.getNumChars()));
                                else
                                    dim.setNumCharacters(0);
                                return new NjTagRecord(t.address, t.dataType, dim, t.readWrite);

                            })
                            .collect(Collectors.toList()));

                    // Flushing and closing before the stream is built ensures every row is on disk
                    // when the response reads the file.
                    writer.flush();
                    writer.close();

                    // Schedule download
                    IResourceStream resourceStream =
                            new FileResourceStream(new org.apache.wicket.util.file.File(file));

                    // Runs after the current request and sends the file under its own name.
                    getRequestCycle().scheduleRequestHandlerAfterCurrent(
                            new ResourceStreamRequestHandler(resourceStream, file.getName()));

                } catch (IOException e) {
                    // On a write failure only a stack trace is printed, and no download is
                    // scheduled.
                    e.printStackTrace();
                }
            }

            // Export button is disabled if tag view is empty
            public boolean isEnabled() {
                // Checked at render time. The delete handler repaints this link, so it greys out
                // once the last row is removed.
                return !tagView.getModelObject().isEmpty();
            }
        });

        // Delete button
        add(deleteButton = new AjaxLink<Object>("delete-link") {

            @Override
            public void onClick(AjaxRequestTarget target) {

                // Keeps the unselected rows in their order, and the list view's model is then
                // replaced with this new list.
                List<Tag> remaining = tagView.getModelObject().stream()
                        .filter(t -> !t.selected)
                        .collect(Collectors.toList());

                tagView.setModelObject(remaining);
                // Nothing is selected after the delete, so the select-all box is cleared to match.
                checkAll.setModelObject(false);
                target.add(tagContainer);
                target.add(exportLink);
                target.add(deleteButton);
                target.add(navigator);
                target.add(checkAll);

            }

            // Delete button is active if at least one tag selected
            @Override
            protected boolean isLinkEnabled() {
                // True when any row is selected. Each row checkbox repaints this link so its state
                // follows the selection.
                List<Tag> selected = tagView.getModelObject().stream()
                        .filter(Tag::getSelected).collect(Collectors.toList());
                return !selected.isEmpty();
            }
        });

        // Cancel button
        add(new Link("cancel") {
            @Override
            public void onClick() {
                // Leaves without saving, so any edits held only in the list are dropped.
                configPage.setConfigPanel(returnPanel);

            }
        });

        // Add Tag button
        add(new Link("add-link") {

            @Override
            public void onClick() {
                // Appends a default row to the end of the list without sorting. Because this is a
                // plain Link, the full page re-render shows the row on the last page.
                tagView.getModelObject().add(new Tag());

            }
        });

    }
    // Create the tag table, select-all checkbox, save button and page navigation
    private void createTable(List<Tag> tags) {

        // Paged table of GUI tags
        tagView = new PageableListView<Tag>("tags", tags, TAGS_PER_PAGE) {

            {
                // Rows are rebuilt from the current list on every render, so additions, deletions
                // and imports appear without stale items.
                setReuseItems(false);
                setOutputMarkupId(true);
            }
            @Override
            protected void populateItem(ListItem item) {

                // Each cell binds through a PropertyModel on this Tag object itself, so edits
                // change the element in the shared list.
                Tag tag = (Tag) item.getModelObject();

                // Create checkbox
                CheckBox check = new CheckBox("check", new PropertyModel(tag, "selected"));
                check.add(new OnChangeAjaxBehavior() {
                    @Override
                    protected void onUpdate(AjaxRequestTarget target) {
                        // Copies the checkbox state onto the tag and repaints the delete link so
                        // its enabled state tracks the selection.
                        tag.setSelected(check.getModelObject());
                        target.add(deleteButton);
                    }
                });
                item.add(check);

                // Create address
                TextField<String> address = new TextField<String>("address");
                addEvents(address, new PropertyModel<>(tag, "address"),"width: 90%");
                item.add(address);

                // Create numChars
                TextField<String> numChars = new TextField<String>("numChars");
                addEvents(numChars, new PropertyModel(tag, "numChars"),"width: 100%");
                // Shown only for STRING rows. The placeholder tag lets a later type change reveal
                // it through Ajax.
                numChars.setOutputMarkupPlaceholderTag(true)
                        .setVisible(CipDataType.STRING.name().equals(tag.getDataType()));

                // Create data type
                PropertyModel dataTypePropModel = new PropertyModel<>(tag, "dataType");
                DropDownChoice<String> dataType = new DropDownChoice<>("dataType", dataTypePropModel, dtChoices);
                dataType.add(new OnChangeAjaxBehavior() {
                    @Override
                    protected void onUpdate(AjaxRequestTarget target) {
                        dataTypePropModel.setObject(dataType.getModelObject());
                        // A type change only toggles the character field. A hidden count is kept
                        // in the row but ignored by save and export for non-STRING types.
                        numChars.setVisible(CipDataType.STRING.name().equals(dataType.getModelObject()));
                        target.add(numChars);
                    }
                });

                item.add(dataType);
                item.add(numChars);

                // Create num elements
                TextField<String> numElements = new TextField<String>("numElements");
                addEvents(numElements, new PropertyModel(tag, "numElements"),"width: 100%");
                item.add(numElements);

                // Create read write
                PropertyModel readWritePropModel = new PropertyModel<>(tag, "readWrite");
                DropDownChoice<String> readWrite = new DropDownChoice<>("readWrite", readWritePropModel, rwChoices);
                readWrite.add(new OnChangeAjaxBehavior() {
                    @Override
                    protected void onUpdate(AjaxRequestTarget target) {
                        readWritePropModel.setObject(readWrite.getModelObject());
                    }
                });
                item.add(readWrite);

                // alternate color for rows
                item.setOutputMarkupId(true);
                // Alternates the row class by item index to stripe the table.
                if (item.getIndex() % 2 == 0) {
                    item.add(new AttributeModifier("class", Model.of("even")));
                } else {
                    item.add(new AttributeModifier("class", Model.of("odd")));
                }
            }
        };

        // The markup id lets Ajax handlers repaint the container and the table inside it.
        add(tagContainer.setOutputMarkupId(true));
        // Add table to the container and allow it to be updated by ajax
        tagContainer.add(tagView);

        // Select all checkbox
        tagContainer.add(checkAll = new AjaxCheckBox("check-all", Model.of(false)) {

                    // Allows selection change notifications to be called
                    @Override
                    public boolean wantOnSelectionChangedNotifications() {
                        return true;
                    }

                    @Override
                    protected void onUpdate(AjaxRequestTarget target) {
                        // Applies the box's value to every row in the list, including rows on
                        // other pages.
                        tagView.getModelObject().forEach(p -> p.setSelected(getModelObject()));
                        target.add(tagContainer);
                        target.add(deleteButton);

                    }
                });


        // Make the save button
        add(new Link<NjDriver>("save-button", driverModel) {
            @Override
            public void onClick() {

                List<Tag> tags = tagView.getModelObject();
                // validEntry is true when any row has a blank address, and in that case nothing is
                // saved.
                boolean validEntry = tags.stream().anyMatch(t -> StringUtils.isBlank(t.address));

                if(validEntry) {
                    error("Invalid entry: Required field found empty.");
                } else {

                    // Save driver tags to the driver.
                    List<NjTagRecord> mTags = tags.stream()
                            .map(t -> {
                                // The same row-to-record conversion as export: the character count
                                // is kept only for STRING rows.
                                NjDimension dim = NjDimension.parse(t.numElements);
                                if(CipDataType.STRING.name().equals(t.getDataType())) {
                                    dim.setNumCharacters(StringUtils.isBlank(t.getNumChars()) ? 0 : Integer.parseInt(t.getNumChars()));
                                } else {
                                    dim.setNumCharacters(0);
                                }
                                return new NjTagRecord(t.address, t.dataType, dim, t.readWrite);
                            })
                            .collect(Collectors.toList());

                    // The new map is installed on the live driver before the settings are passed
                    // to the callback.
                    NjTagMap newMap = new NjTagMap(mTags);
                    driverModel.getObject().setTagMap(newMap);

                    // Parse everything to save tags to the database.
                    StringWriter parsableString = new StringWriter();
                    // The same records are written as headerless TSV text, which becomes the
                    // stored tag map string.
                    TsvUtil.writeWithoutHeader(parsableString, mTags);
                    NjDriverSettings record = (NjDriverSettings) ImportTagsPage.this.getDefaultModelObject();
                    record.setTagMap(parsableString.toString());

                    // After the callback has the record, the page returns to the panel it came
                    // from.
                    callback.save(record);
                    configPage.setConfigPanel(returnPanel);
                }
            }
        });

        // Page navigation
        add(navigator = new AjaxPagingNavigator("navigator", tagView));

    }

    private void addEvents(TextField<String> textField, PropertyModel<String> model, String addlStyle) {
        // Binds the field to the tag property so renders show the current value.
        textField.setModel(model);

        textField.add(new OnChangeAjaxBehavior() {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // Copies the submitted text into the tag property on each change.
                model.setObject(textField.getModelObject());
            }
        });

        // Change color of text field to gray when field is blank
        textField.add(new AttributeModifier("style",
                new Model<String>() {
                    public String getObject() {
                        // Evaluated on each render, so a repaint after an edit switches the
                        // background between gray and white.
                        if(StringUtils.isBlank(model.getObject())) {
                            return "background:lightgray;" + addlStyle;
                        } else {
                            return "background:white;" + addlStyle;
                        }
                    }
                }));

        // Allow text field to be updated by ajax
        textField.add(new AjaxEventBehavior("change") {
            @Override
            protected void onEvent(AjaxRequestTarget target){
                target.add(textField);
            }
        });
    }

    private void createImportForm() {

        // Make form for file upload
        Form form = new Form("import-form") {
            @Override
            protected void onSubmit() {

                // Submitting without a chosen file only posts an info message and leaves the table
                // unchanged.
                final FileUpload upload = file.getFileUpload();
                if (upload == null) {
                    info("No file uploaded");
                    return;
                }

                try {
                    // Rows are keyed by address, so a later entry with the same address replaces
                    // an earlier one. In append mode, existing rows A and B plus file rows B and C
                    // give A, the file's B, and C. In overwrite mode only the file rows remain,
                    // with the last duplicate in the file winning.
                    Map<String, Tag> newTags = Maps.newHashMap();

                    // If append, add all tags that currently exist in the GUI
                    if(append.equals(importChoice.getModelObject()))
                        tagView.getModelObject().stream().forEach(t -> newTags.put(t.getAddress(),t));

                    // Read all tags from file and parse
                    TsvUtil.readWithoutHeader(new InputStreamReader(upload.getInputStream(), StandardCharsets.UTF_8))
                        .stream()
                        .map( tagRecord -> new Tag(tagRecord))
                        .forEach(t -> newTags.put(t.getAddress(), t));

                    // The HashMap drops the input order, so the merged rows are sorted again
                    // before display.
                    List<Tag> sorted = sortTags(Lists.newArrayList(newTags.values()));

                    // Set the new tags to the GUI
                    tagView.setModelObject(sorted);

                } catch (Exception e) {
                    // Any read or parse failure prints a stack trace and leaves the current table
                    // as it was.
                    e.printStackTrace();
                }
            }
        };

        add(form);

        // Add file field to import form
        form.add(file);

        // Add "import" button to import form
        importButton = new AjaxButton("import-submit") {

            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {

                // The Ajax response is rendered after submit handling finishes, so these repaints
                // show the list set by the form's onSubmit.
                target.add(feedback);
                target.add(tagContainer);
                target.add(navigator);

            }

            @Override
            protected void onError(AjaxRequestTarget target, Form<?> form) {
                target.add(feedback);
            }
        };

        // The import button stays disabled until the file change behaviour enables it.
        form.add(importButton.setEnabled(false)); // Button already set up, but disabled until file chosen

        // Add Overwrite/Append button for import choice
        importChoice = new RadioChoice("importChoice", Model.of(overwrite),
                Lists.newArrayList(overwrite,append));

        // Removes the markup that would otherwise surround each radio option.
        importChoice.setPrefix("").setSuffix("");
        importChoice.add(new AjaxFormChoiceComponentUpdatingBehavior() {
            protected void onUpdate(AjaxRequestTarget target) {

                // The warning shows for overwrite, which discards current rows, and hides for
                // append.
                if(append.equals(importChoice.getDefaultModelObject()))
                    warningMessage.setVisible(false);
                else
                    warningMessage.setVisible(true);

                target.add(warningMessage);

            }
        });

        // Do not show import option until user chooses a file
        add(importChoice.setVisible(false).
                setOutputMarkupId(true).setOutputMarkupPlaceholderTag(true));

        // Update import button and radio button when file path changed
        file.add(new AjaxEventBehavior("change") {
            @Override
            protected void onEvent(AjaxRequestTarget target) {
                // Choosing a file enables import, reveals the options and shows the warning, even
                // if append was chosen earlier.
                target.add(importButton.setEnabled(true));
                target.add(importChoice.setVisible(true));
                target.add(warningMessage.setVisible(true));

            }
        });
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Uses the same menu location as the panel this page returns to.
        return returnPanel.getMenuLocation();
    }

    private DriverModel createDriverModel(PersistentRecord settingsRecord) {

        IgnitionWebApp app = (IgnitionWebApp) Application.get();

        // Looks up the device settings row by the id stored in the driver settings record, then
        // keeps only its enabled flag and name.
        DeviceSettingsRecord settings = app.getContext().getPersistenceInterface().queryOne(new SQuery<>(
                DeviceSettingsRecord.META).eq(DeviceSettingsRecord.ID,
                settingsRecord.getLong(NjDriverSettings.DEVICE_SETTINGS_ID)));

        return new DriverModel(settings.getEnabled(), settings.getName());
    }

    private class DriverModel extends LoadableDetachableModel<NjDriver> {

        private final boolean enabled;
        private final String deviceName;

        public DriverModel(boolean enabled, String deviceName) {
            this.enabled = enabled;
            this.deviceName = deviceName;
        }

        protected NjDriver load() {
            NjDriver driver = null;
            // A disabled device gives a null driver, and an enabled one is looked up by device
            // name.
            if (enabled) driver = OmronModuleHook.getDriverInstance(deviceName);
            return driver;
        }
    }

    /**
     * One editable table row. All values are held as text so the text fields bind directly, and
     * selected exists only for the delete and select-all controls. It is Serializable so the page
     * state holding the rows can be stored between requests.
     */
    private class Tag implements Serializable {

        /**
         * Tag DTO for GUI
         */
        String address;
        String dataType;
        String readWrite;
        String numChars;
        String numElements;

        boolean selected;

        public Tag() {
            // A blank address with the first data type and "RW" access.
            this("", dtChoices.get(0),"","",rwChoices.get(0));
        }

        public Tag(NjTagRecord tag){
            // Unlike the initial driver rows, a zero character count becomes "0" here rather than
            // blank.
            this(tag.getAddress(),tag.getDataType(),
                    Integer.toString(tag.getDimensions().getNumCharacters()),
                    removeArrayBrackets(tag.getDimensions().elemAsString()),
                    tag.getReadWrite());
        }

        public Tag(String address, String dataType, String numChars, String numElements , String readWrite) {
            this.address = address;
            this.dataType = dataType;
            this.numChars = numChars;
            this.numElements = numElements;
            this.readWrite = readWrite;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getDataType() {
            return dataType;
        }

        public void setDataType(String dataType) {
            this.dataType = dataType;
        }

        public String getReadWrite() {
            return readWrite;
        }

        public void setReadWrite(String readWrite) {
            this.readWrite = readWrite;
        }

        public boolean getSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getNumChars() {
            return numChars;
        }

        public void setNumChars(String numChars) {
            this.numChars = numChars;
        }

        public String getNumElements() {
            return numElements;
        }

        public void setNumElements(String numElements) {
            this.numElements = numElements;
        }
    }
}
