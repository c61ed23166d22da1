/*
 * First session of a restart test: creates project "restart", whose b.exl imports a.exl and whose
 * c.exl stands alone, then runs a full build and saves the workspace so the persistent build state
 * is written for BuildStateRestoredTest.
 */
package com.galdafen.cltk.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

/**
 * First session of the restart: builds a project and saves the workspace. BuildStateRestoredTest
 * goes on in the next session.
 */
public class BuildStateSaveTest {
    /**
     * BuildStateRestoredTest opens the project by this name in the next session.
     */
    static final String PROJECT = "restart";

    @Test
    public void buildStateIsSavedWithTheWorkspace() throws Exception {
        IProject project = ExampleProjects.create(PROJECT);
        ExampleProjects.write(project, "a.exl", "def alpha\n");
        ExampleProjects.write(project, "b.exl", "import a.exl\ndef beta\n");
        ExampleProjects.write(project, "c.exl", "def gamma\n");
        ExampleProjects.build(project, IncrementalProjectBuilder.FULL_BUILD);
        // A full workspace save gives save participants, among them the one BuildDataFactory
        // registers the persistent state with, the chance to write it.
        ResourcesPlugin.getWorkspace().save(true, null);
        assertTrue(ExampleProjects.persistentBuildState(project).isDataValid());
    }
}
