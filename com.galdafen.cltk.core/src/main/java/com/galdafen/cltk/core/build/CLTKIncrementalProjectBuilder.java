/*
 * Runs a project build for Eclipse. Each build or clean call opens a session that creates the
 * settings, the transient and persistent state, the derived-resource manager and the source
 * processor, and a finally block discards them. Before building, the build requirements are
 * checked. Only when they report no error does the code choose full, clean or incremental
 * preparation. The incremental path reads resource deltas of the project and its required projects
 * and spreads changes through the recorded dependants. The queued sources then go to the source
 * processor in COMPILE mode, and its listener writes dependencies, rebuild flags and derived
 * outputs back into the persistent state.
 */
package com.galdafen.cltk.core.build;

import com.galdafen.cltk.core.CLTKCorePlugin;
import com.galdafen.cltk.core.source.IProblem;
import com.galdafen.cltk.core.source.ISourceProcessor;
import com.galdafen.cltk.core.source.ISourceProcessorListener;
import com.galdafen.cltk.core.source.SourceProcessorFactory;
import com.galdafen.cltk.core.source.dom.DOMAccessException;
import com.galdafen.cltk.core.source.dom.ITranslationUnitFactory;
import com.galdafen.cltk.core.source.dom.TranslationUnitFactory;
import com.galdafen.cltk.core.source.dom.TranslationUnitInfoAccessor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public class CLTKIncrementalProjectBuilder extends IncrementalProjectBuilder {

	/**
	 * Shared result when the project is not accessible or the build is cancelled, so no required
	 * projects are named for the next build.
	 */
	private final static IProject[] EMPTY_PROJECT_ARRAY = new IProject[] {};

	/**
	 * The session fields below are set by initSessionData and nulled by discardSessionData, so
	 * their getters return null outside a build or clean call.
	 */
	private BuildSettings buildSettings;

	public final BuildSettings getBuildSettings() {
		return buildSettings;
	}

	private BuildState buildState;

	public final BuildState getBuildState() {
		return buildState;
	}

	private PersistentBuildState persistentBuildState;

	public final PersistentBuildState getPersistentBuildState() {
		return persistentBuildState;
	}

	private DerivedResourceManager derivedResourceManager;

	public final DerivedResourceManager getDerivedResourceManager() {
		return derivedResourceManager;
	}

	private ISourceProcessor sourceProcessor;

	public final ISourceProcessor getSourceProcessor() {
		return sourceProcessor;
	}
	
	/**
	 * Registered with each session's source processor. For every created translation unit it
	 * records the rebuild flag, links the unit to its dependencies and marks its outputs as
	 * derived. It dereferences the session fields, which are null outside a session.
	 */
	private ISourceProcessorListener buildDataUpdater = new ISourceProcessorListener() {
		@Override
		public void translationUnitCreated(Element translationUnit) throws CoreException {
			try {
				TranslationUnitInfoAccessor accessor = new TranslationUnitInfoAccessor(translationUnit);
				
				IPath path = accessor.getFullPath();
				
				if (accessor.isRebuildRequired()) {
					persistentBuildState.addRebuildRequiredSource(path);
				}
				
				for (IPath dep : accessor.getDependencies()) {
					// Stored as a reverse edge: the dependency maps to this unit, so a later
					// change to dep finds this unit through getDependants.
					persistentBuildState.addDependant(dep, path);
				}
				
				derivedResourceManager.markDerivedResources(path, accessor.getDerivedResources());
			} catch (DOMAccessException e) {
				// DOM read failures become a CoreException so they pass through the listener's
				// declared throws clause.
				CLTKCorePlugin.getLogUtils().throwCoreException("Unexpected exception", e);
			}
		}
	};
	
	/**
	 * The marker type is looked up by builder name, so each builder using this class keeps its own
	 * markers.
	 */
	public final String getBuildProblemMarkerType() throws CoreException {
		return BuildersConfuguration.getDefault().getBuildProblemMarkerType(getCommand().getBuilderName());
	}

	public final String getBuildRequirementsProblemMarkerType() throws CoreException {
		return BuildersConfuguration.getDefault().getBuildRequirementsProblemMarkerType(getCommand().getBuilderName());
	}
	
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
		try {
			// False for a missing or inaccessible project; then nothing is built and an empty
			// array is returned.
			if (initSessionData()) {
				// Old requirement markers are removed from the whole project tree before the check
				// reports them again through problemLogger.
				getProject().deleteMarkers(getBuildRequirementsProblemMarkerType(), false, IResource.DEPTH_INFINITE);
				
				ProblemMarkerBuilder problemLogger = new ProblemMarkerBuilder(getProject(), getBuildRequirementsProblemMarkerType());
				buildSettings.checkBuildRequirements(problemLogger);
				
				// Builds only when the worst requirement problem is below ERROR, so warnings still
				// allow a build.
				if (problemLogger.getProblemSeverity().compareTo(IProblem.Severity.ERROR) < 0) {
					// This test comes first, so a CLEAN_BUILD request also turns into a full build
					// when isFullBuildRequired finds a reason.
					if ((kind == IncrementalProjectBuilder.FULL_BUILD) || isFullBuildRequired()) {
						doClean(monitor);
						fullBuildPrepare();
					} else if (kind == IncrementalProjectBuilder.CLEAN_BUILD) {
						// Removes data, markers and outputs only; this branch queues no sources.
						doClean(monitor);
					} else {
						incrementalBuildPrepare();
					}
					
					// Deleted sources are handled before the build-required ones (changed sources,
					// their dependants and rebuild-required sources); both only discard outputs,
					// markers and recorded data, and only in an incremental build.
					for (IPath source : buildState.getDeletedSources()) {
						processDeletedSource(source);
					}
					for (IPath source : buildState.getBuildRequiredSources()) {
						processBuildRequiredSource(source);
					}
											
					doBuild();
					
				} else {
					// On failed requirements the build markers and persistent data are dropped,
					// and forgetLastBuiltState makes the next build get no delta, so
					// isFullBuildRequired forces a full build.
					getProject().deleteMarkers(getBuildProblemMarkerType(), false, IResource.DEPTH_INFINITE);
					persistentBuildState.invalidateData();
					forgetLastBuiltState();
				}
				
				// Returning the required projects makes Eclipse keep their deltas, which
				// incrementalBuildPrepare reads next time.
				return buildSettings.getRequiredProjects();
			}
			
			return EMPTY_PROJECT_ARRAY;
		} catch (OperationCanceledException e) {
			// NOPE is not INCREMENTAL, so projects that require this one do a full build; the
			// invalidated data and forgotten state make this project rebuild fully too.
			buildState.setBuildKind(BuildState.BuildKind.NOPE);
			persistentBuildState.invalidateData();
			forgetLastBuiltState();
			return EMPTY_PROJECT_ARRAY;
		}
		finally
		{
			// Runs on every exit, including exceptions other than cancellation, to detach the
			// listener and null the session fields.
			discardSessionData();
		}
	}
	
	/**
	 * Overridable hook for the translation-unit factory passed to the processor; it defaults to
	 * the shared instance.
	 */
	protected ITranslationUnitFactory createTranslationUnitFactory() {
		return TranslationUnitFactory.getInstance();
	}
	
	private void doBuild() throws CoreException {
		IPath[] sources = buildState.getBuildRequiredSources();
		ProblemMarkerBuilder problemLogger = new ProblemMarkerBuilder(getProject(), BuildersConfuguration.getDefault().getBuildProblemMarkerType(getCommand().getBuilderName()));
		
		sourceProcessor.process(getProject(), sources, null, createTranslationUnitFactory(), problemLogger, ISourceProcessor.Kind.COMPILE);
	
		// Reached only when process returns normally. In a full or clean build the earlier
		// invalidateData keeps the data invalid if processing throws.
		persistentBuildState.markDataAsValid();
	}
	
	/**
	 * Shared by clean and by full and clean-kind builds. Marker removal here includes subtypes
	 * across the whole project tree.
	 */
	private void doClean(IProgressMonitor monitor) throws CoreException {
		// clear all persistent data
		persistentBuildState.invalidateData();
		
		// remove all messages
		getProject().deleteMarkers(getBuildProblemMarkerType(), true, IResource.DEPTH_INFINITE);
		
		// remove all derived resources
		derivedResourceManager.deleteDerivedResources();
	}

	protected void clean(IProgressMonitor monitor) throws CoreException {
		try {
			if (initSessionData()) {
				// CLEAN is a non-incremental kind, so projects that require this one do a full
				// build next.
				buildState.setBuildKind(BuildState.BuildKind.CLEAN);
				doClean(monitor);
			}
		} catch (OperationCanceledException e) {
			// cancelled clean is silently ignored
		}
		finally
		{
			discardSessionData();
		}
	}

	// init and discard session data, call automatically by build and clean
	
	protected boolean initSessionData() throws CoreException {
		// Returns false and leaves the fields unset when the project is missing or closed.
		IProject project = getProject();
		
		if (project == null || !project.isAccessible()) {
			return false;
		}
		
		String builderId = getCommand().getBuilderName();
		
		// create all data classes
		buildSettings = BuildDataFactory.getDefault().createBuildSettings(builderId, project);
		buildState = BuildDataFactory.getDefault().createBuildState(builderId, project);
		// The transient state is reset each session, so sources queued by an earlier build are not
		// processed again.
		buildState.clear();
		persistentBuildState = BuildDataFactory.getDefault().createPersistentBuildState(builderId, project);
		derivedResourceManager = BuildDataFactory.getDefault().createDerivedResourceManager(builderId, project);
		
		// create source processor
		String sourceProcessorId = BuildersConfuguration.getDefault().getSourceProcessorId(builderId);
		// The processor implementation is chosen by the id configured for this builder.
		sourceProcessor = SourceProcessorFactory.getDefault().createSourceProcessor(sourceProcessorId);
		
		// configure it
		sourceProcessor.addListener(buildDataUpdater);
		
		return true;
	}
	
	/**
	 * Also runs after a skipped or failed initSessionData, so any field may already be null, which
	 * is why the processor is checked before its listener is removed.
	 */
	protected void discardSessionData() throws CoreException {
		// clear all data classes
		buildSettings = null;
		buildState = null;
		persistentBuildState = null;
		derivedResourceManager = null;
		
		// discard sourceProcessor
		if (sourceProcessor != null) {
			sourceProcessor.removeListener(buildDataUpdater);
			sourceProcessor = null;
		}
	}
	
	protected boolean isFullBuildRequired() throws CoreException {
		// if persistent data is not valid then do full build
		if (!persistentBuildState.isDataValid()) {
			return true;
		}
		
		// if this is attempt of first build of this project then do full build too
		if (getDelta(getProject()) == null) {
			return true;
		}
		
		// if build settings were changed then do full build
		if (persistentBuildState.isBuildSettingsChanged(buildSettings)) {
			return true;
		}
		
		// if any of required projects was full-built or cleaned then do full build
		for (IProject p : buildSettings.getRequiredProjects()) {
			// The same builder name is reused, so only required projects that run this builder are
			// checked.
			String requiredBuilderId = getCommand().getBuilderName();
			
			if (isBuilderBelongToProject(requiredBuilderId, p)) {
				BuildState state = BuildDataFactory.getDefault().createBuildState(requiredBuilderId, p);
				
				// Any kind other than INCREMENTAL, such as FULL, CLEAN or NOPE, forces a full
				// build here.
				if (!state.getBuildKind().equals(BuildState.BuildKind.INCREMENTAL)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private boolean isBuilderBelongToProject(String builderName, IProject project) throws CoreException {
		ICommand[] commands = project.getDescription().getBuildSpec();
		for (ICommand command : commands) {
			if (command.getBuilderName().equals(builderName)) {
				return true;
			}
		}
		return false;
	}
	
	private void processChangedResource(IPath source) throws CoreException {
		// A full build has already removed everything in doClean, so per-source removal runs only
		// in incremental builds.
		if (buildState.getBuildKind().equals(BuildState.BuildKind.INCREMENTAL)) {
			derivedResourceManager.deleteDerivedResources(source);
			persistentBuildState.invalidateData(source);
		}
	}
	
	protected void processDeletedSource(IPath source) throws CoreException {
		processChangedResource(source);
	}
	
	protected void processBuildRequiredSource(IPath source) throws CoreException {
		processChangedResource(source);
		
		if (buildState.getBuildKind().equals(BuildState.BuildKind.INCREMENTAL)) {
			// Markers are removed from the source file alone (depth zero), and only if it still
			// exists.
			IResource resource = pathToResource(source);
			if (resource != null && resource.isAccessible()) {
				resource.deleteMarkers(getBuildProblemMarkerType(), false, IResource.DEPTH_ZERO);
			}
		}
	}
	
	// full build preparation
	protected void fullBuildPrepare() throws CoreException {
		buildState.setBuildKind(BuildState.BuildKind.FULL);
		persistentBuildState.invalidateData();
		// Recorded after invalidation so the next isBuildSettingsChanged compares against the
		// settings of this build.
		persistentBuildState.rememberBuildSettings(buildSettings);
		
		for (IContainer container : buildSettings.getSourceContainers()) {
			container.accept(new IResourceProxyVisitor() {
				@Override
				public boolean visit(IResourceProxy proxy) throws CoreException {
					// Files are not descended into, while folders return true, so the whole tree
					// under each source container is walked and each accepted file is queued as
					// changed.
					if (proxy.getType() == IResource.FILE) {
						IPath path = proxy.requestFullPath();
						if (buildSettings.acceptSource(path)) {
							buildState.addChangedSource(path);
						}
						return false;
					}
					return true;
				}
			}, IResource.NONE);
		}
	}

	protected void incrementalBuildPrepare() throws CoreException {
		// Set first, because processChangedResource and processBuildRequiredSource act only when
		// the kind is INCREMENTAL.
		buildState.setBuildKind(BuildState.BuildKind.INCREMENTAL);
		
		procDelta(getDelta(getProject()));
		
		for (IProject p : buildSettings.getRequiredProjects()) {
			procDelta(getDelta(p));
		}
		
		boolean thereIsAnyRecursivelySourceChangedInRequiredProjects = false;
		
		// Dependants of deleted sources are queued for rebuild unless they were deleted too.
		for (IPath deletedSource : buildState.getDeletedSources()) {
			for (IPath dependant : persistentBuildState.getDependants(deletedSource)) {
				if (!buildState.containsDeletedSource(dependant)) {
					buildState.addBuildRequiredSource(dependant);
				}
			}
		}
		
		// Sources listed in a required project's build state queue their dependants here, and
		// their records in this project's persistent state are invalidated.
		for (IProject p : buildSettings.getRequiredProjects()) {
			String projBuilderId = getCommand().getBuilderName();
			BuildState projBuildState = BuildDataFactory.getDefault().createBuildState(projBuilderId, p);
			
			Set<IPath> sources = new HashSet<IPath>();
			
			Collections.addAll(sources, projBuildState.getDeletedSources());
			Collections.addAll(sources, projBuildState.getBuildRequiredSources());
			
			for (IPath source : sources) {
				for (IPath dependant : persistentBuildState.getDependants(source)) {
					if (!buildState.containsDeletedSource(dependant)) {
						buildState.addBuildRequiredSource(dependant);
					}
				}
				
				persistentBuildState.invalidateData(source);
			}
			
			// Notes whether any required project listed a source; this later pulls in the
			// rebuild-required sources.
			thereIsAnyRecursivelySourceChangedInRequiredProjects |= (sources.size() != 0);
		}
		
		// Sources flagged rebuild-required by the listener are added whenever anything changed
		// here or in a required project; with no change at all they stay out.
		if ((buildState.getBuildRequiredSources().length != 0) || (buildState.getDeletedSources().length != 0) || thereIsAnyRecursivelySourceChangedInRequiredProjects) {
			IPath[] sourcesToRebuild = persistentBuildState.getRebuildRequiredSources();
			for (IPath source : sourcesToRebuild) {
				if (!buildState.containsDeletedSource(source)) {
					buildState.addBuildRequiredSource(source);
				}
			}
		}
		
		// Worklist closure over dependants. Each round takes the current sources and adds
		// dependants that are neither queued nor deleted, so each path is queued once and cycles
		// end. Example: A changed, B depends on A and C on B; round one adds B, round two adds C,
		// round three adds nothing.
		Set<IPath> processingSources = new HashSet<IPath>();
		
		Collections.addAll(processingSources, buildState.getBuildRequiredSources());
				
		while (!processingSources.isEmpty()) {
			// Walks a copy because the set changes inside the loop.
			for (IPath source : processingSources.toArray(new IPath[processingSources.size()])) {
				processingSources.remove(source);
				
				for (IPath dependant : persistentBuildState.getDependants(source)) {
					if (!buildState.containsBuildRequiredSource(dependant) && !buildState.containsDeletedSource(dependant)) {
						buildState.addBuildRequiredSource(dependant);
						processingSources.add(dependant);
					}
				}
			}
		}
	}
	
	/**
	 * Gathers paths into three sets during the walk and applies them to buildState afterwards;
	 * only files under the configured source containers are visited.
	 */
	private void procDelta(IResourceDelta delta) throws CoreException {
		// Eclipse has no delta for a required project that the last build did not return.
		if (delta == null) {
			return;
		}
		final Set<IPath> changedFiles = new HashSet<IPath>();
		final Set<IPath> deletedFiles = new HashSet<IPath>();
		final Set<IPath> depFiles = new HashSet<IPath>();
		
		for (IContainer container : buildSettings.getSourceContainers()) {
			IResourceDelta containerDelta = delta.findMember(container.getProjectRelativePath());
			// Containers with no delta or an unchanged one are skipped.
			if (containerDelta == null || containerDelta.getKind() == IResourceDelta.NO_CHANGE) {
				continue;
			}
			
			containerDelta.accept(new IResourceDeltaVisitor() {
				@Override
				public boolean visit(IResourceDelta d) throws CoreException {
					IResource resource = d.getResource();
					IPath path = resource.getFullPath();
					
					if (resource.getType() == IResource.FILE) {
						
						// Derived files, such as outputs marked by DerivedResourceManager, are
						// skipped so the builder's own outputs do not start rebuilds.
						if (resource.isDerived()) {
							return false;
						}
						
						// Dependants are looked up by workspace full path, as they are stored, so
						// a changed file that is not a source still rebuilds its dependants.
						IPath[] dependants = persistentBuildState.getDependants(path);
						
						if (dependants.length > 0) {
							for (IPath p : dependants) {
								depFiles.add(p);
							}
						}
						
						if (buildSettings.acceptSource(path)) {
							// Only CHANGED, ADDED and REMOVED are sorted; other delta kinds of an
							// accepted source are not recorded.
							switch (d.getKind()) {
							case IResourceDelta.CHANGED:
							case IResourceDelta.ADDED:
								changedFiles.add(path);
								break;
							case IResourceDelta.REMOVED:
								deletedFiles.add(path);
								break;
							}
						}
						return false;
					} else {
						return true;
					}
				}
			});
		}
		
		// Applied in the order deleted, changed, then dependants.
		for (IPath path : deletedFiles) {
			buildState.addDeletedSource(path);
		}
		for (IPath path : changedFiles) {
			buildState.addChangedSource(path);
		}
		for (IPath path : depFiles) {
			buildState.addBuildRequiredSource(path);
		}
	}
	
	/**
	 * Returns null when nothing exists at the path, so callers check for null and accessibility.
	 */
	static IResource pathToResource(IPath path) {
		return ResourcesPlugin.getWorkspace().getRoot().findMember(path);
	}
	
}
