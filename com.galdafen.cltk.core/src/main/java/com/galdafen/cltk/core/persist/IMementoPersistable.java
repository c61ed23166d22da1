/*
 * Contract for objects that load their state from, and write it into, a memento.
 */
package com.galdafen.cltk.core.persist;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IMemento;

public interface IMementoPersistable {

	void init(IMemento memento) throws CoreException;
	void save(IMemento memento) throws CoreException;
	
}
