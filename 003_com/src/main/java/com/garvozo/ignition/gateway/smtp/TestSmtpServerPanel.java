/*
 * Lets an administrator send a single test email through one named SMTP profile. A form bound to a
 * TestEmail bean collects the message. On submit it calls the gateway SMTP manager with that
 * profile's name and stores either the elapsed time or the exception text in results, which a
 * label shows. A link returns to the settings table.
 */
package com.garvozo.ignition.gateway.smtp;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class TestSmtpServerPanel extends ConfigPanel {

    /**
     * Read once in the constructor, so the panel keeps the name the profile had when it opened.
     */
    private String recordName;
    private TestEmail testEmail;
    /**
     * Starts empty so the results label shows nothing until the first submit.
     */
    private String results = "";

    public TestSmtpServerPanel(
            IConfigPage configPage,
            final SmtpSettingsPage goBack,
            SmtpSettings record
    ) {
        recordName = record.getName();
        testEmail = new TestEmail();

        // CompoundPropertyModel binds each child component to the TestEmail field with the same
        // id, so the ids "from", "to", "subject", "body" and "contentType" must match those field
        // names.
        Form form = new CsrfPreventingForm("form", new CompoundPropertyModel(testEmail)) {
                @Override
                protected void onSubmitInternal() {
                    GatewayContext context = ((IgnitionWebApp) getApplication()).getContext();
                    // Taken just before sending so the reported duration covers the whole
                    // sendEmail call.
                    long start = System.nanoTime();

                    try {
                        // Optional lists are null, timeout is 10000 ms, attempts 0, and priority
                        // "3" is midway between "1" (highest) and "5" (lowest). The content type
                        // gets a charset, for example "text/html; charset=utf-8". The "to" text
                        // becomes a one-element list and is not split into separate addresses.
                        context.getSmtpManager()
                                .sendEmail(
                                        recordName,
                                        testEmail.from,
                                        testEmail.subject,
                                        testEmail.body,
                                        testEmail.contentType +"; charset=utf-8",
                                        Lists.newArrayList(testEmail.to),
                                        null,
                                        null,
                                        null,
                                        null,
                                        10000,
                                        0,
                                        "3",
                                        null
                                );
                        // For example, 1,500,000,000 ns elapsed converts to 1500 ms before
                        // formatting.
                        long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                        results = BundleUtil.i18n(
                                getLocale(),
                                "Config.Conf.SMTP.Test.Sent",
                                FormatUtil.formatDuration(getLocale(), duration)
                        );
                    } catch (Exception ex) {
                        // The full exception is logged, while the page shows only its toString,
                        // which is the class name and message.
                        LogUtil.getLogger("SMTP.TestPage").warn("Sending test email failed.", ex);
                        results = ex.toString();
                    }
                }
            };
        
        form.add(new TextField("from"));
        form.add(new TextField("to"));
        form.add(new TextField("subject"));
        form.add(new TextArea("body"));
        // Limits the content type to plain text or HTML.
        form.add(new DropDownChoice("contentType", Lists.newArrayList("text/plain", "text/html")));

        add(form);

        // PropertyModel reads results through getResults each time the label renders, so a new
        // value set on submit appears without rebuilding the label.
        add(new Label("results", new PropertyModel(this, "results")));
        add(new Link("back-link2") {
                @Override
                public void onClick() {
                    configPage.setConfigPanel(goBack);
                }
            });
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return SmtpSettingsPage.MENU_ENTRY.getMenuLocation();
    }

    public String getResults() {
        return results;
    }

    @Override
    public IModel<String> getTitleModel() {
        return Model.of(BundleUtil.get().getString(getLocale(), "Config.Conf.SMTP.Test.Title", recordName));
    }

    /**
     * Serializable so it can be stored with the page state, and static so it holds no reference to
     * the panel. The defaults give an empty address, a "Test Email" subject and plain text.
     */
    public static class TestEmail implements Serializable {
        public String from = "";
        public String to = "";
        public String subject = "Test Email";
        public String body = "";
        public String contentType = "text/plain";
    }
}
