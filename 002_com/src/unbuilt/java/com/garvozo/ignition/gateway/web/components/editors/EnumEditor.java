/*
 * Editor that shows an enum-typed field as a drop-down: the choices are the constants of the
 * field's enum class, minus those that report themselves disabled, and each is labeled by its own
 * localization, a resource string, or its toString.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.IDisplayedEnum;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.IRecordFieldComponent;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.DropDownChoice;

import fenmevik.dataset.SFieldEnum;
import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

public class EnumEditor extends AbstractEditor {
    public EnumEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
        super(id, formMeta, editMode, record);

        PersistentFieldDropdownChoice dropdown = new PersistentFieldDropdownChoice("editor");
        formMeta.installValidators(dropdown);
        dropdown.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));

        add(dropdown);
    }


    private class PersistentFieldDropdownChoice extends DropDownChoice<Enum<?>> implements IRecordFieldComponent {
        public PersistentFieldDropdownChoice(String id) {
            super(id);

            // Casts the field to SFieldEnum, so the editor only works for such fields; the
            // constants are copied into an ArrayList because the list from Arrays.asList is
            // fixed-size and the removals below would throw UnsupportedOperationException.
            List<Enum<?>> list = new ArrayList<Enum<?>>(Arrays.asList(((SFieldEnum) getFormMeta().getField()).getEnumClass().getEnumConstants()));
            // Only the first constant is tested; all constants of one enum class share its
            // interfaces, so one check decides for the whole list, and an enum with no constants
            // skips filtering.
            if (list.size() > 0 && list.get(0) instanceof IDisplayedEnum) {
                for (Iterator<Enum<?>> iter = list.iterator(); iter.hasNext();) {
                    if (!(((IDisplayedEnum) iter.next()).isEnabled())) {
                        iter.remove();
                    }
                }
            }

            setChoices(list);

            setChoiceRenderer(new ChoiceRenderer<Enum<?>>() {
                public Object getDisplayValue(Enum object) {
                    if (object == null) return "";
                    if (object instanceof Localized) {
                        return ((Localized) object).toString(getLocale());
                    } else {
                        // For a constant AUTO of an enum named Mode this key is Mode.AUTO.Display,
                        // looked up relative to this drop-down.
                        String key = object.getClass().getSimpleName() + "." + object.toString() + ".Display";
                        String text = null;
                        try {
                            text = Application.get().getResourceSettings().getLocalizer().
                                    getString(key,
                                              PersistentFieldDropdownChoice.this);
                        }
                        catch (MissingResourceException e) {
                        }
                        // A missing key, whether it throws or returns null, falls back to
                        // toString, so the example above would show AUTO unless toString is
                        // overridden.
                        if (text != null) {
                            return text;
                        } else {
                            return object.toString();
                        }
                    }
                }
            });
        }


        public SFieldMeta getFieldMeta() {
            return getFormMeta().getField();
        }
    }
}
