package com.galdafen.cltk.core.build;

import org.eclipse.core.resources.IProject;

/**
 * Base of the data kept for one builder on one project.
 */
public abstract class BuildData {

	/**
	 * Builder id and project are set by BuildDataFactory before the data is handed out, never by
	 * the data itself.
	 */
	private String builderId;

	private IProject project;

	public void setBuilderId(String builderId) {
		this.builderId = builderId;
	}

	public String getBuilderId() {
		return builderId;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}

}
