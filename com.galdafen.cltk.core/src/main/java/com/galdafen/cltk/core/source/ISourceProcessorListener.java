package com.galdafen.cltk.core.source;

import org.dom4j.Element;
import org.eclipse.core.runtime.CoreException;

/**
 * Listener for events that occur during source processing.
 * 
 * @see ISourceProcessor
 */
public interface ISourceProcessorListener {
    /**
     * Translation unit was created as a result of processing the resource.
     * 
     * @param translationUnit created translation unit
     * @throws CoreException in case of error
     */
    void translationUnitCreated(Element translationUnit) throws CoreException;
}
