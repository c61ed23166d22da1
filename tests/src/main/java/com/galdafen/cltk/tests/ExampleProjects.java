/*
 * Sets up the test workspace and records compilations for the build, editor and nature tests.
 * create calls prepareWorkspace every time, which turns autobuild off and adds recorder to the
 * example source processor the factory returns, then makes an open project with the example nature
 * and the given referenced projects. recorder puts the last path segment of every translation unit
 * the processor creates into the static compiled set, so sources with the same file name in
 * different folders count once. build clears that set, runs one build, which the workspace API
 * does synchronously, and returns a copy, so its result covers that build only and stays fixed
 * when the next build clears the set.
 */
package com.galdafen.cltk.tests;

import com.galdafen.cltk.core.build.BuildDataFactory;
import com.galdafen.cltk.core.build.BuildState;
import com.galdafen.cltk.core.build.PersistentBuildState;
import com.galdafen.cltk.core.source.ISourceProcessorListener;
import com.galdafen.cltk.core.source.SourceProcessorFactory;
import com.galdafen.cltk.core.source.dom.DOMAccessException;
import com.galdafen.cltk.core.source.dom.TranslationUnitInfoAccessor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Projects of the example language in the test workspace, built by hand with the workspace's
 * autobuild switched off.
 */
public class ExampleProjects {
    /**
     * Extension ids of the example language; BuildTest reads source errors as BUILD_PROBLEM
     * markers and unmet required projects as REQUIREMENTS_PROBLEM markers.
     */
    public static final String BUILDER = "com.galdafen.cltk.example.builder";
    public static final String NATURE = "com.galdafen.cltk.example.nature";
    public static final String SOURCE_PROCESSOR = "com.galdafen.cltk.example.sourceProcessor";
    public static final String BUILD_PROBLEM = "com.galdafen.cltk.example.buildProblem";
    public static final String REQUIREMENTS_PROBLEM = "com.galdafen.cltk.example.buildRequirementsProblem";

    /**
     * Names of the sources the shared example processor compiled during the last build.
     */
    private static final Set<String> compiled = new TreeSet<String>();

    /**
     * The listener method declares no checked exceptions, so a failure to read the unit's path is
     * rethrown unchecked.
     */
    private static final ISourceProcessorListener recorder = new ISourceProcessorListener() {
        public void translationUnitCreated(Element translationUnit) {
            try {
                compiled.add(new TranslationUnitInfoAccessor(translationUnit).getFullPath().lastSegment());
            } catch (DOMAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    /**
     * Switches autobuild off and records what the shared example processor compiles.
     */
    public static void prepareWorkspace() throws CoreException {
        // The description is changed and then set back, since a changed workspace description
        // takes effect only once it is set.
        IWorkspaceDescription workspaceDescription = ResourcesPlugin.getWorkspace().getDescription();
        workspaceDescription.setAutoBuilding(false);
        ResourcesPlugin.getWorkspace().setDescription(workspaceDescription);
        // Runs on every create; however the processor treats a repeated listener, compiled is a
        // set, so each source is recorded once per build.
        SourceProcessorFactory.getDefault().createSourceProcessor(SOURCE_PROCESSOR).addListener(recorder);
    }

    /**
     * Creates an open project with the example nature that references the given projects.
     */
    public static IProject create(String name, String... referenced) throws CoreException {
        prepareWorkspace();
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // The project must be open before its description can be read and changed.
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        // Setting the nature through the description installs its builder, as NatureTest checks
        // right after create.
        description.setNatureIds(new String[] { NATURE });
        IProject[] projects = new IProject[referenced.length];
        for (int i = 0; i < referenced.length; ++i) {
            // getProject returns only a handle, so a referenced project may be created later, as
            // the cycle in BuildTest does.
            projects[i] = ResourcesPlugin.getWorkspace().getRoot().getProject(referenced[i]);
        }
        description.setReferencedProjects(projects);
        project.setDescription(description, null);
        return project;
    }

    public static IFile write(IProject project, String name, String text) throws CoreException {
        IFile file = project.getFile(name);
        ByteArrayInputStream content = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        // Existing files are overwritten with force and without local history; new ones are
        // created with force.
        if (file.exists()) {
            file.setContents(content, true, false, null);
        } else {
            file.create(content, true, null);
        }
        return file;
    }

    /**
     * Builds the project and returns the names of the sources compiled.
     */
    public static Set<String> build(IProject project, int kind) throws CoreException {
        compiled.clear();
        project.build(kind, null);
        return new TreeSet<String>(compiled);
    }

    /**
     * Sorted set of the given names with duplicates merged, for comparison with build results and
     * marker messages.
     */
    public static Set<String> names(String... names) {
        Set<String> result = new TreeSet<String>();
        for (String name : names) {
            result.add(name);
        }
        return result;
    }

    /**
     * includeSubtypes is false, so only markers of exactly this type count, on the resource and
     * everything below it.
     */
    public static IMarker[] markers(IResource resource, String type) throws CoreException {
        return resource.findMarkers(type, false, IResource.DEPTH_INFINITE);
    }

    /**
     * Both states are looked up by the example builder's id and the project.
     */
    public static BuildState buildState(IProject project) {
        return BuildDataFactory.getDefault().createBuildState(BUILDER, project);
    }

    public static PersistentBuildState persistentBuildState(IProject project) throws CoreException {
        return BuildDataFactory.getDefault().createPersistentBuildState(BUILDER, project);
    }
}
