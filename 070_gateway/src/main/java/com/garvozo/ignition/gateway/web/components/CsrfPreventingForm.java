package com.garvozo.ignition.gateway.web.components;

import java.security.SecureRandom;
import java.util.HexFormat;

import org.apache.wicket.Session;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.IFormSubmitter;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.util.string.Strings;

/**
 * A form that guards against cross-site request forgery. It writes the session's secret token into
 * a hidden field, and a submission whose token does not match the session's is refused with an
 * error message instead of being processed, so a page on another site cannot submit it on the
 * user's behalf.
 */
public class CsrfPreventingForm<T> extends Form<T> {

    /**
     * Name of the hidden field, and of the session attribute that holds the token.
     */
    public static final String TOKEN_PARAMETER = "csrf-token";

    private static final SecureRandom RANDOM = new SecureRandom();

    public CsrfPreventingForm(String id) {
        super(id);
    }

    public CsrfPreventingForm(String id, IModel<T> model) {
        super(id, model);
    }

    @Override
    public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {
        // Only the root form writes the field; nested forms are submitted with it.
        if (isRootForm()) {
            // The field comes before the form's own body. The token is hex, so escaping leaves it
            // unchanged.
            getResponse().write("<div style=\"display:none\"><input type=\"hidden\" name=\"" + TOKEN_PARAMETER
                + "\" value=\"" + Strings.escapeMarkup(getSessionToken()) + "\"/></div>");
        }
        super.onComponentTagBody(markupStream, openTag);
    }

    @Override
    public void process(IFormSubmitter submittingComponent) {
        // Nested forms skip the check because the root form has already checked the token of the
        // same request.
        if (isRootForm()) {
            String submitted = RequestCycle.get().getRequest().getPostParameters()
                .getParameterValue(TOKEN_PARAMETER).toOptionalString();
            // A missing token gives null and fails the compare. On a mismatch, super.process is
            // skipped, so no validation, model update or onSubmit runs.
            if (!getSessionToken().equals(submitted)) {
                error(getString("CsrfPreventingForm.InvalidToken", null,
                    "The form could not be submitted because its security token is missing or invalid. Reload the page and try again."));
                return;
            }
        }
        super.process(submittingComponent);
    }

    /**
     * Runs only for a submission whose token matched, after the form components validated.
     */
    @Override
    protected void onSubmit() {
        onSubmitInternal();
    }

    /**
     * Subclasses handle a valid submission here. Does nothing by default.
     */
    protected void onSubmitInternal() {
    }

    /**
     * The token of the current session, created on first use. The session is bound so that the
     * token survives until the session ends.
     */
    private static String getSessionToken() {
        Session session = Session.get();
        String token = (String) session.getAttribute(TOKEN_PARAMETER);
        if (token == null) {
            // 32 random bytes give a 64-character hex token.
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            token = HexFormat.of().formatHex(bytes);
            session.bind();
            session.setAttribute(TOKEN_PARAMETER, token);
        }
        return token;
    }
}
