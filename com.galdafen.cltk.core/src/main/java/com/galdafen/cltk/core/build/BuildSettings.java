package com.galdafen.cltk.core.build;

import com.galdafen.cltk.core.source.IProblem;
import com.galdafen.cltk.core.source.IProblemProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;

/**
 * Settings of one builder on one project: the projects it requires, where its sources are and
 * where their outputs go. Sources are searched in the project itself, and outputs go next to them.
 */
public class BuildSettings extends BuildData {

	/**
	 * Closed or missing referenced projects are left out.
	 */
	public IProject[] getRequiredProjects() throws CoreException {
		List<IProject> projects = new ArrayList<IProject>();
		for (IProject project : getProject().getReferencedProjects()) {
			if (project.isAccessible()) {
				projects.add(project);
			}
		}
		return projects.toArray(new IProject[projects.size()]);
	}

	public IContainer[] getSourceContainers() {
		// The project is the only source container, so every accepted source lies inside it.
		return new IContainer[] { getProject() };
	}

	public IContainer getTargetContainer(IContainer sourceContainer) {
		// Outputs go into the same container as the source they come from.
		return sourceContainer;
	}

	/**
	 * A source is a file under a source container whose extension is the one configured for the
	 * builder.
	 */
	public boolean acceptSource(IPath path) throws CoreException {
		// A path with no extension gives a null extension and is rejected.
		String extension = BuildersConfuguration.getDefault().getSourceExtension(getBuilderId());
		if (!extension.equals(path.getFileExtension())) {
			return false;
		}
		for (IContainer container : getSourceContainers()) {
			// Both are full workspace paths, so a file with the right extension in another project
			// does not match.
			if (container.getFullPath().isPrefixOf(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reports an ERROR when the required projects, followed through their own settings for this
	 * builder, lead back to this project, and one for each required project that has this builder
	 * but no valid build data.
	 */
	public void checkBuildRequirements(IProblemProcessor problemProcessor) throws CoreException {
		// Starts from the direct requirements with an empty visited set; this project is a hit
		// only when reached through them.
		if (leadsTo(getProject(), getRequiredProjects(), new HashSet<IProject>())) {
			problemProcessor.processProblem(IProblem.Severity.ERROR,
					CLTKIncrementalProjectBuilderMessages.requiredProjectsCycleDetected, getProject());
		}
		for (IProject project : getRequiredProjects()) {
			// Only required projects that run this same builder are checked, one problem per
			// matching command.
			for (ICommand command : project.getDescription().getBuildSpec()) {
				if (command.getBuilderName().equals(getBuilderId())
						&& !BuildDataFactory.getDefault().createPersistentBuildState(getBuilderId(), project).isDataValid()) {
					problemProcessor.processProblem(IProblem.Severity.ERROR,
							NLS.bind(CLTKIncrementalProjectBuilderMessages.requiredProjectWasNotBuilt, project.getName()), getProject());
				}
			}
		}
	}

	/**
	 * Each project is followed once, so a cycle that does not pass through the target ends too.
	 */
	private boolean leadsTo(IProject target, IProject[] projects, Set<IProject> visited) throws CoreException {
		for (IProject project : projects) {
			// Tested before the visited check, so the target is found even through an already
			// visited project.
			if (project.equals(target)) {
				return true;
			}
			if (visited.add(project)) {
				// The other project's requirements are read through this builder's settings for
				// it.
				IProject[] required = BuildDataFactory.getDefault().createBuildSettings(getBuilderId(), project).getRequiredProjects();
				if (leadsTo(target, required, visited)) {
					return true;
				}
			}
		}
		return false;
	}

}
