/*
 * Wizard step that edits a test task's delay in seconds and its fail flag, reading a Settings
 * record from the wizard's list model and writing the edited values back to that same record when
 * applyState is called.
 */
package com.garvozo.ignition.gateway.tasks.test;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class TestTaskSettingsPage extends  WizardStep {
    TextField time;
    CheckBox fail;

    TestTaskType.Settings settings;

    public TestTaskSettingsPage(String title, IModel dataModel) {
        super(title, null, dataModel);

        List list = (List) dataModel.getObject();
        // The list's element at index 1 must be the test task Settings record; any other type
        // fails this cast.
        settings = (TestTaskType.Settings) list.get(1);

        // The delay is shown as text and converted back with TypeUtilities.toInteger in
        // applyState.
        time = new TextField("delaysec", new Model(TypeUtilities.toString(settings.getDelaySec())));
        fail = new CheckBox("fail", new Model(settings.getFail()));

        add(new Component[]{time});
        add(new Component[]{fail});
    }

    public void applyState() {
        // Values are copied into the shared settings object only here, so edits are lost if the
        // wizard never applies this step.
        String timeVal = (String) time.getModelObject();
        settings.setDelaySec(TypeUtilities.toInteger(timeVal));
        settings.setFail(fail.getModelObject());
    }
}
