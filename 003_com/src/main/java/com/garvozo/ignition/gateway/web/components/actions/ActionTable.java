/*
 * Builds a config table from a list of fields that a subclass passes to initComponents: one header
 * per field, one row per record, per-row instance actions, table-wide actions and an optional
 * footer. Records come from the model given to the constructor, or else from getItems through a
 * LoadableDetachableModel. The rows and the empty-table message share one model, so a detachable
 * list is loaded once per request. Cell text is built as markup with escaping off: Strings are
 * escaped here, collections become nested bullet lists, and other values go through the
 * component's converter.
 */
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.InvisibleContainer;
import com.garvozo.ignition.gateway.web.components.NbspLabel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.convert.IConverter;
import org.apache.wicket.util.io.IClusterable;
import org.apache.wicket.util.string.Strings;

/**
 * A table that has a list of actions...
 * It has 6 sections.
 * Title
 * Table Headers
 * Table Rows
 * Instance Actions - The last column of the table is for actions specific to that row.
 * General Actions - Actions that apply to the table as a whole. EG New or Add.
 * Footer - Ways to add additional controls if you want. (EG, an Add field and button).
 */
public abstract class ActionTable<R> extends ConfigPanel {
    /**
     * The page that actions in this table are created against.
     */
    protected IConfigPage configPage;
    /**
     * Null until initComponents runs; getFields and row rendering rely on it being set by then.
     */
    protected List<IField<R>> fields;

    /**
     * Null when the two-argument constructor is used, which makes createModel fall back to
     * getItems.
     */
    private IModel<List<R>> suppliedModel;

    public ActionTable(IConfigPage configPage, String id, String titleKey) {
        super(id, titleKey);
        this.configPage = configPage;
    }

    public ActionTable(IConfigPage configPage, String id, String titleKey, IModel<List<R>> model) {
        super(id, titleKey);
        this.configPage = configPage;
        this.suppliedModel = model;
    }

    /**
     * Returns the model given to the constructor, if any. Otherwise calls getItems at most once
     * per request and drops the list when the model detaches.
     */
    protected IModel<List<R>> createModel() {
        if (suppliedModel != null) {
            return suppliedModel;
        }
        return new LoadableDetachableModel<List<R>>() {
            @Override
            protected List<R> load() {
                return getItems();
            }
        };
    }

    protected abstract List<R> getItems();

    protected List<IField<R>> getFields() {
        return fields;
    }

    /**
     * By default, this table itself is used. You can override this in cases where actions need
     * a different parent panel.
     *
     * @return returns the parent panel to use for all actions in this table
     */
    protected ConfigPanel getActionParentPanel() {
        return this;
    }


    /**
     * Builds the whole component tree, so a subclass must call it once with its fields before the
     * table is rendered. The varargs array is copied into a fresh list.
     */
    protected void initComponents(IField<R>... fieldsArr) {
        this.fields = new ArrayList<>();
        for (IField<R> f : fieldsArr) {
            this.fields.add(f);
        }
        // The same model instance feeds both the rows and the empty-row check below.
        IModel<List<R>> model = createModel();

        WebMarkupContainer table = new WebMarkupContainer("table");

        RepeatingView headers = new RepeatingView("field-header");

        final int totalFields = fields.size();
        for (int i = 0; i < totalFields; ++i) {
            IField<R> field = fields.get(i);
            String key = field.getHeaderKey();
            final Label lbl = new Label(headers.newChildId(), new LenientResourceModel(key));
            // Only the final header gets the "last" class; with three fields, that is the one at
            // index 2.
            if (i == totalFields - 1) {
                lbl.add(new CSSAttributeAppender("last"));
            }

            headers.add(lbl);
        }
        final ListView<R> rows = new ListView<R>("rows", model) {
            protected void populateItem(ListItem<R> listItem) {
                // Fields are read through getFields on each populate, so an override of getFields
                // controls the columns.
                final List<IField<R>> fields = getFields();
                final int totalFields = fields.size();
                final R record = listItem.getModelObject();

                RepeatingView values = new RepeatingView("field");
                for (int i = 0; i < totalFields; ++i) {
                    IField<R> field = fields.get(i);
                    // Escaping is off because getCalculatedFieldDisplayValue already escapes
                    // Strings and may return list markup.
                    Component lbl = new NbspLabel(values.newChildId(), new Model<String>(getCalculatedFieldDisplayValue(field.getFieldValue(record)))).setEscapeModelStrings(false);
                    // Item indexes start at zero, so the second, fourth and later even-numbered
                    // rows on screen get the "odd" class.
                    if (listItem.getIndex() % 2 == 1) {
                        lbl.add(new CSSAttributeAppender("odd"));
                    }
                    if (i == totalFields - 1) {
                        lbl.add(new CSSAttributeAppender("last"));
                    }

                    values.add(lbl);
                }

                RepeatingView actions = new RepeatingView("instance-action") {
                    @Override
                    protected void renderChild(Component child) {
                        // After each child, the count goes up, and every Nth child closes the
                        // current action list and opens a new one. With the default of 3 and seven
                        // actions, they split into columns of 3, 3 and 1.
                        super.renderChild(child);
                        ++idx;
                        if (idx % getInstanceActionMaxRowCount() == 0) {
                            idx = 0;
                            this.getResponse().write("</ul><ul>");  // start a new column of actions
                        }
                    }

                    // Reset before each render so every row's column splitting starts from zero.
                    int idx = 0;

                    @Override
                    protected void onBeforeRender() {
                        super.onBeforeRender();
                        idx = 0;
                    }
                };
                // The subclass adds the row's actions for this record to the repeater.
                addInstanceActions(actions, record);

                listItem.add(values);
                listItem.add(actions);
            }
        };
        WebMarkupContainer noRows = new WebMarkupContainer("norows", model) {
            @Override
            public boolean isVisible() {
                List<?> list = (List<?>) getDefaultModelObject();
                // The placeholder shows when the list is null or empty.
                return list == null || list.size() == 0;
            }
        };
        Label noRowsLabel = new Label("norows-cell", new LenientResourceModel(getNoRowsKey()));
        // The message cell spans as many columns as there are fields.
        noRowsLabel.add(new AttributeModifier("colspan", Integer.toString(totalFields)));
        noRows.add(noRowsLabel);


        RepeatingView recordActionsContainer = new RepeatingView("action");
        // Table-wide actions are supplied by the subclass and added outside the table container.
        addActions(recordActionsContainer);


        table.add(headers);
        table.add(rows);
        table.add(noRows);
        add(table);
        add(recordActionsContainer);

        add(createFooter("footer"));
    }

