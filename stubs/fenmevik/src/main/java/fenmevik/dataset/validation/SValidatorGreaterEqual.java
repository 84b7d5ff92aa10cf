// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.dataset.validation;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;
import fenmevik.utils.SException;

/** Rejects numbers below a minimum; null passes (use {@link SValidatorNotNull} for that). */
public class SValidatorGreaterEqual implements SValidatorI {
    private final double minimum;

    public SValidatorGreaterEqual(double minimum) {
        this.minimum = minimum;
    }

    @Override
    public void onValidate(SFieldMeta field, SRecordInstance instance) {
        if (!instance.isNull(field) && instance.getDouble(field) < minimum) {
            throw new SException.Validation(field + " must be at least " + minimum + ", not " + instance.getObject(field));
        }
    }
}
