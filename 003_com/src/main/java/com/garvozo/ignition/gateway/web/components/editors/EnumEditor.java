/*
 * Edits an enum-valued record field with a drop-down. The choices are every constant of the
 * field's enum class, minus those an IDisplayedEnum marks as disabled and those in the caller's
 * blacklist. Each choice is shown by its localized text, a resource lookup, or its plain name, in
 * that order.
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Set;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.DropDownChoice;

import fenmevik.dataset.SFieldEnum;
import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

public class EnumEditor extends AbstractEditor {
    
    public EnumEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
        this(id, formMeta, editMode, record, Collections.<Enum<?>>emptySet());
    }
    
    public EnumEditor(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record, Set<Enum<?>> blackList) {
        super(id, formMeta, editMode, record);
        
        // The drop-down is created after super has added the field row, so getFormMeta already
        // returns the field's metadata for building the choices.
        PersistentFieldDropdownChoice dropdown = new PersistentFieldDropdownChoice("editor", blackList);
        formMeta.installValidators(dropdown);
        // The label gives validation messages the field's localized name instead of the component
        // id.
        dropdown.setLabel(new LenientResourceModel(formMeta.getFieldNameKey()));
        add(dropdown);
    }
    
    private class PersistentFieldDropdownChoice extends DropDownChoice<Enum<?>> implements IRecordFieldComponent {
        
        public PersistentFieldDropdownChoice(String id) {
            this(id, Collections.<Enum<?>>emptySet());
        }
        
        public PersistentFieldDropdownChoice(String id, Set<Enum<?>> blackList) {
            super(id);
            List<Enum<?>> list = new ArrayList<Enum<?>>(Arrays.asList((Enum<?>[])((SFieldEnum)getFormMeta().getField()).getEnumClass().getEnumConstants()));


            // Constants of one enum class share its interfaces, so testing the first constant is
            // enough. The size check stops an enum with no constants from failing on get(0).
            if(list.size() > 0 && list.get(0) instanceof IDisplayedEnum) {
                Iterator<Enum<?>> iter = list.iterator();
                while(iter.hasNext()) {
                    if(!((IDisplayedEnum)iter.next()).isEnabled())
                        iter.remove();
                }
            }

            // Removal is by equality, so blacklisted constants from another enum class leave the
            // list unchanged.
            list.removeAll(blackList);
            setChoices(list);

            setChoiceRenderer(new ChoiceRenderer<Enum<?>>() {
                public Object getDisplayValue(Enum object) {
                    if(object == null) {
                        return "";
                    }
                    else if(object instanceof Localized) {
                        return ((Localized)object).toString(getLocale());
                    }
                    else {
                        // For a constant FAST of an enum named Mode the key is Mode.FAST.Display.
                        // If no text is found, either as null or as a missing-resource exception,
                        // the constant's toString is shown.
                        String key = object.getClass().getSimpleName() + "." + object.toString() + ".Display";
                        String text = null;
                        try {
                            text = Application.get().getResourceSettings().getLocalizer().getString(key,
                                PersistentFieldDropdownChoice.this);
                        }
                        catch(MissingResourceException mre) { /* no-op */ }

                        if(text != null)
                            return text;
                        return object.toString();
                    }
                }
            });
        }
        
        public SFieldMeta getFieldMeta() {
            return getFormMeta().getField();
        }
    }
}
