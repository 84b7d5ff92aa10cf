/*
 * Collects info, warning and error messages for one locale through UICallback, so code can report
 * results to a user interface. wrap creates a response, lets the consumer fill it and returns it.
 * attempt runs a task and turns any thrown Throwable into an error entry.
 */
package com.garvozo.ignition.common.messages;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.gui.UICallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public class UIResponse implements UICallback, Serializable {

    private final Locale locale;
    private final List<String> warns = new ArrayList<>();
    private final List<String> infos = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public UIResponse(Locale locale) {
        this.locale = locale;
    }

    public static UIResponse wrap(Locale locale, Consumer<UIResponse> fx) {
        UIResponse response = new UIResponse(locale);
        fx.accept(response);
        return response;
    }

    public void attempt(FragileRunnable<?> method) {
        try {
            method.run();
        } catch (Throwable ex) {
            // Only the exception's message is kept, and it can be null; the stack trace is dropped
            // and the throwable is not rethrown.
            errors.add(ex.getMessage());
        }
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void warn(String message, Object... args) {
        warns.add(FormatUtil.formatSafe(message, args));
    }
    @Override
    public void error(String message, Object... args) {
        errors.add(FormatUtil.formatSafe(message, args));
    }
    @Override
    public void info(String message, Object... args) {
        infos.add(FormatUtil.formatSafe(message, args));
    }

    /**
     * Returns the live list, so changes made by callers show up in this response.
     */
    public List<String> getWarns() {
        return warns;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getInfos() {
        return infos;
    }
}
