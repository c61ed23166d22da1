/*
 * Adds a project nature's builders to the project's build spec on configure and removes them on
 * deconfigure. The builder ids come from the "builder" elements of the nature's declaring
 * extension, which setInitializationData reads when the nature is created. Each builder is
 * inserted before the first existing builder that BuilderInstallConstrain names. Removing a
 * builder also discards its build data.
 */
package com.galdafen.cltk.core.build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

public class CLTKProjectNature implements IProjectNature, IExecutableExtension {

	private IProject project;

	// keys are builder IDs
	private Set<String> associatedBuilders = new HashSet<String>();

	public String[] getAssociatedBuilders() throws CoreException {
		return associatedBuilders.toArray(new String[associatedBuilders.size()]);
	}

	public void configure() throws CoreException {
		for (String builderId : associatedBuilders) {
			String[] before = BuilderInstallConstrain.getDefault().getInstallBefore(builderId);
			addToBuildSpec(project, builderId, before);
		}
	}

	public void deconfigure() throws CoreException {
		for (String builderId : associatedBuilders) {
			removeFromBuildSpec(project, builderId);
		}
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * Example: spec [X, Y, Z] with before = [Z, Y] takes index 1 from the first match in spec
	 * order, Y, giving [X, new, Y, Z]; with no match the builder is appended. An id already in the
	 * spec returns at once and leaves the description unchanged.
	 */
	public static void addToBuildSpec(IProject project, String builderId, String[] before) throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		int index = commands.length;

		for (int i = 0; i < commands.length; ++i) {
			if (commands[i].getBuilderName().equals(builderId)) {
				return;
			}
			if ((index == commands.length)
					&& (before != null && Arrays.asList(before).contains(commands[i].getBuilderName()))) {
				index = i;
			}
		}

		// add builder to project
		ICommand command = description.newCommand();
		command.setBuilderName(builderId);

		ICommand[] newCommands = new ICommand[commands.length + 1];
		System.arraycopy(commands, 0, newCommands, 0, index);
		if (index != commands.length) {
			System.arraycopy(commands, index, newCommands, index + 1, commands.length - index);
		}
		newCommands[index] = command;
		description.setBuildSpec(newCommands);
		project.setDescription(description, null);
	}

	/**
	 * Only the first matching command is removed, and build data is discarded even when nothing
	 * matched.
	 */
	public static void removeFromBuildSpec(IProject project, String builderId) throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		for (int i = 0; i < commands.length; ++i) {
			if (commands[i].getBuilderName().equals(builderId)) {
				ICommand[] newCommands = new ICommand[commands.length - 1];
				System.arraycopy(commands, 0, newCommands, 0, i);
				System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
				description.setBuildSpec(newCommands);
				project.setDescription(description, null);
				break;
			}
		}

		BuildDataFactory.getDefault().discardBuildData(builderId, project);
	}

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		for (IConfigurationElement element : config.getDeclaringExtension().getConfigurationElements()) {
			if ("builder".equals(element.getName())) {
				associatedBuilders.add(element.getAttribute("id"));
			}
		}
	}

}
