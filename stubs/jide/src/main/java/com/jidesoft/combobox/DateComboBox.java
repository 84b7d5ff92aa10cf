// Stand-in for com.jidesoft.combobox.DateComboBox (JIDE Grids, commercial, no registry serves it): a date field whose date is a bound property.
package com.jidesoft.combobox;

import java.util.Date;
import java.util.Objects;

/**
 * A {@link DateExComboBox} that reports each change of its date as a change of its "date"
 * property.
 */
public class DateComboBox extends DateExComboBox {

    private Date lastDate;

    public DateComboBox() {
        lastDate = getDate();
        addActionListener(e -> {
            Date now = getDate();
            if (!Objects.equals(now, lastDate)) {
                Date old = lastDate;
                lastDate = now;
                firePropertyChange("date", old, now);
            }
        });
    }
}
