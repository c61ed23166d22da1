/*
 * Exercises the example language's builder through the ExampleProjects helpers: each test creates
 * projects under its own names, writes sources, runs a build of a chosen kind and compares the set
 * of source names the shared processor compiled in that build. Autobuild is switched off whenever
 * a project is created, so nothing is built between a write and the next explicit build call, and
 * each returned set reflects only the changes since the previous build. Results are also checked
 * through problem markers, the derived files under out, the dependency data and validity flag of
 * the persistent build state, and the kind recorded in the build state.
 */
package com.galdafen.cltk.tests;

import static com.galdafen.cltk.tests.ExampleProjects.BUILD_PROBLEM;
import static com.galdafen.cltk.tests.ExampleProjects.REQUIREMENTS_PROBLEM;
import static com.galdafen.cltk.tests.ExampleProjects.build;
import static com.galdafen.cltk.tests.ExampleProjects.buildState;
import static com.galdafen.cltk.tests.ExampleProjects.create;
import static com.galdafen.cltk.tests.ExampleProjects.markers;
import static com.galdafen.cltk.tests.ExampleProjects.names;
import static com.galdafen.cltk.tests.ExampleProjects.persistentBuildState;
import static com.galdafen.cltk.tests.ExampleProjects.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.galdafen.cltk.core.build.BuildState;
import com.galdafen.cltk.core.build.CLTKIncrementalProjectBuilderMessages;
import com.galdafen.cltk.core.source.SourceProcessorFactory;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.Test;

/**
 * The builder as Eclipse runs it for a project of the example language.
 */
public class BuildTest {

    /**
     * Decodes the whole content as UTF-8, the charset write encodes with, so text written by the
     * tests comes back unchanged.
     */
    private static String read(IFile file) throws Exception {
        return new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Gathers the message of every marker of the type on the project or anything below it; the
     * sorted set compares directly with a names(...) result, and duplicate messages collapse into
     * one.
     */
    private static Set<String> messages(IProject project, String type) throws CoreException {
        Set<String> result = new TreeSet<String>();
        for (IMarker marker : markers(project, type)) {
            result.add(marker.getAttribute(IMarker.MESSAGE, ""));
        }
        return result;
    }

    @Test
    public void fullBuildMarksProblemsWritesDerivedOutputsAndRecordsDependencies() throws Exception {
        IProject project = create("full");
        IFile c = write(project, "c.exl", "def gamma\n");
        IFile b = write(project, "b.exl", "import c.exl\ndef beta\n");
        IFile a = write(project, "a.exl", "# a\nimport missing.exl\nfly away\n");

        // A full build compiles every source, including a.exl with its errors.
        assertEquals(names("a.exl", "b.exl", "c.exl"), build(project, IncrementalProjectBuilder.FULL_BUILD));
        assertEquals(BuildState.BuildKind.FULL, buildState(project).getBuildKind());

        IMarker[] problems = markers(a, BUILD_PROBLEM);
        assertEquals(2, problems.length);
        assertEquals(5, problems[0].getAttribute(IMarker.LINE_NUMBER, 0) + problems[1].getAttribute(IMarker.LINE_NUMBER, 0));
        assertEquals(IMarker.SEVERITY_ERROR, problems[0].getAttribute(IMarker.SEVERITY, 0));

        IFile output = project.getFile("out/b.txt");
        assertTrue(output.isDerived());
        // b's output holds the definitions of the imported c first, then its own, one name per
        // line.
        assertEquals("gamma\nbeta\n", read(output));
        // c's only dependant is b, the one source that imports it.
        assertArrayEquals(new IPath[] { b.getFullPath() }, persistentBuildState(project).getDependants(c.getFullPath()));
        assertTrue(persistentBuildState(project).isDataValid());
    }

    @Test
    public void incrementalBuildCompilesChangedSourcesTheirDependantsAndSourcesWithErrors() throws Exception {
        IProject project = create("incremental");
        IFile c = write(project, "c.exl", "def gamma\n");
        IFile b = write(project, "b.exl", "import c.exl\ndef beta\n");
        write(project, "a.exl", "import b.exl\ndef alpha\n");
        write(project, "d.exl", "def delta\n");
        IFile e = write(project, "e.exl", "oops\n");
        write(project, "names.txt", "def zeta\n");
        write(project, "f.exl", "import names.txt\n");
        build(project, IncrementalProjectBuilder.FULL_BUILD);

        // a imports b imports c; e is compiled again because it has an error
        write(project, "c.exl", "def gamma\ndef omega\n");
        assertEquals(names("a.exl", "b.exl", "c.exl", "e.exl"), build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD));
        assertEquals(BuildState.BuildKind.INCREMENTAL, buildState(project).getBuildKind());
        // b's output follows the new content of c even though b itself was not edited.
        assertEquals("gamma\nomega\nbeta\n", read(project.getFile("out/b.txt")));
        assertEquals(1, markers(e, BUILD_PROBLEM).length);

        // With nothing changed since the last build, nothing is compiled, not even e with its
        // error.
        assertEquals(names(), build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD));

