/*
 * Registers two serializers on a SaveParticipant made for the core plug-in and drives it with real
 * workspace saves and a hand-made ISaveContext. The DefaultSerializer of PROJECT kind is written
 * when a project closes and the MementoSerializer of FULL kind only at a full workspace save;
 * savedFiles lists the state location's tests folder with digits removed so save numbers drop out.
 * Fresh serializers registered at the same paths restore the saved values through init. Saving
 * into a FailedProjectSave and rolling it back then checks that the written file is deleted and
 * the name resolves to the file of the previous save.
 */
package com.galdafen.cltk.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdafen.cltk.core.CLTKCorePlugin;
import com.galdafen.cltk.core.persist.DefaultSerializer;
import com.galdafen.cltk.core.persist.IMementoPersistable;
import com.galdafen.cltk.core.persist.MementoSerializer;
import com.galdafen.cltk.core.persist.SaveParticipant;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IMemento;
import org.junit.jupiter.api.Test;

/**
 * Serializers registered on the core plug-in's save participant, saved by real workspace saves.
 */
public class SaveParticipantTest {
    /**
     * Both files land in the tests folder of the core plug-in's state location, which savedFiles
     * lists.
     */
    private static final IPath PROJECT_PATH = new Path("tests/project.ser");
    private static final IPath FULL_PATH = new Path("tests/full.xml");

    /**
     * Keeps one string.
     */
    private static class Note implements IMementoPersistable {
        /**
         * Read from and written to the memento under the key text.
         */
        private String text;

        public void init(IMemento memento) {
            text = memento.getString("text");
        }

        public void save(IMemento memento) {
            memento.putString("text", text);
        }
    }

    /**
     * A project save that the workspace is taken to have failed.
     */
    private static class FailedProjectSave implements ISaveContext {
        /**
         * Filled by map and read by lookup and getFiles; the test also reads it directly to see
         * which names the participant mapped.
         */
        private final Map<IPath, IPath> files = new HashMap<IPath, IPath>();

        public IPath[] getFiles() {
            return files.keySet().toArray(new IPath[files.size()]);
        }

        /**
         * A project save, so the FULL serializer writes nothing into this context, as the test
         * asserts.
         */
        public int getKind() {
            return PROJECT_SAVE;
        }

        public int getPreviousSaveNumber() {
            return 0;
        }

        public IProject getProject() {
            return null;
        }

        public int getSaveNumber() {
            return 999;
        }

        public IPath lookup(IPath file) {
            return files.get(file);
        }

        public void map(IPath file, IPath location) {
            files.put(file, location);
        }

        public void needDelta() {
        }

        public void needSaveNumber() {
        }
    }

    /**
     * Names of the saved files with their save numbers left out.
     */
    private static String[] savedFiles() {
        // Digits are removed so the save numbers in the stored names drop out; the sort fixes the
        // order, which File.list leaves unspecified.
        String[] names = CLTKCorePlugin.getDefault().getStateLocation().append("tests").toFile().list();
        for (int i = 0; i < names.length; ++i) {
            names[i] = names[i].replaceAll("[0-9]", "");
        }
        Arrays.sort(names);
        return names;
    }

    @Test
    public void serializersAreSavedAtTheirSaveKindsRestoredAndRolledBack() throws Exception {
        SaveParticipant participant = SaveParticipant.create(CLTKCorePlugin.getDefault());
        DefaultSerializer project = new DefaultSerializer(SaveParticipant.SaveParticipationKind.PROJECT, PROJECT_PATH);
        project.setObject("first");
        // Registered before any save, so the project close below already writes it.
        participant.registerPersistableObject(project);
        Note note = new Note();
        note.text = "kept";
        participant.registerPersistableObject(new MementoSerializer(SaveParticipant.SaveParticipationKind.FULL, FULL_PATH, note));

        // closing a project saves it
        IProject closed = ResourcesPlugin.getWorkspace().getRoot().getProject("closed");
        closed.create(null);
        closed.open(null);
        // Closing the project triggers a project save, which writes only the PROJECT kind
        // serializer.
        closed.close(null);
        assertArrayEquals(new String[] { "project.ser" }, savedFiles());
        // a full save takes every kind, and the file of the earlier save is deleted
        ResourcesPlugin.getWorkspace().save(true, null);
        assertArrayEquals(new String[] { "full.xml", "project.ser" }, savedFiles());

        DefaultSerializer restored = new DefaultSerializer(SaveParticipant.SaveParticipationKind.PROJECT, PROJECT_PATH);
        participant.registerPersistableObject(restored);
        // Registered under the same kind and path as the first one, the new serializer's init
        // reads the file of the last save.
        restored.init();
        assertEquals("first", restored.getObject());
        Note restoredNote = new Note();
        MementoSerializer restoredMemento = new MementoSerializer(SaveParticipant.SaveParticipationKind.FULL, FULL_PATH, restoredNote);
        participant.registerPersistableObject(restoredMemento);
        restoredMemento.init();
        assertEquals("kept", restoredNote.text);

        // a save that fails before this participant writes anything keeps the files of the last save
        participant.rollback(new FailedProjectSave());
        assertArrayEquals(new String[] { "full.xml", "project.ser" }, savedFiles());
        FailedProjectSave failed = new FailedProjectSave();
        // A project save writes the PROJECT serializer's file and maps PROJECT_PATH to it, leaving
        // the FULL one alone.
        participant.saving(failed);
        File written = failed.lookup(PROJECT_PATH).toFile();
        assertTrue(written.exists());
        assertFalse(failed.files.containsKey(FULL_PATH));
        // the written file goes and the name maps back to the file of the last save
        participant.rollback(failed);
        assertFalse(written.exists());
        // After rollback the name resolves to the earlier file, which still exists.
        assertTrue(failed.lookup(PROJECT_PATH).toFile().exists());
    }
}
