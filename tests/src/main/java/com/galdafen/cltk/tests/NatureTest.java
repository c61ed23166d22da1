/*
 * Checks, through a project's build spec, that adding the test nature places its builder before
 * the example builder and that dropping the nature removes that builder again. It also keeps the
 * test builder's persistent build state from while the nature was installed and checks that the
 * factory hands out a different object afterwards, so the old state was discarded.
 */
package com.galdafen.cltk.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.galdafen.cltk.core.build.BuildDataFactory;
import com.galdafen.cltk.core.build.PersistentBuildState;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;

/**
 * Natures whose class is CLTKProjectNature install and uninstall their builders.
 */
public class NatureTest {
    private static final String TEST_NATURE = "com.galdafen.cltk.tests.nature";
    private static final String TEST_BUILDER = "com.galdafen.cltk.tests.builder";

    /**
     * Builder ids in build-spec order, the order the assertions compare.
     */
    private static String[] builders(IProject project) throws CoreException {
        ICommand[] commands = project.getDescription().getBuildSpec();
        String[] names = new String[commands.length];
        for (int i = 0; i < commands.length; ++i) {
            names[i] = commands[i].getBuilderName();
        }
        return names;
    }

    /**
     * Replaces the whole nature list, so any nature left out of the array is removed from the
     * project.
     */
    private static void setNatures(IProject project, String... natures) throws CoreException {
        IProjectDescription description = project.getDescription();
        description.setNatureIds(natures);
        project.setDescription(description, null);
    }

    @Test
    public void natureInstallsItsBuilderBeforeTheNamedOneAndRemovingItDiscardsBuildData() throws Exception {
        IProject project = ExampleProjects.create("nature");
        assertArrayEquals(new String[] { ExampleProjects.BUILDER }, builders(project));

        setNatures(project, ExampleProjects.NATURE, TEST_NATURE);
        assertArrayEquals(new String[] { TEST_BUILDER, ExampleProjects.BUILDER }, builders(project));
        // Taken while the test nature is installed; only its identity is used later.
        PersistentBuildState state = BuildDataFactory.getDefault().createPersistentBuildState(TEST_BUILDER, project);

        setNatures(project, ExampleProjects.NATURE);
        assertArrayEquals(new String[] { ExampleProjects.BUILDER }, builders(project));
        assertNotSame(state, BuildDataFactory.getDefault().createPersistentBuildState(TEST_BUILDER, project));
    }
}
