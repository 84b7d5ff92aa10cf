// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset.validation;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

/** Checks a field's value; called when the value is set and before the record is written. */
public interface SValidatorI {
    /** Throws {@link fenmevik.utils.SException.Validation} when the record's value of the field is not acceptable. */
    void onValidate(SFieldMeta field, SRecordInstance instance);
}
