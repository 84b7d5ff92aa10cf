/*
 * Builds a Swing form for editing one locale's date and time patterns and number separators, with
 * an example label under each field. setSettings loads a RegionalSettings into the fields, stores
 * its locale and renders the examples. getSettings copies the field text back into a new
 * BasicRegionalSettings that carries the same locale. Null settings clear every field and disable
 * editing, and the panel starts disabled until settings arrive.
 */
package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.i18n.BasicRegionalSettings;
import com.garvozo.ignition.common.i18n.RegionalSettings;
import com.garvozo.ignition.designer.gui.HeaderLabelBorder;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.joda.time.format.DateTimeFormat;

public class RegionalFormatEditPanel extends JPanel {

    DesignerContext context;

    JTextField shortDateFmt;
    JLabel shortDateFmtEx;

    JTextField longDateFmt;
    JLabel longDateFmtEx;

    JTextField shortTimeFmt;
    JLabel shortTimeFmtEx;

    JTextField longTimeFmt;
    JLabel longTimeFmtEx;


    JTextField groupSeparator;
    JLabel groupSeparatorEx;

    JTextField decimalSeparator;
    JLabel decimalSeparatorEx;

    JTextField exponentSeparator;
    JLabel exponentSeparatorEx;


    /**
     * Locale of the settings last loaded by setSettings, or null before any load. getSettings
     * passes it through unchanged, and parseAndRefresh uses it to pick the base number symbols.
     */
    Locale currentLocale;

    public RegionalFormatEditPanel(DesignerContext context) {
        this.context = context;
        initComponents();
        // The fields stay disabled until setSettings receives non-null settings.
        setEnabled(false);
    }


    protected void initComponents() {
        setLayout(new MigLayout(""));

        // Each input row is followed by a row holding a right-aligned "Example:" label in the
        // first column and the rendered sample in the second.
        JPanel dtPanel = new JPanel(new MigLayout("", "[][]"));
        dtPanel.setBorder(new HeaderLabelBorder(BundleUtil.i18n("TranslationWorkspace.LocaleSettings.DateAndTime")));

        dtPanel.add(new JLabel("Short Date Format:"), "al l");
        shortDateFmt = new JTextField();
        shortDateFmt.setColumns(15);
        dtPanel.add(shortDateFmt, "wrap");

        dtPanel.add(new JLabel("Example:"), "al r");
        shortDateFmtEx = new JLabel();
        dtPanel.add(shortDateFmtEx, "wrap");



        dtPanel.add(new JLabel("Long Date Format:"), "al l");
        longDateFmt = new JTextField();
        longDateFmt.setColumns(15);
        dtPanel.add(longDateFmt, "wrap");

        dtPanel.add(new JLabel("Example:"), "al r");
        longDateFmtEx = new JLabel();
        dtPanel.add(longDateFmtEx, "wrap");


        dtPanel.add(new JLabel("Short Time Format:"), "al l");
        shortTimeFmt = new JTextField();
        shortTimeFmt.setColumns(15);
        dtPanel.add(shortTimeFmt, "wrap");

        dtPanel.add(new JLabel("Example:"), "al r");
        shortTimeFmtEx = new JLabel();
        dtPanel.add(shortTimeFmtEx, " wrap");


        dtPanel.add(new JLabel("Long Format:"), "al l");
        longTimeFmt = new JTextField();
        longTimeFmt.setColumns(15);
        dtPanel.add(longTimeFmt, "wrap");

        dtPanel.add(new JLabel("Example:"), "al r");
        longTimeFmtEx = new JLabel();
        dtPanel.add(longTimeFmtEx, "wrap");


        add(dtPanel);


        JPanel numPanel = new JPanel(new MigLayout("", "[][]"));
        numPanel.setBorder(new HeaderLabelBorder(BundleUtil.i18n("TranslationWorkspace.LocaleSettings.Numerical")));

        // Separator fields are only three columns wide because short strings are expected;
        // parseAndRefresh applies just the first character of the grouping text.
        decimalSeparator = new JTextField();
        decimalSeparator.setColumns(3);
        numPanel.add(new JLabel("Decimal Separator:"));
        numPanel.add(decimalSeparator, "wrap");
        numPanel.add(new JLabel("Example:"), "al r");
        decimalSeparatorEx = new JLabel();
        numPanel.add(decimalSeparatorEx, "wrap");


        groupSeparator = new JTextField();
        groupSeparator.setColumns(3);
        numPanel.add(new JLabel("Group Separator:"));
        numPanel.add(groupSeparator, "wrap");
        numPanel.add(new JLabel("Example:"), "al r");
        groupSeparatorEx = new JLabel();
        numPanel.add(groupSeparatorEx, "wrap");

        exponentSeparator = new JTextField();
        exponentSeparator.setColumns(3);
        numPanel.add(new JLabel("Exponent Separator:"));
        numPanel.add(exponentSeparator, "wrap");
        numPanel.add(new JLabel("Example:"), "al r");
        exponentSeparatorEx = new JLabel();
        numPanel.add(exponentSeparatorEx, "wrap");


        add(numPanel);

    }

