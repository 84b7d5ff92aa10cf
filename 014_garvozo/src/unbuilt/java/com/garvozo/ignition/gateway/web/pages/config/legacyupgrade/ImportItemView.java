/*
 * Renders one annotated import item as a Wicket panel and then, recursively, a nested panel for
 * each of its selected children. Controls bind by id to the item's properties. Bits of the item's
 * option flags decide which controls appear: 1 the selection box, 2 the overwrite choice, 4
 * name-conflict checking, 8 a data source list and 0x10 a project list. The name field and both
 * lists all write the item's newName. Conflicts are found by reading existing names from the local
 * database.
 */
package com.garvozo.ignition.gateway.web.pages.config.legacyupgrade;

import com.garvozo.conversion.exchange.ImportItem;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.conversion.annotated.AnnotatedImportItem;
import com.garvozo.ignition.gateway.conversion.annotated.OverwriteOption;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.project.records.ProjectRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.ValidationError;
import org.apache.wicket.validation.validator.StringValidator;

import fenmevik.dataset.SQuery;

public class ImportItemView extends Panel {

    /**
     * Kept so the isRequired checks of other fields can read this box's raw submitted input.
     */
    CheckBox selectedBox;

    ImportItemView(String id, AnnotatedImportItem item, int level) {
        super(id);

        // Components added without their own model bind by id to the item's properties, so
        // "selected" reads isSelected and writes setSelected.
        CompoundPropertyModel<AnnotatedImportItem> model = new CompoundPropertyModel<AnnotatedImportItem>(item);
        setDefaultModel(model);

        add(selectedBox = new CheckBox("selected") {
            @Override
            public boolean isVisible() {
                // When bit 1 is clear the box is hidden and the item keeps its selected value,
                // true unless changed elsewhere.
                return (getOptionFlags() & 1) != 0;
            }
        });

        add(new Label("importDescription"));

        // Offers every OverwriteOption constant in declaration order.
        add(new DropDownChoice<OverwriteOption>("overwrite", Arrays.asList(OverwriteOption.values())) {
            @Override
            public boolean isVisible() {
                return (getOptionFlags() & 2) != 0;
            }
        });

        TextField<String> newName = new TextField<String>("newName") {
            @Override
            public boolean isVisible() {
                // Shown only while the item's effective name, newName if set or else the original
                // name, clashes with an existing one.
                return conflictedName();
            }

            // Reads the raw checkbox input, when the checkbox is shown, instead of the model because the
            // model is not updated yet during validation; browsers send "on", Wicket may send "true".
            @Override
            public boolean isRequired() {
                boolean selected = selectedBox.isVisible()
                        ? "on".equals(selectedBox.getInput()) || "true".equals(selectedBox.getInput())
                        : Boolean.TRUE.equals(selectedBox.getModelObject());
                return selected && conflictedName();
            }
        };
        newName.add(new StringValidator() {
            @Override
            public void validate(IValidatable<String> validatable) {
                // Rejects a replacement that itself clashes; the comparison ignores case, so Plant
                // is refused when plant exists.
                if (conflictedName(validatable.getValue())) {
                    validatable.error(new ValidationError("Config.System.Backup.Upgrade.NameConflict"));
                }
            }
        });
        newName.add(ProjectRecord.PROJECT_NAME_VALIDATOR);
        add(newName);

        // A second model on the same newName property, so picking a data source here sets the name
        // that getName reports.
        IModel mappedNameModel = (IModel<String>) model.bind("newName");
        DropDownChoice<String> mappedName = new DropDownChoice<String>("mappedName", mappedNameModel, new LoadableDetachableModel<List<String>>() {
            @Override
            protected List<String> load() {
                // The list is loaded when first needed in a request, sorted by name, and dropped
                // on detach, so each request reads current records.
                SQuery<DatasourceRecord> query = new SQuery<DatasourceRecord>(DatasourceRecord.META).ascending(DatasourceRecord.Name);
                List<DatasourceRecord> records = SRContext.get().getPersistenceInterface().query(query);

                List<String> ret = new ArrayList<String>(records.size());
                for (DatasourceRecord rec : records) {
                    ret.add(rec.getName());
                }
                return ret;
            }
        }) {
            @Override
            public boolean isVisible() {
                return (getOptionFlags() & 8) != 0;
            }

            @Override
            public boolean isRequired() {
                boolean selected = selectedBox.isVisible()
                        ? "on".equals(selectedBox.getInput()) || "true".equals(selectedBox.getInput())
                        : Boolean.TRUE.equals(selectedBox.getModelObject());
                // Required only while shown and while the item is being imported.
                return selected && isVisible();
            }
        };

        add(mappedName);

        IModel projectNameModel = (IModel<String>) model.bind("newName");
        DropDownChoice<String> projectSelection = new DropDownChoice<String>("selectedProject", projectNameModel, new LoadableDetachableModel<List<String>>() {
            @Override
            protected List<String> load() {
                // Skips the project whose Id is -1 and puts a New Project... entry first, e.g.
                // [New Project..., Alpha, Beta].
                SQuery<ProjectRecord> query = new SQuery<ProjectRecord>(ProjectRecord.META).ne(ProjectRecord.Id, -1L).ascending(ProjectRecord.Name);
                List<ProjectRecord> records = SRContext.get().getPersistenceInterface().query(query);

                List<String> ret = new ArrayList<String>(records.size());
                for (ProjectRecord rec : records) {
                    ret.add(rec.getName());
                }
                ret.add(0, "New Project...");
                return ret;
            }
        }) {
            @Override
            public boolean isVisible() {
                return (getOptionFlags() & 0x10) != 0;
            }

            @Override
            public boolean isRequired() {
                // Unlike the other two lists, required whenever shown, whether or not the item is
                // selected.
                return isVisible();
            }
        };
        add(projectSelection);

        RepeatingView view = new RepeatingView("children");
        // Only children selected when this panel is built are shown, and each nests one level
        // deeper.
        for (AnnotatedImportItem child : item.getAnnotatedChildren()) {
            view.add(new ImportItemView(view.newChildId(), child, level + 1));
        }
        add(view);

        // Each nested panel adds its own 10px, so the indentation grows with depth.
        add(new AttributeModifier("style", true, Model.of("margin-left: 10px;")));
    }

