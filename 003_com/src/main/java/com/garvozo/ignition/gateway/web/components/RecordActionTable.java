package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.util.RecordInstanceForeignKey;
import com.garvozo.ignition.gateway.web.components.actions.DeleteRecordAction;
import com.garvozo.ignition.gateway.web.components.actions.EditRecordAction;
import com.garvozo.ignition.gateway.web.components.actions.NewRecordAction;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.RecordListModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.convert.IConverter;
import org.apache.wicket.util.io.IClusterable;
import org.apache.wicket.util.string.Strings;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

/**
 * A config panel that lists the records of one {@link RecordMeta} in a table, with actions for new, edit and
 * delete. The columns are the record's descriptive fields, followed by any calculated fields; the last column of
 * each row holds the actions for that record, and the actions for the table as a whole (new) come below it.
 * <p>
 * The components are built when the panel is initialized, after the subclass constructor has run, so overridden
 * hooks may use the subclass's fields.
 *
 * @param <R> the type of {@linkplain PersistentRecord} listed by the table
 */
public abstract class RecordActionTable<R extends PersistentRecord> extends ConfigPanel {

    protected IConfigPage configPage;

    /** The list given to the constructor, or null to use {@link #createRecordModel(RecordMeta)}. */
    private IModel<? extends List<? extends R>> recordListModel;

    public RecordActionTable(IConfigPage configPage) {
        // The cast selects the String overload of the super constructor for the null id.
        super((String) null);
        this.configPage = configPage;
    }

    public RecordActionTable(IConfigPage configPage, String id) {
        super(id, null);
        this.configPage = configPage;
    }

    public RecordActionTable(IConfigPage configPage, IModel<? extends List<? extends R>> model) {
        this(configPage);
        // Set after this(configPage) returns; it is read only in onInitialize, which runs after
        // construction.
        this.recordListModel = model;
    }

    /** The type of record this table lists and acts on. */
    protected abstract RecordMeta<R> getRecordMeta();

    @Override
    protected void onInitialize() {
        super.onInitialize();
        // A list given to the constructor takes priority; otherwise the subclass's record model is
        // used.
        initComponents(recordListModel != null ? recordListModel : createRecordModel(getRecordMeta()));
    }

    /**
     * The records shown by the table. By default all records of the type, sorted by name.
     */
    protected IModel<List<R>> createRecordModel(RecordMeta<R> meta) {
        return new RecordListModel<R>(meta);
    }

    /**
     * The title is the plural noun of the record type, e.g. "UserRecord.NounPlural". Subclasses may return another
     * key, or null for no title.
     */
    @Override
    protected String getTitleKey() {
        // Null when the meta has no plural-noun property. A value that is not a String throws
        // ClassCastException.
        return (String) getRecordMeta().getUserProperty(RecordMeta.RECORD_NOUN_PLURAL_KEY);
    }

    /**
     * The fields shown as columns, before the calculated ones: by default the fields flagged descriptive.
     */
    protected List<SFieldMeta> getDescriptiveFields() {
        // Copied into a new ArrayList so the returned list can be changed without touching the
        // meta's array.
        return new ArrayList<SFieldMeta>(Arrays.asList(getRecordMeta().getDescriptiveScalarFields()));
    }

    /**
     * Extra columns whose values are computed from the record rather than read from a field. None by default.
     */
    protected List<ICalculatedField<R>> getCalculatedFields() {
        // The empty list is immutable; initComponents copies whatever this returns and also
        // accepts null.
        return Collections.emptyList();
    }

    /**
     * The model for one calculated cell; by default the field's value, computed again each time the model loads.
     */
    protected LoadableDetachableModel<Object> getCalculatedFieldModel(final ICalculatedField<R> field, final R record) {
        return new LoadableDetachableModel<Object>() {
            @Override
            protected Object load() {
                // The value is dropped on detach, so the record is asked again in the next request
                // cycle.
                return field.getFieldvalue(record);
            }
        };
    }

