package com.galdafen.cltk.core.build;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * In-memory state of the last build or clean of one builder on one project: its kind and the
 * sources it found changed, deleted or in need of a build.
 */
public class BuildState extends BuildData {

	/**
	 * NOPE until a build or clean sets the kind, and again after clear.
	 */
	public enum BuildKind {
		NOPE, CLEAN, FULL, INCREMENTAL
	}

	private BuildKind buildKind = BuildKind.NOPE;

	private Set<IPath> deletedSources = new HashSet<IPath>();

	private Set<IPath> buildRequiredSources = new HashSet<IPath>();

	public BuildKind getBuildKind() {
		return buildKind;
	}

	public void setBuildKind(BuildKind buildKind) {
		this.buildKind = buildKind;
	}

	/**
	 * Called at the start of every session, so the sets hold only what the current build or clean
	 * found.
	 */
	public void clear() {
		buildKind = BuildKind.NOPE;
		deletedSources.clear();
		buildRequiredSources.clear();
	}

	/**
	 * A changed source is build-required, since the builder compiles the build-required sources.
	 */
	public void addChangedSource(IPath path) {
		// Sets keep each path once, so a source that is both changed and a dependant is built
		// once.
		buildRequiredSources.add(path);
	}

	public void addDeletedSource(IPath path) {
		deletedSources.add(path);
	}

	public IPath[] getDeletedSources() {
		// Returns a new array, so callers can add sources while looping over the result.
		return deletedSources.toArray(new IPath[deletedSources.size()]);
	}

	public boolean containsDeletedSource(IPath path) {
		return deletedSources.contains(path);
	}

	public void addBuildRequiredSource(IPath path) {
		buildRequiredSources.add(path);
	}

	public IPath[] getBuildRequiredSources() {
		return buildRequiredSources.toArray(new IPath[buildRequiredSources.size()]);
	}

	public boolean containsBuildRequiredSource(IPath path) {
		return buildRequiredSources.contains(path);
	}

}