    protected int getInstanceActionMaxRowCount() {
        return 3;
    }

    /**
     * Returns markup for a cell: an empty string for null, escaped text for a String, a bullet
     * list for a collection, or the converter's text for anything else.
     */
    protected String getCalculatedFieldDisplayValue(Object value) {
        if (value == null) {
            return "";
        }
        // Collections are displayed as bulleted lists, any other non-String object is passed to the converter
        else if (value.getClass() == String.class) {
            return Strings.escapeMarkup((String)value).toString();
        } else if (Collection.class.isAssignableFrom(value.getClass())) {
            Collection<?> collection = (Collection<?>) value;
            StringBuilder sb = new StringBuilder();
            sb.append("<ul class=\"bulletlist\">");
            for (Object o : collection) {
                sb.append("<li>");
                sb.append(getCalculatedFieldDisplayValue(o));
                sb.append("</li>");
            }
            sb.append("</ul>");

            return sb.toString();
        } else {
            // Uses the converter registered for the value's class with this component's locale.
            IConverter converter = getConverter(value.getClass());
            return converter.convertToString(value, getLocale());
        }
    }

    protected Component createFooter(String id) {
        return new InvisibleContainer(id);
    }


    protected abstract void addInstanceActions(RepeatingView actions, R record);

    protected abstract void addActions(RepeatingView actions);

    protected abstract class EditAction extends AbstractLinkAction {
        public EditAction(String id) {
            // Edit, delete and add actions all attach to getActionParentPanel, which is this table
            // unless it is overridden.
            super(id, ActionTable.this.configPage, getActionParentPanel());

        }

        @Override
        /**
         * All Edit instance actions have the same label.
         */
        public IModel getLabel() {
            return new LenientResourceModel("words.edit");
        }

        @Override
        protected String getCssClass() {
            return "edit";
        }
    }

    protected abstract class DeleteAction extends AbstractLinkAction {
        public DeleteAction(String id) {
            super(id, ActionTable.this.configPage, getActionParentPanel());
        }

        @Override
        /**
         * All Delete Instance actions have the same label
         */
        public IModel getLabel() {
            return new LenientResourceModel("words.delete");
        }

        @Override
        protected String getCssClass() {
            return "delete";
        }
    }

    protected abstract class AddAction extends AbstractLinkAction {
        public AddAction(String id, String resourceKey) {
            super(id, ActionTable.this.configPage, getActionParentPanel());
            this.resourceKey = resourceKey;
        }

        /**
         * Set by the constructor and read each time getLabel builds the label model.
         */
        String resourceKey;

        @Override
        public IModel getLabel() {
            return new LenientResourceModel(this.resourceKey);
        }

        @Override
        protected String getCssClass() {
            return "new";
        }
    }

    /**
     * IClusterable so the fields can be serialized along with the page that holds this table.
     */
    public static interface IField<R> extends IClusterable {
        public String getHeaderKey();

        /**
         * The value shown in this field's column for the given record, formatted by
         * getCalculatedFieldDisplayValue.
         */
        Object getFieldValue(R record);
    }

    /**
     * Subclasses can override this to show a different empty-table message.
     */
    protected String getNoRowsKey() {
        return "ActionTable.NoRows";
    }

    private static final String defaultNoRowsKey = "ActionTable.NoRows";
}
