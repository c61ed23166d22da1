/*
 * Persists an IMementoPersistable as XML. save builds a memento under ROOT_TAG, lets the object
 * fill it and writes it to saveLocation. init parses the file at initLocation and hands the root
 * to the object's init. CoreExceptions pass through unchanged; any other failure goes to the
 * plugin's log utilities with a message naming the path.
 */
package com.galdafen.cltk.core.persist;

import com.galdafen.cltk.core.CLTKCorePlugin;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.XMLMemento;

public class MementoSerializer extends Serializer {

	public static final String ROOT_TAG = "MementoPersistableObject";

	/**
	 * Fixed at construction; getObject returns this same instance.
	 */
	private final IMementoPersistable mementoPersistable;

	public MementoSerializer(final SaveParticipant.SaveParticipationKind saveParticipationKind,
			final IPath uniqPath, final IMementoPersistable mementoPersistable) {
		super(saveParticipationKind, uniqPath);
		this.mementoPersistable = mementoPersistable;
	}

	@Override
	public Object getObject() {
		return mementoPersistable;
	}

	@Override
	public void init() throws CoreException {
		FileReader reader = null;
		try {
			reader = new FileReader(initLocation.toFile());
			XMLMemento memento = XMLMemento.createReadRoot(reader);
			mementoPersistable.init(memento);
		} catch (CoreException e) {
			throw e;
		} catch (Throwable e) {
			CLTKCorePlugin.getLogUtils().throwCoreException(
					"Cannot init memento object with path "
							+ initLocation, e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				// do nothing
			}
		}
	}

	@Override
	public void save() throws CoreException {
		try {
			// Creates the directories for this save's file if they do not exist yet, since
			// FileWriter does not create them.
			saveLocation.toFile().getAbsoluteFile().getParentFile().mkdirs();
			XMLMemento memento = XMLMemento
					.createWriteRoot(MementoSerializer.ROOT_TAG);
			mementoPersistable.save(memento);
			memento.save(new FileWriter(saveLocation.toFile()));
		} catch (CoreException e) {
			throw e;
		} catch (Throwable e) {
			CLTKCorePlugin.getLogUtils().throwCoreException(
					"Cannot write memento object with path " + saveLocation, e);
		}
	}
	
	/**
	 * Exposes the file the object was or would be loaded from, or null if none has been resolved.
	 */
	public IPath getInitalLocation() {
		return initLocation;
	}

}
