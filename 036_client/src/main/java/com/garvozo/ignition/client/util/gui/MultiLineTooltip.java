/*
 * A tooltip that splits its text into lines with MultiLineStringUtil, passing along the
 * formatByWord flag, and shows the lines as HTML separated by line breaks.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.util.gui.MultiLineStringUtil;

import java.util.Arrays;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JToolTip;

import org.apache.commons.lang3.StringEscapeUtils;

public class MultiLineTooltip extends JToolTip {

    private boolean formatByWord = true;


    public MultiLineTooltip() {
        this(null);
    }

    public MultiLineTooltip(JComponent c) {
        setComponent(c);
    }

    public void setFormat(boolean format){
        this.formatByWord = format;
    }


    @Override
    public void setTipText(String tipText) {
        String oldValue = getTipText();
        // Unchanged text is skipped; each line is HTML-escaped, so lines "a<b" and "c" become
        // <html>a&lt;b<br>c.
        if(!Objects.equals(oldValue,tipText)){
            String[] textLines = MultiLineStringUtil.toMultiLineStringFormat(tipText,formatByWord);
            if (textLines.length > 0) {
                String text = "<html>" + StringEscapeUtils.escapeHtml4(textLines[0]);
                tipText = Arrays.stream(textLines).skip(1).reduce(text,
                        (rest, line) -> rest + "<br>" + StringEscapeUtils.escapeHtml4(line));
            }
            super.setTipText(tipText);
        }
    }
}
