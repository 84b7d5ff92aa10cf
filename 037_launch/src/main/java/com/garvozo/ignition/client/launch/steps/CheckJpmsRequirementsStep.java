package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.LaunchContextImpl;
import com.garvozo.ignition.client.launch.model.JpmsModule;
import com.garvozo.ignition.client.launch.util.JpmsModuleUtilities;
import com.garvozo.ignition.client.launch.util.LaunchSysProps;

import java.util.List;

public class CheckJpmsRequirementsStep extends BaseStep {

    public CheckJpmsRequirementsStep(LaunchContextImpl context) {
        super(context);
    }

    @Override
    public String getDescriptionKey() {
        return "JavaModuleCheckStep.Description";
    }

    @Override
    public void run() throws Exception {
        setIndeterminate(true);
        setProgress(0);

        // Returns early with no message when the manifest lists no JPMS modules.
        assert context != null;
        assert context.getLaunchManifest() != null;

        List<JpmsModule> jpmsModules = context.getLaunchManifest().getJpmsModules();

        // If there are no JPMS modules defined, no need to continue
        if (jpmsModules == null || jpmsModules.isEmpty()) {
            return;
        }

        // Check if the module conditions are met
        boolean allModuleConditionsMet = JpmsModuleUtilities.allModuleConditionsMet(jpmsModules);
        // Unless RUNTIME_OVERRIDE is set, unmet module conditions trigger a restart, which exits
        // this JVM on success. With the override set, the check fails with a ValidationException
        // instead.
        if (!allModuleConditionsMet) {
            // With the runtime override set, fail instead of restarting the client
            if (LaunchSysProps.RUNTIME_OVERRIDE.valueOr(false)) {
                throw new ValidationException("JPMS Module opens/export check failed! check your --add-opens and --add-exports clauses");
            } else {
                restartClient();
            }
        }
    }
}
