package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import javax.servlet.http.HttpSession;

public class ProjectDownload extends AbstractGatewayFunction {

	/**
	 * Compare the gateway's copy of the project named in effectiveProjectBase64 to that snapshot and return a diff in Base64 form
	 */
	@GatewayFunction
	public String getDiff(final GatewayContext context, HttpSession session, String sessionProject, String effectiveProjectBase64) throws GatewayFunctionException {
		try {
			// A payload that is not an EffectiveProjectSnapshot fails the cast and is reported as
			// the 500 below.
			RuntimeProject.EffectiveProjectSnapshot snapshot = (RuntimeProject.EffectiveProjectSnapshot) Base64.decodeToObjectFragile(effectiveProjectBase64);
			// An unknown project name becomes ProjectNotFoundException, which is also wrapped as a
			// 500.
			RuntimeProject p = ((RuntimeProject) context.getProjectManager()
                    .getProject(snapshot.getProjectName())
                    .orElseThrow(() -> new ProjectNotFoundException(snapshot.getProjectName())))
                    .validateOrThrow();
			ProjectDiff diff = p.diff(snapshot);
			// A null diff is returned as null instead of being encoded.
			return diff == null ? null : Base64.encodeObject(diff);
		} catch (Exception e) {
			throw new GatewayFunctionException(500, "Unable to load project diff.", e);
		}
	}

	@Override
	public boolean isSessionRequired() {
		// Callers may invoke this without an HTTP session.
		return false;
	}
}