        // a file that is not a source rebuilds the sources that import it
        write(project, "names.txt", "def eta\n");
        // f imports names.txt; e is compiled alongside, as in each build here that has a change.
        assertEquals(names("e.exl", "f.exl"), build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD));

        // deleting c drops its output and recompiles its importers
        c.delete(true, null);
        // c itself is gone, so only its importer b and, through b, a recompile, plus e; b now
        // carries one problem for its unresolvable import.
        assertEquals(names("a.exl", "b.exl", "e.exl"), build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD));
        assertFalse(project.getFile("out/c.txt").exists());
        assertEquals(1, markers(b, BUILD_PROBLEM).length);

        // when c comes back, b loses its marker and its rebuild flag without being edited
        write(project, "c.exl", "def gamma\n");
        assertEquals(names("a.exl", "b.exl", "c.exl", "e.exl"), build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD));
        assertEquals(0, markers(b, BUILD_PROBLEM).length);
        write(project, "d.exl", "def delta\ndef epsilon\n");
        // d has no importers, so only d and e compile; b does not come back, so it no longer
        // counts as having an error.
        assertEquals(names("d.exl", "e.exl"), build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD));
    }

    @Test
    public void cleanRemovesMarkersOutputsAndBuildDataSoTheNextBuildIsFull() throws Exception {
        IProject project = create("clean");
        // The second line, wrong, gives a.exl a problem marker, and the build creates the out
        // folder.
        write(project, "a.exl", "def alpha\nwrong\n");
        build(project, IncrementalProjectBuilder.FULL_BUILD);
        assertTrue(project.getFolder("out").exists());

        build(project, IncrementalProjectBuilder.CLEAN_BUILD);
        assertEquals(0, markers(project, BUILD_PROBLEM).length);
        assertFalse(project.getFolder("out").exists());
        assertFalse(persistentBuildState(project).isDataValid());
        assertEquals(BuildState.BuildKind.CLEAN, buildState(project).getBuildKind());

        // The incremental build requested after a clean runs as a full one: it compiles a.exl
        // though nothing changed, and records FULL.
        assertEquals(names("a.exl"), build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD));
        assertEquals(BuildState.BuildKind.FULL, buildState(project).getBuildKind());
    }

    @Test
    public void unmetBuildRequirementsStopTheBuildAndForceTheNextToBeFull() throws Exception {
        IProject library = create("library");
        write(library, "l.exl", "def lib\n");
        // application lists library as a referenced project.
        IProject application = create("application", "library");
        write(application, "a.exl", "oops\n");
        build(library, IncrementalProjectBuilder.FULL_BUILD);
        build(application, IncrementalProjectBuilder.FULL_BUILD);
        assertEquals(1, markers(application, BUILD_PROBLEM).length);

        build(library, IncrementalProjectBuilder.CLEAN_BUILD);
        // With library cleaned, application's build compiles nothing; its one requirements marker
        // names library and its earlier build problem is gone.
        assertEquals(names(), build(application, IncrementalProjectBuilder.INCREMENTAL_BUILD));
        assertEquals(names(NLS.bind(CLTKIncrementalProjectBuilderMessages.requiredProjectWasNotBuilt, "library")),
                messages(application, REQUIREMENTS_PROBLEM));
        assertEquals(0, markers(application, BUILD_PROBLEM).length);

        build(library, IncrementalProjectBuilder.FULL_BUILD);
        // Once library is built again, application's next incremental build runs full, so a.exl
        // compiles though unchanged.
        assertEquals(names("a.exl"), build(application, IncrementalProjectBuilder.INCREMENTAL_BUILD));
        assertEquals(BuildState.BuildKind.FULL, buildState(application).getBuildKind());
        assertEquals(0, markers(application, REQUIREMENTS_PROBLEM).length);

        // first and second reference each other; first refers to second by name before second
        // exists.
        IProject first = create("first", "second");
        create("second", "first");
        assertEquals(names(), build(first, IncrementalProjectBuilder.FULL_BUILD));
        // The cycle message is compared as the unbound text, and by containment, so other
        // requirement messages may sit beside it.
        assertTrue(messages(first, REQUIREMENTS_PROBLEM).contains(CLTKIncrementalProjectBuilderMessages.requiredProjectsCycleDetected));
    }

    @Test
    public void sourceProcessorFactorySharesOneProcessorPerIdAndRejectsUnknownIds() throws Exception {
        // The same id yields the same object, which ExampleProjects relies on when it adds its
        // recorder to the processor the factory returns.
        assertSame(SourceProcessorFactory.getDefault().createSourceProcessor(ExampleProjects.SOURCE_PROCESSOR),
                SourceProcessorFactory.getDefault().createSourceProcessor(ExampleProjects.SOURCE_PROCESSOR));
        try {
            SourceProcessorFactory.getDefault().createSourceProcessor("com.galdafen.cltk.tests.unknown");
            fail("an unknown source processor was created");
        } catch (CoreException e) {
            // expected
        }
    }
}