    /**
     * The text shown for a descriptive field. It is escaped on display unless the field's FormMeta says otherwise,
     * so overrides returning markup should only do so for such fields.
     */
    protected String getFieldValue(R record, FormMeta formMeta) {
        Object value = record.getObject(formMeta.getField());
        // Null shows as empty text. Strings are returned as they are, and the label decides
        // whether to escape them.
        if (value == null) {
            return "";
        } else if (value instanceof String) {
            return (String) value;
        }
        // Non-string values use the component's converter for the current locale.
        IConverter converter = getConverter(value.getClass());
        return converter.convertToString(value, getLocale());
    }

    /**
     * null gives an empty string. Strings are escaped. Collections become a bulleted list, one item per element.
     * Anything else goes through the component's converter for the current locale.
     */
    protected String getCalculatedFieldDisplayValue(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof String) {
            return Strings.escapeMarkup((String) value).toString();
        } else if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            sb.append("<ul class=\"bulletlist\">");
            // Each element goes through this method again, so nested collections give nested lists
            // and element strings are escaped.
            for (Object o : (Collection<?>) value) {
                sb.append("<li>");
                sb.append(getCalculatedFieldDisplayValue(o));
                sb.append("</li>");
            }
            sb.append("</ul>");
            return sb.toString();
        } else {
            IConverter converter = getConverter(value.getClass());
            return Strings.escapeMarkup(converter.convertToString(value, getLocale())).toString();
        }
    }

    /**
     * Builds the table: headers, one row per record of the model, a "no rows" line, the table actions and the
     * footer. Called once, when the panel is initialized.
     */
    @SuppressWarnings("unchecked")
    protected void initComponents(IModel<? extends List<? extends PersistentRecord>> recordListModel) {
        final List<FormMeta> formMetas = new ArrayList<FormMeta>();
        for (SFieldMeta field : getDescriptiveFields()) {
            // A field with no FormMeta gets a default one built from the field itself.
            FormMeta formMeta = (FormMeta) field.getUserProperty(PersistentRecord.FORM_META_KEY);
            formMetas.add(formMeta != null ? formMeta : new FormMeta(field));
        }
        List<ICalculatedField<R>> calculated = getCalculatedFields();
        // Copied so that a null or immutable list from an override is handled the same way.
        final List<ICalculatedField<R>> calcFields =
                calculated == null ? new ArrayList<ICalculatedField<R>>() : new ArrayList<ICalculatedField<R>>(calculated);
        // Descriptive fields come first, then calculated ones. For example, 3 fields and 2
        // calculated ones give 5 columns, and indexes 3 and 4 are the calculated columns.
        final int totalFields = formMetas.size() + calcFields.size();

        WebMarkupContainer table = new WebMarkupContainer("table");

        RepeatingView headers = new RepeatingView("field-header");
        for (int i = 0; i < totalFields; ++i) {
            // An index below formMetas.size() is a field; above that, i - formMetas.size() picks
            // the calculated field.
            String key = i < formMetas.size() ? formMetas.get(i).getFieldNameKey()
                    : calcFields.get(i - formMetas.size()).getHeaderKey();
            Label lbl = new Label(headers.newChildId(), new LenientResourceModel(key));
            // Only the last header gets the "last" class. With no columns, no header does.
            if (i == totalFields - 1) {
                lbl.add(new CSSAttributeAppender("last"));
            }
            headers.add(lbl);
        }

        // Unchecked: the records in the model are taken to be of type R.
        IModel<List<R>> model = (IModel<List<R>>) recordListModel;
        ListView<R> rows = new ListView<R>("rows", model) {
            @Override
            protected void populateItem(ListItem<R> listItem) {
                final R record = listItem.getModelObject();

                RepeatingView values = new RepeatingView("field");
                for (int i = 0; i < totalFields; ++i) {
                    Component lbl;
                    if (i < formMetas.size()) {
                        FormMeta formMeta = formMetas.get(i);
                        lbl = new NbspLabel(values.newChildId(), new Model<String>(getFieldValue(record, formMeta)))
                                .setEscapeModelStrings(formMeta.isEscapeHTMLOnDisplay());
                    } else {
                        // A new cell model is created each time the row is populated.
                        final IModel<Object> cell = getCalculatedFieldModel(calcFields.get(i - formMetas.size()), record);
                        // The display value is already escaped where needed (lists are markup).
                        lbl = new NbspLabel(values.newChildId(), new AbstractReadOnlyModel<String>() {
                            @Override
                            public String getObject() {
                                return getCalculatedFieldDisplayValue(cell.getObject());
                            }

                            @Override
                            public void detach() {
                                // Forwards detach so the calculated value is computed again
                                // instead of being kept between requests.
                                cell.detach();
                            }
                        }).setEscapeModelStrings(false);
                    }
                    // The index is zero-based, so the second, fourth and later even-numbered rows
                    // get the "odd" class.
                    if (listItem.getIndex() % 2 == 1) {
                        lbl.add(new CSSAttributeAppender("odd"));
                    }
                    if (i == totalFields - 1) {
                        lbl.add(new CSSAttributeAppender("last"));
                    }
                    values.add(lbl);
                }

                RepeatingView actions = new RepeatingView("instance-action") {
                    int idx = 0;

                    @Override
                    protected void renderChild(Component child) {
                        super.renderChild(child);
                        // With a maximum of 3 and 5 actions, "</ul><ul>" is written after the
                        // third, so one column holds 3 actions and the next holds 2.
                        ++idx;
                        // After every getInstanceActionMaxRowCount() actions a new column of actions is started.
                        if (idx % getInstanceActionMaxRowCount() == 0) {
                            idx = 0;
                            this.getResponse().write("</ul><ul>");
                        }
                    }

                    @Override
                    protected void onBeforeRender() {
                        super.onBeforeRender();
                        // Reset on every render, because the same view may be rendered again in a
                        // later request.
                        idx = 0;
                    }
                };
                addRecordInstanceActions(actions, record);

                listItem.add(values);
                listItem.add(actions);
            }
        };

        // Shares the rows' model and shows only when the list is null or empty, in place of the
        // rows.
        WebMarkupContainer noRows = new WebMarkupContainer("norows", model) {
            @Override
            public boolean isVisible() {
                List<?> list = (List<?>) getDefaultModelObject();
                return list == null || list.isEmpty();
            }
        };
        Label noRowsLabel = new Label("norows-cell", new LenientResourceModel(getNoRowsKey()));
        // Spans every column; for example, 5 for 3 fields and 2 calculated ones.
        noRowsLabel.add(new AttributeModifier("colspan", Integer.toString(totalFields)));
        noRows.add(noRowsLabel);

        RepeatingView recordActions = new RepeatingView("action");
        addRecordActions(recordActions);

        table.add(headers);
        table.add(rows);
        table.add(noRows);
        add(table);
        // The table-wide actions are added to the panel, outside the table.
        add(recordActions);

        add(createFooter("footer"));
    }

    /** How many record actions are stacked in one column before the next column starts. */
    protected int getInstanceActionMaxRowCount() {
        // Must be positive, because renderChild takes the action count modulo this value.
        return 3;
    }

    protected String getNoRowsKey() {
        return "RecordActionTable.NoRows";
    }

    protected Component createFooter(String id) {
        return new InvisibleContainer(id);
    }

    /**
     * The panel that the actions' panels return to. By default this table; override where the actions need
     * another parent, e.g. a tab panel holding the table.
     */
    protected ConfigPanel getActionParentPanel() {
        return this;
    }

    /** The actions for the table as a whole: by default the new record action. */
    protected void addRecordActions(RepeatingView view) {
        WebMarkupContainer action = newRecordAction(view.newChildId());
        // A null from newRecordAction leaves the table without a new action.
        if (action != null) {
            view.add(action);
        }
    }

    /** The actions for one record: by default edit and delete. */
    protected void addRecordInstanceActions(RepeatingView view, R record) {
        WebMarkupContainer edit = newEditRecordAction(view.newChildId(), record);
        if (edit != null) {
            view.add(edit);
        }
        WebMarkupContainer delete = newDeleteRecordAction(view.newChildId(), record);
        if (delete != null) {
            view.add(delete);
        }
    }

    /** May return null for no new action. */
    protected WebMarkupContainer newRecordAction(String id) {
        return new NewRecordAction<R>(id, configPage, getActionParentPanel(), getRecordMeta());
    }

    /** May return null for no edit action on this record. */
    protected WebMarkupContainer newEditRecordAction(String id, R record) {
        return new EditRecordAction<R>(id, configPage, getActionParentPanel(), record);
    }

    /** May return null for no delete action on this record. */
    protected WebMarkupContainer newDeleteRecordAction(String id, R record) {
        // The table's own delete action, so a delete goes through this table's canDelete and
        // doDeleteRelatedRecords.
        return new RecordActionTableDelete(id, configPage, getActionParentPanel(), record);
    }

    /**
     * Record types whose references to the record being deleted do not block the delete, because
     * {@link #doDeleteRelatedRecords(PersistenceSession, PersistentRecord)} removes them. None by default.
     */
    protected Collection<RecordMeta<? extends PersistentRecord>> getExemptForeignKeys() {
        return Collections.emptyList();
    }

    /**
     * Vetoes the delete while other records refer to this one, except those of the exempt types.
     *
     * @throws ConfirmedTaskVetoException naming the referring records
     */
    protected void canDelete(R record) throws ConfirmedTaskVetoException {
        // Application.get() needs a Wicket application bound to the current thread, so this runs
        // only inside a request of the gateway web app.
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
        Collection<RecordMeta<? extends PersistentRecord>> exempt = getExemptForeignKeys();

        StringBuilder sb = new StringBuilder();
        for (RecordInstanceForeignKey rfk : context.getSchemaUpdater().findReferencingRecords(record)) {
            SRecordInstance referring = rfk.getRecord();
            // A null from getExemptForeignKeys counts as no exemptions.
            if (exempt != null && exempt.contains(referring.getMeta())) {
                continue;
            }
            // A separator goes only between entries, as in Device "A", Device "B".
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Metas that are not a RecordMeta have no localized type name, so the table name is
            // shown.
            String typeName = referring.getMeta() instanceof RecordMeta
                    ? ((RecordMeta<?>) referring.getMeta()).getRecordTypeName(getLocale())
                    : referring.getMeta().getTableName();
            sb.append(typeName).append(" \"").append(RecordMeta.getRecordNameIfExists(rfk)).append("\"");
        }

        if (sb.length() > 0) {
            String noun = getRecordMeta().getRecordTypeName(getLocale());
            String name = RecordMeta.getRecordName(record);
            String message = BundleUtil.get().getString(getLocale(), "RecordActionTable.DeleteRecordAction.InUse",
                    noun, name, sb.toString());
            // Falls back to an English message when the bundle has no text for the key.
            if (message == null) {
                message = String.format("%s \"%s\" cannot be deleted while it is in use: %s", noun, name, sb);
            }
            throw new ConfirmedTaskVetoException(message);
        }
    }

    /**
     * Called in the delete's session before the record itself is deleted; subclasses delete the records that
     * belong to it here. Does nothing by default.
     */
    protected void doDeleteRelatedRecords(PersistenceSession session, R record) {
    }

    /**
     * A column whose value is computed from the record.
     */
    public static interface ICalculatedField<R> extends IClusterable {
        String getHeaderKey();

        Object getFieldvalue(R record);
    }

    /**
     * The delete action of this table: the table decides whether the record may be deleted and deletes the
     * records that belong to it.
     */
    public class RecordActionTableDelete extends DeleteRecordAction<R> {
        private final RecordActionTable<R> table;

        public RecordActionTableDelete(String id, IConfigPage configPage, ConfigPanel parentPanel, R record) {
            // Uses the enclosing table, so this delete defers its checks and related deletes to
            // it.
            this(RecordActionTable.this, id, configPage, parentPanel, record);
        }

        /**
         * @param table the table on whose behalf the record is deleted
         */
        public RecordActionTableDelete(RecordActionTable<R> table, String id, IConfigPage configPage,
                                       ConfigPanel parentPanel, R record) {
            // The table passed here need not be the enclosing instance; every delete decision goes
            // to this table.
            super(id, configPage, parentPanel, record);
            this.table = table;
        }

        @Override
        public void canDelete(R record) throws ConfirmedTaskVetoException {
            table.canDelete(record);
        }

        @Override
        protected void doDeleteRelatedRecords(PersistenceSession session, R record) {
            table.doDeleteRelatedRecords(session, record);
        }
    }
}
