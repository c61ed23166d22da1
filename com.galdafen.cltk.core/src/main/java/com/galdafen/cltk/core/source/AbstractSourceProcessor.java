package com.galdafen.cltk.core.source;

import java.util.HashSet;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.CoreException;

/**
 * Base class.
 */
public abstract class AbstractSourceProcessor implements ISourceProcessor {
    /**
     * Created on the first addListener; stays null until then.
     */
    private Set<ISourceProcessorListener> sourceProcessorListeners;

    /**
     * {@inheritDoc}
     */
    public void addListener(ISourceProcessorListener listener) {
        // Lazy creation keeps processors that never get a listener from allocating a set.
        if (sourceProcessorListeners == null) {
            sourceProcessorListeners = new HashSet<ISourceProcessorListener>();
        }

        // Being a set, adding the same listener twice still gives it one notification per event.
        sourceProcessorListeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void removeListener(ISourceProcessorListener listener) {
        // Throws NullPointerException if no listener was ever added, because the set is still
        // null.
        sourceProcessorListeners.remove(listener);
    }

    /**
     * Notifies each source processor listener that translation unit was created as a result of processing given resource
     * 
     * @param translationUnit created translation unit
     * @throws CoreException in case of error
     */
    protected void fireTranslationUnitCreated(Element translationUnit) throws CoreException {
        // With no listener ever added there is nothing to notify.
        if (sourceProcessorListeners != null) {
            // The order in which listeners are called is not defined, since they sit in a HashSet.
            for (ISourceProcessorListener listener : sourceProcessorListeners) {
                listener.translationUnitCreated(translationUnit);
            }
        }
    }
}
