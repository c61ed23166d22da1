/*
 * Base for objects saved and loaded by SaveParticipant. The key and save kind are fixed at
 * construction, while SaveParticipant, in the same package, sets the save and load file paths that
 * subclasses read.
 */
package com.galdafen.cltk.core.persist;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public abstract class Serializer {

	final SaveParticipant.SaveParticipationKind saveParticipationKind;

	/**
	 * Key under which the save context maps this serializer to its current file.
	 */
	final IPath uniqPath;

	IPath saveLocation = null;

	IPath initLocation = null;

	public Serializer(
			SaveParticipant.SaveParticipationKind saveParticipationKind, IPath uniqPath) {
		this.saveParticipationKind = saveParticipationKind;
		this.uniqPath = uniqPath;
	}

	protected IPath getSaveLocation() {
		return saveLocation;
	}

	protected IPath getInitLocation() {
		return initLocation;
	}

	public abstract void save() throws CoreException;

	public abstract void init() throws CoreException;

	public abstract Object getObject();

}
