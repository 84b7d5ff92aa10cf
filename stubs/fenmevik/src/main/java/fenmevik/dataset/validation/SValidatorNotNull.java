// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset.validation;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;
import fenmevik.utils.SException;

/** Rejects null; added to mandatory and primary key fields. */
public class SValidatorNotNull implements SValidatorI {
    @Override
    public void onValidate(SFieldMeta field, SRecordInstance instance) {
        if (instance.isNull(field)) {
            throw new SException.Validation(field + " may not be null");
        }
    }
}
