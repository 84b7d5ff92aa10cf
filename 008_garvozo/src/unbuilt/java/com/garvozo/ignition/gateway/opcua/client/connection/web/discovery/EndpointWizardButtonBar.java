/*
 * Provides the wizard's navigation: a forward button and a back button bound to the given wizard.
 * The forward button is labelled finish or next according to isLast. In either case it moves to
 * the next step when one is available and finishes otherwise. The back button shows only when a
 * previous step exists.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.web.discovery;

import org.apache.wicket.extensions.wizard.IWizard;
import org.apache.wicket.extensions.wizard.WizardButton;
import org.apache.wicket.markup.html.panel.Panel;

public class EndpointWizardButtonBar extends Panel {

    public EndpointWizardButtonBar(String id, IWizard wizard, boolean isLast) {
        super(id);
        String nextKey = isLast ? "button-bar.finish" : "button-bar.next";

        add(new NextButton("nextButton", wizard, nextKey));
        add(new PreviousButton("previousButton", wizard, "button-bar.previous"));
    }

    private class NextButton extends WizardButton {
        public NextButton(String id, IWizard wizard, String labelResourceKey) {
            super(id, wizard, labelResourceKey);
        }

        @Override
        protected void onClick() {
            // With no wizard model, a click does nothing.
            if (getWizardModel() != null) {
                if (getWizardModel().isNextAvailable()) {
                    getWizardModel().next();
                } else {
                    getWizardModel().finish();
                }
            }
        }
    }

    private class PreviousButton extends WizardButton {
        public PreviousButton(String id, IWizard wizard, String labelResourceKey) {
            super(id, wizard, labelResourceKey);
        }

        @Override
        public boolean isVisible() {
            return getWizardModel() != null && getWizardModel().isPreviousAvailable();
        }

        @Override
        public void onClick() {
            // Availability is checked here as well as in isVisible, so a click when no previous
            // step exists does nothing.
            if (getWizardModel() != null && getWizardModel().isPreviousAvailable()) {
                getWizardModel().previous();
            }
        }
    }

}
