// Stand-in for com.jidesoft.combobox.DateChooserPanel (JIDE Grids, commercial, no registry serves it): a month calendar to pick a date.
package com.jidesoft.combobox;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows one month as a grid of days to pick a date from, with buttons to change the month, and
 * optionally week numbers, a time-of-day spinner and Today / None / OK buttons.
 */
public class DateChooserPanel extends JPanel {

    private final Calendar shown = Calendar.getInstance();
    private Date selectedDate;
    private boolean showWeekNumbers = true;
    private boolean timeDisplayed;

    private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
    private final JPanel dayGrid = new JPanel();
    private final SpinnerDateModel timeModel = new SpinnerDateModel();
    private final JSpinner timeSpinner = new JSpinner(timeModel);
    /**
     * The Today, None and OK texts are fixed English words in this stub, unlike JIDE, which takes
     * them from its localized resources.
     */
    private final JButton todayButton = new JButton("Today");
    private final JButton noneButton = new JButton("None");
    private final JButton okButton = new JButton("OK");

    public DateChooserPanel() {
        super(new BorderLayout(0, 4));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        JButton prev = new JButton("<");
        JButton next = new JButton(">");
        prev.addActionListener(e -> moveMonth(-1));
        next.addActionListener(e -> moveMonth(1));
        JPanel header = new JPanel(new BorderLayout());
        header.add(prev, BorderLayout.WEST);
        header.add(monthLabel, BorderLayout.CENTER);
        header.add(next, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        add(dayGrid, BorderLayout.CENTER);

        timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner,
            ((SimpleDateFormat) java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)).toPattern()));
        timeSpinner.addChangeListener(e -> {
            if (selectedDate != null) {
                setSelectedDate(combine(selectedDate, timeModel.getDate()));
            }
        });
        todayButton.addActionListener(e -> setSelectedDate(new Date()));
        noneButton.addActionListener(e -> setSelectedDate(null));
        okButton.addActionListener(e -> firePropertyChange("ok", false, true));

        JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
        south.add(timeSpinner);
        south.add(todayButton);
        south.add(noneButton);
        south.add(okButton);
        add(south, BorderLayout.SOUTH);
        timeSpinner.setVisible(false);
        rebuild();
    }

    public Date getSelectedDate() {
        return selectedDate;
    }

    public void setSelectedDate(Date date) {
        Date old = selectedDate;
        selectedDate = date;
        if (date != null) {
            shown.setTime(date);
            timeModel.setValue(date);
        }
        rebuild();
        firePropertyChange("selectedDate", old, date);
    }

    public void setShowOKButton(boolean show) {
        okButton.setVisible(show);
    }

    public void setShowNoneButton(boolean show) {
        noneButton.setVisible(show);
    }

    public void setShowTodayButton(boolean show) {
        todayButton.setVisible(show);
    }

    public void setShowWeekNumbers(boolean show) {
        showWeekNumbers = show;
        rebuild();
    }

    public void setTimeDisplayed(boolean timeDisplayed) {
        this.timeDisplayed = timeDisplayed;
        timeSpinner.setVisible(timeDisplayed);
    }

    private void moveMonth(int delta) {
        shown.add(Calendar.MONTH, delta);
        rebuild();
    }

    private Date combine(Date day, Date time) {
        Calendar d = Calendar.getInstance();
        d.setTime(day);
        if (timeDisplayed && time != null) {
            Calendar t = Calendar.getInstance();
            t.setTime(time);
            d.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
            d.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
            d.set(Calendar.SECOND, t.get(Calendar.SECOND));
        }
        return d.getTime();
    }

    private void rebuild() {
        monthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(shown.getTime()));
        dayGrid.removeAll();
        int columns = showWeekNumbers ? 8 : 7;
        dayGrid.setLayout(new GridLayout(0, columns, 1, 1));

        Calendar cal = (Calendar) shown.clone();
        int firstDay = cal.getFirstDayOfWeek();
        String[] names = new DateFormatSymbols().getShortWeekdays();
        if (showWeekNumbers) {
            dayGrid.add(new JLabel(""));
        }
        for (int i = 0; i < 7; i++) {
            dayGrid.add(new JLabel(names[(firstDay - 1 + i) % 7 + 1], SwingConstants.CENTER));
        }

        cal.set(Calendar.DAY_OF_MONTH, 1);
        int lead = (cal.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar sel = null;
        if (selectedDate != null) {
            sel = Calendar.getInstance();
            sel.setTime(selectedDate);
        }
        int cell = 0;
        int day = 1 - lead;
        while (day <= daysInMonth) {
            if (cell % 7 == 0 && showWeekNumbers) {
                Calendar week = (Calendar) cal.clone();
                week.set(Calendar.DAY_OF_MONTH, Math.max(day, 1));
                dayGrid.add(new JLabel(String.valueOf(week.get(Calendar.WEEK_OF_YEAR)), SwingConstants.CENTER));
            }
            if (day < 1) {
                dayGrid.add(new JLabel(""));
            } else {
                final int d = day;
                JToggleButton b = new JToggleButton(String.valueOf(d));
                b.setMargin(new java.awt.Insets(1, 1, 1, 1));
                b.setSelected(sel != null && sel.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                    && sel.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && sel.get(Calendar.DAY_OF_MONTH) == d);
                b.addActionListener(e -> {
                    Calendar c = (Calendar) shown.clone();
                    c.set(Calendar.DAY_OF_MONTH, d);
                    if (selectedDate != null) {
                        Calendar old = Calendar.getInstance();
                        old.setTime(selectedDate);
                        c.set(Calendar.HOUR_OF_DAY, old.get(Calendar.HOUR_OF_DAY));
                        c.set(Calendar.MINUTE, old.get(Calendar.MINUTE));
                        c.set(Calendar.SECOND, old.get(Calendar.SECOND));
                    }
                    setSelectedDate(combine(c.getTime(), timeModel.getDate()));
                });
                dayGrid.add(b);
            }
            day++;
            cell++;
        }
        while (cell % 7 != 0) {
            dayGrid.add(new JLabel(""));
            cell++;
        }
        dayGrid.revalidate();
        dayGrid.repaint();
    }
}
