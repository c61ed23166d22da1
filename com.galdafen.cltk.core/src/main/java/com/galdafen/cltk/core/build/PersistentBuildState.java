/*
 * Keeps, between builds, which paths depend on which, which sources need rebuilding, which
 * resources each source produced, and the required project names and source-to-target container
 * paths of the settings last built with. rememberBuildSettings records those settings, and
 * isBuildSettingsChanged compares a new set of settings against them. init and save move all of
 * this, plus the validity flag, to and from a memento under fixed tag names, one child element per
 * collection, so save's output can be read back by init. The validity flag is raised only by
 * markDataAsValid or by loading a saved true value, and is dropped by either invalidateData.
 */
package com.galdafen.cltk.core.build;

import com.galdafen.cltk.core.persist.IMementoPersistable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IMemento;

public class PersistentBuildState extends BuildData implements IMementoPersistable {

	/**
	 * Zero-length arrays hold nothing to alter, so this one instance is returned for every
	 * dependency that has no dependants.
	 */
	private static final IPath[] EMPTY_PATHS_ARRAY = new IPath[0];

	// start data

	private static final String PATH_ATTR = "path";

	/**
	 * Memento layout: one dependency element per key, with a dependant child for each path that
	 * depends on it.
	 */
	private static final String DEPENDENCY_TO_DEPENDANTS_TAG = "dependencyToDependants";
	private static final String DEPENDENCY_TAG = "dependency";
	private static final String DEPENDANT_TAG = "dependant";
	/**
	 * Each set only grows through addDependant and is never shrunk entry by entry; only whole keys
	 * are removed.
	 */
	private Map<IPath, Set<IPath>> dependencyToDependants = new HashMap<IPath, Set<IPath>>();

	private static final String REBUILD_REQUIRED_SOURCES_TAG = "rebuildRequiredSources";
	private static final String SOURCE_TAG = "source";
	/**
	 * Has no order and no duplicates, so adding the same source twice keeps one entry.
	 */
	private Set<IPath> rebuildRequiredSources = new HashSet<IPath>();

	private static final String SOURCE_TO_DERIVED_RESOURCES_TAG = "sourceToDerivedResources";
	private static final String DERIVED_TAG = "derived";
	/**
	 * The array is stored as given, and getDerivedResources hands back that same array.
	 */
	private Map<IPath, IPath[]> sourceToDerivedResources = new HashMap<IPath, IPath[]>();

	private static final String REQUIRED_PROJECTS_TAG = "requiredProjects";
	private static final String PROJECT_TAG = "project";
	private static final String NAME_ATTR = "name";
	/**
	 * Holds project names rather than projects, which is what the memento stores and what
	 * isBuildSettingsChanged compares.
	 */
	private Set<String> requiredProjects = new HashSet<String>();

	private static final String SOURCE_TO_TARGET_CONTAINER_TAG = "sourceToTargetContainer";
	private static final String CONTAINER_MAP_TAG = "containerMap";
	private static final String SOURCE_ATTR = "source";
	private static final String TARGET_ATTR = "target";
	/**
	 * Maps the full workspace path of each source container to the full path of its target
	 * container; containers without a target have no entry.
	 */
	private Map<IPath, IPath> sourceToTargetContainer = new HashMap<IPath, IPath>();

	private static final String DATA_VALID_TAG = "dataValid";
	private static final String VALUE_ATTR = "value";
	/**
	 * Starts false, so a fresh state counts as invalid until markDataAsValid runs or init loads a
	 * saved true value.
	 */
	private boolean dataValid = false;

	// end data

	public void addDependant(IPath dependency, IPath dependant) {
		// Creates the set the first time a dependency is seen; later calls add to it, and adding
		// an existing dependant changes nothing.
		Set<IPath> dependants = dependencyToDependants.get(dependency);
		if (dependants == null) {
			dependants = new HashSet<IPath>();
			dependencyToDependants.put(dependency, dependants);
		}
		dependants.add(dependant);
	}

	/**
	 * Returns a new array on each call, so the caller may change it without touching the stored
	 * set; an unknown dependency gets the shared empty array.
	 */
	public IPath[] getDependants(IPath dependency) {
		Set<IPath> dependants = dependencyToDependants.get(dependency);
		if (dependants == null) {
			return EMPTY_PATHS_ARRAY;
		}
		return dependants.toArray(new IPath[dependants.size()]);
	}

	public void addRebuildRequiredSource(IPath path) {
		rebuildRequiredSources.add(path);
	}

	public IPath[] getRebuildRequiredSources() {
		return rebuildRequiredSources
				.toArray(new IPath[rebuildRequiredSources.size()]);
	}