    private boolean conflictedName() {
        return conflictedName(getModelObject().getName());
    }

    private boolean conflictedName(String name) {
        // With bit 4 clear no check is done, so the newName field stays hidden and is never
        // required.
        if ((getOptionFlags() & 4) == 0) {
            return false;
        }

        ImportItem.UniqueNameSet set = getModelObject().getNameSet();
        String tableName;
        String columnName;
        // Picks the table and column holding existing names for the item's name set; any other set
        // throws IllegalArgumentException.
        switch (set) {
            case DB_CONNECTIONS:
                tableName = DatasourceRecord.META.getTableName();
                columnName = DatasourceRecord.Name.getColumnName();
                break;
            case AUTH_PROFILES:
                tableName = UserSourceProfileRecord.META.getTableName();
                columnName = UserSourceProfileRecord.Name.getColumnName();
                break;
            case PROJECTS:
                tableName = ProjectRecord.META.getTableName();
                columnName = ProjectRecord.Name.getColumnName();
                break;
            default:
                throw new IllegalArgumentException();
        }
        try {
            // Each call reads every name in the table and compares in Java; a null name never
            // matches, since equalsIgnoreCase returns false for null.
            List<List<Object>> names = SRContext.get().getLocalDBInterface().runQuery("SELECT " + columnName + " FROM " + tableName);

            for (List<Object> n : names) {
                if(((String) n.get(0)).equalsIgnoreCase(name)) {
                    return true;
                }
            }

        } catch (SQLException e) {
            // Wrapped as an unchecked exception so it can leave isVisible, isRequired and
            // validate, which declare no checked exceptions.
            throw new WicketRuntimeException(e);
        }

        return false;
    }

    protected AnnotatedImportItem getModelObject() {
        return (AnnotatedImportItem)getDefaultModelObject();
    }

    protected int getOptionFlags() {
        return getModelObject().getOptionFlags();
    }
}
