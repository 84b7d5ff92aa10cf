// Stand-in for com.jidesoft.combobox.DateExComboBox (JIDE Grids, commercial, no registry serves it): a date field with spinner and None button.
package com.jidesoft.combobox;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Edits a date (optionally with its time of day) in a spinner. The None button, if shown, clears
 * the date to null. Action listeners hear of every change of the date.
 */
public class DateExComboBox extends JPanel {

    private final SpinnerDateModel model = new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE);
    private final JSpinner spinner = new JSpinner(model);
    private final JButton noneButton = new JButton("None");
    private boolean timeDisplayed;
    private String timeFormat;
    private DateFormat format;
    private boolean empty;

    public DateExComboBox() {
        super(new BorderLayout());
        add(spinner, BorderLayout.CENTER);
        add(noneButton, BorderLayout.EAST);
        noneButton.addActionListener(e -> setDate(null));
        model.addChangeListener(e -> {
            empty = false;
            fireActionPerformed();
        });
        updateFormat();
    }

    public Date getDate() {
        return empty ? null : model.getDate();
    }

    public void setDate(Date date) {
        if (date == null) {
            empty = true;
            fireActionPerformed();
        } else {
            model.setValue(date);
            empty = false;
        }
    }

    /**
     * Takes over text typed into the spinner that was not yet committed.
     */
    public void commitEdit() {
        try {
            spinner.commitEdit();
        } catch (ParseException ignored) {
            // the last valid value stays
        }
    }

    public void setShowNoneButton(boolean show) {
        noneButton.setVisible(show);
    }

    public boolean isTimeDisplayed() {
        return timeDisplayed;
    }

    public void setTimeDisplayed(boolean timeDisplayed) {
        this.timeDisplayed = timeDisplayed;
        updateFormat();
    }

    /**
     * @param timeFormat a SimpleDateFormat pattern for the time of day, e.g. "H:mm"
     */
    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
        updateFormat();
    }

    public DateFormat getFormat() {
        return format;
    }

    /**
     * @param format the format the date is shown and typed in (its pattern, for a
     *               SimpleDateFormat); null for the short date (and time) format of the locale
     */
    public void setFormat(DateFormat format) {
        this.format = format;
        updateFormat();
    }

    private void updateFormat() {
        if (format instanceof SimpleDateFormat sdf) {
            spinner.setEditor(new JSpinner.DateEditor(spinner, sdf.toPattern()));
            return;
        }
        String datePattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toPattern();
        String pattern = datePattern;
        if (timeDisplayed) {
            pattern += " " + (timeFormat != null ? timeFormat
                : ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT)).toPattern());
        }
        spinner.setEditor(new JSpinner.DateEditor(spinner, pattern));
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    protected void fireActionPerformed() {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "dateChanged");
        for (ActionListener l : listenerList.getListeners(ActionListener.class)) {
            l.actionPerformed(e);
        }
    }
}
