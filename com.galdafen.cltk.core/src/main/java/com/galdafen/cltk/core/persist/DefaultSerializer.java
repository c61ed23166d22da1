/*
 * Stores one Serializable object with Java object serialization in the files the save participant
 * assigns. init replaces the held object with the one read from initLocation. save writes the held
 * object to saveLocation, first creating any missing parent directories. Nothing is written unless
 * setObject has given it an object.
 */
package com.galdafen.cltk.core.persist;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DefaultSerializer extends Serializer {

	private Serializable serializable;

	public DefaultSerializer(final SaveParticipant.SaveParticipationKind saveParticipationKind,
			final IPath uniqPath) {
		super(saveParticipationKind, uniqPath);
	}

	public void setObject(Serializable serializable) {
		this.serializable = serializable;
	}

	@Override
	public Object getObject() {
		return serializable;
	}

	/**
	 * Any failure, such as a missing file, a class that cannot be loaded or a stored object that
	 * is not Serializable, is rethrown as an error CoreException naming the path.
	 */
	@Override
	public void init() throws CoreException {
		ObjectInputStream stream = null;
		try {
			stream = new ObjectInputStream(new FileInputStream(initLocation
					.toFile()));
			this.serializable = (Serializable) stream.readObject();
		} catch (Exception e) {
			Status status = new Status(IStatus.ERROR, "com.galdafen.cltk.core",
					0, "Cannot deserialize object with path "
							+ initLocation, e);
			throw new CoreException(status);
		} finally {
			// A failing close is ignored, so it cannot replace the result or the exception from
			// reading.
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				// do nothing
			}
		}
	}

	@Override
	public void save() throws CoreException {
		// With no object set, nothing is written and no file is created.
		if (serializable == null) {
			return;
		}
		ObjectOutputStream stream = null;
		try {
			saveLocation.toFile().getAbsoluteFile().getParentFile().mkdirs();
			stream = new ObjectOutputStream(new FileOutputStream(saveLocation
					.toFile()));
			stream.writeObject(serializable);
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.galdafen.cltk.core", 0,
					"Cannot serialize object with path " + saveLocation, e));
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				// do nothing
			}
		}
	}

}