    /**
     * Both inputs and example labels are blanked so that no sample from a previously loaded locale
     * stays on screen.
     */
    protected void clearAllFields() {
        shortDateFmt.setText("");
        shortTimeFmt.setText("");
        longDateFmt.setText("");
        longTimeFmt.setText("");
        decimalSeparator.setText("");
        groupSeparator.setText("");
        exponentSeparator.setText("");

        // example labels
        shortDateFmtEx.setText("");
        shortTimeFmtEx.setText("");
        longDateFmtEx.setText("");
        longTimeFmtEx.setText("");
        decimalSeparatorEx.setText("");
        groupSeparatorEx.setText("");
        exponentSeparatorEx.setText("");

    }

    /**
     * Only the text fields follow the enabled flag; the example labels are display-only and are
     * left as they are.
     */
    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        shortDateFmt.setEnabled(b);
        shortTimeFmt.setEnabled(b);
        longDateFmt.setEnabled(b);
        longTimeFmt.setEnabled(b);
        decimalSeparator.setEnabled(b);
        groupSeparator.setEnabled(b);
        exponentSeparator.setEnabled(b);
    }

    /**
     * Builds a fresh object on each call, so RegionalSettingsPanel.save can compare it with the
     * loaded settings using equals. An empty field is stored as an empty string.
     */
    public RegionalSettings getSettings() {
        BasicRegionalSettings ret = new BasicRegionalSettings();
        ret.setLocale(currentLocale);

        ret.setDecimalSeparator(decimalSeparator.getText());
        ret.setGroupingSeparator(groupSeparator.getText());
        ret.setExponentSeparator(exponentSeparator.getText());

        ret.setLongDateFormat(longDateFmt.getText());
        ret.setShortDateFormat(shortDateFmt.getText());

        ret.setLongTimeFormat(longTimeFmt.getText());
        ret.setShortTimeFormat(shortTimeFmt.getText());

        return ret;
    }

    public void setSettings(RegionalSettings settings) {
        if(settings == null) {
            clearAllFields();
            setEnabled(false);
        }
        else {
            // Editing is enabled before the fields are filled, so a loaded locale is always
            // editable.
            setEnabled(true);
            shortDateFmt.setText(settings.getShortDateFormat());
            longDateFmt.setText(settings.getLongDateFormat());
            shortTimeFmt.setText(settings.getShortTimeFormat());
            longTimeFmt.setText(settings.getLongTimeFormat());

            decimalSeparator.setText(settings.getDecimalSeparator());
            groupSeparator.setText(settings.getGroupingSeparator());
            exponentSeparator.setText(settings.getExponentSeparator());

            // The locale must be stored before parseAndRefresh, because the number samples take
            // their base symbols from currentLocale.
            currentLocale = settings.getLocale();
            parseAndRefresh();
        }
    }

    /**
     * Samples use the current time and each field's text as a Joda pattern. Joda's forPattern
     * throws IllegalArgumentException for an empty or unparseable pattern, and that exception
     * propagates out of setSettings. Printing uses Joda's default zone and locale.
     */
    protected void parseAndRefresh() {
        Date d = new Date();
        shortDateFmtEx.setText(DateTimeFormat.forPattern(shortDateFmt.getText()).print(d.getTime()));
        shortTimeFmtEx.setText(DateTimeFormat.forPattern(shortTimeFmt.getText()).print(d.getTime()));

        longDateFmtEx.setText(DateTimeFormat.forPattern(longDateFmt.getText()).print(d.getTime()));
        longTimeFmtEx.setText(DateTimeFormat.forPattern(longTimeFmt.getText()).print(d.getTime()));

        // The symbols start from what FormatUtil returns for currentLocale; only the grouping and
        // exponent separators are then overridden from the fields.
        DecimalFormatSymbols sym = FormatUtil.getDecimalFormatSymbols(currentLocale);

        // DecimalFormatSymbols stores the grouping separator as a single char, so only the first
        // character is used, e.g. ".x" gives '.'. An empty field leaves the locale's separator in
        // place.
        Character groupSeparatorChar = null;
        if(groupSeparator != null && groupSeparator.getText() != null && !groupSeparator.getText().isEmpty())
            groupSeparatorChar = groupSeparator.getText().charAt(0);

        if(groupSeparatorChar != null)
            sym.setGroupingSeparator(groupSeparatorChar);
        // The exponent separator is a whole string, so an empty field prints the mantissa and
        // exponent with nothing between them.
        sym.setExponentSeparator(exponentSeparator.getText());


        // The pattern forces four integer digits, so 123.45 prints as "0,123.45", with the
        // symbols' own grouping and decimal characters in place of ',' and '.'.
        decimalSeparatorEx.setText(new DecimalFormat("0,000.00", sym).format(123.45));
        // With a grouping size of three, 12345678 prints as "12,345,678", with ',' replaced by the
        // chosen grouping character.
        groupSeparatorEx.setText(new DecimalFormat("0,000", sym).format(12345678L));

        // Scientific pattern with one integer digit and at most one fraction digit: 0.0003141
        // becomes 3.141E-4, rounded to "3.1E-4", with "E" replaced by the exponent field's text.
        String expEx = new DecimalFormat("0.#E0", sym).format(0.0003141);
        exponentSeparatorEx.setText(expEx);

    }
}
