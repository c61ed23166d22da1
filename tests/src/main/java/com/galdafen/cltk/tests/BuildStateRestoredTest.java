/*
 * Second session of a restart test, run on the workspace BuildStateSaveTest saved, so that test
 * must have run earlier against the same workspace. It checks that the persisted build state is
 * valid and still knows b.exl depends on a.exl. It then edits a.exl and expects an incremental
 * build covering a.exl and its dependant.
 */
package com.galdafen.cltk.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdafen.cltk.core.build.BuildState;
import com.galdafen.cltk.core.build.PersistentBuildState;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.Test;

/**
 * Second session of the restart, run on the workspace BuildStateSaveTest saved.
 */
public class BuildStateRestoredTest {

    @Test
    public void buildStateOfTheLastSessionComesBackAndTheFirstBuildIsIncremental() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(BuildStateSaveTest.PROJECT);
        ExampleProjects.prepareWorkspace();
        PersistentBuildState state = ExampleProjects.persistentBuildState(project);
        assertTrue(state.isDataValid());
        // b.exl is a.exl's only dependant because b.exl alone imports it; c.exl imports nothing.
        assertArrayEquals(new IPath[] { project.getFile("b.exl").getFullPath() },
                state.getDependants(project.getFile("a.exl").getFullPath()));

        ExampleProjects.write(project, "a.exl", "def alpha\ndef omega\n");
        // The build is expected to report exactly the changed a.exl and b.exl, which imports it,
        // while the untouched c.exl is left out.
        assertEquals(ExampleProjects.names("a.exl", "b.exl"), ExampleProjects.build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD));
        // An INCREMENTAL kind shows that the restored state spared the first build after the
        // restart from being a full one.
        assertEquals(BuildState.BuildKind.INCREMENTAL, ExampleProjects.buildState(project).getBuildKind());
    }
}