	/**
	 * Replaces any earlier array for this source rather than merging with it.
	 */
	public void addDerivedResources(IPath source, IPath[] derived) {
		sourceToDerivedResources.put(source, derived);
	}

	public IPath[] getDerivedResources(IPath source) {
		IPath[] derived = sourceToDerivedResources.get(source);
		// An unknown source yields a fresh empty array, while a known one yields the stored array
		// itself.
		return derived == null ? new IPath[0] : derived;
	}

	/**
	 * Both collections are cleared first so projects or containers dropped from the settings do
	 * not linger. A container with no target is not remembered.
	 */
	public void rememberBuildSettings(BuildSettings settings)
			throws CoreException {
		requiredProjects.clear();
		for (IProject project : settings.getRequiredProjects()) {
			requiredProjects.add(project.getName());
		}
		sourceToTargetContainer.clear();
		// Keys and values are full workspace paths, the same form isBuildSettingsChanged looks up
		// later.
		for (IContainer container : settings.getSourceContainers()) {
			IContainer targetContainer = settings
					.getTargetContainer(container);
			if (targetContainer != null) {
				sourceToTargetContainer.put(container.getFullPath(),
						targetContainer.getFullPath());
			}
		}
	}

	/**
	 * Returns true at the first difference: a different count or an unknown name among required
	 * projects, then a different count, an unknown container or a different target path among
	 * source containers.
	 */
	public boolean isBuildSettingsChanged(BuildSettings settings)
			throws CoreException {
		IProject[] requiredProjects = settings.getRequiredProjects();
		// Sizes are compared first; for example, stored {A, B} against settings [A, C] passes this
		// check, then C is not found and the result is true.
		if (this.requiredProjects.size() != requiredProjects.length) {
			return true;
		}
		for (IProject project : requiredProjects) {
			String name = project.getName();
			if (!this.requiredProjects.contains(name)) {
				return true;
			}
		}
		IContainer[] sourceContainers = settings.getSourceContainers();
		// Adding or removing a single source container since rememberBuildSettings makes these
		// counts differ.
		if (sourceContainers.length != sourceToTargetContainer.keySet().size()) {
			return true;
		}
		for (IContainer container : sourceContainers) {
			IPath path = sourceToTargetContainer.get(container.getFullPath());
			IContainer targetContainer = settings.getTargetContainer(container);
			// A stored target is missing when the container was not known or had no target at the
			// last build; a container with no target is never remembered, so both count as a change.
			if (path == null || targetContainer == null) {
				return true;
			}
			// Compares the paths by value, so the same target held in a different IPath instance
			// is not a change.
			if (!path.equals(targetContainer.getFullPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops everything, including the remembered settings, so the next isBuildSettingsChanged call
	 * reports a change whenever any required project or source container is listed.
	 */
	public void invalidateData() {
		dependencyToDependants.clear();
		rebuildRequiredSources.clear();
		sourceToDerivedResources.clear();
		requiredProjects.clear();
		sourceToTargetContainer.clear();
		dataValid = false;
	}

	/**
	 * Removes the path only as a key: as a dependency, as a rebuild-required source and as a
	 * source of derived resources. It stays inside other dependencies' dependant sets, and the
	 * remembered settings are kept. Any call marks the whole state invalid.
	 */
	public void invalidateData(IPath path) {
		dependencyToDependants.remove(path);
		rebuildRequiredSources.remove(path);
		sourceToDerivedResources.remove(path);
		dataValid = false;
	}

	public void markDataAsValid() {
		dataValid = true;
	}

	public boolean isDataValid() {
		return dataValid;
	}

	@Override
	public void init(IMemento memento) throws CoreException {
		// Each section is cleared before it is read, so loading replaces the current state rather
		// than merging into it.
		dependencyToDependants.clear();
		for (IMemento dependencyMemento : memento.getChild(
				DEPENDENCY_TO_DEPENDANTS_TAG).getChildren(DEPENDENCY_TAG)) {
			IPath path = Path.fromPortableString(dependencyMemento
					.getString(PATH_ATTR));
			Set<IPath> dependants = new HashSet<IPath>();
			// The set goes into the map before its children are read, so a dependency saved with
			// no dependants comes back as an empty set.
			dependencyToDependants.put(path, dependants);
			IMemento[] dependantChildren = dependencyMemento
					.getChildren(DEPENDANT_TAG);
			for (IMemento dependantMemento : dependantChildren) {
				dependants.add(Path.fromPortableString(dependantMemento
						.getString(PATH_ATTR)));
			}
		}
		rebuildRequiredSources.clear();
		IMemento[] rebuildChildren = memento.getChild(
				REBUILD_REQUIRED_SOURCES_TAG).getChildren(SOURCE_TAG);
		for (IMemento sourceMemento : rebuildChildren) {
			IPath path = Path.fromPortableString(sourceMemento
					.getString(PATH_ATTR));
			rebuildRequiredSources.add(path);
		}
		sourceToDerivedResources.clear();
		for (IMemento sourceMemento : memento.getChild(
				SOURCE_TO_DERIVED_RESOURCES_TAG).getChildren(SOURCE_TAG)) {
			IPath path = Path.fromPortableString(sourceMemento
					.getString(PATH_ATTR));
			IMemento[] derivedChildren = sourceMemento.getChildren(DERIVED_TAG);
			// The array keeps the order of the derived children, which is the order in which save
			// wrote them.
			IPath[] paths = new IPath[derivedChildren.length];
			for (int i = 0; i < derivedChildren.length; ++i) {
				paths[i] = Path.fromPortableString(derivedChildren[i]
						.getString(PATH_ATTR));
			}
			sourceToDerivedResources.put(path, paths);
		}
		requiredProjects.clear();
		for (IMemento projectMemento : memento.getChild(REQUIRED_PROJECTS_TAG)
				.getChildren(PROJECT_TAG)) {
			requiredProjects.add(projectMemento.getString(NAME_ATTR));
		}
		sourceToTargetContainer.clear();
		for (IMemento containerMemento : memento.getChild(
				SOURCE_TO_TARGET_CONTAINER_TAG).getChildren(CONTAINER_MAP_TAG)) {
			IPath sourcePath = Path.fromPortableString(containerMemento
					.getString(SOURCE_ATTR));
			IPath targetPath = Path.fromPortableString(containerMemento
					.getString(TARGET_ATTR));
			sourceToTargetContainer.put(sourcePath, targetPath);
		}
		// Only the exact text true yields a valid state; any other value, or a missing attribute,
		// leaves the state invalid.
		dataValid = "true".equals(memento.getChild(DATA_VALID_TAG).getString(
				VALUE_ATTR));
	}

	@Override
	public void save(IMemento memento) throws CoreException {
		// Writes one child per collection, in the order init reads them; every path is written as
		// a portable string so that Path.fromPortableString restores it.
		IMemento dependencyToDependantsMemento = memento
				.createChild(DEPENDENCY_TO_DEPENDANTS_TAG);
		for (IPath path : dependencyToDependants.keySet()) {
			Set<IPath> dependants = dependencyToDependants.get(path);
			IMemento dependencyMemento = dependencyToDependantsMemento
					.createChild(DEPENDENCY_TAG);
			// A dependency with an empty set is still written, with no dependant children.
			dependencyMemento.putString(PATH_ATTR, path.toPortableString());
			for (IPath dependant : dependants) {
				dependencyMemento.createChild(DEPENDANT_TAG).putString(PATH_ATTR,
						dependant.toPortableString());
			}
		}
		IMemento rebuildMemento = memento
				.createChild(REBUILD_REQUIRED_SOURCES_TAG);
		for (IPath path : rebuildRequiredSources) {
			rebuildMemento.createChild(SOURCE_TAG).putString(PATH_ATTR,
					path.toPortableString());
		}
		IMemento derivedMemento = memento
				.createChild(SOURCE_TO_DERIVED_RESOURCES_TAG);
		for (IPath path : sourceToDerivedResources.keySet()) {
			IMemento sourceMemento = derivedMemento.createChild(SOURCE_TAG);
			sourceMemento.putString(PATH_ATTR, path.toPortableString());
			for (IPath derived : sourceToDerivedResources.get(path)) {
				sourceMemento.createChild(DERIVED_TAG).putString(PATH_ATTR,
						derived.toPortableString());
			}
		}
		final IMemento projectsMemento = memento.createChild(REQUIRED_PROJECTS_TAG);
		for (String name : requiredProjects) {
			projectsMemento.createChild(PROJECT_TAG).putString(NAME_ATTR, name);
		}
		final IMemento containersMemento = memento.createChild(SOURCE_TO_TARGET_CONTAINER_TAG);
		for (IPath sourcePath : sourceToTargetContainer.keySet()) {
			IPath targetPath = sourceToTargetContainer.get(sourcePath);
			final IMemento containerMemento = containersMemento.createChild(CONTAINER_MAP_TAG);
			containerMemento.putString(SOURCE_ATTR, sourcePath.toPortableString());
			containerMemento.putString(TARGET_ATTR, targetPath.toPortableString());
		}
		memento.createChild(DATA_VALID_TAG).putString(VALUE_ATTR,
				dataValid ? "true" : "false");
	}

}
